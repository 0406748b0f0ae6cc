/*
 * A process-wide singleton that posts events over HTTP with OkHttp. init stores the package,
 * version and test flag, and loads or creates the per-install uid. resume stamps lastTimeLaunch,
 * and setPremiumUser changes the premium flag. Every later event carries these values, and before
 * init they are null. Each send builds an AppEvent, serialises it with Gson, and enqueues an
 * asynchronous POST whose result is only logged.
 */
package com.tellato.android.event_grabber;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.tellato.android.common.tools.CMLog;
import com.tellato.aws.event_grabber.domain.AppEvent;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

// Sends each AppEvent as JSON to the events endpoint
public class EventGrabber {

    private static final String TAG = "EventGrabber";
    private static final String EVENTS_URL = "https://event-grabber.tellato-aws.example/prod/events";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static EventGrabber instance;

    /**
     * One client serves all requests, so they share its connection pool and dispatcher threads.
     */
    private final OkHttpClient client = new OkHttpClient();
    private String appPackage;
    private String appVersion;
    private String uid;
    private boolean testUser;
    private boolean premiumUser;
    /**
     * Null until resume runs, and passed to the builder as null until then.
     */
    private Long lastTimeLaunch;

    /**
     * Synchronized so that two threads cannot each create their own instance.
     */
    public static synchronized EventGrabber getInstance() {
        if (instance == null) {
            instance = new EventGrabber();
        }
        return instance;
    }

    public void init(Context context, String appVersion, boolean isTestDevice) {
        this.appPackage = context.getPackageName();
        this.appVersion = appVersion;
        this.testUser = isTestDevice;
        // One id per installation
        SharedPreferences prefs = context.getSharedPreferences("event-grabber-prefs", Context.MODE_PRIVATE);
        // A stored uid is reused; a new random UUID is written with apply, which saves it in the
        // background.
        uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString("uid", uid).apply();
        }
    }

    public void setPremiumUser(boolean premiumUser) {
        this.premiumUser = premiumUser;
    }

    public void resume(Activity activity) {
        lastTimeLaunch = System.currentTimeMillis();
    }

    public void sendAppEvent(String type, Long id) {
        final AppEvent appEvent = AppEvent.builder(appPackage, type, uid, premiumUser, appVersion)
                .appEventLongParam(id)
                .testUser(testUser)
                .locale(Locale.getDefault().toString())
                .lastTimeLaunch(lastTimeLaunch)
                .build();
        Request request = new Request.Builder()
                .url(System.getProperty("events.url", EVENTS_URL))
                .post(RequestBody.create(JSON, new Gson().toJson(appEvent)))
                .build();
        // enqueue runs the call on OkHttp's dispatcher threads, and both callbacks run there too,
        // not on the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CMLog.e(TAG, "Event not sent: " + appEvent.getAppEventType(), e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                CMLog.d(TAG, "Event " + appEvent.getAppEventType() + " sent: " + response.code());
                // Closing the response frees the connection; the body is never read.
                response.close();
            }
        });
    }
}
