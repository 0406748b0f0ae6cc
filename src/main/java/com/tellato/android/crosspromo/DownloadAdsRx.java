/*
 * Loads the cross-promotion ads for one AdLocations value and shows them, either through an
 * AdAdapter on a ListView or as CrossLinkPreference entries in a PreferenceCategory. Every
 * constructor stores its targets and then calls init. init reads the saved state keyed by the
 * location. If over two hours have passed since the stored check time, it asks the service for
 * metadata. A newer modification date triggers a download that is saved and shown; otherwise the
 * saved ads are shown. Errors and the two-hour window fall back to loadLocalAds. Network results
 * arrive on the main thread, so postDownloadActions can touch views.
 */
package com.tellato.android.crosspromo;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tellato.android.ads.CrossPromoAPI;
import com.tellato.android.cm_libs.R;
import com.tellato.android.common.tools.CMLog;
import com.tellato.android.crosspromo.components.CrossLinkPreference;
import com.tellato.gallery_library.helpers.Preferences;
import com.tellato.gallery_library.service.ServiceGenerator;
import com.jalbeza.crosspromo.dto.LinkedAd;
import com.jalbeza.crosspromo.dto.LinkedAdMeta;
import com.google.common.primitives.Ints;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class DownloadAdsRx implements CrossPromoConst {

    /**
     * 86,400,000 ms; the int product stays below Integer.MAX_VALUE, so it does not overflow before
     * widening to long.
     */
    private static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;
    private static final long MILLISECS_PER_MINUTE = 1000 * 60;

    /**
     * When set, postDownloadActions fills this list and ignores preferenceScreen.
     */
    ListView listViewFreeApps = null;
    PreferenceCategory preferenceScreen = null;
    CrossPromoAPI crossPromoAPI = null;
    OnCrossClickListener onCrossClickListener = null;
    OnCrossViewListener onCrossViewListener = null;
    Typeface typeFace = null;
    /**
     * Optional layout handed unchanged to the adapter or to each preference; null when the
     * constructor takes none.
     */
    Integer adLayout = null;
    Context context = null;
    /**
     * Null except with the constructor that takes an AdsLoadedListener; it is only called with
     * non-empty lists.
     */
    final AdsLoadedListener mAdsLoadedListener;
    /**
     * Overwritten by every constructor; getValue() is the key for the saved state, the check time
     * and both service requests.
     */
    AdLocations adLocations= AdLocations.launcher;
    /**
     * Positions in the ad list left out of the preference screen; the ListView branch does not use
     * them.
     */
    private int[] skipped = null;

    String TAG = "CrossPromo";

    /**
     * Snapshot written to SharedPreferences as JSON by serialiseAds and read back by
     * deserialiseAds. Gson maps fields by name, so renaming them stops previously saved values
     * from loading.
     */
    protected static class SavedState {

        public List<LinkedAd> getAds() {
            return ads;
        }

        public Date getLastDownloadDate() {
            return lastDownloadDate;
        }

        public Date getLastModificationDate() {
            return lastModificationDate;
        }

        public void setAds(List<LinkedAd> ads) {
            this.ads = ads;
        }

        public void setLastDownloadDate(Date lastDownloadDate) {
            this.lastDownloadDate = lastDownloadDate;
        }

        public void setLastModificationDate(Date lastModificationDate) {
            this.lastModificationDate = lastModificationDate;
        }

        Date lastModificationDate;
        List<LinkedAd> ads;
        Date lastDownloadDate;

        /**
         * lastModificationDate stays null here; serialiseAds sets it separately.
         */
        private SavedState(List<LinkedAd> ads, Date lastDownloadDate) {
            this.ads = ads;
            this.lastDownloadDate = lastDownloadDate;
        }

        private SavedState() {
        }

    }

    /**
     * True when more than two hours (7,200,000 ms) have passed since the time stored by
     * storeLastDownloadTime for this location. With nothing stored, the default 0 makes the
     * difference the whole epoch time, so the first run always checks.
     */
    private boolean checkLastDownloadTime(final AdLocations adLocations) {

        long last = Preferences.getLong(context, adLocations.getValue(),
                0l, "cross-promo-check-time");

        if (System.currentTimeMillis() - last > AlarmManager.INTERVAL_HOUR * 2) {
            return true;
        }

        return false;
    }

    /**
     * Rebuilds the date at midnight UTC from its local year (offset from 1900), month and day
     * fields. Dropping the time of day makes differences count calendar days.
     */
    private static long getDateToLong(Date date) {
        return Date.UTC(date.getYear(), date.getMonth(), date.getDate(), 0, 0, 0);
    }

    /**
     * Fetches the full ad list. It is called only from the metadata callback in init, which has
     * just created crossPromoAPI. The metadata supplies the modification date saved with the list.
     */
    private void downloadNewAds(final LinkedAdMeta linkedAdMeta) {

        crossPromoAPI.cross(context.getPackageName(), adLocations.getValue())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<LinkedAd>>() {
                    @Override
                    public void onComplete() {
                        CMLog.d(TAG, "Download new ads completed");
                        // The check time is stored only here, after a completed download. The
                        // error path and the unchanged-metadata path leave it untouched, so the
                        // next init queries the service again.
                        storeLastDownloadTime(adLocations);
                    }

                    @Override
                    public void onError(Throwable e) {
                        CMLog.e(TAG, "Error downloading new ads", e);
                        // Falls back to saved or bundled ads, so the target is still filled.
                        List<LinkedAd> ads = loadLocalAds();

                        postDownloadActions(ads);
                    }

                    @Override
                    public void onNext(final List<LinkedAd> ads) {

                        final List<LinkedAd> adList = new ArrayList<>();

                        // Copies each received ad. For every ad, the crosspromo folder under
                        // external storage is created if absent or emptied otherwise. Any
                        // exception there is logged without dropping the ad.
                        for (LinkedAd ad : ads) {

                            // clears the local cache directory, creating it if missing
                            String currentPath = Environment.getExternalStorageDirectory().getPath();
                            try {
                                final File file = new File(currentPath + "/crosspromo");

                                if (!file.exists()) {
                                    file.mkdirs();
                                } else {

                                    final File[] files = file.listFiles();
                                    for (File fileToDelete : files) {
                                        fileToDelete.delete();
                                    }

                                }

                            } catch (Exception e) {
                                CMLog.e(TAG, "Failed to list files", e);
                            }

                            adList.add(ad);
                        }

                        // This save happens before the fallback below, and serialiseAds ignores
                        // empty lists. So the bundled defaults are never saved, and an earlier
                        // saved state is kept.
                        serialiseAds(adList, new Date(), new Date(linkedAdMeta.getLastModificationDate().getTime()));

                        // The server returned nothing, so defaults are built from the bundled
                        // arrays. They are indexed in parallel up to the image array's length, so
                        // every other array needs at least that many entries. Unlike loadLocalAds,
                        // the image URL here is null and only the resource id is set.
                        if (adList.size() == 0) {

                            final TypedArray linkeds = context.getResources().obtainTypedArray(R.array.adsLinks);
                            final TypedArray titles = context.getResources().obtainTypedArray(R.array.adsTitles);
                            final TypedArray drawables = context.getResources().obtainTypedArray(R.array.adsImages);
                            final TypedArray packages = context.getResources().obtainTypedArray(R.array.adsNames);
                            final TypedArray analytics = context.getResources().obtainTypedArray(R.array.adsGA);

                            for (int i = 0; i < drawables.length(); i++) {

                                final int imageResource = drawables.getResourceId(i, -1);
                                final String linked = linkeds.getString(i);
                                final String title = titles.getString(i);
                                final String packageName = packages.getString(i);
                                final String ga = analytics.getString(i);

                                // The analytics template yields two strings: one with
                                // "action_to_make" replaced by "view", one with it replaced by
                                // "click".
                                final LinkedAd ad = new LinkedAd(i, null,
                                        linked, title, imageResource, packageName,
                                        ga.replaceAll("action_to_make", "view"), ga.replaceAll("action_to_make", "click"), null, context.getPackageName());

                                adList.add(ad);

                            }

                            // TypedArrays are pooled by the framework and must be recycled once
                            // read.
                            drawables.recycle();
                            titles.recycle();
                            linkeds.recycle();
                            packages.recycle();
                            analytics.recycle();

                            CMLog.i(TAG, "Total ads from local cache: " + adList.size());
                        }

                        // The listener hears only about non-empty lists, while the display step
                        // runs regardless.
                        if (adList.size() > 0 && mAdsLoadedListener != null) {
                            mAdsLoadedListener.onAdLoaded(adList);
                        }

                        postDownloadActions(adList);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }
                });

    }

    /**
     * Chooses between saved ads and a network refresh. It runs inside each constructor after the
     * fields are set. On the paths that show ads synchronously, the adapter or preferences are
     * therefore built before any listener setter can be called.
     */
    private void init() {
        try {

            // Read before the request and captured by the callback to compare modification dates.
            final SavedState state = deserialiseAds();

            if (checkLastDownloadTime(adLocations)) {
                // The service is created only when a check is due, so crossPromoAPI stays null
                // otherwise. The base URL comes from the crosspromo.url system property when set.
                crossPromoAPI = ServiceGenerator.createService(CrossPromoAPI.class, System.getProperty("crosspromo.url", "https://cross-promo-v2.promo-service.example"));

                crossPromoAPI.crossmeta(context.getPackageName(), adLocations.getValue())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<LinkedAdMeta>() {
                            @Override
                            public void onComplete() {
                                CMLog.d(TAG, "Meta data completed");
                            }

                            @Override
                            public void onError(Throwable e) {
                                CMLog.e(TAG, "Error getting meta data", e);
                                List<LinkedAd> ads = loadLocalAds();

                                postDownloadActions(ads);
                            }

                            @Override
                            public void onNext(LinkedAdMeta linkedAdMeta) {

                                // Downloads when nothing is saved, when no download date is saved,
                                // or when the server's modification date is later than the saved
                                // one. Example: saved 10:00 and server 10:05 downloads; an equal
                                // 10:00 reuses the saved ads.
                                if (state == null || state.getLastDownloadDate() == null || state.getLastModificationDate().before(new Date(linkedAdMeta.getLastModificationDate().getTime()))) {

                                    downloadNewAds(linkedAdMeta);
                                } else {

                                    CMLog.i(TAG, "Cross remains the same");

                                    if (state.getAds().size() > 0 && mAdsLoadedListener != null) {
                                        mAdsLoadedListener.onAdLoaded(state.getAds());
                                    }

                                    postDownloadActions(state.getAds());
                                }
                            }

                            @Override
                            public void onSubscribe(Disposable d) {

                            }
                        });


            } else {
                CMLog.d(TAG, "No need to update cross-promo (2h)");

                List<LinkedAd> ads = loadLocalAds();

                postDownloadActions(ads);
            }
        } catch (Exception e) {
            // Exceptions thrown synchronously, such as while reading preferences or creating the
            // service, are reported to Crashlytics and logged; nothing is displayed then.
            FirebaseCrashlytics.getInstance().recordException(e);

            CMLog.e(TAG, "Error initializing cross promo api: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Whole calendar days, second minus first, after both dates are cut to midnight. Example: Jan
     * 1 23:00 to Jan 2 01:00 gives 1; the reverse order gives -1.
     */
    public static int getSignedDiffInDays(Date beforeFirst, Date afterSecond) {
        long beforeFirstL = getDateToLong(beforeFirst);
        long afterSecondL = getDateToLong(afterSecond);
        return (int) ((afterSecondL - beforeFirstL) / MILLISECS_PER_DAY);
    }

    public static int getUnsignedDiffInDays(Date firstDate, Date secondDate) {

        return Math.abs(getSignedDiffInDays(firstDate, secondDate));
    }

    /**
     * The order is first minus second, the reverse of getSignedDiffInDays, and the division
     * truncates toward zero. Example: 10:05:59 minus 10:00:00 gives 5.
     */
    public static int getSignedDiffInMinutes(Date firstDate, Date secondDate) {
        return (int) ((firstDate.getTime() - secondDate.getTime()) / MILLISECS_PER_MINUTE);
    }

    /**
     * True when either the Wi-Fi or the mobile network reports connected. Any exception, for
     * instance a null NetworkInfo for an absent network type, yields false.
     */
    private boolean isNetAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo data = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            return (wifi.isConnected() || data.isConnected());
        } catch (Exception e) {
            CMLog.e(TAG, "Error checking connection", e);
        }
        return false;
    }

    /**
     * Shows the ads on whichever target was given. The ListView wins over the preference screen; a
     * null list or no target does nothing. Each call adds new preferences instead of replacing
     * existing ones.
     */
    private void postDownloadActions(List<LinkedAd> ads) {

        if (listViewFreeApps != null && ads != null) {

            final AdAdapter adapter = new AdAdapter(context, ads);
            adapter.setOnCrossClickListener(onCrossClickListener);
            adapter.setOnCrossViewListener(onCrossViewListener);
            adapter.setTypeFace(typeFace);
            adapter.setAdLayout(adLayout);

            listViewFreeApps.setAdapter(adapter);
            listViewFreeApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // get the informations from the clicked row
                    LinkedAd currentAd = (LinkedAd) listViewFreeApps.getItemAtPosition(position);

                    if (currentAd != null) {
                        CMLog.i(TAG, "Linkedad: " + currentAd);

                        // The click listener runs before the link opens. If startActivity throws,
                        // for example when no app handles the link, ClickAdsRx is not created and
                        // the error is logged.
                        try {
                            if (onCrossClickListener != null) {
                                onCrossClickListener.onItemClick(currentAd);
                            }

                            final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentAd.getLink()));
                            context.startActivity(marketIntent);

                            new ClickAdsRx(context, currentAd);
                        } catch (Exception e) {
                            CMLog.e(TAG, "Failed to launch cross promo", e);
                        }
                    }
                }
            });

            adapter.notifyDataSetChanged();
        } else if (preferenceScreen != null && ads != null) {
            // skipped holds list positions. Example: with four ads and skipped {0, 2}, only ads 1
            // and 3 are added.
            if (skipped != null) {
                for (int i = 0; i < ads.size(); i++) {
                    if (!Ints.contains(skipped, i)) {
                        final LinkedAd ad = ads.get(i);

                        final CrossLinkPreference preference = new CrossLinkPreference(context, ad);
                        preference.setOnCrossClickListener(onCrossClickListener);
                        preference.setOnCrossViewListener(onCrossViewListener);
                        preference.setAdLayout(adLayout);

                        preferenceScreen.addPreference(preference);
                    }
                }
            } else {
                for (LinkedAd ad : ads) {
                    final CrossLinkPreference preference = new CrossLinkPreference(context, ad);
                    preference.setOnCrossClickListener(onCrossClickListener);
                    preference.setOnCrossViewListener(onCrossViewListener);
                    preference.setAdLayout(adLayout);

                    preferenceScreen.addPreference(preference);
                }
            }
        }
    }

    /**
     * Uses the same key and "cross-promo-check-time" argument that checkLastDownloadTime reads, so
     * both must change together.
     */
    private void storeLastDownloadTime(final AdLocations adLocations) {
        Preferences.putLong(context, adLocations.getValue(),
                System.currentTimeMillis(), "cross-promo-check-time");
    }

    /**
     * Saves the list with both dates as JSON under the location key in the CROSSPROMO_STATE file.
     * serializeNulls keeps null fields in the output. An empty list writes nothing, so earlier
     * saved ads survive.
     */
    protected void serialiseAds(List<LinkedAd> ads, Date lastDownloadDate, Date lastModification) {

        final Gson gson = new GsonBuilder().serializeNulls().create();

        // Store local ads.
        if (ads.size() > 0) {

            final SavedState state = new SavedState(ads, lastDownloadDate);
            state.setLastModificationDate(lastModification);

            CMLog.i(TAG, "Last modificaiton date: " + lastDownloadDate);

            CMLog.i(TAG, "Storing: " + ads.size() + " local CM ads");
            final SharedPreferences.Editor edit = context.getSharedPreferences("CROSSPROMO_STATE", Context.MODE_PRIVATE).edit();
            final String json = gson.toJson(state);
            edit.putString(adLocations.getValue(), json);

            // apply() writes to disk asynchronously but updates the in-memory preferences at once,
            // so a following deserialiseAds sees the new value.
            edit.apply();
        }
    }

    /**
     * Returns null when nothing is saved for this location, since Gson returns null for null
     * input.
     */
    protected SavedState deserialiseAds() {

        final SharedPreferences preferences = context.getSharedPreferences("CROSSPROMO_STATE", Context.MODE_PRIVATE);
        final Gson gson = new GsonBuilder().create();

        SavedState savedState = null;

        try {
            savedState = gson.fromJson(preferences.getString(adLocations.getValue(), null), SavedState.class);
        } catch (Exception e) {

            // A stored value that fails to parse is removed. Later calls then find nothing and
            // fall back to defaults instead of failing again.
            final SharedPreferences.Editor editor = preferences.edit();
            editor.remove(adLocations.getValue());
            editor.apply();


            CMLog.e(TAG, "Failed to deserialise ads.", e);
        }

        return savedState;
    }

    public OnCrossClickListener getOnCrossClickListener() {
        return onCrossClickListener;
    }

    public OnCrossViewListener getOnCrossViewListener() {
        return onCrossViewListener;
    }

    // Returns the saved ads, or the bundled default ads when nothing is saved.
    public List<LinkedAd> loadLocalAds() {

        final SavedState state = deserialiseAds();

        if (state != null) {
            return state.getAds();
        }

        // Defaults are rebuilt on every call, because nothing saves them.
        final List<LinkedAd> ads = new ArrayList<>();

        final TypedArray linkeds = context.getResources().obtainTypedArray(R.array.adsLinks);
        final TypedArray titles = context.getResources().obtainTypedArray(R.array.adsTitles);
        final TypedArray drawables = context.getResources().obtainTypedArray(R.array.adsImages);
        final TypedArray packages = context.getResources().obtainTypedArray(R.array.adsNames);
        final TypedArray analytics = context.getResources().obtainTypedArray(R.array.adsGA);


        for (int i = 0; i < drawables.length(); i++) {
            final int imageResource = drawables.getResourceId(i, -1);
            final String linked = linkeds.getString(i);
            final String title = titles.getString(i);
            final String packageName = packages.getString(i);
            final String ga = analytics.getString(i);


            final LinkedAd ad = new LinkedAd(i, "android.resource://" + context.getPackageName() + "/drawable/" +
                    context.getResources().getResourceEntryName(imageResource),
                    linked, title, imageResource, packageName,
                    ga.replaceAll("action_to_make", "view"), ga.replaceAll("action_to_make", "click"), null, context.getPackageName());
            ads.add(ad);

        }

        drawables.recycle();
        titles.recycle();
        linkeds.recycle();
        packages.recycle();
        analytics.recycle();

        CMLog.i(TAG, "No saved local ads. Returning default ads.");
        return ads;
    }

    public void setOnCrossClickListener(OnCrossClickListener onCrossClickListener) {
        this.onCrossClickListener = onCrossClickListener;
    }

    public void setOnCrossViewListener(OnCrossViewListener onCrossViewListener) {
        this.onCrossViewListener = onCrossViewListener;
    }

    /**
     * With no display target and no listener, init still refreshes and saves the ads but shows
     * nothing.
     */
    public DownloadAdsRx(Context context, AdLocations adLocations) {
        this.mAdsLoadedListener = null;
        this.context = context;
        this.adLocations = adLocations;
        init();
    }

    /**
     * The only constructor that sets the loaded-ads listener; it sets no display target.
     */
    public DownloadAdsRx(Context context, AdLocations adLocations, AdsLoadedListener adsLoadedListener) {
        this.context = context;
        this.adLocations = adLocations;
        this.mAdsLoadedListener = adsLoadedListener;
        init();
    }

    public DownloadAdsRx(ListView listView, Context context, AdLocations adLocations) {
        this.mAdsLoadedListener = null;
        this.listViewFreeApps = listView;
        this.context = context;
        this.adLocations = adLocations;
        init();
    }

    public DownloadAdsRx(ListView listView, Context context, AdLocations adLocations, Typeface typeFace) {
        this.mAdsLoadedListener = null;
        this.listViewFreeApps = listView;
        this.context = context;
        this.adLocations = adLocations;
        this.typeFace = typeFace;
        init();
    }

    public DownloadAdsRx(ListView listView, Context context, AdLocations adLocations, Typeface typeFace, Integer adLayout) {
        this.mAdsLoadedListener = null;
        this.listViewFreeApps = listView;
        this.context = context;
        this.adLocations = adLocations;
        this.typeFace = typeFace;
        this.adLayout = adLayout;
        init();
    }

    public DownloadAdsRx(PreferenceCategory preferenceScreen, Context context, AdLocations adLocations) {
        this.context = context;
        this.mAdsLoadedListener = null;
        this.preferenceScreen = preferenceScreen;
        this.adLocations = adLocations;
        init();
    }

    public DownloadAdsRx(PreferenceCategory preferenceScreen, Context context, AdLocations adLocations, int[] skipped) {
        this.context = context;
        this.mAdsLoadedListener = null;
        this.preferenceScreen = preferenceScreen;
        this.adLocations = adLocations;
        this.skipped = skipped;
        init();
    }

    /**
     * typeFace is stored, but postDownloadActions passes it only to the ListView adapter, never to
     * preferences.
     */
    public DownloadAdsRx(PreferenceCategory preferenceScreen, Context context, AdLocations adLocations, Typeface typeFace) {
        this.context = context;
        this.mAdsLoadedListener = null;
        this.preferenceScreen = preferenceScreen;
        this.adLocations = adLocations;
        this.typeFace = typeFace;
        init();
    }

    public DownloadAdsRx(PreferenceCategory preferenceScreen, Context context, AdLocations adLocations, Typeface typeFace, int[] skipped) {
        this.context = context;
        this.mAdsLoadedListener = null;
        this.preferenceScreen = preferenceScreen;
        this.adLocations = adLocations;
        this.typeFace = typeFace;
        this.skipped = skipped;
        init();
    }

    public DownloadAdsRx(PreferenceCategory preferenceScreen, Context context, AdLocations adLocations, Typeface typeFace, Integer adLayout) {
        this.context = context;
        this.mAdsLoadedListener = null;
        this.preferenceScreen = preferenceScreen;
        this.adLocations = adLocations;
        this.typeFace = typeFace;
        this.adLayout = adLayout;
        init();
    }

    public DownloadAdsRx(PreferenceCategory preferenceScreen, Context context, AdLocations adLocations, Typeface typeFace, Integer adLayout, int[] skipped) {
        this.context = context;
        this.mAdsLoadedListener = null;
        this.preferenceScreen = preferenceScreen;
        this.adLocations = adLocations;
        this.typeFace = typeFace;
        this.adLayout = adLayout;
        this.skipped = skipped;
        init();
    }
}
