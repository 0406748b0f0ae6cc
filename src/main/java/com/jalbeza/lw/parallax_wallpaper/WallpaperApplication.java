/*
 * Sets up the Android process. MultiDex is installed in attachBaseContext, before onCreate.
 * onCreate replaces the StrictMode VM policy with one from an unconfigured builder, so no VM
 * checks are enabled. It starts the messaging library with MessagingReceiver as its receiver and
 * configures a rating prompt that may appear after one day and one launch.
 */
package com.jalbeza.lw.parallax_wallpaper;

import android.app.Application;
import android.content.Context;
import android.os.StrictMode;

import com.tellato.android.messaging.CMMessaging;
import com.tellato.apprater.AppRater;
import com.jalbeza.lw.parallax_wallpaper.messaging.MessagingReceiver;

import androidx.multidex.MultiDex;

public class WallpaperApplication extends Application {

  @Override
  protected void attachBaseContext(Context context) {
    super.attachBaseContext(context);
    // Must run here, before onCreate, so classes from secondary dex files can be loaded.
    MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
    StrictMode.setVmPolicy(builder.build());
    // A null second argument is passed through as is; MessagingReceiver is the class that handles
    // incoming messages.
    CMMessaging.initialise(this, null, MessagingReceiver.class);

    // Resource and activity names are given as strings, so they must match the names the library
    // expects in this package.
    AppRater.getInstance()
            .setMinDays(1)
            .setMinLaunches(1)
            .setIconResource("ic_launcher")
            .setFlatIconResource("ic_silhouette")
            .setLaunchingActivity("activities.SplashActivity")
            .setAppTitle(getString(R.string.app_name))
            .setShowRateDialog(true)
            .build(this);
  }

}
