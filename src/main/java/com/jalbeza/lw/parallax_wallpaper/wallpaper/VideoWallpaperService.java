package com.jalbeza.lw.parallax_wallpaper.wallpaper;

/**
 * Live wallpaper for "video" wallpapers: the same WallpaperView, which plays the stored video.
 */
public class VideoWallpaperService extends ParallaxWallpaperService {
}
