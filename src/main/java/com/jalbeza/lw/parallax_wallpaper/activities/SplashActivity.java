/*
 * Runs the launch screen: onCreate sets up logging, event tracking, the Home-key watcher, the ads
 * manager and values from remote config. Each onResume may refresh online content and then
 * schedules the move onward. The refresh calls the same Firebase callable twice, once for the
 * app's wallpaper list and once for the cross-promotion list, stores each result as pretty-printed
 * JSON in Preferences and clears the LAST_UPDATE flag. After a 3000 ms delay the consent status is
 * updated, and the user goes either to GdprActivity or to WallpapersListActivity, which may first
 * need a write-permission request. The handler field marks whether that delay is pending; Home
 * presses cancel it and reset the field so the next resume schedules it again.
 */
package com.jalbeza.lw.parallax_wallpaper.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tellato.android.ads.AdsManager;
import com.tellato.android.ads.gdpr.GdprActivity;
import com.tellato.android.ads.gdpr.GdprHelper;
import com.tellato.android.ads.homewatcher.HomeWatcher;
import com.tellato.android.ads.homewatcher.OnHomePressedListener;
import com.tellato.android.common.tools.CMLog;
import com.tellato.android.common.tools.CMTools;
import com.tellato.android.event_grabber.EventGrabber;
import com.jalbeza.lw.parallax_wallpaper.BuildConfig;
import com.jalbeza.lw.parallax_wallpaper.R;
import com.jalbeza.lw.parallax_wallpaper.data.Wallpapers;
import com.jalbeza.lw.parallax_wallpaper.helpers.Analytics;
import com.jalbeza.lw.parallax_wallpaper.helpers.Const;
import com.jalbeza.lw.parallax_wallpaper.helpers.DiscountOffer;
import com.jalbeza.lw.parallax_wallpaper.helpers.Preferences;
import com.jalbeza.lw.parallax_wallpaper.helpers.Tools;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * This activity is used to show the splash screen while loading.
 * It also initializes EventGrabber, HomeWatcher and AdsManager and checks for online content.
 * After the splash time the consent status is updated and then we start the Menu.
 */
public class SplashActivity extends AppCompatActivity implements Const, OnHomePressedListener {

    // Elements
    private Handler handler;

    //Layouts
    @BindView(R.id.splashScreen)
    RelativeLayout splashScreen;


    boolean fromNotification = false;
    boolean notificationClicked = false;

    //Firebase Functions
    private FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();

    // Runtime permissions request.
    private final int REQUEST_CODE_WRITE_PERMISSIONS = 124;

    // Home watcher
    private HomeWatcher homeWatcher;

    /**
     * adsManager and homeWatcher stay null when onCreate returns early because OpenGL ES 2.0 is
     * missing, which is why the lifecycle methods null-check them.
     */
    private AdsManager adsManager;


