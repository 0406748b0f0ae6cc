/*
 * Gson model of one cross-promoted app entry in the cached promo JSON, with fields mapped from the
 * JSON keys by @SerializedName.
 */
package com.tellato.android.sb.cross_promo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CrossPromoApp {

    @SerializedName("app_title")
    @Expose
    String app_title;

    @SerializedName("key")
    @Expose
    String key;

    @SerializedName("testContent")
    @Expose
    boolean testContent;

    /**
     * Sort key for getCrossPromoList, which orders entries from highest to lowest index.
     */
    @SerializedName("listIndex")
    @Expose
    int listIndex;

    /**
     * The JSON key package maps here. The package name is also the preference key for the app's
     * rewarded flag and the target of its store link.
     */
    @SerializedName("package")
    @Expose
    String packageName;

    /**
     * Image URL that the adapter loads into the item's thumbnail.
     */
    @SerializedName("url")
    @Expose
    String url;

    public String getApp_title() {
        return app_title;
    }

    public String getKey() {
        return key;
    }

    public int getListIndex() {
        return listIndex;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getUrl() {
        return url;
    }

    public boolean isTestContent() {
        return testContent;
    }

    public void setApp_title(String app_title) {
        this.app_title = app_title;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setListIndex(int listIndex) {
        this.listIndex = listIndex;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setTestContent(boolean testContent) {
        this.testContent = testContent;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
