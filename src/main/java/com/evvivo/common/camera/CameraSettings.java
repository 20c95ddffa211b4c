package com.evvivo.common.camera;

/**
 * Settings a camera is opened and run with.
 */
public class CameraSettings {

	/**
	 * The side of the device the camera faces.
	 */
	public enum CameraPosition {
		/**
		 * CameraService looks for a back camera for any position other than FRONT.
		 */
		BACK,
		FRONT
	}

	/**
	 * How the camera focuses: continuously, once when set, or not at all.
	 */
	public enum CameraFocusMode {
		CONTINUOUS,
		ONCE,
		OFF
	}
}
