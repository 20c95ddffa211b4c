package com.evvivo.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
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

  /** What AndroidCameraInterface handed over: the preview, the frame count and the last frame. */
  public volatile int previewWidth;
  public volatile int previewHeight;
  public volatile int previewRotation;
  public volatile int frames;
  public volatile int rowStrideY;
  public volatile int rowStrideU;
  public volatile int pixelStride;
  public volatile byte[] lastY;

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

  /** The camera side: shadows AndroidCameraInterface. */
  @Implements(className = "com.evvivo.common.camera.internal.AndroidCameraInterface",
      isInAndroidSdk = false)
  public static class Camera {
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
    protected void updatePreviewSize(int width, int height) {
      engine.previewWidth = width;
      engine.previewHeight = height;
    }

    @Implementation
    protected void updateYUV(ByteBuffer y, ByteBuffer u, ByteBuffer v, int rowStrideY, int rowStrideU,
        int pixelStride) {
      byte[] copy = new byte[y.remaining()];
      y.duplicate().get(copy);
      engine.lastY = copy;
      engine.rowStrideY = rowStrideY;
      engine.rowStrideU = rowStrideU;
      engine.pixelStride = pixelStride;
      engine.frames++;
    }

    @Implementation
    protected void updatePreviewRotation(int rotation) {
      engine.previewRotation = rotation;
    }
  }
}
