/*
 * Tests when AppRater shows its rating dialog on SplashActivity launches. The first launch shows
 * nothing. A second launch a day later shows it, where one to three stars demand feedback text and
 * four or five open the market page. After rating, it does not appear again, and recreating the
 * activity does not count as a launch. launch stops and destroys the previous controller before
 * building a new one, so only one SplashActivity is alive at a time; tearDown ends the last one.
 */
package com.tellato.apprater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.widget.EditText;

import com.jalbeza.lw.parallax_wallpaper.R;
import com.jalbeza.lw.parallax_wallpaper.activities.SplashActivity;
import com.jalbeza.lw.parallax_wallpaper.fragments.AppRaterDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tellato.apprater") // its clock is Robolectric's
public class AppRaterTest {

    private LocalServer server;
    private ActivityController<SplashActivity> controller;
    private SplashActivity splash;

    @Before
    public void setUp() {
        server = LocalServer.start();
        server.pointSettingsHere();
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationInfo gles = new ConfigurationInfo();
        // 0x20000 is OpenGL ES 2.0, with the major version in the upper 16 bits, reported by the
        // shadow ActivityManager.
        gles.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
    }

    @After
    public void tearDown() {
        controller.stop().destroy();
        server.stop();
    }

    // One launch of the launching activity WallpaperApplication names (the one before closed): its rating dialog
    private AppRaterDialog launch() {
        if (controller != null) {
            controller.stop().destroy();
        }
        // The activity is created and started but not resumed; the dialog fragment is looked up
        // afterwards.
        controller = Robolectric.buildActivity(SplashActivity.class).create().start();
        splash = controller.get();
        // null when no fragment with the "apprater" tag was added during the launch.
        return (AppRaterDialog) splash.getSupportFragmentManager().findFragmentByTag("apprater");
    }

    @Test
    public void dialogShowsOnceAfterTheLaunchesAndDaysAndItsStarsDecide() {
        // The first launch never shows the dialog.
        assertNull(launch());
        // Moves Robolectric's clock forward one day; AppRater reads this clock because of the
        // Config above.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));

        AppRaterDialog dialog = launch();
        assertTrue(dialog.getDialog().isShowing());

        // 1-3 stars: feedback text needed, without it nothing happens
        dialog.getView().findViewById(R.id.button_rate2).performClick();
        EditText feedback = dialog.getView().findViewById(R.id.edit_text);
        assertTrue(feedback.isShown());
        dialog.getView().findViewById(R.id.rate_button).performClick();
        assertTrue(dialog.getDialog().isShowing());
        // Without feedback text, rating neither closes the dialog nor starts any activity.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // 4-5 stars: the store page
        dialog.getView().findViewById(R.id.button_rate5).performClick();
        // Choosing five stars hides the feedback field again.
        assertFalse(feedback.isShown());
        dialog.getView().findViewById(R.id.rate_button).performClick();
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals("market://details?id=" + splash.getPackageName(), store.getDataString());

        // Once the user has rated, a later launch shows no dialog.
        assertNull(launch());
    }

    @Test
    public void aRecreatedActivityIsNoNewLaunch() {
        AppRater.getInstance().setMinLaunches(2);
        assertNull(launch());
        ShadowSystemClock.advanceBy(Duration.ofDays(1));

        // Recreating the activity does not count as a launch, so the dialog first appears only on
        // the next real launch.
        controller.recreate();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("apprater"));
        assertNotNull(launch());
    }
}
