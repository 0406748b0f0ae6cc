/*
 * Static getters and setters over one private SharedPreferences file, looked up by name on every
 * call so any context works; Keys collects the key names shared across the app.
 */
package com.jalbeza.lw.parallax_wallpaper.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App preferences, kept in the same file libGDX reads as "parallax-wallpaper-prefs".
 */
public class Preferences {

    private static final String PREFS_NAME = "parallax-wallpaper-prefs";

    private Preferences() {
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE limits the file to this app; getSharedPreferences returns the same cached
        // object for the same name within a process.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String id, boolean defaultValue) {
        // Each getter returns the default when the key is absent; a key stored with another type
        // makes the SharedPreferences getter throw ClassCastException.
        return prefs(context).getBoolean(id, defaultValue);
    }

    public static int getInteger(Context context, String id, int defaultValue) {
        return prefs(context).getInt(id, defaultValue);
    }

    public static long getLong(Context context, String id, long defaultValue) {
        return prefs(context).getLong(id, defaultValue);
    }

    public static String getString(Context context, String id, String defaultValue) {
        return prefs(context).getString(id, defaultValue);
    }

    public static void putBoolean(Context context, String id, boolean value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value, but a failed disk write is not reported.
        prefs(context).edit().putBoolean(id, value).apply();
    }

    public static void putInteger(Context context, String id, int value) {
        prefs(context).edit().putInt(id, value).apply();
    }

    public static void putLong(Context context, String id, long value) {
        prefs(context).edit().putLong(id, value).apply();
    }

    public static void putString(Context context, String id, String value) {
        prefs(context).edit().putString(id, value).apply();
    }

    /**
     * Keys
     */
    public static class Keys {
        public static final String CM_ADS_LIST = "cm_ads_list";
        public static final String CURRENT_WALLPAPER = "current-wallpaper-prefs";
        public static final String FAVORITE_IMAGE = "favorite_image_";
        public static final String JSON_LIST_PREFERENCE = "json_list_preference";
        public static final String LAST_UPDATE = "last_update";
        public static final String NEW_TAG_DAYS = "new_tag_days";
        public static final String RATE_IMAGE = "rate_image_";
        public static final String SKU_lifetime_price = "sku-lifetime-price";
        public static final String UNLOCKED_IMAGE = "unlocked_image_";
    }
}