    /**
     *  Requests the Firebase Functions so it can check
     *  for any changes and update the json file to the Application
     *  */
    private Task<Map> checkContent() {
        Map<String, String> data = new HashMap<String, String>();
        // The regex "\\." matches a literal dot, so a package name such as "a.b.c" is sent as
        // "a_b_c".
        data.put("packageName", getApplicationContext().getPackageName().replaceAll("\\.","_"));
        data.put("version", "_newcm");
        CMLog.d("CloudFunctions", "Trying to run..");

        // Test devices, as reported by CMTools.isCMTestDevice, call the tester function instead of
        // the normal one.
        return mFunctions
                .getHttpsCallable(CMTools.isCMTestDevice(getApplicationContext()) ? "checkContentCallTester" : "checkContentCall")
                .call(data)

                .continueWith(new Continuation<HttpsCallableResult, Map>() {
                    @Override
                    public Map then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        // getResult rethrows the call's failure, so a failed call reaches the
                        // listener as a failed task. The response data is cast to a string map and
                        // passed on unchanged.
                        HashMap<String, String> result = (HashMap<String, String>) task.getResult().getData();
                        CMLog.d("mFunctions", "Result: " + result);
                        return result;
                    }
                });
    }

    /**
     *  Requests the Firebase Functions so it can check
     *  for any changes of the cross promotion ads content
     *  */
    private Task<Map> checkCmAdsContent() {
        // Same request shape as checkContent, but the package key is a fixed name for the
        // cross-promotion content rather than this app's id.
        Map<String, String> data = new HashMap<String, String>();
        data.put("packageName", "cm_ads_parallax");
        data.put("version", "_newcm");


        CMLog.d("CloudFunctions", "Trying to run..");
        return mFunctions
                .getHttpsCallable(CMTools.isCMTestDevice(getApplicationContext()) ? "checkContentCallTester" : "checkContentCall")
                .call(data)

                .continueWith(new Continuation<HttpsCallableResult, Map>() {
                    @Override
                    public Map then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        HashMap<String, String> result = (HashMap<String, String>) task.getResult().getData();
                        CMLog.d("mFunctions", "Result: " + result);
                        return result;
                    }
                });
    }

    /**
     *  Launches the GDPR Activity for result
     * */
    private void launchGdpr(){
        // Request code 1 is the value onActivityResult matches to continue to the menu.
        Intent intent = new Intent(this,GdprActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     *  Launches the Menu Activity, asking for the write permission first if needed
     * */
    private void launchMenu(){
        // The check is made only on API 23 and later, where write permission is requested at
        // runtime. When it is missing, the menu is opened from onRequestPermissionsResult instead
        // of here.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_CODE_WRITE_PERMISSIONS);
        }else {
            Intent intent = new Intent(SplashActivity.this, WallpapersListActivity.class);
            startActivity(intent);
            // finish removes the splash screen so that Back from the list does not return to it.
            finish();
        }
    }

    /**
     *  Removes handler
     * */
    private void removeHandler(){
        // Passing a null token drops every pending callback, which cancels the delayed consent
        // step. Nulling the field lets startFirstInterstitial schedule it again on the next
        // resume.
        if (handler != null){
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
    }

    /**
     *  After the splash delay updates the consent status
     *  and then opens the GDPR screen or the menu
     * */
    private void startFirstInterstitial(){
        // Start only when not scheduled yet
        if (handler == null) {
            // The Handler is created on the thread running onResume, so the delayed runnable runs
            // on the UI thread.
            handler = new Handler();
            // onResume calls this method every time, so the null check above keeps repeated
            // resumes from stacking extra runs of this 3000 ms step.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Update GDPR info and then open menu
                    GdprHelper.updateConsentStatus(SplashActivity.this, new GdprHelper.OnRequestConsentCallback() {
                        @Override
                        public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                            // Launch GDPR Activity
                            if (GdprHelper.isEEATeritory(SplashActivity.this) && ConsentStatus.UNKNOWN.equals(consentStatus)) {
                                launchGdpr();
                            }else{
                                launchMenu();
                            }
                        }

                        @Override
                        public void onFailedToUpdateConsentInfo(String error) {
                            // A failed consent lookup does not block the app; the menu opens
                            // anyway.
                            launchMenu();
                        }
                    });
                }
            }, 3000);
        }
    }


    public void checkOnlineContent() {

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        // Content is fetched when any one of three things holds: Tools.checkTimeInterval accepts
        // the remote-config value content_interval_hours, the device is a test device, or a
        // LAST_UPDATE value is stored.
        if (Tools.checkTimeInterval(remoteConfig.getLong("content_interval_hours"), getApplicationContext()) || CMTools.isCMTestDevice(SplashActivity.this) || Preferences.getString(SplashActivity.this, Preferences.Keys.LAST_UPDATE, null) != null) {
            CMLog.d("mFunctions","checking online content..");

            // Using Firebase Functions
            checkContent().addOnCompleteListener(new OnCompleteListener<Map>() {
                @Override
                public void onComplete(@NonNull Task<Map> task) {
                    if (!task.isSuccessful()) {
                        Exception e = task.getException();
                        // A FirebaseFunctionsException carries the server's error code and
                        // details, so those are logged. Any other exception is logged as it is.
                        if (e instanceof FirebaseFunctionsException) {
                            FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                            FirebaseFunctionsException.Code code = ffe.getCode();
                            Object details = ffe.getDetails();
                            CMLog.e("mFunctions", "mFunctions error: " + code + "; " + details, e);
                        }else {
                            CMLog.e("mFunctions", "mFunctions error: ", e);
                        }
                    }else {
                        CMLog.d("mFunctions", "mFunctions OK: " + task.getResult());
                        // The result is stored as pretty-printed JSON under JSON_LIST_PREFERENCE,
                        // and the check is recorded with Tools.storeCheckTime.
                        String toBeStored = new GsonBuilder().setPrettyPrinting().create().toJson(task.getResult());
                        Preferences.putString(getApplicationContext(), Preferences.Keys.JSON_LIST_PREFERENCE, toBeStored);
                        Tools.storeCheckTime(getApplicationContext());

                        // Remove update flag
                        Preferences.putString(SplashActivity.this, Preferences.Keys.LAST_UPDATE, null);

                        // This runs after the new JSON is stored. The no-fetch branch below
                        // initializes the list straight away instead.
                        Wallpapers.getInstance().initializeWallpapersList(SplashActivity.this);
                    }
                }
            });

            checkCmAdsContent().addOnCompleteListener(new OnCompleteListener<Map>() {
                @Override
                public void onComplete(@NonNull Task<Map> task) {
                    if (!task.isSuccessful()) {
                        Exception e = task.getException();
                        if (e instanceof FirebaseFunctionsException) {
                            FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                            FirebaseFunctionsException.Code code = ffe.getCode();
                            Object details = ffe.getDetails();
                            CMLog.e("mFunctions", "mFunctions error: " + code + "; " + details, e);
                        } else {
                            CMLog.e("mFunctions", "mFunctions error: ", e);
                        }
                    } else {
                        CMLog.d("mFunctions", "mFunctions OK: " + task.getResult());
                        String toBeStored = new GsonBuilder().setPrettyPrinting().create().toJson(task.getResult());
                        // Cross-promotion results go to CM_ADS_LIST; this listener does not touch
                        // the wallpapers list.
                        Preferences.putString(getApplicationContext(), Preferences.Keys.CM_ADS_LIST, toBeStored);
                        Tools.storeCheckTime(getApplicationContext());

                        // Remove update flag
                        Preferences.putString(SplashActivity.this, Preferences.Keys.LAST_UPDATE, null);
                    }
                }
            });
        }else{
            CMLog.d("mFunctions","No need to check online content..");
            // No fetch is needed, so the list is initialized at once without waiting for the
            // network.
            Wallpapers.getInstance().initializeWallpapersList(SplashActivity.this);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches launchGdpr. Any result other than RESULT_OK leaves the splash
        // screen shown with no further step.
        if (requestCode == 1){
            if (resultCode == RESULT_OK){
                launchMenu();
            }
        }
    }

    /**********************
     *                    *
     * Activity overrides *
     *                    *
     **********************/

    @Override
    public void onBackPressed() {
        // Cancels the pending delayed step so that neither the menu nor the GDPR screen is
        // launched after the user has left.
        if (handler != null){
            handler.removeCallbacksAndMessages(null);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);

        ButterKnife.bind(this);

        // Stop here if OpenGL ES 2.0 is not available
        if (!CMTools.isGL20Available(this)){
            // Returning here leaves homeWatcher and adsManager null, which the later null checks
            // handle.
            return;
        }

        CMLog.setLoggerEnabled(false);
        CMTools.init(this);
        // Either a premium purchase or a no-ads purchase counts as premium for event tracking and
        // for the ads manager.
        boolean premium = Tools.isPremiumActive(this) || Tools.isNoAdsActive(this);

        // A boxed Long is used so that null can mean the sent_id extra was absent.
        Long id = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("sent_id")){
                id = extras.getLong("sent_id");
            }

            if (extras.containsKey("notification")){
                String notification = extras.getString("notification");
                // Calling equals on the constant also copes with a missing or null notification
                // extra.
                if ("showNotification".equals(notification)) {
                    Analytics.logNotification("notification_clicked", this);
                }
            }
        }

        // Initialize EventGrabber
        EventGrabber.getInstance().init(this, BuildConfig.VERSION_NAME, CMTools.isCMTestDevice(this));
        EventGrabber.getInstance().setPremiumUser(premium);

        // Initialize HomeWatcher
        homeWatcher = new HomeWatcher(this);
        homeWatcher.setOnHomePressedListener(this);
        // Watching starts here and stops in onDestroy. Home presses are delivered to onHomePressed
        // and onHomeLongPressed.
        homeWatcher.startWatch();

        adsManager = new AdsManager(this);
        adsManager.savePremium(this, premium);


        // Only launches whose intent carried sent_id produce this event.
        if(id != null) EventGrabber.getInstance().sendAppEvent("notification_open", id);


        // Initialize Subscription Discount Offer
        DiscountOffer.getInstance().initDiscountOffer(this,
                FirebaseRemoteConfig.getInstance().getString("sub_promo_30_days"));
        DiscountOffer.getInstance().setOffer30Active(this, true);

        // Save days of new tag
        try {
            // Integer.valueOf throws NumberFormatException for any value that is not a plain
            // integer, and the catch absorbs it.
            Preferences.putInteger(this, Preferences.Keys.NEW_TAG_DAYS,
                    Integer.valueOf(FirebaseRemoteConfig.getInstance().getString("new_tag_days")));
        } catch (NumberFormatException e) {
            // remote config not loaded yet: keep the days saved before
        }
    }

    @Override
    public void onDestroy() {
        // Releases the ads manager and stops the Home watcher; both steps are skipped when
        // onCreate returned early.
        if (adsManager != null) adsManager.onDestroy(this);
        if (homeWatcher != null) homeWatcher.stopWatch();
        super.onDestroy();
    }

    @Override
    public void onHomeLongPressed() {
        // Leaving with a long Home press cancels the splash timer, and the next onResume schedules
        // it again.
        removeHandler();
    }

    @Override
    public void onHomePressed() {
        // Leaving with Home cancels the splash timer, and the next onResume schedules it again.
        removeHandler();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adsManager != null) adsManager.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case REQUEST_CODE_WRITE_PERMISSIONS:
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, is treated as a denial. A denial shows a short message and closes
                // the splash screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    Intent intent = new Intent(SplashActivity.this, WallpapersListActivity.class);
                    startActivity(intent);
                    finish();
                }else{
                    Toast.makeText(this, "Cannot use application without write permission.", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                // Other request codes get the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adsManager != null) adsManager.onResume(this);
        EventGrabber.getInstance().resume(this);
        Analytics.logScreenName(this, "SplashScreen");

        // look for new online content
        checkOnlineContent();

        // Wait for the splash time, then continue to consent and menu
        startFirstInterstitial();

    }
}
