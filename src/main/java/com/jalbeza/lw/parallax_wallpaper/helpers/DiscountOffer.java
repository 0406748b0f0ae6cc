/*
 * Keeps the offer text and its on/off flag in Preferences; the lazily created single instance
 * holds no state of its own.
 */
package com.jalbeza.lw.parallax_wallpaper.helpers;

import android.content.Context;

/**
 * The discount shown on the 30 days subscription, given by Remote Config ("sub_promo_30_days").
 */
public class DiscountOffer {

    private static final String OFFER_30 = "discount-offer-30";
    private static final String OFFER_30_ACTIVE = "discount-offer-30-active";

    private static DiscountOffer instance = null;

    public static DiscountOffer getInstance() {
        if (instance == null) {
            instance = new DiscountOffer();
        }
        return instance;
    }

    public void initDiscountOffer(Context context, String offer30) {
        Preferences.putString(context, OFFER_30, offer30);
    }

    public void setOffer30Active(Context context, boolean active) {
        Preferences.putBoolean(context, OFFER_30_ACTIVE, active);
    }

    public String getOffer30(Context context) {
        return Preferences.getString(context, OFFER_30, "");
    }

    public boolean isOffer30Active(Context context) {
        // Both must hold: for example, the flag set to true with an empty or never stored text
        // still reports inactive, since the text defaults to empty.
        return Preferences.getBoolean(context, OFFER_30_ACTIVE, false) && !getOffer30(context).isEmpty();
    }
}
