// Stands in for Firebase Auth's FirebaseAuth (firebase-auth is not served): anonymous sign-in always succeeds.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseAuth {

    private static final String UID_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static FirebaseAuth instance;

    private final FirebaseApp app;
    private FirebaseUser currentUser;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
    }

    /** One per FirebaseApp, as Firebase's. */
    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAuth(app);
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Signs in a new anonymous user (or keeps the signed-in one, as Firebase does); completes on the main thread. */
    public Task<AuthResult> signInAnonymously() {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (FirebaseAuth.this) {
                if (currentUser == null) {
                    StringBuilder uid = new StringBuilder();
                    SecureRandom random = new SecureRandom();
                    for (int i = 0; i < 28; i++) {
                        uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
                    }
                    currentUser = new FirebaseUser(uid.toString());
                }
            }
            source.setResult(new AuthResult() {
            });
        });
        return source.getTask();
    }
}
