/*
 * Checks DeviceOrientation against the platform's own math. Fixed gravity vectors with one
 * magnetic reading must give the expected orientation code, and the rotation matrix that
 * SensorManager builds and remaps with the matching axes.
 */
package com.jalbeza.lw.parallax_wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class DeviceOrientationTest {
    private final DeviceOrientation deviceOrientation = new DeviceOrientation();

    private void assertOrientation(float[] gravity, int orientation, int axisX, int axisY) {
        // The same magnetic reading is used in every case, so only gravity changes the result.
        float[] magnetic = {0f, 20f, -40f};
        // Accelerometer first, then magnetometer, through the listener the wallpaper service
        // registers. The shared instance keeps readings between cases, so each call replaces both.
        deviceOrientation.getEventListener().onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(gravity).build());
        deviceOrientation.getEventListener().onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)).setValues(magnetic).build());
        assertEquals(orientation, deviceOrientation.getOrientation());
        // Sixteen floats request the 4x4 form of the rotation matrix, which the remapped result is
        // compared against element by element within 1e-6.
        float[] rotation = new float[16];
        float[] expected = new float[16];
        SensorManager.getRotationMatrix(rotation, null, gravity, magnetic);
        SensorManager.remapCoordinateSystem(rotation, axisX, axisY, expected);
        assertArrayEquals(expected, deviceOrientation.getRemappedRotationMatrix(), 1e-6f);
    }

    @Test
    public void accelerometerAndMagnetometerGiveOrientationAndRemappedMatrix() {
        // upright: pitch -90 -> ORIENTATION_PORTRAIT (6), remapped X/Z
        assertOrientation(new float[]{0f, 9.81f, 0f}, 6, SensorManager.AXIS_X, SensorManager.AXIS_Z);
        // upside down: pitch 90 -> ORIENTATION_PORTRAIT_REVERSE (8), remapped -X/-Z
        assertOrientation(new float[]{0f, -9.81f, 0f}, 8, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Z);
        // on its side: pitch 0, roll -90 -> ORIENTATION_LANDSCAPE_REVERSE (3), remapped X/Y
        assertOrientation(new float[]{9.81f, 0f, 0f}, 3, SensorManager.AXIS_X, SensorManager.AXIS_Y);
        // flat: pitch 0, roll 0 -> ORIENTATION_LANDSCAPE (1), remapped X/Y
        assertOrientation(new float[]{0f, 0f, 9.81f}, 1, SensorManager.AXIS_X, SensorManager.AXIS_Y);
    }
}
