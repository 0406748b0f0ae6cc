/*
 * Robolectric tests of the splash screen against the local stub server. They cover the content and
 * ads download, the notification-open event it reports, and the 3 s wait before the consent
 * screen. They also cover the storage permission request, which leads either to the list or to a
 * toast and finish. The static helpers waitFor, keys, device and listFromSplash are also used by
 * WallpapersListActivityTest. The consent.inEea system property set by some tests is cleared in
 * tearDown, so a test that does not set it runs with the default.
 */
package com.jalbeza.lw.parallax_wallpaper.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.jalbeza.lw.parallax_wallpaper.data.WallpaperData;
import com.jalbeza.lw.parallax_wallpaper.data.Wallpapers;
import com.jalbeza.lw.parallax_wallpaper.helpers.Preferences;
import com.jalbeza.lw.parallax_wallpaper.helpers.Tools;
import com.tellato.android.ads.gdpr.GdprActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private LocalServer server;
    private Application app;

    /** Runs the main looper until done (network answers come from other threads), the clock on by step ms each time. */
    public static void waitFor(long step, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Keeps the list's order, so assertions on the result check order as well as content.
     */
    static List<String> keys(List<WallpaperData> wallpapers) {
        List<String> keys = new ArrayList<>();
        for (WallpaperData wallpaper : wallpapers) {
            keys.add(wallpaper.getKey());
        }
        return keys;
    }

    /** A device with GLES 2.0 and no wallpaper list loaded yet. */
    public static Application device() {
        // 0x20000 is reqGlEsVersion with the major version in the upper 16 bits and the minor in
        // the lower, so 2.0. Setting the list to null clears whatever the shared Wallpapers
        // instance holds.
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationInfo gles = new ConfigurationInfo();
        gles.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
        Wallpapers.getInstance().setWallpapers(null);
        return app;
    }

    /** The list as the splash opens it outside the EEA with storage permission, once the content came. */
    public static Intent listFromSplash(Application app) throws InterruptedException {
        // Consent and permission are settled before the splash is built, so it goes straight to
        // the list. The content is awaited, then the clock moves 3 s for the delayed step, and the
        // intent it started is returned.
        System.setProperty("consent.inEea", "false");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(0, () -> Preferences.getString(app, Preferences.Keys.JSON_LIST_PREFERENCE, null) != null);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return shadowOf(splash).getNextStartedActivity();
    }

    /** The storage permission is the next thing the splash asks for (a system dialog). */
    static void assertPermissionRequested(SplashActivity splash) {
        // Only the first requested permission is checked. ACTION_REQUEST_PERMISSIONS is the action
        // of the system permission dialog the request opens.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
    }

    @Before
    public void setUp() {
        server = LocalServer.start();
        server.pointSettingsHere();
        app = device();
    }

    @After
    public void tearDown() {
        System.clearProperty("consent.inEea");
        server.stop();
    }

    @Test
    public void splashFetchesContentThenOpensConsentAndWithStoragePermissionTheList() throws Exception {
        // The 42 given as sent_id comes back as the appEventLongParam of the notification_open
        // event below.
        Intent notification = new Intent(app, SplashActivity.class).putExtra("sent_id", 42L);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, notification).setup().get();

        // All three conditions are waited on together because they are separate downloads answered
        // on other threads.
        waitFor(0, () -> Preferences.getString(app, Preferences.Keys.CM_ADS_LIST, null) != null
                && Preferences.getString(app, Preferences.Keys.JSON_LIST_PREFERENCE, null) != null
                && server.appEvents().size() == 1);
        assertEquals("notification_open", server.appEvents().get(0).get("appEventType").getAsString());
        assertEquals(42, server.appEvents().get(0).get("appEventLongParam").getAsLong());
        assertEquals(7, Preferences.getInteger(app, Preferences.Keys.NEW_TAG_DAYS, 0));
        assertTrue(Preferences.getString(app, Preferences.Keys.CM_ADS_LIST, null).contains("cm_painter"));
        // the server's content (without its test items) replaces the bundled catalogue
        assertEquals(List.of("forest_cat", "nebula", "fox_video"), keys(Wallpapers.getInstance().getWallpapers(app)));
        // A layer URL on the stub server shows the list came from the download and not from the
        // bundle, whose keys are the same.
        assertTrue(Wallpapers.getInstance().getWallpapers(app).get(0).getLayersUrl()[0].startsWith(server.url()));
        // Nothing has started yet, since the next step waits 3 s.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // after 3 s: in the EEA with unknown consent, the consent screen
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent gdpr = shadowOf(splash).getNextStartedActivity();
        assertEquals(GdprActivity.class.getName(), gdpr.getComponent().getClassName());

        // consent given: storage permission asked, granted: the list
        shadowOf(splash).receiveResult(gdpr, Activity.RESULT_OK, null);
        assertPermissionRequested(splash);
        splash.onRequestPermissionsResult(124, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(WallpapersListActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutGles20OrRemoteConfigTheSplashStillResumesAndPauses() {
        // no remote config yet: the new tag's days saved before stay
        System.setProperty("firebase.remoteconfig.url", "http://127.0.0.1:1");
        Preferences.putInteger(app, Preferences.Keys.NEW_TAG_DAYS, 5);
        // setup() runs create through resume, and pause() then checks the pause path too.
        Robolectric.buildActivity(SplashActivity.class).setup().pause();
        assertEquals(5, Preferences.getInteger(app, Preferences.Keys.NEW_TAG_DAYS, 0));

        // no OpenGL ES 2.0: the splash stops before its ads, and resumes and pauses without them
        ConfigurationInfo gles = new ConfigurationInfo();
        // Version 1.0 in the same encoding, below the 2.0 the splash needs.
        gles.reqGlEsVersion = 0x10000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
        Robolectric.buildActivity(SplashActivity.class).setup().pause();
    }

    @Test
    public void contentNotDueKeepsTheBundledCatalogueAndDeniedPermissionFinishesWithToast() throws Exception {
        // A check time stored now makes the content not due, so nothing is downloaded and
        // JSON_LIST_PREFERENCE stays unset.
        Tools.storeCheckTime(app);
        System.setProperty("consent.inEea", "false");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Runs whatever the 3 s step posted at that same moment.
        shadowOf(Looper.getMainLooper()).idle();
        // outside the EEA no consent screen: straight to the storage permission
        assertPermissionRequested(splash);
        assertNull(Preferences.getString(app, Preferences.Keys.JSON_LIST_PREFERENCE, null));
        assertEquals(List.of("forest_cat", "nebula", "fox_video"), keys(Wallpapers.getInstance().getWallpapers(app)));
        // Same keys as the download would give, but the layer URL is not the server's, so this is
        // the bundled catalogue.
        assertFalse(Wallpapers.getInstance().getWallpapers(app).get(0).getLayersUrl()[0].startsWith(server.url()));

        splash.onRequestPermissionsResult(124, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Cannot use application without write permission.", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        // On denial nothing is started; the splash only shows the toast and finishes.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
