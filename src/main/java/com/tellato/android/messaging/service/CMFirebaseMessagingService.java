/*
 * Receives push data messages and turns each one into a broadcast carrying the data map. If the
 * payload names an hour window and the current hour is inside it, the broadcast goes out at once.
 * If the current hour is outside the window, an alarm starts DelayedBroadcastService at the
 * window's start hour instead. On token refresh it saves the token for CMMessaging.getGCMToken and
 * subscribes to a package-derived topic plus any custom topics set through CMMessaging.initialise.
 */
package com.tellato.android.messaging.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tellato.android.common.tools.CMLog;
import com.tellato.android.messaging.CMMessaging;
import com.tellato.android.messaging.Const;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;
import java.util.HashMap;

public class CMFirebaseMessagingService extends FirebaseMessagingService implements Const {


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        CMLog.d(CMMessaging.TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            CMLog.d(CMMessaging.TAG, "Message data payload: " + remoteMessage.getData());
            // Copied into a HashMap so the map can travel as a Serializable extra and be read back
            // by DelayedBroadcastService.
            HashMap<String, String> remoteData = new HashMap<>(remoteMessage.getData());
            Intent intent = new Intent(CM_MESSAGING_INTENT_ACTION);
            intent.putExtra(CM_REMOTE_MESSAGE_DATA, remoteData);

            // On Android O and later the broadcast is addressed to the registered receiver class
            // when one is set; otherwise it is matched by action only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && CMMessaging.getBroadCastReceiverClass() != null) {
                intent.setClass(CMMessaging.getApplicationContext(), CMMessaging.getBroadCastReceiverClass());
            }

            // The window applies only when both hourFrom and hourTo are present; with either one
            // missing, the message is broadcast at once below.
            if (remoteData.get("hourFrom") != null && remoteData.get("hourTo") != null) {
                int hourFrom;
                int hourTo;
                try {
                    hourFrom = Integer.parseInt(remoteData.get("hourFrom"));
                } catch (Exception e) {
                    e.printStackTrace();
                    hourFrom = -1;
                }

                try {
                    hourTo = Integer.parseInt(remoteData.get("hourTo"));
                } catch (Exception e) {
                    hourTo = -1;
                    e.printStackTrace();
                }

                Intent delayedIntent = new Intent(this, DelayedBroadcastService.class);
                delayedIntent.putExtra(CM_REMOTE_MESSAGE_DATA, remoteData);

                // A bound that failed to parse becomes -1, which disables the window and delivers
                // the message immediately.
                if (hourFrom < 0 || hourTo < 0) {
                    sendBroadcast(intent);
                    return;
                }

                int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                Log.d(TAG, "expected hours from " + hourFrom + " to " + hourTo);
                // Both bounds are inclusive hours of the day, and from > to wraps past midnight.
                // With 9 to 17, hour 5 schedules 9 today and hour 20 schedules 9 tomorrow. With 22
                // to 6, any hour outside the window is below 22, so the alarm is for 22 today.
                if (hourFrom <= hourTo ? currentHour >= hourFrom && currentHour <= hourTo : currentHour >= hourFrom || currentHour <= hourTo) {
                    //if current time in the message range
                    sendBroadcast(intent);
                } else if (currentHour < hourFrom) {
                    //if current time less then message range
                    sendBroadcastWithDelay(delayedIntent, false, hourFrom);
                } else if (currentHour > hourTo) {
                    //if current time more then message range
                    sendBroadcastWithDelay(delayedIntent, true, hourFrom);
                }
                return;
            }

            sendBroadcast(intent);
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        // The topic is the package name with dots as underscores, e.g. com.example.app becomes
        // com_example_app.
        String topic = getApplicationContext().getPackageName().replaceAll("\\.", "_");
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString(GCM_TOKEN_KEY, token).apply();
        Log.d(TAG, "Subscribed to topic: " + topic);
        // Custom topics get the same dot-to-underscore mapping and are subscribed only here, on a
        // token refresh.
        if (CMMessaging.getCustomTopics() != null && CMMessaging.getCustomTopics().length > 0) {
            for (int i = 0; i < CMMessaging.getCustomTopics().length; i++) {
                String customTopic = CMMessaging.getCustomTopics()[i];
                customTopic = customTopic.replaceAll("\\.", "_");
                FirebaseMessaging.getInstance().subscribeToTopic(customTopic);
                Log.d(TAG, "Subscribed to custom topic: " + customTopic);
            }
        }

    }


    /**
     * Schedules the intent for hourFrom:00:00 today, or tomorrow when useNextDay is set.
     */
    private void sendBroadcastWithDelay(Intent intent, boolean useNextDay,int hourFrom) {
        Calendar currentTime = Calendar.getInstance();
        int year = currentTime.get(Calendar.YEAR);
        int month = currentTime.get(Calendar.MONTH);
        int day = currentTime.get(Calendar.DATE);
        if (useNextDay) {
            // Calendar is lenient by default, so going past the month's last day rolls into the
            // next month when set runs.
            day++;
        }

        currentTime.set(year, month, day, hourFrom, 0, 0);
        Log.d(TAG, "Alarm set on: " + currentTime.getTime());

        // The request code is the data map's hash code. An identical payload therefore gets the
        // same PendingIntent, and its alarm replaces the earlier one instead of adding a second.
        PendingIntent pi = PendingIntent.getService(this, intent.getSerializableExtra(CM_REMOTE_MESSAGE_DATA).hashCode(), intent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC alarms use wall-clock time and do not wake the device.
        alarmManager.set(AlarmManager.RTC, currentTime.getTimeInMillis(), pi);
    }

}
