package com.evvivo.common.camera.internal;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.camera2.CameraCharacteristics;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Answers what a camera and the device can do.
 */
public class CameraCapabilities {

	/**
	 * Checks whether a camera lists a capability.
	 * @param capability One of the CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_ values
	 * @param characteristics The characteristics of the camera
	 * @return True if REQUEST_AVAILABLE_CAPABILITIES lists the capability
	 */
	public static boolean isSupported(int capability, CameraCharacteristics characteristics) {
		// get returns null when the key is absent; nothing counts as supported then.
		int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
		if (capabilities != null) {
			for (int available : capabilities) {
				if (available == capability) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks whether the natural orientation of the device is landscape: its display is at rotation 0 or 180
	 * with a landscape configuration, or at 90 or 270 with a portrait one.
	 * @param context Context to read the display and the configuration from
	 * @return True if the device is landscape when not rotated
	 */
	public static boolean isDefaultOrientationLandscape(Context context) {
		int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		int orientation = context.getResources().getConfiguration().orientation;
		// At 90 or 270 width and height swap, so the configuration reads opposite to the natural
		// orientation: rotated 90 and portrait means landscape when unrotated.
		boolean rotated = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
		return rotated ? orientation == Configuration.ORIENTATION_PORTRAIT : orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
