package com.evvivo.common.camera.internal;

import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.util.Log;

import com.evvivo.common.camera.CameraSettings;

import java.util.ArrayList;

/**
 * Applies camera settings to the capture request of a {@link CaptureSession} using the Camera2 API.
 */
class Camera2Control {
	private static final String LOG_TAG = "DeviceCameraControl2";

	private final CaptureSession captureSession;
	private CameraSettings.CameraPosition cameraPosition;
	private CameraCharacteristics cameraCharacteristics;
	private float zoom = 1.0f;

	/**
	 * Allows to setup and save camera settings to allow a camera running in the future.
	 * @param captureSession To update the new {@link CaptureRequest} for the new configuration
	 * @param cameraPosition To initialize the correct camera position
	 */
	Camera2Control(final CaptureSession captureSession, final CameraSettings.CameraPosition cameraPosition) {
		this.captureSession = captureSession;
		this.cameraPosition = cameraPosition;
	}

	/**
	 * Sets the flash mode by modifying the {@link CaptureSession#getRequestBuilder()} setting.
	 * Nothing happens if no request builder is available.
	 *
	 * @param enabled If true the flash is enabled
	 */
	void setFlashEnabled(final boolean enabled) {
		CaptureRequest.Builder builder = captureSession.getRequestBuilder();
		if ( builder != null ) {
			if (enabled) {
				// Turn FLASH_MODE to torch
				builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
			} else {
				// Turn FLASH_MODE to off
				builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
			}
			captureSession.updateRequest(builder.build());
		}
	}

	/**
	 * Validates and returns if the flash mode is set to torch.
	 * @return True if the current capture request has the flash set to torch
	 */
	boolean isFlashEnabled() {
		CaptureRequest.Builder builder = captureSession.getRequestBuilder();
		// FLASH_MODE is unboxed for the comparison, so a builder without that key would throw
		// rather than return false.
		return ( builder != null && builder.get(CaptureRequest.FLASH_MODE) == CameraMetadata.FLASH_MODE_TORCH);
	}

	/**
	 * Sets a digital zoom level.
	 * <ol>
	 *  <li>One means full zoomed out</li>
	 *  <li>Step by step a digital zoom is performed by decreasing the scaler crop region for the sensor</li>
	 * </ol>
	 *
	 * @param zoom The new zoom level to be set
	 */
	void setZoom(float zoom) {
		CaptureRequest.Builder builder = captureSession.getRequestBuilder();
		// Without characteristics or a running request there is nothing to crop, so the call is
		// ignored and the stored zoom is kept.
		if (cameraCharacteristics == null || builder == null) {
			return;
		}

		float maxZoom = getMaxZoom();
		if (zoom > maxZoom) {
			zoom = maxZoom;
		} else if (zoom < 1.0f) {
			zoom = 1.0f;
		}

		Rect activeArray = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
		if ( activeArray != null ) {
			// The full active array is the zoom-out view; at zoom z the crop shrinks to width/z by
			// height/z around the centre, so each side loses half of the rest. Example: width 4000
			// and zoom 2 gives a crop 2000 wide and cropW 1000.
			int cropW = (int) ((activeArray.width() - activeArray.width() / zoom) / 2);
			int cropH = (int) ((activeArray.height() - activeArray.height() / zoom) / 2);
			// Clearing the two low bits rounds the crop offset down to a multiple of 4, for
			// example 601 becomes 600.
			cropW -= (cropW & 3);
			cropH -= (cropH & 3);
			Rect zoomedRect = new Rect(cropW, cropH, activeArray.width() - cropW, activeArray.height() - cropH);
			builder.set(CaptureRequest.SCALER_CROP_REGION, zoomedRect);
			captureSession.updateRequest(builder.build());
			// The stored zoom changes only when the active array size is known; otherwise the
			// request and getZoom stay as they were.
			this.zoom = zoom;
		}
	}

	/**
	 * Gets the currently set zoom level
	 * @return The current zoom level
	 * @see Camera2Control#setZoom(float) for information regarding zoom behavior
	 */
	float getZoom() {
		return this.zoom;
	}

