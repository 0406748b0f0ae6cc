/*
 * Builds a vertically scrolling list of cross-promotion ads, all while the view is being
 * constructed. The constructor reads a premium flag from preferences and then calls initListView.
 * initListView loads the locally stored ads for the launcher location, gives each ad one row
 * holding an icon, a title and a store badge, and puts a thin separator between rows. Tapping a
 * row opens the ad's link with an ACTION_VIEW intent. The dp helpers convert sizes using the
 * screen density of the passed context.
 */
package com.jalbeza.lw.parallax_wallpaper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.tellato.android.crosspromo.AdLocations;
import com.tellato.android.crosspromo.ClickAdsRx;
import com.tellato.android.crosspromo.DownloadAdsRx;
import com.jalbeza.crosspromo.dto.LinkedAd;
import com.jalbeza.lw.parallax_wallpaper.helpers.Preferences;
import com.squareup.picasso.Picasso;

import java.util.List;

public class InitializeListViewAds extends ScrollView {
    Context context;
    boolean isPremium;

    public InitializeListViewAds(final Context context) {
        super(context);
        this.context = context;

        isPremium = Preferences.getBoolean(context, "parallax-wallpaper-premium", false);
        initListView();
    }

    private void initListView() {
        // The list comes from local storage only, so the rows show whatever ads were already saved
        // for the launcher location; an empty list gives an empty column.
        DownloadAdsRx downloadAdsRx = new DownloadAdsRx(context, AdLocations.launcher);
        final List<LinkedAd> cross = downloadAdsRx.loadLocalAds();

        // Makes the scroll view fill its parent, so a FrameLayout host shows the ads full screen.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        // The parent LinearLayout lists, in order, each ad's row, with a separator after every row
        // except the last.
        for (int i = 0; i < cross.size(); i++) {

            RelativeLayout relativeLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            relativeLayout.setLayoutParams(layoutParams);
            // Each row gets its own background colour, so the separators between rows are the only
            // gaps in the background.
            relativeLayout.setBackgroundColor(getResources().getColor(R.color.crosspromo_background));

            ImageView imageViewAppIcon = createImageViewAppIcon(cross, i);
            relativeLayout.addView(imageViewAppIcon);

            TextView textViewTitle = createTextViewTitle(cross, i);
            relativeLayout.addView(textViewTitle);

            ImageView imageViewGooglePlayIcon = createImageViewGooglePlayIcon();
            relativeLayout.addView(imageViewGooglePlayIcon);

            // The anonymous listener can only capture an effectively final variable, so the loop
            // index is copied here to keep each row's click tied to its own ad.
            final int finalI = i;
            relativeLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(cross.get(finalI).getLink()));
                    ClickAdsRx clickAdRx = new ClickAdsRx(context, cross.get(finalI));
                    context.startActivity(intent);
                }
            });

            layout.addView(relativeLayout);

            // Separators go only between rows: three ads give three rows and two lines, and a
            // single ad gives no line at all.
            if (i != cross.size() - 1) {
                View viewLine = createViewLine();

                layout.addView(viewLine);
            }

        }
        addView(layout);
    }


    @NonNull
    private View createViewLine() {
        View viewLine = new View(context);
        // The line is 1 dp tall and spans the full width, for example 2 px at density 2.0.
        RelativeLayout.LayoutParams viewLineLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(context, 1));
        viewLine.setLayoutParams(viewLineLayoutParams);
        viewLine.setBackgroundColor(getResources().getColor(R.color.crosspromo_font));
        return viewLine;
    }

    @NonNull
    private TextView createTextViewTitle(List<LinkedAd> cross, int i) {
        TextView textViewTitle = new TextView(context);
        RelativeLayout.LayoutParams paramsTextViewTitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        Typeface font = Typeface.createFromAsset(context.getAssets(), "font/RIFFICFREE-BOLD.TTF");
        textViewTitle.setLayoutParams(paramsTextViewTitle);
        // The 90 dp left padding keeps the title clear of the 80 dp app icon, and the 60 dp right
        // padding leaves room for the badge aligned to the right edge.
        textViewTitle.setPadding(dpToPx(context, 90), dpToPx(context, 10), dpToPx(context, 60), 0);
        textViewTitle.setTextColor(getResources().getColor(R.color.crosspromo_font));
        textViewTitle.setTypeface(font);
        textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        textViewTitle.setText(cross.get(i).getTitle());
        return textViewTitle;
    }

    @NonNull
    private ImageView createImageViewGooglePlayIcon() {
        ImageView imageViewgooglePlayIcon = new ImageView(context);
        RelativeLayout.LayoutParams paramsImageViewgooglePlayIcon = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pins the badge to the row's right edge, 20 dp down from the top, so it does not overlap
        // the icon placed at the left.
        paramsImageViewgooglePlayIcon.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        paramsImageViewgooglePlayIcon.setMargins(0, dpToPx(context, 20), dpToPx(context, 10), 0);
        imageViewgooglePlayIcon.setLayoutParams(paramsImageViewgooglePlayIcon);
        imageViewgooglePlayIcon.setBackgroundResource(R.drawable.gp2_icon);
        return imageViewgooglePlayIcon;
    }

    @NonNull
    private ImageView createImageViewAppIcon(List<LinkedAd> cross, int i) {
        ImageView imageViewAppIcon = new ImageView(context);
        // The icon is a fixed 80 by 80 dp square, with 5 dp of padding on the top, left and
        // bottom.
        RelativeLayout.LayoutParams paramsImageViewAppIcon = new RelativeLayout.LayoutParams(dpToPx(context, 80), dpToPx(context, 80));
        imageViewAppIcon.setLayoutParams(paramsImageViewAppIcon);
        imageViewAppIcon.setPadding(dpToPx(context, 5), dpToPx(context, 5), 0, dpToPx(context, 5));

        // Picasso fetches the image asynchronously, so the view is added to the row empty and
        // filled in once the load completes.
        Picasso.get()
                .load(cross.get(i).getImgResource())
                .into(imageViewAppIcon);
        return imageViewAppIcon;
    }

    public int dpToPx(Context context, int dp) {
        // Multiplies by the density and rounds to the nearest pixel: 80 dp at density 1.5 gives
        // 120 px, and 1 dp at 1.5 rounds to 2 px.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.round(dp * displayMetrics.density);
    }

    /**
     * The inverse of dpToPx: divides by the density and rounds, so 120 px at density 1.5 gives 80
     * dp.
     */
    public int pxToDp(Context context, int px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.round(px / displayMetrics.density);
    }
}
