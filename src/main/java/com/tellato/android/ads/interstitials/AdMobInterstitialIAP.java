/*
 * Wraps a given AdMob InterstitialAd so callers can check readiness, show it, or show it and then
 * run an action. The constructor attaches one listener and starts the first load. Each close
 * starts a new load, and any availability check that finds nothing loaded starts another. A
 * pending ActionAdListener waits in a field from showWithAction until the close or load-failure
 * callback, which runs it once and clears it. When no ad is ready, showWithAction runs the action
 * at once.
 */
package com.tellato.android.ads.interstitials;

import android.app.Activity;

import com.tellato.android.ads.ActionAdListener;
import com.tellato.android.ads.AdDisplayListener;
import com.tellato.android.ads.CCLog;
import com.tellato.android.ads.TestDevices;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdMobInterstitialIAP implements ShowInterstital {
    private InterstitialAd interstitialAd;

    /**
     * Pending action, set only by showWithAction when an ad is shown; null means nothing is
     * waiting to run.
     */
    private ActionAdListener actionAdListener = null;

    public AdMobInterstitialIAP(InterstitialAd interstitialAd) {
        this.interstitialAd = interstitialAd;

        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                CCLog.i("Admob intersitial closed");
                // Reloads right after the close, so a fresh ad can be ready for the next show,
                // then releases any pending action.
                loadAdMob();
                if (actionAdListener != null) {
                    actionAdListener.startAction();
                    actionAdListener = null;
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                CCLog.i("Failed to load: " + String.format("onAdFailedToLoad (%s)", getErrorReason(errorCode)));
                // A load failure also runs and clears a pending action, so the caller still gets
                // its action without an ad closing.
                if (actionAdListener != null) {
                    actionAdListener.startAction();
                    actionAdListener = null;
                }
            }

            @Override
            public void onAdLoaded() {
                CCLog.i("Admob intersitial loaded");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                CCLog.i("Admob intersitial opened");
            }
        });

        // The listener is attached before this first load, so the callbacks for that load are
        // received.
        loadAdMob();
    }

    private void loadAdMob() {
        CCLog.i("Start loadin interstital...");

        // Registered test devices receive test ads
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        for (String device : TestDevices.TEST_DEVICES) {
            adRequestBuilder.addTestDevice(device);
        }

        AdRequest adRequest = adRequestBuilder.build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public boolean isAvailable() {
        boolean loaded = interstitialAd.isLoaded();
        CCLog.i("AdMobInterstitial isAvailable: " + loaded);
        // An availability check doubles as a retry: when nothing is loaded, a new request starts
        // and false is still returned for this call.
        if (!loaded) {
            loadAdMob();
        }
        return loaded;
    }

    @Override
    public boolean show(Activity activity) {
        interstitialAd.show();
        return true;
    }

    @Override
    public boolean showWithAction(Activity activity, ActionAdListener actionAdListener, AdDisplayListener... listeners) {
        CCLog.i("Admob intersitial showWithAction");
        if (isAvailable()) {
            this.actionAdListener = actionAdListener;
            interstitialAd.show();
            return true;
        }
        // With no ad ready, the action runs immediately and nothing is stored in the field, so no
        // later callback runs it again.
        actionAdListener.startAction();
        return true;
    }

    /**
     * Maps the four listed AdMob error codes to readable text for the log; any other code leaves
     * the reason blank.
     */
    private String getErrorReason(int errorCode) {
        String errorReason = "";
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorReason = "No fill";
                break;
        }
        return errorReason;
    }
}
