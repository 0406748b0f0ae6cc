/*
 * Holds one ad entry as a Gson-mapped record. Each field carries @Expose and a @SerializedName
 * equal to its JSON key, and each is read or written through a plain getter or setter. In this
 * package, CmAdsAdapter reads only templateThumbUrl, to load the row thumbnail.
 */
package com.jalbeza.lw.parallax_wallpaper.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CmAdsItem {
   @Expose
   @SerializedName("adPackage")
   private String adPackage;
   @Expose
   @SerializedName("adUrl")
   private String adUrl;
   @Expose
   @SerializedName("isCMAd")
   private boolean isCMAd;
   @Expose
   @SerializedName("key")
   private String key;
   @Expose
   @SerializedName("listIndex")
   private int listIndex;
   @Expose
   @SerializedName("templateThumbUrl")
   private String templateThumbUrl;
   @Expose
   @SerializedName("testContent")
   private boolean testContent;
   @Expose
   @SerializedName("timestamp")
   private long timestamp;

   public String getAdPackage() {
      return adPackage;
   }

   public String getAdUrl() {
      return adUrl;
   }

   public String getKey() {
      return key;
   }

   public int getListIndex() {
      return listIndex;
   }

   public String getTemplateThumbUrl() {
      return templateThumbUrl;
   }

   public long getTimestamp() {
      return timestamp;
   }

   public boolean isCMAd() {
      return isCMAd;
   }

   public boolean isTestContent() {
      return testContent;
   }

   public void setAdPackage(String adPackage) {
      this.adPackage = adPackage;
   }

   public void setAdUrl(String adUrl) {
      this.adUrl = adUrl;
   }

   /**
    * Writes the isCMAd field, which is read back through isCMAd().
    */
   public void setCMAd(boolean CMAd) {
      isCMAd = CMAd;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public void setListIndex(int listIndex) {
      this.listIndex = listIndex;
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

   @Override
   public String toString() {
      // The printed label is NewContentData rather than the class name, so log output from this
      // method carries that prefix.
      return "NewContentData{" +
              "key='" + key + '\'' +
              ", timestamp=" + timestamp +
              ", templateThumbUrl='" + templateThumbUrl + '\'' +
              ", listIndex=" + listIndex +
              ", adPackage='" + adPackage + '\'' +
              ", adUrl='" + adUrl + '\'' +
              ", isCMAd=" + isCMAd +
              ", testContent=" + testContent +
              '}';
   }
}
