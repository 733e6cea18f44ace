/*
 * Registers the device for GCM in the background and stores the returned token in shared
 * preferences for later requests.
 */
package ma.itaxi.android.push;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import ma.itaxi.android.utils.Log;
import ma.itaxi.android.utils.PreferencesManager;

public class Push {

	/**
	 * Registers with GCM off the main thread and keeps the token under "TAXI_SP_CGM_KEY", which
	 * Services sends with every call. A failure is only logged, and the stored token stays.
	 */
	public static void start(Context mContext, final String senderId) {
		// The application context is kept instead of the caller's, so the task holds no activity
		// while it runs.
		final Context context = mContext.getApplicationContext();
		// The thread-pool executor keeps it from queuing behind serial AsyncTasks.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String token = GoogleCloudMessaging.getInstance(context).register(senderId);
					PreferencesManager.saveStringToSharedPreferences(context, "TAXI_SP_CGM_KEY", token);
				} catch (Exception e) {
					Log.e("GCM registration failed : " + e);
				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
