/*
 * Builds and caches the app's list of WallpaperData from JSON, inside a lazily created singleton.
 * The source is the map saved under the json_list_preference preference when it parses, and
 * otherwise the bundled wallpapers.json asset read as a list. Entries are sorted by listIndex,
 * highest first, and turned into WallpaperData with per-layer URLs and local paths. Only those
 * dated no later than one day ahead are kept. getWallpapers loads the list once and then returns
 * the cached copy, initializeWallpapersList forces a reload, and setWallpapers replaces the list.
 */
package com.jalbeza.lw.parallax_wallpaper.data;

import android.content.Context;
import android.util.Log;

import com.jalbeza.lw.parallax_wallpaper.EventException;
import com.jalbeza.lw.parallax_wallpaper.helpers.Preferences;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class Wallpapers {
   private static Wallpapers instance = null;

   private ArrayList<WallpaperData> wallpapers;

   public static Wallpapers getInstance() {
      if (instance == null) {
         instance = new Wallpapers();
      }
      return instance;
   }

   private void initWallpapersFromJson(Context context) {
      // load json
      HashMap<String, DownloadableContentData> storedJson = null;
      // A null result means nothing has been saved, which sends the code straight to the bundled
      // asset.
      String storedJsonData = Preferences.getString(context, "json_list_preference", null);
      Gson gson = new Gson();
      String essentialJson = loadDefaultJSON(context);
      ArrayList<DownloadableContentData> contentArray = new ArrayList<>();
      Type mapType = new TypeToken<HashMap<String, DownloadableContentData>>() {
      }.getType();
      Type listType = new TypeToken<Collection<DownloadableContentData>>() {
      }.getType();

      if (storedJsonData != null) {
         try {
            // On bad syntax the error is logged and posted to EventBus, and storedJson stays null,
            // so the asset is used instead.
            storedJson = gson.fromJson(storedJsonData, mapType);
         } catch (JsonSyntaxException e) {
            Log.d("CloudContent", "invalid json: ", e);
            EventBus.getDefault().post(new EventException(e));
         }

         if (storedJson == null) {
            // Also reached when the stored text parses without error to null.
            contentArray = gson.fromJson(essentialJson, listType);
         } else {
            // Only the map values are kept; the map keys play no part in what follows.
            for (Map.Entry<String, DownloadableContentData> entry : storedJson.entrySet()) {
               contentArray.add(entry.getValue());
               Log.d("Content: ", entry.getValue().toString());
            }
            Log.d("Content size: ", "" + contentArray.size());
         }
      } else {
         contentArray = gson.fromJson(essentialJson, listType);
      }

      Collections.sort(contentArray, new Comparator<DownloadableContentData>() {
         public int compare(DownloadableContentData p1, DownloadableContentData p2) {
            // The subtraction gives descending order: for p1 with listIndex 2 and p2 with 5 it
            // returns 3, so p1 sorts after p2 and 5 comes first.
            return p2.getListIndex() - p1.getListIndex();
         }
      });

      ArrayList<WallpaperData> wallpapers = new ArrayList<>();
      for (DownloadableContentData content : contentArray) {
         // Entries without a content map produce no wallpaper.
         if (content.getContent() == null) {
            continue;
         }
         Log.i("check ", " " + content.toString());
         // Both arrays are sized by the layer count, so the layer numbers must run from 1 up to
         // that count: a number outside the range throws ArrayIndexOutOfBoundsException, and a gap
         // leaves a null slot.
         String layersUrl[] = new String[content.getContent().entrySet().size()];
         String layerPaths[] = new String[content.getContent().entrySet().size()];
          // content keys carry a one-character prefix followed by a 1-based layer number
          for (Map.Entry<String, String> entry : content.getContent().entrySet()) {
            String key = entry.getKey().toString();
            // For a key such as "x3" this leaves "3", which becomes index 2; a remainder that is
            // not an integer makes Integer.valueOf throw NumberFormatException.
            key = key.substring(1, key.length());
            int layerIndex = Integer.valueOf(key) - 1;

            layersUrl[layerIndex] = entry.getValue().toString();
            // Keeps only the text after the last slash, so "a/b/layer.png" maps to
            // "/.downloaded/layer.png"; two layers with the same file name get the same path.
            layerPaths[layerIndex] = "/.downloaded/" +
                    entry.getValue().toString().substring(entry.getValue().toString().lastIndexOf("/") + 1, entry.getValue().toString().length());
         }
         // The favorite flag comes from a preference keyed by FAVORITE_IMAGE plus the wallpaper
         // key, defaulting to false when it is absent.
         WallpaperData wallpaper = new WallpaperDataBuilder().
                 setLayersUrl(layersUrl).
                 setLayersPaths(layerPaths).
                 setAccess(content.getAccess()).
                 setCategory(content.getCategory()).
                 setDate(content.getDate()).setKey(content.getKey()).setListIndex(content.getListIndex()).
                 setRank(content.getRank()).setTemplateThumbUrl(content.getTemplateThumbUrl()).setType(content.getType()).
                 setFavorite(Preferences.getBoolean(context, Preferences.Keys.FAVORITE_IMAGE + content.getKey(), Boolean.FALSE)).
                 setTimestamp(content.getTimestamp()).createWallpaperData();

         // only keep wallpapers dated no later than one day from now
         final Date todayDate = new Date();
         // Adds 86,400,000 ms, which is 24 hours; the int product 60*60*1000*24 fits without
         // overflow.
         todayDate.setTime(todayDate.getTime() + 60 * 60 * 1000 * 24);
         long millis = todayDate.getTime();
         if (wallpaper.getDate() <= millis) {
            wallpapers.add(wallpaper);
         }
      }
      // The field is assigned only after the whole build finishes, so an exception part way
      // through leaves the previous list in place.
      this.wallpapers = wallpapers;
   }


   public ArrayList<WallpaperData> getWallpapers(Context context) {
      if (wallpapers == null) {
         // Only a null list triggers loading; an empty list is cached and returned as is.
         initWallpapersFromJson(context);
      }
      return wallpapers;
   }

   public void initializeWallpapersList(Context context){
      // Rebuilds from the current preference and asset and swaps in a new list object; code still
      // holding the old list keeps the old contents.
      initWallpapersFromJson(context);
   }

   public String loadDefaultJSON(Context context) {
      String json = null;
      try {
         InputStream inputStream = context.getAssets().open("wallpapers.json");
         // The buffer is sized from available() and filled by one read call, then decoded as
         // UTF-8.
         int size = inputStream.available();
         byte[] buffer = new byte[size];
         inputStream.read(buffer);
         inputStream.close();
         json = new String(buffer, "UTF-8");

      } catch (IOException ex) {
         ex.printStackTrace();
         EventBus.getDefault().post(new EventException(ex));
         // A read failure is printed and posted to EventBus as an EventException, and the method
         // returns null.
         return null;
      }
      return json;
   }
   /**
    * Replaces the cached list; passing null makes the next getWallpapers call rebuild it from
    * JSON.
    */
   public void setWallpapers(ArrayList<WallpaperData> wallpapers) {
      this.wallpapers = wallpapers;
   }
}
