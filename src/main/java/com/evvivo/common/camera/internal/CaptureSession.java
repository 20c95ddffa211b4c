package com.evvivo.common.camera.internal;

import android.hardware.camera2.CaptureRequest;

/**
 * A running capture session whose repeating request can be changed.
 */
interface CaptureSession {
	/**
	 * @return The builder of the running request, or null if no camera is running
	 */
	CaptureRequest.Builder getRequestBuilder();

	/**
	 * Replaces the running repeating request.
	 * @param request The new request
	 */
	void updateRequest(CaptureRequest request);

	/**
	 * Sends a request once, ahead of the repeating request.
	 * @param request The request to send once
	 */
	void capture(CaptureRequest request);
}
