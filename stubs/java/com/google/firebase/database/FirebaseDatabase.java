// Stands in for Firebase Realtime Database (firebase-database is not served): an in-memory tree.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One per FirebaseApp, as Firebase's. Reads, writes and transactions work on the in-memory tree;
 * listeners and completions are called back on the main thread, transaction handlers on the
 * database's own thread, as Firebase does.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    // transactions run here, one at a time, like Firebase's run loop
    static final ExecutorService runLoop = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FirebaseDatabaseWorker");
        thread.setDaemon(true);
        return thread;
    });

    private final FirebaseApp app;
    private Object root;

    private FirebaseDatabase(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseDatabase(app);
        }
        return instance;
    }

    // nothing is logged, and the tree only lives in memory: these settings change nothing here
    public void setLogLevel(Logger.Level logLevel) {
    }

    public void setPersistenceEnabled(boolean isEnabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    synchronized Object get(List<String> path) {
        return Nodes.child(root, path);
    }

    /** Sets the node at path (null removes it, and the parents it leaves empty). */
    synchronized void set(List<String> path, Object node) {
        root = set(root, path, 0, node);
    }

    @SuppressWarnings("unchecked")
    private static Object set(Object parent, List<String> path, int depth, Object node) {
        if (depth == path.size()) {
            return node;
        }
        TreeMap<String, Object> children = new TreeMap<>(Nodes.KEY_ORDER);
        if (parent instanceof Map) {
            children.putAll((Map<String, Object>) parent);
        }
        Object child = set(children.get(path.get(depth)), path, depth + 1, node);
        if (child == null) {
            children.remove(path.get(depth));
        } else {
            children.put(path.get(depth), child);
        }
        return children.isEmpty() ? null : children;
    }

    static void postToMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
