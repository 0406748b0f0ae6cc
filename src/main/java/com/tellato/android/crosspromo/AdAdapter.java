/*
 * Adapts a list of LinkedAd items to list rows, inflating either a layout set by the caller or the
 * default one. Each row is filled through the static bindAd, which other code can also call for a
 * single view. Each time a row is bound, the optional view listener is told about its ad.
 */
package com.tellato.android.crosspromo;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellato.android.cm_libs.R;
import com.jalbeza.crosspromo.dto.LinkedAd;
import com.squareup.picasso.Picasso;

import java.util.List;

// List rows of the cross-promo ads: icon and title. Clicks come through the list's item click.
public class AdAdapter extends BaseAdapter {

    private final Context context;
    private final List<LinkedAd> ads;
    private OnCrossClickListener onCrossClickListener = null;
    private OnCrossViewListener onCrossViewListener = null;
    private Typeface typeFace = null;
    private Integer adLayout = null;

    public AdAdapter(Context context, List<LinkedAd> ads) {
        this.context = context;
        this.ads = ads;
    }

    @Override
    public int getCount() {
        return ads.size();
    }

    @Override
    public LinkedAd getItem(int position) {
        return ads.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is only inflated when no recycled row is offered, so a layout set after rows
            // exist applies just to newly inflated rows.
            convertView = LayoutInflater.from(context).inflate(adLayout != null ? adLayout : R.layout.crosspromo_ad_item, parent, false);
        }

        final LinkedAd ad = getItem(position);
        bindAd(convertView, ad, typeFace);

        // Runs on every getView call, including re-binds while scrolling, so one ad can be
        // reported more than once.
        if (onCrossViewListener != null) {
            onCrossViewListener.onItemView(ad);
        }
        return convertView;
    }

    // Fills a row (R.layout.crosspromo_ad_item or a layout with the same ids) with the ad.
    public static void bindAd(View view, LinkedAd ad, Typeface typeFace) {
        final ImageView icon = view.findViewById(R.id.crosspromo_icon);
        final TextView title = view.findViewById(R.id.crosspromo_title);

        title.setText(ad.getTitle());
        if (typeFace != null) {
            title.setTypeface(typeFace);
        }

        // Cancelling the pending load and clearing the drawable stops a recycled row from showing
        // the previous ad's icon, or having that icon arrive late over this one.
        Picasso.get().cancelRequest(icon);
        icon.setImageDrawable(null);
        // A loadable image takes precedence over a resource id; with neither, the icon stays
        // empty.
        if (ad.getImgResource() != null) {
            Picasso.get().load(ad.getImgResource()).into(icon);
        } else if (ad.getResource() != null) {
            icon.setImageResource(ad.getResource());
        }
    }

    public void setOnCrossClickListener(OnCrossClickListener onCrossClickListener) {
        this.onCrossClickListener = onCrossClickListener;
    }

    public void setOnCrossViewListener(OnCrossViewListener onCrossViewListener) {
        this.onCrossViewListener = onCrossViewListener;
    }

    public void setTypeFace(Typeface typeFace) {
        this.typeFace = typeFace;
    }

    public void setAdLayout(Integer adLayout) {
        this.adLayout = adLayout;
    }
}
