/*
 * Holds the messaging setup in static fields that the Firebase service and DelayedBroadcastService
 * read when messages and tokens arrive. initialise must run before those callbacks for two
 * reasons: custom topics are only subscribed on a later token refresh, and broadcasts are only
 * addressed to the registered receiver class once it is set. getGCMToken reads back the token the
 * service saves on refresh.
 */
package com.tellato.android.messaging;

import android.content.Context;
import android.preference.PreferenceManager;

import com.tellato.android.common.tools.CMLog;

@SuppressWarnings("unused")
public class CMMessaging implements Const {

    public static Context CONTEXT;
    public static String[] CustomTopics;
    public static Class BroadCastReceiverClass;

    public static Context getApplicationContext() {
        return CONTEXT;
    }

    public static Class getBroadCastReceiverClass() { return BroadCastReceiverClass; }

    public static String[] getCustomTopics() {
        return CustomTopics;
    }

    /**
     * Returns null until a token has been saved under GCM_TOKEN_KEY in the default shared
     * preferences.
     */
    public static String getGCMToken(Context context) {
       return PreferenceManager.getDefaultSharedPreferences(context).getString(GCM_TOKEN_KEY, null);
    }

    public static void initialise(Context context, String[] customTopics, Class broadCastReceiverClass) {
        CONTEXT = context;
        CustomTopics = customTopics;
        CMMessaging.BroadCastReceiverClass = broadCastReceiverClass;
        // Logging only; the topics are not subscribed here but in the service's next onNewToken.
        if (customTopics != null && customTopics.length > 0) {
            CMLog.d(CMMessaging.TAG, "initialised with custom topics:");
            for (int i = 0; i < customTopics.length; i++) {
                CMLog.d(CMMessaging.TAG, i + ": " + customTopics[i]);
            }
        }
    }

    public static void setBroadCastReceiverClass(Class broadCastReceiverClass) {
        BroadCastReceiverClass = broadCastReceiverClass;
    }
}
