/*
 * Listener contract with three callbacks: a changed user record, a single changed painting, and a
 * list of retrieved paintings.
 */
package com.tellato.gallery_library.listeners;

import com.tellato.gallery_library.data.FirebasePaintingData;
import com.tellato.gallery_library.data.FirebaseUserData;

import java.util.ArrayList;

public interface PublicGalleryCallback {
    void onUserDataChanged(FirebaseUserData userData);
    void onPaintingsDataChanged(FirebasePaintingData paintingData);
    void onPaintingsDataRetrieved(ArrayList<FirebasePaintingData> paintingsList);
}
