/*
 * Fetches a cross-promo app list from a Firebase callable function, caches it as JSON in
 * preferences, and shows it as a dialog of tappable app tiles. initCrossPromoDataSB refreshes the
 * cache when the app is listed in remote config and a fetch is due. showCrossPromoView only reads
 * the cache, so it shows nothing until a fetch has succeeded. Tapping a tile opens a store link,
 * or a tracked dynamic link for apps not yet marked rewarded. Rewarded flags live in the same
 * preference group, keyed by package name.
 */
package com.tellato.android.sb.cross_promo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellato.android.cm_libs.R;
import com.tellato.android.common.tools.Anayltics;
import com.tellato.android.common.tools.CMLog;
import com.tellato.android.common.tools.CMTools;
import com.tellato.android.messaging.CMMessaging;
import com.tellato.gallery_library.helpers.Preferences;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrossPromoUtils {


    /**
     * Preference group holding the cached list, the last check time, the refresh marker and the
     * per-app rewarded flags.
     */
    private static final String prefsGlobalKey = "sb-app-prefs";
    private static final String prefsSBCrossPromoData = "sb-cross-promo-data"; //don't change!
    private static final String prefsLastUpdate = "sb-prefs-last-update"; //don't change!

    private static String TAG = "CrossPromoSB";

    @SuppressWarnings("unchecked")
    private static Task<Map> checkContent(Activity context) {
        Map<String, Object> data = new HashMap<>();
        data.put("packageName", context.getPackageName().replaceAll("\\.", "_"));
        CMLog.d(TAG, "Trying to run..");
        return FirebaseFunctions.getInstance()
                .getHttpsCallable(CMTools.isDebugBuild || CMTools.isCMTestDevice(context) ? "loadCrossPromoTester" : "loadCrossPromo")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, Map>() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public Map then(Task<HttpsCallableResult> task) throws Exception {
                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                        CMLog.d(TAG, "Result: " + result);
                        return result;
                    }

                });
    }

    private static void checkOnlineContent(Activity activity) {

        // A fetch runs when any of these hold: a debug build or test device, the remote-config
        // interval has passed since the last stored check, or a non-null value is stored under the
        // last-update key.
        if (CMTools.isDebugBuild || CMTools.isCMTestDevice(activity) ||
                checkTimeInterval(FirebaseRemoteConfig.getInstance().getLong("cross_promo_interval_hours"), activity) ||
                Preferences.getString(activity, prefsLastUpdate, null, prefsGlobalKey) != null) {

            CMLog.d(TAG, "checking online content..");

            checkContent(activity).addOnCompleteListener(new OnCompleteListener<Map>() {
                @Override
                public void onComplete(Task<Map> task) {
                    if (!task.isSuccessful()) {
                        Exception e = task.getException();
                        if (e instanceof FirebaseFunctionsException) {
                            FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                            FirebaseFunctionsException.Code code = ffe.getCode();
                            Object details = ffe.getDetails();
                            // Failures are only logged; the cache and check time stay unchanged,
                            // so the next call fetches again if still due.
                            CMLog.e(TAG, "mFunctions error: " + code + "; " + details, e);
                        } else {
                            CMLog.e(TAG, "mFunctions error: ", e);
                        }

                    } else {
                        Gson gson = new GsonBuilder().setPrettyPrinting().create();
                        // The result map is written back as pretty-printed JSON, so
                        // getCrossPromoList can parse it into CrossPromoApp entries keyed by the
                        // map's keys.
                        String content = gson.toJson(task.getResult());
                        Preferences.putString(activity, prefsSBCrossPromoData, content, prefsGlobalKey);
                        // Storing the check time restarts the interval, and null is then written
                        // under the last-update key that the fetch condition tests.
                        storeCheckTime(activity);
                        Preferences.putString(activity, prefsLastUpdate, null, prefsGlobalKey);
                    }
                }
            });
        } else {
            CMLog.d(TAG, "No need to check online content..");
        }
    }

    private static boolean checkTimeInterval(long intervalHours, Context context) {
        long lastCheck = Preferences.getLong(context, "last_content_check", 0, prefsGlobalKey);
        // Hours to milliseconds, e.g. 24 gives 86,400,000. With no stored check the last time is
        // 0, so the first call is due; an interval of 0 makes every call due.
        long interval = intervalHours * 1000 * 60 * 60;
        return ((System.currentTimeMillis() - lastCheck) > interval);
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<CrossPromoApp> getCrossPromoList(Activity activity) {
        String content = Preferences.getString(activity, prefsSBCrossPromoData, null, prefsGlobalKey);
        Gson gson = new Gson();
        HashMap<String,CrossPromoApp> crossPromoHashMap = null;
        ArrayList<CrossPromoApp> crossPromoArrayList = new ArrayList<>();
        Type type = new TypeToken<HashMap<String, CrossPromoApp>>() {
        }.getType();

        if (content != null) {
            try {
                crossPromoHashMap = gson.fromJson(content, type);
            } catch (JsonSyntaxException e) {
                CMLog.e(TAG, "invalid json: ", e);
            }


            if (crossPromoHashMap != null) {
               for (Map.Entry<String,CrossPromoApp> entry : crossPromoHashMap.entrySet()) {

                    crossPromoArrayList.add(entry.getValue());
                }

                CMLog.d(TAG, "Content size: " + crossPromoArrayList.size());

            }

        }
        Collections.sort(crossPromoArrayList, new Comparator<CrossPromoApp>() {
            @Override
            public int compare(CrossPromoApp o1, CrossPromoApp o2) {
                // Descending order: indices 1, 3 and 2 come out as 3, 2, 1.
                return (o2.getListIndex() - o1.getListIndex());
            }
        });

        return crossPromoArrayList;
    }

    /**
     * Builds a Firebase dynamic link to the app's store URL, with the saved push token plus
     * _crosspromo appended after an ampersand. It requires the minimum app version from remote
     * config and tags analytics with source SB and this app's package as campaign.
     */
    private static String getCrosspromoLink(Activity context, String app){
        String path = "/" + CMMessaging.getGCMToken(context) + "_crosspromo";

        int minimumVersion;

        String target = app.replaceAll("\\.","_");

        // The remote-config key is the target package with dots as underscores plus _min_ver, e.g.
        // com.example.app reads com_example_app_min_ver.
        minimumVersion=  (int) FirebaseRemoteConfig.getInstance().getLong(target + "_min_ver");

        DynamicLink dynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse("https://play.google.com/store/apps/details?id=" + app + "&" + path))
                .setDomainUriPrefix("https://crosspromo.page.link")
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder(app)
                                .setMinimumVersion(minimumVersion)
                                .build())
                .setGoogleAnalyticsParameters(
                        new DynamicLink.GoogleAnalyticsParameters.Builder()
                                .setSource("SB")
                                .setCampaign(context.getPackageName())
                                .build())
                .buildDynamicLink();

        CMLog.d(TAG, "dynamic link (min ver: " + minimumVersion+ "): " + dynamicLink.getUri().toString());

        return dynamicLink.getUri().toString();
    }
    public static void initCrossPromoDataSB(Activity context) {
        // Only apps listed in remote config ever fetch.
        if (CrossPromoUtils.isSmoothBytesApp(context)) {
            checkOnlineContent(context);
        }
    }

    public static boolean isAppRewarded(Context context, String app) {
        // False until setAppRewarded has stored true under this package name.
        return Preferences.getBoolean(context, app, false, prefsGlobalKey);
    }

    public static boolean isSmoothBytesApp(Activity context) {
        String packageName = context.getPackageName();
        // The remote-config value is split on commas with no trimming, so the package must match
        // one entry exactly, spaces included.
        List<String> apps = Arrays.asList(FirebaseRemoteConfig.getInstance().getString("cross_promo_apps").split(","));
        return ((packageName != null) && (apps != null) && (apps.contains(packageName)));
    }

    /**
     * Sends this package name and token to the sendRewardNotification callable function, with
     * android_id fixed to crosspromo, after logging the send event. The task resolves to the
     * function's boolean result; data that is not a Boolean makes the cast throw and the task
     * fail.
     */
    public static Task<Boolean> sendRewardNotification(Context context, String packageName, String fcmToken){
        Map<String, Object> data = new HashMap<>();
        data.put("packageName", packageName);
        data.put("fcm_token", fcmToken);
        data.put("android_id","crosspromo");

        CMLog.d(TAG, "sendRewardNotification");

        Anayltics.logCrossPromoSendReward(context);

        return FirebaseFunctions.getInstance()
                .getHttpsCallable("sendRewardNotification")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, Boolean>() {
                    @Override
                    public Boolean then(Task<HttpsCallableResult> task) throws Exception {
                        boolean updateResult = (boolean)task.getResult().getData();
                        CMLog.d("sendRewardNotification", "Result: " + updateResult);
                        return updateResult;
                    }

                });
    }

    public static void setAppRewarded(Context context, String app) {
        // The package name itself is the preference key, so it shares the group with the cache
        // keys.
        Preferences.putBoolean(context, app,true,prefsGlobalKey);
        Anayltics.logCrossPromoGetReward(context);
    }

    public static void showCrossPromoView(Activity activity) {

        // Shows a "Not available" toast for apps not listed in remote config, and a "No apps
        // available" toast when the cache is empty.
        if (isSmoothBytesApp(activity)) {

            final ArrayList<CrossPromoApp> objects = getCrossPromoList(activity);

            if (objects!=null && objects.size()>0) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The list is read again on the UI thread and checked again before the
                        // dialog is built.
                        final ArrayList<CrossPromoApp> objects = getCrossPromoList(activity);
                        if (objects != null && objects.size() > 0) {
                            CrossPromoSBAdapter adapter = new CrossPromoSBAdapter(activity, objects);

                            final Dialog dialog = new Dialog(activity);
                            dialog.setContentView(R.layout.cross_promo_sb_view);
                            TextView close = dialog.findViewById(R.id.txtclose);


                            LinearLayout crossPromoLayout = dialog.findViewById(R.id.crosspromoLayout);
                            close.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();

                                }
                            });

                            // Each tile is a fresh view from the adapter, since no recycled view
                            // is passed, and tiles are added to the dialog's layout in sorted
                            // order.
                            int itemsCount = adapter.getCount();
                            for (int loop = 0; loop < itemsCount; loop++) {

                                View item = adapter.getView(loop, null, null);
                                item.setPadding(20, 20, 20, 20);
                                final CrossPromoApp app = objects.get(loop);
                                item.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();

                                        // Rewarded apps get a plain store URL with a referrer
                                        // naming source SB and this app's package as campaign;
                                        // others get the dynamic link from getCrosspromoLink.
                                        String link = "https://play.google.com/store/apps/details?id=" + app.getPackageName() + "&referrer=utm_source%3DSB%26utm_campaign%3D" + activity.getPackageName();

                                        if (!isAppRewarded(activity, app.getPackageName())) {
                                            link = getCrosspromoLink(activity, app.getPackageName());
                                        }

                                        // If no activity can handle the link, a toast is shown and
                                        // the exception is reported to Crashlytics. The click is
                                        // logged only when the start succeeds.
                                        try {
                                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                                            Anayltics.logCrossPromoViewClick(activity);
                                        } catch (Exception ex) {
                                            Toast.makeText(activity, " You don't have any browser to open web page", Toast.LENGTH_SHORT).show();
                                            FirebaseCrashlytics.getInstance().recordException(ex);
                                            ex.printStackTrace();
                                        }

                                    }
                                });
                                crossPromoLayout.addView(item);
                            }

                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog.show();
                            Anayltics.logCrossPromoViewShow(activity);
                        } else {
                            Toast.makeText(activity, "No apps available, try later", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            } else {
                Toast.makeText(activity,"No apps available, try later",Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(activity,"Not available",Toast.LENGTH_SHORT).show();
        }

    }

    private static void storeCheckTime(Context context) {
        // checkTimeInterval reads this to decide when the next fetch is due.
        Preferences.putLong(context, "last_content_check", System.currentTimeMillis(), prefsGlobalKey);
    }
}
