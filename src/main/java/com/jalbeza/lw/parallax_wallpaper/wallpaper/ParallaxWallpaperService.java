/*
 * Runs WallpaperView as a live wallpaper and acts as its event listener. It answers with the layer
 * paths and type of the wallpaper stored as JSON in preferences, and with the device orientation.
 * Accelerometer and magnetic field readings flow from the registration in onCreate into one
 * DeviceOrientation, which getRotationMatrix and getOrientation read. The stored data is loaded
 * lazily by the getters and reloaded only after the wallpaper_change flag is set.
 */
package com.jalbeza.lw.parallax_wallpaper.wallpaper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;
import com.badlogic.gdx.utils.Json;
import com.jalbeza.lw.parallax_wallpaper.AndroidEventListener;
import com.jalbeza.lw.parallax_wallpaper.DeviceOrientation;
import com.jalbeza.lw.parallax_wallpaper.WallpaperView;
import com.jalbeza.lw.parallax_wallpaper.data.WallpaperData;
import com.jalbeza.lw.parallax_wallpaper.helpers.Preferences;

/**
 * Live wallpaper running WallpaperView with the wallpaper AndroidLauncher stored
 * (re-read when "wallpaper_change" is set).
 */
public class ParallaxWallpaperService extends AndroidLiveWallpaperService implements AndroidEventListener {

    private String type;
    private String[] images;
    private SensorManager sensorManager;
    private DeviceOrientation deviceOrientation;

    @Override
    public void onCreate() {
        super.onCreate();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        deviceOrientation = new DeviceOrientation();
        // Both sensors feed the same listener, so the single unregisterListener call in onDestroy
        // removes it from both.
        sensorManager.registerListener(deviceOrientation.getEventListener(), sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(deviceOrientation.getEventListener(), sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(deviceOrientation.getEventListener());
        super.onDestroy();
    }

    @Override
    public void onCreateApplication() {
        super.onCreateApplication();
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        config.useGyroscope = true;
        config.useRotationVectorSensor = true;
        initialize(new WallpaperView(this), config);
    }

    /**
     * Loads when nothing is loaded yet or the flag is set, then clears the flag even if no JSON is
     * stored. With no JSON the fields keep their previous values, and an images array that is
     * still null makes the next call try again. Example: after setImages, later getters return
     * those paths until the flag is set again.
     */
    private void readWallpaper() {
        if (images == null || Preferences.getBoolean(this, "wallpaper_change", false)) {
            String json = Preferences.getString(this, Preferences.Keys.CURRENT_WALLPAPER, null);
            if (json != null) {
                WallpaperData wallpaperData = new Json().fromJson(WallpaperData.class, json);
                images = wallpaperData.getLayersPaths();
                type = wallpaperData.getType();
            }
            Preferences.putBoolean(this, "wallpaper_change", false);
        }
    }

    @Override
    public String[] getImages() {
        readWallpaper();
        return images;
    }

    /**
     * These paths are replaced on the next read that sees the wallpaper_change flag.
     */
    @Override
    public void setImages(String... images) {
        this.images = images;
    }

    @Override
    public String getWallpaperType() {
        readWallpaper();
        return type;
    }

    @Override
    public void setWallpaperType(String type) {
        this.type = type;
    }

    @Override
    public void hidePreview() {
    }

    @Override
    public void setWallpaper() {
    }

    @Override
    public boolean isGameFragmentVisible() {
        return true;
    }

    @Override
    public float[] getRotationMatrix() {
        return deviceOrientation.getRemappedRotationMatrix();
    }

    @Override
    public int getOrientation() {
        return deviceOrientation.getOrientation();
    }
}
