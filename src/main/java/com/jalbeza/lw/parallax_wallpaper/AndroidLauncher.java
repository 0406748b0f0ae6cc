/*
 * Shows the preview screen for one wallpaper. onCreate works out which wallpaper to show from the
 * launch intent and checks that every layer file is on external storage, downloading any missing
 * ones through an AsyncTask with a progress bar. It then shows either a static image or a libGDX
 * fragment that renders the layers. initUI then wires the favorite, like/dislike, back and
 * set-wallpaper controls, and shows an ad banner or a payment fragment depending on the
 * wallpaper's access. Setting the wallpaper saves the WallpaperData as JSON in preferences and
 * opens the system live-wallpaper screen; the fields index, key and wallpaperType must be set
 * before the methods that read them run.
 */
package com.jalbeza.lw.parallax_wallpaper;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.badlogic.gdx.utils.Json;
import com.blankj.utilcode.util.FileUtils;
import com.tellato.android.common.tools.CMLog;
import com.tellato.android.common.tools.CMTools;
import com.jalbeza.lw.parallax_wallpaper.activities.BaseActivity;
import com.jalbeza.lw.parallax_wallpaper.data.WallpaperData;
import com.jalbeza.lw.parallax_wallpaper.data.Wallpapers;
import com.jalbeza.lw.parallax_wallpaper.events.EventPictureRewardClicked;
import com.jalbeza.lw.parallax_wallpaper.fragments.PaymentFragment;
import com.jalbeza.lw.parallax_wallpaper.helpers.Analytics;
import com.jalbeza.lw.parallax_wallpaper.helpers.Preferences;
import com.jalbeza.lw.parallax_wallpaper.helpers.Tools;
import com.jalbeza.lw.parallax_wallpaper.listeners.ClickListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import jp.wasabeef.picasso.transformations.BlurTransformation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AndroidLauncher extends BaseActivity implements AndroidFragmentApplication.Callbacks, AndroidEventListener {

    /**
     * Both progress bars and their labels are toggled only through showProgressBar and
     * showDownloadProgressBar, which hide them once the activity is finishing.
     */
    private ProgressBar progressBar, progressBarDownload;
    private TextView progressBarText, progressBarDownloadText;
    private ImageView blurredImage, imageViewStaticWallpaper;
    private FrameLayout frameLayout, fragmentPremium;

    /**
     * Kept so that onDestroy can cancel a running download and so that the download loop can check
     * isCancelled on the same task.
     */
    private DownloadFile downloadFile;
    /**
     * Position of the shown wallpaper in the Wallpapers list. It defaults to 0 and is overwritten
     * in onCreate from the intent extra and the key lookup.
     */
    int index = 0;
    /**
     * Wallpaper key taken from the intent. checkIsUnlocked appends it to the UNLOCKED_IMAGE
     * preference key.
     */
    String key = null;
    private RelativeLayout bannerContainer;
    private Button buttonSetWallpaper;
    private String wallpaperPath;
    /**
     * Set by loadWallpaper. setWallpaper reads it to choose between the video and the parallax
     * wallpaper service.
     */
    private String wallpaperType;

    private AlertDialog xiaomiAlertDialog;
    /**
     * Request code passed to startActivityForResult in setWallpaper. onActivityResult matches it
     * before deciding to show the battery dialog.
     */
    private final int REQUEST_CODE_LIVE_WALLPAPER = 146;

    private FirebaseFunctions mFunctions;

    /**
     * Gets the callable-functions client at construction, so rateContent can use it at any point
     * in the activity's life.
     */
    public AndroidLauncher() {
        mFunctions = FirebaseFunctions.getInstance();
    }

    /**
     * Called from onResume, so it re-checks access each time the screen returns, for example after
     * a purchase or reward. If premium is active or this key's unlocked flag is stored, it removes
     * the payment fragment, loads the banner and reveals the set-wallpaper button.
     */
    private void checkIsUnlocked() {

        if (Tools.isPremiumActive(this) || (Preferences.getBoolean(this, Preferences.Keys.UNLOCKED_IMAGE + key, false))) {
            FragmentManager fm = getSupportFragmentManager();
            PaymentFragment paymentFragment = (PaymentFragment) fm.findFragmentById(R.id.fragment_premium_container);
            if (paymentFragment != null) {
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.remove(paymentFragment);
                fragmentTransaction.commit();
            }
            loadBanner();
            // The button is assigned only in initUI, which may run later, after a download
            // finishes. onResume can reach this first, so the field may still be null.
            if (this.buttonSetWallpaper != null)
                buttonSetWallpaper.setVisibility(View.VISIBLE);
        }
    }

    private boolean fileExists(File file) {
        return FileUtils.isFileExists(file);
    }

    /**
     * Runs only once the layer files exist, either directly from onCreate or from the download
     * success callback. It assigns buttonSetWallpaper and bannerContainer, so the methods that
     * touch them before this point must allow for null.
     */
    private void initUI(final WallpaperData wallpaperData) {

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.setTitle(null);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        buttonSetWallpaper = findViewById(R.id.buttonSetWallpaper);
        bannerContainer = findViewById(R.id.bannerContainer);

        // A wallpaper counts as open when premium is active, or when its access string is "free"
        // or empty. Any other access value puts the payment fragment in front and hides the set
        // button and the banner.
        if (Tools.isPremiumActive(this)
                ||
                "free".equals(Wallpapers.getInstance().getWallpapers(this).get(index).getAccess())
                ||
                Wallpapers.getInstance().getWallpapers(this).get(index).getAccess().isEmpty()) {
            FragmentManager fm = getSupportFragmentManager();
            PaymentFragment paymentFragment = (PaymentFragment) fm.findFragmentById(R.id.fragment_premium_container);
            if (paymentFragment != null) {
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.remove(paymentFragment);
                fragmentTransaction.commit();
            }
            loadBanner();
            buttonSetWallpaper.setVisibility(View.VISIBLE);
        }
        else{
            // create premium fragment if needed
            Bundle bundle = new Bundle();
            bundle.putString("scene", "preview");
            bundle.putString("access", Wallpapers.getInstance().getWallpapers(this).get(index).getAccess());
            bundle.putString("key", Wallpapers.getInstance().getWallpapers(this).get(index).getKey());
            FragmentManager fragmentManager = getSupportFragmentManager();

            // The payment fragment calls these two listeners to hide and show the action bar
            // around its own UI.
            ClickListener hideButtonClickListener = new ClickListener() {
                @Override
                public void buttonClick() {
                    getSupportActionBar().hide();
                }
            };
            ClickListener showButtonClickListener = new ClickListener() {
                @Override
                public void buttonClick() {
                    getSupportActionBar().show();
                }
            };

            Fragment fragment = new PaymentFragment(hideButtonClickListener, showButtonClickListener);
            fragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_premium_container, fragment);
            // Commits while allowing state loss, because initUI can run from a download callback
            // after the activity state has been saved.
            fragmentTransaction.commitAllowingStateLoss();
            //Hide set wallpaper buttons
            buttonSetWallpaper.setVisibility(View.GONE);
            bannerContainer.setVisibility(View.INVISIBLE);
        }

        //Back button
        final Button backButton = findViewById(R.id.back_button);
        // onBackPressed runs from the animation's end callback, so the scale animation finishes
        // before the screen closes.
        final Animation scaleAnim = AnimationUtils.loadAnimation(this, R.anim.scale_anim);
        scaleAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                onBackPressed();
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        backButton.setBackground(AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black_24dp));
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                backButton.startAnimation(scaleAnim);
            }
        });

        //Favorite button
        final Animation scaleAnimFavorite = AnimationUtils.loadAnimation(this, R.anim.scale_anim);
        final Button favoriteButton = findViewById(R.id.favorite_button);
        // Both button drawables come from getStateListDrawable, so the filled icon appears while
        // the button is selected or pressed.
        favoriteButton.setBackground(getStateListDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_star_border_black_24dp), AppCompatResources.getDrawable(this, R.drawable.ic_star_black_24dp)));
        if (Wallpapers.getInstance().getWallpapers(this).get(index).isFavorite())
            favoriteButton.setSelected(true);

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Selection is toggled first, and the new state is then written both to the
                // in-memory WallpaperData and to the FAVORITE_IMAGE preference for this key. The
                // flag therefore survives restarts and is read back at the check above.
                favoriteButton.setSelected(!favoriteButton.isSelected());
                favoriteButton.startAnimation(scaleAnimFavorite);

                if (favoriteButton.isSelected()) {
                    Wallpapers.getInstance().getWallpapers(AndroidLauncher.this).get(index).setFavorite(true);
                    Preferences.putBoolean(AndroidLauncher.this, Preferences.Keys.FAVORITE_IMAGE + Wallpapers.getInstance().getWallpapers(AndroidLauncher.this).get(index).getKey(), true);
                } else {
                    Wallpapers.getInstance().getWallpapers(AndroidLauncher.this).get(index).setFavorite(false);
                    Preferences.putBoolean(AndroidLauncher.this, Preferences.Keys.FAVORITE_IMAGE + Wallpapers.getInstance().getWallpapers(AndroidLauncher.this).get(index).getKey(), false);
                }
            }
        });

        //Rate button
        final Button likeButton = findViewById(R.id.button_like);
        likeButton.setBackground(getStateListDrawable(AppCompatResources.getDrawable(this, R.drawable.heart_icon), AppCompatResources.getDrawable(this, R.drawable.heart_icon_pressed)));
        final Button dislikeButton = findViewById(R.id.button_dislike);
        dislikeButton.setBackground(getStateListDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_thumb_down_black_24dp), AppCompatResources.getDrawable(this, R.drawable.ic_thumb_down_blue_24dp)));
        // A stored RATE_IMAGE flag for this key means the wallpaper was already rated, so both
        // rating buttons stay hidden from the start.
        boolean rateImage = Preferences.getBoolean(this, Preferences.Keys.RATE_IMAGE + Wallpapers.getInstance().getWallpapers(this).get(index).getKey(), false);
        if (rateImage) {
            likeButton.setVisibility(View.GONE);
            dislikeButton.setVisibility(View.GONE);
        }
        likeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The grow animation and its end listener run only when the button becomes
                // selected. Deselecting does nothing more, and the other rating button is hidden
                // so only one choice remains on screen.
                likeButton.setSelected(!likeButton.isSelected());
                if (likeButton.isSelected()) {
                    likeButton.animate().scaleX(1.3F).scaleY(1.3F).setInterpolator(new LinearOutSlowInInterpolator()).setDuration(300).setListener(
                            new LikeGrowEndListener(AndroidLauncher.this, likeButton)
                    );
                    dislikeButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        dislikeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dislikeButton.setSelected(!dislikeButton.isSelected());
                if (dislikeButton.isSelected()) {

                    dislikeButton.animate().scaleX(1.3F).scaleY(1.3F).setInterpolator(new LinearOutSlowInInterpolator()).setDuration(300).setListener(
                            new DislikeGrowEndListener(AndroidLauncher.this, dislikeButton)
                    );
                    likeButton.setVisibility(View.INVISIBLE);
                }
            }
        });


        buttonSetWallpaper.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The WallpaperData is serialized with libGDX Json and stored together with the
                // change flag before setWallpaper opens the system screen, so the preferences
                // already hold the choice when the picker appears.
                String wallpaperJson = new Json().toJson(wallpaperData, WallpaperData.class);
                Preferences.putString(AndroidLauncher.this, Preferences.Keys.CURRENT_WALLPAPER, wallpaperJson);
                Preferences.putBoolean(AndroidLauncher.this, "wallpaper_change", true);

                setWallpaper();
            }
        });

    }

    /**
     * Builds the battery-settings dialog only when the device manufacturer matches the checked
     * name. onActivityResult shows it under the same manufacturer check, so the dialog exists
     * whenever it is shown.
     */
    private void initXiaomiAlertDialog() {
        //Xiaomi dialog settings
        if (Build.MANUFACTURER.equalsIgnoreCase("XIAOMI")) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            LayoutInflater inflater = getLayoutInflater();
            View promptsView = inflater.inflate(R.layout.xiaomi_dialog, null);
            final CheckBox checkbox = promptsView.findViewById(R.id.checkBox);

            builder.setTitle("Xiaomi device notice");
            String message = "To get full experience on Xiaomi devices, you need to follow these steps:"
                    + "\n\n 1. Enter Battery saver options"
                    + "\n 2. Select No restriction";
            builder.setMessage(message);

            builder.setView(promptsView);

            builder.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens this app's system details page, built from a package: URI with
                            // the app's own package name, so the user can change its battery
                            // restriction.
                            Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(settingsIntent);
                            dialog.dismiss();
                        }
                    }
            );
            builder.setNegativeButton(
                    "Already done",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );

            // The checkbox stores the inverse of its checked state under show_xiaomi_dialog.
            // Checking it writes false, which onActivityResult reads to skip the dialog from then
            // on.
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (buttonView.isChecked())
                        Preferences.putBoolean(AndroidLauncher.this, "show_xiaomi_dialog", false);
                    else
                        Preferences.putBoolean(AndroidLauncher.this, "show_xiaomi_dialog", true);
                }
            });
            xiaomiAlertDialog = builder.create();
        }
    }

    /**
     * Static wallpapers load only the first layer file into an ImageView and hide the preview
     * immediately. Every other type gets a new GameFragment, given all layer paths and the type.
     * The fields read by setWallpaper are updated in both cases.
     */
    private void loadWallpaper(WallpaperData wallpaperData) {

        if ("static".equals(wallpaperData.getType())) {
            // The layer path is appended directly to the app's external files directory, so stored
            // paths are expected to begin with a separator.
            Uri uri = Uri.fromFile(new File(getExternalFilesDir(null) + wallpaperData.getLayersPaths()[0]));
            Picasso.get().load(uri).into(imageViewStaticWallpaper);
            frameLayout.setVisibility(View.GONE);
            imageViewStaticWallpaper.setVisibility(View.VISIBLE);
            showProgressBar(false, "");
            hidePreview();
        } else {
            final GameFragment libgdxFragment = new GameFragment();

            // A background thread waits 500 ms and then adds the fragment, allowing state loss. If
            // the sleep is interrupted, it restores the interrupt flag, posts an EventException
            // and still adds the fragment.
            new Thread(new Runnable() {
                public void run() {

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                        EventBus.getDefault().post(new EventException(e));
                    }

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                    transaction.add(R.id.content_framelayout, libgdxFragment /* fragment instance */);
                    transaction.commitAllowingStateLoss();
                }
            }).start();

            // These run on the calling thread straight after the thread starts, so the images and
            // type are normally set before the delayed transaction attaches the fragment.
            libgdxFragment.setImages(wallpaperData.getLayersPaths());
            libgdxFragment.setWallpaperType(wallpaperData.getType());

        }
        wallpaperType = wallpaperData.getType();
        wallpaperPath = wallpaperData.getLayersPaths()[0];
    }

    /**
     * Calls the rateWallpaper callable function with the package name and the wallpaper key. Dots
     * in the package name become underscores, so "a.b.c" is sent as "a_b_c". The returned Task
     * holds the response data cast to a map.
     */
    final Task<Map> rateContent(String key) {

        // Create the arguments to the callable function.
        Map<String, String> data = new HashMap<>();
        data.put("packageName", getApplicationContext().getPackageName().replaceAll("\\.", "_"));
        data.put("key", key);

        return mFunctions
                .getHttpsCallable("rateWallpaper")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, Map>() {
                    @Override
                    public Map then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        HashMap<String, Map> result = (HashMap<String, Map>) task.getResult().getData();
                        CMLog.d("mFunctions", "Result: " + result);
                        return result;
                    }
                });
    }

    /**
     * Returns true only if every layer path of the wallpaper at this index exists under the
     * external files directory. A wallpaper with no layer paths counts as downloaded.
     */
    private boolean wallpaperFilesDownloaded(int index) {
        for (String layersPath : Wallpapers.getInstance().getWallpapers(this).get(index).getLayersPaths()) {
            if (!fileExists(new File(getExternalFilesDir(null) + layersPath)))
                return false;
        }
        return true;
    }

    /**
     * Downloads each link in order on a background thread and reports progress for the current
     * file. It ends by telling the listener about success or failure on the UI thread. Of the
     * result codes, only DOWNLOAD_SUCCESS and DOWNLOAD_FAILED are returned here.
     */
    private class DownloadFile extends AsyncTask<String, Integer, Integer> {
        public static final int DOWNLOAD_SUCCESS = 1;
        public static final int DOWNLOAD_FAILED = 2;
        public static final int DOWNLOAD_PAUSED = 3;
        public static final int DOWNLOAD_CANCELED = 4;

        private DownloadListener downloadListener;
        private List<String> links;

        public DownloadFile(List<String> links, DownloadListener downloadListener) {
            this.links = links;
            this.downloadListener = downloadListener;
        }

        @Override
        protected void onPreExecute() {
            showDownloadProgressBar(true, "Downloading...");
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... strings) {
            int count;

            // At least 60 MB of external storage must be free. The toast and the failure callback
            // are posted to the UI thread because doInBackground runs off it.
            if (megabytesAvailable() < 60) {
                runOnUiThread(() -> {
                    Toast.makeText(AndroidLauncher.this, "Too low space on external memory", Toast.LENGTH_LONG).show();
                    downloadListener.downloadEndedFalse();
                });
                return DOWNLOAD_FAILED;
            }

            // the first failing link stops the remaining downloads
            try {
                for (String pathName : links) {
                    // Null or empty links are skipped, so an array with gaps still downloads the
                    // remaining layers.
                    if (pathName == null || pathName.isEmpty())
                        continue;

                    URL url = new URL(pathName);
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    // this will be useful so that you can show a typical 0-100% progress bar
                    int fileLength = connection.getContentLength();

                    // The file takes its name from the last URL segment, saved under a hidden
                    // .downloaded folder. For example, ".../layers/sky.png" becomes
                    // ".downloaded/sky.png".
                    String[] parts = pathName.split("/");
                    FileUtils.createOrExistsDir(getExternalFilesDir(null).getPath() + "/.downloaded/");
                    // download the file
                    InputStream input = new BufferedInputStream(url.openStream());
                    try {
                        // written under a temporary name, the layer's own name given only to a whole file
                        File file = new File(getExternalFilesDir(null).getPath() + "/.downloaded/" + parts[parts.length - 1]);
                        File part = new File(file.getPath() + ".part");
                        OutputStream output = new FileOutputStream(part);

                        try {
                            byte data[] = new byte[1024];
                            long total = 0;

                            // Reads in 1 KB chunks. Progress is total*100/fileLength, so 512000 of
                            // 1024000 bytes publishes 50. The second progress value, the link's
                            // index, is ignored by onProgressUpdate.
                            while ((count = input.read(data)) != -1) {

                                // A cancel from onDestroy breaks the loop with count not yet at
                                // -1, so the part file is never renamed.
                                if (downloadFile.isCancelled())
                                    break;

                                total += count;
                                // publishing the progress
                                if (fileLength > 0)
                                    publishProgress((int) (total * 100 / fileLength), links.indexOf(pathName));
                                output.write(data, 0, count);
                            }
                            output.flush();
                        } finally {
                            output.close();
                        }
                        // Only a read that reached end of stream renames the .part file to its
                        // final name. A partial file therefore never looks complete.
                        if (count == -1)
                            part.renameTo(file);
                    } finally {
                        input.close();
                    }
                }
            } catch (Exception e) {
                EventBus.getDefault().post(new EventException(e));
                Log.e("Prallax wallpaper", "message: " + e.getMessage());
                return DOWNLOAD_FAILED;
            }
            return DOWNLOAD_SUCCESS;

        }

        /**
         * AsyncTask skips this callback for a cancelled task, so a download cancelled in onDestroy
         * triggers neither listener callback.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            showDownloadProgressBar(false, "");
            // The general progress bar replaces the download bar here. On the static path,
            // loadWallpaper hides it again.
            showProgressBar(true, "");

            if (DOWNLOAD_SUCCESS == result) {
                downloadListener.downloadEndedSuccess();
            } else if (DOWNLOAD_FAILED == result) {
                downloadListener.downloadEndedFalse();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Only the first value, the percent for the current file, is shown, so the bar
            // restarts from zero for each layer.
            progressBarDownload.setProgress(values[0]);
            showDownloadProgressBar(true, "Downloading...");
        }
    }

    /**
     * When the network is unavailable, the listener gets downloadEndedFalse at once and no task is
     * created. Otherwise the links are copied into a list and the task is started and kept in
     * downloadFile.
     */
    public void downloadWallpapers(String[] links, DownloadListener downloadListener) {//download background layers and check if sdcard has enough memory

        if (CMTools.isNetAvailable(this)) {
            List<String> array = new ArrayList<>();
            array.addAll(Arrays.asList(links));
            downloadFile = new DownloadFile(array, downloadListener);
            downloadFile.execute();
        } else {
            downloadListener.downloadEndedFalse();
        }
    }

    /**
     * StateListDrawable uses the first state set that matches, so the empty catch-all must be
     * added last. If it were added first, the normal drawable would show in every state.
     */
    public StateListDrawable getStateListDrawable(Drawable normal, Drawable pressed) {
        StateListDrawable listDrawable = new StateListDrawable();
        listDrawable.addState(new int[]{android.R.attr.state_selected}, pressed);
        listDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        listDrawable.addState(new int[]{}, normal);
        return listDrawable;
    }

    @Override
    public void hidePreview() {
        // Posted to the UI thread so the method can be called from outside the main thread, and
        // hides the blurred thumbnail.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                blurredImage.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void loadBanner() {
        // The banner loads only when neither no-ads nor premium is active. Otherwise the container
        // is hidden. The null checks cover calls from checkIsUnlocked before initUI has assigned
        // the container.
        if (!Tools.isNoAdsActive(this) && !Tools.isPremiumActive(this)) {
            //Show banner
            if (bannerContainer != null) {
                adsManager.loadAdmobBanner(this, bannerContainer, new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        Log.d("AdsManager", "Admob banner failed to load: " + i);
                        bannerContainer.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        bannerContainer.setVisibility(View.VISIBLE);
                        Log.d("AdsManager", "Admob banner loaded");
                    }
                });
            }
        } else {
            if (bannerContainer != null)
                bannerContainer.setVisibility(View.INVISIBLE);
        }
    }

    public float megabytesAvailable() {
        try {
            // Free space is available blocks times block size, divided by 1024*1024. For example,
            // 25600 blocks of 4096 bytes gives 100 MB. Any failure posts the exception and returns
            // 0, which makes the 60 MB check fail the download.
            File path = new File(Environment.getExternalStorageDirectory().getPath());
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return (availableBlocks * blockSize) / (1024f * 1024f);
        } catch (Exception e) {
            EventBus.getDefault().post(new EventException(e));
            return 0;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("Wallpaper", "result code: " + resultCode + " request code: " + requestCode + Build.MANUFACTURER);

        // Only an OK result for the live-wallpaper request leads on. The dialog then needs API 22
        // or higher, a matching manufacturer, and the show preference still true, which is its
        // default.
        if (requestCode == REQUEST_CODE_LIVE_WALLPAPER && resultCode == RESULT_OK) {
            // Living wallpaper page
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) &&
                    (Build.MANUFACTURER.equalsIgnoreCase("XIAOMI")) &&
                    (Preferences.getBoolean(this, "show_xiaomi_dialog", true))) {
                xiaomiAlertDialog.show();
                Analytics.showXiaomiDialg(this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Once the stored preview counter reaches 2 or more, it is reset to 0 and the activity
        // finishes instead of using normal back handling. For example, a counter of 2 becomes 0
        // and finish runs.
        if (Preferences.getInteger(AndroidLauncher.this, "wallpaper_preview_counter", 0) >= 2) {
            Preferences.putInteger(AndroidLauncher.this, "wallpaper_preview_counter", 0);

            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_launcher_layout);

        // index comes from the extra first. The loop then replaces it with the position of the
        // entry whose key matches, and the last match wins. A null key matches nothing, so the
        // extra's index stays.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            index = extras.getInt("index");
            key = extras.getString("key");
            for (WallpaperData w : Wallpapers.getInstance().getWallpapers(this)) {
                if (w.getKey().equals(key))
                    index = Wallpapers.getInstance().getWallpapers(this).indexOf(w);
            }
        }

        blurredImage = findViewById(R.id.previewWallpaper);
        RequestCreator requestCreator = Picasso.get().load(Wallpapers.getInstance().getWallpapers(AndroidLauncher.this).get(index).getTemplateThumbUrl());
        // The blurred thumbnail, with radius 10 and sampling 1, is shown as a placeholder until
        // hidePreview hides it.
        requestCreator.transform(new BlurTransformation(this, 10, 1));
        requestCreator.into(blurredImage);

        progressBarDownload = findViewById(R.id.progress_bar_download);
        // LightingColorFilter multiplies by zero and adds the accent color, so the progress
        // drawable becomes that solid color.
        progressBarDownload.getProgressDrawable().setColorFilter(new LightingColorFilter(0xFF000000, Color.parseColor("#ff444b")));

        progressBar = findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ff444b"), PorterDuff.Mode.MULTIPLY);

        progressBarDownloadText = findViewById(R.id.text_view_progress_download);
        progressBarText = findViewById(R.id.text_view_progress);
        imageViewStaticWallpaper = findViewById(R.id.image_view_static_wallpaper);
        frameLayout = findViewById(R.id.content_framelayout);
        fragmentPremium = findViewById(R.id.fragment_premium_container);
        // load wallpaper
        if (wallpaperFilesDownloaded(index)) {
            showProgressBar(true, "");
            WallpaperData wallpaperData = Wallpapers.getInstance().getWallpapers(this).get(index);
            loadWallpaper(wallpaperData);
            initUI(wallpaperData);
        } else
            downloadWallpapers(Wallpapers.getInstance().getWallpapers(AndroidLauncher.this).get(index).getLayersUrl(), new DownloadListener() {
                @Override
                public void downloadEndedSuccess() {
                    WallpaperData wallpaperData = Wallpapers.getInstance().getWallpapers(AndroidLauncher.this).get(index);
                    loadWallpaper(wallpaperData);
                    initUI(wallpaperData);
                }

                @Override
                public void downloadEndedFalse() {

                }
            });

        if (!CMTools.isNetAvailable(AndroidLauncher.this)) {
            Toast.makeText(AndroidLauncher.this, "Check your internet connection.", Toast.LENGTH_SHORT).show();
        }

        // Registered here and unregistered in onDestroy, so reward events are received only while
        // this activity exists.
        EventBus.getDefault().register(this);

        initXiaomiAlertDialog();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Cancels a running download with interruption, so the download loop can stop and leave
        // its .part file unrenamed.
        if (downloadFile != null)
            downloadFile.cancel(true);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.logScreenName(this, "PreviewScreen");

        // check premium or no ads status
        checkIsUnlocked();
    }

    /**
     * Runs on a background thread and only sets the flag declared outside this class.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void rewardPictureClickedEvent(EventPictureRewardClicked event) {
        Log.i("check event:", " rewardClicked");
        eventPictureRewardClicked = true;
    }

    /**
     * Posted to the UI thread. It asks the system to preview the video or parallax service, chosen
     * by wallpaperType. If that intent throws, it falls back to the general live-wallpaper chooser
     * and posts each exception it catches.
     */
    @Override
    public void setWallpaper() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    ComponentName component;
                    if ("video".equals(wallpaperType)) {
                        component = new ComponentName(AndroidLauncher.this, "com.jalbeza.lw.parallax_wallpaper.wallpaper.VideoWallpaperService");
                    } else {
                        component = new ComponentName(AndroidLauncher.this, "com.jalbeza.lw.parallax_wallpaper.wallpaper.ParallaxWallpaperService");
                    }

                    Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                    intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component);
                    startActivityForResult(intent, REQUEST_CODE_LIVE_WALLPAPER);

                } catch (Exception e) {
                    EventBus.getDefault().post(new EventException(e));
                    try {
                        Intent intent = new Intent();
                        intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                        startActivity(intent);
                        Toast.makeText(AndroidLauncher.this, "choose wallpaper", Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        EventBus.getDefault().post(new EventException(ex));
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    public void showDownloadProgressBar(boolean show, String text) {

        // When show is true, an empty text leaves the previous label in place. When show is false,
        // or the activity is finishing, the bar and label are hidden.
        if (show && !isFinishing()) {
            if (!text.isEmpty())
                progressBarDownloadText.setText(text);
            progressBarDownload.setVisibility(View.VISIBLE);
            progressBarDownloadText.setVisibility(View.VISIBLE);
        } else {
            progressBarDownload.setVisibility(View.GONE);
            progressBarDownloadText.setVisibility(View.GONE);
        }
    }

    public void showProgressBar(boolean show, String text) {

        if (show && !isFinishing()) {
            if (!text.isEmpty())
                progressBarText.setText(text);
            progressBar.setVisibility(View.VISIBLE);
            progressBarText.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            progressBarText.setVisibility(View.GONE);
        }
    }

    /**
     * The AndroidEventListener methods from here down keep no state in this activity. They do
     * nothing or return fixed defaults: an empty array, null, false or 0.
     */
    @Override
    public void exit() {

    }

    @Override
    public String[] getImages() {
        return new String[0];
    }

    @Override
    public void setImages(String... images) {

    }

    @Override
    public void setWallpaperType(String type) {

    }

    @Override
    public String getWallpaperType() {
        return null;
    }

    @Override
    public boolean isGameFragmentVisible() {
        return false;
    }

    @Override
    public int getOrientation() {
        return 0;
    }

    @Override
    public float[] getRotationMatrix() {
        return null;
    }
}
