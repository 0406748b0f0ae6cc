/*
 * Binds a list of wallpapers to grid cells, one third of the screen wide, in a RecyclerView. For
 * each cell it works out whether the wallpaper is new and what access it has (premium, ad reward
 * or free), and asks Picasso to load a resized thumbnail. A placeholder coloured with the
 * wallpaper's cached dominant colour is shown while the thumbnail loads. Once the image arrives,
 * the overlay icons are set and the dominant colour is stored in preferences under the wallpaper
 * key for later binds. A tap either opens an ad link outside the app or starts the preview
 * activity with the wallpaper key and position.
 */
package com.jalbeza.lw.parallax_wallpaper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.jalbeza.lw.parallax_wallpaper.data.WallpaperData;
import com.jalbeza.lw.parallax_wallpaper.helpers.Analytics;
import com.jalbeza.lw.parallax_wallpaper.helpers.Preferences;
import com.jalbeza.lw.parallax_wallpaper.helpers.Tools;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.palette.graphics.Palette;

import java.util.ArrayList;
import java.util.Date;

public class ListAdapter extends RecyclerView.Adapter<ListViewHolder> {

    private Context mContext;
    private ArrayList<WallpaperData> wallpapers;
    /**
     * Width in pixels used to size the thumbnails; 720 is replaced by the value passed to the
     * constructor.
     */
    private int screenWidth = 720;

    public ListAdapter(Context mContext, ArrayList<WallpaperData> wallpapers, int screenWidth) {
        this.mContext = mContext;
        this.wallpapers = wallpapers;
        this.screenWidth = screenWidth;
    }

    /**
     * Gives "free" whenever premium is active. Otherwise it gives "free" only if this key was
     * unlocked individually, and in every other case it returns the original access value
     * unchanged.
     */
    private String checkIsUnlocked(String wAccess, String key) {
        String access = wAccess;

        if (!Tools.isPremiumActive(mContext)) {
            boolean isUnlocked = Preferences.getBoolean(mContext,
                                                        Preferences.Keys.UNLOCKED_IMAGE + key, false);
            if (isUnlocked)
                access = "free";
        } else {
            access = "free";
        }
        return access;
    }

    private boolean checkIsWallaperNew(long date) {
        // Whole days since the date, rounded down by integer division of milliseconds by
        // 86,400,000: 3.5 days ago gives 3. With NEW_TAG_DAYS at 7, 7 > 3 marks the item new; with
        // the default of 0, no item dated in the past is new.
        int days = (int) ((new Date().getTime() - date) / (24 * 60 * 60 * 1000));
        return Preferences.getInteger(mContext, Preferences.Keys.NEW_TAG_DAYS, 0) > days;
    }

    public int getItemCount() {
        return wallpapers.size();
    }

    /**
     * Replaces the list reference only; the adapter is not notified here, so refreshing the view
     * is left to the caller.
     */
    public void setWallpapers(ArrayList<WallpaperData> wallpapers) {
        this.wallpapers = wallpapers;
    }

