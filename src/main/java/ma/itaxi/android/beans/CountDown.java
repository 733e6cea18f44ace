/*
 * Keeps the latest countdown state (value, tick and stop flag) that CountDownService broadcasts
 * under the action "ma.itaxi.android", and lets callers start and stop that service. start
 * registers the receiver before starting the service, so no broadcast from the new run is missed.
 * Each broadcast overwrites the three fields, and the getters return whatever arrived last.
 * getInstance provides one shared object.
 */
package ma.itaxi.android.beans;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ma.itaxi.android.services.CountDownService;
import ma.itaxi.android.utils.Log;

public class CountDown {
	
	/**
	 * Created by the first getInstance call; later calls return it unchanged and ignore their
	 * context and minutes arguments.
	 */
	private static CountDown instance = null;
	
	private Context context;
	
	private int minutes;
	
	private CountDownService counterService;
	
	private Intent counterServiceIntent;
	
	private int value;
	
	private int tick;
	
	private boolean stopCounter = false;
	
	/**
	 * Runs on each matching broadcast and copies its extras into this object.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	updateValueCounter(intent);
        }
	};
	
	public CountDown(Context context, int minutes) {
		this.context = context;
		this.minutes = minutes;
		this.value = 0;
		this.tick = 0;
		
		this.counterServiceIntent = new Intent(this.context, CountDownService.class);
	}
	
	public static CountDown getInstance(Context _c, int _minutes) {
		if (instance == null) {
			instance = new CountDown(_c, _minutes);
		}
		return instance;
	}
	
	public void start() {
		Log.d("Starting Taxi counter");
		try {
			// Unregistering first means repeated start calls never register the same receiver
			// twice; the IllegalArgumentException thrown when it is not yet registered is ignored.
			this.context.unregisterReceiver(broadcastReceiver);
		} catch (IllegalArgumentException e) {}
		this.context.registerReceiver(broadcastReceiver, new IntentFilter("ma.itaxi.android"));
		this.context.startService(this.counterServiceIntent);
	}
	
	public void stop() {
		this.context.stopService(this.counterServiceIntent);
	}
	
	/**
	 * A missing extra resets value and tick to 0 and the stop flag to false, rather than keeping
	 * the earlier values.
	 */
	public void updateValueCounter(Intent intent) {
		this.value = intent.getIntExtra("CountDownValue", 0);
		this.tick = intent.getIntExtra("CountDownTick", 0);
		this.stopCounter = intent.getBooleanExtra("StopCounter", false);
	}

	public int getMinutes() {
		return minutes;
	}

	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	public CountDownService getCounterService() {
		return counterService;
	}

	public void setCounterService(CountDownService counterService) {
		this.counterService = counterService;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int getTick() {
		return tick;
	}

	public void setTick(int tick) {
		this.tick = tick;
	}

	public boolean isStopCounter() {
		return stopCounter;
	}

	public void setStopCounter(boolean stopCounter) {
		this.stopCounter = stopCounter;
	}
	
	
}
