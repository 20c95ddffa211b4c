/*
 * Turns rotation-vector sensor events into 4x4 matrices and fans them out to registered
 * DeviceMotionListeners. The SensorManager callback passes each vector to a Processor, which hands
 * the newest one to an OrientationThread. Once per global tick, that thread derives an orientation
 * matrix and a rotation matrix and dispatches both. The SensorManager listener is registered when
 * the first listener arrives while listening, or on start if listeners exist. It is removed when
 * the last listener leaves, on stop, or on release. Access to the listener list is synchronized on
 * the dispatcher.
 */
package com.evvivo.common.services.sensors.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;

import com.evvivo.common.camera.internal.CameraCapabilities;
import com.evvivo.common.rendering.internal.GlobalTicker;

import java.util.ArrayList;
import java.util.List;

class SensorDispatcher implements SensorController {
    private final Context context;
    private final int delay;
    /**
     * Starts true at construction, so listeners added before start already register the sensor.
     */
    private boolean listening;

    private final List<DeviceMotionListener> listeners = new ArrayList<>();
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // The framework reuses the event's array, so the worker gets a copy.
            processor.onSensorValues(sensorEvent.values.clone());
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            processor.onAccuracyChanged(accuracy);
        }
    };
    private final Processor processor = new Processor();

    SensorDispatcher(Context context, int delay) {
        this.context = context;
        // Only the four SENSOR_DELAY_ constants are accepted; a raw microsecond period is
        // rejected.
        if (delay != SensorManager.SENSOR_DELAY_FASTEST && delay != SensorManager.SENSOR_DELAY_GAME
                && delay != SensorManager.SENSOR_DELAY_UI && delay != SensorManager.SENSOR_DELAY_NORMAL) {
            throw new IllegalArgumentException("Given delay has to be one of the SensorManager.SENSOR_DELAY_ constants.");
        }
        this.delay = delay;
        this.listening = true;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void start() {
        this.listening = true;
        if (!this.listeners.isEmpty()) {
            registerSensorListener();
        }
        // Each start creates a fresh worker thread, because stopThread drops the previous one.
        this.processor.startThread();
    }

    @Override
    public void stop() {
        // The listener list is kept, so a later start registers the sensor again.
        this.listening = false;
        ((SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this.sensorListener);
        this.processor.stopThread();
    }

    @Override
    public synchronized void release() {
        this.listeners.clear();
        // The listening check avoids stopping the worker thread twice after stop.
        if (this.listening) {
            this.listening = false;
            ((SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this.sensorListener);
            this.processor.stopThread();
        }
    }

    synchronized void registerListener(DeviceMotionListener deviceMotionListener) {
        // The emptiness check runs before the add, so only the first listener triggers sensor
        // registration. Duplicates are ignored.
        if (this.listening && this.listeners.isEmpty()) {
            registerSensorListener();
        }
        if (!this.listeners.contains(deviceMotionListener)) {
            this.listeners.add(deviceMotionListener);
        }
    }

    synchronized void unregisterListener(DeviceMotionListener deviceMotionListener) {
        // The sensor is unregistered only when a removal actually happened and it emptied the
        // list.
        if (this.listeners.remove(deviceMotionListener) && this.listening && this.listeners.isEmpty()) {
            ((SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this.sensorListener);
        }
    }

    private synchronized void registerSensorListener() {
        SensorManager sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this.sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), this.delay);
    }

    /**
     * Runs on the worker thread and is synchronized against register/unregister from other
     * threads. The array is reused on every frame, so listeners that keep it must copy it.
     */
    private synchronized void dispatchOrientation(float[] matrix) {
        for (DeviceMotionListener deviceMotionListener : this.listeners) {
            deviceMotionListener.onDeviceOrientationChanged(matrix);
        }
    }

    private synchronized void dispatchAccuracy(int accuracy) {
        for (DeviceMotionListener deviceMotionListener : this.listeners) {
            deviceMotionListener.onAccuracyChanged(accuracy);
        }
    }

    private synchronized void dispatchRotation(float[] matrix) {
        for (DeviceMotionListener deviceMotionListener : this.listeners) {
            deviceMotionListener.onDeviceRotationChanged(matrix);
        }
    }

    class Processor {
        private OrientationThread thread;
        /**
         * Starts at -1; any first report that differs from it is forwarded, and later repeats of
         * the same value are dropped.
         */
        private int lastAccuracy = -1;

        private void startThread() {
            this.thread = new OrientationThread("Sensor events processor", SensorDispatcher.this, context);
            this.thread.start();
        }

        private void stopThread() {
            // No thread runs when release comes before start.
            if (this.thread != null) {
                this.thread.interrupt();
                this.thread = null;
            }
        }

        void onAccuracyChanged(int accuracy) {
            // Accuracy changes are ignored while no worker thread exists and are dispatched on the
            // sensor callback thread.
            if (this.thread != null && accuracy != this.lastAccuracy) {
                this.lastAccuracy = accuracy;
                dispatchAccuracy(accuracy);
            }
        }

        void onSensorValues(float[] values) {
            // The field is read once into a local because stopThread may null it concurrently.
            OrientationThread orientationThread = this.thread;
            if (orientationThread != null) {
                orientationThread.setRotationVector(values);
            }
        }
    }

    static class OrientationThread extends Thread {
        private final SensorDispatcher dispatcher;
        /**
         * Volatile, so the worker sees the newest vector from the sensor thread. Only the latest
         * vector is kept, and earlier unprocessed ones are overwritten.
         */
        private volatile float[] rotationVector;
        private final Context context;
        private float[] tempMatrix = new float[16];
        private float[] resultMatrix = new float[16];
        private float[] rotationMatrix = new float[16];
        /**
         * The loop checks this flag because interrupt alone would not end it.
         */
        private volatile boolean stopped = false;

        OrientationThread(String name, SensorDispatcher sensorDispatcher, Context context) {
            super(name);
            this.dispatcher = sensorDispatcher;
            this.context = context;
        }

        @Override
        public void interrupt() {
            super.interrupt();
            this.stopped = true;
        }

        @Override
        public void run() {
            while (!this.stopped) {
                float[] vector = this.rotationVector;
                // Until the first sensor event arrives, the loop spins without waiting on the
                // ticker.
                if (vector == null) {
                    continue;
                }
                SensorManager.getRotationMatrixFromVector(this.rotationMatrix, vector);
                // The orientation matrix is the sensor rotation post-multiplied by a 90° turn
                // about X.
                Matrix.setRotateM(this.tempMatrix, 0, 90.0f, 1.0f, 0.0f, 0.0f);
                Matrix.multiplyMM(this.resultMatrix, 0, this.rotationMatrix, 0, this.tempMatrix, 0);
                this.dispatcher.dispatchOrientation(this.resultMatrix);

                // The rotation matrix pre-multiplies a 180° turn about X. On devices whose natural
                // orientation is portrait, a further -90° turn about Z is pre-multiplied.
                Matrix.setRotateM(this.tempMatrix, 0, 180.0f, 1.0f, 0.0f, 0.0f);
                Matrix.multiplyMM(this.resultMatrix, 0, this.tempMatrix, 0, this.rotationMatrix, 0);
                if (!CameraCapabilities.isDefaultOrientationLandscape(this.context)) {
                    Matrix.setRotateM(this.tempMatrix, 0, -90.0f, 0.0f, 0.0f, 1.0f);
                    // multiplyMM's result must not overlap an operand, so the right operand is a
                    // copy.
                    float[] result = this.resultMatrix.clone();
                    Matrix.multiplyMM(this.resultMatrix, 0, this.tempMatrix, 0, result, 0);
                }
                this.dispatcher.dispatchRotation(this.resultMatrix);
                // This paces the loop to one frame per global tick; a false result ends the
                // thread.
                if (!GlobalTicker.INSTANCE.awaitNextTick()) {
                    return;
                }
            }
        }

        void setRotationVector(float[] values) {
            this.rotationVector = values;
        }
    }
}
