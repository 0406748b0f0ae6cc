package com.jalbeza.lw.parallax_wallpaper;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.google.firebase.FirebaseApp;

import java.util.Arrays;

/**
 * The app as Android starts it: the manifest's content providers (FirebaseInitProvider, which makes
 * the FirebaseApp) are created before Application.onCreate. Robolectric 4.18 doesn't create them,
 * so this does (robolectric.properties names this application). Each test is a new process: the
 * FirebaseApp (static) of an earlier test is dropped first.
 */
public class TestWallpaperApplication extends WallpaperApplication {

    @Override
    public void onCreate() {
        // This must come before the providers below, so FirebaseInitProvider makes this test's
        // FirebaseApp.
        FirebaseApp.clearInstancesForTest();
        try {
            ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            if (providers != null) {
                // Higher initOrder first, as Android orders providers.
                Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
                // attachInfo also runs the provider's onCreate.
                for (ProviderInfo provider : providers) {
                    ((ContentProvider) Class.forName(provider.name).newInstance()).attachInfo(this, provider);
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            // A provider that can't be made fails the start of the app, and so the test.
            throw new IllegalStateException(e);
        }
        // Last, so Application.onCreate finds the FirebaseApp already made.
        super.onCreate();
    }
}
