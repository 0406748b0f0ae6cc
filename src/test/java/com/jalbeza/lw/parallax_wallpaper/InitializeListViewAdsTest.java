/*
 * Opens SettingsActivity against the local server and checks the cross-promotion rows that
 * InitializeListViewAds builds. With nothing saved, it expects the second default row's title and
 * typeface. Tapping that row must start an ACTION_VIEW intent for its store link and, later,
 * deliver a click event naming the app to the server.
 */
package com.jalbeza.lw.parallax_wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbeza.lw.parallax_wallpaper.activities.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class InitializeListViewAdsTest {

    private LocalServer server;

    @Before
    public void setUp() {
        server = LocalServer.start();
        server.pointSettingsHere();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void settingsListTheLocalAdsAndARowClickOpensTheLinkAndPostsTheClick() throws InterruptedException {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content's first child is the InitializeListViewAds view, and its first child holds
        // the rows.
        ViewGroup rows = (ViewGroup) ((InitializeListViewAds) content.getChildAt(0)).getChildAt(0);

        // nothing saved yet: the two default ads, with a line between them
        assertEquals(3, rows.getChildCount());
        // Index 2 is the second ad, since the divider line sits at index 1; child 1 of a row is
        // its title.
        ViewGroup second = (ViewGroup) rows.getChildAt(2);
        TextView title = (TextView) second.getChildAt(1);
        assertEquals("Cross Promo App 2", title.getText().toString());
        assertNotNull(title.getTypeface());

        second.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.crosspromo.app2", opened.getDataString());

        // The click is posted from another thread, so the loop polls for up to 10 s, idling the
        // main looper every 20 ms; the assert below fails if nothing came.
        long end = System.currentTimeMillis() + 10000;
        while (server.clickEvents().isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(!server.clickEvents().isEmpty());
        // Each recorded event is a JSON object whose clickedAppName is the package id taken from
        // the opened link.
        assertEquals("com.example.crosspromo.app2", server.clickEvents().get(0).get("clickedAppName").getAsString());
    }
}
