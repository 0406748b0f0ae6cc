/*
 * A single callback method that receives one String result.
 */
package com.tellato.android.ads.tasks;

public interface OnFinishCallback {
    void onPostExecute(String result);
}
