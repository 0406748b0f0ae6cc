/*
 * Android fragment that hosts a libGDX PreviewView and answers its AndroidEventListener calls.
 * Orientation and rotation data come from a DeviceOrientation whose listener is attached to the
 * accelerometer and magnetometer in onResume and removed in onPause. Images and wallpaper type are
 * plain fields set and read through the interface. hidePreview fades out a blurred placeholder
 * owned by the host activity. setWallpaper opens the system picker for this app's live wallpaper
 * service and falls back to the generic chooser.
 */
package com.jalbeza.lw.parallax_wallpaper;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;

import org.greenrobot.eventbus.EventBus;

public class GameFragment extends AndroidFragmentApplication implements AndroidEventListener {

    private final int REQUEST_CODE_LIVE_WALLPAPER = 146;
    private String type;
    private String[] images;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private Sensor vectorSensor;
    private DeviceOrientation deviceOrientation;
    private ImageView bluredImage;
    private ProgressBar progressBar;
    private TextView textViewProgress;
    /**
     * Returned by isGameFragmentVisible; it starts true and only setLibgdxVisibility changes it.
     */
    private boolean libgdxVisibility = true;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sensors are looked up once here; the listener is attached only in onResume.
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        deviceOrientation = new DeviceOrientation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        config.useWakelock = true;
        // These flags drive libGDX's own sensor input and are independent of the DeviceOrientation
        // listener.
        config.useGyroscope = true;
        config.useRotationVectorSensor = true;

        // These views belong to the host activity's layout, not this fragment's. The activity must
        // have set its content view before this runs, or the lookups return null and hidePreview
        // would fail.
        bluredImage = getActivity().findViewById(R.id.previewWallpaper);
        progressBar = getActivity().findViewById(R.id.progress_bar);
        textViewProgress = getActivity().findViewById(R.id.text_view_progress);

        return initializeForView(new PreviewView(this), config);
    }

    @Override
    public int getOrientation() {
        return deviceOrientation.getOrientation();
    }

    @Override
    public float[] getRotationMatrix(){
        return deviceOrientation.getRemappedRotationMatrix();
    }

    @Override
    public void onResume() {
        super.onResume();
        sensorManager.registerListener(deviceOrientation.getEventListener(), accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(deviceOrientation.getEventListener(), magnetometer, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Called without a sensor argument, this detaches the listener from both sensors at once.
        sensorManager.unregisterListener(deviceOrientation.getEventListener());
    }

    @Override
    public String[] getImages() {
        return images;
    }

    @Override
    public void setImages(String... images){
        // Keeps the varargs array itself, so a caller passing an explicit array shares it with
        // this fragment.
        this.images = images;
    }

    @Override
    public String getWallpaperType() {
        return type;
    }

    @Override
    public void setWallpaperType(String type) {
        this.type=type;
    }

    @Override
    public void hidePreview() {

        // View changes are posted to the Android UI thread, since callers may be on the libGDX
        // render thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
                textViewProgress.setVisibility(View.INVISIBLE);

                // Fades the placeholder from opaque to transparent over 1000 ms. fillAfter holds
                // it at alpha 0 afterwards, though it stays in the layout.
                AlphaAnimation alphaAnimation = new AlphaAnimation((float)1.0,(float)0.0);
                alphaAnimation.setDuration(1000);
                alphaAnimation.setFillAfter(true);
                bluredImage.startAnimation(alphaAnimation);


            }
        });


    }

    @Override
    public void setWallpaper() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hops to the UI thread, then queues the work on libGDX's runnable queue, so the
                // intent is started from the render loop on a later frame.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Must name this app's live wallpaper service class exactly.
                            ComponentName componentName = new ComponentName(getContext().getApplicationContext(), "com.jalbeza.lw.parallax_wallpaper.wallpaper.ParallaxWallpaperService");
                            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, componentName);
                            // The request code tags the picker's result when it comes back to this
                            // fragment.
                            startActivityForResult(intent, REQUEST_CODE_LIVE_WALLPAPER);
                        } catch (Exception e) {

                            // Any failure is first posted on the default EventBus as an
                            // EventException. The generic live wallpaper list then opens with a
                            // toast asking the user to choose. If that also fails, it is posted
                            // the same way and its stack trace printed.
                            EventBus.getDefault().post(new EventException(e));

                            // Fall back to the generic live wallpaper chooser
                            try {
                                Intent intent = new Intent();
                                intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                                startActivity(intent);
                                Toast.makeText(getContext().getApplicationContext(), "choose wallpaper", Toast.LENGTH_LONG).show();
                            } catch (Exception ex) {
                                EventBus.getDefault().post(new EventException(ex));
                                ex.printStackTrace();
                            }


                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean isGameFragmentVisible(){
        return libgdxVisibility;
    }
    public void setLibgdxVisibility(boolean visibility){
        libgdxVisibility = visibility;
    }

}
