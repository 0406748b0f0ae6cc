/*
 * Robolectric test of the push path with no server. A data payload sent as an explicit broadcast
 * to MessagingReceiver must post exactly one notification with the payload's title and body. Its
 * tap intent must open SplashActivity marked showNotification, with the timestamp as sent_id.
 * LAST_UPDATE must also be set.
 */
package com.jalbeza.lw.parallax_wallpaper.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jalbeza.lw.parallax_wallpaper.activities.SplashActivity;
import com.jalbeza.lw.parallax_wallpaper.helpers.Preferences;
import com.tellato.android.messaging.Const;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagingReceiverTest {

    @Test
    public void pushWithContentPostsNotificationOpeningSplashAndFlagsUpdate() {
        Application app = RuntimeEnvironment.getApplication();
        HashMap<String, String> data = new HashMap<>();
        data.put("title", "New wallpapers");
        data.put("body", "Ten new parallax wallpapers");
        // The timestamp is sent as a string and must come back as the long 1700000000000 in
        // sent_id.
        data.put("timestamp", "1700000000000");
        // A content entry is present, the case in which the update flag is checked below.
        data.put("content", "{\"w42\":\"parallax\"}");

        // as CMFirebaseMessagingService sends it to the receiver WallpaperApplication registered
        app.sendBroadcast(new Intent(Const.CM_MESSAGING_INTENT_ACTION).setClass(app, MessagingReceiver.class)
                .putExtra(Const.CM_REMOTE_MESSAGE_DATA, data));
        // The receiver runs only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("New wallpapers", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ten new parallax wallpapers", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // getSavedIntent gives the intent wrapped in the notification's PendingIntent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("showNotification", tap.getStringExtra("notification"));
        assertEquals(1700000000000L, tap.getLongExtra("sent_id", 0));

        // the next splash fetches the content again
        assertNotNull(Preferences.getString(app, Preferences.Keys.LAST_UPDATE, null));
    }
}
