/*
 * Collects WallpaperData fields through chained setters, each of which returns the same builder,
 * and createWallpaperData passes them all to the full constructor in one call. Fields never set
 * keep Java defaults: null, 0 or false. Each createWallpaperData call builds a new object from the
 * current values, and arrays are passed by reference, so two objects built from one builder share
 * the same layer arrays.
 */
package com.jalbeza.lw.parallax_wallpaper.data;

public class WallpaperDataBuilder {

   private String access;
   private String category;
   private String key;
   private int listIndex;
   private int rank;
   private String[] layersUrl;
   private String[] layersPaths;
   private String mp4Url;
   private String templateThumbUrl;
   private boolean testContent;
   private long timestamp;
   private long date;
   private String type;
   private boolean isFavorite;

   /**
    * The argument order must match WallpaperData's constructor exactly; neighbours such as the two
    * String arrays, or timestamp and date, share a type, so swapping them would still compile.
    */
   public WallpaperData createWallpaperData() {
      return new WallpaperData(access, category, key, listIndex, rank, layersUrl, layersPaths, mp4Url,
              templateThumbUrl, testContent, timestamp, date, type, isFavorite);
   }

   public WallpaperDataBuilder setAccess(String access) {
      this.access = access;
      return this;
   }

   public WallpaperDataBuilder setCategory(String category) {
      this.category = category;
      return this;
   }

   public WallpaperDataBuilder setDate(long date) {
      this.date = date;
      return this;
   }

   public WallpaperDataBuilder setFavorite(boolean favorite) {
      isFavorite = favorite;
      return this;
   }

   public WallpaperDataBuilder setKey(String key) {
      this.key = key;
      return this;
   }

   public WallpaperDataBuilder setLayersPaths(String[] layersPaths) {
      this.layersPaths = layersPaths;
      return this;
   }

   public WallpaperDataBuilder setLayersUrl(String[] layersUrl) {
      this.layersUrl = layersUrl;
      return this;
   }

   public WallpaperDataBuilder setListIndex(int listIndex) {
      this.listIndex = listIndex;
      return this;
   }

   public WallpaperDataBuilder setMp4Url(String mp4Url) {
      this.mp4Url = mp4Url;
      return this;
   }

   public WallpaperDataBuilder setRank(int rank) {
      this.rank = rank;
      return this;
   }

   public WallpaperDataBuilder setTemplateThumbUrl(String templateThumbUrl) {
      this.templateThumbUrl = templateThumbUrl;
      return this;
   }

   public WallpaperDataBuilder setTestContent(boolean testContent) {
      this.testContent = testContent;
      return this;
   }

   public WallpaperDataBuilder setTimestamp(long timestamp) {
      this.timestamp = timestamp;
      return this;
   }

   public WallpaperDataBuilder setType(String type) {
      this.type = type;
      return this;
   }
}
