package com.evvivo.common.jni.internal;

/**
 * A Java object paired with a native object, which createNative makes and destroyNative frees.
 */
public interface NativeBinding {
  void createNative();

  /**
   * Frees the native object; getNativePtr is no longer meaningful after it.
   */
  void destroyNative();

  /**
   * @return handle of the native object
   */
  long getNativePtr();
}
