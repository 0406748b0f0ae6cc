/*
 * Checks that opening AndroidLauncher with one free parallax wallpaper in the Wallpapers singleton
 * ends with a GameFragment in the content frame. That fragment must be libGDX's Gdx.app, hold the
 * wallpaper's layer paths and type, and run a Launcher in preview mode that reports back to it.
 * The layer files are first created empty under the app's external files folder. Each test starts
 * its own local server in setUp and stops it in tearDown.
 */
package com.jalbeza.lw.parallax_wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.badlogic.gdx.Gdx;
import com.jalbeza.lw.parallax_wallpaper.data.WallpaperData;
import com.jalbeza.lw.parallax_wallpaper.data.WallpaperDataBuilder;
import com.jalbeza.lw.parallax_wallpaper.data.Wallpapers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.LocalServer;

/**
 * The shadow makes libGDX's GL 2.0 check pass, since Robolectric has no native EGL behind the
 * fragment's graphics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class)
public class GameFragmentTest {
    /**
     * Layer paths are relative and start with a slash, because the test appends them straight to
     * getExternalFilesDir(null).
     */
    private static final String DIR = "/.downloaded/";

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
    public void gameFragmentComesUpInAndroidLauncherWithTheWallpapersImagesAndType() throws Exception {
        String[] layers = {DIR + "g1.png", DIR + "g2.png"};
        for (String layer : layers) {
            File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null) + layer);
            // mkdirs is false when the folder already exists, so the isDirectory check lets the
            // second layer, which shares the folder, pass.
            assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
            // createNewFile is true only when it made the file, so each layer must not exist
            // beforehand.
            assertTrue(file.createNewFile());
        }
        WallpaperData wallpaper = new WallpaperDataBuilder().setKey("g").setAccess("free").setType("parallax")
                .setLayersUrl(new String[]{"http://localhost/g1.png", "http://localhost/g2.png"}).setLayersPaths(layers).createWallpaperData();
        Wallpapers.getInstance().setWallpapers(new ArrayList<>(Collections.singletonList(wallpaper)));

        AndroidLauncher activity = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        GameFragment fragment = null;
        // Polls up to 50 times at 100 ms, about five seconds in all, idling the main looper each
        // round so the posted fragment transaction runs; it stops as soon as the fragment is
        // found.
        for (int i = 0; i < 50 && fragment == null; i++) { // loadWallpaper adds the fragment from a thread after 500 ms
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            fragment = (GameFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_framelayout);
        }
        assertNotNull(fragment);
        assertSame(fragment, Gdx.app);
        assertSame(activity.findViewById(R.id.content_framelayout), ((View) fragment.getView().getParent()));
        assertArrayEquals(layers, fragment.getImages());
        assertEquals("parallax", fragment.getWallpaperType());
        // The fragment's application listener is the Launcher; it must be in preview mode and send
        // its Android events back to the fragment.
        Launcher launcher = (Launcher) fragment.getApplicationListener();
        assertTrue(launcher.isPreview);
        assertSame(fragment, launcher.androidEventListener);
    }
}
