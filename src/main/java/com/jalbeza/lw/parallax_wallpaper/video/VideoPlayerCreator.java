/*
 * Returns a new Android video player behind the VideoPlayer interface on every call.
 */
package com.jalbeza.lw.parallax_wallpaper.video;

public class VideoPlayerCreator {

    public static VideoPlayer createVideoPlayer() {
        return new VideoPlayerAndroid();
    }
}
