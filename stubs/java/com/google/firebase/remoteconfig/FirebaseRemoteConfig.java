// Stands in for Firebase Remote Config (firebase-config is not served): the config served at firebase.remoteconfig.url.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * The app only reads values (get*), never fetches/activates, so the config is loaded here on first
 * use: GET {@code <firebase.remoteconfig.url>} (system property; default: the project's Remote
 * Config endpoint) -> {"entries":{key:value}}, waiting at most TIMEOUT_MS, once per address and
 * FirebaseApp (process). The loaded values replace the ones kept on the device (as Firebase's
 * activated config); when loading fails the kept ones stay. Keys it lacks give Firebase's defaults
 * ("", 0, false).
 */
public class FirebaseRemoteConfig {

    private static final String TAG = "FirebaseRemoteConfig";
    private static final String DEFAULT_URL = "https://firebaseremoteconfig.googleapis.com/v1/projects/parallax-live-wallpaper/namespaces/firebase:fetch";
    private static final int TIMEOUT_MS = 5000;
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;

    private final FirebaseApp app;
    private final SharedPreferences activated;
    private String loadedUrl;

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
        activated = app.getApplicationContext().getSharedPreferences("frc_firebase_activate", Context.MODE_PRIVATE);
    }

    /** One per FirebaseApp, as Firebase's. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    public String getString(String key) {
        String value = getValue(key);
        return value == null ? "" : value;
    }

    public long getLong(String key) {
        String value = getValue(key);
        if (value != null) {
            try {
                return Long.valueOf(value);
            } catch (NumberFormatException e) {
                Log.w(TAG, "No value of type 'Long' exists for parameter key '" + key + "'.");
            }
        }
        return 0L;
    }

    public boolean getBoolean(String key) {
        String value = getValue(key);
        if (value != null) {
            if (TRUE.matcher(value).matches()) {
                return true;
            } else if (!FALSE.matcher(value).matches()) {
                Log.w(TAG, "No value of type 'Boolean' exists for parameter key '" + key + "'.");
            }
        }
        return false;
    }

    private synchronized String getValue(String key) {
        final String url = System.getProperty("firebase.remoteconfig.url", DEFAULT_URL);
        // Unlike Firebase, whose get methods only read the activated config and never use the
        // network, the first read for each address here fetches from it on the calling thread,
        // waits up to TIMEOUT_MS, and activates the result at once. The address counts as loaded
        // even when that fetch fails or times out, so it is not tried again until the address
        // changes.
        if (!url.equals(loadedUrl)) {
            loadedUrl = url;
            FutureTask<Map<String, String>> fetch = new FutureTask<>(() -> fetch(url));
            Thread thread = new Thread(fetch, TAG);
            thread.setDaemon(true);
            thread.start();
            try {
                Map<String, String> entries = fetch.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
                SharedPreferences.Editor editor = activated.edit().clear();
                for (Map.Entry<String, String> entry : entries.entrySet()) {
                    editor.putString(entry.getKey(), entry.getValue());
                }
                editor.apply();
            } catch (Exception e) {
                Log.w(TAG, "Fetch failed, using the last activated config: " + e);
            }
        }
        return activated.getString(key, null);
    }

    private static Map<String, String> fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IllegalStateException("HTTP " + connection.getResponseCode() + " from " + url);
        }
        Map<String, String> entries = new HashMap<>();
        try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            JsonElement json = JsonParser.parseReader(reader).getAsJsonObject().get("entries");
            if (json != null && json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                    JsonElement value = entry.getValue();
                    entries.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                }
            }
        } finally {
            connection.disconnect();
        }
        return entries;
    }
}
