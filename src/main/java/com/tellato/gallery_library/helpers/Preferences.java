/*
 * Static shortcuts over SharedPreferences: every call opens the file named prefsKey in private
 * mode and reads or writes a single id, so a value is found only when reads and writes pass the
 * same prefsKey and id. Writes go through apply, which updates memory at once and saves to disk in
 * the background.
 */
package com.tellato.gallery_library.helpers;

import android.content.Context;

public class Preferences {

    /**
     * A private constructor blocks instances, so all access goes through the static methods.
     */
    private Preferences() {
    }

    /**
     * defaultValue is unboxed, so passing null throws NullPointerException; a stored value of
     * another type throws ClassCastException.
     */
    public static Boolean getBoolean(Context context, String id, Boolean defaultValue, String prefsKey) {
        return context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE).getBoolean(id, defaultValue);
    }

    public static Float getFloat(Context context, String id, float defaultValue, String prefsKey) {
        return context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE).getFloat(id, defaultValue);
    }

    public static int getInteger(Context context, String id, int defaultValue, String prefsKey) {
        return context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE).getInt(id, defaultValue);
    }

    public static Long getLong(Context context, String id, long defaultValue, String prefsKey) {
        return context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE).getLong(id, defaultValue);
    }

    public static String getString(Context context, String id, String defaultValue, String prefsKey) {
        return context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE).getString(id, defaultValue);
    }

    public static void putBoolean(Context context, String id, Boolean value, String prefsKey) {
        context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE).edit().putBoolean(id, value).apply();
    }

    public static void putFloat(Context context, String id, float value, String prefsKey) {
        context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE).edit().putFloat(id, value).apply();
    }

    public static void putInteger(Context context, String id, int value, String prefsKey) {
        context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE).edit().putInt(id, value).apply();
    }

    public static void putLong(Context context, String id, long value, String prefsKey) {
        context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE).edit().putLong(id, value).apply();
    }

    public static void putString(Context context, String id, String value, String prefsKey) {
        // A null value removes the id from the file, so a later getString returns the caller's
        // default.
        context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE).edit().putString(id, value).apply();
    }

    /**
     * Ключи
     */
    public static class Keys {
        public static String Glow = "glow-check";
        public static String ItemToUnlock = "item-for-unlock";
    }
}
