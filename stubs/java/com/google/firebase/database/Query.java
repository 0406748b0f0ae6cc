// Stands in for Firebase Database's Query (firebase-database is not served).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** A location, optionally filtered to the children whose child at orderByChild equals equalTo. */
public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    private final String orderByChild;
    private final String equalTo;

    Query(FirebaseDatabase database, List<String> path, String orderByChild, String equalTo) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String path) {
        return new Query(database, this.path, path, equalTo);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderByChild, value);
    }

    /** The data as it is when the event is raised, on the main thread. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        FirebaseDatabase.postToMainThread(() -> listener.onDataChange(new DataSnapshot(key(), select(database.get(path)))));
    }

    // Only single-value listeners are ever added, and as in Firebase removing one doesn't cancel its pending event
    public void removeEventListener(ValueEventListener listener) {
    }

    public void removeEventListener(ChildEventListener listener) {
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    private Object select(Object node) {
        if (equalTo == null) {
            return node;
        } else if (!(node instanceof Map)) {
            return null;
        }
        TreeMap<String, Object> selected = new TreeMap<>(Nodes.KEY_ORDER);
        List<String> childPath = orderByChild == null ? new ArrayList<>() : Arrays.asList(orderByChild.split("/"));
        for (Map.Entry<?, ?> child : ((Map<?, ?>) node).entrySet()) {
            // without orderByChild Firebase compares priorities, which are never set here
            if (orderByChild != null && equalTo.equals(Nodes.child(child.getValue(), childPath))) {
                selected.put((String) child.getKey(), child.getValue());
            }
        }
        return selected.isEmpty() ? null : selected;
    }
}
