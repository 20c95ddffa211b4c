/*
 * Platform service that owns a game-rate SensorDispatcher and a native device-motion bridge.
 * createNativeService must run first: it builds the dispatcher and the bridge and returns the
 * bridge's native pointer. addListener and removeListener depend on those fields. Start and stop
 * register or unregister every known listener and report through the optional callback.
 */
package com.evvivo.common.services.sensors.internal;

import android.content.Context;
import android.hardware.SensorManager;

import com.evvivo.common.PlatformService;

import java.util.HashSet;

public class SensorService implements PlatformService {

  public static final String DEVICE_MOTION = "device_motion";

  private final Context context;
  private final SensorServiceCallback callback;
  private SensorDispatcher dispatcher;
  private State state;
  private AndroidDeviceMotionInterface deviceMotionInterface;
  private HashSet<DeviceMotionListener> listeners;

  public SensorService(Context context, SensorServiceCallback callback) {
    this.state = PlatformService.State.STOPPED;
    this.callback = callback;
    this.context = context;
  }

  @Override
  public long createNativeService(long cameraService) {
    dispatcher = new SensorDispatcher(this.context, SensorManager.SENSOR_DELAY_GAME);

    deviceMotionInterface = new AndroidDeviceMotionInterface();
    listeners = new HashSet<>();
    // The native bridge is always one of the listeners, so started sensor data always reaches
    // native code.
    listeners.add(deviceMotionInterface);

    return deviceMotionInterface.getNativePtr();
  }

  @Override
  public boolean start() {
    if (dispatcher != null) {
      this.state = PlatformService.State.STARTED;
      dispatcher.start();
      // The dispatcher ignores duplicates, so re-registering listeners already added through
      // addListener is harmless.
      for (DeviceMotionListener listener : listeners) {
        dispatcher.registerListener(listener);
      }
    }
    if (callback != null) {
      // The callback fires and true is returned even if createNativeService has not run.
      callback.onSensorServiceStarted();
    }
    return true;
  }

  @Override
  public void stop() {
    if (dispatcher != null) {
      this.state = PlatformService.State.STOPPED;
      // Stopping first clears listening, so the unregister calls below only empty the dispatcher's
      // list. The next start re-adds every listener from the set.
      dispatcher.stop();
      for (DeviceMotionListener listener : listeners) {
        dispatcher.unregisterListener(listener);
      }
    }
    if (callback != null) {
      callback.onSensorServiceStopped();
    }
  }

  @Override
  public void destroy() {
    if (dispatcher != null) {
      dispatcher.release();
      // Release clears the listeners and stops the worker before the native peer is destroyed.
      deviceMotionInterface.destroyNative();
    }
  }

  @Override
  public boolean isStarted() {
    // The state is STOPPED from construction until start runs with a dispatcher.
    return this.state.equals(PlatformService.State.STARTED);
  }

  /**
   * Register a listener in the device's orientation change.
   *
   * @param listener
   */
  public void addListener(DeviceMotionListener listener) {
    this.listeners.add(listener);
    // Before the first start, the dispatcher is already listening, so this registers the sensor
    // immediately. After stop, it only records the listener.
    dispatcher.registerListener(listener);
  }

  /**
   * Unregister a listener in the device's orientation change.
   *
   * @param listener
   */
  public void removeListener(DeviceMotionListener listener) {
    this.listeners.remove(listener);
    dispatcher.unregisterListener(listener);
  }
}
