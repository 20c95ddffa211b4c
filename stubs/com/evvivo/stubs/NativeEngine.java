package com.evvivo.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native engine behind the library's JNI bindings, which is not rebuilt here: its
 * nested classes are Robolectric shadows of the bindings. createNative gives the binding a fresh
 * non-zero handle in its nativePtr and an engine object under that handle, which keeps what the
 * binding hands over; destroyNative drops it. {@link #get(long)} finds it by the handle that
 * createNativeService returned.
 */
public class NativeEngine {
  private static final AtomicLong lastHandle = new AtomicLong();
  private static final Map<Long, NativeEngine> engines = new ConcurrentHashMap<>();

  /** Copies of the last matrices handed over by AndroidDeviceMotionInterface. */
  public volatile float[] orientation;
  public volatile float[] rotation;

  /**
   * @return the engine object of a handle, or null when there is none or it was destroyed
   */
  public static NativeEngine get(long handle) {
    return engines.get(handle);
  }

  private static NativeEngine create(Object binding) {
    long handle = lastHandle.incrementAndGet();
    ReflectionHelpers.setField(binding, "nativePtr", handle);
    NativeEngine engine = new NativeEngine();
    engines.put(handle, engine);
    return engine;
  }

  private static void destroy(Object binding) {
    engines.remove(ReflectionHelpers.<Long>getField(binding, "nativePtr"));
  }

  /** The motion side: shadows AndroidDeviceMotionInterface. */
  @Implements(className = "com.evvivo.common.services.sensors.internal.AndroidDeviceMotionInterface",
      isInAndroidSdk = false)
  public static class Motion {
    @RealObject private Object binding;
    private NativeEngine engine;

    @Implementation
    protected void createNative() {
      engine = create(binding);
    }

    @Implementation
    protected void destroyNative() {
      destroy(binding);
    }

    @Implementation
    protected void onDeviceOrientationChanged(float[] value) {
      engine.orientation = value.clone();
    }

    @Implementation
    protected void onDeviceRotationChanged(float[] value) {
      engine.rotation = value.clone();
    }
  }
}
