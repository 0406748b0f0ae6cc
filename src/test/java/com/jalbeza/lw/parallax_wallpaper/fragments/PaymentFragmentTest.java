/*
 * Robolectric test of an ad-reward wallpaper previewed in AndroidLauncher. The overlay in
 * fragment_premium_container shows the watch-ad button and hides the set-wallpaper button. A
 * failed reward event leaves it in place, a successful one removes it and stores the unlock, so a
 * new preview has no overlay. Events are posted from a separate thread, and each is followed by a
 * pause and resume before checking.
 */
package com.jalbeza.lw.parallax_wallpaper.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.jalbeza.lw.parallax_wallpaper.AndroidLauncher;
import com.jalbeza.lw.parallax_wallpaper.R;
import com.jalbeza.lw.parallax_wallpaper.activities.BaseActivityTest;
import com.jalbeza.lw.parallax_wallpaper.events.EventPictureRewardResult;
import com.jalbeza.lw.parallax_wallpaper.helpers.Preferences;

import java.io.File;
import java.nio.file.Files;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentFragmentTest {

    private LocalServer server;
    private Application app;

    @Before
    public void setUp() {
        server = LocalServer.start();
        server.pointSettingsHere();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Posts as the reward ad's callback does, off the main thread. */
    private static void post(Object event) throws InterruptedException {
        // join() waits until post() has returned, so the event is out before the test pauses and
        // resumes.
        Thread poster = new Thread(() -> EventBus.getDefault().post(event));
        poster.start();
        poster.join();
    }

    private static Fragment overlay(AndroidLauncher launcher) {
        // Idling first runs pending fragment transactions; the result is null when no overlay is
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        return launcher.getSupportFragmentManager().findFragmentById(R.id.fragment_premium_container);
    }

    @Test
    public void aRewardUnlocksThatWallpaperForGoodAndAFailedOneNothing() throws Exception {
        // nebula, a static wallpaper here unlocked by watching an ad
        File content = new File(server.dataDir(), "content/com_jalbeza_app_w3d_wallpaper_parallax_live_background.json");
        // Every quoted "premium" in the content becomes "ad_reward", turning premium wallpapers
        // such as nebula into ad-reward ones before they are kept.
        Files.write(content.toPath(), new String(Files.readAllBytes(content.toPath()), "UTF-8")
                .replace("\"premium\"", "\"ad_reward\"").getBytes("UTF-8"));
        BaseActivityTest.keepContent(server, app, "nebula");
        Intent preview = new Intent(app, AndroidLauncher.class).putExtra("key", "nebula")
                .putExtra("index", BaseActivityTest.indexOf(app, "nebula"));
        ActivityController<AndroidLauncher> controller = Robolectric.buildActivity(AndroidLauncher.class, preview).setup();
        AndroidLauncher launcher = controller.get();
        View adButton = overlay(launcher).getView().findViewById(R.id.button_watch_adreward);
        assertEquals(View.VISIBLE, adButton.getVisibility());
        assertEquals(View.GONE, launcher.findViewById(R.id.buttonSetWallpaper).getVisibility());

        post(new EventPictureRewardResult(false, "nebula"));
        // The outcome is read only after a pause and resume of the activity.
        controller.pause().resume();
        // A failed reward stores no unlock and the payment overlay stays.
        assertFalse(Preferences.getBoolean(app, Preferences.Keys.UNLOCKED_IMAGE + "nebula", false));
        assertTrue(overlay(launcher) instanceof PaymentFragment);

        post(new EventPictureRewardResult(true, "nebula"));
        controller.pause().resume();
        assertNull(overlay(launcher));
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.buttonSetWallpaper).getVisibility());

        // for good: a later preview has no overlay
        AndroidLauncher again = Robolectric.buildActivity(AndroidLauncher.class, preview).setup().get();
        assertNull(overlay(again));
        assertEquals(View.VISIBLE, again.findViewById(R.id.buttonSetWallpaper).getVisibility());
    }
}
