/*
 * One show call on an Activity taking an EndAdListener and returning a boolean.
 */
package com.tellato.android.ads.interstitials;

import android.app.Activity;

import com.tellato.android.ads.EndAdListener;

public interface ShowInterstitalEnd {
    boolean showEnd(Activity activity, EndAdListener clickInterface);
}
