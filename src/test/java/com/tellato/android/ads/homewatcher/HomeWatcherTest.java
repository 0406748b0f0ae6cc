/*
 * Checks that HomeWatcher, once started, turns close-system-dialogs broadcasts into listener calls
 * by their reason extra: "homekey" goes to onHomePressed and "recentapps" to onHomeLongPressed. It
 * also checks that stopWatch ends those calls.
 */
package com.tellato.android.ads.homewatcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeWatcherTest {

    /**
     * Counters raised by the listener and read by the asserts after each broadcast.
     */
    private int home;
    private int recentApps;

    /**
     * Sends the broadcast for a home or recent-apps press, then drains the main looper so the
     * registered receiver runs before the caller asserts.
     */
    private void closeSystemDialogs(Context context, String reason) {
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeAndRecentAppsKeysReachTheListenerUntilStopWatch() {
        Context context = RuntimeEnvironment.getApplication();
        HomeWatcher homeWatcher = new HomeWatcher(context);
        homeWatcher.setOnHomePressedListener(new OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                home++;
            }

            @Override
            public void onHomeLongPressed() {
                recentApps++;
            }
        });
        homeWatcher.startWatch();

        closeSystemDialogs(context, "homekey");
        assertEquals(1, home);
        assertEquals(0, recentApps);
        closeSystemDialogs(context, "recentapps");
        assertEquals(1, home);
        assertEquals(1, recentApps);

        // After this, the same two broadcasts must leave both counters at one.
        homeWatcher.stopWatch();
        closeSystemDialogs(context, "homekey");
        closeSystemDialogs(context, "recentapps");
        assertEquals(1, home);
        assertEquals(1, recentApps);
    }
}
