/*
 * Turns each received push broadcast into a status-bar notification: the message data is parsed
 * from the intent extra, a content push records its timestamp as the last update, and tapping the
 * notification starts the splash screen with extras marking it as opened from a notification.
 */
package com.jalbeza.lw.parallax_wallpaper.messaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.tellato.android.messaging.Const;
import com.tellato.android.messaging.domain.PushData;
import com.tellato.android.messaging.domain.PushDataParser;
import com.jalbeza.lw.parallax_wallpaper.R;
import com.jalbeza.lw.parallax_wallpaper.activities.SplashActivity;
import com.jalbeza.lw.parallax_wallpaper.helpers.Preferences;

import java.util.HashMap;

/**
 * Shows a push message (broadcast by CMFirebaseMessagingService) as a notification that opens the splash.
 */
public class MessagingReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "cm_messaging";

    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent) {
        // The extra is cast unchecked to a string map, which the parser turns into title, body,
        // content and timestamp fields.
        PushData pushData = new PushDataParser((HashMap<String, String>) intent.getSerializableExtra(Const.CM_REMOTE_MESSAGE_DATA)).getValue();

        // New content on the server: the next splash checks it again
        if (pushData.content != null) {
            // Stored as text, so readers of LAST_UPDATE must parse it back.
            Preferences.putString(context, Preferences.Keys.LAST_UPDATE, String.valueOf(pushData.timeStamp));
        }

        Intent splashIntent = new Intent(context, SplashActivity.class);
        splashIntent.putExtra("notification", "showNotification");
        splashIntent.putExtra("sent_id", pushData.timeStamp);
        splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new push
        // overwrites the extras of the previous one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, splashIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0; creating an existing channel again leaves it as it
        // is, so repeating this on every push has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_silhouette)
                .setContentTitle(pushData.title)
                .setContentText(pushData.body)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        // Fixed id 0 means each push replaces the notification shown before it.
        notificationManager.notify(0, notification);
    }
}
