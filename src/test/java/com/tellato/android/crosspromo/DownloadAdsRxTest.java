/*
 * Tests DownloadAdsRx against a LocalServer that is started before each test and stopped after it.
 * It checks four cases: a fresh download is stored, saved ads are kept when the server's data is
 * older, saved or resource-default ads appear when the server cannot be reached, and a click opens
 * the link and posts a click event. listOfAds builds a ListView through the constructor that takes
 * a list, then waits until its adapter is set. saveAds writes ads through serialiseAds and then
 * clears the check-time preference so that the next construction asks the server again.
 */
package com.tellato.android.crosspromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalbeza.crosspromo.dto.LinkedAd;
import com.tellato.android.cm_libs.R;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadAdsRxTest {

    private LocalServer server;
    private Activity activity;

    @Before
    public void setUp() {
        server = LocalServer.start();
        server.pointSettingsHere();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls for up to ten seconds, idling the main looper on each round so that work posted there
     * from background threads is delivered.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked again after the loop because the loop may have ended by
        // timeout.
        assertTrue("timed out", done.getAsBoolean());
    }

    private ListView listOfAds() throws InterruptedException {
        ListView list = new ListView(activity);
        // The instance is not kept; the adapter it sets on the list is the only outcome checked.
        new DownloadAdsRx(list, activity, AdLocations.launcher);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static String title(ListView list, int position) {
        // Inflates a fresh row (null convertView) so the title is read from a newly bound view.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.crosspromo_title)).getText().toString();
    }

    private SharedPreferences checkTime() {
        // Mode 0 is MODE_PRIVATE; the "launcher" key in this file marks when the launcher location
        // was last checked.
        return activity.getSharedPreferences("cross-promo-check-time", 0);
    }

    // saves ads as a download would, then makes the next start check the server again
    private void saveAds(String title, Date lastModification) {
        // A current check time is stored first so that the instance built only to call
        // serialiseAds finds the check recent.
        checkTime().edit().putLong("launcher", System.currentTimeMillis()).commit();
        LinkedAd ad = new LinkedAd(7, null, "https://example.org/saved", title, null, "saved.app", "v", "c", "k", activity.getPackageName());
        // The first date is the save time. lastModification is compared with the server's data in
        // the tests below: a newer date keeps the saved ads.
        new DownloadAdsRx(activity, AdLocations.launcher).serialiseAds(Collections.singletonList(ad), new Date(), lastModification);
        checkTime().edit().clear().commit();
    }

    @Test
    public void freshDownloadIsStored() throws InterruptedException {
        // as AdsManager starts it
        new DownloadAdsRx(activity, AdLocations.launcher);
        // The check-time key appearing is the signal that the download has finished and been
        // saved.
        waitFor(() -> checkTime().contains("launcher"));

        List<LinkedAd> ads = new DownloadAdsRx(activity, AdLocations.launcher).loadLocalAds();
        // The local server's data holds two ads, with Painter first.
        assertEquals(2, ads.size());
        assertEquals("Painter", ads.get(0).getTitle());
        assertEquals("com.jalbeza.example.puzzle", ads.get(1).getName());
    }

    @Test
    public void unchangedMetaKeepsTheSavedAds() throws InterruptedException {
        // saved after the server's last modification (2025-01-15)
        saveAds("Saved app", new Date());

        ListView list = listOfAds();
        // One row means the saved ad was shown and the server's two ads were not downloaded over
        // it.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Saved app", title(list, 0));
    }

    @Test
    public void serverDownGivesTheSavedOrTheDefaultAds() throws InterruptedException {
        // Nothing listens on port 1 of the loopback address, so every request fails.
        System.setProperty("crosspromo.url", "http://127.0.0.1:1");

        ListView defaults = listOfAds();
        TypedArray titles = activity.getResources().obtainTypedArray(R.array.adsTitles);
        // With nothing saved, the list holds exactly the default ads from the resource arrays, in
        // the same order.
        assertEquals(titles.length(), defaults.getAdapter().getCount());
        assertEquals(titles.getString(0), title(defaults, 0));
        assertEquals("android.resource://" + activity.getPackageName() + "/drawable/crosspromo_default_ad_1",
                ((LinkedAd) defaults.getAdapter().getItem(0)).getImgResource());

        // The epoch date makes the saved ads older than any server data. They are still shown
        // because the server cannot be reached.
        saveAds("Saved app", new Date(0));
        ListView saved = listOfAds();
        assertEquals(1, saved.getAdapter().getCount());
        assertEquals("Saved app", title(saved, 0));
    }

    @Test
    public void clickOpensTheLinkAndPostsTheClickEvent() throws InterruptedException {
        ListView list = listOfAds();
        View row = list.getAdapter().getView(1, null, list);
        // The position and id are both 1, the second ad.
        list.performItemClick(row, 1, 1);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.jalbeza.example.puzzle", opened.getDataString());

        // The click event is posted asynchronously, so the test waits for it to arrive.
        waitFor(() -> !server.clickEvents().isEmpty());
        JsonObject click = server.clickEvents().get(0);
        assertEquals("com.jalbeza.example.puzzle", click.get("clickedAppName").getAsString());
        assertEquals("puzzle-launcher", click.get("crossPromoKeyString").getAsString());
        assertEquals(activity.getPackageName(), click.get("appName").getAsString());
    }
}
