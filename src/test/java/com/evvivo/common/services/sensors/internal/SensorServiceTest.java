/*
 * Robolectric tests of SensorService, where a shadow rotation vector sensor feeds events. They
 * check what reaches the native engine stub and the added listeners, the order of the start and
 * stop callbacks, and accuracy forwarding. They also check that destroy completes during a
 * dispatch and without a prior start.
 */
package com.evvivo.common.services.sensors.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.evvivo.stubs.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {
  /** The identity vector turned 90 degrees about X, as column-major 4x4. */
  private static final float[] ORIENTATION = {1, 0, 0, 0, 0, 0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 1};
  /** 180 degrees about X, then -90 about Z on this portrait device. */
  private static final float[] ROTATION = {0, -1, 0, 0, -1, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1};

  private final Context context = RuntimeEnvironment.getApplication();
  private final List<String> calls = new ArrayList<>();
  private ShadowSensorManager sensors;
  private Sensor sensor;
  private SensorService service;
  private final Listener listener = new Listener();

  static class Listener implements DeviceMotionListener {
    /**
     * Volatile because the dispatch thread writes these fields while the test thread polls them in
     * await.
     */
    volatile float[] orientation;
    volatile float[] rotation;
    final List<Integer> accuracies = new ArrayList<>();

    @Override
    public void onDeviceOrientationChanged(float[] value) {
      // The copy keeps what this event carried, even if the array passed in is later reused.
      orientation = value.clone();
    }

    @Override
    public void onOrientationAccuracyChanged(int accuracy) {
    }

    @Override
    public void onAccuracyChanged(int accuracy) {
      // The test reads this list right after the calls, with no wait.
      accuracies.add(accuracy);
    }

    @Override
    public void onDeviceRotationChanged(float[] value) {
      rotation = value.clone();
    }

    @Override
    public void onRotationAccuracyChanged(int accuracy) {
    }
  }

  @Before
  public void setUp() {
    sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    // A rotation vector sensor is registered before the service is built, and send delivers events
    // for it to every registered listener.
    sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    sensors.addSensor(sensor);
    service = new SensorService(context, new SensorServiceCallback() {
      @Override
      public void onSensorServiceStarted() {
        calls.add("started");
      }

      @Override
      public void onSensorServiceStopped() {
        calls.add("stopped");
      }
    });
  }

  private void send(float... vector) {
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, vector).build());
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(5);
    }
  }

  @Test
  public void motionReachesTheEngineAndTheListenersUntilStopped() throws InterruptedException {
    long handle = service.createNativeService(0);
    assertNotEquals(0, handle);
    NativeEngine engine = NativeEngine.get(handle);
    assertTrue(service.start());
    assertTrue(service.isStarted());
    service.addListener(listener);

    // The components 0, 0, 0 with 1 last are the identity rotation of a rotation vector, and the
    // expected results are the two fixed matrices.
    send(0, 0, 0, 1);

    await(() -> listener.rotation != null && engine.rotation != null);
    assertArrayEquals(ORIENTATION, listener.orientation, 1e-6f);
    assertArrayEquals(ROTATION, listener.rotation, 1e-6f);
    assertArrayEquals(ORIENTATION, engine.orientation, 1e-6f);
    assertArrayEquals(ROTATION, engine.rotation, 1e-6f);

    // After removal the listener keeps its old rotation while the engine still gets the next
    // event. ROTATION[1] is -1, so a value above 0.5 shows the engine took the new event.
    service.removeListener(listener);
    float[] seen = listener.rotation;
    send(0, 0, 1, 0);
    await(() -> engine.rotation[1] > 0.5f);
    assertArrayEquals(seen, listener.rotation, 0f);

    service.stop();
    assertFalse(service.isStarted());
    // Stopping fires the stopped callback after the started one.
    assertEquals(List.of("started", "stopped"), calls);
    service.destroy();
    // destroy frees the native side, so the handle no longer finds an engine.
    assertNull(NativeEngine.get(handle));
  }

  @Test
  public void accuracyChangesAreForwardedOncePerChange() {
    service.createNativeService(0);
    service.start();
    service.addListener(listener);
    for (SensorEventListener sensorListener : sensors.getListeners()) {
      // Each listener the service registered receives 3, 3, 2. The repeated 3 is dropped, so the
      // listener sees one call per change.
      for (int accuracy : new int[] {3, 3, 2}) {
        sensorListener.onAccuracyChanged(sensor, accuracy);
      }
    }
    assertEquals(List.of(3, 2), listener.accuracies);
    service.stop();
  }

  @Test
  public void destroyDuringADispatchLetsTheWorkerEndCleanly() throws InterruptedException {
    AtomicReference<Thread> worker = new AtomicReference<>();
    Throwable[] thrown = new Throwable[1];
    AtomicBoolean finish = new AtomicBoolean();
    service.createNativeService(0);
    service.start();
    service.addListener(new Listener() {
      @Override
      public void onDeviceOrientationChanged(float[] value) {
        // Only the first dispatch records its thread and installs a handler that catches anything
        // the thread throws uncaught.
        if (worker.compareAndSet(null, Thread.currentThread())) {
          Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        }
        // Interrupts from stopping are ignored until the test lets the dispatch finish.
        while (!finish.get()) {
          Thread.onSpinWait();
        }
      }
    });
    send(0, 0, 0, 1);
    await(() -> worker.get() != null);

    // destroy runs on its own thread while the dispatch is held. The 200 ms join lets it get under
    // way, possibly blocked, before the dispatch is released.
    Thread destroyer = new Thread(service::destroy);
    destroyer.start();
    destroyer.join(200);
    finish.set(true);
    destroyer.join(5000);
    worker.get().join(5000);
    // The worker must end within 5 s without throwing, once the dispatch it was held in returns.
    assertFalse(worker.get().isAlive());
    assertNull(thrown[0]);
  }

  @Test
  public void destroyWithoutStartEndsQuietly() {
    long handle = service.createNativeService(0);
    // destroy without a start still frees the native side.
    service.destroy();
    assertNull(NativeEngine.get(handle));
  }
}
