/*
 * A legacy android.preference row for one LinkedAd, using the crosspromo_ad_item layout unless
 * setAdLayout replaces it. Binding fills the row through AdAdapter.bindAd and then tells an
 * optional view listener. A click goes first to an optional click listener. Either listener may
 * stay null.
 */
package com.tellato.android.crosspromo.components;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.view.View;

import com.tellato.android.cm_libs.R;
import com.tellato.android.common.tools.CMLog;
import com.tellato.android.crosspromo.AdAdapter;
import com.tellato.android.crosspromo.ClickAdsRx;
import com.tellato.android.crosspromo.OnCrossClickListener;
import com.tellato.android.crosspromo.OnCrossViewListener;
import com.jalbeza.crosspromo.dto.LinkedAd;

// A preference row for one cross-promo ad: a click opens its link and posts the click.
public class CrossLinkPreference extends Preference {

    private final LinkedAd ad;
    private OnCrossClickListener onCrossClickListener = null;
    private OnCrossViewListener onCrossViewListener = null;

    public CrossLinkPreference(Context context, LinkedAd ad) {
        super(context);
        this.ad = ad;
        setLayoutResource(R.layout.crosspromo_ad_item);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        AdAdapter.bindAd(view, ad, null);

        // This runs on every bind, so the view listener can fire more than once for the same ad as
        // the list rebinds rows.
        if (onCrossViewListener != null) {
            onCrossViewListener.onItemView(ad);
        }
    }

    @Override
    protected void onClick() {
        try {
            // The listener runs before the link is opened, so it is notified even when
            // startActivity then throws.
            if (onCrossClickListener != null) {
                onCrossClickListener.onItemClick(ad);
            }

            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getLink())));

            // Reached only if startActivity succeeded; a failure skips the click post and is only
            // logged.
            new ClickAdsRx(getContext(), ad);
        } catch (Exception e) {
            CMLog.e("CrossPromo", "Failed to launch cross promo", e);
        }
    }

    public void setOnCrossClickListener(OnCrossClickListener onCrossClickListener) {
        this.onCrossClickListener = onCrossClickListener;
    }

    public void setOnCrossViewListener(OnCrossViewListener onCrossViewListener) {
        this.onCrossViewListener = onCrossViewListener;
    }

    /**
     * A null layout leaves the current layout unchanged.
     */
    public void setAdLayout(Integer adLayout) {
        if (adLayout != null) {
            setLayoutResource(adLayout);
        }
    }
}
