/*
 * Wraps two ad SDKs, Google Mobile Ads and Facebook Audience Network, behind one object that an
 * activity creates, forwards lifecycle calls to, and asks to show banners, interstitials and
 * rewarded videos. Construction first applies GDPR consent, then copies the mediation flag and a
 * JSON ad configuration from Firebase Remote Config into preferences. It parses that configuration
 * with Gson and preloads ads for the network that mediationEnabled selects. The show and banner
 * methods do their ad work on the UI thread, swap in a listener for that one showing, and start a
 * reload when the ad closes so the next call finds a fresh one. Callers learn the outcome through
 * ActionAdListener or ActionAdRewardListener, and a premium flag kept in preferences suppresses
 * interstitials and banners.
 */
package com.tellato.android.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.RelativeLayout;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.tellato.android.ads.gdpr.GdprHelper;
import com.tellato.android.common.tools.Anayltics;
import com.tellato.android.common.tools.CMLog;
import com.tellato.android.common.tools.CMTools;
import com.tellato.android.crosspromo.AdLocations;
import com.tellato.android.crosspromo.DownloadAdsRx;
import com.tellato.android.sb.cross_promo.CrossPromoUtils;
import com.tellato.gallery_library.helpers.Preferences;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAdListener;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.unity3d.ads.metadata.MetaData;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The SDK objects are built with the activity passed to the constructor, so one instance serves
 * that activity, and its onPause, onResume and onDestroy must be forwarded here.
 */
@SuppressWarnings("WeakerAccess")
public class AdsManager {
    /**
     * rewardedVideoAd and interstitialAd serve the Google path and the FB fields the Facebook
     * path; initAds creates only the set that mediationEnabled selects, and the banner views
     * appear only once loadAdmobBanner runs, so uses are guarded by null checks or by
     * checkAdRewardAvailability.
     */
    private RewardedVideoAd rewardedVideoAd;
    private com.facebook.ads.RewardedVideoAd rewardedVideoAdFB;
    private InterstitialAd interstitialAd;
    private com.facebook.ads.InterstitialAd interstitialAdFB;
    private com.facebook.ads.AdView adViewFB;
    private AdView adView;
    /**
     * Parsed from the ads JSON in initAds; stays null if no JSON is found or parsing fails, in
     * which case nothing is preloaded and the first loadAdmobBanner overload does nothing.
     */
    private AdsManagerConfig adsManagerConfig;
    /**
     * Cached copy of the preference under PrefsPremiumKey; refreshed in onResume and savePremium
     * so a purchase saved elsewhere takes effect on the next resume.
     */
    private boolean premium;
    /**
     * True selects the Google Mobile Ads path, false the Facebook one; read from preferences after
     * loadDataFromRC has written the Remote Config value, with true as the default.
     */
    private boolean mediationEnabled;
    /**
     * Holds the handler from the latest showFirstInterstitial call; each call replaces it.
     */
    private Handler handler;
    /**
     * Non-null only while a timeout from checkAdrewardsAvailableCallback is pending;
     * dismissAdrewardsHandler cancels and clears it.
     */
    private Handler adRewardsHandler;
    /**
     * Both values are set once in setUpGdprConsentData and read by getAdRequest for every request,
     * so a consent change after construction only shows up in a new instance.
     */
    private boolean isEEATeritory;
    private ConsentStatus consentStatus;

    /**
     * One-shot receiver for the next availability result; fireAdRewarCallback nulls it after a
     * single onLoaded or onFailed call.
     */
    private AdRewardCallback adRewardCallback;

    /**
     * Test unit IDs that replace the configured ones on test devices and debug builds, in initAds,
     * initInterstitials and the placement banner overload.
     */
    private String admobAdRewardIdTest = "ca-app-pub-3940256099942544/5224354917";
    private String admobInterstitalIdTest = "ca-app-pub-3940256099942544/1033173712"; // test
    private String admobBannerIdTest = "ca-app-pub-3940256099942544/6300978111"; // test
    private String admobAppIdTest = "ca-app-pub-3940256099942544~3347511713";

    /**
     * PrefsGlobalAdsKey is the last argument of the premium, mediation and ads-config reads and
     * writes, while the interstitial frequency counter passes "prefs" there instead.
     */
    private String PrefsPremiumKey = "prefs-premium-key";
    private String PrefsGlobalAdsKey = "prefs-global-ads-key";

    /**
     * Each name serves both as a Firebase Remote Config key and as the preference key its value is
     * copied to.
     */
    private String RC_mediation = "mediation";
    private String RC_ads = "ads";

    private final String TAG = "AdsManager";

    /**
     * Receives the result of checkAdrewardsAvailableCallback; at most one of the two methods is
     * called per registration, when a rewarded ad is ready, when it fails to load, or when the
     * timeout runs out.
     */
    public interface AdRewardCallback{
        void onLoaded();
        void onFailed();
    }

    @SuppressLint("MissingPermission")
    public AdsManager(Activity activity) {
        // isInterstitialByIdEnabled stays false here, so initAds loads the config's single
        // interstitial unit.
        initAds(activity);
        initCrossPromo(activity);
    }

