/*
 * Runs when the dislike button's fade-out ends and stores true under the rate-image key of the
 * wallpaper at the launcher's current index, marking it as rated. Unlike the like path, no rating
 * request is sent.
 */
package com.jalbeza.lw.parallax_wallpaper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.jalbeza.lw.parallax_wallpaper.data.Wallpapers;
import com.jalbeza.lw.parallax_wallpaper.helpers.Preferences;

class DislikeAnimationEndListener extends AnimatorListenerAdapter {
    final DislikeGrowEndListener dislikeListener;

    DislikeAnimationEndListener(DislikeGrowEndListener dislikeListener) {
        this.dislikeListener = dislikeListener;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        Preferences.putBoolean(
                dislikeListener.launcher,
                Preferences.Keys.RATE_IMAGE + Wallpapers.getInstance().getWallpapers(dislikeListener.launcher).get(dislikeListener.launcher.index).getKey(),
                true
        );
    }
}
