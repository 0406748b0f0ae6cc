/*
 * A Launcher that marks itself as not a preview after the base constructor runs.
 */
package com.jalbeza.lw.parallax_wallpaper;

public class WallpaperView extends Launcher {

  public WallpaperView(AndroidEventListener androidEventListener) {
    super(androidEventListener);
    isPreview = false;
  }
}