    /**
     * Maps each placement ID to its own interstitial, filled by initInterstitials; field
     * initialisers run before the constructor body, so the map exists by then.
     */
    private Map<String, InterstitialAd> interstitialAds = new HashMap<>();
    /**
     * Set only by the placement constructor; when true, initAds skips the config's single
     * interstitial and interstitialAd stays null.
     */
    private boolean isInterstitialByIdEnabled;

    public AdsManager(Activity activity, String[] interstitialPlacementIds) {
        // Must be set before initAds runs, because initAds reads it to decide whether to load the
        // single interstitial unit.
        this.isInterstitialByIdEnabled = true;
        initAds(activity);
        initCrossPromo(activity);
        initInterstitials(activity, interstitialPlacementIds);
    }

    /**
     * Cancels a pending availability timeout and drops the handler, so a stale onFailed cannot
     * fire after a result has already been delivered.
     */
    private void dismissAdrewardsHandler(){
        if (adRewardsHandler != null){
            adRewardsHandler.removeCallbacksAndMessages(null);
            this.adRewardsHandler = null;
        }
    }

    /**
     * Delivers an availability result once: it cancels the timeout first, then calls onLoaded or
     * onFailed and clears the callback, so a later load event or timeout finds null and only logs.
     */
    private void fireAdRewarCallback(boolean isLoaded){
        dismissAdrewardsHandler();
        boolean isNull = adRewardCallback == null;
        CMLog.d(TAG, "fireAdRewarCallback adRewardCallback is null?" + isNull);
        if (!isNull){
            if (isLoaded) adRewardCallback.onLoaded();
            else adRewardCallback.onFailed();
            adRewardCallback = null;
        }
    }

    /**
     * Outside the EEA the request carries no extras. Inside it, the AdMob adapter gets npa "0"
     * when consent is PERSONALIZED and "1" for any other status, including null.
     */
    private AdRequest getAdRequest() {
        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        if (isEEATeritory) {
            Bundle extras = new Bundle();
            extras.putString("npa", ConsentStatus.PERSONALIZED.equals(consentStatus) ? "0" : "1");
            requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return requestBuilder.build();
    }

    /**
     * Fallback ads JSON: the Remote Config string under ads_base64, Base64-decoded and turned into
     * a String with the platform default charset; returns null only when there is no Remote Config
     * instance.
     */
    private String getDefaultValueFromRc() {
        if (FirebaseRemoteConfig.getInstance() == null) {
            return null;
        }
        String adsConfigJsonBase64 = FirebaseRemoteConfig.getInstance().getString("ads_base64");
        CMLog.d(TAG, "Getting default value from RC");
        return new String(Base64.decode(adsConfigJsonBase64, Base64.DEFAULT));
    }

    /**
     * Sets up the rewarded video with a listener whose only effect beyond logging is to report
     * load success or failure to a pending AdRewardCallback, then starts the first load. A null ID
     * leaves rewardedVideoAd null, so checkAdRewardAvailability reports false.
     */
    private void initAdReward(Context activity, String adRewardId) {
        if (adRewardId != null) {
            CMLog.d(TAG, "Init adrewards..");
            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
            rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoAdLoaded() {
                    CMLog.d(TAG, "Adreward onRewardedVideoAdLoaded");
                    fireAdRewarCallback(true);
                }

                @Override
                public void onRewardedVideoAdOpened() {
                    CMLog.d(TAG, "Adreward onRewardedVideoAdOpened");
                }

                @Override
                public void onRewardedVideoStarted() {
                    CMLog.d(TAG, "Adreward onRewardedVideoStarted");
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    CMLog.d(TAG, "Adreward onRewardedVideoAdClosed");
                }

                @Override
                public void onRewarded(RewardItem rewardItem) {
                    CMLog.d(TAG, "Adreward onRewarded");
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {
                    CMLog.d(TAG, "Adreward onRewardedVideoAdLeftApplication");
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                    CMLog.d(TAG, "Adreward onRewardedVideoAdFailedToLoad: " + errorCode);
                    fireAdRewarCallback(false);
                }

                @Override
                public void onRewardedVideoCompleted() {
                    CMLog.d(TAG, "Adreward onRewardedVideoCompleted");
                }
            });
            loadRewardedVideoAd(adRewardId);
        }
    }

