package com.tellato.android.ads.interstitials.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.ads.InterstitialAd;
import com.tellato.android.ads.interstitials.AdMobInterstitialIAP;
import com.tellato.android.ads.interstitials.ApplovinInterstitial;
import com.tellato.android.ads.interstitials.ShowInterstital;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Example: AppLovin's and AdMob's interstitials through ShowInterstital. With no ad network here no ad
 * loads: isAvailable() answers false, and showWithAction() runs the action at once instead of an ad.
 * Run: mvn -q test -Dtest=InterstitialExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialAd admob = new InterstitialAd(activity);
        admob.setAdUnitId("ca-app-pub-3940256099942544/1033173712"); // Google's test interstitial
        // Both are used only through ShowInterstital. The AdMob one wraps an InterstitialAd that
        // already has its ad unit set.
        ShowInterstital[] interstitials = {new ApplovinInterstitial(activity), new AdMobInterstitialIAP(admob)};
        // Gives any load the constructors started time to finish. The idle then delivers whatever
        // they posted to the main looper before availability is read.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        printLog();
        for (ShowInterstital interstitial : interstitials) {
            String name = interstitial.getClass().getSimpleName();
            System.out.println(name + " available: " + interstitial.isAvailable());
            // With no ad loaded, "action runs" prints before the "returned" line.
            boolean shown = interstitial.showWithAction(activity, () -> System.out.println(name + ": action runs"));
            System.out.println(name + " showWithAction returned " + shown);
            printLog();
        }
    }

    /** What the interstitials logged (CCLog) since the last call. */
    private static void printLog() {
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("CCLog")) {
            System.out.println("  log: " + log.msg);
        }
        // Cleared so that each call prints only the lines logged since the previous call.
        ShadowLog.clear();
    }
}
