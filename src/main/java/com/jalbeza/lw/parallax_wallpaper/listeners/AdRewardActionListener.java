/*
 * Callbacks reporting how a rewarded action ended: stopped, succeeded or failed.
 */
package com.jalbeza.lw.parallax_wallpaper.listeners;

public interface AdRewardActionListener {
    void actionStopped();

    void actionSuccess();

    void actionFailed();
}
