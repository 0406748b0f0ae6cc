/*
 * Exercises AdsManager against a local stub server that serves its remote configuration. It covers
 * config parsing and fallback, banner loading by premium state, interstitial frequency and
 * placements, and the reward-availability timeout. Each test starts the server and a plain
 * AppCompatActivity before building managers. Two tests rewrite the served config file and switch
 * the config URL so that the edited file is fetched. The interstitial tests count the wrapped
 * action, which must run whether or not an ad is shown.
 */
package com.tellato.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.tellato.android.common.tools.CMLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {

    private LocalServer server;
    private AppCompatActivity activity;
    /**
     * Counts action runs from the listeners a test creates; JUnit builds a new instance per test,
     * so each test starts at zero.
     */
    private int actions;

    @Before
    public void setUp() {
        server = LocalServer.start();
        // Called before any AdsManager exists, so every manager built in a test reads its
        // configuration from this server.
        server.pointSettingsHere();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stopped after each test so the next one starts its own server.
        server.stop();
    }

    private RelativeLayout banner(AdsManager adsManager) {
        RelativeLayout bannerContainer = new RelativeLayout(activity);
        // An empty AdListener, because these checks only look at what ends up in the container.
        adsManager.loadAdmobBanner(activity, bannerContainer, new AdListener() {
        });
        return bannerContainer;
    }

    @Test
    public void configFromRemoteConfigAndBannerOnlyForNonPremium() {
        AdsManager adsManager = new AdsManager(activity);
        assertEquals("ca-app-pub-3940256099942544/6300978111", adsManager.getAdsManagerConfig().getAdmobBannerId());
        assertFalse(adsManager.isPremium());
        // mediation on: an AdMob banner
        assertTrue(banner(adsManager).getChildAt(0) instanceof AdView);

        // Persisted premium state, which a manager built afterwards reads when it is constructed.
        adsManager.savePremium(activity, true);
        AdsManager premium = new AdsManager(activity);
        assertTrue(premium.isPremium());
        // A premium manager leaves the container empty.
        assertEquals(0, banner(premium).getChildCount());
    }

    @Test
    public void interstitialEveryThirdCallAndTheActionAlwaysGoesOn() {
        AdsManager adsManager = new AdsManager(activity);
        // Logging is enabled and earlier logs are cleared, so only these six calls' show decisions
        // are counted.
        CMLog.setLoggerEnabled(true);
        ShadowLog.clear();
        for (int i = 0; i < 6; i++) {
            // With frequency 3 over six calls, the manager logs a true show decision exactly
            // twice.
            adsManager.showInterstitial(activity, new ActionAdListener() {
                @Override
                public void startAction() {
                    actions++;
                }
            }, 3);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The action runs on every call, whether the ad was shown or not.
        assertEquals(6, actions);
        long shown = ShadowLog.getLogsForTag("AdsManager").stream()
                .filter(log -> log.msg.equals("show every 3 interstitial: true")).count();
        assertEquals(2, shown);
    }

    @Test
    public void adRewardCallbackFailsWhenNothingLoadedInTime() {
        AdsManager adsManager = new AdsManager(activity);
        // result[0] marks onLoaded and result[1] onFailed; arrays let the anonymous callback write
        // them.
        final boolean[] result = new boolean[2];
        adsManager.checkAdrewardsAvailableCallback(activity, new AdsManager.AdRewardCallback() {
            @Override
            public void onLoaded() {
                result[0] = true;
            }

            @Override
            public void onFailed() {
                result[1] = true;
            }
        }, 2000);
        // Nothing has failed before the main looper advances, so the failure is scheduled rather
        // than reported at once.
        assertFalse(result[1]);
        // Advancing the looper by the 2000 ms timeout fires onFailed, because nothing loaded in
        // that time.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(result[0]);
        assertTrue(result[1]);
    }

    @Test
    public void malformedConfigIsLoggedNotThrown() throws Exception {
        File config = new File(server.dataDir(), "remote-config.json");
        String json = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        // Inserts a bracket right after the opening brace of the ads string value, so the embedded
        // JSON no longer parses.
        Files.write(config.toPath(), json.replaceFirst("\"ads\": \"\\{", "\"ads\": \"{[").getBytes(StandardCharsets.UTF_8));
        // another address, so Remote Config loads this server's config again
        System.setProperty("firebase.remoteconfig.url", server.url() + "/remoteconfig?malformed");
        ShadowLog.clear();

        AdsManager adsManager = new AdsManager(activity);
        // The parse failure leaves the config null instead of throwing out of the constructor, and
        // it shows up as an ERROR log under the AdsManager tag.
        assertNull(adsManager.getAdsManagerConfig());
        assertTrue(ShadowLog.getLogsForTag("AdsManager").stream().anyMatch(log -> log.type == Log.ERROR));
    }

    @Test
    public void noAdsValueInRemoteConfigFallsBackToAdsBase64() throws Exception {
        File config = new File(server.dataDir(), "remote-config.json");
        String json = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        // Removes the newline and the whole ads line, so the served config has no ads key at all.
        Files.write(config.toPath(), json.replaceFirst("\n  \"ads\": .*", "").getBytes(StandardCharsets.UTF_8));
        System.setProperty("firebase.remoteconfig.url", server.url() + "/remoteconfig?noads");

        AdsManager adsManager = new AdsManager(activity);
        assertNotNull(adsManager.getAdsManagerConfig());
        // The fallback gives the same banner id as the served config.
        assertEquals("ca-app-pub-3940256099942544/6300978111", adsManager.getAdsManagerConfig().getAdmobBannerId());
    }

    @Test
    public void unknownPlacementInterstitialStillRunsTheAction() {
        // A placement name absent from the config; the action must still run once after the main
        // looper drains.
        new AdsManager(activity).showInterstitial(activity, () -> actions++, "no-such-placement");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, actions);
    }
}