    @Override
    public void onBindViewHolder(final ListViewHolder holder, final int position) {
        final boolean isWallpaperLocked = "premium".equals(wallpapers.get(position).getAccess());
        final boolean isNew = checkIsWallaperNew(wallpapers.get(position).getDate());
        final String type = wallpapers.get(position).getType();
        final String key = wallpapers.get(position).getKey();
        String access = wallpapers.get(position).getAccess();
        // Only gated items go through the unlock check, so "free" and any other value pass through
        // unchanged.
        if ("premium".equals(access) || "ad_reward".equals(access)) {
            access = checkIsUnlocked(access, wallpapers.get(position).getKey());
        }
        final String fAccess = access;

        // Holders are recycled, so every bind first clears the icons left by an earlier item and
        // shows the spinner until this thumbnail's load finishes.
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.lockIcon.setVisibility(View.GONE);
        holder.newIcon.setVisibility(View.GONE);
        holder.typeIcon.setBackground(null);

        GradientDrawable placeholder = new GradientDrawable();
        placeholder.setShape(GradientDrawable.RECTANGLE);
        // Sizes the cell to a third of the screen minus 2 px, at a 1.77 height ratio: at 720 px
        // wide, that is 238 by (int) 421.26 = 421.
        placeholder.setSize((screenWidth / 3) - 2, (int) (((screenWidth / 3f) - 2)*1.77f));
        placeholder.setColor(Color.BLACK);
        // A stored value of 0 means no colour has been cached yet, so the cell keeps the black
        // fallback.
        if (Preferences.getInteger(mContext, key, 0) != 0) {
            try {
                placeholder.setColor(Preferences.getInteger(mContext, key, 0));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        RequestCreator request = Picasso.get()
                .load(wallpapers.get(position).getTemplateThumbUrl());
        request.placeholder(placeholder);
        // Resizing to the same dimensions as the placeholder keeps the cell the same size before
        // and after the image loads.
        request.resize((screenWidth / 3) - 2, (int) (((screenWidth / 3f) - 2)*1.77f));
        request.into(holder.mImage, new Callback() {
                    @Override
                    public void onSuccess() {

                        // cache the thumbnail's dominant color as placeholder for later binds
                        if (Preferences.getInteger(mContext, key, 0) == 0) {
                            Drawable drawable = holder.mImage.getDrawable();
                            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

                            // Palette works asynchronously, so the colour is saved after this
                            // callback returns and only affects later binds. A missing dominant
                            // swatch leaves nothing stored, and extraction is tried again on the
                            // next load.
                            Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                                @Override
                                public void onGenerated(Palette palette) {
                                    Palette.Swatch swatch = palette.getDominantSwatch();
                                    if (swatch == null) return;
                                    Preferences.putInteger(mContext, key, swatch.getRgb());
                                }
                            });
                        }

                        // This only sets a first visibility; the access switch below decides the
                        // final lock icon for "ad_reward", "premium" and "free".
                        if (isWallpaperLocked) {
                            holder.lockIcon.setVisibility(View.VISIBLE);
                        } else {
                            holder.lockIcon.setVisibility(View.GONE);
                        }

                        if (isNew) {
                            holder.newIcon.setBackground(AppCompatResources.getDrawable(mContext,
                                                             R.drawable.ic_new_02));
                            holder.newIcon.setVisibility(View.VISIBLE);
                        } else {
                            holder.newIcon.setVisibility(View.GONE);
                        }

                        // fAccess already reflects unlocks and premium status, so an unlocked
                        // premium item arrives here as "free" and shows no lock.
                        switch (fAccess) {
                            case "ad_reward":
                                holder.lockIcon.setBackground(AppCompatResources.getDrawable(mContext,
                                                                  R.drawable.ic_adreward));
                                holder.lockIcon.setVisibility(View.VISIBLE);
                                break;
                            case "premium":
                                holder.lockIcon.setBackground(AppCompatResources.getDrawable(mContext,
                                                                  R.drawable.ic_premium));
                                holder.lockIcon.setVisibility(View.VISIBLE);
                                break;
                            case "free":
                                holder.lockIcon.setVisibility(View.GONE);
                                break;
                        }

                        switch (type) {
                            case "static":
                                holder.typeIcon.setBackground(AppCompatResources.getDrawable(mContext,
                                                                  R.drawable.ic_orion_camera_button));
                                break;
                            case "video":
                                holder.typeIcon.setBackground(AppCompatResources.getDrawable(mContext,
                                                                  R.drawable.ic_orion_play));
                                break;
                            case "parallax":
                                holder.typeIcon.setBackground(AppCompatResources.getDrawable(mContext,
                                                                  R.drawable.ic_orion_stack));
                                break;
                            case "cmAD":
                                holder.typeIcon.setBackground(AppCompatResources.getDrawable(mContext,
                                                                  R.drawable.ic_click_ad));
                                break;
                        }

                        // The spinner is hidden only after every overlay is set, so the icons
                        // appear together with the image.
                        holder.progressBar.setVisibility(View.GONE);

                    }

                    @Override
                    public void onError(Exception e) {
                        // A failed load hides the spinner but leaves the placeholder and no
                        // overlay icons.
                        holder.progressBar.setVisibility(View.GONE);
                    }
                });

        holder.mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Ad cells open the first layer URL with ACTION_VIEW. Any failure, such as having
                // no activity to handle the link, is recorded in Crashlytics rather than crashing
                // the list.
                if ("cmAD".equals(type)) {

                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                              Uri.parse(wallpapers.get(position).getLayersUrl()[0]));
                        mContext.startActivity(intent);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    String key = wallpapers.get(position).getTemplateThumbUrl();
                    // The preview key is the last path segment of the thumbnail URL, for example
                    // ".../walls/abc.jpg" gives "abc.jpg"; a URL with no slash is used whole.
                    String wallpaperKey = key.substring(key.lastIndexOf("/") + 1);
                    Analytics.logWallpaperPreview(mContext, wallpaperKey);
                    // Counts previews across sessions in preferences, adding one per tap on a
                    // non-ad cell.
                    Preferences.putInteger(mContext, "wallpaper_preview_counter", Preferences.getInteger(mContext, "wallpaper_preview_counter", 0) + 1);
                    Intent intent = new Intent(mContext, AndroidLauncher.class);
                    // The activity receives both the wallpaper key and the list position of the
                    // tapped cell.
                    intent.putExtra("key", wallpapers.get(position).getKey());
                    intent.putExtra("index", position);
                    mContext.startActivity(intent);
                }

            }
        });
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view,
                                                                  parent, false);
        return new ListViewHolder(itemView);

    }

}
