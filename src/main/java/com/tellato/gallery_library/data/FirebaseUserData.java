/*
 * Holds one user record for Firebase Realtime Database mapping: a name, a key, and two string
 * lists named for the user's own and liked paintings, with get/set pairs and a toString for
 * logging.
 */
package com.tellato.gallery_library.data;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.ArrayList;
import java.util.List;

@IgnoreExtraProperties
public class FirebaseUserData {
    public String userName;
    /**
     * Start as empty lists so callers can add to them before any data is read; the setters can
     * still replace them with null.
     */
    public List<String> userPaintings = new ArrayList<>();
    public List<String> userLikedPaintings = new ArrayList<>();
    public String dataKey;

    public String getDataKey() {
        return dataKey;
    }

    /**
     * Returns the live list; adding to it changes this object directly.
     */
    public List<String> getUserLikedPaintings() {
        return userLikedPaintings;
    }

    public String getUserName() {
        return userName;
    }

    public List<String> getUserPaintings() {
        return userPaintings;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public void setUserLikedPaintings(List<String> userLikedPaintings) {
        this.userLikedPaintings = userLikedPaintings;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserPaintings(List<String> userPaintings) {
        this.userPaintings = userPaintings;
    }

    @Override
    public String toString() {
        return "FirebaseUserData{" +
                "dataKey='" + dataKey + '\'' +
                ", userName='" + userName + '\'' +
                ", userPaintings=" + userPaintings +
                ", userLikedPaintings=" + userLikedPaintings +
                '}';
    }
}
