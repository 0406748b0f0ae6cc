/*
 * Configured through chained setters on one shared instance, after which build hooks the
 * application's activity lifecycle so each fresh creation of the named launching activity counts
 * as a launch. Each launch updates a counter and the first-launch time in private preferences.
 * Once the launch and day minimums are both met, the rating dialog is shown a single time. Static
 * helpers log the dialog's show, rating and feedback events to Firebase Analytics.
 */
package com.tellato.apprater;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalbeza.lw.parallax_wallpaper.fragments.AppRaterDialog;

// Counts launches of the launching activity and days since the first one; when both minimums
// are reached the rating dialog is shown on that activity, once
public class AppRater {

    private static final String PREFS = "apprater-prefs";
    private static final String KEY_LAUNCHES = "launch-count";
    private static final String KEY_FIRST_LAUNCH = "first-launch-time";
    private static final String KEY_SHOWN = "dialog-shown";
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    private static AppRater instance;

    private int minDays;
    private int minLaunches;
    private String iconResource;
    private String flatIconResource;
    private String launchingActivity;
    private String appTitle;
    private boolean showRateDialog;

    public static AppRater getInstance() {
        if (instance == null) {
            instance = new AppRater();
        }
        return instance;
    }

    public AppRater setMinDays(int minDays) {
        this.minDays = minDays;
        return this;
    }

    public AppRater setMinLaunches(int minLaunches) {
        this.minLaunches = minLaunches;
        return this;
    }

    public AppRater setIconResource(String iconResource) {
        this.iconResource = iconResource;
        return this;
    }

    public AppRater setFlatIconResource(String flatIconResource) {
        this.flatIconResource = flatIconResource;
        return this;
    }

    // Class name relative to the app's package, e.g. "activities.SplashActivity"
    public AppRater setLaunchingActivity(String launchingActivity) {
        this.launchingActivity = launchingActivity;
        return this;
    }

    public AppRater setAppTitle(String appTitle) {
        this.appTitle = appTitle;
        return this;
    }

    public AppRater setShowRateDialog(boolean showRateDialog) {
        this.showRateDialog = showRateDialog;
        return this;
    }

    /**
     * Registers a new callback on each call, so calling build twice counts every launch twice. The
     * setters are read at launch time rather than here.
     */
    public AppRater build(Context context) {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                // A non-null bundle means the activity is being recreated from saved state, for
                // example after rotation, which is not a new launch. The suffix match compares the
                // full class name against a dot plus the relative name.
                if (bundle == null && activity.getClass().getName().endsWith("." + launchingActivity)) {
                    onLaunch(activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        return this;
    }

    private void onLaunch(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        int launches = prefs.getInt(KEY_LAUNCHES, 0) + 1;
        // Defaults to now on the very first launch and is then written back, so later launches
        // keep that first time.
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, now);
        prefs.edit().putInt(KEY_LAUNCHES, launches).putLong(KEY_FIRST_LAUNCH, firstLaunch).apply();

        // Unset minimums are 0, so with showRateDialog on, the dialog appears on the first launch.
        // Example: minLaunches 3 and minDays 2 show it on the third or later launch made at least
        // 48 hours after the first. minDays is multiplied as a long, so large day counts do not
        // overflow.
        if (showRateDialog && !prefs.getBoolean(KEY_SHOWN, false)
                && launches >= minLaunches && now - firstLaunch >= minDays * DAY_MILLIS) {
            // The shown flag is saved before the dialog opens, so it is not offered again even if
            // the user leaves without answering. The cast requires the launching activity to be a
            // FragmentActivity.
            prefs.edit().putBoolean(KEY_SHOWN, true).apply();
            AppRaterDialog.newInstance().show(((FragmentActivity) activity).getSupportFragmentManager(), "apprater");
        }
    }

    public static void logRaterRate(Context context, int stars) {
        Bundle bundle = new Bundle();
        bundle.putLong("stars", stars);
        FirebaseAnalytics.getInstance(context).logEvent("rater_rate", bundle);
    }

    public static void logRaterFeedback(Context context, String feedback) {
        Bundle bundle = new Bundle();
        bundle.putString("feedback", feedback);
        FirebaseAnalytics.getInstance(context).logEvent("rater_feedback", bundle);
    }

    public static void logRaterShow(Context context) {
        FirebaseAnalytics.getInstance(context).logEvent("rater_show", null);
    }
}
