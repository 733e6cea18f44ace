/*
 * On each broadcast it receives, this logs the connectivity state and forwards Utils.isOnline as
 * the boolean extra "connectivity" in a local "BROAD_CAST_CONNECTIVITY" intent, so listeners
 * inside the app can react to it.
 */
package ma.itaxi.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import ma.itaxi.android.utils.Log;
import ma.itaxi.android.utils.Utils;

public class ConnexionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context mContext, Intent intent) {
		Log.e(Utils.isOnline(mContext) ? "isConnected" : "Not Connected");
		
		Intent mIntent = new Intent("BROAD_CAST_CONNECTIVITY");
		mIntent.putExtra("connectivity", Utils.isOnline(mContext));
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(mIntent);
	}

}
