/*
 * Manages two AppLovin ad kinds from one object: a plain interstitial dialog and an incentivized
 * (rewarded) interstitial. initialize builds both, preloads the rewarded ad with this object as
 * its load listener, and gives the dialog an anonymous listener that sets the available flag. The
 * plain paths (show, showEnd, showWithAction) check that flag, show the dialog with a per-call
 * display listener and clear the flag. The rewarded path checks SDK readiness and reports success
 * only when the reward is verified and the video fully watched, then preloads again. onResume
 * repeats initialize, replacing both ad objects.
 */
package com.tellato.android.ads.interstitials;

import android.app.Activity;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.tellato.android.ads.ActionAdListener;
import com.tellato.android.ads.ActionAdRewardListener;
import com.tellato.android.ads.AdDisplayListener;
import com.tellato.android.ads.CCLog;
import com.tellato.android.ads.EndAdListener;

import java.util.Map;

public class ApplovinInterstitial implements ShowInterstital, ShowInterstitalEnd, ShowAdReward,
        AppLovinAdLoadListener {

    private AppLovinInterstitialAdDialog adDialog;
    /**
     * True only after the dialog's load listener receives an ad; cleared on a load failure and
     * after each dialog show.
     */
    boolean available = false;
    /**
     * Rewarded readiness as last reported by the load callbacks or refreshed by
     * isAvailableAdrewards; the show path only logs it.
     */
    boolean availableAdrewards = false;
    /**
     * Set when AppLovin reports the reward verified; reset at the start of each rewarded show.
     */
    boolean isRewardVeryfied = false;
    /**
     * Outcome read when the rewarded ad is hidden: true only if the reward was verified and the
     * video fully watched.
     */
    boolean isRewardSuccess;
    private AppLovinIncentivizedInterstitial myIncent;

    public ApplovinInterstitial(Activity activity) {
        initialize(activity);
    }

    /**
     * Called from the constructor and onResume, so each call creates a new dialog and incentivized
     * object and starts a new rewarded preload.
     */
    private void initialize(Activity activity) {
        CCLog.i("ApplovinInterstitial init");
        adDialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(activity), activity);

        myIncent =  AppLovinIncentivizedInterstitial.create( activity );

        // This instance receives the rewarded ad load callbacks
        myIncent.preload( this );

        adDialog.setAdLoadListener(new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                available = true;
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                CCLog.i("ApplovinInterstitial failedToReceiveAd: " + errorCode);
                available = false;
            }
        });
    }

    /**
     * These load callbacks serve only the rewarded ad, because this object is what gets passed to
     * myIncent.preload; the dialog has its own anonymous listener.
     */
    @Override
    public void adReceived(AppLovinAd ad) {
        CCLog.i("ApplovinInterstitial adReceived rewards: " + ad.getType().getLabel());
        availableAdrewards = true;
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        availableAdrewards = false;
        CCLog.i("ApplovinInterstitial failedToReceiveAd rewards: " + errorCode);
    }

    @Override
    public boolean isAvailable() {
        CCLog.i("ApplovinInterstitial available:" + available);
        return available;
    }

    @Override
    public boolean isAvailableAdrewards(Activity acivity) {
        // Refreshes the cached flag from the SDK instead of relying on the load callbacks.
        availableAdrewards = myIncent.isAdReadyToDisplay();
        return availableAdrewards;

    }

    public void onResume(Activity activity) {
        initialize(activity);
    }

    @Override
    public boolean show(Activity activity) {
        CCLog.i("ApplovinInterstitial show interstitial");
        if (isAvailable()) {
            // Removes any display listener left by showEnd or showWithAction, so their callbacks
            // do not fire for this show.
            adDialog.setAdDisplayListener(null);
            adDialog.show();
            // Cleared right after showing; it becomes true again only when the dialog's load
            // listener receives another ad.
            available = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean showAdRewardWithAction(final Activity activity, final ActionAdRewardListener actionAdRewardListener) {
        CCLog.i("ApplovinInterstitial adReward show: " + availableAdrewards);
        // Both flags are reset per show, so a previous viewing's outcome cannot carry over.
        isRewardSuccess = false;
        isRewardVeryfied = false;
        // Readiness comes straight from the SDK, not from the cached availableAdrewards that is
        // only logged above.
        if (myIncent.isAdReadyToDisplay()) {

            myIncent.show(activity, new AppLovinAdRewardListener(){

                public void userDeclinedToViewAd(AppLovinAd ad) {
                    CCLog.i("ApplovinInterstitial adReward: userRewardRejected");
                }

                @Override
                public void userOverQuota(AppLovinAd ad, Map response) {
                    CCLog.i("ApplovinInterstitial adReward: userOverQuota " + response.toString());
                }

                @Override
                public void userRewardRejected(AppLovinAd ad, Map response) {
                    CCLog.i("ApplovinInterstitial adReward: userRewardRejected " + response.toString());
                }

                @Override
                public void userRewardVerified(AppLovinAd ad, Map response) {
                    CCLog.i("ApplovinInterstitial adReward: userRewardVerified " + response.toString());
                    isRewardVeryfied = true;
                }

                @Override
                public void validationRequestFailed(AppLovinAd ad, int responseCode) {
                    CCLog.i("ApplovinInterstitial adReward: validationRequestFailed " + responseCode);
                }

            }, new AppLovinAdVideoPlaybackListener(){

                @Override
                public void videoPlaybackBegan(AppLovinAd ad) {
                    CCLog.i("ApplovinInterstitial adReward: playback begin");
                }

                @Override
                public void videoPlaybackEnded(AppLovinAd ad, double percentViewed,
                                               boolean fullyWatched) {

                    CCLog.i("ApplovinInterstitial adReward: playback end: " + percentViewed + " " + fullyWatched);
                    // Computed once at playback end, so a verification reported after this point
                    // does not change it. Example: verified true, fullyWatched false gives false,
                    // and the hidden callback then calls startActionFailed.
                    isRewardSuccess = isRewardVeryfied && fullyWatched;
                }

            }, new AppLovinAdDisplayListener(){

                @Override
                public void adDisplayed(AppLovinAd ad) {
                    CCLog.i("ApplovinInterstitial adReward: adDisplayed");
                }

                @Override
                public void adHidden(AppLovinAd ad) {
                    CCLog.i("ApplovinInterstitial adReward: adHidden");
                    // The result is delivered when the ad is hidden; success passes the source
                    // label "applovin" with an amount of 1.
                    if (isRewardSuccess) {
                        actionAdRewardListener.startActionSuccess("applovin", 1);
                    } else {
                        actionAdRewardListener.startActionFailed();
                    }
                    // Preloads the next rewarded ad with this object as listener, so adReceived
                    // and failedToReceiveAd update availableAdrewards again.
                    myIncent.preload(ApplovinInterstitial.this);
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public boolean showEnd(Activity activity, final EndAdListener clickInterface) {
        CCLog.i("ApplovinInterstitial showEnd: " + isAvailable());
        // Reads the field directly; the isAvailable call above only feeds the log line.
        if (available) {
            adDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
                @Override
                public void adDisplayed(AppLovinAd appLovinAd) {
                    CCLog.i("ApplovinInterstitial adDisplayed: " + appLovinAd.getType().getLabel());
                }

                @Override
                public void adHidden(AppLovinAd appLovinAd) {
                    CCLog.i("ApplovinInterstitial adHidden: " + appLovinAd.getType().getLabel());
                    // The end callback runs when the dialog is hidden, not when it is displayed.
                    clickInterface.onClick();
                }
            });
            adDialog.show();
            available = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean showWithAction(Activity activity, final ActionAdListener actionAdListener, final AdDisplayListener... adDisplayListeners) {
        CCLog.i("ApplovinInterstitial showWithAction: " + isAvailable());
        if (isAvailable()) {
            if (available) {
                adDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
                    @Override
                    public void adDisplayed(AppLovinAd appLovinAd) {
                        CCLog.i("ApplovinInterstitial adDisplayed: " + appLovinAd.getType().getLabel());
                        // Every extra display listener is told when the ad appears; if none were
                        // passed, the loop does nothing.
                        for (AdDisplayListener listener : adDisplayListeners) {
                            listener.adDisplayed();
                        }
                    }

                    @Override
                    public void adHidden(AppLovinAd appLovinAd) {
                        CCLog.i("ApplovinInterstitial adHidden: " + appLovinAd.getType().getLabel());
                        // The caller's action runs once the ad is dismissed, not before.
                        actionAdListener.startAction();
                    }
                });
                adDialog.show();
                available = false;
                return true;
            } else {
                CCLog.i("ApplovinInterstitial AdDialog is showing, trying to dismiss");
                actionAdListener.startAction();
            }
        } else {
            CCLog.i("ApplovinInterstitial not available");
            // With no ad, the action still runs at once, and false tells the caller no ad was
            // shown.
            actionAdListener.startAction();
            return false;
        }
        return false;
    }
}
