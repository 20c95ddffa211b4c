/*
 * Forwards device orientation and rotation matrices straight to native methods and ignores all
 * accuracy notifications. The constructor creates the native peer, and destroyNative must be
 * called to release it.
 */
package com.evvivo.common.services.sensors.internal;

import com.evvivo.common.jni.internal.NativeBinding;

class AndroidDeviceMotionInterface implements NativeBinding, DeviceMotionListener {

  /**
   * No Java code here writes this field, so its value comes only from native code.
   */
  private long nativePtr;

  AndroidDeviceMotionInterface() {
    this.createNative();
  }

  @Override
  public native void createNative();

  @Override
  public native void destroyNative();

  @Override
  public long getNativePtr() {
    return nativePtr;
  }

  @Override
  public native void onDeviceOrientationChanged(float[] value);

  @Override
  public void onOrientationAccuracyChanged(int accuracy) {
    //Nothing to do
  }

  @Override
  public void onAccuracyChanged(int accuracy) {
    //Nothing todo
  }

  @Override
  public native void onDeviceRotationChanged(float[] value);

  @Override
  public void onRotationAccuracyChanged(int accuracy) {
    //Nothing todo
  }
}
