/*
 * Handles push messages handed over by a wakeful broadcast receiver, on the IntentService worker
 * thread. Error and deleted-message types are ignored. A regular message with a message key
 * triggers sendNotification, which first asks the current meetings screen, if there is one, to
 * refresh, then posts a notification that opens the splash screen. The wake lock is released after
 * the type checks, whatever their outcome.
 */
package torsara.com.torsara.common.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.concurrent.TimeUnit;

import torsara.com.torsara.R;
import torsara.com.torsara.common.utils.RLog;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.ui.activities.SplashActivity;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * When the service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GCMNotificationIntentService extends IntentService {

    public static final String TAG = "GCMNotificationIntentService";
    public static final int NOTIFICATION_ID = 1024;

    NotificationCompat.Builder builder;

    public GCMNotificationIntentService() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Reads the message type from the intent; the branches below compare it against the
        // library's type constants.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {
            // only regular messages that carry a message text are shown
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE_ERROR
                    .equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {

                if (extras.containsKey(Config.MESSAGE_KEY)) {//Standard Message

                    // Post notification of received message.
                    sendNotification(extras);
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);


    }

    // Put the message into a notification and post it.
    private void sendNotification(Bundle extras) {

        //push to the UI that the db is changed
        if (MeetingManager.INSTANCE != null && MeetingManager.INSTANCE.getCurrentActivity() != null) {
            MeetingManager.INSTANCE.getCurrentActivity().refreshMeetings();
        }


        NotificationManager mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Concatenating with an empty string turns a value of any type into text; the key is
        // present because the caller checked it.
        final String msg = "" + extras.get(Config.MESSAGE_KEY);
        Intent intent = new Intent(this, SplashActivity.class);
        // Starts the splash screen in a fresh task that replaces any existing one, and keeps the
        // splash screen out of the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A per-call action keeps PendingIntent.getActivity with request code 0 from matching and
        // reusing an earlier pending intent, since intents that differ only in extras count as
        // equal. For example, a clock of 250,000,123 ms gives the suffix 50,000,123, and suffixes
        // repeat about every 27.8 hours.
        intent.setAction("com.sample.myapp" + System.currentTimeMillis() % 100000000);
        PendingIntent contentIntent = PendingIntent
                .getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        // The pattern alternates wait and vibrate: wait 1000 ms, vibrate 500, pause 250, vibrate
        // 100, pause 50.
        long[] pattern = {1000, TimeUnit.SECONDS.toMillis(1) / 2, TimeUnit.SECONDS.toMillis(1) / 4, TimeUnit.SECONDS.toMillis(1) / 10, TimeUnit.SECONDS.toMillis(1) / 20};

        createNotificationWithoutImage(pattern, msg, contentIntent, mNotificationManager);

        RLog.d(TAG, "Notification sent successfully.");
    }

    private void createNotificationWithoutImage(long[] vibration, String message, PendingIntent contentIntent, NotificationManager mNotificationManager) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this).setSmallIcon(R.drawable.active_meeting_icon)
                .setContentTitle("Torsara").setVibrate(vibration)
                .setLights(0xFFF16467, 1000, 1000)
                .setContentText(message);
        mBuilder.setContentIntent(contentIntent);
        // Auto-cancel removes the notification when the user taps it.
        mBuilder.setAutoCancel(true);
        // A fixed id means each new notification replaces the previous one if it is still showing.
        mNotificationManager.notify(1 /*
                                      * ID of notification
									 */, mBuilder.build());
    }

}
