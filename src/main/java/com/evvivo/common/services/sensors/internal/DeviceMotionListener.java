package com.evvivo.common.services.sensors.internal;

/**
 * Receives the device's orientation and rotation as 4x4 column-major matrices, and accuracy
 * changes of the sensor behind them.
 */
public interface DeviceMotionListener {
  void onDeviceOrientationChanged(float[] value);

  void onOrientationAccuracyChanged(int accuracy);

  /**
   * Called once per distinct accuracy: 3, 3, 2 arrives as 3, 2.
   */
  void onAccuracyChanged(int accuracy);

  void onDeviceRotationChanged(float[] value);

  void onRotationAccuracyChanged(int accuracy);
}
