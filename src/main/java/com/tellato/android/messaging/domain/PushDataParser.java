/*
 * Converts a push data map of strings into a PushData inside the constructor; getValue returns
 * that same instance.
 */
package com.tellato.android.messaging.domain;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class PushDataParser {

    PushData pushData;
    public PushDataParser(Map<String,String> map) {
        pushData = new PushData();
        pushData.title = map.get("title");
        pushData.body= map.get("body");
        pushData.key = map.get("key");
        pushData.thumbnail = map.get("thumbnail");
        pushData.hourFrom = map.get("hourFrom");
        pushData.hourTo= map.get("hourTo");
        // The testProd entry feeds prodPush; Boolean.valueOf gives true only for "true" in any
        // letter case, so a missing entry gives false.
        pushData.prodPush = Boolean.valueOf(map.get("testProd"));

        try {
            // Long.valueOf also throws NumberFormatException for null, so a missing timestamp ends
            // at 0 too.
            pushData.timeStamp = Long.valueOf(map.get("timestamp"));
        } catch (NumberFormatException e) {
            Log.d("CMMessaging","error parsing timestamp",e);
            pushData.timeStamp = 0;
        }

        Type type = new TypeToken<HashMap<String, String>>(){}.getType();
        // The content entry must be a JSON object of string values; malformed JSON throws out of
        // the constructor.
        pushData.content = new Gson().fromJson(map.get("content"), type);
    }

    public  PushData getValue() {
        return pushData;
    }
}
