package com.jalbeza.lw.parallax_wallpaper;

import android.view.animation.Interpolator;

/**
 * Decelerating curve for the rate buttons' scale up: a quick pop that settles at the end
 * value, before the next animation shrinks them.
 */
public class ScaleInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        return 1f - (1f - input) * (1f - input);
    }
}
