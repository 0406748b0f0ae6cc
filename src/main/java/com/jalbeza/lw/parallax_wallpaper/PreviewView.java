/*
 * A Launcher that marks itself as a preview after the base constructor runs.
 */
package com.jalbeza.lw.parallax_wallpaper;

public class PreviewView extends Launcher {

  public PreviewView(AndroidEventListener androidEventListener) {
    super(androidEventListener);
    isPreview = true;
  }
}
