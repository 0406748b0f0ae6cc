package com.jalbeza.lw.parallax_wallpaper;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.jalbeza.app.w3d.wallpaper.parallax.live.background";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.2.114";
  public static final int VERSION_CODE = 102114;
}
