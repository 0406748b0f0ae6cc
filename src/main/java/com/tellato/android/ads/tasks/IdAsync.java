/*
 * Fetches the advertising ID off the main thread and hands it to a callback. doInBackground first
 * asks AdTools for a stored ID. Only when that is null does it query Google Play services'
 * AdvertisingIdClient and store the result. onPostExecute runs on the UI thread and forwards the
 * result, which is null if both lookups fail.
 */
package com.tellato.android.ads.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.tellato.android.ads.AdTools;
import com.tellato.android.ads.CCLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class IdAsync extends AsyncTask<Activity, Integer, String> {

    OnFinishCallback onFinishCallback;

    public IdAsync(OnFinishCallback onFinishCallback) {
        this.onFinishCallback = onFinishCallback;
    }

    @Override
    protected void onPreExecute() {
        CCLog.i("On pre Exceute......");
    }

    @Override
    protected String doInBackground(Activity... activity) {
        String advertisingID = null;
        CCLog.i("On doInBackground...");
        // Only activity[0] is used, so execute must be given at least one Activity.
        advertisingID = AdTools.getGID(activity[0]);
        if (advertisingID == null) {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity[0]);
                advertisingID = adInfo.getId();
                AdTools.storeGID(activity[0], advertisingID);
            } catch (Exception e) {
                CCLog.e("Failed to get id", e);
            }
        }
        return advertisingID;
    }

    @Override
    protected void onPostExecute(String result) {
        CCLog.i("Advertising id: " + result);
        //call the onFinishCallback method
        onFinishCallback.onPostExecute(result);
    }


    @Override
    protected void onProgressUpdate(Integer... progress) {
        CCLog.i("You are in progress update ... " + progress[0]);
    }
}
