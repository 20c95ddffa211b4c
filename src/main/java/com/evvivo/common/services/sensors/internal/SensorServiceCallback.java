/*
 * Receives notifications after SensorService starts or stops.
 */
package com.evvivo.common.services.sensors.internal;

public interface SensorServiceCallback {
  void onSensorServiceStarted();

  void onSensorServiceStopped();
}
