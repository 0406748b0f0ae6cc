/*
 * An availability check and two show calls on an Activity; the second takes an ActionAdListener
 * and any number of AdDisplayListeners.
 */
package com.tellato.android.ads.interstitials;

import android.app.Activity;

import com.tellato.android.ads.ActionAdListener;
import com.tellato.android.ads.AdDisplayListener;

public interface ShowInterstital {
    boolean isAvailable();
    boolean show(Activity activity);
    boolean showWithAction(Activity activity, ActionAdListener actionAdListener, AdDisplayListener... listeners);
}
