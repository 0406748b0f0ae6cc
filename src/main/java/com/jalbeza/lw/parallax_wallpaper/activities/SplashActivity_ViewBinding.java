/*
 * ButterKnife view binding for SplashActivity. The one-argument constructor looks views up in the
 * window's decor view, and the view constructor sets splashScreen, failing if that view is
 * missing.
 */
package com.jalbeza.lw.parallax_wallpaper.activities;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalbeza.lw.parallax_wallpaper.R;

public class SplashActivity_ViewBinding implements Unbinder {
    private SplashActivity target;

    @UiThread
    public SplashActivity_ViewBinding(SplashActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public SplashActivity_ViewBinding(SplashActivity target, View source) {
        this.target = target;

        target.splashScreen = Utils.findRequiredViewAsType(source, R.id.splashScreen, "field 'splashScreen'", RelativeLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SplashActivity target = this.target;
        // A second unbind throws because the first unbind nulls target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.splashScreen = null;
    }
}
