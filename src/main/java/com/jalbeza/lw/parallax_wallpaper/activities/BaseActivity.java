package com.jalbeza.lw.parallax_wallpaper.activities;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.d;

import com.android.billingclient.api.g;
import com.android.billingclient.api.j_2;
import com.android.billingclient.api.l_2;
import com.android.billingclient.api.n_2;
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

public class BaseActivity extends d implements BillingManager.BillingUpdatesListener {

    public boolean eventPictureRewardClicked = false;
    public AdsManager adsManager;
    protected boolean isPremium;
    private BillingManager billingManager;

    public void consumeAllPurchasesDebug() {
        billingManager.consumeAllPurchasesDebug();
    }

    public AdsManager getAdsManager() {
        return adsManager;
    }

    public void initiatePurchaseFlow(String sku) {
        billingManager.initiatePurchaseFlow(sku, "inapp");
    }

    @Override
    public void onBillingClientSetupFinished() {
        Log.d("Billing", "Billing setup finish");
        billingManager.querySkuDetailsAsync("subs", Arrays.asList(Const.IAB_Subs), new n_2() {
            @Override
            public void onSkuDetailsResponse(g billingResult, List<l_2> skuDetailsList) {
                Log.d("Billing", "Response code (subs): " + billingResult.a());
                if (skuDetailsList != null) {
                    for (l_2 skuDetails : skuDetailsList) {
                        Log.d("Billing", "skuDetails(subs): sku: " + skuDetails.b() + "; price: " + skuDetails.a() + "; period: " + skuDetails.c());
                        billingManager.getSkuDetailsMap().put(skuDetails.b(), skuDetails);
                        switch (skuDetails.b()) {
                            case "sub_30_reg":
                                Preferences.putString(BaseActivity.this, "sub-month-price", skuDetails.a());
                                break;
                            case "sub_year_reg":
                                Preferences.putString(BaseActivity.this, "sub-year-price", skuDetails.a());
                                break;
                        }
                    }
                }
            }
        });
        billingManager.querySkuDetailsAsync("inapp", Arrays.asList(Const.IAB_Items), new n_2() {
            @Override
            public void onSkuDetailsResponse(g billingResult, List<l_2> skuDetailsList) {
                Log.d("Billing", "Response code: " + billingResult.a());
                if (skuDetailsList != null) {
                    for (l_2 skuDetails : skuDetailsList) {
                        Log.d("Billing", "skuDetails: sku: " + skuDetails.b() + "price: " + skuDetails.a());
                        billingManager.getSkuDetailsMap().put(skuDetails.b(), skuDetails);
                        if ("lifetime".equals(skuDetails.b())) {
                            Preferences.putString(BaseActivity.this, Preferences.Keys.SKU_lifetime_price, skuDetails.a());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onConsumeFinished(j_2 purchase, g result) {
        if (result.a() == 0) {
            switch (purchase.d()) {
                case "reward_ad":
                    String wallName = Preferences.getString(this, "reward_wallpaper_name", null);
                    if (wallName != null) {
                        EventPictureRewardResult event = new EventPictureRewardResult(true, wallName);
                        org.greenrobot.eventbus.c.c().k(event);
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
        if (Wallpapers.getInstance().getWallpapers(this) == null)
            Wallpapers.getInstance().initializeWallpapersList(this);
    }

    @Override
    protected void onDestroy() {
        adsManager.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        adsManager.onPause(this);
        super.onPause();
    }

    @Override
    public void onPurchasesUpdated(List<j_2> purchases, int responseCode) {
        if (eventPictureRewardClicked && responseCode != 0) {
            eventPictureRewardClicked = false;
            EventPictureRewardResult event = new EventPictureRewardResult(false, Preferences.getString(this, "reward_wallpaper_name", " "));
            org.greenrobot.eventbus.c.c().k(event);
        }
        if (purchases != null) {
            for (j_2 purchase : purchases) {
                Log.d("Billing", "onPurchasesUpdated: " + purchase.d());
                if (purchase.d().equals("lifetime")) {
                    if (!Tools.isNoAdsActive(this)) {
                        Analytics.logIABPurchase(this, "lifetime");
                        EventGrabber.getInstance().setPremiumUser(true);
                        org.greenrobot.eventbus.c.c().k(new EventAnalytics("package_purchase", purchase.d()));
                    }
                    Tools.setPremium(this, true);
                    isPremium = true;
                    adsManager.savePremium(this, true);
                } else if (purchase.d().equals("sub_30_reg")) {
                    if (!Tools.isPremiumActive(this))
                        Analytics.logIABSubPurchase(this, "sub_30_reg");
                    Tools.setPremium(this, true);
                    isPremium = true;
                    adsManager.savePremium(this, true);
                } else if (purchase.d().equals("sub_year_reg")) {
                    if (!Tools.isPremiumActive(this))
                        Analytics.logIABSubPurchase(this, "sub_year_reg");
                    Tools.setPremium(this, true);
                    isPremium = true;
                    adsManager.savePremium(this, true);
                }
                if (!purchase.e()) {
                    billingManager.acknowledgePurchase(purchase);
                }
            }
            Log.i("check onPurchasesUpdt: ", Tools.isNoAdsActive(this) + " " + Tools.isPremiumActive(this) + " " + adsManager.isPremium() + " " + isPremium);
            isPremium = Tools.isNoAdsActive(this) || Tools.isPremiumActive(this);
            adsManager.savePremium(this, isPremium);
            updateView();
        }
    }

    @Override
    public void onQueryInventoryCompleted(int responseCode, List<j_2> purchases) {
        if (responseCode == 0 && purchases != null) {
            boolean isAnyActive = false;
            for (j_2 purchase : purchases) {
                Log.d("Billing", "purchase owned: " + purchase.d());
                if ("lifetime".equals(purchase.d())) {
                    Tools.setPremium(this, true);
                    adsManager.savePremium(this, true);
                    isAnyActive = true;
                } else if ("sub_30_reg".equals(purchase.d())) {
                    Tools.setPremium(this, true);
                    adsManager.savePremium(this, true);
                    isAnyActive = true;
                } else if ("sub_year_reg".equals(purchase.d())) {
                    Tools.setPremium(this, true);
                    adsManager.savePremium(this, true);
                    isAnyActive = true;
                }
                if (!purchase.e()) {
                    billingManager.acknowledgePurchase(purchase);
                }
            }
            Tools.setPremium(this, isAnyActive);
            isPremium = Tools.isNoAdsActive(this) || Tools.isPremiumActive(this);
            adsManager.savePremium(this, isPremium);
            updateView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adsManager != null) {
            adsManager.onResume(this);
        }
    }

    public void updateView() {

    }
}
