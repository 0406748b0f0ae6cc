/*
 * Shows three purchase buttons and a close button. Each purchase button's label combines a fixed
 * title with a price read from preferences, and a click hands its product id to the hosting
 * activity's purchase flow. The discount text is made visible only when DiscountOffer reports the
 * offer active. Closing is delegated to the listener given at construction.
 */
package com.jalbeza.lw.parallax_wallpaper.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalbeza.lw.parallax_wallpaper.R;
import com.jalbeza.lw.parallax_wallpaper.activities.BaseActivity;
import com.jalbeza.lw.parallax_wallpaper.helpers.DiscountOffer;
import com.jalbeza.lw.parallax_wallpaper.helpers.Preferences;
import com.jalbeza.lw.parallax_wallpaper.listeners.ClickListener;

/**
 * The shop overlay: month and year subscriptions and the lifetime item, with their Play prices.
 */
public class SubscriptionFragment extends Fragment {

    /**
     * Null when the fragment was built by the no-argument constructor, which is why the close
     * click checks it.
     */
    private ClickListener clickListenerClose;

    /**
     * Used when the system recreates the fragment; that path leaves no close listener.
     */
    public SubscriptionFragment() {
    }

    public SubscriptionFragment(ClickListener clickListenerClose) {
        this.clickListenerClose = clickListenerClose;
    }

    /**
     * With a stored price the label has two lines, for example "1 YEAR" then the price; with no
     * stored price only the title shows. The hosting activity must be a BaseActivity or the click
     * fails on the cast.
     */
    private void setUpOffer(View view, int buttonId, String title, String price, final String sku) {
        Button button = view.findViewById(buttonId);
        button.setText(price == null ? title : title + "\n" + price);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).initiatePurchaseFlow(sku);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription, container, false);

        setUpOffer(view, R.id.button_sub_month, "1 MONTH", Preferences.getString(getActivity(), "sub-month-price", null), "sub_30_reg");
        setUpOffer(view, R.id.button_sub_year, "1 YEAR", Preferences.getString(getActivity(), "sub-year-price", null), "sub_year_reg");
        setUpOffer(view, R.id.button_lifetime, "LIFETIME", Preferences.getString(getActivity(), Preferences.Keys.SKU_lifetime_price, null), "lifetime");

        // 30 days discount
        TextView discountText = view.findViewById(R.id.text_discount);
        if (DiscountOffer.getInstance().isOffer30Active(getActivity())) {
            discountText.setText(DiscountOffer.getInstance().getOffer30(getActivity()));
            discountText.setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.button_close_subscription).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListenerClose != null) {
                    clickListenerClose.buttonClick();
                }
            }
        });
        return view;
    }
}
