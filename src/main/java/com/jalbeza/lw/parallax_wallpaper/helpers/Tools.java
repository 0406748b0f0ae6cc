/*
 * Reads and writes app-wide flags and a timestamp in Preferences: premium and no-ads status, plus
 * the time of the last content check used to space out checks.
 */
package com.jalbeza.lw.parallax_wallpaper.helpers;

import android.content.Context;

public class Tools {

    private static final String PREMIUM = "parallax-wallpaper-premium";
    private static final String NO_ADS = "parallax-wallpaper-noads";
    private static final String CONTENT_CHECK_TIME = "content-check-time";

    private Tools() {
    }

    public static boolean isPremiumActive(Context context) {
        return Preferences.getBoolean(context, PREMIUM, false);
    }

    // set by the former "noads" in-app item
    public static boolean isNoAdsActive(Context context) {
        return Preferences.getBoolean(context, NO_ADS, false);
    }

    public static void setPremium(Context context, boolean premium) {
        Preferences.putBoolean(context, PREMIUM, premium);
    }

    /**
     * True when the given hours have passed since the last content check
     */
    public static boolean checkTimeInterval(long hours, Context context) {
        long lastCheck = Preferences.getLong(context, CONTENT_CHECK_TIME, 0);
        // With no stored time the start is 0, so the first call is true; for 24 hours the
        // threshold is 24 × 3,600,000 = 86,400,000 ms, computed in long.
        return System.currentTimeMillis() - lastCheck >= hours * 60 * 60 * 1000;
    }

    public static void storeCheckTime(Context context) {
        Preferences.putLong(context, CONTENT_CHECK_TIME, System.currentTimeMillis());
    }
}
