/*
 * Runs a free-text wallpaper search against a remote HTTP endpoint with Volley and keeps the
 * matching WallpaperData objects in a process-wide singleton list. initialize must run first,
 * because sendQuery clears the list it creates and builds the request queue from its Context. Keys
 * from the response's templates array are matched against the wallpapers already loaded by
 * Wallpapers, so only known wallpapers appear in the results. SearchListener.searchEnded is called
 * on both success and error, after which callers read getWallpapers.
 */
package com.jalbeza.lw.parallax_wallpaper.data;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalbeza.lw.parallax_wallpaper.listeners.SearchListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Locale;

public class SearchHelper {
   /**
    * Created lazily on the first getInstance call and shared from then on.
    */
   private static SearchHelper instance = null;

   private Context context;
   private ArrayList<WallpaperData> wallpapers;
   private RequestQueue queue;

   public static SearchHelper getInstance() {
      if (instance == null) {
         instance = new SearchHelper();
      }
      return instance;
   }

   /**
    * Returns the live list: it is null until initialize runs, sendQuery clears it at once, and it
    * is refilled only when a successful response arrives.
    */
   public ArrayList<WallpaperData> getWallpapers() {
      return wallpapers;
   }

   public void initialize(Context context) {
      this.context = context;
      wallpapers = new ArrayList<WallpaperData>();
   }

   public void sendQuery(final String query, final SearchListener searchListener) {
      // Clearing happens before the request is sent, so readers see an empty list until the
      // callback runs.
      wallpapers.clear();

      String lang = Locale.getDefault().getLanguage();
      // Rebuilds a locale with the upper-cased language as its country and reads the language
      // back, so "en" goes through Locale("en", "EN") and comes back as "en".
      lang = new Locale(lang, lang.toUpperCase()).getLanguage();

      // The queue is created once, from the initialized context, and reused for later queries.
      if (queue == null) queue = Volley.newRequestQueue(context);
      // The base can be overridden by the search.url system property; Uri.encode escapes the term,
      // so "blue sky" is sent as "blue%20sky", and page 0 with size 1400 requests up to 1400
      // results in one page.
      String url = System.getProperty("search.url", "https://search.example") + "/api/search?pcg=com.jalbeza.app.w3d.wallpaper.parallax.live.background&lang=" +
              lang + "&term=" + Uri.encode(query) + "&page=0&size=1400";
      Response.Listener<String> successListener = new Response.Listener<String>() {
         @Override
         public void onResponse(String response) {
            Log.i("check response: ", " " + ((response.length() > 500) ? response.substring(0, 500) : response));
            JsonObject dataObject = new JsonParser().parse(response).getAsJsonObject();
            JsonArray templates = dataObject.getAsJsonArray("templates");

            // This local list shadows the field; results gather here and reach the field only
            // after the whole array has been matched.
            ArrayList<WallpaperData> wallpapers = new ArrayList<>();

            // map each result key to a known wallpaper, skipping duplicates
            for (JsonElement template : templates) {
               String key = template.getAsJsonObject().get("firebaseKey").getAsString();
               boolean found = false;
               // Checks keys already collected, so a key that appears twice in the response is
               // added once.
               for (WallpaperData wallpaper : wallpapers) {
                  if (wallpaper.getKey().equals(key)) {
                     found = true;
                  }
               }
               if (!found) {
                  // Looks the key up among the wallpapers held by Wallpapers, which loads them on
                  // first use; keys with no known wallpaper are dropped.
                  for (WallpaperData wallpaper : Wallpapers.getInstance().getWallpapers(context)) {
                     if (wallpaper.getKey().equals(key)) {
                        wallpapers.add(wallpaper);
                        break;
                     }

                  }
               }

            }
            // Appends to the list cleared in sendQuery, so the object returned earlier by
            // getWallpapers now holds the results.
            SearchHelper.this.wallpapers.addAll(wallpapers);
            searchListener.searchEnded();
         }
      };
      Response.ErrorListener errorListener = new Response.ErrorListener() {
         @Override
         public void onErrorResponse(VolleyError error) {
            // An error still ends the search, leaving the list empty as sendQuery cleared it.
            searchListener.searchEnded();
         }
      };
      StringRequest stringRequest = new StringRequest(Request.Method.GET, url, successListener, errorListener);

      queue.add(stringRequest);


   }
}
