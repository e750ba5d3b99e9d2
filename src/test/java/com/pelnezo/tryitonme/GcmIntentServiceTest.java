/*
 * Sends a GCM receive broadcast, lets the receiver start the intent service, and then runs that
 * service with Robolectric so its notification can be checked. An ordinary message posts a
 * notification whose tap opens StartActivity with the message's link, and StartActivity forwards
 * that link to the looks home screen. The send_error and deleted_messages types post nothing.
 */
package com.pelnezo.tryitonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GcmIntentServiceTest extends AppTestBase {
    private static final String LINK = "tryiton://preview/packages?index=1";

    /** Broadcasts a GCM message as Play services does and runs the service that the receiver starts. */
    private NotificationManager push(String messageType) {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        gcm.putExtra("message", "New looks are in");
        gcm.putExtra("uri", LINK);
        // A null type sends the message with no message_type extra.
        if (messageType != null) {
            gcm.putExtra("message_type", messageType);
        }
        app.sendBroadcast(gcm);
        // The receiver only requests the service, so the test waits for that request, then builds
        // the service itself and runs handleIntent.
        waitFor("the receiver", () -> shadowOf(app).peekNextStartedService() != null);
        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), work.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, work).create().handleIntent();
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aPushPostsANotificationWhoseTapOpensStartWithTheLink() throws Exception {
        Notification notification = shadowOf(push(null)).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
        assertEquals("New looks are in", shadowOf(notification).getContentText().toString());

        // Sending the PendingIntent records the activity it starts, and the shadow application
        // hands that intent back.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Uri.parse(LINK), opened.getData());

        StartActivity start = launch(StartActivity.class, opened);
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found, because a lambda cannot
        // assign to a local variable directly.
        waitFor("the link's screen", () -> (next[0] = nextStarted(start)) != null);
        assertEquals(LooksHomeActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(Uri.parse(LINK), next[0].getData());
    }

    @Test
    public void sendErrorsAndDeletedMessagesPostNothing() {
        assertNull(shadowOf(push("send_error")).getNotification(GcmIntentService.NOTIFICATION_ID));
        assertNull(shadowOf(push("deleted_messages")).getNotification(GcmIntentService.NOTIFICATION_ID));
    }
}
