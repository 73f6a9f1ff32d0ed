package com.drarolia.burn.activity.plan.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * Counts steps from the accelerometer: each step is a peak of the acceleration magnitude that
 * rises far enough above the valley before it and comes at least MIN_INTERVAL after the last step.
 */
public class StepSensorAcceleration extends StepSensorBase {

    private static final float MIN_PEAK = SensorManager.GRAVITY_EARTH + 1f; // m/s², peak must exceed
    private static final float MIN_SWING = 2f;   // m/s², peak minus the valley before it
    private static final long MIN_INTERVAL = 250; // ms between steps, about 4 steps per second

    private float lastValue;     // magnitude of the previous sample
    private boolean rising;      // the magnitude went up at the previous sample
    /**
     * Starts at gravity, what the magnitude reads at rest.
     */
    private float valley = SensorManager.GRAVITY_EARTH; // lowest magnitude since the last peak
    /**
     * With -MIN_INTERVAL the first step passes the interval test at any sensor time from 0 on.
     */
    private long lastStepTime = -MIN_INTERVAL; // ms, sensor time of the last step

    public StepSensorAcceleration(Context context, StepCallBack stepCallBack) {
        super(context, stepCallBack);
    }

    @Override
    protected boolean registerStepListener() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        return sensor != null && sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        float value = (float) Math.sqrt(x * x + y * y + z * z);
        // Nanoseconds to milliseconds.
        long time = event.timestamp / 1000000;
        if (value < lastValue && rising) {
            // lastValue was a peak.
            if (lastValue >= MIN_PEAK && lastValue - valley >= MIN_SWING && time - lastStepTime >= MIN_INTERVAL) {
                lastStepTime = time;
                stepCount++;
                stepCallBack.Step(stepCount);
            }
            // The valley restarts at the first sample after every peak, counted or not.
            valley = value;
        }
        if (value < valley) {
            valley = value;
        }
        rising = value > lastValue;
        lastValue = value;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