    /**
     * Order matters: consent must be known before any AdRequest is built, and loadDataFromRC must
     * write the Remote Config values before the preferences are read back below.
     */
    private void initAds(Activity activity) {
        setUpGdprConsentData(activity);
        loadDataFromRC(activity);
        this.premium = Preferences.getBoolean(activity, PrefsPremiumKey, false, PrefsGlobalAdsKey);
        this.mediationEnabled = Preferences.getBoolean(activity, RC_mediation, true, PrefsGlobalAdsKey);
        // The stored JSON wins and the decoded ads_base64 value is only the default, though
        // getDefaultValueFromRc runs on every call because Java evaluates the argument first.
        String adsConfigJson = Preferences.getString(activity, RC_ads, getDefaultValueFromRc(), PrefsGlobalAdsKey);
        if (adsConfigJson != null) {
            CMLog.d(TAG, "AdsMangerConfigData: " + adsConfigJson);
            try {
                // Any parse failure is logged and leaves adsManagerConfig as it was, normally
                // null, which skips all preloading below.
                this.adsManagerConfig = (new Gson()).fromJson(adsConfigJson, AdsManagerConfig.class);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        CMLog.d(TAG, "Init. Check premium: " + this.premium);
        if (this.adsManagerConfig != null) {
            // Test devices and debug builds swap every Google unit ID for the test IDs and
            // register Facebook test devices before anything loads.
            if (CMTools.isCMTestDevice(activity) || CMTools.isDebugBuild) {
                adsManagerConfig.setAdmobAdRewardId(admobAdRewardIdTest);
                adsManagerConfig.setAdmobInterstitialId(admobInterstitalIdTest);
                adsManagerConfig.setAdmobBannerId(admobBannerIdTest);
                adsManagerConfig.setAdmobAppId(admobAppIdTest);
                AdSettings.addTestDevices(TestDevices.TEST_DEVICES_FB);
                CMLog.d(TAG, "This is test device.");
            }
            CMLog.d(TAG, "Init. AdsManagerConfig: " + this.adsManagerConfig);
            // Only the chosen network is preloaded; the initialisation listener ignores the
            // status, so loads start without waiting for it to complete.
            if (mediationEnabled) {
                MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {

                    }
                });
                // With placement interstitials the per-ID map stands in for this single unit.
                if (!isInterstitialByIdEnabled)
                    initInterstitialAd(activity, this.adsManagerConfig.getAdmobInterstitialId());
                initAdReward(activity, this.adsManagerConfig.getAdmobAdRewardId());
            } else {
                // Facebook path: the interstitial and the rewarded video are both created from
                // config IDs and loaded right away.
                initFBInterstitial(activity);
                initRewardedAdFB(activity);
            }
        } else {
            CMLog.d(TAG, "Init error. AdsMangerConfig is null");
        }
    }

    /**
     * Starts the cross-promotion download for the launcher location unless
     * CrossPromoUtils.isSmoothBytesApp is true for the activity; the created object is not kept.
     */
    private void initCrossPromo(Activity activity) {
        if (!CrossPromoUtils.isSmoothBytesApp(activity)) {
            new DownloadAdsRx(activity, AdLocations.launcher);
        }
    }

