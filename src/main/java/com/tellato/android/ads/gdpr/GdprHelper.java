/*
 * Static helpers around the Google consent SDK. They add or remove a GDPR icon on an activity's
 * content root, and the icon opens GdprActivity with the "_from_icon_click" suffix. The icon is
 * found by the same id in both the add and remove helpers. They also check whether the request
 * location is in the EEA and read the stored consent status. updateConsentStatus refreshes consent
 * info using publisher IDs from Firebase Remote Config and forwards the outcome to a caller
 * callback.
 */
package com.tellato.android.ads.gdpr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tellato.android.cm_libs.R;
import com.tellato.android.common.tools.Anayltics;
import com.tellato.android.common.tools.CMLog;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class GdprHelper {

    /**
     * The icon is added only when none is found under the content root and the location is in the
     * EEA or unknown; outside the EEA the view is inflated and then dropped.
     */
    public static void addGdprIcon(final Activity activity){
        ViewGroup rootView = activity.findViewById(android.R.id.content);
        if (rootView.findViewById(R.id.icon_view) == null) {
            // Inflated without a parent, so it is attached only by the addView below.
            View view = activity.getLayoutInflater().inflate(R.layout.gdpr_icon_view, null);
            ImageView imageView = view.findViewById(R.id.rodo_icon);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, GdprActivity.class);
                    // GdprActivity turns this suffix into events such as "NO_from_icon_click".
                    intent.putExtra("event", "_from_icon_click");
                    activity.startActivity(intent);
                    Anayltics.logGdprConsent("icon_click");
                }
            });
            if (isEEATeritory(activity)) {
                rootView.addView(view);
            }
        }
    }

    /**
     * Reads the status held by the consent SDK; it does not refresh it, which is what
     * updateConsentStatus is for.
     */
    public static ConsentStatus getConsentStatus(Context context){
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        return consentInformation.getConsentStatus();
    }

    /**
     * Returns true for an unknown location too; any exception is reported to Crashlytics and
     * treated as outside the EEA, so no icon is shown.
     */
    public static boolean isEEATeritory(Context context){
        try {
            ConsentInformation consentInformation = ConsentInformation.getInstance(context);
            return consentInformation.isRequestLocationInEeaOrUnknown();
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    /**
     * Safe to call when no icon was added, since a missing view is skipped.
     */
    public static void removeGdprIcon(Activity activity) {
        ViewGroup rootView = activity.findViewById(android.R.id.content);
        View view = rootView.findViewById(R.id.icon_view);
        if (view != null) {
            rootView.removeView(view);
        }
    }

    /**
     * Receives the result of updateConsentStatus: the new status on success, or the SDK's error
     * text on failure.
     */
    public interface OnRequestConsentCallback {
        void onConsentInfoUpdated(ConsentStatus consentStatus);
        void onFailedToUpdateConsentInfo(String error);
    }

    public static void updateConsentStatus(final Context context, final OnRequestConsentCallback onRequestConsentCallback){

        String publishers = FirebaseRemoteConfig.getInstance().getString("admob_publishers_id");
        // Entries are not trimmed, so a remote value "a, b" yields the IDs "a" and " b" with a
        // leading space.
        String[] publishersIds = publishers.split(",");
        CMLog.d("GDPR", "publishers ids:");
        for(String id : publishersIds){
            CMLog.d("GDPR", id);
        }

        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        // The request is asynchronous; the callback runs later from the listener and must not be
        // null, since both branches call it without a check.
        consentInformation.requestConsentInfoUpdate(publishersIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(final ConsentStatus consentStatus) {

                // The caller is notified before the debug logging, including the EEA check.
                onRequestConsentCallback.onConsentInfoUpdated(consentStatus);
                CMLog.d("GDPR", "Is EAA teritory? " + GdprHelper.isEEATeritory(context));
                CMLog.d("GDPR", "consent status: "+consentStatus);
            }

            @Override
            public void onFailedToUpdateConsentInfo(String error) {
                CMLog.d("GDPR", "failed");
                // A failure is passed through with the SDK's error text, and the stored status is
                // left untouched here.
                onRequestConsentCallback.onFailedToUpdateConsentInfo(error);
            }
        });
    }
}
