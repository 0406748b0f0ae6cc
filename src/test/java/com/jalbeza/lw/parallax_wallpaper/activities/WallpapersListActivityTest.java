/*
 * Robolectric tests of the wallpaper list opened the way the splash opens it after fetching
 * content from the stub server. The first test edits the server's content JSON before the fetch,
 * adding a cross-promo item and making nebula new. It then checks tabs, thumbnails, icons, what a
 * tap on each item starts, and the shop, settings and cross-promo buttons. The second drives the
 * search view. opened() turns one pager page into the list of what its items start, which is how
 * most assertions read a page.
 */
package com.jalbeza.lw.parallax_wallpaper.activities;

import static com.jalbeza.lw.parallax_wallpaper.activities.SplashActivityTest.listFromSplash;
import static com.jalbeza.lw.parallax_wallpaper.activities.SplashActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalbeza.lw.parallax_wallpaper.AndroidLauncher;
import com.jalbeza.lw.parallax_wallpaper.ListAdapter;
import com.jalbeza.lw.parallax_wallpaper.R;
import com.jalbeza.lw.parallax_wallpaper.data.WallpaperData;
import com.jalbeza.lw.parallax_wallpaper.data.Wallpapers;
import com.jalbeza.lw.parallax_wallpaper.fragments.SubscriptionFragment;
import com.jalbeza.lw.parallax_wallpaper.helpers.Preferences;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class WallpapersListActivityTest {

    /**
     * The cross-promo item's link added to the server content; a tap on that item opens it as the
     * intent's data.
     */
    private static final String LINK = "https://play.google.com/store/apps/details?id=com.jalbeza.example.painter";

    private LocalServer server;
    private Application app;

    /** The page's items as a tap opens them: the preview of a wallpaper (its key), or a cross-promo item's link. */
    static List<String> opened(WallpapersListActivity list, int page) {
        ((ViewPager) list.findViewById(R.id.pager)).setCurrentItem(page - 1, false);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        RecyclerView items = (RecyclerView) list.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + (page - 1)).getView();
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getItemCount(); i++) {
            items.getLayoutManager().findViewByPosition(i).findViewById(R.id.ivImage).performClick();
            Intent intent = shadowOf(list).getNextStartedActivity();
            // No component means a link was opened, so its data is kept. Otherwise it must be the
            // AndroidLauncher preview, and its key extra is kept.
            if (intent.getComponent() == null) {
                opened.add(intent.getDataString());
            } else {
                assertEquals(AndroidLauncher.class.getName(), intent.getComponent().getClassName());
                opened.add(intent.getStringExtra("key"));
            }
        }
        return opened;
    }

    @Before
    public void setUp() {
        server = LocalServer.start();
        server.pointSettingsHere();
        app = SplashActivityTest.device();
    }

    @After
    public void tearDown() {
        System.clearProperty("consent.inEea");
        server.stop();
    }

    @Test
    public void listPagesIconsAndButtons() throws Exception {
        // on the server: nebula published yesterday, and a cross-promo item
        File file = new File(server.dataDir(), "content/com_jalbeza_app_w3d_wallpaper_parallax_live_background.json");
        JsonObject content = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getAsJsonObject();
        // 86400000 ms is one day, so nebula's date is yesterday.
        content.getAsJsonObject("nebula").addProperty("date", System.currentTimeMillis() - 86400000L);
        // cm_painter is copied from forest_cat so it has every field. Its type, category, list
        // index, rank and content link are then replaced to make it a cross-promo item.
        JsonObject ad = content.getAsJsonObject("forest_cat").deepCopy();
        ad.addProperty("key", "cm_painter");
        ad.addProperty("type", "cmAD");
        ad.addProperty("category", "Others");
        ad.addProperty("listIndex", 50);
        ad.addProperty("rank", 0);
        ad.add("content", JsonParser.parseString("{\"l1\":\"" + LINK + "\"}"));
        content.add("cm_painter", ad);
        Files.write(file.toPath(), content.toString().getBytes("UTF-8"));
        Preferences.putBoolean(app, Preferences.Keys.FAVORITE_IMAGE + "fox_video", true);

        WallpapersListActivity list = Robolectric.buildActivity(WallpapersListActivity.class, listFromSplash(app)).setup().get();
        TabLayout tabs = list.findViewById(R.id.tabLayout);
        // 15 tabs; the last, pager item 14, is the one search jumps to.
        assertEquals(15, tabs.getTabCount());

        // thumbnails from the server, then the icons: nebula premium and new, fox_video locked until an ad is watched
        RecyclerView all = (RecyclerView) list.getSupportFragmentManager().getFragments().get(0).getView();
        // Positions 2 and 3 of the first page hold nebula and fox_video, the same order
        // opened(list, 1) returns below.
        View nebula = all.getLayoutManager().findViewByPosition(2);
        View fox = all.getLayoutManager().findViewByPosition(3);
        // A gone progress bar marks the end of a thumbnail load; the clock moves 50 ms a round for
        // it.
        waitFor(50, () -> nebula.findViewById(R.id.progress_bar).getVisibility() == View.GONE
                && fox.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertNotNull(((ImageView) nebula.findViewById(R.id.ivImage)).getDrawable());
        assertEquals(View.VISIBLE, nebula.findViewById(R.id.lock_icon).getVisibility());
        assertEquals(View.VISIBLE, nebula.findViewById(R.id.new_icon).getVisibility());
        assertNotNull(nebula.findViewById(R.id.type_icon).getBackground());
        assertEquals(View.VISIBLE, fox.findViewById(R.id.lock_icon).getVisibility());
        assertEquals(View.GONE, fox.findViewById(R.id.new_icon).getVisibility());
        // nebula's row bound again to a free wallpaper whose thumbnail fails keeps none of nebula's icons
        RecyclerView.Adapter adapter = new ListAdapter(list, new ArrayList<>(List.of(
                Wallpapers.getInstance().getWallpapers(app).stream().filter(w -> "nebula".equals(w.getKey())).findFirst().get(),
                new WallpaperData("free", "Space", "dust", 0, 0, null, null, null, server.url() + "/files/dust.png", false, 0, 0, "static", false))), 720);
        RecyclerView.ViewHolder row = adapter.createViewHolder(all, 0);
        adapter.bindViewHolder(row, 0);
        // Waits until nebula's new icon shows, so the reset below is from a fully bound row.
        waitFor(50, () -> row.itemView.findViewById(R.id.new_icon).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.lock_icon).getVisibility());
        adapter.bindViewHolder(row, 1);
        waitFor(50, () -> row.itemView.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.lock_icon).getVisibility());
        assertEquals(View.GONE, row.itemView.findViewById(R.id.new_icon).getVisibility());
        assertNull(row.itemView.findViewById(R.id.type_icon).getBackground());

        assertEquals(List.of(LINK, "forest_cat", "nebula", "fox_video"), opened(list, 1));
        assertEquals(List.of("nebula"), opened(list, 2));
        // Page 3 puts the cross-promo link last, while page 1 puts it first.
        assertEquals(List.of("nebula", "forest_cat", "fox_video", LINK), opened(list, 3));
        assertEquals(List.of("fox_video"), opened(list, 4));
        // Page 5 is compared as a set, so only which items it holds is checked, not their order.
        assertEquals(Set.of(LINK, "forest_cat", "nebula", "fox_video"), Set.copyOf(opened(list, 5)));
        assertEquals(List.of("forest_cat", "fox_video"), opened(list, 6));
        assertEquals(List.of("nebula"), opened(list, 7));
        assertEquals(List.of(LINK), opened(list, 13));

        list.findViewById(R.id.shop_button).performClick();
        // The shop button's fragment transaction only runs once the main looper is idled.
        ShadowLooper.idleMainLooper();
        assertTrue(list.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SubscriptionFragment);
        list.findViewById(R.id.settings_button).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list.findViewById(R.id.crosspromo_button).performClick();
        assertEquals(AdsViewActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchShowsTheMatchesOnTheSearchPageOrNoResults() throws Exception {
        WallpapersListActivity list = Robolectric.buildActivity(WallpapersListActivity.class, listFromSplash(app)).setup().get();
        SearchView search = list.findViewById(R.id.search_view_test);
        View noResults = list.findViewById(R.id.no_results);
        ViewPager pager = list.findViewById(R.id.pager);

        search.setQuery("animals", true);
        // Submitting the query moves the pager to item 14, the fifteenth page read below.
        waitFor(50, () -> pager.getCurrentItem() == 14);
        assertEquals(View.GONE, noResults.getVisibility());
        assertEquals(List.of("forest_cat", "fox_video"), opened(list, 15));

        search.setQuery("nothing-like-this", true);
        waitFor(50, () -> noResults.getVisibility() == View.VISIBLE);
        // With no results the search page has no items at all.
        assertEquals(List.of(), opened(list, 15));

        // the search server out of reach: the search ends too, with no results
        search.setQuery("animals", true);
        // The query is run again first so no_results goes back to GONE. This way the next VISIBLE
        // can only come from the failed search.
        waitFor(50, () -> noResults.getVisibility() == View.GONE);
        System.setProperty("search.url", "http://127.0.0.1:1");
        search.setQuery("animals", true);
        waitFor(50, () -> noResults.getVisibility() == View.VISIBLE);
        assertEquals(List.of(), opened(list, 15));
    }
}
