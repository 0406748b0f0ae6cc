// Stands in for the Consent SDK's ConsentInformation (consent-library is not served): consent kept on the device.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * There is no consent server to ask, so:
 * - the consent status is the one last set on this device (SharedPreferences), UNKNOWN before;
 * - the device counts as in the EEA (or unknown) unless the system property consent.inEea is "false";
 * - the ad technology providers are those of the system property consent.adProviders:
 *   "name|privacy policy url" entries separated by ";" (default: Google).
 */
public class ConsentInformation {

    private static final String DEFAULT_AD_PROVIDERS = "Google|https://policies.google.com/technologies/partner-sites";
    private final SharedPreferences preferences;

    private ConsentInformation(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("mobileads_consent", Context.MODE_PRIVATE);
    }

    // all its state is on the device, so any instance will do
    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        preferences.edit().putString("consent_status", consentStatus.name()).apply();
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(preferences.getString("consent_status", ConsentStatus.UNKNOWN.name()));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return !"false".equals(System.getProperty("consent.inEea"));
    }

    /** Answers on the main thread with the status kept on the device. */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(getConsentStatus()));
    }

    public List<AdProvider> getAdProviders() {
        List<AdProvider> providers = new ArrayList<>();
        for (String entry : System.getProperty("consent.adProviders", DEFAULT_AD_PROVIDERS).split(";")) {
            String[] parts = entry.split("\\|", 2);
            if (parts.length == 2) {
                providers.add(new AdProvider(parts[0].trim(), parts[1].trim()));
            }
        }
        return providers;
    }
}
