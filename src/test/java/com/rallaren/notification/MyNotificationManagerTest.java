/*
 * Posts notifications through MyNotificationManager against Robolectric's shadow
 * NotificationManager, then reads them back to check text, icon, big text, big picture and the
 * Intent saved in each content PendingIntent. The posted helper finds each notification by title,
 * and opensSplash checks where a tap leads. Picture URLs point at the inherited test server, so
 * the picture cases rest on that server answering picture.png with an image and missing.png
 * without one.
 */
package com.rallaren.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.rallaren.ApiTest;
import com.rallaren.electrician.R;
import com.rallaren.electrician.SplashActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Each public call posts its notification. */
public class MyNotificationManagerTest extends ApiTest {

    /**
     * Returns the first posted notification whose EXTRA_TITLE equals title, so titles must differ
     * within a test. When none matches, it fails with an AssertionError instead of returning null.
     */
    private static Notification posted(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        throw new AssertionError("no notification " + title);
    }

    /**
     * Only the target class name of the saved Intent is compared; extras and flags are not checked
     * here.
     */
    private static void opensSplash(Notification notification) {
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void postsSmallBigTextAndBigPictureNotifications() {
        Context context = RuntimeEnvironment.getApplication();
        MyNotificationManager notifications = new MyNotificationManager(context);
        Intent open = new Intent(context, SplashActivity.class);

        // The URL argument of this overload is never checked. The assertSame below requires the
        // PendingIntent to hold this very open instance.
        notifications.showSmallNotification("Small", "with url", "http://unused", open);
        // The extra goes on a copy, so open itself carries no booking_id, which the assertNull on
        // the first small notification relies on.
        notifications.showSmallNotification("Small 2", "plain", new Intent(open).putExtra("booking_id", "2"));
        notifications.setBigTextStyleNotification("Big text", "a long text");
        notifications.setBigPictureStyleNotification("Picture", "with picture", server.base + "picture.png");
        // A picture URL that yields no image must still post the notification, only without
        // EXTRA_PICTURE.
        notifications.setBigPictureStyleNotification("No picture", "picture missing", server.base + "missing.png");

        Notification small = posted("Small");
        assertEquals("with url", small.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.app_icon, small.icon);
        assertSame(open, shadowOf(small.contentIntent).getSavedIntent());
        assertNull(shadowOf(small.contentIntent).getSavedIntent().getStringExtra("booking_id"));
        assertEquals("plain", posted("Small 2").extras.getString(Notification.EXTRA_TEXT));
        assertEquals("2", shadowOf(posted("Small 2").contentIntent).getSavedIntent().getStringExtra("booking_id"));

        Notification bigText = posted("Big text");
        assertEquals("a long text", bigText.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.drawable.ic_luncher, bigText.icon);
        opensSplash(bigText);

        Notification picture = posted("Picture");
        assertNotNull(picture.extras.getParcelable(Notification.EXTRA_PICTURE));
        opensSplash(picture);
        assertNull(posted("No picture").extras.getParcelable(Notification.EXTRA_PICTURE));
    }
}
