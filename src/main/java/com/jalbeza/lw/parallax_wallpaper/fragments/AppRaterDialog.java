/*
 * Shows a rating dialog in which five star buttons set the stars field and switch the dialog
 * between two modes: feedback for one to three stars, where the text box is shown and the button
 * reads "Send feedback", and rating for four or five, where the box is hidden and the button reads
 * "Rate". The rate button then either opens this package's store page and logs the rating, or logs
 * the rating with the typed feedback, and dismisses. Each logging call, the drawables and the
 * store intent use the context stored in onAttach, so they work only while the fragment is
 * attached.
 */
package com.jalbeza.lw.parallax_wallpaper.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.tellato.apprater.AppRater;
import com.jalbeza.lw.parallax_wallpaper.R;

import androidx.appcompat.content.res.AppCompatResources;

public class AppRaterDialog extends DialogFragment {
    private Context context;
    /**
     * Current rating, 0 until a star is tapped; the rate button treats 0 like any rating of 3 or
     * below.
     */
    private int stars;

    public static AppRaterDialog newInstance() {
        return new AppRaterDialog();
    }

    /**
     * Called once per star, so each button gets its own drawable whose state follows that button
     * alone.
     */
    public StateListDrawable getStateListDrawable() {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, AppCompatResources.getDrawable(this.context, R.drawable.ic_star_black_24dp));
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, AppCompatResources.getDrawable(this.context, R.drawable.ic_star_black_24dp));
        // States are matched in the order added and the empty set matches anything, so it must
        // come last: selected or pressed shows the filled star, any other state the outlined one.
        stateListDrawable.addState(new int[0], AppCompatResources.getDrawable(this.context, R.drawable.ic_star_border_black_24dp));
        return stateListDrawable;
    }

    /**
     * Used only for ratings of 3 or fewer, and logs the rating before the feedback text.
     */
    public void onAppRaterFeedback(String feedback) {
        AppRater.logRaterRate(this.context, this.stars);
        AppRater.logRaterFeedback(this.context, feedback);
    }

    public void onAppRaterRate() {
        AppRater.logRaterRate(this.context, this.stars);
    }

    public void onAppRaterShow() {
        AppRater.logRaterShow(this.context);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setStyle(STYLE_NO_TITLE, R.style.AppRaterDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The minimum width is set to the full screen width so the dialog is not shrunk to its
        // content; getContext() must be an Activity for the cast to hold.
        View view = layoutInflater.inflate(R.layout.apprater_dialog, viewGroup);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setMinimumWidth(displayMetrics.widthPixels);
        return view;
    }

    public void onRateEvent() {
        try {
            // If no installed app handles the market URI, the exception is caught and nothing
            // opens, but the caller still logs the rating and dismisses.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            // no app store on this device: nothing to open
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Logs a show each time the view is created, including when it is recreated.
        onAppRaterShow();
        getDialog().setTitle("Rate Us");
        final Button star1 = view.findViewById(R.id.button_rate1);
        star1.setBackground(getStateListDrawable());
        final Button star2 = view.findViewById(R.id.button_rate2);
        star2.setBackground(getStateListDrawable());
        final Button star3 = view.findViewById(R.id.button_rate3);
        star3.setBackground(getStateListDrawable());
        final Button star4 = view.findViewById(R.id.button_rate4);
        star4.setBackground(getStateListDrawable());
        final Button star5 = view.findViewById(R.id.button_rate5);
        star5.setBackground(getStateListDrawable());
        final EditText editText = view.findViewById(R.id.edit_text);
        final Button rateButton = view.findViewById(R.id.rate_button);
        view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                AppRaterDialog.this.dismiss();
            }
        });
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // Above 3 stars the store is opened; otherwise the dialog closes only with
                // non-empty feedback, so for example 3 stars and an empty box leaves it open and
                // logs nothing.
                if (AppRaterDialog.this.stars > 3) {
                    AppRaterDialog.this.onRateEvent();
                    AppRaterDialog.this.onAppRaterRate();
                    AppRaterDialog.this.dismiss();
                } else if (!editText.getText().toString().isEmpty()) {
                    AppRaterDialog.this.onAppRaterFeedback(editText.getText().toString());
                    AppRaterDialog.this.dismiss();
                }
            }
        });
        // Each star handler selects itself and every lower star and clears the higher ones, so
        // tapping star 3 fills stars 1 to 3; stars 1 to 3 also show and focus the feedback box.
        star1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                star1.setSelected(true);
                star2.setSelected(false);
                star3.setSelected(false);
                star4.setSelected(false);
                star5.setSelected(false);
                rateButton.setText("Send feedback");
                editText.setVisibility(View.VISIBLE);
                editText.requestFocus();
                AppRaterDialog.this.stars = 1;
            }
        });
        star2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                star1.setSelected(true);
                star2.setSelected(true);
                star3.setSelected(false);
                star4.setSelected(false);
                star5.setSelected(false);
                rateButton.setText("Send feedback");
                editText.setVisibility(View.VISIBLE);
                editText.requestFocus();
                AppRaterDialog.this.stars = 2;
            }
        });
        star3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                star1.setSelected(true);
                star2.setSelected(true);
                star3.setSelected(true);
                star4.setSelected(false);
                star5.setSelected(false);
                rateButton.setText("Send feedback");
                editText.setVisibility(View.VISIBLE);
                editText.requestFocus();
                AppRaterDialog.this.stars = 3;
            }
        });
        // INVISIBLE keeps the box's space in the layout; text typed earlier stays in it but is not
        // read, because the branch for more than 3 stars ignores it.
        star4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                star1.setSelected(true);
                star2.setSelected(true);
                star3.setSelected(true);
                star4.setSelected(true);
                star5.setSelected(false);
                rateButton.setText("Rate");
                editText.setVisibility(View.INVISIBLE);
                AppRaterDialog.this.stars = 4;
            }
        });
        star5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                star1.setSelected(true);
                star2.setSelected(true);
                star3.setSelected(true);
                star4.setSelected(true);
                star5.setSelected(true);
                rateButton.setText("Rate");
                editText.setVisibility(View.INVISIBLE);
                AppRaterDialog.this.stars = 5;
            }
        });
    }
}
