/*
 * Shared names for building, addressing and reading push broadcasts and for token storage.
 */
package com.tellato.android.messaging;

public  interface Const {
    String TAG = "CMMessaging";
    String CM_MESSAGING_INTENT_ACTION = "cm_messaging_action";
    String CM_REMOTE_MESSAGE_DATA = "remote_message_data";
    String GCM_TOKEN_KEY  = "userToken";
    /**
     * A push.backend.url system property replaces the default base, and /api/register is always
     * appended.
     */
    String BASE_URL = System.getProperty("push.backend.url", "https://api.push-backend.example") + "/api/register";
}
