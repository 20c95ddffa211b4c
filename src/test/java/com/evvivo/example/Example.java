/*
 * Drives the library end to end inside Robolectric, printing what it sees. It registers a back and
 * a front camera and a rotation-vector sensor, then starts a CameraService and a SensorService.
 * Each service's native handle is looked up in NativeEngine to reach the engine object the
 * bindings report to. Two sensor events are sent, and the test waits for the listener's callback
 * each time. It then changes camera settings, waits for a frame, and prints what the service
 * reports and what the engine received. It ends by stopping and destroying both services.
 */
package com.evvivo.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;

import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.camera.CameraSize;
import com.evvivo.common.camera.internal.CameraService;
import com.evvivo.common.services.sensors.internal.DeviceMotionListener;
import com.evvivo.common.services.sensors.internal.SensorService;
import com.evvivo.stubs.NativeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The library's parts working together, as an app uses them; run it with
 * {@code mvn test -Dtest=Example}. Robolectric plays the device: two cameras and a rotation-vector
 * sensor with its events. What the native engine received is read from its stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  /**
   * These are written by the listener callbacks and polled by await. Being volatile, a write made
   * on whichever thread runs the listener is seen by the test thread.
   */
  private volatile float[] orientation;
  private volatile float[] rotation;

  @Test
  public void run() throws InterruptedException {
    Context context = RuntimeEnvironment.getApplication();

    // The device's part: a back and a front camera, and a rotation-vector sensor.
    CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    // Each camera comes from camera() and differs only in lens facing, so the available positions
    // should list both.
    shadowOf(cameraManager).addCamera("0", camera(CameraMetadata.LENS_FACING_BACK));
    shadowOf(cameraManager).addCamera("1", camera(CameraMetadata.LENS_FACING_FRONT));
    ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    sensors.addSensor(sensor);

    // The app's part: both services created and started.
    CameraService cameraService = new CameraService(context, CameraSettings.CameraPosition.BACK, new CameraSize(64, 48));
    // createNativeService returns the handle that NativeEngine.create stored in the binding's
    // nativePtr; get maps it back to that engine object.
    NativeEngine cameraEngine = NativeEngine.get(cameraService.createNativeService(0));
    SensorService sensorService = new SensorService(context, null);
    // The handle is kept so that the test can check, after destroy, that the engine was removed
    // from the map.
    long motionHandle = sensorService.createNativeService(0);
    NativeEngine motionEngine = NativeEngine.get(motionHandle);
    cameraService.start();
    sensorService.start();
    sensorService.addListener(new DeviceMotionListener() {
      @Override
      public void onDeviceOrientationChanged(float[] value) {
        // Cloning keeps a private copy, so later writes to the caller's array cannot change what
        // is printed.
        orientation = value.clone();
      }

      @Override
      public void onOrientationAccuracyChanged(int accuracy) {
      }

      @Override
      public void onAccuracyChanged(int accuracy) {
      }

      @Override
      public void onDeviceRotationChanged(float[] value) {
        rotation = value.clone();
      }

      @Override
      public void onRotationAccuracyChanged(int accuracy) {
      }
    });

    // Each vector is x, y, z times sin(θ/2) followed by cos(θ/2). The first is the identity; in
    // the second, 0.7071 = sin 45°, a 90° turn about z.
    float[][] vectors = {{0, 0, 0, 1}, {0, 0, 0.70710677f, 0.70710677f}};
    for (float[] vector : vectors) {
      // Clearing rotation first makes the following await wait for this event's callback rather
      // than pass on the previous one.
      rotation = null;
      sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, vector).build());
      await(() -> rotation != null);
      System.out.println("rotation vector " + Arrays.toString(vector));
      System.out.println("  listener orientation " + matrix(orientation));
      System.out.println("  listener rotation    " + matrix(rotation));
      System.out.println("  engine orientation   " + matrix(motionEngine.orientation));
      System.out.println("  engine rotation      " + matrix(motionEngine.rotation));
    }

    // Settings are applied only once the service reports running.
    await(cameraService::isRunning);
    // 2 lies within the maximum digital zoom of 4 that camera() declares.
    cameraService.setZoom(2f);
    cameraService.setFlashEnabled(true);
    cameraService.setFocusMode(CameraSettings.CameraFocusMode.CONTINUOUS);
    cameraService.setPreviewRotation(90);
    // frames is incremented by each updateYUV the camera binding makes.
    await(() -> cameraEngine.frames > 0);
    System.out.println("camera positions " + Arrays.toString(cameraService.getAvailableCameraPositions())
        + ", opened " + cameraService.getCameraPosition());
    System.out.println("max zoom " + cameraService.getMaxZoom() + ", zoom " + cameraService.getZoom());
    System.out.println("focus mode " + cameraService.getFocusMode() + " of "
        + Arrays.toString(cameraService.getAvailableFocusModes()));
    // The camera hardware shadow fills Y with (byte) (x + y), so row 0 should print 0 to 7; copyOf
    // pads with zeros if fewer than 8 bytes arrived.
    System.out.println("engine: preview " + cameraEngine.previewWidth + "x" + cameraEngine.previewHeight
        + ", rotation " + cameraEngine.previewRotation + ", frames " + cameraEngine.frames
        + ", first Y bytes " + Arrays.toString(Arrays.copyOf(cameraEngine.lastY, 8)));

    cameraService.stop();
    sensorService.stop();
    cameraService.destroy();
    sensorService.destroy();
    // destroyNative removes the handle from the engine map, so get then returns null.
    System.out.println("stopped: camera running " + cameraService.isRunning() + ", sensor started "
        + sensorService.isStarted() + ", motion engine released " + (NativeEngine.get(motionHandle) == null));
  }

  /**
   * Gives the shadow camera a lens facing, the backward-compatible capability, a maximum zoom of
   * 4, a 4000x3000 active array and two autofocus modes.
   */
  private static CameraCharacteristics camera(int facing) {
    CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics shadow = shadowOf(characteristics);
    shadow.set(CameraCharacteristics.LENS_FACING, facing);
    shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
    shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
    shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
    shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
        new int[] {CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
    return characteristics;
  }

  /** A column-major 4x4 matrix, rounded. */
  private static String matrix(float[] values) {
    StringBuilder text = new StringBuilder();
    // Each value takes five columns with two decimals; for example, 0.70710677 prints as " 0.71".
    for (float value : values) {
      text.append(String.format(" %5.2f", value));
    }
    return text.toString();
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // The condition is polled every 5 ms with no time limit, so the test waits as long as the
    // condition stays false.
    while (!condition.getAsBoolean()) {
      Thread.sleep(5);
    }
  }
}
