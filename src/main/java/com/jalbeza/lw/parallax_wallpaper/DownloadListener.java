/*
 * Callback reporting whether a download ended in success or failure.
 */
package com.jalbeza.lw.parallax_wallpaper;

public interface DownloadListener
{
    void downloadEndedSuccess();
    void downloadEndedFalse();
}
