package com.drarolia.burn.activity.plan.sensor;

import android.content.Context;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Step counter base: each detected step is reported through StepCallBack.Step with the total
 * counted by this object (registering again after unregisterStep goes on from it), on the main thread.
 */
public abstract class StepSensorBase implements SensorEventListener {

    protected Context context;
    protected StepCallBack stepCallBack;
    protected SensorManager sensorManager;
    /**
     * Nothing here sets it back to 0; a new object starts a fresh count.
     */
    protected int stepCount = 0; // steps counted while registered

    public StepSensorBase(Context context, StepCallBack stepCallBack) {
        this.context = context;
        this.stepCallBack = stepCallBack;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public interface StepCallBack {
        void Step(int stepNum);
    }

    /**
     * @return false when the device has no suitable sensor
     */
    public boolean registerStep() {
        return registerStepListener();
    }

    /** Registers this listener for the sensor the subclass counts with. */
    protected abstract boolean registerStepListener();

    public void unregisterStep() {
        // Removes this listener from every sensor it was registered for.
        sensorManager.unregisterListener(this);
    }
}
