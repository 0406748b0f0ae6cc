// Stands in for Firebase Functions' FirebaseFunctions (firebase-functions is not served): callables over HTTP.
package com.google.firebase.functions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Callables are POSTed to {@code <firebase.functions.url>/<name>} (system property; default: the
 * project's Cloud Functions origin).
 */
public class FirebaseFunctions {

    private static final String DEFAULT_URL = "https://us-central1-parallax-live-wallpaper.cloudfunctions.net";

    // Network calls run off the main thread, as Firebase's HTTP client does
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "FirebaseFunctions");
        thread.setDaemon(true);
        return thread;
    });

    private static FirebaseFunctions instance;

    public static synchronized FirebaseFunctions getInstance() {
        if (instance == null) {
            instance = new FirebaseFunctions();
        }
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }

    static String getUrl(String name) {
        return System.getProperty("firebase.functions.url", DEFAULT_URL) + "/" + name;
    }
}
