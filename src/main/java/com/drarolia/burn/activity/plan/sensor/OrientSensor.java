/*
 * Keeps the latest accelerometer and magnetic readings and combines them into a rotation matrix on
 * each event. The azimuth is reported through the callback only when its whole-degree value
 * changes. registerOrient starts the events, and unregisterOrient stops both sensors.
 */
package com.drarolia.burn.activity.plan.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Compass heading from the accelerometer and the magnetic field sensor: OrientCallBack.Orient gets
 * the azimuth in degrees (0..359, 0 = north) whenever it changes.
 */
public class OrientSensor implements SensorEventListener {

    private SensorManager sensorManager;
    private OrientCallBack orientCallBack;
    /**
     * Each stays null until its sensor's first event, so no heading is computed before both
     * sensors have reported.
     */
    private float[] accelerValues, magneticValues;
    private final float[] rotation = new float[9];
    private final float[] orientation = new float[3];
    private int lastOrient = -1;

    public OrientSensor(Context context, OrientCallBack orientCallBack) {
        this.orientCallBack = orientCallBack;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public interface OrientCallBack {
        void Orient(int orient);
    }

    /**
     * @return false when either sensor is missing
     */
    public boolean registerOrient() {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accelerometer == null || magnetic == null) {
            return false;
        }
        // The non-short-circuit & makes both registrations run even when the first fails; the
        // result is true only if both succeed.
        return sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
                & sensorManager.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_UI);
    }

    public void unregisterOrient() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Copied because the system can reuse the event's values array for later events.
            accelerValues = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticValues = event.values.clone();
        }
        if (accelerValues != null && magneticValues != null
                && SensorManager.getRotationMatrix(rotation, null, accelerValues, magneticValues)) {
            SensorManager.getOrientation(rotation, orientation);
            // The azimuth arrives in radians from -π to π. In degrees it is rounded and shifted
            // into 0..359: for example, -90.4° rounds to -90, and adding 360 gives 270; 180° gives
            // 540 % 360 = 180.
            int orient = ((int) Math.round(Math.toDegrees(orientation[0])) + 360) % 360;
            if (orient != lastOrient) {
                lastOrient = orient;
                orientCallBack.Orient(orient);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
