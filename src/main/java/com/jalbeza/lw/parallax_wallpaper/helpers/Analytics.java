/*
 * Wraps Firebase Analytics in static calls: purchase and preview events carry one item id
 * parameter built by a shared helper, notification and dialog events are logged with no
 * parameters, and screen names go to the current-screen call.
 */
package com.jalbeza.lw.parallax_wallpaper.helpers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * App events logged to Firebase Analytics.
 */
public class Analytics {

    private Analytics() {
    }

    /**
     * Each call builds a fresh bundle holding only ITEM_ID, so the event shows the sku or
     * wallpaper key as its item.
     */
    private static void logItemEvent(Context context, String event, String itemId) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
    }

    public static void logIABPurchase(Context context, String sku) {
        logItemEvent(context, "iab_purchase", sku);
    }

    public static void logIABSubPurchase(Context context, String sku) {
        logItemEvent(context, "iab_sub_purchase", sku);
    }

    public static void logNotification(String event, Context context) {
        FirebaseAnalytics.getInstance(context).logEvent(event, null);
    }

    public static void logScreenName(Activity activity, String screenName) {
        FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, screenName, null);
    }

    public static void logWallpaperPreview(Context context, String wallpaperKey) {
        logItemEvent(context, "wallpaper_preview", wallpaperKey);
    }

    public static void showXiaomiDialg(Context context) {
        FirebaseAnalytics.getInstance(context).logEvent("show_xiaomi_dialog", null);
    }
}
