package com.evvivo.common;

/**
 * A platform service backing a native counterpart: createNativeService makes the native side, then
 * the service is started and stopped, and destroyed once at the end.
 */
public interface PlatformService {

  enum State {
    STOPPED,
    STARTED
  }

  /**
   * Creates the native side of the service.
   *
   * @param cameraService handle of the native camera service
   * @return handle of the native object created for this service
   */
  long createNativeService(long cameraService);

  /**
   * Returns false when the service could not start; isStarted then stays false.
   */
  boolean start();

  void stop();

  void destroy();

  boolean isStarted();
}
