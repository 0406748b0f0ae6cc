// Stands in for Firebase Database's DatabaseReference (firebase-database is not served).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DatabaseReference extends Query {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandChars = new int[12];

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null);
    }

    /**
     * Firebase throws on invalid path characters such as '.', '#' or '$'; this stub accepts them
     * and only drops empty segments.
     */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                childPath.add(segment);
            }
        }
        return new DatabaseReference(database, childPath);
    }

    /** A child at a new key: unique and ordered by creation time, as Firebase's push ids. */
    public DatabaseReference push() {
        return child(nextPushId(System.currentTimeMillis()));
    }

    public String getKey() {
        return key();
    }

    /**
     * Completes once the in-memory write is done, whereas Firebase's task waits for the server to
     * commit the write.
     */
    public Task<Void> setValue(Object value) {
        database.set(path, Nodes.toNode(CustomClassMapper.convertToPlainJavaTypes(value)));
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        FirebaseDatabase.postToMainThread(() -> source.setResult(null));
        return source.getTask();
    }

    /**
     * The handler runs once with no retry, unlike Firebase, which reruns it when the server value
     * differs.
     */
    public void runTransaction(final Transaction.Handler handler) {
        FirebaseDatabase.runLoop.execute(() -> {
            DatabaseError error = null;
            boolean committed = false;
            Object current;
            synchronized (database) {
                try {
                    Transaction.Result result = handler.doTransaction(new MutableData(database.get(path)));
                    if (result.success) {
                        database.set(path, result.node);
                        committed = true;
                    }
                } catch (Throwable e) {
                    error = new DatabaseError("User code called from the Firebase Database runloop threw an exception: " + e);
                }
                current = database.get(path);
            }
            final DatabaseError finalError = error;
            final boolean finalCommitted = committed;
            final DataSnapshot snapshot = new DataSnapshot(key(), current);
            FirebaseDatabase.postToMainThread(() -> handler.onComplete(finalError, finalCommitted, snapshot));
        });
    }

    private static synchronized String nextPushId(long now) {
        boolean duplicateTime = now == lastPushTime;
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now = now / 64;
        }
        if (!duplicateTime) {
            for (int i = 0; i < 12; i++) {
                lastRandChars[i] = random.nextInt(64);
            }
        } else {
            // same millisecond: the last id's random part plus one
            int i = 11;
            for (; i >= 0 && lastRandChars[i] == 63; i--) {
                lastRandChars[i] = 0;
            }
            lastRandChars[i]++;
        }
        for (int i = 0; i < 12; i++) {
            id[8 + i] = PUSH_CHARS.charAt(lastRandChars[i]);
        }
        return new String(id);
    }
}
