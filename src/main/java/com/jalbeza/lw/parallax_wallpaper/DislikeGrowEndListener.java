/*
 * Chains the second stage of the dislike animation: when the button's first animation ends, the
 * button shrinks to half scale while fading fully out over 500 ms on a fast-out, slow-in curve,
 * and a DislikeAnimationEndListener then records the rating.
 */
package com.jalbeza.lw.parallax_wallpaper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.Button;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

class DislikeGrowEndListener extends AnimatorListenerAdapter {
    final AndroidLauncher launcher;
    final Button dislikeButton;

    DislikeGrowEndListener(AndroidLauncher launcher, Button dislikeButton) {
        this.launcher = launcher;
        this.dislikeButton = dislikeButton;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);

        dislikeButton.animate()
                .scaleX(0.5f)
                .scaleY(0.5f)
                .alpha(0f)
                .setInterpolator(new FastOutSlowInInterpolator())
                .setDuration(500)
                .setListener(new DislikeAnimationEndListener(this));
    }
}
