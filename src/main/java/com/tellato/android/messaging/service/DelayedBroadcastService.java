/*
 * Started by the alarm that CMFirebaseMessagingService schedules. Re-sends the stored push data as
 * a broadcast with the same action and receiver addressing as an immediate delivery, then stops
 * itself.
 */
package com.tellato.android.messaging.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.tellato.android.messaging.CMMessaging;
import com.tellato.android.messaging.Const;

public class DelayedBroadcastService extends Service implements Const {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Intent sendIntent = new Intent(CM_MESSAGING_INTENT_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && CMMessaging.getBroadCastReceiverClass() != null) {
            sendIntent.setClass(this, CMMessaging.getBroadCastReceiverClass());
        }
        // The intent can be null when the system restarts the service, and an intent without the
        // data extra sends nothing.
        if (intent!=null && intent.getSerializableExtra(CM_REMOTE_MESSAGE_DATA)!=null) {
            Log.d(TAG,"launching delayed intent");
            sendIntent.putExtra(CM_REMOTE_MESSAGE_DATA, intent.getSerializableExtra(CM_REMOTE_MESSAGE_DATA));
            sendBroadcast(sendIntent);
        } else {
            Log.d(TAG,"no extras for delayed intent");
        }
        // stopSelf(startId) stops the service only if no newer start request has arrived, so a
        // later alarm delivered meanwhile is not cut off.
        stopSelf(startId);
        return super.onStartCommand(intent, flags, startId);
    }
}
