package com.drarolia.burn.activity.plan.sensor;

import android.content.Context;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Step counter base: registerStep() starts counting from zero and each detected step is reported
 * through StepCallBack.Step with the total since registration, on the main thread.
 */
public abstract class StepSensorBase implements SensorEventListener {

    protected Context context;
    protected StepCallBack stepCallBack;
    protected SensorManager sensorManager;
    protected int CURRENT_STEP = 0; // steps since registerStep()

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
        CURRENT_STEP = 0;
        return registerStepListener();
    }

    /** Registers this listener for the sensor the subclass counts with. */
    protected abstract boolean registerStepListener();

    public void unregisterStep() {
        sensorManager.unregisterListener(this);
    }
}
