package com.tellato.android.ads.interstitials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplovinInterstitialTest {

    /**
     * Counts how many times the action ran, across both showWithAction calls.
     */
    private int actions;

    @Test
    public void anInterstitialShownOnceIsNoLongerAvailable() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApplovinInterstitial interstitial = new ApplovinInterstitial(activity);
        interstitial.available = true; // as when AppLovin has delivered an interstitial
        assertTrue(interstitial.showWithAction(activity, () -> actions++));
        assertFalse(interstitial.isAvailable());
        // the next call runs the action at once instead of showing the same ad again
        assertFalse(interstitial.showWithAction(activity, () -> actions++));
        // Only the second call ran the action. Showing the ad in the first call left the count at
        // 0.
        assertEquals(1, actions);
    }
}
