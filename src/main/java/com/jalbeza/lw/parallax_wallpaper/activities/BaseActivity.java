/*
 * Serves as a base for the app's screens, tying Play Billing and ads into the activity lifecycle
 * and keeping a premium flag in step with owned purchases. onCreate builds the BillingManager with
 * this activity as its listener, so the billing callbacks below arrive here. Setup completion
 * starts SKU detail queries that cache prices. Purchase updates and inventory queries recompute
 * premium status from Tools, push it to AdsManager and then call updateView. Consuming the reward
 * item posts a reward event on the default EventBus.
 */
package com.jalbeza.lw.parallax_wallpaper.activities;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.tellato.android.ads.AdsManager;
import com.tellato.android.event_grabber.EventGrabber;
import com.jalbeza.lw.parallax_wallpaper.data.Wallpapers;
import com.jalbeza.lw.parallax_wallpaper.events.EventAnalytics;
import com.jalbeza.lw.parallax_wallpaper.events.EventPictureRewardResult;
import com.jalbeza.lw.parallax_wallpaper.helpers.Analytics;
import com.jalbeza.lw.parallax_wallpaper.helpers.Const;
import com.jalbeza.lw.parallax_wallpaper.helpers.Preferences;
import com.jalbeza.lw.parallax_wallpaper.helpers.Tools;
import com.jalbeza.lw.parallax_wallpaper.iab.BillingManager;

import java.util.Arrays;
import java.util.List;

public class BaseActivity extends AppCompatActivity implements BillingManager.BillingUpdatesListener {

    /**
     * Checked and cleared in onPurchasesUpdated: while this is true, an update with a non-zero
     * response code posts a failed reward result.
     */
    public boolean eventPictureRewardClicked = false;
    public AdsManager adsManager;
    /**
     * Recomputed after each non-null purchase update or successful inventory query as
     * no-ads-active or premium-active from Tools; it stays false until one of those arrives.
     */
    protected boolean isPremium;
    private BillingManager billingManager;

    public void consumeAllPurchasesDebug() {
        billingManager.consumeAllPurchasesDebug();
    }

    public AdsManager getAdsManager() {
        return adsManager;
    }

    public void initiatePurchaseFlow(String sku) {
        // Every SKU bought through this method is launched as a one-time "inapp" product, never as
        // a subscription.
        billingManager.initiatePurchaseFlow(sku, "inapp");
    }

