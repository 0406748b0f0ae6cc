/*
 * Turns accelerometer and magnetometer readings into a coarse orientation code and a remapped
 * rotation matrix. Once both sensors have reported, each event recomputes the rotation matrix and
 * smooths pitch and roll in degrees through addValue. It then classifies the orientation in
 * calculateOrientation and remaps the matrix axes to suit it. Callers register getEventListener
 * with a SensorManager and poll the two getters.
 */
package com.jalbeza.lw.parallax_wallpaper;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class DeviceOrientation {

    /**
     * Moving-average window size; at 1, addValue just returns the latest rounded angle. The arrays
     * are sized from it at construction, so it must stay at least 1 and unchanged afterwards.
     */
    int smoothness = 1;

    /** Последние значения угла pitch */
    private float[] pitches;
    /** Последние значения угла roll */
    private float[] rolls;
    /** Средняя величина тангажа */
    private float averagePitch = 0;
    /** Средняя величина крена */
    private float averageRoll = 0;

    private final int ORIENTATION_PORTRAIT = 6;
    private final int ORIENTATION_LANDSCAPE_REVERSE = 3;
    private final int ORIENTATION_LANDSCAPE = 1;
    private final int ORIENTATION_PORTRAIT_REVERSE = 8;

    private int orientation = ORIENTATION_PORTRAIT;

    private  float[] rotationMatrix = new float[16];
    float[] remappedRotationMatrix = new float[16];
    private float[] orientationVals = new float[3];

    SensorEventListener sensorEventListener = new SensorEventListener() {
        float[] mGravity;
        float[] mGeomagnetic;
        public void onSensorChanged(SensorEvent event) {
            // Получаем вектор силы тяжести Земли
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mGravity = event.values;
            }
            // Поле магнитное
            else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                mGeomagnetic = event.values;
            }
            if (mGravity != null && mGeomagnetic != null) {
                float R[] = new float[9];
                float I[] = new float[9];
                boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
                // getRotationMatrix returns false when it cannot build a matrix; the update is
                // then skipped, keeping the previous orientation and matrix.
                if (success) {
                    float[] values = new float[3];
                    SensorManager.getOrientation(R, values);

                    averagePitch = addValue(values[1], pitches);
                    averageRoll = addValue(values[2], rolls);

                    orientation = calculateOrientation();

                    SensorManager.getRotationMatrix(rotationMatrix, I, mGravity, mGeomagnetic);

                    // Portrait uses the X, Z axis pair and reverse portrait the negated pair. Both
                    // landscape codes keep the unchanged X, Y pair.
                    if(orientation==ORIENTATION_PORTRAIT) {
                        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedRotationMatrix);
                        SensorManager.getOrientation(remappedRotationMatrix, orientationVals);
                    }else if(orientation==ORIENTATION_PORTRAIT_REVERSE){
                        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Z, remappedRotationMatrix);
                        SensorManager.getOrientation(remappedRotationMatrix, orientationVals);
                    }else{
                        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y, remappedRotationMatrix);
                        SensorManager.getOrientation(remappedRotationMatrix, orientationVals);
                    }
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public DeviceOrientation(){
        this.pitches = new float[smoothness];
        this.rolls = new float[smoothness];
    }

    private float addValue(float value, float[] values){
        // Converts radians to whole degrees, e.g. 0.5 rad is about 28.65 degrees and becomes 29.
        value = Math.round(Math.toDegrees(value));
        float average = 0;
        // Shifts the window left by one and sums the kept values. With smoothness 3 and window [a,
        // b, c], a new v gives [b, c, v] and returns (b + c + v) / 3.
        for(int i = 1; i< smoothness; i++){
            values[i-1] = values[i];
            average += values[i];
        }
        values[smoothness-1] = value;
        average = (average+value) / smoothness;
        return average;
    }

    /**
     * Pitch wins: at 40 degrees or more either way, negative means portrait and positive means
     * reverse portrait. Otherwise a roll of magnitude 90 or more means reverse landscape, else
     * landscape. E.g. pitch -55 gives portrait; pitch 10 with roll 120 gives reverse landscape.
     */
    private int calculateOrientation(){
        // ОРИЕНТАЦИЯ ТЕЛЕФОНА
        if (Math.abs(averagePitch) >= 40){

            // Пользователь запрокидывает телефона назад и вперед
            // Можно определить с помощью проверки положительное или отрицательное значение
            // pitch. В зависимости от этого сензора поворачиваются на 90 градусов

            if (averagePitch > 0){
                // Сензоры развернуты на 90 градусов

                return ORIENTATION_PORTRAIT_REVERSE;
            }else{
                // Развернуты на -90 градусов

                return ORIENTATION_PORTRAIT;
            }
        }else if (Math.abs(averageRoll) >= 90){
            // Телефон развернут на 180 градусов

            return ORIENTATION_LANDSCAPE_REVERSE;
        }else{
            return ORIENTATION_LANDSCAPE;
        }
    }

    public SensorEventListener getEventListener() {
        return sensorEventListener;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Returns the live array, not a copy, so its contents change whenever the listener handles an
     * event.
     */
    public float[] getRemappedRotationMatrix(){
        return remappedRotationMatrix;
    }

}
