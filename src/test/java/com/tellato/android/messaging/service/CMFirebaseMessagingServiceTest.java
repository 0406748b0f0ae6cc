/*
 * Tests how CMFirebaseMessagingService routes a push according to its hourFrom/hourTo window.
 * Inside the window, the data is broadcast at once to MessagingReceiver and no alarm is set.
 * Outside it, an alarm at hourFrom starts DelayedBroadcastService with the data, and two such
 * messages keep separate alarms. DelayedBroadcastService then rebroadcasts the data it is given.
 * All results are read from Robolectric shadows of the application and the AlarmManager.
 */
package com.tellato.android.messaging.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.jalbeza.lw.parallax_wallpaper.messaging.MessagingReceiver;
import com.tellato.android.messaging.Const;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class CMFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A RemoteMessage holding only a title and the two hours, passed as strings.
     */
    private static RemoteMessage push(int hourFrom, int hourTo) {
        return new RemoteMessage.Builder("topic")
                .addData("title", "New wallpapers")
                .addData("hourFrom", String.valueOf(hourFrom))
                .addData("hourTo", String.valueOf(hourTo))
                .build();
    }

    private Intent lastBroadcast() {
        // The most recent broadcast is the last one in the list; this throws if nothing was sent.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void messageInsideItsHoursIsBroadcastAtOnce() {
        // A 0 to 23 window is expected to include the current hour, whenever the test runs.
        Robolectric.setupService(CMFirebaseMessagingService.class).onMessageReceived(push(0, 23));

        Intent broadcast = lastBroadcast();
        assertEquals(Const.CM_MESSAGING_INTENT_ACTION, broadcast.getAction());
        assertEquals(MessagingReceiver.class.getName(), broadcast.getComponent().getClassName());
        assertEquals("New wallpapers", ((HashMap<?, ?>) broadcast.getSerializableExtra(Const.CM_REMOTE_MESSAGE_DATA)).get("title"));
        // The immediate path schedules no alarm.
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void messageOutsideItsHoursSetsAnAlarmForHourFrom() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // the next hour today, or 0 tomorrow when it is 23 now
        int hourFrom = hour < 23 ? hour + 1 : 0;
        // A one-hour window starting at the next hour puts the current hour outside it. At 14:xx,
        // for example, the window is 15–15.
        Robolectric.setupService(CMFirebaseMessagingService.class).onMessageReceived(push(hourFrom, hourFrom));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(hourFrom, at.get(Calendar.HOUR_OF_DAY));
        // The alarm fires on the hour; in the 14:xx example it fires at 15:00.
        assertEquals(0, at.get(Calendar.MINUTE));
        // The alarm is in the future, so at 23:xx the 0 hour falls on tomorrow, not earlier today.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());

        // The PendingIntent's saved intent is what the alarm would start.
        Intent service = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertEquals(DelayedBroadcastService.class.getName(), service.getComponent().getClassName());
        assertEquals("New wallpapers", ((HashMap<?, ?>) service.getSerializableExtra(Const.CM_REMOTE_MESSAGE_DATA)).get("title"));
    }

    @Test
    public void twoDelayedMessagesKeepAnAlarmEach() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int hourFrom = hour < 23 ? hour + 1 : 0;
        CMFirebaseMessagingService service = Robolectric.setupService(CMFirebaseMessagingService.class);
        service.onMessageReceived(push(hourFrom, hourFrom));
        service.onMessageReceived(new RemoteMessage.Builder("topic").addData("title", "Sale")
                .addData("hourFrom", String.valueOf(hourFrom)).addData("hourTo", String.valueOf(hourFrom)).build());

        List<String> titles = new ArrayList<>();
        // Walks every scheduled alarm. If the second message had replaced the first alarm, only
        // one title would be collected.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            titles.add((String) ((HashMap<?, ?>) shadowOf(alarm.operation).getSavedIntent().getSerializableExtra(Const.CM_REMOTE_MESSAGE_DATA)).get("title"));
        }
        // Sorted because the order of the alarms is not part of the expectation.
        Collections.sort(titles);
        assertEquals(Arrays.asList("New wallpapers", "Sale"), titles);
    }

    @Test
    public void delayedServiceRebroadcastsTheMessage() {
        HashMap<String, String> data = new HashMap<>();
        data.put("title", "New wallpapers");
        // Carries the data map the same way the delayed alarm's intent does.
        Intent intent = new Intent(app, DelayedBroadcastService.class).putExtra(Const.CM_REMOTE_MESSAGE_DATA, data);

        // create followed by startCommand with flags 0 and start id 1 runs onStartCommand once.
        Robolectric.buildService(DelayedBroadcastService.class, intent).create().startCommand(0, 1);

        Intent broadcast = lastBroadcast();
        assertEquals(Const.CM_MESSAGING_INTENT_ACTION, broadcast.getAction());
        assertEquals(MessagingReceiver.class.getName(), broadcast.getComponent().getClassName());
        assertEquals(data, broadcast.getSerializableExtra(Const.CM_REMOTE_MESSAGE_DATA));
    }
}
