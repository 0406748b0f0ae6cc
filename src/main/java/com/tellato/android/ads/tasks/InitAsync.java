/*
 * Runs a caller-supplied initialization callback on a background thread; the Activity arguments
 * are ignored and no result is reported back.
 */
package com.tellato.android.ads.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.tellato.android.ads.CCLog;

public class InitAsync extends AsyncTask<Activity, Integer, Void> {
    InitAsyncCallback initAsyncCallback;

    public InitAsync(InitAsyncCallback initAsyncCallback) {
        this.initAsyncCallback = initAsyncCallback;
    }

    @Override
    protected void onPreExecute() {
        CCLog.i("On pre Exceute......");
    }

    @Override
    protected Void doInBackground(Activity... activity) {
        CCLog.i("On doInBackground...");
        // The callback runs off the UI thread, so it must not touch views.
        initAsyncCallback.onInitExecute();
        return null;
    }
}
