package com.evvivo.common.camera.internal;

import com.evvivo.common.camera.CameraSettings;

/**
 * Controls for a running device camera; zoom, focus and flash changes take effect through the
 * current capture request.
 */
public interface CameraControl {
	/**
	 * Sets the flash mode.
	 * @param enabled If the torch is on or off.
	 */
	void setFlashEnabled(final boolean enabled);

	/**
	 * Sets the zoom level.
	 * @param zoom The zoom level.
	 */
	void setZoom(final float zoom);

	/**
	 * Gets the current zoom level
	 * @return The zoom level
	 */
	float getZoom();

	/**
	 * Gets the maximum digital zoom for the initialized camera.
	 * @return The maximum zoom level
	 */
	float getMaxZoom();

	/**
	 * Gets the device available camera placement for front and rear cameras
	 * @return An array of possible camera positions
	 */
	String[] getAvailableCameraPositions();

	/**
	 * Gets the current camera position parameter
	 * @return The given camera position for front and rear cameras
	 */
	CameraSettings.CameraPosition getCameraPosition();

	/**
	 * Set the camera position for front and rear cameras
	 * @param position The given position
	 */
	void setCameraPosition(final CameraSettings.CameraPosition position);

	/**
	 * Sets the rotation which the device uses to draw the camera background.
	 * @param rotation New rotation for the camera preview.
	 */
	void setPreviewRotation(final int rotation);

	/**
	 * Sets the focus mode.
	 * @param focusMode The Focus mode
	 */
	void setFocusMode(final CameraSettings.CameraFocusMode focusMode);

	/**
	 * Gets the focus mode.
	 * @return CameraFocusMode
	 */
	CameraSettings.CameraFocusMode getFocusMode();

	/**
	 * Gets the device available camera focus modes for front and rear cameras
	 * @return An array of possible focus modes
	 */
	String[] getAvailableFocusModes();

	/**
	 * Sets the lens position for manual focus.
	 *
	 * @param lensPosition the distance of the lens element as fraction of its divergence from the infinity to closest possible
	 */
	void setManualFocusDistance(final float lensPosition);

	/**
	 * Returns the lens position value for manual focus.
	 *
	 * @return the indicator of the distance of the lens element
	 */
	float getManualFocusDistance();

	/**
	 * Returns if a manual lens configuration is available for the initialized camera.
	 * @return true if the camera supports this feature.
	 */
	boolean isManualFocusAvailable();

	/**
	 * Check is the camera is already running after calling the start function
	 * @return If the camera is running or not.
	 */
	boolean isRunning();
}
