/*
 * Runs a public painting gallery through one shared instance that holds the Firebase Realtime
 * Database root, an Amazon S3 client, the current Activity and the settings copied from
 * PublicGalleryBuilder. init must run first: it signs in anonymously when no Firebase user exists
 * and only then opens the database and S3 client, and onResume keeps the Activity and screen size
 * current for later uploads. Listing methods fetch painting arrays from an HTTP service through
 * RxJava, sort them and hand them to a PublicGalleryCallback; the author lists fall back to
 * database loaders when that fetch fails. Likes and views are written as database transactions
 * across several painting nodes. Uploads send files to S3 before a painting record is stored with
 * the moderation status.
 */
package com.tellato.gallery_library;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.tellato.android.cm_libs.R;
import com.tellato.android.common.tools.Anayltics;
import com.tellato.gallery_library.data.DataType;
import com.tellato.gallery_library.data.FirebasePaintingData;
import com.tellato.gallery_library.data.FirebaseUserData;
import com.tellato.gallery_library.data.PublicGalleryData;
import com.tellato.gallery_library.data.SingleValueData;
import com.tellato.gallery_library.helpers.Preferences;
import com.tellato.gallery_library.helpers.PublicGalleryTools;
import com.tellato.gallery_library.listeners.PublicGalleryCallback;
import com.tellato.gallery_library.service.FireBaseLogicService;
import com.tellato.gallery_library.service.ServiceGenerator;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Logger;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Implements Const so that PrefsUserUID and FirebaseCDN can be read without qualification. Much of
 * the network and database work is started on AsyncTask's shared pool, so callers on the UI thread
 * return at once and learn results only through callbacks.
 */
public class PublicGallery implements Const {

    /**
     * Created on first use by getInstance and not reset anywhere here, so settings stored by init
     * stay for as long as the class stays loaded in the process.
     */
    private static PublicGallery INSTANCE = null;

