/*
 * Two calls on an Activity: an availability check, then a show call taking an
 * ActionAdRewardListener.
 */
package com.tellato.android.ads.interstitials;

import android.app.Activity;

import com.tellato.android.ads.ActionAdRewardListener;

public interface ShowAdReward {
    boolean isAvailableAdrewards(Activity activity);
    boolean showAdRewardWithAction(Activity activity, ActionAdRewardListener actionAdRewardListener);
}
