/*
 * Plain data holder for Facebook and AdMob ad identifiers plus the AdMob app id, filled by Gson
 * from JSON using the key in each SerializedName annotation. Gson writes the private fields
 * directly, so the setters only matter for code that builds or adjusts a config by hand. A key
 * absent from the JSON leaves its field null, and the getters return that null unchanged, so
 * callers must check a value before passing it on.
 */
package com.tellato.android.ads;

import com.google.gson.annotations.SerializedName;

public class AdsManagerConfig {


    /**
     * Gson matches each field below to the JSON key in its annotation, not to the field name.
     * Renaming a field keeps parsing intact, but changing a key leaves that field null for JSON
     * that still uses the old key.
     */
    @SerializedName("cc-ads-pnative-fb")
    private String fbNativAdId;

    @SerializedName("cc-ads-pbanner-fb")
    private String fbBannerId;

    @SerializedName("cc-ads-uid-admob-native")
    private String admobNativeID;

    @SerializedName("cc-ads-plid-fb")
    private String fbInterstitialId;

    @SerializedName("cc-ads-uid-admob")
    private String admobInterstitialId;

    @SerializedName("cc-ads-uid-admob-adreward")
    private String admobAdRewardId;

    @SerializedName("cc-ads-uid-admob-banner")
    private String admobBannerId;

    @SerializedName("cc-admob-appid")
    private String admobAppId;

    public String getAdmobAdRewardId() {
        return admobAdRewardId;
    }

    public String getAdmobAppId() {
        return admobAppId;
    }

    public String getAdmobBannerId() {
        return admobBannerId;
    }

    public String getAdmobInterstitialId() {
        return admobInterstitialId;
    }

    public String getAdmobNativeID() {
        return admobNativeID;
    }

    public String getFbBannerId() {
        return fbBannerId;
    }

    public String getFbInterstitialId() {
        return fbInterstitialId;
    }

    public String getFbNativAdId() {
        return fbNativAdId;
    }

    public void setAdmobAdRewardId(String admobAdRewardId) {
        this.admobAdRewardId = admobAdRewardId;
    }

    public void setAdmobAppId(String admobAppId) {
        this.admobAppId = admobAppId;
    }

    public void setAdmobBannerId(String admobBannerId) {
        this.admobBannerId = admobBannerId;
    }

    public void setAdmobInterstitialId(String admobInterstitialId) {
        this.admobInterstitialId = admobInterstitialId;
    }

    public void setAdmobNativeID(String admobNativeID) {
        this.admobNativeID = admobNativeID;
    }

    public void setFbBannerId(String fbBannerId) {
        this.fbBannerId = fbBannerId;
    }

    public void setFbInterstitialId(String fbInterstitialId) {
        this.fbInterstitialId = fbInterstitialId;
    }

    public void setFbNativAdId(String fbNativAdId) {
        this.fbNativAdId = fbNativAdId;
    }

    /**
     * Labels each value with its JSON key, so log output can be matched against the source JSON; a
     * null field prints as the text null.
     */
    @Override
    public String toString(){
        return
                "AdsManagerConfig{" +
                        "cc-ads-pnative-fb = '" + fbNativAdId + '\'' +
                        ",cc-ads-pbanner-fb = '" + fbBannerId + '\'' +
                        ",cc-ads-uid-admob-native = '" + admobNativeID + '\'' +
                        ",cc-ads-plid-fb = '" + fbInterstitialId + '\'' +
                        ",cc-ads-uid-admob = '" + admobInterstitialId + '\'' +
                        ",cc-ads-uid-admob-adreward = '" + admobAdRewardId + '\'' +
                        ",cc-ads-uid-admob-banner = '" + admobBannerId + '\'' +
                        ",cc-admob-appid = '" + admobAppId + '\'' +
                        "}";
    }

}
