/*
 * Robolectric tests that run PublicGallery end to end against a LocalServer started for each test
 * and the Firebase auth and database classes on the classpath. setUp clears the gallery, database
 * and auth singletons, builds a PublicGalleryActivity, calls init and waits for a database
 * reference, so each test starts signed in with its own uid. Each test seeds records through the
 * gallery's own database reference, makes a gallery call, then polls with await until a Callback
 * field or a single-value read shows the result. Stopping the server partway through sends later
 * requests to the database or into their error path.
 */
package com.tellato.gallery_library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.tellato.android.cm_libs.R;
import com.tellato.gallery_library.activities.PublicGalleryActivity;
import com.tellato.gallery_library.data.FirebasePaintingData;
import com.tellato.gallery_library.data.FirebaseUserData;
import com.tellato.gallery_library.data.PublicGalleryData;
import com.tellato.gallery_library.helpers.PublicGalleryTools;
import com.tellato.gallery_library.listeners.PublicGalleryCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class PublicGalleryTest {

    private LocalServer server;
    private Activity activity;
    private PublicGallery gallery;
    private String uid;

    @Before
    public void setUp() {
        server = LocalServer.start();
        server.pointSettingsHere();
        // a new gallery, database and anonymous user for each test
        ReflectionHelpers.setStaticField(PublicGallery.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(FirebaseDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(FirebaseAuth.class, "instance", null);
        activity = Robolectric.buildActivity(PublicGalleryActivity.class).setup().get();
        gallery = PublicGallery.getInstance();
        gallery.init(activity, new PublicGallery.PublicGalleryBuilder().setFireBaseDirectory("gallery-test"));
        // init finishes asynchronously, so every later call that uses getDatabaseReference would
        // see null without this wait.
        await(() -> gallery.getDatabaseReference() != null);
        // The uid stored under "prefs-common" is the one the first test checks against the
        // signed-in Firebase user.
        uid = PublicGalleryTools.getFirebaseUserUID(activity, "prefs-common");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initSignsInAnonymouslyAndReadsSettingsFromTheCdn() {
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), uid);
        assertEquals("gallery-test", gallery.getDatabaseReference().getKey());
        // Polls because the settings arrive asynchronously; the call only starts returning false
        // for 2 once the value 3 has been loaded.
        await(() -> !gallery.isAppVersionUpToDate(2)); // APP_VERSION 3
        assertTrue(gallery.isAppVersionUpToDate(3));
        // A negative version is also expected to count as up to date.
        assertTrue(gallery.isAppVersionUpToDate(-1));
        await(() -> "paintings-month-top/2025-01".equals(ReflectionHelpers.getField(gallery, "currentMonthPath")));
    }

    @Test
    public void anEmptyAppVersionCountsAsNone() throws Exception {
        // Waits for the first settings load to finish, so it cannot overwrite the reload triggered
        // below.
        await(() -> !gallery.isAppVersionUpToDate(2)); // APP_VERSION 3
        File data = new File(server.dataDir(), "gallery/" + activity.getPackageName() + ".json");
        // Blanks APP_VERSION in the served JSON; only the text "3" is swapped, so the rest of the
        // settings stay as they were.
        Files.write(data.toPath(), new String(Files.readAllBytes(data.toPath())).replace("\"APP_VERSION\": \"3\"", "\"APP_VERSION\": \"\"").getBytes());
        // The private loader is called directly to re-read the edited file; afterwards version 2
        // passes again, so an empty value disables the check.
        ReflectionHelpers.callInstanceMethod(gallery, "loadDBSettingsValues");
        await(() -> gallery.isAppVersionUpToDate(2));
    }

    @Test
    public void onResumeClearsATempDirectoryGrownPastItsLimit() throws Exception {
        // A limit of 0 MB means any file at all puts the directory over its limit.
        ReflectionHelpers.setField(gallery, "localTempDirectorySizeMB", 0);
        File temp = new File(Environment.getExternalStorageDirectory(), gallery.getLocalTempDirectory());
        // mkdirs returns true only if the directory was created here, so the test begins with no
        // leftover files.
        assertTrue(temp.mkdirs());
        Files.write(new File(temp, "p1.png").toPath(), new byte[]{1, 2, 3});
        gallery.onResume(activity, false);
        assertEquals(0, temp.list().length);
    }

    @Test
    public void cdnListsAreSortedByLikesOrDateAndAnErrorGivesNull() throws Exception {
        File data = new File(server.dataDir(), "gallery/" + activity.getPackageName() + ".json");
        // Raising painting-2's likes from 2 to 7 is what puts it first in the top list asserted
        // next, while the date order stays painting-1 then painting-2.
        Files.write(data.toPath(), new String(Files.readAllBytes(data.toPath())).replace("\"likesCount\": 2", "\"likesCount\": 7").getBytes());
        assertEquals(Arrays.asList("painting-2", "painting-1"), keys(gallery::initTopPaintingsData));
        assertEquals(Arrays.asList("painting-1", "painting-2"), keys(gallery::initNewPaintingsData));
        assertEquals(Arrays.asList("painting-1"), keys(gallery::initBestMonthPaintingsData));
        assertEquals(Arrays.asList("painting-1"), keys(c -> gallery.initAuthorPaintingsData("anna", c)));
        assertEquals(Arrays.asList("painting-2"), keys(c -> gallery.initAuthorLikedPaintings("anna", c)));
        // With the server down, the same request must end in onPaintingsDataRetrieved(null), which
        // keys passes on as null.
        server.stop();
        assertNull(keys(gallery::initTopPaintingsData));
    }

    @Test
    public void checkUserNameAvailabilityTakesAFreeNameAndRefusesATakenOne() {
        Callback first = register("anna", uid);
        assertEquals("anna", first.user.getUserName());
        assertEquals("anna", read("users/" + uid, FirebaseUserData.class).getUserName());
        // A second uid asking for a name that is already taken gets onUserDataChanged(null), which
        // register records as a finished call with no user.
        assertNull(register("anna", "another-uid").user);
    }

    @Test
    public void sendDataToServerUploadsFilesAndWritesThePaintingUnderModeration() throws Exception {
        register("anna", uid);
        File storage = Environment.getExternalStorageDirectory();
        // Both files go into external storage, and the relative paths set on the data below point
        // at them.
        Files.write(new File(storage, "sea.dat").toPath(), "{}".getBytes());
        Files.write(new File(storage, "sea.png").toPath(), new byte[]{1, 2, 3});
        PublicGalleryData data = new PublicGalleryData();
        data.setJsonFilePath("sea.dat");
        data.setThumbFilePath("sea.png");
        data.setTemplateFilePath("templates/t1.png");
        data.setProjectName("Sea");
        data.setAuthorName("anna");
        data.setAuthorUid(uid);
        gallery.sendDataToServer(data);

        // The upload is asynchronous; the user's painting list gaining one key is the sign that
        // the painting record has been written.
        await(() -> read("users/" + uid, FirebaseUserData.class).getUserPaintings().size() == 1);
        String key = read("users/" + uid, FirebaseUserData.class).getUserPaintings().get(0);
        FirebasePaintingData painting = read("paintings/" + key, FirebasePaintingData.class);
        // Status 1 is the under-moderation state; the accepted copy written below uses 2.
        assertEquals(1, painting.getProjectStatusId());
        assertEquals("Sea", painting.getProjectName());
        assertTrue(painting.isLocalTemplate());
        String thumb = painting.getThumbnailUrl();
        // The object key in the bucket is the part of the thumbnail URL from "gallery-test/" on,
        // so the test cuts the URL there.
        assertArrayEquals(new byte[]{1, 2, 3}, server.s3Objects().get("example-bucket/" + thumb.substring(thumb.indexOf("gallery-test/"))));
        // Exactly two objects are stored, which matches the two files written above; the template
        // path is recorded as local rather than uploaded.
        assertEquals(2, server.s3Objects().size());

        Callback mine = new Callback();
        gallery.initUserPaintingsData(mine);
        // initUserPaintingsData reports through both callbacks, so the test waits until each one
        // has fired.
        await(() -> mine.paintings != null && mine.user != null);
        assertEquals(key, mine.paintings.get(0).getDataKey());
        painting.setProjectStatusId(2); // accepted by the moderators
        gallery.getDatabaseReference().child("paintings-accepted/" + key).setValue(painting);
        server.stop(); // the author's paintings then come from the database, found by her nickname
        assertEquals(Arrays.asList(key), keys(c -> gallery.initAuthorPaintingsData("anna", c)));
    }

    @Test
    public void authorAndUserListsLeaveOutPaintingsThatAreGone() {
        register("anna", uid);
        // "gone" has no painting record anywhere, so each of the three lists below must leave it
        // out and keep only p1.
        gallery.getDatabaseReference().child("users/" + uid + "/userPaintings").setValue(Arrays.asList("p1", "gone"));
        gallery.getDatabaseReference().child("users/" + uid + "/userLikedPaintings").setValue(Arrays.asList("p1", "gone"));
        gallery.getDatabaseReference().child("paintings-accepted/p1").setValue(painting("p1", 2));
        server.stop(); // the author lists then come from the database
        assertEquals(Arrays.asList("p1"), keys(c -> gallery.initAuthorPaintingsData("anna", c)));
        assertEquals(Arrays.asList("p1"), keys(c -> gallery.initAuthorLikedPaintings("anna", c)));
        assertEquals(Arrays.asList("p1"), keys(gallery::initUserPaintingsData));
    }

    @Test
    public void likeAndViewActionsChangeCountsAndASecondLikeTakesTheFirstBack() {
        register("bob", uid);
        FirebasePaintingData painting = painting("p1", 2);
        gallery.getDatabaseReference().child("paintings-accepted/p1").setValue(painting);
        ImageView star = new ImageView(activity);
        TextView likes = new TextView(activity);

        gallery.launchLikeAction(painting, star, uid, likes, activity);
        // The count text and the star change at once, with no wait; only the database writes below
        // are polled.
        assertEquals("1", likes.getText().toString());
        assertEquals(R.drawable.rating_star_full, shadowOf(star.getDrawable()).getCreatedFromResId());
        await(() -> read("paintings-accepted/p1", FirebasePaintingData.class).getLikes().containsKey(uid));
        await(() -> read("users/" + uid, FirebaseUserData.class).getUserLikedPaintings().contains("p1"));
        server.stop(); // the user's liked paintings then come from the database, found by his nickname
        assertEquals(Arrays.asList("p1"), keys(c -> gallery.initAuthorLikedPaintings("bob", c)));

        // A second like by the same uid withdraws the first, so the count goes back to 0 and the
        // star to empty.
        gallery.launchLikeAction(painting, star, uid, likes, activity);
        assertEquals("0", likes.getText().toString());
        assertEquals(R.drawable.rating_star_empty, shadowOf(star.getDrawable()).getCreatedFromResId());
        await(() -> read("paintings-accepted/p1", FirebasePaintingData.class).getLikesCount() == 0);
        await(() -> read("users/" + uid, FirebaseUserData.class).getUserLikedPaintings().isEmpty());

        gallery.launchViewAction(painting, activity);
        // A view is counted in downloadsCount.
        await(() -> read("paintings-accepted/p1", FirebasePaintingData.class).getDownloadsCount() == 1);
    }

    @Test
    public void updateItemDataReadsAcceptedThenPlainPaintings() {
        // p1 exists as both accepted (2) and plain (1) and p2 only as plain, so the two statuses
        // returned show which node is read first.
        gallery.getDatabaseReference().child("paintings-accepted/p1").setValue(painting("p1", 2));
        gallery.getDatabaseReference().child("paintings/p1").setValue(painting("p1", 1));
        gallery.getDatabaseReference().child("paintings/p2").setValue(painting("p2", 1));
        assertEquals(2, updated("p1").getProjectStatusId());
        assertEquals(1, updated("p2").getProjectStatusId());
    }

    /**
     * Status 0 matches neither stored record, so any non-zero status in the result shows the
     * stored record was read.
     */
    private FirebasePaintingData updated(String key) {
        Callback callback = new Callback();
        gallery.updateItemData(painting(key, 0), callback);
        await(() -> callback.changed != null);
        return callback.changed;
    }

    private Callback register(String name, String userKey) {
        Callback callback = new Callback();
        gallery.checkUserNameAvailability(name, userKey, callback);
        await(() -> callback.userDone);
        return callback;
    }

    /**
     * Taking a Consumer lets one helper serve both method references and lambdas that add an
     * author name; a null paintings list, the error result, is returned as null rather than as an
     * empty list.
     */
    private List<String> keys(Consumer<PublicGalleryCallback> request) {
        Callback callback = new Callback();
        request.accept(callback);
        await(() -> callback.paintingsDone);
        if (callback.paintings == null) {
            return null;
        }
        List<String> keys = new ArrayList<>();
        for (FirebasePaintingData painting : callback.paintings) {
            keys.add(painting.getDataKey());
        }
        return keys;
    }

    @SuppressWarnings("unchecked")
    private <T> T read(String path, Class<T> type) {
        Object[] value = new Object[2];
        gallery.getDatabaseReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue(type);
                value[1] = true;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        await(() -> value[1] != null);
        return (T) value[0];
    }

    private static FirebasePaintingData painting(String key, int status) {
        FirebasePaintingData painting = new FirebasePaintingData();
        painting.setDataKey(key);
        painting.setProjectStatusId(status);
        return painting;
    }

    /**
     * Idles the main looper on each pass because callbacks posted to it only run then; after 1000
     * sleeps of 10 ms, about ten seconds, the assertion fails with "timed out".
     */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", i < 1000);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The done flags are separate from the values because a null user (name taken) and a null list
     * (request failed) are valid results; the fields are volatile so the polling loop sees writes
     * made on another thread.
     */
    static class Callback implements PublicGalleryCallback {
        volatile boolean userDone, paintingsDone;
        volatile FirebaseUserData user;
        volatile FirebasePaintingData changed;
        volatile ArrayList<FirebasePaintingData> paintings;

        @Override
        public void onUserDataChanged(FirebaseUserData userData) {
            user = userData;
            userDone = true;
        }

        @Override
        public void onPaintingsDataChanged(FirebasePaintingData paintingData) {
            changed = paintingData;
        }

        @Override
        public void onPaintingsDataRetrieved(ArrayList<FirebasePaintingData> paintingsList) {
            paintings = paintingsList;
            paintingsDone = true;
        }
    }
}
