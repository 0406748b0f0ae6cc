/*
 * Stores the advertising id in its own private preferences file, separate from the app's
 * preferences, so it can be read back later.
 */
package com.tellato.android.ads;

import android.app.Activity;
import android.content.Context;

public class AdTools {

    private static final String PREFS = "cm-ads-prefs";
    private static final String KEY_GID = "advertising-id";

    // Advertising id kept on the device once it was read
    public static String getGID(Activity activity) {
        // Null until storeGID has saved a value.
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_GID, null);
    }

    public static void storeGID(Activity activity, String gid) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_GID, gid).apply();
    }
}
