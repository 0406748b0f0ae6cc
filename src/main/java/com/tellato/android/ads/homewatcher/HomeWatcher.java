/*
 * Registers a receiver while watching and maps the broadcast's reason extra to the listener: home
 * key to onHomePressed, recent apps to onHomeLongPressed.
 */
package com.tellato.android.ads.homewatcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

// Watches the system's close-dialogs broadcast, which says why dialogs close: home or recent apps key
public class HomeWatcher {

    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

    private Context context;
    private IntentFilter filter;
    private OnHomePressedListener listener;
    private InnerReceiver receiver;

    public HomeWatcher(Context context) {
        this.context = context;
        this.filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void setOnHomePressedListener(OnHomePressedListener listener) {
        this.listener = listener;
        // The receiver is created only here, so startWatch and stopWatch do nothing until a
        // listener is set.
        this.receiver = new InnerReceiver();
    }

    public void startWatch() {
        if (receiver != null) {
            // Registers on the context passed to the constructor; stopWatch unregisters from that
            // same context.
            context.registerReceiver(receiver, filter);
        }
    }

    public void stopWatch() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    class InnerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // Broadcasts without a reason, and reasons other than the two keys, are ignored.
                if (reason != null && listener != null) {
                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        listener.onHomePressed();
                    } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                        // Recent apps is reported through onHomeLongPressed.
                        listener.onHomeLongPressed();
                    }
                }
            }
        }
    }
}
