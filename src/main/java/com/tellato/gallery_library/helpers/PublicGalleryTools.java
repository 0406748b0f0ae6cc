package com.tellato.gallery_library.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.tellato.gallery_library.Const;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Implements Const only to use its constants, such as PrefsUserUID and PrefsUserName, without
 * qualification.
 */
public class PublicGalleryTools implements Const {

    public static final String PrefsPublicKey = "prefs-public-key";
    /**
     * Sorted by threshold so floorEntry finds the largest unit not above a value.
     */
    public static final NavigableMap<Long, String> suffixes = new TreeMap<>();

    static {
        suffixes.put(1_000L, "k");
        suffixes.put(1_000_000L, "M");
        suffixes.put(1_000_000_000L, "G");
        suffixes.put(1_000_000_000_000L, "T");
        suffixes.put(1_000_000_000_000_000L, "P");
        suffixes.put(1_000_000_000_000_000_000L, "E");
    }

    private PublicGalleryTools() {
    }

    /**
     * Decoded through Pass on every call; nothing is cached.
     */
    public static String getA() {
        return Pass.decrypt("AgQaDAMRdB5hHgsQdHsbAQ4PEh4=");
    }

    public static String getB() {
        return Pass.decrypt("OygdAyA0GT4lIgYzDwAqHCg1KDYZOWIxLxYdOWIrCBkEfT0sMRsjDw==");
    }

    /**
     * Конвертируем чиселки типа "100000" в "100k"
     *
     * @param value Исходное число
     * @return Конвертированное
     */
    public static String formatNumbers(long value) {
        //Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
        if (value == Long.MIN_VALUE) return formatNumbers(Long.MIN_VALUE + 1);
        // Long.MIN_VALUE was handled above, so negation here cannot overflow.
        if (value < 0) return "-" + formatNumbers(-value);
        if (value < 1000) return Long.toString(value); //deal with easy case

        // Every value of 1000 or more has a floor entry, so e is never null here.
        Map.Entry<Long, String> e = suffixes.floorEntry(value);
        Long divideBy = e.getKey();
        String suffix = e.getValue();

        // Example: 1,234,567 uses the 1,000,000 entry, divides by 100,000 and gives 12. 123,456
        // uses the 1,000 entry, divides by 100 and gives 1234.
        long truncated = value / (divideBy / 10); //the number part of the output times 10
        // A decimal shows only below ten units and only when the tenths digit is non-zero: 12
        // gives "1.2M", 10 gives "1M", 1234 gives "123k".
        boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
        return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
    }

    /**
     * Конвертируем dp в px
     *
     * @param dps Число в dpi
     * @return число в px
     */
    public static int dpToPx(final int dps) {
        // Uses system display metrics, not an activity's, and truncates: 3 dp at density 2.625
        // gives 7 px, not 7.875.
        return (int) (dps * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Конвертируем px в dp
     *
     * @param px Число в px
     * @return число в dpi
     */
    public static int pxToDp(final int px) {
        // Truncates toward zero: 10 px at density 3.0 gives 3.
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Проверяем на корректность имя пользователя
     *
     * @param userName Имя пользователя
     * @return true если все ок
     */
    public static boolean validateUserName(String userName) {
        // A name containing any of these, including a space, is rejected. An empty name passes,
        // and null throws.
        String[] validateChars = {".", "#", "$", "[", "]", " "};
        for (String validateChar : validateChars) {
            if (userName.contains(validateChar)) return false;
        }
        return true;
    }

    /**
     * Проверяем наличие сети
     */
    public static Boolean isNetAvailable(Context context) {
        // Any exception, including a missing service, reports no network.
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Only Wi-Fi and mobile count; any other connection type reports false.
            if ((wifiInfo != null && wifiInfo.isConnected())
                    || (mobileInfo != null && mobileInfo.isConnected())) {
                return true;

            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Возвращаем UID из настроек
     *
     * @param context Контекст
     * @return UID или null
     */
    public static String getFirebaseUserUID(Context context, String prefsKey) {
        // Null when no UID has been saved in the given prefs file.
        return Preferences.getString(context, PrefsUserUID, null, prefsKey);
    }

    /**
     * Проверим что строка не пустая
     *
     * @param str Проверяемая строка
     * @return true - не пустая
     */
    public static boolean notEmpty(String str) {
        // A whitespace-only string counts as not empty.
        return str != null && str.length() > 0;
    }

    /**
     * Проверяем доступность гугл сервисов
     *
     * @param context Контекст
     * @return true - все ок
     */
    public static boolean checkGooglePlayServices(Activity context) {
        boolean result = true;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int status = googleAPI.isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(status)) {
                // Shows the resolution dialog with request code 1. The method still returns false,
                // so callers must check again after the user acts.
                googleAPI.getErrorDialog(context, status,
                        1).show();
            } else {
                Log.i("gallery-library", "This device is not supported.");
            }
            result = false;
        }
        return result;
    }

    /**
     * Возвращаем имя пользователя из настроек
     *
     * @param context Контекст
     * @return userName или null
     */
    public static String getUserName(Context context, String prefsKey) {
        return Preferences.getString(context, PrefsUserName, null, prefsKey);
    }
}