    @Override
    public void onBillingClientSetupFinished() {
        Log.d("Billing", "Billing setup finish");
        // Both queries add their results to the same SKU details map in the manager, so later
        // lookups by SKU find subscriptions and one-time items alike.
        billingManager.querySkuDetailsAsync("subs", Arrays.asList(Const.IAB_Subs), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                Log.d("Billing", "Response code (subs): " + billingResult.getResponseCode());
                if (skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        Log.d("Billing", "skuDetails(subs): sku: " + skuDetails.getSku() + "; price: " + skuDetails.getPrice() + "; period: " + skuDetails.getSubscriptionPeriod());
                        billingManager.getSkuDetailsMap().put(skuDetails.getSku(), skuDetails);
                        // Only the monthly and yearly subscription prices are saved to
                        // preferences, as the store's formatted price strings; any other
                        // subscription SKU is only cached.
                        switch (skuDetails.getSku()) {
                            case "sub_30_reg":
                                Preferences.putString(BaseActivity.this, "sub-month-price", skuDetails.getPrice());
                                break;
                            case "sub_year_reg":
                                Preferences.putString(BaseActivity.this, "sub-year-price", skuDetails.getPrice());
                                break;
                        }
                    }
                }
            }
        });
        billingManager.querySkuDetailsAsync("inapp", Arrays.asList(Const.IAB_Items), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                Log.d("Billing", "Response code: " + billingResult.getResponseCode());
                if (skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        Log.d("Billing", "skuDetails: sku: " + skuDetails.getSku() + "price: " + skuDetails.getPrice());
                        billingManager.getSkuDetailsMap().put(skuDetails.getSku(), skuDetails);
                        // Of the one-time items, only the lifetime item's price is written to
                        // preferences.
                        if ("lifetime".equals(skuDetails.getSku())) {
                            Preferences.putString(BaseActivity.this, Preferences.Keys.SKU_lifetime_price, skuDetails.getPrice());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onConsumeFinished(Purchase purchase, BillingResult result) {
        // Response code 0 means OK in Play Billing; a failed consumption posts nothing.
        if (result.getResponseCode() == 0) {
            // Only the first SKU of the purchase is examined, and only reward_ad has an effect.
            // The success event carries the name saved under reward_wallpaper_name, and nothing is
            // posted if no name was saved.
            switch (purchase.getSkus().get(0)) {
                case "reward_ad":
                    String wallName = Preferences.getString(this, "reward_wallpaper_name", null);
                    if (wallName != null) {
                        EventPictureRewardResult event = new EventPictureRewardResult(true, wallName);
                        org.greenrobot.eventbus.EventBus.getDefault().post(event);
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingManager = new BillingManager(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY", this);
        adsManager = new AdsManager(this);
        // Builds the shared wallpaper list only when the singleton has none yet, so each later
        // screen reuses the existing list.
        if (Wallpapers.getInstance().getWallpapers(this) == null)
            Wallpapers.getInstance().initializeWallpapersList(this);
    }

    @Override
    protected void onDestroy() {
        // AdsManager is released before the activity's own teardown runs.
        adsManager.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        adsManager.onPause(this);
        super.onPause();
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases, int responseCode) {
        // A non-zero code while the reward flag is set, such as a cancelled flow, posts a failed
        // reward result. The event uses a single space as the name when none was stored.
        if (eventPictureRewardClicked && responseCode != 0) {
            eventPictureRewardClicked = false;
            EventPictureRewardResult event = new EventPictureRewardResult(false, Preferences.getString(this, "reward_wallpaper_name", " "));
            org.greenrobot.eventbus.EventBus.getDefault().post(event);
        }
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                Log.d("Billing", "onPurchasesUpdated: " + purchase.getSkus().get(0));
                if (purchase.getSkus().get(0).equals("lifetime")) {
                    // Analytics and the premium-user flag are sent only when no-ads is not already
                    // active, so a lifetime purchase that is already recorded is not logged again.
                    if (!Tools.isNoAdsActive(this)) {
                        Analytics.logIABPurchase(this, "lifetime");
                        EventGrabber.getInstance().setPremiumUser(true);
                        org.greenrobot.eventbus.EventBus.getDefault().post(new EventAnalytics("package_purchase", purchase.getSkus().get(0)));
                    }
                    Tools.setPremium(this, true);
                    isPremium = true;
                    adsManager.savePremium(this, true);
                } else if (purchase.getSkus().get(0).equals("sub_30_reg")) {
                    if (!Tools.isPremiumActive(this))
                        Analytics.logIABSubPurchase(this, "sub_30_reg");
                    Tools.setPremium(this, true);
                    isPremium = true;
                    adsManager.savePremium(this, true);
                } else if (purchase.getSkus().get(0).equals("sub_year_reg")) {
                    if (!Tools.isPremiumActive(this))
                        Analytics.logIABSubPurchase(this, "sub_year_reg");
                    Tools.setPremium(this, true);
                    isPremium = true;
                    adsManager.savePremium(this, true);
                }
                // Every unacknowledged purchase is acknowledged, whatever its SKU.
                if (!purchase.isAcknowledged()) {
                    billingManager.acknowledgePurchase(purchase);
                }
            }
            Log.i("check onPurchasesUpdt: ", Tools.isNoAdsActive(this) + " " + Tools.isPremiumActive(this) + " " + adsManager.isPremium() + " " + isPremium);
            // The final flag comes from the persisted Tools state rather than from the per-SKU
            // assignments above, and it is pushed to AdsManager before the view refreshes.
            isPremium = Tools.isNoAdsActive(this) || Tools.isPremiumActive(this);
            adsManager.savePremium(this, isPremium);
            updateView();
        }
    }

    @Override
    public void onQueryInventoryCompleted(int responseCode, List<Purchase> purchases) {
        // Nothing happens on an error code or a null list, so the stored premium state is left
        // unchanged in those cases.
        if (responseCode == 0 && purchases != null) {
            boolean isAnyActive = false;
            for (Purchase purchase : purchases) {
                Log.d("Billing", "purchase owned: " + purchase.getSkus().get(0));
                if ("lifetime".equals(purchase.getSkus().get(0))) {
                    Tools.setPremium(this, true);
                    adsManager.savePremium(this, true);
                    isAnyActive = true;
                } else if ("sub_30_reg".equals(purchase.getSkus().get(0))) {
                    Tools.setPremium(this, true);
                    adsManager.savePremium(this, true);
                    isAnyActive = true;
                } else if ("sub_year_reg".equals(purchase.getSkus().get(0))) {
                    Tools.setPremium(this, true);
                    adsManager.savePremium(this, true);
                    isAnyActive = true;
                }
                if (!purchase.isAcknowledged()) {
                    billingManager.acknowledgePurchase(purchase);
                }
            }
            // Overrides the per-SKU setPremium(true) calls: if no lifetime or subscription SKU is
            // among the owned purchases, premium is reset to false. An empty owned list also
            // leaves isAnyActive false and so clears premium.
            Tools.setPremium(this, isAnyActive);
            isPremium = Tools.isNoAdsActive(this) || Tools.isPremiumActive(this);
            adsManager.savePremium(this, isPremium);
            updateView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unlike onPause and onDestroy, this call is guarded by a null check.
        if (adsManager != null) {
            adsManager.onResume(this);
        }
    }

    /**
     * Does nothing here, but it runs after every premium recomputation, so a subclass that
     * overrides it can refresh its premium-dependent UI.
     */
    public void updateView() {

    }
}