    /**
     * Returns the path supplied by the settings service once loadDBSettingsValues has stored one,
     * and otherwise builds it from the device clock. Calendar.MONTH counts from 0, so one is
     * added, and months below 10 get a leading zero: month index 2 becomes 3 and yields
     * "paintings-month-top/Y-03" for year Y, while index 10 becomes 11 and yields
     * "paintings-month-top/Y-11".
     */
    private String getCurrentMonthReferenceName() {
        if (currentMonthPath != null) {
            return currentMonthPath;
        }
        Date dateNow = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateNow);
        int month = (calendar.get(Calendar.MONTH) + 1);
        int year = calendar.get(Calendar.YEAR);
        return "paintings-month-top/" + year + "-" + (month < 10 ? "0" + month : month);
    }


    /**
     * Folder name relative to the external storage root. The temp folder is nested inside it, so
     * checkIfTempDirExist creates this folder first.
     */
    private String localDirectory;
    /**
     * Name of the preferences store passed to every Preferences and PublicGalleryTools call in
     * this class, so the stored uid and the like markers are kept together. It is package-private,
     * so other classes in this package can read it.
     */
    String preferencesGlobalKey;
    /**
     * Bucket that receives every object uploaded by sendDataToServer.
     */
    private String awsBucketName;
    private AmazonS3Client amazonS3Client;
    /**
     * Child of the database root that databaseReference points to, so every painting and user path
     * here is relative to it. It is also the first segment of every S3 object key, which groups
     * the uploads under the same name.
     */
    private String firebaseDirectory;
    /**
     * Node where sendDataToServer writes each new painting record under a push key.
     */
    private String paintingsDirectory;
    private String newContentDirectory;
    /**
     * Stays null until the settings request answers. Once it is set, getCurrentMonthReferenceName
     * returns it unchanged.
     */
    private String currentMonthPath;
    /**
     * Node of user records keyed by uid. It is package-private, so other classes in the package
     * can read it.
     */
    String usersDirectory;
    /**
     * Besides any paging use, this caps the number of liked-painting keys that updateUserData
     * keeps for each user.
     */
    private int pageRecordsLimit;
    /**
     * Limit in megabytes. checkIfTempDirExist deletes the temp folder whole when its contents grow
     * past it.
     */
    private int localTempDirectorySizeMB;
    /**
     * Screen size in pixels, captured in onResume and stamped on each uploaded painting. Both
     * values stay 0 until onResume runs.
     */
    private int screenW, screenH;
    /**
     * Compared with FirebasePaintingData.projectStatusId. Only paintings with status 2 can be
     * liked or viewed through the object-based actions or kept by sortAuthorsPaintigns, and new
     * uploads start with status 1.
     */
    private int StatusAccepted = 2;
    private int StatusModerate = 1;
    /**
     * Latest version published by the settings service. It is 0 until the service answers and
     * again after a failure, which makes isAppVersionUpToDate accept any local version of 0 or
     * more.
     */
    private int appVersion = 0;
    /**
     * Built in init as localDirectory plus "/.public_temp", relative to the external storage root
     * rather than absolute.
     */
    private String localTempDirectory;
    /**
     * Replaced on every init and onResume. It is used for Toasts, analytics, preferences,
     * package-name request paths and runOnUiThread, so it should be the Activity that is in front.
     */
    Activity activity;
    /**
     * Created only once by initDB. A later init keeps this instance, and with it the persistence
     * setting chosen the first time.
     */
    private FirebaseDatabase firebaseDatabase;
    /**
     * Root of all gallery reads and writes. It stays null until sign-in succeeds and initDB runs,
     * and several methods check it before touching the database.
     */
    DatabaseReference databaseReference;
    /**
     * Passed to setPersistenceEnabled, which takes effect only when initDB first creates the
     * database.
     */
    private boolean isPersistenceEnabled;

    /**
     * Rebuilt by each listing method right before its request and shared by all of them. A request
     * that is already subscribed keeps its own Observable, so overwriting this field does not
     * cancel it.
     */
    private FireBaseLogicService fireBaseLogicService;
    private ChildEventListener childEventListenerForUpdating;

    /**
     * Listeners that detachCallbacksAndSyncs removes, keyed by the reference they were added to.
     * Map keys are unique, so each reference holds at most one listener of each kind here.
     */
    private Map<DatabaseReference, ValueEventListener> callbacksToDetach = new HashMap<>();
    private Map<DatabaseReference, ChildEventListener> callbacksToDetachChild = new HashMap<>();
    /**
     * Emptied by detachCallbacksAndSyncs together with the listener maps; no database call is made
     * on the references it holds.
     */
    private List<DatabaseReference> syncedReferences = new ArrayList<>();

    /**
     * Private so that the only instance comes from getInstance.
     */
    private PublicGallery() {}

    /**
     * Synchronized so that two threads calling at the same moment cannot both see null and create
     * separate instances.
     */
    public static synchronized PublicGallery getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PublicGallery();
        }
        return INSTANCE;
    }

    /**
     * Makes sure the temp folder exists and keeps it under localTempDirectorySizeMB by deleting it
     * whole when it grows larger. File.mkdir creates a single level only, so the parent folder is
     * made before the temp folder. When the temp folder has to be created, a temp folder at a
     * fixed path under external storage is deleted as well.
     */
    private void checkIfTempDirExist() {
        try {
            File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + localTempDirectory);
            if (!dir.exists()) {
                // The parent is created only if it is missing; mkdir on an existing folder would
                // simply return false.
                File dirMain = new File(Environment.getExternalStorageDirectory().getPath() + "/" + localDirectory);
                if (!dirMain.exists()) {
                    dirMain.mkdir();
                }
                dir.mkdir();
                File oldTempDir = new File(Environment.getExternalStorageDirectory().getPath() + "/MagicDrawing3/public_temp");
                if (oldTempDir.exists()) {
                    Log.d("gallery-library", "Removing old temp directory");
                    deleteDirectory(oldTempDir);
                }
            }
            // Sizes are summed in bytes and divided by 1048576 bytes per megabyte. For example,
            // 15728640 bytes gives 15.0, which is over the default limit of 10, so the folder is
            // cleared.
            long size = dirSize(dir);
            double megabytes = ((double) size / 1048576);
            Log.d("gallery-library", "Public temp directory size: " + megabytes + " MB");
            if (megabytes > localTempDirectorySizeMB) {
                deleteDirectory(dir);
                Log.d("gallery-library", "Public temp directory cleared");
                // The folder is recreated empty right after deletion, so files written into it
                // later still have a target.
                dir.mkdir();
            }
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= 23) Log.d("gallery-library", "Marshmallow: no permission for external storage");
            else Log.d("gallery-library", "Error checking temp directory: " + e.toString());
        }
    }

    /**
     * Deletes depth-first, removing children before their folder, because File.delete cannot
     * remove a directory that is not empty. listFiles returns null when the folder cannot be read,
     * and then only the item itself is deleted.
     */
    private static void deleteDirectory(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) if (fileOrDirectory.listFiles() != null) {
            File[] innerFiles = fileOrDirectory.listFiles();
            for (File child : innerFiles)
                deleteDirectory(child);
        }
        fileOrDirectory.delete();
    }

    /**
     * Removes each registered value listener and child listener from its reference and then
     * forgets them all. Calling it again therefore does nothing more until new listeners are
     * registered.
     */
    private void detachCallbacksAndSyncs() {
        Log.d("gallery-library", "detaching callbacks..");
        for (Map.Entry<DatabaseReference, ValueEventListener> entry : callbacksToDetach.entrySet()) {
            entry.getKey().removeEventListener(entry.getValue());
        }
        for (Map.Entry<DatabaseReference, ChildEventListener> entry : callbacksToDetachChild.entrySet()) {
            entry.getKey().removeEventListener(entry.getValue());
        }
        callbacksToDetach.clear();
        callbacksToDetachChild.clear();

        syncedReferences.clear();
    }

    /**
     * Adds up the file lengths in bytes, descending into subfolders. A missing folder counts as 0.
     */
    private static long dirSize(File dir) {
        long result = 0;
        if (dir.exists()) {
            File[] fileList = dir.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    result += dirSize(fileList[i]);
                } else {
                    result += fileList[i].length();
                }
            }
        }
        return result;
    }

    /**
     * Every node that may hold a copy of a painting record. The like and view transactions run on
     * each of them so that all copies change together. The month node comes from
     * getCurrentMonthReferenceName, so it follows the server-supplied path once that is known.
     */
    private String[] getPaintingsPossibleLocations() {
        return new String[]{"paintings-accepted", "paintings-top", "paintings-new", getCurrentMonthReferenceName(), "paintings"};
    }

    /**
     * Creates the S3 client on every call but the database only on the first call. Firebase
     * requires setLogLevel and setPersistenceEnabled to be called before any other use of the
     * FirebaseDatabase instance, which is why both come before getReference. The s3.endpoint
     * system property overrides the default S3 endpoint.
     */
    private void initDB(PublicGalleryBuilder builder) {
        // Credentials come from PublicGalleryTools.
        BasicAWSCredentials awsCredentials = new BasicAWSCredentials(PublicGalleryTools.getA(), PublicGalleryTools.getB());
        amazonS3Client = new AmazonS3Client(awsCredentials);
        amazonS3Client.setEndpoint(System.getProperty("s3.endpoint", "s3.amazonaws.com"));
        if (firebaseDatabase == null) {
            if (builder.isDebugLogger) {
                FirebaseDatabase.getInstance().setLogLevel(Logger.Level.DEBUG);
            }
            firebaseDatabase = FirebaseDatabase.getInstance();
            firebaseDatabase.setPersistenceEnabled(isPersistenceEnabled);
            databaseReference = firebaseDatabase.getReference().child(firebaseDirectory);

            // Settings are fetched only when the database was just created, so a repeated init
            // does not request them again.
            if (!builder.disableLoadingSettings) loadDBSettingsValues();
        }
    }

    /**
     * Sends two independent requests to the value service, each keyed by the package name plus a
     * DataType name. Both are subscribed on the io scheduler and observed on the main thread, so
     * appVersion and currentMonthPath are written on the UI thread. The gallery.cdn.url system
     * property replaces the default base URL.
     */
    private void loadDBSettingsValues() {
        FireBaseLogicService service = ServiceGenerator.createService(FireBaseLogicService.class, System.getProperty("gallery.cdn.url", "http://api.gallery-cdn.example") + "/api/value/");
        service.getSingleValue(activity.getPackageName() + "/" + DataType.APP_VERSION)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SingleValueData>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(SingleValueData value) {
                        Log.d("gallery-library", "appversion: " + value.getValue());
                        // An empty value means no published version and is stored as 0.
                        appVersion = TextUtils.isEmpty(value.getValue()) ? 0 : Integer.valueOf(value.getValue());
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d("gallery-library", "get app version: Error: " + e.getMessage());
                        // After a failed request the version is reset to 0, so any local version
                        // of 0 or more counts as current.
                        appVersion = 0;
                    }

                    @Override
                    public void onComplete() {
                        Log.d("gallery-library", "get app version: onCompleted");
                    }
                });
        service.getSingleValue(activity.getPackageName() + "/" + DataType.CURRENT_MONTH_PATH)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SingleValueData>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(SingleValueData value) {
                        Log.d("gallery-library", "getcurrent month path: " + value.getValue());
                        // A null value falls back to the clock-based path. While the field is
                        // still null, getCurrentMonthReferenceName computes that path from the
                        // date instead of returning the field.
                        if (value.getValue() != null) {
                            currentMonthPath = value.getValue();
                        }else {
                           currentMonthPath = getCurrentMonthReferenceName();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d("gallery-library", "get current month path: Error: " + e.getMessage());
                        // A failure also stores the clock-based path, so later like and view
                        // transactions still target a month node.
                        currentMonthPath = getCurrentMonthReferenceName();
                    }

                    @Override
                    public void onComplete() {
                        Log.d("gallery-library", "get current month path: onCompleted");
                    }
                });
    }

    /**
     * Keeps only the paintings whose status equals StatusAccepted and orders them by likesCount,
     * most liked first; the input list itself is not changed. For likes 5, 9 and 2 the callback
     * receives 9, 5, 2. When nothing passes the filter the callback still runs, with an empty
     * list.
     */
    final void sortAuthorsPaintigns(ArrayList<FirebasePaintingData> paintings, final PublicGalleryCallback publicGalleryCallback) {
        final ArrayList<FirebasePaintingData> filteredList = new ArrayList<>();
        for (FirebasePaintingData data : paintings) {
            Log.d("gallery-library", "filtering: " + data.toString());
            if (data.getProjectStatusId() == StatusAccepted) {
                filteredList.add(data);
            }
        }
        // Lists of zero or one entry are already in order, so the sort is skipped for them.
        if (filteredList.size() > 1) {
            Collections.sort(filteredList, new Comparator<FirebasePaintingData>() {
                @Override
                public int compare(FirebasePaintingData o1, FirebasePaintingData o2) {
                    // Subtracting gives descending order: for counts 3 and 7 the result is 7 - 3 =
                    // 4, which is above 0, so the painting with 7 likes moves ahead.
                    return o2.likesCount - o1.likesCount;
                }
            });
        }
        publicGalleryCallback.onPaintingsDataRetrieved(filteredList);
    }

    /**
     * Sorts the given list in place by date, newest first, and passes that same list on. Dates
     * 100, 300 and 200 come out as 300, 200, 100.
     */
    final void sortUserPaintigns(ArrayList<FirebasePaintingData> paintings, final PublicGalleryCallback publicGalleryCallback) {
        if (paintings.size() > 1) {
            Collections.sort(paintings, new Comparator<FirebasePaintingData>() {
                @Override
                public int compare(FirebasePaintingData o1, FirebasePaintingData o2) {
                    // A null entry compares as equal to any other entry.
                    if (o1 == null || o2 == null) return 0;
                    return Long.valueOf(o2.date).compareTo(o1.date);
                }
            });
        }
        publicGalleryCallback.onPaintingsDataRetrieved(paintings);
    }

    /**
     * Claims userName for userKey when the user-names index has no entry for that name. The
     * callback receives null when the name is taken or the read is cancelled. It receives the new
     * FirebaseUserData after the user record and then the index entry have been written; neither
     * write is awaited before the callback runs.
     */
    public void checkUserNameAvailability(final String userName, final String userKey, final PublicGalleryCallback publicGalleryCallback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Without a database or a user key nothing is queried and the callback is not
                // called. The user sees a Toast instead, and an analytics event records the
                // missing reference.
                if (databaseReference != null && userKey != null) {

                    // The name is used directly as a child key, so this is a direct path read
                    // rather than a search over all users. Firebase keys cannot contain '.', '#',
                    // '$', '[' or ']', so names with those characters are rejected by child().
                    Query query = databaseReference.child("user-names").child(userName);
                    query.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                publicGalleryCallback.onUserDataChanged(null);
                            } else {
                                FirebaseUserData userData = new FirebaseUserData();
                                userData.setDataKey(userKey);
                                userData.setUserName(userName);
                                // setValue replaces whatever is already stored under userKey.
                                databaseReference.child(usersDirectory).child(userKey).setValue(userData);
                                // The index entry stores the name as its own value; only the
                                // presence of the key is checked above.
                                databaseReference.child("user-names/" + userName).setValue(userName);
                                publicGalleryCallback.onUserDataChanged(userData);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            publicGalleryCallback.onUserDataChanged(null);
                        }
                    });

                } else {
                    // This Runnable runs on the AsyncTask pool, and a Toast needs the UI thread,
                    // so the message is posted there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String errorMessage = "No database reference, restart application";
                            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                            Bundle params = new Bundle();
                            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "no_reference_error");
                            FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                        }
                    });
                }

            }
        });
    }

    /**
     * Deprecated check that searches the users node for any record with the same userName and, if
     * there is none, writes a new record under userKey. It runs on the calling thread, tolerates a
     * null callback and needs databaseReference to be set. It writes no user-names entry.
     */
    @Deprecated
    public void checkUserNameAvailabilityOld(final String userName, final String userKey, final PublicGalleryCallback publicGalleryCallback) {
        Query query = databaseReference.child(usersDirectory).orderByChild("userName").equalTo(userName);
        // Filled inside onDataChange. A single-value listener fires once, so the list is filled
        // only once per call.
        final List<FirebaseUserData> list = new ArrayList<>();
        final ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    FirebaseUserData data = ds.getValue(FirebaseUserData.class);
                    list.add(data);
                }

                if (publicGalleryCallback != null) {
                    // Any match, even the caller's own record, counts as taken.
                    if (list.size() > 0) {
                        publicGalleryCallback.onUserDataChanged(null);
                    } else {
                        FirebaseUserData userData = new FirebaseUserData();
                        userData.setDataKey(userKey);
                        userData.setUserName(userName);
                        databaseReference.child(usersDirectory).child(userKey).setValue(userData);
                        publicGalleryCallback.onUserDataChanged(userData);
                    }
                }
                Log.d("gallery-library", "my list size: " + list.size());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (publicGalleryCallback != null) {
                    publicGalleryCallback.onUserDataChanged(null);
                }
            }
        };
        // Single-value listener: it removes itself after one delivery, so it never needs to be
        // detached.
        query.addListenerForSingleValueEvent(valueEventListener);
    }

    public AmazonS3Client getAmazonS3Client() {
        return amazonS3Client;
    }

    /**
     * Null until init has signed in and initDB has run.
     */
    public DatabaseReference getDatabaseReference() {
        return databaseReference;
    }

    /**
     * Path relative to the external storage root, not an absolute path.
     */
    public String getLocalTempDirectory() {
        return localTempDirectory;
    }

    /**
     * Copies the builder settings into the singleton and makes sure a Firebase user exists before
     * the database is opened. With a user already signed in, initDB runs at once; otherwise
     * anonymous sign-in runs first and initDB follows only when it succeeds. When
     * databaseReference is already set, the settings are still replaced, but sign-in and database
     * setup are not repeated.
     */
    public void init(Activity activity, PublicGalleryBuilder builder) {
        this.awsBucketName = builder.awsBucketName;
        this.firebaseDirectory = builder.firebaseDirectory;
        this.paintingsDirectory = builder.paintingsDirectory;
        this.usersDirectory = builder.usersDirectory;
        this.pageRecordsLimit = builder.pageRecordsLimit;
        this.localDirectory = builder.localDirectory;
        // With the default builder this gives "LocalDirectoryTest/.public_temp".
        this.localTempDirectory = localDirectory + "/.public_temp";
        this.localTempDirectorySizeMB = builder.localTempDirectorySizeMB;
        this.preferencesGlobalKey = builder.preferencesGlobalKey;
        this.isPersistenceEnabled = builder.isPersistence;
        this.newContentDirectory = builder.newContentDirectory;
        this.activity = activity;

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // The whole sign-in and database setup is skipped once a database reference exists, for
        // example when another Activity calls init again.
        if (databaseReference == null && mAuth != null) {
            if (mAuth.getCurrentUser() == null || mAuth.getCurrentUser().getUid() == null) {
                try {
                    // The listener is tied to the Activity, so Play Services drops it if that
                    // Activity stops before sign-in completes. In that case initDB does not run
                    // until init is called again.
                    mAuth.signInAnonymously().addOnCompleteListener(this.activity, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // The uid is stored only when none is saved yet, so a uid that is
                                // already in preferences is not overwritten.
                                if (Preferences.getString(PublicGallery.this.activity, PrefsUserUID, null, preferencesGlobalKey) == null) {
                                    Preferences.putString(PublicGallery.this.activity, PrefsUserUID, mAuth.getCurrentUser().getUid(), preferencesGlobalKey);
                                }
                                Log.d("gallery-library", "store User uid: " + mAuth.getCurrentUser().getUid());
                                initDB(builder);
                            } else {
                                // On failure only a warning and a Toast follow. The database stays
                                // null, and methods that check it will report that.
                                Log.w("gallery-library", "signInAnonymously", task.getException());
                                Toast.makeText(PublicGallery.this.activity, "Authentication failed.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e("gallery-library", "Can't initialize Public Gallery. Check Google Play Services availability");
                    Log.e("gallery-library", "error: ", e);
                }
            } else {
                Log.d("gallery-library", "logged User uid: " + mAuth.getCurrentUser().getUid());
                initDB(builder);
            }
        } else {
            Log.e("gallery-library", "Can't initialize Public Gallery. Check Google Play Services availability");
        }
    }

    /**
     * Fetches the paintings that authorNickname liked from the service at FirebaseCDN and delivers
     * them sorted by likesCount, most liked first. Arrays from each onNext are gathered and
     * delivered once, in onComplete. On error a Toast and an analytics event follow, and the
     * database path for liked paintings takes over.
     */
    public void initAuthorLikedPaintings(final String authorNickname, final PublicGalleryCallback publicGalleryCallback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Anayltics.logPublicGalleryEvent(activity, Anayltics.PGShowAuthor);
                                    fireBaseLogicService = ServiceGenerator.createService(FireBaseLogicService.class, FirebaseCDN);
                                    // The request path is the package name, the nickname and the
                                    // DataType name, joined by slashes.
                                    fireBaseLogicService.getAuthorPaintings(activity.getPackageName() + "/" + authorNickname + "/" + DataType.AUTHOR_LIKED_PAINTINGS)
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Observer<FirebasePaintingData[]>() {
                                                // Belongs to this Observer, so each call gathers
                                                // into a fresh list.
                                                final ArrayList<FirebasePaintingData> list = new ArrayList<>();


                                                @Override
                                                public void onSubscribe(Disposable d) {
                                                }

                                                @Override
                                                public void onNext(FirebasePaintingData[] values) {
                                                    Log.d("gallery-library", "initAuthorPaintingsData: new size: " + values.length);
                                                    list.addAll(Arrays.asList(values));
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                    Log.d("gallery-library", "initAuthorPaintingsData: Error: " + e.getMessage());
                                                    // Results are observed on the main thread, so the
                                                    // Toast can be shown directly here.
                                                    Toast.makeText(activity, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    Bundle params = new Bundle();
                                                    params.putString(FirebaseAnalytics.Param.ITEM_ID, e.getMessage());
                                                    FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                                                    // The value true selects the liked-paintings loader.
                                                    loadAuthorPaintingsFromDatabase(authorNickname, true, publicGalleryCallback);
                                                }

                                                @Override
                                                public void onComplete() {
                                                    Log.d("gallery-library", "initAuthorPaintingsData: onCompleted");
                                                    // With a null callback the list is neither sorted
                                                    // nor delivered.
                                                    if (publicGalleryCallback != null) {

                                                        if (list.size() > 1) {
                                                            Collections.sort(list, new Comparator<FirebasePaintingData>() {
                                                                @Override
                                                                public int compare(FirebasePaintingData o1, FirebasePaintingData o2) {
                                                                    return o2.likesCount - o1.likesCount;
                                                                }
                                                            });
                                                        }
                                                        publicGalleryCallback.onPaintingsDataRetrieved(list);
                                                    }
                                                }
                                            });

            }
        });
    }

    /** Starts the author's liked (AuthorLikedPaintingsLoader) or own (AuthorPaintingsLoader) paintings list with the uid of the user named authorNickname. */
    private void loadAuthorPaintingsFromDatabase(final String authorNickname, final boolean liked, final PublicGalleryCallback publicGalleryCallback) {
        // Without a database there is nothing to look up, so the callback receives null at once.
        if (databaseReference == null) {
            publicGalleryCallback.onPaintingsDataRetrieved(null);
            return;
        }
        // Finds the author's record by matching userName among all user records; the record's key
        // is the uid.
        databaseReference.child(usersDirectory).orderByChild("userName").equalTo(authorNickname).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String authorUid = null;
                // If several records share the name, the key of the last child wins. With no match
                // authorUid stays null, and the loader still starts with that null uid.
                for (DataSnapshot user : dataSnapshot.getChildren()) {
                    authorUid = user.getKey();
                }
                // The loader runs on the AsyncTask pool rather than on the database callback
                // thread.
                AsyncTask.execute(liked ? new AuthorLikedPaintingsLoader(PublicGallery.this, authorUid, publicGalleryCallback)
                        : new AuthorPaintingsLoader(PublicGallery.this, authorUid, publicGalleryCallback));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled lookup reports null, just like a missing database.
                publicGalleryCallback.onPaintingsDataRetrieved(null);
            }
        });
    }

    /**
     * Same flow as initAuthorLikedPaintings, but for the paintings the author created. A failed
     * request falls back to the own-paintings database loader.
     */
    public void initAuthorPaintingsData(final String authorNickname, final PublicGalleryCallback publicGalleryCallback) {
        AsyncTask.execute(new Runnable() {
                              @Override
                              public void run() {
                                  Anayltics.logPublicGalleryEvent(activity, Anayltics.PGShowAuthor);
                                                    fireBaseLogicService = ServiceGenerator.createService(FireBaseLogicService.class, FirebaseCDN);
                                                    // Only the DataType segment differs from the
                                                    // liked-paintings request.
                                                    fireBaseLogicService.getAuthorPaintings(activity.getPackageName() + "/" + authorNickname + "/" + DataType.AUTHOR_PAINTINGS)
                                                            .subscribeOn(Schedulers.io())
                                                            .observeOn(AndroidSchedulers.mainThread())
                                                            .subscribe(new Observer<FirebasePaintingData[]>() {
                                                                final ArrayList<FirebasePaintingData> list = new ArrayList<>();


                                                                @Override
                                                                public void onSubscribe(Disposable d) {
                                                                }

                                                                @Override
                                                                public void onNext(FirebasePaintingData[] values) {
                                                                    Log.d("gallery-library", "initAuthorPaintingsData: new size: " + values.length);
                                                                    list.addAll(Arrays.asList(values));
                                                                }

                                                                @Override
                                                                public void onError(Throwable e) {
                                                                    Log.d("gallery-library", "initAuthorPaintingsData: Error: " + e.getMessage());
                                                                    Toast.makeText(activity, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                    Bundle params = new Bundle();
                                                                    params.putString(FirebaseAnalytics.Param.ITEM_ID, e.getMessage());
                                                                    FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                                                                    // The value false selects the loader for the
                                                                    // author's own paintings.
                                                                    loadAuthorPaintingsFromDatabase(authorNickname, false, publicGalleryCallback);
                                                                }

                                                                @Override
                                                                public void onComplete() {
                                                                    Log.d("gallery-library", "initAuthorPaintingsData: onCompleted");
                                                                    if (publicGalleryCallback != null) {

                                                                        if (list.size() > 1) {
                                                                            Collections.sort(list, new Comparator<FirebasePaintingData>() {
                                                                                @Override
                                                                                public int compare(FirebasePaintingData o1, FirebasePaintingData o2) {
                                                                                    return o2.likesCount - o1.likesCount;
                                                                                }
                                                                            });
                                                                        }
                                                                        // Ordered by likes, most first, just like the liked
                                                                        // list.
                                                                        publicGalleryCallback.onPaintingsDataRetrieved(list);
                                                                    }
                                                                }
                                                            });

                            }
                                                  });
    }

    /**
     * Loads this month's top paintings from the /api/top/ service and sorts them by likes, most
     * first. There is no database fallback: a failed request shows a Toast, logs an analytics
     * event and reports null to the callback.
     */
    public void initBestMonthPaintingsData(final PublicGalleryCallback publicGalleryCallback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Anayltics.logPublicGalleryEvent(activity, Anayltics.PGShowMONTH);
                                    // Declared outside the Observer but inside run, so each call
                                    // still gets its own list through the closure.
                                    final ArrayList<FirebasePaintingData> list = new ArrayList<>();
                                    // The base URL comes from the gallery.cdn.url system property
                                    // when it is set.
                                    fireBaseLogicService = ServiceGenerator.createService(FireBaseLogicService.class, System.getProperty("gallery.cdn.url", "http://api.gallery-cdn.example") + "/api/top/");
                                    fireBaseLogicService.getPaintings(activity.getPackageName() + "/" + DataType.TOP_MONTH)
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Observer<FirebasePaintingData[]>() {


                                                @Override
                                                public void onSubscribe(Disposable d) {
                                                }

                                                @Override
                                                public void onNext(FirebasePaintingData[] values) {
                                                    Log.d("gallery-library", "initBestMonthPaintingsData: new size: " + values.length);
                                                    list.addAll(Arrays.asList(values));
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                    Log.d("gallery-library", "initBestMonthPaintingsData: Error: " + e.getMessage());
                                                    Toast.makeText(activity, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    Bundle params = new Bundle();
                                                    params.putString(FirebaseAnalytics.Param.ITEM_ID, e.getMessage());
                                                    FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                                                    // Null, not an empty list, tells the callback that
                                                    // the request failed.
                                                    publicGalleryCallback.onPaintingsDataRetrieved(null);
                                                }

                                                @Override
                                                public void onComplete() {
                                                    Log.d("gallery-library", "initBestMonthPaintingsData: onCompleted");
                                                    if (publicGalleryCallback != null) {


                                                        // Counts 4 and 10 give 10 - 4 = 6, which is above 0,
                                                        // so the painting with 10 likes comes first.
                                                        if (list.size() > 1) {
                                                            Collections.sort(list, new Comparator<FirebasePaintingData>() {
                                                                @Override
                                                                public int compare(FirebasePaintingData o1, FirebasePaintingData o2) {
                                                                    return o2.likesCount - o1.likesCount;
                                                                }
                                                            });
                                                        }
                                                        publicGalleryCallback.onPaintingsDataRetrieved(list);
                                                    }
                                                }
                                            });

            }
        });
    }

    /**
     * Loads the newest paintings and orders them by date, newest first, rather than by likes.
     * Errors show a Toast with a retry hint and report null.
     */
    public void initNewPaintingsData(final PublicGalleryCallback publicGalleryCallback) {
        AsyncTask.execute(new Runnable() {
                              @Override
                              public void run() {
                                  Anayltics.logPublicGalleryEvent(activity, Anayltics.PGShowNEW);
                                                    final ArrayList<FirebasePaintingData> list = new ArrayList<>();
                                                    fireBaseLogicService = ServiceGenerator.createService(FireBaseLogicService.class, System.getProperty("gallery.cdn.url", "http://api.gallery-cdn.example") + "/api/top/");
                                                    fireBaseLogicService.getPaintings(activity.getPackageName() + "/" + DataType.NEW)
                                                            .subscribeOn(Schedulers.io())
                                                            .observeOn(AndroidSchedulers.mainThread())
                                                            .subscribe(new Observer<FirebasePaintingData[]>() {


                                                                @Override
                                                                public void onSubscribe(Disposable d) {
                                                                }

                                                                @Override
                                                                public void onNext(FirebasePaintingData[] values) {
                                                                    Log.d("gallery-library", "initNewPaintingsData: new size: " + values.length);
                                                                    list.addAll(Arrays.asList(values));
                                                                }

                                                                @Override
                                                                public void onError(Throwable e) {
                                                                    String errorMessage = "Error: " + e.getMessage() + " Try later";
                                                                    Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                                                                    Bundle params = new Bundle();
                                                                    params.putString(FirebaseAnalytics.Param.ITEM_ID, e.getMessage());
                                                                    FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                                                                    publicGalleryCallback.onPaintingsDataRetrieved(null);
                                                                }

                                                                @Override
                                                                public void onComplete() {
                                                                    Log.d("gallery-library", "initNewPaintingsData: onCompleted");
                                                                    if (publicGalleryCallback != null) {


                                                                        if (list.size() > 1) {
                                                                            Collections.sort(list, new Comparator<FirebasePaintingData>() {
                                                                                @Override
                                                                                public int compare(FirebasePaintingData projectData, FirebasePaintingData projectData1) {
                                                                                    if (projectData1 == null || projectData == null) return 0;
                                                                                    // The arguments are swapped for descending order:
                                                                                    // dates 100 and 200 compare 200 with 100, which is
                                                                                    // positive, so the painting dated 200 comes first.
                                                                                    return Long.valueOf(projectData1.date).compareTo(Long.valueOf(projectData.date));
                                                                                }
                                                                            });
                                                                        }
                                                                        publicGalleryCallback.onPaintingsDataRetrieved(list);
                                                                    }
                                                                }
                                                            });

                            }
                                                  });
    }

    /**
     * Loads the all-time top paintings from the TOP path. Sorting and error handling match the
     * month list.
     */
    public void initTopPaintingsData(final PublicGalleryCallback publicGalleryCallback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Anayltics.logPublicGalleryEvent(activity, Anayltics.PGShowTOP);
                                    final ArrayList<FirebasePaintingData> list = new ArrayList<>();

                                        fireBaseLogicService = ServiceGenerator.createService(FireBaseLogicService.class, System.getProperty("gallery.cdn.url", "http://api.gallery-cdn.example") + "/api/top/");
                                        fireBaseLogicService.getPaintings(activity.getPackageName() + "/" + DataType.TOP)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(new Observer<FirebasePaintingData[]>() {


                                                    @Override
                                                    public void onSubscribe(Disposable d) {
                                                    }

                                                    @Override
                                                    public void onNext(FirebasePaintingData[] values) {
                                                        Log.d("gallery-library", "initTopPaintingsData: new size: " + values.length);
                                                        list.addAll(Arrays.asList(values));
                                                    }

                                                    @Override
                                                    public void onError(Throwable e) {
                                                        Log.d("gallery-library", "initTopPaintingsData: Error: " + e.getMessage());
                                                        Toast.makeText(activity, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                        Bundle params = new Bundle();
                                                        params.putString(FirebaseAnalytics.Param.ITEM_ID, e.getMessage());
                                                        FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                                                        publicGalleryCallback.onPaintingsDataRetrieved(null);
                                                    }

                                                    @Override
                                                    public void onComplete() {
                                                        Log.d("gallery-library", "initTopPaintingsData: onCompleted");
                                                        if (publicGalleryCallback != null) {

                                                            if (list.size() > 1) {
                                                                Collections.sort(list, new Comparator<FirebasePaintingData>() {
                                                                    @Override
                                                                    public int compare(FirebasePaintingData o1, FirebasePaintingData o2) {
                                                                        return o2.likesCount - o1.likesCount;
                                                                    }
                                                                });
                                                            }
                                                            publicGalleryCallback.onPaintingsDataRetrieved(list);
                                                        }
                                                    }
                                                });


                            }
                                                  }
        );
    }

    /**
     * Starts two independent tasks. UserPaintingsLoader delivers the user's paintings, while a
     * single read of the current user's record delivers profile data through onUserDataChanged.
     * The two callbacks can arrive in either order.
     */
    public void initUserPaintingsData(final PublicGalleryCallback publicGalleryCallback) {
        AsyncTask.execute(new UserPaintingsLoader(this, publicGalleryCallback));
        AsyncTask.execute(new Runnable() {
                              @Override
                              public void run() {
                                  Anayltics.logPublicGalleryEvent(activity, Anayltics.PGShowUSER);
                                                    if (databaseReference != null) {
                                                        // The uid is read from preferences. Without a stored
                                                        // uid or without a database, no user data is
                                                        // reported.
                                                        String myUserUID = PublicGalleryTools.getFirebaseUserUID(activity, preferencesGlobalKey);
                                                        if (myUserUID != null) {
                                                            DatabaseReference ref = databaseReference.child(usersDirectory).child(myUserUID);
                                                            if (ref != null) {
                                                                ref.addListenerForSingleValueEvent(new ValueEventListener() {
                                                                    @Override
                                                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                                                        // A missing record and a cancelled read both stay
                                                                        // silent; the callback hears only about users that
                                                                        // exist.
                                                                        if (dataSnapshot.exists()) {
                                                                            FirebaseUserData data = dataSnapshot.getValue(FirebaseUserData.class);
                                                                            publicGalleryCallback.onUserDataChanged(data);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onCancelled(DatabaseError databaseError) {
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }
                                                }
                              }
        );
    }

    /**
     * A local version of -1 skips the check. Otherwise a version is out of date only when it is
     * below the published one: with appVersion 12, version 11 returns false while 12 or 13 return
     * true. Before the settings arrive appVersion is 0, so every version of 0 or more passes.
     */
    public boolean isAppVersionUpToDate(int currentVersion) {
        Log.d("gallery-library", "local app version: " + currentVersion + "; latest app version: " + appVersion);
        if (currentVersion == -1) return true;
        if (currentVersion < appVersion) return false;
        return true;
    }

    public boolean isStarSelected(FirebasePaintingData projectData, Context context) {
        String userUID = PublicGalleryTools.getFirebaseUserUID(context, preferencesGlobalKey);
        // True only when a uid is stored and appears as a key in the painting's likes map;
        // getLikes must not return null.
        if (userUID != null && projectData.getLikes().containsKey(PublicGalleryTools.getFirebaseUserUID(context, preferencesGlobalKey)))
            return true;
        return false;
    }

    /**
     * Toggles userUID's like on the server. updateUserData flips the key in the user's liked list,
     * and a transaction on each possible painting node flips the like there. Each transaction
     * decides from the server's own copy, so the result does not depend on what the caller shows
     * locally.
     */
    public void launchLikeAction(final String dataKey, final String userUID) {
        Log.d("gallery-library", "like action launched: painting: " + dataKey + " user: " + userUID);
        updateUserData(userUID, dataKey, null);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String[] tables = getPaintingsPossibleLocations();
                for (String table : tables) {
                    // databaseReference must already be set. Every location is tried, because the
                    // painting may be stored in more than one.
                    DatabaseReference ref = databaseReference.child(table).child(dataKey);
                    ref.runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            FirebasePaintingData firebasePaintingData = mutableData.getValue(FirebasePaintingData.class);
                            // A node that does not hold this painting is committed unchanged, so
                            // copies that are absent stay absent.
                            if (firebasePaintingData == null) {
                                return Transaction.success(mutableData);
                            }

                            // An existing like is removed and the count lowered, and marker 1 is
                            // stored in preferences under the painting key. Otherwise the like is
                            // added, the count raised and marker 2 stored. Firebase may run this
                            // handler again when the server copy changes under it, and the marker
                            // is written on every run.
                            if (firebasePaintingData.likes.containsKey(userUID)) {
                                firebasePaintingData.likesCount = firebasePaintingData.likesCount - 1;

                                firebasePaintingData.likes.remove(userUID);
                                Preferences.putInteger(activity, dataKey, 1, preferencesGlobalKey);
                            } else {
                                // Star the post and add self to stars
                                firebasePaintingData.likesCount = firebasePaintingData.likesCount + 1;

                                firebasePaintingData.likes.put(userUID, true);
                                Preferences.putInteger(activity, dataKey, 2, preferencesGlobalKey);
                            }


                            // Set value and report transaction success
                            mutableData.setValue(firebasePaintingData);
                            // Returning success commits the changed copy. On a conflict Firebase
                            // calls doTransaction again with fresh data instead of overwriting.
                            return Transaction.success(mutableData);
                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                            // Transaction completed
                            Log.d("gallery-library", "postTransaction:onComplete: lajk action: " + dataSnapshot.getKey());
                        }
                    });
                }
            }
        });
    }

    /**
     * Adds one to downloadsCount on every node that holds the painting, each node in its own
     * transaction so that views counted at the same time are not lost.
     */
    public void launchViewAction(final String dataKey) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String[] tables = getPaintingsPossibleLocations();
                for (String table : tables) {
                    DatabaseReference ref = databaseReference.child(table).child(dataKey);

                    ref.runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            FirebasePaintingData firebasePaintingData = mutableData.getValue(FirebasePaintingData.class);
                            if (firebasePaintingData == null) {
                                return Transaction.success(mutableData);
                            }

                            // The increment is applied to the server copy read inside the
                            // transaction, not to any count the caller holds.
                            firebasePaintingData.downloadsCount = firebasePaintingData.downloadsCount + 1;
                            // Set value and report transaction success
                            mutableData.setValue(firebasePaintingData);
                            return Transaction.success(mutableData);
                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                            // Transaction completed
                            Log.d("gallery-library", "postTransaction:onComplete: view: " + dataSnapshot.getKey());
                        }
                    });
                }

            }
        });
    }

    /**
     * Call this when leaving the gallery screens so that registered listeners stop firing.
     */
    public void onPublicGalleryExit() {

        detachCallbacksAndSyncs();
    }

    /**
     * Should be called from each Activity's onResume to keep activity and the screen size current.
     * The temp-folder check runs only once a database exists. Before that, the restart hint
     * appears only on the call from onCreate, so it is not repeated on every resume.
     */
    public void onResume(final Activity activity, boolean isOnCreateInvocation) {
        this.activity = activity;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenH = displayMetrics.heightPixels;
        screenW = displayMetrics.widthPixels;

        if (databaseReference == null) {
            if (isOnCreateInvocation)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String errorMessage = "Please, restart application to work properly";
                        Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                });
        } else checkIfTempDirExist();
    }


    /**
     * Uploads a painting. Each local file that is set goes to S3 with public read access under
     * firebaseDirectory/<timestamp>/, and its public URL is recorded. A new record with the
     * moderation status is then written under a push key and added to the current user's
     * paintings. Uploads run one after another and block the pool thread. A failure at any step
     * before the database write stops the whole upload and shows a Toast.
     */
    public void sendDataToServer(final PublicGalleryData data) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (PublicGalleryTools.isNetAvailable(activity)) {
                    if (amazonS3Client != null && databaseReference != null) {
                        try {
                            FirebasePaintingData firebasePaintingData = new FirebasePaintingData();
                            AccessControlList acl = new AccessControlList();
                            // Grants read access to all users, so the recorded URLs can be fetched
                            // without credentials.
                            acl.grantPermission(GroupGrantee.AllUsers, Permission.Read);
                            long time = System.currentTimeMillis();
                            // The millisecond timestamp names the S3 folder and its files: at time
                            // T the thumbnail key is "<firebaseDirectory>/T/T_thumb.png".
                            String fileKey = "" + time;

                            //upload json data
                            if (data.getJsonFilePath() != null) {
                                String keyName = fileKey + ".dat";
                                // File paths in the data are relative to the external storage
                                // root.
                                PutObjectRequest por = new PutObjectRequest(awsBucketName, firebaseDirectory + "/" + fileKey + "/" + keyName, new java.io.File(Environment.getExternalStorageDirectory() + "/" + data.getJsonFilePath())).withAccessControlList(acl);
                                amazonS3Client.putObject(por);
                                // The URL is the gallery.media.url base, when set, followed by the
                                // object key.
                                firebasePaintingData.setProjectJsonUrl(System.getProperty("gallery.media.url", "https://media.gallery-cdn.example") + "/" + por.getKey());
                            }

                            //upload thumb
                            if (data.getThumbFilePath() != null) {
                                String keyName = fileKey + "_thumb.png";
                                PutObjectRequest por1 = new PutObjectRequest(awsBucketName, firebaseDirectory + "/" + fileKey + "/" + keyName, new java.io.File(Environment.getExternalStorageDirectory() + "/" + data.getThumbFilePath())).withAccessControlList(acl);
                                amazonS3Client.putObject(por1);
                                firebasePaintingData.setThumbnailUrl(System.getProperty("gallery.media.url", "https://media.gallery-cdn.example") + "/" + por1.getKey());
                            }

                            //upload original template png, unless it is a bundled template
                            if (data.getTemplateFilePath() != null) {
                                // Paths containing "templates" count as bundled templates: only
                                // the path is recorded and nothing is uploaded.
                                if (data.getTemplateFilePath().contains("templates")) {

                                    firebasePaintingData.setLocalTemplate(true);
                                    firebasePaintingData.setLocalTemplatePath(data.getTemplateFilePath());
                                } else {
                                    String keyName = fileKey + "_template.png";
                                    PutObjectRequest por2 = new PutObjectRequest(awsBucketName, firebaseDirectory + "/" + fileKey + "/" + keyName, new java.io.File(Environment.getExternalStorageDirectory() + "/" + data.getTemplateFilePath())).withAccessControlList(acl);
                                    amazonS3Client.putObject(por2);
                                    firebasePaintingData.setTemplateUrl(System.getProperty("gallery.media.url", "https://media.gallery-cdn.example") + "/" + por2.getKey());
                                }
                            }

                            // New paintings start with the moderation status, so they pass neither
                            // the accepted-status filters nor the accepted-only like and view
                            // actions.
                            firebasePaintingData.setProjectStatusId(StatusModerate);
                            // Screen size from the last onResume; it is 0 if onResume never ran.
                            firebasePaintingData.setScreenWidth(screenW);
                            firebasePaintingData.setScreenHeight(screenH);
                            firebasePaintingData.setProjectAuthor(data.getAuthorName());
                            firebasePaintingData.setProjectName(data.getProjectName());
                            firebasePaintingData.setProjectAuthorUID(data.getAuthorUid());
                            firebasePaintingData.setDate(System.currentTimeMillis());


                            // push() builds a unique, time-ordered key on the device; that key
                            // becomes both the record's dataKey and its child name.
                            String key = databaseReference.push().getKey();
                            firebasePaintingData.setDataKey(key);
                            Log.d("gallery-library", key);
                            databaseReference.child(paintingsDirectory).child(key).setValue(firebasePaintingData);
                            // Adds the key to the user's userPaintings through a transaction.
                            // Nothing changes if the user record does not exist.
                            updateUserData(PublicGalleryTools.getFirebaseUserUID(activity, preferencesGlobalKey), null, key);
                            Anayltics.logPublicGalleryEvent(activity, Anayltics.PGSendPicture);
                        } catch (Exception e) {
                            Log.e("gallery-library", "Error sending data", e);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String errorMessage = "Unable to send picture, try to set proper time on device and restart application";
                                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } else {
                        // A missing client or database is only logged; the user gets no message.
                        Log.d("gallery-library", "Client is null");
                    }
                } else {
                    // There is no network, so nothing is uploaded; the message is posted to the UI
                    // thread because this code runs on the pool.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String errorMessage = "No internet connection";
                            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();

                        }
                    });
                }
            }
        });
    }

    public void setAmazonS3Client(AmazonS3Client amazonS3Client) {
        this.amazonS3Client = amazonS3Client;
    }

    /**
     * Re-reads one painting to refresh the caller: first from paintings-accepted and, only when it
     * is absent there, from the paintings node. The callback receives the fresh record through
     * onPaintingsDataChanged. When neither node holds it, or a read is cancelled, nothing is
     * reported.
     */
    public void updateItemData(final FirebasePaintingData firebasePaintingData, final PublicGalleryCallback publicGalleryCallback) {
        AsyncTask.execute(new Runnable() {
                              @Override
                              public void run() {

                                                ValueEventListener valueEventListener = new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                                        if (dataSnapshot.exists()) {
                                                            FirebasePaintingData newData = dataSnapshot.getValue(FirebasePaintingData.class);
                                                            if (publicGalleryCallback != null) {
                                                                publicGalleryCallback.onPaintingsDataChanged(newData);
                                                            }

                                                        } else {
                                                            // Fallback read, reached only when the accepted copy
                                                            // does not exist.
                                                            databaseReference.child("paintings").child(firebasePaintingData.getDataKey()). addListenerForSingleValueEvent(new ValueEventListener() {
                                                                @Override
                                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                                    if (dataSnapshot.exists()) {
                                                                        FirebasePaintingData newData = dataSnapshot.getValue(FirebasePaintingData.class);
                                                                        if (publicGalleryCallback != null) {
                                                                            publicGalleryCallback.onPaintingsDataChanged(newData);
                                                                        }

                                                                    }
                                                                }

                                                                @Override
                                                                public void onCancelled(DatabaseError databaseError) {
                                                                }
                                                            });
                                                        }
                                                    }

                                                    @Override
                                                    public void onCancelled(DatabaseError databaseError) {
                                                    }
                                                };
                                                // Started as a single-value read, so the listener
                                                // removes itself after one delivery and needs no
                                                // detaching.
                                                databaseReference.child("paintings-accepted").child(firebasePaintingData.getDataKey()).addListenerForSingleValueEvent(valueEventListener);

                            }
                                              }
        );
    }

    /**
     * Runs a transaction on the user's record that appends a new painting key, toggles a liked
     * key, or both; either key may be null to skip that part. A missing user record is committed
     * unchanged.
     */
    public void updateUserData(final String userKey, final String likedPaintingKey, final String newPaintingKey) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseReference ref = databaseReference.child(usersDirectory).child(userKey);
                ref.runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        FirebaseUserData firebaseUserData = mutableData.getValue(FirebaseUserData.class);
                        if (firebaseUserData == null) {
                            return Transaction.success(mutableData);
                        }

                        // The key is appended on each run of the handler, but a retry starts again
                        // from the fresh server copy, so a committed result holds it once per
                        // call.
                        if (newPaintingKey != null) {
                            firebaseUserData.userPaintings.add(newPaintingKey);
                        }

                        if (likedPaintingKey != null) {
                            if (firebaseUserData.userLikedPaintings.contains(likedPaintingKey)) {
                                firebaseUserData.userLikedPaintings.remove(likedPaintingKey);
                            } else {
                                // Liked keys are capped at pageRecordsLimit by dropping the
                                // oldest. With the default of 200 and 200 keys stored, a new like
                                // removes index 0 and then appends, leaving 200.
                                if (firebaseUserData.userLikedPaintings.size() >= pageRecordsLimit) {
                                    firebaseUserData.userLikedPaintings.remove(0);
                                }
                                firebaseUserData.userLikedPaintings.add(likedPaintingKey);
                            }
                        }

                        // Writing the whole object replaces the user record with this updated
                        // copy.
                        mutableData.setValue(firebaseUserData);
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                        // Transaction completed
                        Log.d("gallery-library", "postTransaction:onComplete:userKey: " + dataSnapshot.getKey());
                    }
                });

            }
        });
    }


    /**
     * Counts a view only for accepted paintings. It logs analytics, raises the local
     * downloadsCount so the number on screen updates at once, and sends the increment to every
     * server copy.
     */
    public void launchViewAction(FirebasePaintingData projectData, Context context) {
        if (projectData.getProjectStatusId() == StatusAccepted) {
            Log.d("gallery-library", "View action launched: key: " + projectData.getDataKey());
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle params = new Bundle();
            params.putString("item_name", "view");
            mFirebaseAnalytics.logEvent("view_item", params);
            Anayltics.logPublicGalleryEvent(context, Anayltics.PGViewAction);
            projectData.downloadsCount = projectData.downloadsCount + 1;
            launchViewAction(projectData.getDataKey());
        }
    }


    /**
     * Toggles the like locally for accepted paintings and updates the star icon and the count
     * label right away. It then sends the toggle to the server and logs analytics. The local flip
     * and the server transaction each decide from their own copy of likes.
     */
    public void launchLikeAction(FirebasePaintingData projectData, ImageView starOn, String userUID, TextView likeNum, Context context) {
        if (projectData.getProjectStatusId() == StatusAccepted) {
            if (projectData.likes.containsKey(userUID)) {
                projectData.likesCount = projectData.likesCount - 1;
                projectData.likes.remove(userUID);
                starOn.setImageResource(R.drawable.rating_star_empty);
            } else {
                projectData.likesCount = projectData.likesCount + 1;
                projectData.likes.put(userUID, true);
                starOn.setImageResource(R.drawable.rating_star_full);
            }

            likeNum.setText(PublicGalleryTools.formatNumbers(projectData.getLikesCount()) + "");

            // The server side toggles again from its own data, independently of the local change
            // made above.
            launchLikeAction(projectData.getDataKey(), userUID);

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle params = new Bundle();
            params.putString("item_name", "like");
            mFirebaseAnalytics.logEvent("view_item", params);
            Anayltics.logPublicGalleryEvent(context, Anayltics.PGLikeAction);
        }


    }

    /**
     * Collects the settings for init. Each setter returns the builder for chaining, and any value
     * left unset keeps its default below.
     */
    public static class PublicGalleryBuilder {
        private String awsBucketName = "example-bucket";
        private String firebaseDirectory = "test-public-directory";
        private String paintingsDirectory = "paintings";
        private String newContentDirectory = null;
        private String usersDirectory = "users";
        /**
         * Also the cap on each user's liked-paintings list.
         */
        private int pageRecordsLimit = 200;
        private String localDirectory = "LocalDirectoryTest";
        /**
         * Size limit in megabytes for the temp folder.
         */
        private int localTempDirectorySizeMB = 10;
        private String preferencesGlobalKey = "prefs-common";
        /**
         * Takes effect only when init creates the database for the first time.
         */
        private boolean isPersistence = false;
        private boolean isDebugLogger = false;
        /**
         * When true, init skips fetching the app version and the month path, so appVersion stays 0
         * and the month path stays clock-based.
         */
        private boolean disableLoadingSettings = false;


        public PublicGalleryBuilder() {
        }

        public PublicGalleryBuilder disableLoadingSettings(boolean disableLoadingSettings) {
            this.disableLoadingSettings = disableLoadingSettings;
            return this;
        }

        public PublicGalleryBuilder setAwsBucketName(String awsBucketName) {
            this.awsBucketName = awsBucketName;
            return this;
        }

        /**
         * Turns on DEBUG logging for the database; like persistence, it applies only when the
         * database is first created.
         */
        public PublicGalleryBuilder setDebugLogger(boolean setDebugLogger) {
            this.isDebugLogger = setDebugLogger;
            return this;
        }


        /**
         * Changes the root of every database path and the first segment of the S3 keys.
         */
        public PublicGalleryBuilder setFireBaseDirectory(String firebaseDirectory) {
            this.firebaseDirectory = firebaseDirectory;
            return this;
        }

        public PublicGalleryBuilder setFireBasePaintingsDirectory(String paintingsDirectory) {
            this.paintingsDirectory = paintingsDirectory;
            return this;
        }

        public PublicGalleryBuilder setFireBaseUsersDirectory(String usersDirectory) {
            this.usersDirectory = usersDirectory;
            return this;
        }

        public PublicGalleryBuilder setLocalDirectory(String localDirectory) {
            this.localDirectory = localDirectory;
            return this;
        }

        public PublicGalleryBuilder setLocalTempDirectorySizeMB(int size) {
            this.localTempDirectorySizeMB = size;
            return this;
        }

        public PublicGalleryBuilder setNewContentDirectory(String directoryName) {
            this.newContentDirectory = directoryName;
            return this;
        }

        public PublicGalleryBuilder setPageRecordsLimit(int pageRecordsLimit) {
            this.pageRecordsLimit = pageRecordsLimit;
            return this;
        }

        /**
         * Local disk persistence for the database, applied by initDB.
         */
        public PublicGalleryBuilder setPersistenceEnabled(boolean isPersistence) {
            this.isPersistence = isPersistence;
            return this;
        }


        public PublicGalleryBuilder setPreferencesGlobalKey(String preferencesKey) {
            this.preferencesGlobalKey = preferencesKey;
            return this;
        }
    }
}
