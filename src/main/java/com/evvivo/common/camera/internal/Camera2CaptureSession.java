/*
 * Streams camera frames from a Camera2 capture session into an ImageReader and passes each frame's
 * Y, U and V buffers with their strides to an AndroidCameraInterface. Callers must set the camera
 * interface and preview size, and optionally the characteristics, before start. start creates the
 * reader and asks the device for a session. The framework then calls onConfigured, which builds a
 * record-template repeating request and reports the open to the listener. Failures while
 * configuring, building or updating requests are logged and reported through onCameraOpenAbort,
 * and stop releases session, device and reader under a shared open/close lock.
 */
package com.evvivo.common.camera.internal;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Log;

import com.evvivo.common.camera.CameraSize;

import java.util.Collections;
import java.util.concurrent.Semaphore;

/**
 * One object serves both as the session state callback and as the reader's image listener, so the
 * same instance is passed to createCaptureSession and setOnImageAvailableListener.
 */
class Camera2CaptureSession extends CameraCaptureSession.StateCallback implements ImageReader.OnImageAvailableListener, CaptureSession {

	private static String LOG_TAG = "DeviceCaptureSession2";
	private CameraDevice cameraDevice;
	private CameraCaptureSession captureSession;
	private CameraStateListener listener;
	private CameraCharacteristics characteristics;
	private CameraSize previewSize;
	private ImageReader imageReader;
	private CaptureRequest.Builder requestBuilder;
	private Handler handler;
	private AndroidCameraInterface cameraInterface;

	Camera2CaptureSession(CameraStateListener listener) {
		this.listener = listener;
	}

