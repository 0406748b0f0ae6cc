/*
 * Logs app events to Firebase Analytics through one shared FirebaseAnalytics instance, created
 * lazily from the application context. Every public method funnels into log, which attaches at
 * most one string parameter and either creates or reuses the instance through the given Context,
 * or falls back to the cached one when the Context is null. The PG constants are event-name
 * strings, and logPublicGalleryEvent sends whatever name it is given with no parameter.
 */
package com.tellato.android.common.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Anayltics {

    public static final String PGShowAuthor = "pg_show_author";
    public static final String PGShowAuthorLiked = "pg_show_author_liked";
    public static final String PGShowMY = "pg_show_my";
    public static final String PGShowMONTH = "pg_show_month";
    public static final String PGShowNEW = "pg_show_new";
    public static final String PGShowTOP = "pg_show_top";
    public static final String PGShowUSER = "pg_show_user";
    public static final String PGSendPicture = "pg_send_picture";
    public static final String PGViewAction = "pg_view_action";
    public static final String PGLikeAction = "pg_like_action";

    /**
     * Stays null until init runs with a non-null Context, and is then reused for the rest of the
     * process.
     */
    private static FirebaseAnalytics firebaseAnalytics;

    /**
     * Called by CMTools.init and by log; once the instance is set, it is returned whatever Context
     * later calls pass.
     */
    static FirebaseAnalytics init(Context context) {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
        }
        return firebaseAnalytics;
    }

    private static void log(Context context, String event, String param, String value) {
        // Stays null when param is null, so the event goes out with no parameters; a null value is
        // still stored under a non-null param.
        Bundle bundle = null;
        if (param != null) {
            bundle = new Bundle();
            bundle.putString(param, value);
        }
        // If the Context is null and nothing has been cached yet, analytics stays null and the
        // event is dropped without any error.
        FirebaseAnalytics analytics = context != null ? init(context) : firebaseAnalytics;
        if (analytics != null) {
            analytics.logEvent(event, bundle);
        }
    }

    public static void logError(Activity activity, String error) {
        log(activity, "cm_error", "message", error);
    }

    // No Context here: it goes to the instance an earlier call (CMTools.init, the GDPR screens) made
    public static void logGdprConsent(String consent) {
        log(null, "gdpr_consent", "consent", consent);
    }

    public static void logEnterGDPRView(Activity activity) {
        log(activity, "gdpr_view", null, null);
    }

    public static void logCrossPromoSendReward(Context context) {
        log(context, "cross_promo_send_reward", null, null);
    }

    public static void logCrossPromoGetReward(Context context) {
        log(context, "cross_promo_get_reward", null, null);
    }

    public static void logCrossPromoViewClick(Activity activity) {
        log(activity, "cross_promo_view_click", null, null);
    }

    public static void logCrossPromoViewShow(Activity activity) {
        log(activity, "cross_promo_view_show", null, null);
    }

    public static void logPublicGalleryEvent(Context context, String event) {
        log(context, event, null, null);
    }
}
