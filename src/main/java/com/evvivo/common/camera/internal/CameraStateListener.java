package com.evvivo.common.camera.internal;

/**
 * Told when the camera stream runs, or when opening or running it failed.
 */
interface CameraStateListener {
	void onCameraOpen();

	/**
	 * Also called instead of throwing, such as when configuration gets no session.
	 */
	void onCameraOpenAbort();
}
