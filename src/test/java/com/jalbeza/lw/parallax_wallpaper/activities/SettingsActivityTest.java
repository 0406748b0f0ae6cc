/*
 * Robolectric test that opens the settings screen from the wallpaper list and checks its
 * cross-promo rows before and after the local stub server's ads arrive. Each test starts a
 * LocalServer and points settings at it before any activity is built, then stops it afterwards.
 * rows() clicks the list's settings button and builds a fresh SettingsActivity from the intent
 * that click started. It then walks down to the view holding the rows, and title() reads a row's
 * label from it.
 */
package com.jalbeza.lw.parallax_wallpaper.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbeza.lw.parallax_wallpaper.InitializeListViewAds;
import com.jalbeza.lw.parallax_wallpaper.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server.
     */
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

    /**
     * Builds a new SettingsActivity on each call, so a second call shows the rows as they are at
     * that moment. The rows sit inside the InitializeListViewAds that is the first child of the
     * content view.
     */
    private static ViewGroup rows(WallpapersListActivity list) {
        list.findViewById(R.id.settings_button).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        ViewGroup content = settings.findViewById(android.R.id.content);
        return (ViewGroup) ((InitializeListViewAds) content.getChildAt(0)).getChildAt(0);
    }

    /**
     * Takes the row's child at index 1 as its TextView title.
     */
    private static String title(ViewGroup rows, int row) {
        return ((TextView) ((ViewGroup) rows.getChildAt(row)).getChildAt(1)).getText().toString();
    }

    @Test
    public void settingsFromTheListShowTheCrossPromoAdsOnceDownloaded() throws Exception {
        WallpapersListActivity list = Robolectric.buildActivity(WallpapersListActivity.class).setup().get();
        // first the bundled ads, while the server's are downloaded
        assertEquals("Cross Promo App 1", title(rows(list), 0));
        // The "launcher" entry of the CROSSPROMO_STATE preferences being set is what this test
        // takes as the end of the download.
        BaseActivityTest.waitFor(() -> list.getSharedPreferences("CROSSPROMO_STATE", 0).getString("launcher", null) != null);

        // two ads with a line between them
        ViewGroup rows = rows(list);
        // Three children: the two ads at 0 and 2 and the separator line at 1, so titles are read
        // only at those two indexes.
        assertEquals(3, rows.getChildCount());
        assertEquals("Painter", title(rows, 0));
        assertEquals("Puzzle", title(rows, 2));
    }
}
