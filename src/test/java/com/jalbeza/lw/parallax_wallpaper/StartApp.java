/*
 * Walks the app as a user would, against the local server: splash, the consent screen, the storage
 * permission, the wallpapers list and the first wallpaper's preview. Each next screen is built
 * with Robolectric from the intent the previous activity started, so the screens follow the order
 * the app itself launches them in. Waits on preferences, loaded thumbnails and the GameFragment
 * gate each step. show() idles the main looper, collects texts, buttons and list items through the
 * recursive visit(), prints them, and draws the window to a numbered PNG. It asserts nothing.
 */
package com.jalbeza.lw.parallax_wallpaper;

import static com.jalbeza.lw.parallax_wallpaper.activities.SplashActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalbeza.lw.parallax_wallpaper.activities.SplashActivity;
import com.jalbeza.lw.parallax_wallpaper.activities.SplashActivityTest;
import com.jalbeza.lw.parallax_wallpaper.activities.WallpapersListActivity;
import com.jalbeza.lw.parallax_wallpaper.helpers.Preferences;
import com.tellato.android.ads.gdpr.GdprActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import stubs.server.LocalServer;

/**
 * Starts the app as its host does: splash, consent, the list, a wallpaper's preview, against the local
 * server. Prints what each screen shows and writes it to target/screens/<n>-<screen>.png. A run, not a test.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowAndroidGraphics.class)
public class StartApp {

    /**
     * Numbers the PNGs in the order show is called, starting at 1.
     */
    private int screens;

    @Test
    public void run() throws Exception {
        LocalServer server = LocalServer.start();
        server.pointSettingsHere();
        System.out.println("local server " + server.url() + " serving a copy of stubs/server-data");
        Application app = SplashActivityTest.device();
        // Registers 100000 total, free and available blocks for external storage, so StatFs
        // queries on it return those counts.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits until the splash has stored the wallpaper list in preferences.
        waitFor(0, () -> Preferences.getString(app, Preferences.Keys.JSON_LIST_PREFERENCE, null) != null);
        show("splash", splash);

        // Runs main-looper tasks due within three seconds; the splash's next started activity is
        // then taken as the consent screen.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent consentIntent = shadowOf(splash).getNextStartedActivity();
        GdprActivity consent = Robolectric.buildActivity(GdprActivity.class, consentIntent).setup().get();
        show("consent", consent);
        Button yes = consent.findViewById(com.tellato.android.cm_libs.R.id.yesButton);
        System.out.println("tap: " + yes.getText());
        yes.performClick();
        // Robolectric does not route one built activity's result to another, so the consent result
        // goes to the splash through receiveResult.
        shadowOf(splash).receiveResult(consentIntent, shadowOf(consent).getResultCode(), shadowOf(consent).getResultIntent());
        System.out.println("storage permission asked: " + shadowOf(splash).getLastRequestedPermission().requestedPermissions[0] + ", granted");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers a granted result to the splash directly, as the system would after its
        // permission dialog.
        splash.onRequestPermissionsResult(124, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(splash).getNextStartedActivity(); // the system's permission dialog
        // The list screen is the intent started after the permission dialog.
        Intent listIntent = shadowOf(splash).getNextStartedActivity();

        WallpapersListActivity list = Robolectric.buildActivity(WallpapersListActivity.class, listIntent).setup().get();
        // The list's first fragment has a RecyclerView as its root view.
        RecyclerView all = (RecyclerView) list.getSupportFragmentManager().getFragments().get(0).getView();
        waitFor(50, () -> all.getChildCount() > 0 && IntStream.range(0, all.getChildCount()) // thumbnails loaded
                .allMatch(i -> all.getChildAt(i).findViewById(R.id.progress_bar).getVisibility() == View.GONE));
        show("list", list);

        all.getChildAt(0).findViewById(R.id.ivImage).performClick();
        Intent previewIntent = shadowOf(list).getNextStartedActivity();
        System.out.println("tap: first item, " + previewIntent.getStringExtra("key"));
        AndroidLauncher preview = Robolectric.buildActivity(AndroidLauncher.class, previewIntent).setup().get();
        // The preview counts as up once a GameFragment occupies the content frame.
        waitFor(50, () -> preview.getSupportFragmentManager().findFragmentById(R.id.content_framelayout) instanceof GameFragment);
        show("preview", preview);
        server.stop();
    }

    /** Prints the screen's visible texts, buttons and list items, and writes it as a PNG. */
    private void show(String name, Activity activity) throws Exception {
        // Runs pending main-looper work so layout is current before views are read and drawn.
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        List<String> buttons = new ArrayList<>();
        List<String> items = new ArrayList<>();
        visit(decor, texts, buttons, items);
        // For example, the first call gives target/screens/1-splash.png, since screens is
        // incremented before use.
        File png = new File("target/screens/" + (++screens) + "-" + name + ".png");
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the whole window into a bitmap of its size; the NATIVE graphics mode on the class
        // renders real pixels.
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ") -> " + png);
        System.out.println("   texts:   " + texts);
        System.out.println("   buttons: " + buttons);
        System.out.println("   items:   " + items);
    }

    private static void visit(View view, List<String> texts, List<String> buttons, List<String> items) {
        // Views that are hidden or have no on-screen area are skipped together with their
        // subtrees.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // A direct child of a RecyclerView is a list item: it is recorded as the id names of its
        // shown children joined by "+", for example "ivImage+lock_icon", and is not descended
        // into.
        if (view.getParent() instanceof RecyclerView) {
            List<String> icons = new ArrayList<>(); // an item: its visible image and icons
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (((ViewGroup) view).getChildAt(i).isShown()) {
                    icons.add(name(((ViewGroup) view).getChildAt(i)));
                }
            }
            items.add(String.join("+", icons));
        } else if (view instanceof Button || view instanceof ImageButton) {
            String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
            buttons.add(text.isEmpty() ? name(view) : text);
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visit(((ViewGroup) view).getChildAt(i), texts, buttons, items);
            }
        }
    }

    private static String name(View view) {
        // Gives the id's entry name, e.g. ivImage for R.id.ivImage.
        return view.getResources().getResourceEntryName(view.getId());
    }
}
