/*
 * Static device and build checks. init records whether the app is debuggable and creates the
 * shared analytics instance. The other methods report connectivity, whether this device's id is
 * listed in TestDevices, and OpenGL ES 2.0 support.
 */
package com.tellato.android.common.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.tellato.android.ads.TestDevices;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

public class CMTools {

    /**
     * False until init runs; after that it mirrors FLAG_DEBUGGABLE in the application info.
     */
    public static boolean isDebugBuild = false;

    public static void init(Activity activity) {
        isDebugBuild = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        Anayltics.init(activity);
    }

    public static boolean isNetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    // A test device is one whose AdMob device id (MD5 of ANDROID_ID) is in TestDevices
    public static boolean isCMTestDevice(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) return false;
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(androidId.getBytes());
            // Signum 1 makes BigInteger read the digest as positive, and %032X prints it as 32
            // upper-case hex digits, keeping leading zeros.
            String deviceId = String.format("%032X", new BigInteger(1, md5));
            return Arrays.asList(TestDevices.TEST_DEVICES).contains(deviceId);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isGL20Available(Activity activity) {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // reqGlEsVersion holds the major version in the high 16 bits, so 0x20000 is 2.0; a 3.0
        // device reports 0x30000 and passes.
        return activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }
}
