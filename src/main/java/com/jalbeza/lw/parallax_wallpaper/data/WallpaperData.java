/*
 * Describes one wallpaper as the app uses it: its metadata, the remote URLs of its image layers,
 * the local paths those layers map to, an MP4 URL field and a favorite flag. Wallpapers creates
 * these objects through WallpaperDataBuilder, and SearchHelper finds them by key. Each getter and
 * setter reads or writes one field directly, with no checks.
 */
package com.jalbeza.lw.parallax_wallpaper.data;

import java.util.Arrays;

public class WallpaperData {

   private String access;
   private String category;
   private String key;
   private int listIndex;
   private int rank;
   /**
    * layersUrl and layersPaths are parallel arrays: index i of each refers to the same layer, and
    * Wallpapers places layer number n at index n-1.
    */
   private String[] layersUrl;
   /**
    * Wallpapers fills each entry with "/.downloaded/" followed by the last segment of the matching
    * URL.
    */
   private String[] layersPaths;
   /**
    * Wallpapers does not set this, so objects it builds hold null here.
    */
   private String mp4Url;
   private String templateThumbUrl;
   private boolean testContent;
   private long timestamp;
   /**
    * Wallpapers keeps a wallpaper only if this value is at most the current time plus one day.
    */
   private long date;
   private String type;
   /**
    * Wallpapers loads this from the preference named FAVORITE_IMAGE plus the key; setFavorite
    * changes only this object, not the stored preference.
    */
   private boolean isFavorite;

   public WallpaperData() {
   }

   public WallpaperData(String access, String category, String key, int listIndex, int rank,
                        String[] layersUrl, String[] layersPaths, String mp4Url, String templateThumbUrl,
                        boolean testContent, long timestamp, long date, String type, boolean isFavorite) {
      this.access = access;
      this.category = category;
      this.key = key;
      this.listIndex = listIndex;
      this.rank = rank;
      this.layersUrl = layersUrl;
      this.layersPaths = layersPaths;
      this.mp4Url = mp4Url;
      this.templateThumbUrl = templateThumbUrl;
      this.testContent = testContent;
      this.timestamp = timestamp;
      this.date = date;
      this.type = type;
      this.isFavorite = isFavorite;
   }

   public String getAccess() {
      return access;
   }

   public String getCategory() {
      return category;
   }

   public long getDate() {
      return date;
   }

   /**
    * SearchHelper calls equals on this value, so a null key on a wallpaper in the Wallpapers list
    * would throw there.
    */
   public String getKey() {
      return key;
   }

   /**
    * Returns the array itself, not a copy, so writing to it changes this object.
    */
   public String[] getLayersPaths() {
      return layersPaths;
   }

   public String[] getLayersUrl() {
      return layersUrl;
   }

   public int getListIndex() {
      return listIndex;
   }

   public String getMp4Url() {
      return mp4Url;
   }

   public int getRank() {
      return rank;
   }

   public String getTemplateThumbUrl() {
      return templateThumbUrl;
   }

   public long getTimestamp() {
      return timestamp;
   }

   public String getType() {
      return type;
   }

   public boolean isFavorite() {
      return isFavorite;
   }

   public boolean isTestContent() {
      return testContent;
   }

   public void setAccess(String access) {
      this.access = access;
   }

   public void setCategory(String category) {
      this.category = category;
   }

   public void setDate(long date) {
      this.date = date;
   }

   public void setFavorite(boolean favorite) {
      isFavorite = favorite;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public void setLayersPaths(String[] layersPaths) {
      this.layersPaths = layersPaths;
   }

   public void setLayersUrl(String[] layersUrl) {
      this.layersUrl = layersUrl;
   }

   public void setListIndex(int listIndex) {
      this.listIndex = listIndex;
   }

   public void setMp4Url(String mp4Url) {
      this.mp4Url = mp4Url;
   }

   public void setRank(int rank) {
      this.rank = rank;
   }

   public void setTemplateThumbUrl(String templateThumbUrl) {
      this.templateThumbUrl = templateThumbUrl;
   }

   public void setTestContent(boolean testContent) {
      this.testContent = testContent;
   }

   public void setTimestamp(long timestamp) {
      this.timestamp = timestamp;
   }

   public void setType(String type) {
      this.type = type;
   }

   @Override
   public String toString() {
      // Arrays.toString prints the array contents instead of the array's identity.
      return "WallpaperData{" +
              "access='" + access + '\'' +
              ", category='" + category + '\'' +
              ", key='" + key + '\'' +
              ", listIndex=" + listIndex +
              ", rank=" + rank +
              ", layersUrl=" + Arrays.toString(layersUrl) +
              ", layersPaths=" + Arrays.toString(layersPaths) +
              ", mp4Url='" + mp4Url + '\'' +
              ", templateThumbUrl='" + templateThumbUrl + '\'' +
              ", testContent=" + testContent +
              ", timestamp=" + timestamp +
              ", date=" + date +
              ", type='" + type + '\'' +
              ", isFavorite=" + isFavorite +
              '}';
   }
}
