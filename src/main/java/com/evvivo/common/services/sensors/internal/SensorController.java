package com.evvivo.common.services.sensors.internal;

/**
 * Life cycle of a sensor source: started and stopped with its service, released at the end.
 */
interface SensorController {
  void onResume();

  void onPause();

  void onDestroy();

  void start();

  void stop();

  /**
   * Ends the life cycle; nothing is started again afterwards.
   */
  void release();
}
