/*
 * Platform hooks for setting the wallpaper, hiding the preview, and exchanging wallpaper type,
 * images, rotation matrix and orientation.
 */
package com.jalbeza.lw.parallax_wallpaper;

public interface AndroidEventListener {
    void setWallpaper();

    void hidePreview();

    boolean isGameFragmentVisible();

    String getWallpaperType();
    void setWallpaperType(String wallpaperType);
    float[] getRotationMatrix();
    int getOrientation();
    void setImages(String... images);
    String[] getImages();
}
