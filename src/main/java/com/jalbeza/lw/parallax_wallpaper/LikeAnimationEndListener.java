/*
 * Runs when the like button's fade-out ends: stores the same rate-image flag for the wallpaper at
 * the launcher's current index, then asks the launcher to submit a rating for launcher.key and
 * passes the result to RateCompleteListener.
 */
package com.jalbeza.lw.parallax_wallpaper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.jalbeza.lw.parallax_wallpaper.data.Wallpapers;
import com.jalbeza.lw.parallax_wallpaper.helpers.Preferences;

class LikeAnimationEndListener extends AnimatorListenerAdapter {
    final LikeGrowEndListener likeListener;

    LikeAnimationEndListener(LikeGrowEndListener likeListener) {
        this.likeListener = likeListener;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        Preferences.putBoolean(
                likeListener.launcher,
                Preferences.Keys.RATE_IMAGE + Wallpapers.getInstance().getWallpapers(likeListener.launcher).get(likeListener.launcher.index).getKey(),
                true
        );
        // The flag is already stored before this request, whatever its outcome.
        likeListener.launcher.rateContent(likeListener.launcher.key)
                .addOnCompleteListener(new RateCompleteListener(this));
    }
}