	/**
	 * Gets the maximum digital zoom for the initialized camera.
	 * @return The maximum digital zoom value
	 * @see Camera2Control#setZoom(float) for information regarding zoom behavior
	 */
	float getMaxZoom() {
		float maxZoom = 1.0f;
		if ( cameraCharacteristics != null ) {
			// The characteristic is a boxed Float; unboxing throws if the device reports none.
			maxZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
		}
		return maxZoom;
	}

	/**
	 * Sets the camera placement on open time.
	 * @param cameraPosition The given camera position for front and rear cameras. {@link CameraSettings.CameraPosition}
	 */
	void setCameraPosition(CameraSettings.CameraPosition cameraPosition) {
		this.cameraPosition = cameraPosition;
	}

	/**
	 * Gets the current camera position parameter
	 * @return The given camera position for front and rear cameras. {@link CameraSettings.CameraPosition}
	 */
	CameraSettings.CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/**
	* Gets the device available camera facing {@link CameraMetadata#LENS_FACING_FRONT} and {@link CameraMetadata#LENS_FACING_BACK}
	* @param cameraManager Camera manager to get camera characteristics
	*/
	String[] getAvailableCameraPositions(final CameraManager cameraManager) {
		final ArrayList<String> positions = new ArrayList<>(2);
		if (cameraManager != null) {
			try {
				String[] ids = cameraManager.getCameraIdList();
				for ( String cameraId : ids ) {
					CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
					// Cameras facing neither front nor back add nothing, and two back cameras add
					// BACK twice. An access failure returns whatever was collected before it.
					if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_BACK) {
						positions.add(CameraSettings.CameraPosition.BACK.name());
					} else if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_FRONT) {
						positions.add(CameraSettings.CameraPosition.FRONT.name());
					}
				}
			} catch (CameraAccessException e) {
				e.printStackTrace();
			}
		}
		return positions.toArray(new String[positions.size()]);
	}

	/**
	 * Sets the focus mode of the camera by modifying the capture request of the available {@link CaptureSession}.
	 * @param focusMode The mode the camera af will follow.
	 */
	void setFocusMode(final CameraSettings.CameraFocusMode focusMode) {
		CaptureRequest.Builder builder = captureSession.getRequestBuilder();
		if ( builder != null ) {
			if (focusMode == CameraSettings.CameraFocusMode.CONTINUOUS) {
				builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
				// The trigger is reset to idle so a previously started one-shot focus does not
				// stay pending in the repeating request.
				builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
			} else if (focusMode == CameraSettings.CameraFocusMode.ONCE) {
				builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
				// The start trigger is sent in a single request; the repeating request keeps the
				// trigger idle, so focus runs once and then holds.
				builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
				captureSession.capture(builder.build());
				builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
			} else if (focusMode == CameraSettings.CameraFocusMode.OFF){
				// The trigger is left as it was; an unknown focus mode still resends the unchanged
				// request.
				builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
			}
			captureSession.updateRequest(builder.build());
		}
	}

	/**
	 * Gets the current camera af mode if a {@link CaptureSession} is running.
	 * @return The CameraFocusMode {@link CameraSettings.CameraFocusMode}. Can be null if no {@link CaptureSession}
     * is running
	 */
	CameraSettings.CameraFocusMode getFocusMode() {
		CaptureRequest.Builder builder = captureSession.getRequestBuilder();
		if ( builder != null ) {
			// Unboxing the AF mode throws if the request has no CONTROL_AF_MODE set. Any mode
			// other than the three mapped ones yields null, just as when no session is running.
			int value = builder.get(CaptureRequest.CONTROL_AF_MODE);
			if ( value == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO ) {
				return CameraSettings.CameraFocusMode.CONTINUOUS;
			} else if ( value == CameraMetadata.CONTROL_AF_MODE_AUTO ) {
				return CameraSettings.CameraFocusMode.ONCE;
			} else if ( value == CameraMetadata.CONTROL_AF_MODE_OFF ) {
				return CameraSettings.CameraFocusMode.OFF;
			}
		}
		return null;
	}

	/**
	 * Returns the supported camera focus modes by the device.
	 * @return A list of CameraFocusModes {@link CameraSettings.CameraFocusMode}
	 */
	String[] getAvailableFocusModes() {
		final ArrayList<String> modes = new ArrayList<>(2);
		if ( cameraCharacteristics != null ) {
			int[] rawModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
			if ( rawModes != null ) {
				// Only the three AF modes this API exposes are mapped; all other device modes are
				// dropped.
				for (int rawMode : rawModes) {
					if (rawMode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO) {
						modes.add(CameraSettings.CameraFocusMode.CONTINUOUS.name());
					} else if (rawMode == CameraMetadata.CONTROL_AF_MODE_AUTO) {
						modes.add(CameraSettings.CameraFocusMode.ONCE.name());
					} else if (rawMode == CameraMetadata.CONTROL_AF_MODE_OFF) {
						modes.add(CameraSettings.CameraFocusMode.OFF.name());
					}
				}
			}
		}
		return modes.toArray(new String[modes.size()]);
	}

	/**
	 * Sets the camera characteristics.
	 * @param cameraCharacteristics The CameraCharacteristics to perform settings.
	 */
	void setCameraCharacteristics(CameraCharacteristics cameraCharacteristics) {
		this.cameraCharacteristics = cameraCharacteristics;
	}

	/**
	 * Sets the lens position for manual focus.
	 * Lens position value ranges 0.0 to 1.0. A value of 0.0f means as near as possible and a value of 1.0f means
	 * infinity.
	 * @param lensPosition the position of the lens element, from 0.0 to 1.0
	 */
	void setManualFocusDistance(final float lensPosition) {
		final float position;
		// Out-of-range input is clamped to the 0 to 1 scale rather than rejected.
		if (lensPosition >= 0.0f && lensPosition <= 1.0f) {
			// Keep the position as it is.
			position = lensPosition;
		} else if (lensPosition < 0.0f) {
			// If position is out of range below scope and we will set to the lowest possible value.
			position = 0.0f;
		} else {
			// If position is out of range over scope and we will set to the highest possible value.
			position = 1.0f;
		}

		if (cameraCharacteristics != null) {
			if (CameraCapabilities.isSupported(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR, cameraCharacteristics)) {
				CaptureRequest.Builder builder = captureSession.getRequestBuilder();
				if (builder != null) {
					final Float lensMinimumFocusDistance = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
					// Scales between the minimum focus distance (in diopters) and zero diopters, which is infinity
					float currentLensDistance = (lensMinimumFocusDistance != null ? lensMinimumFocusDistance : 0.0f) * (1.0f - position);
					builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, currentLensDistance);
					captureSession.updateRequest(builder.build());
				}
			} else {
				Log.i(Camera2Control.LOG_TAG, "setManualFocusDistance: This camera does not support manual focus setting.");
			}
		} else {
			Log.e(Camera2Control.LOG_TAG, "setManualFocusDistance: The camera is not initialized yet.");
		}
	}

	/**
	 * Returns the focus distance currently set in the capture request.
	 *
	 * If manual focus is not supported or initialized, 0.0f is returned.
	 *
	 * @return the focus distance of the lens element
	 * @see Camera2Control#isManualFocusAvailable()
	 */
	float getManualFocusDistance() {
		if (cameraCharacteristics != null) {
			if (CameraCapabilities.isSupported(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR, cameraCharacteristics)) {
				CaptureRequest.Builder builder = captureSession.getRequestBuilder();
				if (builder != null) {
					// This returns the raw diopter value from the request, not the 0 to 1 position
					// passed to the setter.
					final Float currentLensDistance = builder.get(CaptureRequest.LENS_FOCUS_DISTANCE);
					return currentLensDistance != null ? currentLensDistance : 0.0f;
				}
			} else {
				Log.i(Camera2Control.LOG_TAG, "getManualFocusDistance: This camera does not support manual focus setting.");
			}
		} else {
			Log.e(Camera2Control.LOG_TAG, "getManualFocusDistance: The camera is not initialized yet.");
		}
		return 0.0f;
	}

	/**
	 * Returns if a manual lens configuration is available for the initialized camera.
	 * @return True if the camera supports this feature.
	 */
	boolean isManualFocusAvailable() {
		if (cameraCharacteristics != null) {
			return CameraCapabilities.isSupported(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR, cameraCharacteristics);
		} else {
			Log.e(Camera2Control.LOG_TAG, "isManualFocusAvailable: The camera is not initialized yet.");
		}
		return false;
	}
}
