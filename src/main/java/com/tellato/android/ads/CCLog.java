/*
 * Logs info and error messages under the single tag CCLog.
 */
package com.tellato.android.ads;

import android.util.Log;

public class CCLog {

    private static final String TAG = "CCLog";

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
