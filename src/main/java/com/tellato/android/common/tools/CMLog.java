/*
 * Thin wrapper over android.util.Log whose d, e, i and w calls write only while the static
 * loggerEnabled flag is true; the flag starts true, and setLoggerEnabled changes it for the whole
 * process.
 */
package com.tellato.android.common.tools;

import android.util.Log;

public class CMLog {

    private static boolean loggerEnabled = true;

    public static void setLoggerEnabled(boolean enabled) {
        loggerEnabled = enabled;
    }

    public static void d(String tag, String message) {
        if (loggerEnabled) Log.d(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        if (loggerEnabled) Log.e(tag, message, throwable);
    }

    public static void i(String tag, String message) {
        if (loggerEnabled) Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        if (loggerEnabled) Log.w(tag, message);
    }
}
