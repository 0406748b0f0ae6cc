/*
 * Tests CrossPromoUtils against a per-test LocalServer. Before any data is loaded, opening the
 * view shows an empty-list toast. After loading two apps, the dialog orders them and marks the
 * rewarded one, and a tap opens a link carrying package and minimum-version query parameters and
 * closes the dialog. A missing minimum version gives amv "0", and sendRewardNotification posts the
 * package and token.
 */
package com.tellato.android.sb.cross_promo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.tasks.Task;
import com.google.gson.JsonObject;
import com.tellato.android.cm_libs.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoUtilsTest {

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
     * Polls for up to ten seconds, idling the main looper each round so that results delivered
     * there are seen.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void keptAppsAreShownInListIndexOrderAndOpenTheirDynamicLink() throws InterruptedException {
        assertTrue(CrossPromoUtils.isSmoothBytesApp(activity));
        CrossPromoUtils.showCrossPromoView(activity);
        // With no apps loaded yet, showCrossPromoView only raises this toast.
        assertEquals("No apps available, try later", ShadowToast.getTextOfLatestToast());

        CrossPromoUtils.initCrossPromoDataSB(activity);
        // Loading is asynchronous; the local server's data yields two apps.
        waitFor(() -> CrossPromoUtils.getCrossPromoList(activity).size() == 2);
        // Rewarding the puzzle app is what makes its checked mark visible below.
        CrossPromoUtils.setAppRewarded(activity, "com.jalbeza.example.puzzle");

        CrossPromoUtils.showCrossPromoView(activity);
        // Runs pending main-looper work before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        LinearLayout apps = dialog.findViewById(R.id.crosspromoLayout);
        // painter (listIndex 3), then puzzle (2), the rewarded one marked
        assertEquals(2, apps.getChildCount());
        assertEquals(View.GONE, apps.getChildAt(0).findViewById(R.id.checked).getVisibility());
        assertEquals(View.VISIBLE, apps.getChildAt(1).findViewById(R.id.checked).getVisibility());

        apps.getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().startsWith("https://crosspromo.page.link"));
        assertEquals("com.jalbeza.example.painter", opened.getData().getQueryParameter("apn"));
        // amv carries the painter's minimum version, 12, from the server's remote config.
        assertEquals("12", opened.getData().getQueryParameter("amv"));
        // A tap also dismisses the dialog.
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void anAppWithNoMinimumVersionOpensItsLinkWithNone() throws Exception {
        Path config = new File(server.dataDir(), "remote-config.json").toPath();
        // Renaming the key in the server's remote-config.json leaves the painter with no
        // minimum-version entry.
        Files.write(config, new String(Files.readAllBytes(config), UTF_8).replace("com_jalbeza_example_painter_min_ver", "unset").getBytes(UTF_8));
        CrossPromoUtils.initCrossPromoDataSB(activity);
        waitFor(() -> CrossPromoUtils.getCrossPromoList(activity).size() == 2);

        CrossPromoUtils.showCrossPromoView(activity);
        shadowOf(Looper.getMainLooper()).idle();
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.crosspromoLayout)).getChildAt(0).performClick();
        Uri opened = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("com.jalbeza.example.painter", opened.getQueryParameter("apn"));
        // With no minimum version set, amv becomes "0".
        assertEquals("0", opened.getQueryParameter("amv"));
    }

    @Test
    public void sendRewardNotificationCallsItsCallable() throws InterruptedException {
        Task<Boolean> sent = CrossPromoUtils.sendRewardNotification(activity, "com.jalbeza.example.painter", "token-1");
        // The result is read only after the task completes, because the call runs in the
        // background.
        waitFor(sent::isComplete);

        assertTrue(sent.getResult());
        JsonObject call = server.rewardNotifications().get(0);
        assertEquals("com.jalbeza.example.painter", call.get("packageName").getAsString());
        assertEquals("token-1", call.get("fcm_token").getAsString());
    }
}
