/*
 * Checks the cross-promotion grid. First the splash fetches the server's ads and saves them to
 * preferences. AdsViewActivity is then always opened the way the app opens it, from the intent
 * started by the list's cross-promo button. It expects the two server ads in order, a tap opening
 * the tapped ad's store page, and an empty grid with the empty text once the saved list is
 * cleared.
 */
package com.jalbeza.lw.parallax_wallpaper.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.view.View;
import android.widget.GridView;

import com.jalbeza.lw.parallax_wallpaper.R;
import com.jalbeza.lw.parallax_wallpaper.data.CmAdsItem;
import com.jalbeza.lw.parallax_wallpaper.helpers.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class AdsViewActivityTest {

    private LocalServer server;
    private Application app;

    @Before
    public void setUp() {
        server = LocalServer.start();
        server.pointSettingsHere();
        app = RuntimeEnvironment.getApplication();
        ConfigurationInfo gles = new ConfigurationInfo();
        gles.reqGlEsVersion = 0x20000;
        // The device reports OpenGL ES 2.0 through the ActivityManager shadow, as 0x20000 encodes
        // major version 2, minor 0.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AdsViewActivity openFromList() {
        // Builds a fresh list each call, so the ads screen reads the preferences anew every time
        // it opens.
        WallpapersListActivity list = Robolectric.buildActivity(WallpapersListActivity.class).setup().get();
        list.findViewById(R.id.crosspromo_button).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(AdsViewActivity.class, next).setup().get();
    }

    @Test
    public void gridShowsTheSplashKeptAdsHigherIndexFirstATapOpensTheAdAndNoneShowsEmpty() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash's network answer arrives from another thread, so the test polls until the ads
        // list is saved.
        BaseActivityTest.waitFor(() -> Preferences.getString(app, Preferences.Keys.CM_ADS_LIST, null) != null);

        AdsViewActivity ads = openFromList();
        GridView grid = ads.findViewById(R.id.gridView);
        // the server's two ads (its test item only goes to test devices)
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("cm_painter", ((CmAdsItem) grid.getAdapter().getItem(0)).getKey());
        assertEquals("cm_puzzle", ((CmAdsItem) grid.getAdapter().getItem(1)).getKey());
        assertEquals(View.GONE, ads.findViewById(R.id.textViewEmpty).getVisibility());

        // Taps position 1, the cm_puzzle ad; the started intent must carry that ad's store link.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        Intent opened = shadowOf(ads).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.jalbeza.example.puzzle", opened.getDataString());

        // nothing kept: the empty text
        Preferences.putString(app, Preferences.Keys.CM_ADS_LIST, null);
        // The reopened screen reads the cleared preference and shows the empty state.
        ads = openFromList();
        assertEquals(0, ((GridView) ads.findViewById(R.id.gridView)).getAdapter().getCount());
        assertEquals(View.VISIBLE, ads.findViewById(R.id.textViewEmpty).getVisibility());
    }
}
