/*
 * Loads the paintings an author has liked from the Firebase Realtime Database and hands them to
 * PublicGallery for sorting. run() logs an analytics event and reads the author's
 * userLikedPaintings list once. For each painting UID in that list it issues one single-value
 * lookup under paintings-accepted. All lookups share one result list and one answer counter, and
 * when the counter reaches the list's child count the paintings go to gallery.sortAuthorsPaintigns
 * with the caller's callback. A missing database reference or author UID, an empty list or a
 * cancelled read reports null instead.
 */
package com.tellato.gallery_library;

import android.util.Log;

import com.tellato.android.common.tools.Anayltics;
import com.tellato.gallery_library.data.FirebasePaintingData;
import com.tellato.gallery_library.listeners.PublicGalleryCallback;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * Wybór lubianych obrazów przez autora
 */
class AuthorLikedPaintingsLoader implements Runnable {

    final String authorUID;
    final PublicGalleryCallback publicGalleryCallback;
    final PublicGallery gallery;

    AuthorLikedPaintingsLoader(PublicGallery publicGallery, String userUID, PublicGalleryCallback callback) {
        gallery = publicGallery;
        authorUID = userUID;
        publicGalleryCallback = callback;
    }

    @Override
    public void run() {
        // Logged before the guard below, so the event is recorded even when the load ends at once
        // with null.
        Anayltics.logPublicGalleryEvent(gallery.activity, Anayltics.PGShowAuthorLiked);

        // Captured by every lookup listener; paintings are appended in the order the answers
        // arrive, not in the order of the liked list.
        final ArrayList<FirebasePaintingData> list = new ArrayList<>();
        if (gallery.databaseReference == null || authorUID == null) {
            publicGalleryCallback.onPaintingsDataRetrieved(null);
            return;
        }

        gallery.databaseReference.child(gallery.usersDirectory).child(authorUID).child("userLikedPaintings").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final long childrenCount = dataSnapshot.getChildrenCount();
                Log.d(Const.TAG, "User ASK size: " + childrenCount);
                // An empty liked list gets null, the same value a failure gives, rather than an
                // empty list.
                if (childrenCount == 0) {
                    publicGalleryCallback.onPaintingsDataRetrieved(null);
                    return;
                }
                final long[] answered = {0}; // the paintings looked up, found or not

                Iterable<DataSnapshot> snapshots = dataSnapshot.getChildren();
                for (DataSnapshot snapshot : snapshots) {
                    String paintingUID = snapshot.getValue(String.class);

                    if (paintingUID != null) {
                        gallery.databaseReference.child("paintings-accepted").child(paintingUID).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                FirebasePaintingData painting = dataSnapshot.getValue(FirebasePaintingData.class);
                                // A UID absent from paintings-accepted adds nothing but is still
                                // counted below, so the load can finish.
                                if (painting != null) {
                                    list.add(painting);
                                }
                                // Example: with three liked UIDs, the answer that raises the
                                // counter from 2 to 3 triggers sorting, and it does so only once.
                                if (childrenCount == ++answered[0]) {
                                    gallery.sortAuthorsPaintigns(list, publicGalleryCallback);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                // After a cancellation sets the counter to the total, later
                                // answers push it past the total, so they never equal it and never
                                // sort.
                                if (answered[0] < childrenCount) {
                                    answered[0] = childrenCount; // reported once: the answers still to come call back no more
                                    publicGalleryCallback.onPaintingsDataRetrieved(null);
                                }
                            }
                        });
                    }

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                publicGalleryCallback.onPaintingsDataRetrieved(null);
            }
        });

    }
}
