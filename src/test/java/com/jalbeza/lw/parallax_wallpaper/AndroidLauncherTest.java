/*
 * Robolectric tests of the wallpaper preview activity against a local content server. Each test
 * opens an item from the list, then checks what the preview downloads, shows and sends back. The
 * helpers read the server's content JSON and served files, so assertions compare against the exact
 * bytes and ranks the server holds. Covered paths are a full parallax flow (favourite, like,
 * setting the live wallpaper, reopening), a premium static item, a download broken midway, and
 * refusals for low space or no network.
 */
package com.jalbeza.lw.parallax_wallpaper;

import static com.jalbeza.lw.parallax_wallpaper.activities.SplashActivityTest.listFromSplash;
import static com.jalbeza.lw.parallax_wallpaper.activities.SplashActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.badlogic.gdx.Gdx;
import com.sun.net.httpserver.HttpServer;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.jalbeza.lw.parallax_wallpaper.activities.SplashActivityTest;
import com.jalbeza.lw.parallax_wallpaper.activities.WallpapersListActivity;
import com.jalbeza.lw.parallax_wallpaper.fragments.PaymentFragment;
import com.jalbeza.lw.parallax_wallpaper.helpers.Preferences;
import com.jalbeza.lw.parallax_wallpaper.wallpaper.ParallaxWallpaperService;
import com.jalbeza.lw.parallax_wallpaper.wallpaper.ParallaxWallpaperServiceTest;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class)
public class AndroidLauncherTest {

    private LocalServer server;
    private Application app;
    private File downloaded;

    /** What the list's item at that position of page 1 (forest_cat, nebula, fox_video) starts. */
    private Intent fromList(int position) throws Exception {
        WallpapersListActivity list = Robolectric.buildActivity(WallpapersListActivity.class, listFromSplash(app)).setup().get();
        RecyclerView all = (RecyclerView) list.getSupportFragmentManager().getFragments().get(0).getView();
        // Clicks the image of a row that is already laid out; findViewByPosition returns null for
        // a row that is not laid out, so positions must be on the first screen.
        all.getLayoutManager().findViewByPosition(position).findViewById(R.id.ivImage).performClick();
        return shadowOf(list).getNextStartedActivity();
    }

    private int rank(String key) throws Exception {
        // Read fresh from disk on every call because the server rewrites this file when it records
        // a rating.
        File content = new File(server.dataDir(), "content/com_jalbeza_app_w3d_wallpaper_parallax_live_background.json");
        return JsonParser.parseString(new String(Files.readAllBytes(content.toPath()), "UTF-8"))
                .getAsJsonObject().getAsJsonObject(key).get("rank").getAsInt();
    }

    private byte[] served(String name) throws Exception {
        return Files.readAllBytes(new File(server.dataDir(), "files/wallpapers/" + name).toPath());
    }

    /** What the renderers open: Gdx.files.external(layer) holds each layer's downloaded bytes. */
    private void assertLayersRead(String[] layers) throws Exception {
        assertEquals(3, layers.length);
        for (String layer : layers) {
            // Each layer is matched to its served file by the name after the last slash, so paths
            // may differ in directory but not in file name.
            assertArrayEquals(served(layer.substring(layer.lastIndexOf('/') + 1)), Gdx.files.external(layer).readBytes());
        }
    }

    @Before
    public void setUp() {
        server = LocalServer.start();
        server.pointSettingsHere();
        app = SplashActivityTest.device();
        // Plenty of available blocks lets downloads pass the space check; the last test lowers the
        // available count to trigger the refusal.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        downloaded = new File(app.getExternalFilesDir(null), ".downloaded");
    }

    @After
    public void tearDown() {
        // The property is process-wide, so it is cleared to keep one test's setting out of the
        // next.
        System.clearProperty("consent.inEea");
        server.stop();
    }

