/*
 * Runnable example that starts a LocalServer, initialises PublicGallery with an activity and signs
 * in anonymously, then makes two requests in turn and prints the results. The callback prints
 * either whether the user name "painter" was registered or the top paintings with formatted like
 * counts, and in both cases sets the shared done flag. waitUntilDone idles the main looper until
 * that flag is set and then clears it, so the next request starts only after the previous one has
 * answered. None of the loops has a time-out, so a callback that never fires hangs the run.
 */
package com.tellato.gallery_library.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tellato.gallery_library.PublicGallery;
import com.tellato.gallery_library.activities.PublicGalleryActivity;
import com.tellato.gallery_library.data.FirebasePaintingData;
import com.tellato.gallery_library.data.FirebaseUserData;
import com.tellato.gallery_library.helpers.PublicGalleryTools;
import com.tellato.gallery_library.listeners.PublicGalleryCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import stubs.server.LocalServer;

/**
 * Example: the public gallery against the local server: sign in, pick a user name, list the top paintings.
 * Run: mvn -q test -Dtest=GalleryExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryExample {

    /**
     * Set by every callback that answers a request and cleared again by waitUntilDone; only one
     * request is in flight at a time.
     */
    private boolean done;

    @Test
    public void run() throws Exception {
        LocalServer server = LocalServer.start();
        server.pointSettingsHere();
        Activity activity = Robolectric.buildActivity(PublicGalleryActivity.class).setup().get();
        PublicGallery gallery = PublicGallery.getInstance();
        gallery.init(activity, new PublicGallery.PublicGalleryBuilder().setFireBaseDirectory("example"));
        while (gallery.getDatabaseReference() == null) {
            idle();
        }
        String uid = PublicGalleryTools.getFirebaseUserUID(activity, "prefs-common");
        System.out.println("signed in anonymously as " + uid);

        PublicGalleryCallback print = new PublicGalleryCallback() {
            @Override
            public void onUserDataChanged(FirebaseUserData userData) {
                // A null userData means the name was already taken.
                System.out.println("user name 'painter': " + (userData == null ? "taken" : "registered"));
                done = true;
            }

            @Override
            public void onPaintingsDataChanged(FirebasePaintingData paintingData) {
            }

            @Override
            public void onPaintingsDataRetrieved(ArrayList<FirebasePaintingData> paintingsList) {
                System.out.println("top paintings:");
                for (FirebasePaintingData painting : paintingsList) {
                    System.out.println("  " + painting.getProjectName() + " by " + painting.getProjectAuthor()
                            + ", " + PublicGalleryTools.formatNumbers(painting.getLikesCount()) + " likes");
                }
                done = true;
            }
        };
        gallery.checkUserNameAvailability("painter", uid, print);
        waitUntilDone();
        gallery.initTopPaintingsData(print);
        waitUntilDone();
        System.out.println("app version 2 up to date: " + gallery.isAppVersionUpToDate(2));
        server.stop();
    }

    private void waitUntilDone() throws InterruptedException {
        while (!done) {
            idle();
        }
        // Cleared here so that the next waitUntilDone waits for a fresh answer rather than
        // returning straight away.
        done = false;
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }
}
