/*
 * Tests the premium flow of the wallpapers list and preview against the local server, and holds
 * helpers other tests use. waitFor polls while idling the main looper, keepContent saves the
 * server's content JSON and copies one wallpaper's layers onto the device, and indexOf, item and
 * shown find a wallpaper's row on the list's first page. The test steps through one sequence. A
 * locked wallpaper stays locked through a priceless shop and a pending purchase. A paid purchase
 * then removes the shop and the lock, and the preview shows no ads. Finally, an inventory query
 * with nothing owned ends premium.
 */
package com.jalbeza.lw.parallax_wallpaper.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.jalbeza.lw.parallax_wallpaper.AndroidLauncher;
import com.jalbeza.lw.parallax_wallpaper.R;
import com.jalbeza.lw.parallax_wallpaper.data.Wallpapers;
import com.jalbeza.lw.parallax_wallpaper.fragments.PageFragment;
import com.jalbeza.lw.parallax_wallpaper.helpers.Preferences;
import com.jalbeza.lw.parallax_wallpaper.helpers.Tools;
import com.jalbeza.lw.parallax_wallpaper.iab.BillingManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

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
public class BaseActivityTest {

    private LocalServer server;
    private Application app;

    /** Runs the loopers until done (network answers come from other threads). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of a 50 ms sleep, which lets other threads answer, plus 50 ms of
        // main-looper time for delayed posts: about 10 s in all. The final assert fails the test
        // if the condition never holds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    /** The server's content as the splash keeps it, and the layer files of the given wallpaper on the device. */
    public static void keepContent(LocalServer server, Application app, String layersOf) throws Exception {
        File content = new File(server.dataDir(), "content/com_jalbeza_app_w3d_wallpaper_parallax_live_background.json");
        // The JSON holds "{server}" placeholders; replacing them with this server's URL makes
        // every link in it point here.
        String json = new String(Files.readAllBytes(content.toPath()), "UTF-8").replace("{server}", server.url());
        Preferences.putString(app, Preferences.Keys.JSON_LIST_PREFERENCE, json);
        // Must come after the preference is stored, since the list is built from the kept JSON.
        Wallpapers.getInstance().initializeWallpapersList(app);
        for (String path : Wallpapers.getInstance().getWallpapers(app).get(indexOf(app, layersOf)).getLayersPaths()) {
            File layer = new File(app.getExternalFilesDir(null) + path);
            layer.getParentFile().mkdirs();
            // Layer files are copied by file name from the server's files/wallpapers folder;
            // Files.copy throws if the target already exists.
            Files.copy(new File(server.dataDir(), "files/wallpapers/" + layer.getName()).toPath(), layer.toPath());
        }
    }

    public static int indexOf(Application app, String key) {
        // The loop has no bound, so an unknown key ends when get runs past the list.
        for (int i = 0; ; i++) {
            if (Wallpapers.getInstance().getWallpapers(app).get(i).getKey().equals(key)) return i;
        }
    }

    /** The item of a wallpaper on the list's first page, once laid out. */
    static View item(WallpapersListActivity list, String key) {
        // Only the first page's fragment with a view counts; findViewByPosition gives null until
        // the row is laid out, using the wallpaper's index in the whole list as the position.
        for (Fragment fragment : list.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PageFragment && fragment.getArguments().getInt(PageFragment.ARG_PAGE) == 1
                    && fragment.getView() != null) {
                return ((RecyclerView) fragment.getView()).getLayoutManager().findViewByPosition(indexOf(list.getApplication(), key));
            }
        }
        return null;
    }

    static boolean shown(WallpapersListActivity list, String key, int id, int visibility) {
        View item = item(list, key);
        // A missing row yields false, so waitFor keeps polling until the row is laid out.
        return item != null && item.findViewById(id).getVisibility() == visibility;
    }

    static Purchase purchase(String sku, int state) throws Exception {
        // Builds the purchase JSON with the given state; the test below uses 0 for a paid purchase
        // and 4 for a pending one. The token is "token-" plus the sku.
        return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + sku + "\",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"token-" + sku + "\",\"acknowledged\":true}", "signature");
    }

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

    @Test
    public void billingAnswersUnpaidAndOnlyAPaidPurchaseHandedInMakesThePremiumUser() throws Exception {
        keepContent(server, app, "nebula");
        ActivityController<WallpapersListActivity> controller = Robolectric.buildActivity(WallpapersListActivity.class).setup();
        WallpapersListActivity list = controller.get();
        // The lock is read only once the thumbnail has loaded.
        waitFor(() -> shown(list, "nebula", R.id.progress_bar, View.GONE));
        assertTrue(shown(list, "nebula", R.id.lock_icon, View.VISIBLE));

        // the shop overlay: no Play Store here, so no price, and buying changes nothing
        Button shop = list.findViewById(R.id.shop_button);
        shop.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Button month = list.findViewById(R.id.button_sub_month);
        // The button keeps its default label, since there is no price to show.
        assertEquals("1 MONTH", month.getText().toString());
        month.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Tools.isPremiumActive(list));
        // a purchase not paid yet (pending) doesn't count either
        new BillingManager(list, "key", list).onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
                Collections.singletonList(purchase("sub_30_reg", 4)));
        assertFalse(Tools.isPremiumActive(list));
        assertEquals(View.VISIBLE, shop.getVisibility());

        // a paid purchase handed to the billing callback: premium, no shop button, no locks
        list.onPurchasesUpdated(Collections.singletonList(purchase("sub_30_reg", 0)), 0);
        assertTrue(Tools.isPremiumActive(list));
        assertEquals(View.GONE, shop.getVisibility());
        // Rows are checked again after a pause and resume, once the thumbnail has loaded.
        controller.pause().resume();
        waitFor(() -> shown(list, "nebula", R.id.progress_bar, View.GONE));
        assertTrue(shown(list, "nebula", R.id.lock_icon, View.GONE));

        // its preview: no payment overlay and no banner, the set button
        item(list, "nebula").findViewById(R.id.ivImage).performClick();
        Intent preview = shadowOf(list).getNextStartedActivity();
        AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class, preview).setup().get();
        // Premium users get no payment fragment in the preview, and the banner stays empty and
        // invisible.
        assertNull(launcher.getSupportFragmentManager().findFragmentById(R.id.fragment_premium_container));
        ViewGroup banner = launcher.findViewById(R.id.bannerContainer);
        assertEquals(0, banner.getChildCount());
        assertEquals(View.INVISIBLE, banner.getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.buttonSetWallpaper).getVisibility());

        // the subscription no longer owned: premium ends
        list.onQueryInventoryCompleted(0, Collections.emptyList());
        assertFalse(Tools.isPremiumActive(list));
    }
}
