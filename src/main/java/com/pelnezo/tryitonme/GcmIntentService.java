/*
 * Turns an incoming GCM intent into a system notification and then releases the wake lock the
 * broadcast receiver took for it. onHandleIntent reads the message text and an optional URI from
 * the extras and, for a regular message, hands both to sendNotification, which opens StartActivity
 * with that URI as its data when tapped. Two other builders post the same style of notification,
 * one opening StartActivity without data and one opening a fixed view URI. All three post under
 * the same notification id, so a new notification replaces the one shown before.
 */
package com.pelnezo.tryitonme;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a <a
 * href="http://developer.android.com/reference/android/content/BroadcastReceiver.html">{@code WakefulBroadcastReceiver}</a>)
 * holds a partial wake lock for this service while the service does its work.
 * When the service is finished, it calls
 * {@code GcmBroadcastReceiver.completeWakefulIntent()} to release the wake
 * lock.
 */
public class GcmIntentService extends IntentService {
    private static final String TAG = GcmIntentService.class.getName();
    /**
     * Shared by every notification posted here, so each one replaces the previous instead of
     * stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The keys read below are message and uri; an absent key gives null.
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // An empty extras bundle skips straight to releasing the wake lock, so no notification is
        // posted.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            String message = extras.getString("message");
            String uri = extras.getString("uri");
            // Only regular GCM messages are shown; send errors and deleted messages are ignored.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                sendNotification(message, uri);

                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendStartScreenNotification(String msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, StartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_UPDATE_CURRENT keeps any matching pending intent with request code 0 alive and only
        // replaces its extras, unlike the CANCEL_CURRENT used by the other two builders.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // BigTextStyle shows the whole message when expanded, while setContentText gives the
        // collapsed one-line text; the default notification sound plays on posting.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notification_small)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.notification_large))
                        .setContentTitle(this.getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void sendNotification(String msg, String uri) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, StartActivity.class);
        // A null or empty uri leaves the intent without data, so StartActivity opens normally;
        // otherwise it can read the link from getIntent().getData().
        if (uri != null && !uri.isEmpty()){
            Uri data = Uri.parse(uri);
            intent.setData(data);
        }

        // NEW_TASK with CLEAR_TASK starts StartActivity as the root of a fresh task, dropping
        // whatever the app had open.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // CANCEL_CURRENT voids any earlier pending intent with request code 0 before creating this
        // one, so the posted notification carries this message's URI.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notification_small)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.notification_large))
                        .setContentTitle(this.getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void sendPackagesLinkNotification(String msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Fixed deep link; the system resolves this ACTION_VIEW intent to whichever activity
        // handles the URI rather than to a named class.
        String url = "tryiton://preview/packages";

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setData(Uri.parse(url));
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notification_small)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.notification_large))
                        .setContentTitle(this.getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