    @Test
    public void parallaxPreviewDownloadsItsLayersAndSetsTheLiveWallpaper() throws Exception {
        // This manufacturer is what makes the battery notice appear after the wallpaper is set.
        ShadowBuild.setManufacturer("Xiaomi");
        Intent item = fromList(0);
        AndroidLauncher preview = Robolectric.buildActivity(AndroidLauncher.class, item).setup().get();
        waitFor(50, () -> preview.getSupportFragmentManager().findFragmentById(R.id.content_framelayout) instanceof GameFragment);
        // Layers are written into the hidden .downloaded folder under the app's external files
        // directory, byte for byte as served.
        assertArrayEquals(served("forest_cat_1.png"), Files.readAllBytes(new File(downloaded, "forest_cat_1.png").toPath()));
        assertArrayEquals(served("forest_cat_3.png"), Files.readAllBytes(new File(downloaded, "forest_cat_3.png").toPath()));
        GameFragment fragment = (GameFragment) preview.getSupportFragmentManager().findFragmentById(R.id.content_framelayout);
        // The fragment must read through the libGDX file system itself, which is how
        // assertLayersRead resolves its external paths.
        assertSame(fragment.getFiles(), Gdx.files);
        assertLayersRead(fragment.getImages());
        assertNull(preview.getSupportFragmentManager().findFragmentById(R.id.fragment_premium_container));

        preview.findViewById(R.id.favorite_button).performClick();
        assertTrue(Preferences.getBoolean(app, Preferences.Keys.FAVORITE_IMAGE + "forest_cat", false));
        // like: the server raises the rank, the dislike goes
        preview.findViewById(R.id.button_like).performClick();
        waitFor(50, () -> {
            try {
                // 13 is the rank the server stores once the like is counted; the wait repeats
                // until it appears.
                return rank("forest_cat") == 13;
            } catch (IllegalStateException | JsonParseException e) {
                return false; // read while the server rewrites the file
            } catch (Exception e) {
                // Any other failure ends the wait at once instead of retrying.
                throw new AssertionError(e);
            }
        });
        // Liking hides the opposite button with INVISIBLE, which keeps its layout space, unlike
        // the GONE state seen when a rated item is reopened.
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.button_dislike).getVisibility());

        // set: the wallpaper kept as JSON and the system asked for the parallax service
        preview.findViewById(R.id.buttonSetWallpaper).performClick();
        // The set button starts the system live wallpaper chooser for a result, naming the
        // parallax service as the component.
        Intent change = shadowOf(preview).getNextStartedActivityForResult().intent;
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, change.getAction());
        assertEquals("com.jalbeza.lw.parallax_wallpaper.wallpaper.ParallaxWallpaperService",
                ((ComponentName) change.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT)).getClassName());
        // This stored JSON is what the service's readWallpaper parses, so a fresh service here
        // must report the same three layers.
        assertTrue(Preferences.getString(app, Preferences.Keys.CURRENT_WALLPAPER, "").contains("forest_cat_2.png"));
        ParallaxWallpaperService service = Robolectric.buildService(ParallaxWallpaperService.class).create().get();
        ParallaxWallpaperServiceTest.startEngine(service);
        assertSame(service.getLiveWallpaper().getFiles(), Gdx.files);
        assertLayersRead(service.getImages());
        // on a Xiaomi device the battery notice comes back with the result, until its box is ticked
        shadowOf(preview).receiveResult(change, Activity.RESULT_OK, null);
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        ((CheckBox) notice.findViewById(R.id.checkBox)).setChecked(true);
        notice.dismiss();
        shadowOf(preview).receiveResult(change, Activity.RESULT_OK, null);
        assertFalse(notice.isShowing());

        // opened again: no download, favourite kept, no more rating
        AndroidLauncher again = Robolectric.buildActivity(AndroidLauncher.class, item).setup().get();
        // The hidden progress bar means the layers already on disk are reused, and the like and
        // dislike buttons stay gone once the item has been rated.
        assertEquals(View.GONE, again.findViewById(R.id.progress_bar_download).getVisibility());
        assertTrue(again.findViewById(R.id.favorite_button).isSelected());
        assertEquals(View.GONE, again.findViewById(R.id.button_like).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.button_dislike).getVisibility());
    }

    @Test
    public void premiumStaticPreviewShowsItsImageAndThePaymentOverlayAndDislikeOnlyHides() throws Exception {
        AndroidLauncher preview = Robolectric.buildActivity(AndroidLauncher.class, fromList(1)).setup().get();
        ImageView image = preview.findViewById(R.id.image_view_static_wallpaper);
        // The static image appears later, so the wait ends only once a drawable is set.
        waitFor(50, () -> image.getDrawable() != null);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertArrayEquals(served("nebula_1.png"), Files.readAllBytes(new File(downloaded, "nebula_1.png").toPath()));
        assertTrue(preview.getSupportFragmentManager().findFragmentById(R.id.fragment_premium_container) instanceof PaymentFragment);
        assertEquals(View.GONE, preview.findViewById(R.id.buttonSetWallpaper).getVisibility());

        preview.findViewById(R.id.button_dislike).performClick();
        // Lets delayed main-thread work from the dislike run, so the stored rating and the button
        // change can be checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(Preferences.getBoolean(app, Preferences.Keys.RATE_IMAGE + "nebula", false));
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.button_like).getVisibility());
        // The server still holds rank 20 for the item after the dislike.
        assertEquals(20, rank("nebula"));
    }

    @Test
    public void aLayerCutOffMidFileFailsTheDownloadAndKeepsNoLayerFile() throws Exception {
        // forest_cat's third layer from a server whose connection breaks after 1 KB
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cut.createContext("/", exchange -> {
            // A zero length selects chunked transfer, so no header tells the client the body is
            // short. Throwing after the flush drops the connection after 1 KB.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[1024]);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        cut.start();
        File content = new File(server.dataDir(), "content/com_jalbeza_app_w3d_wallpaper_parallax_live_background.json");
        // Rewrites only the third layer's URL in the served content so it points at the breaking
        // server; port 0 let the system pick a free port.
        Files.write(content.toPath(), new String(Files.readAllBytes(content.toPath()), "UTF-8").replace("{server}/files/wallpapers/forest_cat_3",
                "http://127.0.0.1:" + cut.getAddress().getPort() + "/forest_cat_3").getBytes("UTF-8"));
        try {
            AndroidLauncher preview = Robolectric.buildActivity(AndroidLauncher.class, fromList(0)).setup().get();
            waitFor(50, () -> preview.findViewById(R.id.progress_bar_download).getVisibility() == View.GONE);
            // Waits, then runs queued main-thread work, so any late work from the failed download
            // has finished before the checks.
            Thread.sleep(600);
            ShadowLooper.idleMainLooper();
            // No GameFragment is shown, the first layer completed earlier stays on disk, and no
            // partial third layer remains.
            assertNull(preview.getSupportFragmentManager().findFragmentById(R.id.content_framelayout));
            assertTrue(new File(downloaded, "forest_cat_1.png").exists());
            assertFalse(new File(downloaded, "forest_cat_3.png").exists());
        } finally {
            cut.stop(0);
        }
    }

    @Test
    public void withTooLittleSpaceOrNoNetworkNothingIsDownloaded() throws Exception {
        Intent item = fromList(0);
        // Only 1000 available blocks, against 100000 set in setUp, so the space check refuses the
        // download.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 1000, 1000);
        Robolectric.buildActivity(AndroidLauncher.class, item).setup();
        waitFor(0, () -> "Too low space on external memory".equals(ShadowToast.getTextOfLatestToast()));

        // With no active network the connection check refuses next, and its message is already the
        // latest toast right after setup.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(AndroidLauncher.class, item).setup();
        assertEquals("Check your internet connection.", ShadowToast.getTextOfLatestToast());
        // The sleep and looper run give any stray download a chance to start, so the absent folder
        // shows none did.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertFalse(downloaded.exists());
    }
}