    /**
     * Creates and loads the Facebook interstitial; this listener only logs, and showInterstitial
     * later replaces it with one that reloads and continues the caller's action.
     */
    private void initFBInterstitial(Activity activity) {
        interstitialAdFB = new com.facebook.ads.InterstitialAd(activity, adsManagerConfig.getFbInterstitialId());
        interstitialAdFB.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                Log.d(TAG, "FB onInterstitialDisplayed");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                CMLog.d(TAG, "FB onInterstitialDismissed");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                CMLog.d(TAG, "FB interstitial onError: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                CMLog.d(TAG, "FB interstitial onAdLoaded");
            }

            @Override
            public void onAdClicked(Ad ad) {
                CMLog.d(TAG, "FB onAdClicked");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                CMLog.d(TAG, "FB onLoggingImpression");
            }
        });
        interstitialAdFB.loadAd();
    }

    @SuppressLint("MissingPermission")
    private void initInterstitialAd(Context activity, String interstitialId) {
        if (interstitialId != null) {
            CMLog.d(TAG, "Init interstitial..");
            interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId(interstitialId);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    CMLog.d(TAG, "Interstitial ad loaded");
                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    CMLog.d(TAG, "Interstitial ad failed to load, error: " + errorCode);
                    super.onAdFailedToLoad(errorCode);
                }
            });
            interstitialAd.loadAd(getAdRequest());
        }
    }

    /**
     * Creates one interstitial per placement ID, loads it and stores it under the ID as given,
     * even when a test unit replaced the real one. For duplicate IDs each ad is created and loaded
     * but the last one stays in the map; a null or empty array creates nothing.
     */
    private void initInterstitials(Context activity, String[] placementIds) {
        if (placementIds != null && placementIds.length > 0) {
            for (final String id : placementIds) {
                InterstitialAd interstitialAd = new InterstitialAd(activity);
                if (CMTools.isDebugBuild || CMTools.isCMTestDevice(activity)) {
                    interstitialAd.setAdUnitId(admobInterstitalIdTest);
                    CMLog.d(TAG, "Setting test interstitial id");
                }
                else {
                    interstitialAd.setAdUnitId(id);
                }
                interstitialAd.setAdListener(new AdListener() {

                    @Override
                    public void onAdLoaded() {
                        CMLog.d(TAG, "Interstitial ad loaded: " + id);
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        CMLog.d(TAG, "Interstitial ad " + id + " failed to load, error: " + errorCode);
                        super.onAdFailedToLoad(errorCode);
                    }
                });
                interstitialAd.loadAd(getAdRequest());
                interstitialAds.put(id, interstitialAd);
            }
        }
    }

    /**
     * Creates and preloads the Facebook rewarded video; its listener only logs, so on this path a
     * pending AdRewardCallback is settled by the immediate check or by the timeout, never by load
     * events.
     */
    private void initRewardedAdFB(Activity activity) {
        rewardedVideoAdFB = new com.facebook.ads.RewardedVideoAd(activity, adsManagerConfig.getFbInterstitialId());
        rewardedVideoAdFB.setAdListener(new com.facebook.ads.RewardedVideoAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                CMLog.d(TAG, "FB adreward onError: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                CMLog.d(TAG, "FB adreward onAdLoaded");
            }

            @Override
            public void onAdClicked(Ad ad) {
                CMLog.d(TAG, "FB onAdClicked");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                CMLog.d(TAG, "FB onLoggingImpression");
            }

            @Override
            public void onRewardedVideoClosed() {
                CMLog.d(TAG, "FB onRewardedVideoClosed");
            }

            @Override
            public void onRewardedVideoCompleted() {
                CMLog.d(TAG, "FB onRewardedVideoCompleted");
            }
        });
        rewardedVideoAdFB.loadAd();
    }

    /**
     * Copies Remote Config values into preferences so the reads that follow, and later launches,
     * see them. The mediation flag is written unconditionally, while an empty ads string is
     * skipped so a previously stored config survives.
     */
    private void loadDataFromRC(Activity activity) {
        boolean mediation = FirebaseRemoteConfig.getInstance().getBoolean(RC_mediation);
        CMLog.d(TAG, "mediation enabled: " + mediation);
        Preferences.putBoolean(activity, RC_mediation, mediation, PrefsGlobalAdsKey);

        String ads = FirebaseRemoteConfig.getInstance().getString(RC_ads);
        CMLog.d(TAG, "ads: " + ads);
        if (!ads.isEmpty()) Preferences.putString(activity, RC_ads, ads, PrefsGlobalAdsKey);
    }

    /**
     * Reloads the rewarded ad with a fresh consent-aware request; the null check covers configs
     * without a reward unit.
     */
    private void loadRewardedVideoAd(String adRewardId) {
        if (adRewardId != null) {
            rewardedVideoAd.loadAd(adRewardId, getAdRequest());
        }
    }

    /**
     * Reads EEA status and consent once. Inside the EEA, personalised consent is also passed to
     * AppLovin and to Unity Ads metadata as gdpr.consent; outside it those SDKs are not touched.
     */
    private void setUpGdprConsentData(Context context) {
        isEEATeritory = GdprHelper.isEEATeritory(context);
        consentStatus = GdprHelper.getConsentStatus(context);
        CMLog.d(TAG, "Init ads in EEA: " + isEEATeritory);
        CMLog.d(TAG, "Consent status:: " + consentStatus);
        final boolean personalized = ConsentStatus.PERSONALIZED.equals(consentStatus);
        if (isEEATeritory) {
            AppLovinPrivacySettings.setHasUserConsent(personalized, context);
            MetaData metaData = new MetaData(context);
            metaData.set("gdpr.consent", personalized);
            metaData.commit();
        }
    }

    /**
     * Shows an interstitial after timeMillis on the looper of the calling thread; new Handler()
     * needs that thread to have a Looper.
     */
    private void showFirstInterstitial(final Activity activity, final ActionAdListener actionAdListener, final long timeMillis) {
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                showInterstitial(activity, actionAdListener);
            }
        }, timeMillis);
    }

    /**
     * Asks the selected network's rewarded ad whether it is loaded. The check runs on the UI
     * thread: called from the UI thread, runOnUiThread runs it at once, and from another thread
     * get blocks until the UI thread has run it. A missing ad object, an interruption or an
     * exception in the check all yield false.
     */
    public boolean checkAdRewardAvailability(Activity activity) {
        boolean available = false;
        if (mediationEnabled) {
            if (rewardedVideoAd != null) {
                FutureTask<Boolean> futureTask = new FutureTask<>(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        // The null check is repeated inside the task because the task runs later,
                        // on the UI thread.
                        boolean result = rewardedVideoAd != null && rewardedVideoAd.isLoaded();
                        CMLog.d(TAG, "Adreward available: " + result);
                        return result;
                    }
                });
                activity.runOnUiThread(futureTask);
                try {
                    available = futureTask.get();
                    CMLog.d(TAG, "Adreward available: " + available);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    CMLog.d(TAG, "Adreward available: " + available);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    CMLog.d(TAG, "Adreward available: " + available);
                }
            } else {
                CMLog.d(TAG, "Adreward available: " + available);
            }
        } else {
            if (rewardedVideoAdFB != null) {
                FutureTask<Boolean> futureTask = new FutureTask<>(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        boolean result = rewardedVideoAdFB != null && rewardedVideoAdFB.isAdLoaded();
                        CMLog.d(TAG, "Adreward available: " + result);
                        return result;
                    }
                });
                activity.runOnUiThread(futureTask);
                try {
                    available = futureTask.get();
                    CMLog.d(TAG, "Adreward available: " + available);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    CMLog.d(TAG, "Adreward available: " + available);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    CMLog.d(TAG, "Adreward available: " + available);
                }
            } else {
                CMLog.d(TAG, "Adreward available: " + available);
            }
        }
        return available;
    }

    /**
     * Registers a one-shot callback and settles it either now or after a deadline. Example with
     * timeMillis 5000: if the ad is already loaded, onLoaded fires now; otherwise a timer starts,
     * and a Google rewarded ad that loads after 2 seconds calls onLoaded and cancels the timer,
     * while with no load by 5 seconds onFailed fires. The calling thread needs a Looper for the
     * handler.
     */
    public void checkAdrewardsAvailableCallback(Activity activity, AdRewardCallback adRewardCallback, long timeMillis){
        this.adRewardCallback = adRewardCallback;
        // Cancels any timer from an earlier registration so it cannot settle the new callback
        // early; the earlier callback was already replaced above and gets no result.
        dismissAdrewardsHandler();
        if (checkAdRewardAvailability(activity)){
            fireAdRewarCallback(true);
        }else {
            adRewardsHandler = new Handler();
            adRewardsHandler.postDelayed(new Runnable() {
                public void run() {
                    fireAdRewarCallback(false);
                }
            }, timeMillis);
        }
    }

    public AdsManagerConfig getAdsManagerConfig() {
        return adsManagerConfig;
    }

    public boolean isPremium() {
        return premium;
    }

    /**
     * Releases the rewarded videos, the Facebook interstitial and both banner views; call from the
     * activity's onDestroy.
     */
    public void onDestroy(Activity activity) {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(activity);
        }
        if (rewardedVideoAdFB != null)
            rewardedVideoAdFB.destroy();
        if (interstitialAdFB != null)
            interstitialAdFB.destroy();
        if (adView != null)
            adView.destroy();
        if (adViewFB != null)
            adViewFB.destroy();
    }

    /**
     * Only the Google rewarded ad and the Google banner are paused and resumed here.
     */
    public void onPause(Activity activity) {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause(activity);
        }
        if (adView != null) {
            adView.pause();
        }
    }

    public void onResume(Activity activity) {
        // Premium is read again so a purchase saved by another screen or instance hides ads from
        // now on.
        this.premium = Preferences.getBoolean(activity, PrefsPremiumKey, false, PrefsGlobalAdsKey);
        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume(activity);
        }
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Replacing the config does not reload preloaded ads; only later banner loads and the reloads
     * after a rewarded ad closes read the new IDs.
     */
    public void setAdsManagerConfig(AdsManagerConfig adsManagerConfig) {
        this.adsManagerConfig = adsManagerConfig;
    }

    /**
     * Skipped entirely when premium or when no config was parsed. Otherwise, on the UI thread, the
     * container is emptied and filled with a new banner from the selected network.
     */
    public void loadAdmobBanner(final Activity activity, final RelativeLayout relativeLayout, final AdListener adListener) {
        if (!isPremium() && this.adsManagerConfig != null) {
            activity.runOnUiThread(new Runnable() {
                @SuppressLint("MissingPermission")
                @Override
                public void run() {
                    // Emptying the container first means a skipped or failed load leaves no old
                    // banner on screen.
                    relativeLayout.removeAllViews();
                    if (mediationEnabled) {

                        String admobBannerId = adsManagerConfig.getAdmobBannerId();
                        // A missing banner ID leaves the container empty and the listener
                        // uncalled.
                        if (admobBannerId == null) {
                            CMLog.w(TAG, "Admob banner load error: admob banner ID is null");
                            return;
                        } else {
                            // The old view is destroyed before the field is replaced; it was
                            // already removed from the layout above.
                            if (adView != null) adView.destroy();
                            adView = new AdView(activity);
                            adView.setAdSize(AdSize.BANNER);
                            adView.setAdUnitId(admobBannerId);
                            adView.setAdListener(adListener);
                            adView.loadAd(getAdRequest());
                        }
                        relativeLayout.addView(adView);
                    } else {
                        // Facebook banner events are forwarded to the Google AdListener, so
                        // callers handle both networks with one listener type; the error code
                        // passed on is Facebook's.
                        if (adViewFB != null) adViewFB.destroy();
                        adViewFB = new com.facebook.ads.AdView(activity, adsManagerConfig.getFbBannerId(), com.facebook.ads.AdSize.BANNER_HEIGHT_50);
                        adViewFB.setAdListener(new com.facebook.ads.AdListener() {
                            @Override
                            public void onError(Ad ad, AdError adError) {
                                CMLog.d(TAG, "FB banner load error: " + adError.getErrorCode() + ": " + adError.getErrorMessage());
                                adListener.onAdFailedToLoad(adError.getErrorCode());
                            }

                            @Override
                            public void onAdLoaded(Ad ad) {
                                CMLog.d(TAG, "FB banner loaded");
                                adListener.onAdLoaded();
                            }

                            @Override
                            public void onAdClicked(Ad ad) {

                            }

                            @Override
                            public void onLoggingImpression(Ad ad) {

                            }
                        });
                        // Add the ad view to your activity layout
                        relativeLayout.addView(adViewFB);
                        // Request an ad
                        adViewFB.loadAd();
                    }
                }
            });
        }
    }

    /**
     * Persists the flag and updates the cache, so isPremium changes at once for this instance.
     */
    public void savePremium(Context context, boolean premium) {
        Preferences.putBoolean(context, PrefsPremiumKey, premium, PrefsGlobalAdsKey);
        this.premium = premium;
    }

    /**
     * Shows a rewarded video from whichever network is selected, without checking the premium
     * flag. If no ad is loaded, nothing is shown and the listener is never called.
     */
    public void showAdRewardPremium(final Activity activity, final ActionAdRewardListener actionAdRewardListener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (checkAdRewardAvailability(activity)) {
                    if (mediationEnabled) {
                        // This listener for one showing replaces the init listener but keeps its
                        // load hooks, so the reload started on close can still settle a pending
                        // AdRewardCallback.
                        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                            // Set by onRewarded and checked on close; a new listener for each
                            // showing keeps the flag from carrying over between showings.
                            boolean isRewarded = false;
                            @Override
                            public void onRewardedVideoAdLoaded() {
                                CMLog.d(TAG, "Adreward onRewardedVideoAdLoaded");
                                fireAdRewarCallback(true);
                            }

                            @Override
                            public void onRewardedVideoAdOpened() {
                                CMLog.d(TAG, "Adreward onRewardedVideoAdOpened");
                            }

                            @Override
                            public void onRewardedVideoStarted() {
                                CMLog.d(TAG, "Adreward onRewardedVideoStarted");
                            }

                            @Override
                            public void onRewardedVideoAdClosed() {
                                CMLog.d(TAG, "Adreward onRewardedVideoAdClosed");
                                // The reload starts before the result is reported, so the next ad
                                // is already loading when the caller reacts.
                                loadRewardedVideoAd(adsManagerConfig.getAdmobAdRewardId());
                                if (isRewarded) actionAdRewardListener.startActionSuccess("rewarded", 1);
                                else actionAdRewardListener.startActionFailed();
                            }

                            @Override
                            public void onRewarded(RewardItem rewardItem) {
                                CMLog.d(TAG, "Adreward onRewarded");
                                isRewarded = true;
                            }

                            @Override
                            public void onRewardedVideoAdLeftApplication() {
                                CMLog.d(TAG, "Adreward onRewardedVideoAdLeftApplication");
                            }

                            @Override
                            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                                CMLog.d(TAG, "Adreward onRewardedVideoAdFailedToLoad: " + errorCode);
                                fireAdRewarCallback(false);
                            }

                            @Override
                            public void onRewardedVideoCompleted() {
                                CMLog.d(TAG, "Adreward onRewardedVideoCompleted");
                            }
                        });
                        try {
                            CMLog.d(TAG, "Show adreward. Mediation adapter: " + rewardedVideoAd.getMediationAdapterClassName());
                            rewardedVideoAd.show();
                        } catch (Exception e) {
                            actionAdRewardListener.startActionFailed();
                            Anayltics.logError(activity, "adreward: " + e.getMessage());
                        }
                    } else {
                        // On the Facebook path the reward counts as earned when the video
                        // completes; on close the result is reported and then the ad reloads.
                        rewardedVideoAdFB.setAdListener(new com.facebook.ads.RewardedVideoAdListener() {
                            boolean completed = false;
                            @Override
                            public void onError(Ad ad, AdError adError) {
                                CMLog.d(TAG, "FB adreward onError: " + adError);
                            }

                            @Override
                            public void onAdLoaded(Ad ad) {
                                CMLog.d(TAG, "FB adreward onAdLoaded");
                            }

                            @Override
                            public void onAdClicked(Ad ad) {
                                CMLog.d(TAG, "FB onAdClicked");
                            }

                            @Override
                            public void onLoggingImpression(Ad ad) {
                                CMLog.d(TAG, "FB onLoggingImpression");
                            }

                            @Override
                            public void onRewardedVideoClosed() {
                                CMLog.d(TAG, "FB onRewardedVideoClosed");
                                if (completed)
                                    actionAdRewardListener.startActionSuccess("reward", 1);
                                else
                                    actionAdRewardListener.startActionFailed();
                                rewardedVideoAdFB.loadAd();
                            }

                            @Override
                            public void onRewardedVideoCompleted() {
                                CMLog.d(TAG, "FB onRewardedVideoCompleted");
                                completed = true;
                            }
                        });
                        try {
                            rewardedVideoAdFB.show();
                        } catch (Exception e) {
                            CMLog.d(TAG, "FB adreward error showing ad: " + e.getMessage());
                            actionAdRewardListener.startActionFailed();
                        }
                    }
                }
            }
        });
    }

    /**
     * Google-only variant; with mediation off it hands over to showAdRewardPremium. As there,
     * nothing happens when no ad is loaded.
     */
    public void showAdReward(final Activity activity, final ActionAdRewardListener actionAdRewardListener) {
        if (!mediationEnabled) {
            showAdRewardPremium(activity, actionAdRewardListener);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (checkAdRewardAvailability(activity)) {
                    rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                        boolean isRewarded = false;

                        @Override
                        public void onRewardedVideoAdLoaded() {
                            CMLog.d(TAG, "Adreward onRewardedVideoAdLoaded");
                            fireAdRewarCallback(true);
                        }

                        @Override
                        public void onRewardedVideoAdOpened() {
                            CMLog.d(TAG, "Adreward onRewardedVideoAdOpened");
                        }

                        @Override
                        public void onRewardedVideoStarted() {
                            CMLog.d(TAG, "Adreward onRewardedVideoStarted");
                        }

                        @Override
                        public void onRewardedVideoAdClosed() {
                            CMLog.d(TAG, "Adreward onRewardedVideoAdClosed");
                            if (isRewarded) actionAdRewardListener.startActionSuccess("rewarded", 1);
                            else actionAdRewardListener.startActionFailed();
                            // Clears any pending callback without calling it before the reload, so
                            // the reload's onRewardedVideoAdLoaded finds null and settles nothing
                            // registered before the showing.
                            adRewardCallback = null;
                            loadRewardedVideoAd(adsManagerConfig.getAdmobAdRewardId());
                        }

                        @Override
                        public void onRewarded(RewardItem rewardItem) {
                            CMLog.d(TAG, "Adreward onRewarded");
                            isRewarded = true;
                        }

                        @Override
                        public void onRewardedVideoAdLeftApplication() {
                            CMLog.d(TAG, "Adreward onRewardedVideoAdLeftApplication");
                        }

                        @Override
                        public void onRewardedVideoAdFailedToLoad(int errorCode) {
                            CMLog.d(TAG, "Adreward onRewardedVideoAdFailedToLoad: " + errorCode);
                            fireAdRewarCallback(false);
                        }

                        @Override
                        public void onRewardedVideoCompleted() {

                        }
                    });

                    try {
                        CMLog.d(TAG, "Show adreward. Mediation adapter: " + rewardedVideoAd.getMediationAdapterClassName());
                        rewardedVideoAd.show();
                    } catch (Exception e) {
                        actionAdRewardListener.startActionFailed();
                        Anayltics.logError(activity, "adreward: " + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Shows the selected network's interstitial unless the user is premium or no ad is loaded. On
     * the Google path the caller's action runs immediately when nothing is shown or show throws,
     * and otherwise when the ad closes.
     */
    public void showInterstitial(final Activity activity, final ActionAdListener actionAdListener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mediationEnabled) {
                    if (!isPremium() && interstitialAd != null && interstitialAd.isLoaded()) {
                        interstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                CMLog.d(TAG, "Interstitial Ad loaded");
                                super.onAdLoaded();
                            }

                            @Override
                            public void onAdFailedToLoad(int errCode) {
                                CMLog.d(TAG, "Interstitial Ad failed to load, error: " + errCode);
                                super.onAdFailedToLoad(errCode);
                            }

                            @Override
                            public void onAdOpened() {
                                CMLog.d(TAG, "Interstitial Ad opened");
                                super.onAdOpened();
                            }

                            @Override
                            public void onAdClicked() {
                                CMLog.d(TAG, "Interstitial Ad clicked");
                                super.onAdClicked();
                            }

                            @Override
                            public void onAdLeftApplication() {
                                CMLog.d(TAG, "Interstitial Ad left application");
                                super.onAdLeftApplication();
                            }

                            @Override
                            @SuppressLint("MissingPermission")
                            public void onAdClosed() {
                                super.onAdClosed();
                                // The reload comes before startAction so the next interstitial is
                                // loading while the caller carries on.
                                interstitialAd.loadAd(getAdRequest());
                                actionAdListener.startAction();
                            }

                            @Override
                            public void onAdImpression() {
                                CMLog.d(TAG, "Interstitial Ad impression");
                                super.onAdImpression();
                            }
                        });
                        try {
                            CMLog.d(TAG, "Show interstitial. Mediation adapter: " + interstitialAd.getMediationAdapterClassName());
                            interstitialAd.show();
                        } catch (Exception e) {
                            actionAdListener.startAction();
                            Anayltics.logError(activity, "interstitial: " + e.getMessage());
                        }
                    } else {
                        actionAdListener.startAction();
                    }
                } else {
                    // The Facebook path follows the Google one, except that the action runs on
                    // dismissal and onError only logs.
                    if (!isPremium() && (interstitialAdFB != null && interstitialAdFB.isAdLoaded())) {
                        interstitialAdFB.setAdListener(new InterstitialAdListener() {
                            @Override
                            public void onInterstitialDisplayed(Ad ad) {
                                CMLog.d(TAG, "FB onInterstitialDisplayed");
                            }

                            @Override
                            public void onInterstitialDismissed(Ad ad) {
                                CMLog.d(TAG, "FB onInterstitialDismissed");
                                interstitialAdFB.loadAd();
                                actionAdListener.startAction();
                            }

                            @Override
                            public void onError(Ad ad, AdError adError) {
                                CMLog.d(TAG, "FB adreward onError: " + adError);
                            }

                            @Override
                            public void onAdLoaded(Ad ad) {
                                CMLog.d(TAG, "FB adreward onAdLoaded");
                            }

                            @Override
                            public void onAdClicked(Ad ad) {
                                CMLog.d(TAG, "FB onAdClicked");
                            }

                            @Override
                            public void onLoggingImpression(Ad ad) {
                                CMLog.d(TAG, "FB onLoggingImpression");
                            }
                        });
                        try {
                            interstitialAdFB.show();
                        } catch (Exception e) {
                            actionAdListener.startAction();
                            CMLog.d(TAG, "FB error showing ad: " + e.getMessage());
                        }
                    } else {
                        actionAdListener.startAction();
                    }
                }
            }
        });
    }

    /**
     * Shows the interstitial stored under placementId, always through the Google SDK whatever
     * mediationEnabled says. Premium users, unknown IDs and ads not yet loaded go straight to
     * startAction; otherwise it runs when the ad closes, after a reload has started.
     */
    public void showInterstitial(final Activity activity, final ActionAdListener actionAdListener, final String placementId) {
        if (!isPremium()) {
            if (interstitialAds.isEmpty() || !interstitialAds.containsKey(placementId)) {
                CMLog.w(TAG, "Interstitial ID not found");
                actionAdListener.startAction();
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The lookup runs again on the UI thread; an ad that is still loading falls
                    // through to startAction.
                    final InterstitialAd ad = interstitialAds.get(placementId);
                    if (ad != null && ad.isLoaded()) {
                        ad.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                CMLog.d(TAG, "Interstitial Ad loaded " + placementId);
                                super.onAdLoaded();
                            }

                            @Override
                            public void onAdFailedToLoad(int errCode) {
                                CMLog.d(TAG, "Interstitial Ad " + placementId + " failed to load, error: " + errCode);
                                super.onAdFailedToLoad(errCode);
                            }

                            @Override
                            public void onAdOpened() {
                                CMLog.d(TAG, "Interstitial Ad opened " + placementId);
                                super.onAdOpened();
                            }

                            @Override
                            public void onAdClicked() {
                                CMLog.d(TAG, "Interstitial Ad clicked " + placementId);
                                super.onAdClicked();
                            }

                            @Override
                            public void onAdLeftApplication() {
                                CMLog.d(TAG, "Interstitial Ad left application");
                                super.onAdLeftApplication();
                            }

                            @Override
                            @SuppressLint("MissingPermission")
                            public void onAdClosed() {
                                super.onAdClosed();
                                ad.loadAd(getAdRequest());
                                actionAdListener.startAction();
                            }

                            @Override
                            public void onAdImpression() {
                                CMLog.d(TAG, "Interstitial Ad impression " + placementId);
                                super.onAdImpression();
                            }
                        });
                        try {
                            CMLog.d(TAG, "Show interstitial. Mediation adapter: " + ad.getMediationAdapterClassName());
                            ad.show();
                        } catch (Exception e) {
                            actionAdListener.startAction();
                        }
                    } else {
                        actionAdListener.startAction();
                    }
                }
            });
        } else {
            actionAdListener.startAction();
        }
    }

    /**
     * Google-only banner for a given placement; unlike the other overload it needs no parsed
     * config. A null placement ID, a test device or a debug build all use admobBannerIdTest.
     */
    public void loadAdmobBanner(final Activity activity, final RelativeLayout relativeLayout, final AdListener adListener, final String bannerPlacementId) {
        if (!isPremium()) {
            activity.runOnUiThread(new Runnable() {
                @SuppressLint("MissingPermission")
                @Override
                public void run() {
                    relativeLayout.removeAllViews();
                    if (bannerPlacementId != null) {
                        CMLog.d(TAG, "Banner placement id: " + bannerPlacementId);
                    }
                    {
                        // The previous banner is destroyed and replaced, whichever overload
                        // created it, since both share adView.
                        if (adView != null) adView.destroy();
                        adView = new AdView(activity);
                        adView.setAdSize(AdSize.BANNER);
                        if (bannerPlacementId != null && !CMTools.isCMTestDevice(activity) && !CMTools.isDebugBuild)
                            adView.setAdUnitId(bannerPlacementId);
                        else
                            adView.setAdUnitId(admobBannerIdTest);
                        adView.setAdListener(adListener);
                        adView.loadAd(getAdRequest());
                        relativeLayout.addView(adView);
                    }
                }
            });
        }
    }

    /**
     * Shows an interstitial on each call whose count is a multiple of every, counting across
     * launches in preferences. Example with every 3: a stored count of 0 becomes 1, then 2, on the
     * first two calls, which only run startAction; the third makes it 3, 3 % 3 is 0, and the
     * interstitial path runs. An every of 0 or less never shows, but the call still counts.
     */
    public void showInterstitial(Activity activity, ActionAdListener actionAdListener, int every) {
        // The counter passes "prefs" as the group argument instead of PrefsGlobalAdsKey, and one
        // counter is shared by all callers whatever every they pass.
        int count = Preferences.getInteger(activity, "ads_freq_param", 0, "prefs");
        count++;
        Preferences.putInteger(activity, "ads_freq_param", count, "prefs");
        if (every > 0 && count % every == 0) {
            CMLog.d(TAG, "show every " + every + " interstitial: " + true);
            showInterstitial(activity, actionAdListener);
        }
        else {
            CMLog.d(TAG, "show every " + every + " interstitial: " + false);
            actionAdListener.startAction();
        }
    }
}
