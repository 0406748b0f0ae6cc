/*
 * Second stage of the like animation, mirroring the dislike one: when the button's first animation
 * ends, it shrinks to half scale and fades fully out over 500 ms on a fast-out, slow-in curve, and
 * LikeAnimationEndListener then records and submits the rating.
 */
package com.jalbeza.lw.parallax_wallpaper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.Button;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

class LikeGrowEndListener extends AnimatorListenerAdapter {
    final AndroidLauncher launcher;
    final Button likeButton;

    LikeGrowEndListener(AndroidLauncher launcher, Button likeButton) {
        this.launcher = launcher;
        this.likeButton = likeButton;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        likeButton.animate()
                .scaleX(0.5f)
                .scaleY(0.5f)
                .alpha(0f)
                .setInterpolator(new FastOutSlowInInterpolator())
                .setDuration(500)
                .setListener(new LikeAnimationEndListener(this));
    }
}