	/**
	 * The handler is stored before the interface check, and every later callback and post runs on
	 * it. previewSize must be set before this call, or getWidth throws. The session result arrives
	 * later in onConfigured or onConfigureFailed.
	 */
	void start(CameraDevice cameraDevice, Handler handler) throws CameraAccessException, NullPointerException {
		this.handler = handler;
		if (cameraInterface == null) {
			throw new NullPointerException("Camera capture session can not start if the camera is not initialized.");
		}
		this.cameraDevice = cameraDevice;
		cameraInterface.updatePreviewSize(previewSize.getWidth(), previewSize.getHeight());
		// The reader holds at most two images at a time. Each acquired image must be closed before
		// the reader can fill that slot again.
		imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), Camera2CaptureSession.IMAGE_FORMAT, 2);
		imageReader.setOnImageAvailableListener(this, handler);
		this.cameraDevice.createCaptureSession(Collections.singletonList(imageReader.getSurface()), this, handler);
	}

	void stop(Semaphore cameraOpenCloseLock) {
		try {
			// The lock is held so the session and device are not closed while another thread is
			// opening them.
			cameraOpenCloseLock.acquire();
		} catch (InterruptedException e) {
			throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
		}
		// Resources are released in this order: the session first, then the device, then the
		// reader. Clearing requestBuilder makes Camera2Control's getRequestBuilder checks see no
		// running session.
		try {
			if (captureSession != null) {
				try {
					captureSession.abortCaptures();
					captureSession.close();
					captureSession = null;
				} catch (CameraAccessException e) {
					Log.e(Camera2CaptureSession.LOG_TAG, "stop: could not abort captures", e);
				}
			}
			if (cameraDevice != null) {
				cameraDevice.close();
				cameraDevice = null;
			}
			if (imageReader != null) {
				imageReader.close();
				imageReader = null;
			}
			requestBuilder = null;
		} finally {
			cameraOpenCloseLock.release();
		}
	}

	@Override
	public void onImageAvailable(final ImageReader reader) {
		if (cameraInterface == null) {
			Log.e(Camera2CaptureSession.LOG_TAG, "onImageAvailable: AndroidCameraInterface is not initialized.");
			listener.onCameraOpenAbort();
		} else {
			// acquireLatestImage drops any older queued frames and returns null when nothing new
			// is waiting, for example when an earlier posted run already took the frame.
			handler.post(new Runnable() {
				@Override
				public void run() {
					Image image = reader.acquireLatestImage();
					if (image == null) {
						return;
					}
					Image.Plane[] planes = image.getPlanes();
					if ( planes == null ) {
						return;
					}

					// In YUV_420_888, plane 0 is Y and planes 1 and 2 are U and V. The two chroma
					// planes share the same row and pixel stride, so only plane 1's values are
					// read and used for both.
					int pixelStride = planes[1].getPixelStride();
					int rowStrideU = planes[1].getRowStride();
					int rowStrideY = planes[0].getRowStride();
					cameraInterface.updateYUV(planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(), rowStrideY, rowStrideU, pixelStride);
					image.close();
				}
			});
		}
	}

	@Override
	public void onConfigured(CameraCaptureSession session) {
		captureSession = session;
		try {
			CaptureRequest request = buildCaptureRequest();
			if (request != null) {
				// No capture callback is passed, so per-frame results are not observed. The
				// listener is told the camera is open only once the repeating request has been
				// accepted.
				captureSession.setRepeatingRequest(request, null, handler);
				listener.onCameraOpen();
			} else {
				// Thrown so that the catch below logs it and the listener is notified.
				throw new NullPointerException("CaptureRequest is not available.");
			}
		} catch (CameraAccessException | NullPointerException e) {
			Log.e(Camera2CaptureSession.LOG_TAG, "onConfigured: ", e);
			listener.onCameraOpenAbort();
		}
	}

	@Override
	public void onConfigureFailed(CameraCaptureSession session) {
		Log.e(Camera2CaptureSession.LOG_TAG, "onConfigureFailed: could not configure CameraCaptureSession");
		listener.onCameraOpenAbort();
	}

	/**
	 * Returns null when there is no device, or after a failure that has already been logged and
	 * reported to the listener.
	 */
	private CaptureRequest buildCaptureRequest() {
		if (cameraDevice != null) {
			try {
				if (imageReader != null) {
					// The builder is kept in a field so Camera2Control can edit it through
					// getRequestBuilder and submit it again through updateRequest or capture.
					requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
					requestBuilder.addTarget(imageReader.getSurface());
					boolean opticalStabilizationEnabled = false;
					if (characteristics != null) {
						// Optical stabilization modes are only looked up on cameras that report
						// the backward-compatible capability. Otherwise the flag stays false and
						// video stabilization is turned on.
						if (CameraCapabilities.isSupported(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE, characteristics)) {
							int[] oisModes = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
							if (oisModes != null) {
								for (int oisMode : oisModes) {
									// OIS is turned on when the camera lists the ON mode.
									if (oisMode == CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON) {
										requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
										requestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON);
										opticalStabilizationEnabled = true;
									}
								}
							}
						}
					}
					// Video stabilization is only used when optical stabilization is not
					requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, opticalStabilizationEnabled ?
							CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF : CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON );
					return requestBuilder.build();
				} else {
					throw new NullPointerException("ImageReader is not available.");
				}
			} catch (CameraAccessException | NullPointerException e) {
				Log.e(Camera2CaptureSession.LOG_TAG, "createCaptureRequest: ", e);
				listener.onCameraOpenAbort();
			}
		}

		return null;
	}

	void setCameraInterface(AndroidCameraInterface cameraInterface) {
		this.cameraInterface = cameraInterface;
	}

	CameraSize getPreviewSize() {
		return previewSize;
	}

	@Override
	public CaptureRequest.Builder getRequestBuilder() {
		return requestBuilder;
	}

	@Override
	public void updateRequest(CaptureRequest request) {
		try {
			if (captureSession != null) {
				captureSession.setRepeatingRequest(request, null, handler);
			} else {
				throw new NullPointerException("CameraCaptureSession is not initialized or already reset.");
			}
		} catch (CameraAccessException | NullPointerException e) {
			Log.e(Camera2CaptureSession.LOG_TAG, "updateCaptureRequest: ", e);
			listener.onCameraOpenAbort();
		}
	}

	@Override
	public void capture(CaptureRequest request) {
		try {
			if (captureSession != null) {
				captureSession.capture(request, null, handler);
			} else {
				throw new NullPointerException("CameraCaptureSession is not initialized or already reset.");
			}
		} catch (CameraAccessException | NullPointerException e) {
			Log.e(Camera2CaptureSession.LOG_TAG, "capture: ", e);
			listener.onCameraOpenAbort();
		}
	}

	void setCameraCharacteristics(CameraCharacteristics characteristics) {
		this.characteristics = characteristics;
	}

	void setPreviewSize(CameraSize previewSize) {
		this.previewSize = previewSize;
	}

	/**
	 * The reader is created in this format, which is what gives the three Y, U and V planes read
	 * in onImageAvailable.
	 */
	private static final int IMAGE_FORMAT = ImageFormat.YUV_420_888;
}
