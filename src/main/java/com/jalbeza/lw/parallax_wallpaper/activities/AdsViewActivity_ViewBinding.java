/*
 * Binds the ads screen's grid and empty-text views by id to the activity's fields, looking them up
 * either in the window's decor view or in a given root view, and clears them again on unbind.
 * findRequiredViewAsType fails if a view is missing or has the wrong type. unbind may run only
 * once, because a second call finds the target already cleared and throws.
 */
package com.jalbeza.lw.parallax_wallpaper.activities;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalbeza.lw.parallax_wallpaper.R;

public class AdsViewActivity_ViewBinding implements Unbinder {
    private AdsViewActivity target;

    public AdsViewActivity_ViewBinding(AdsViewActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public AdsViewActivity_ViewBinding(AdsViewActivity target, View source) {
        this.target = target;

        target.gridView = Utils.findRequiredViewAsType(source, R.id.gridView, "field 'gridView'", GridView.class);
        target.textViewEmpty = Utils.findRequiredViewAsType(source, R.id.textViewEmpty, "field 'textViewEmpty'", TextView.class);
    }

    @Override
    public void unbind() {
        AdsViewActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.gridView = null;
        target.textViewEmpty = null;
    }
}
