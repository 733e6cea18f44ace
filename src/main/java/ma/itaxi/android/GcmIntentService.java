/*
 * Handles incoming Google Cloud Messaging intents on the IntentService worker thread and turns
 * regular messages into notifications chosen by their "action" extra. RATE_TRIP opens
 * RateTripActivity and also sends a local "BROAD_CAST_RATE" broadcast with the trip id.
 * Taxi_Approaching and Taxi_Almost_There open SearchingForTaxiActivity, and generic_message opens
 * MainActivity with the pushed text. Both showNotification overloads post under the same
 * NOTIFICATION_ID, so each new push replaces the previous one, and RateTripActivity cancels that
 * id when it opens. Handling ends by releasing the wake lock through GcmBroadcastReceiver.
 */
package ma.itaxi.android;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import ma.itaxi.android.utils.Log;
import ma.itaxi.android.utils.Utils;

public class GcmIntentService extends IntentService {
    /**
     * Shared by both overloads and by RateTripActivity.clearNotification. A single id means at
     * most one notification from this service is visible at a time.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Vibration is requested for any non-empty payload before the type filter runs, so
        // send-error and deleted types also vibrate. An empty bundle goes straight to the
        // wake-lock release.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            Utils.vibrate(this, 500);
			/*
             * Filter messages based on message type: only regular messages
             * are handled, errors and deleted messages are ignored.
			 */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {

                Log.w(extras.toString());

                // Actions are matched case-sensitively, except generic_message, which uses
                // equalsIgnoreCase. An unknown action falls through every branch and posts
                // nothing.
                String action = extras.getString("action");
                if (action == null) {
                    Log.e("Push received with action null. Will be ignored.");
                } else if (action.equals("RATE_TRIP")) {

                    String trip = extras.getString("tripId");
                    Log.e("trip : " + trip);
                    Intent mIntent = new Intent(this, RateTripActivity.class);
                    mIntent.putExtra("trip", trip);
                    mIntent.putExtra("price", 30);
                    // Uses the one-argument overload, whose text is the fixed "Evaluation du
                    // service" rather than anything taken from the push.
                    showNotification(mIntent);
                    // Sent in addition to the notification so that a receiver inside the app can
                    // react at once with the same trip id.
                    Intent mIntentLocal = new Intent("BROAD_CAST_RATE");
                    mIntentLocal.putExtra("trip", trip);
                    LocalBroadcastManager
                            .getInstance(this).sendBroadcast(mIntentLocal);


                } else if (action.equals("Taxi_Approaching")) {


                    // The notification is posted only while SearchingForTaxiActivity.active is
                    // false. Otherwise the push is dropped without any notice.
                    if (!SearchingForTaxiActivity.active) {

                        String tripId = extras.getString("tripId");
                        Log.e("tripId : " + tripId);
                        Intent mIntent = new Intent(this,
                                SearchingForTaxiActivity.class);
                        mIntent.putExtra("tripId", tripId);
                        showNotification(mIntent,
                                getString(R.string.push_taxi_approaching));

                    }

                } else if (action.equals("Taxi_Almost_There")) {

                    // Unlike Taxi_Approaching, this attaches no tripId extra and makes no active
                    // check.
                    Intent mIntent = new Intent(this,
                            SearchingForTaxiActivity.class);
                    showNotification(mIntent,
                            getString(R.string.push_taxi_almost_there));
                } // support nouveau PUSH
                else if (action.equalsIgnoreCase("generic_message")) {
                    // The pushed text becomes both the short and the expanded notification body. A
                    // missing "message" extra gives a null text.
                    String message = extras.getString("message");
                    Intent mIntent = new Intent(this, MainActivity.class);
                    showNotification(mIntent, message);
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void showNotification(Intent mIntent) {
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT means a pending intent that matches this one
        // apart from its extras is reused, with its extras overwritten by these.
        PendingIntent contentIntent = PendingIntent
                .getActivity(this, 0, mIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        // With the FLAVOR shown, "itaxi", the title resolves to "iTaxi". Only the "budget" flavor
        // gets "Taxi Budget".
        String appName = BuildConfig.FLAVOR.equals("budget") ? "Taxi Budget"
                : "iTaxi";

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this).setSmallIcon(R.drawable.ic_notification_car)
                .setContentTitle(appName).setContentText("Evaluation du service")
                .setStyle(new NotificationCompat.BigTextStyle().bigText("Evaluation du service"));

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Same as the one-argument overload, but it uses the caller's text and sets auto-cancel, so
     * tapping the notification removes it from the tray.
     */
    private void showNotification(Intent mIntent, String message) {
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent = PendingIntent
                .getActivity(this, 0, mIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        String appName = BuildConfig.FLAVOR.equals("budget") ? "Taxi Budget"
                : "iTaxi";

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this).setSmallIcon(R.drawable.ic_notification_car)
                .setContentTitle(appName).setContentText(message)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
