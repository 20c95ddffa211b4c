package com.evvivo.common.camera.internal;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.evvivo.common.PlatformService;
import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.camera.CameraSize;

import java.util.concurrent.Semaphore;

/**
 * Platform service that opens the camera of the chosen position, streams its frames to native code
 * through {@link AndroidCameraInterface} and applies the {@link CameraControl} settings through
 * {@link Camera2Control}.
 */
public class CameraService implements PlatformService, CameraControl, CameraStateListener {
	private static final String LOG_TAG = "DeviceCameraService";

	private final CameraManager cameraManager;
	private final Camera2CaptureSession captureSession;
	private final Camera2Control cameraControl;
	/**
	 * Held from opening the camera until it is opened, so the session is not stopped meanwhile.
	 */
	private final Semaphore cameraOpenCloseLock = new Semaphore(1);
	/**
	 * Null until createNativeService; start and setPreviewRotation need it.
	 */
	private AndroidCameraInterface cameraInterface;
	/**
	 * A new thread for each opened camera; the device callbacks run on it.
	 */
	private HandlerThread backgroundThread;
	private State state = State.STOPPED;

	/**
	 * Only settings are stored here; the camera is chosen and opened in start.
	 */
	public CameraService(Context context, CameraSettings.CameraPosition position, CameraSize previewSize) {
		cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
		captureSession = new Camera2CaptureSession(this);
		captureSession.setPreviewSize(previewSize);
		cameraControl = new Camera2Control(captureSession, position);
	}

	@Override
	public long createNativeService(long cameraService) {
		cameraInterface = new AndroidCameraInterface();
		captureSession.setCameraInterface(cameraInterface);
		return cameraInterface.getNativePtr();
	}

	/**
	 * Opens the camera facing the chosen position; frames arrive once it is opened.
	 * @return False if no camera faces that way or the camera can not be accessed
	 */
	@Override
	public boolean start() {
		// Any position other than FRONT looks for a back camera.
		int facing = getCameraPosition() == CameraSettings.CameraPosition.FRONT ? CameraMetadata.LENS_FACING_FRONT : CameraMetadata.LENS_FACING_BACK;
		try {
			// The first camera facing that way is used and later ones are ignored.
			for (String cameraId : cameraManager.getCameraIdList()) {
				CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
				Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
				// LENS_FACING may be absent, so null is skipped instead of unboxed.
				if (lensFacing != null && lensFacing == facing) {
					// Both get the characteristics before opening, so zoom and focus read the
					// camera being opened.
					cameraControl.setCameraCharacteristics(characteristics);
					captureSession.setCameraCharacteristics(characteristics);
					openCamera(cameraId);
					// Set once opening is requested; the device opens later, on the background
					// thread.
					state = State.STARTED;
					return true;
				}
			}
			Log.e(LOG_TAG, "start: no camera faces " + getCameraPosition());
		} catch (CameraAccessException e) {
			Log.e(LOG_TAG, "start: could not open the camera", e);
		}
		return false;
	}

	private void openCamera(String cameraId) throws CameraAccessException {
		// A fresh thread for each open, since stop quits it; this lets start work again after
		// stop.
		backgroundThread = new HandlerThread("CameraBackground");
		backgroundThread.start();
		final Handler handler = new Handler(backgroundThread.getLooper());
		// Blocks while an earlier open is pending; released by the first callback, or below if
		// openCamera throws.
		cameraOpenCloseLock.acquireUninterruptibly();
		try {
			cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
				@Override
				public void onOpened(CameraDevice camera) {
					// Released first, because onCameraOpenAbort below calls stop, which passes
					// this lock to the capture session.
					cameraOpenCloseLock.release();
					try {
						captureSession.start(camera, handler);
					} catch (CameraAccessException | NullPointerException e) {
						Log.e(LOG_TAG, "onOpened: could not start the capture session", e);
						onCameraOpenAbort();
					}
				}

				@Override
				public void onDisconnected(CameraDevice camera) {
					// Only the device is closed; state and thread stay until stop is called.
					cameraOpenCloseLock.release();
					camera.close();
				}

				@Override
				public void onError(CameraDevice camera, int error) {
					Log.e(LOG_TAG, "onError: camera error " + error);
					cameraOpenCloseLock.release();
					camera.close();
				}
			}, handler);
		} catch (CameraAccessException e) {
			// Undoes this method's setup so a failed open leaves no lock held and no thread
			// running.
			cameraOpenCloseLock.release();
			backgroundThread.quitSafely();
			backgroundThread = null;
			// Rethrown so start logs it and returns false.
			throw e;
		}
	}

	@Override
	public void stop() {
		captureSession.stop(cameraOpenCloseLock);
		// Null when no camera was opened or openCamera failed.
		if (backgroundThread != null) {
			// Frames still queued are dropped, as their image reader is closed.
			backgroundThread.quit();
			// A frame being handed over is waited for, so none reaches a destroyed native side;
			// stop also runs on this thread when opening the camera is aborted.
			if (Thread.currentThread() != backgroundThread) {
				try {
					backgroundThread.join();
				} catch (InterruptedException e) {
					// The interrupt flag is kept; the reference is dropped anyway.
					Thread.currentThread().interrupt();
				}
			}
			backgroundThread = null;
		}
		// Set on every stop, even when nothing was started.
		state = State.STOPPED;
	}

	@Override
	public void destroy() {
		// Null if createNativeService never ran; there is then no native side.
		if (cameraInterface != null) {
			cameraInterface.destroyNative();
		}
	}

	@Override
	public boolean isStarted() {
		return state == State.STARTED;
	}

	@Override
	public void onCameraOpen() {
		Log.i(LOG_TAG, "onCameraOpen: the camera is streaming");
	}

	@Override
	public void onCameraOpenAbort() {
		Log.e(LOG_TAG, "onCameraOpenAbort: the camera stream stops");
		// May run on the background thread itself, where stop skips the join.
		stop();
	}

	@Override
	public void setFlashEnabled(boolean enabled) {
		cameraControl.setFlashEnabled(enabled);
	}

	@Override
	public void setZoom(float zoom) {
		cameraControl.setZoom(zoom);
	}

	@Override
	public float getZoom() {
		return cameraControl.getZoom();
	}

	@Override
	public float getMaxZoom() {
		return cameraControl.getMaxZoom();
	}

	@Override
	public String[] getAvailableCameraPositions() {
		return cameraControl.getAvailableCameraPositions(cameraManager);
	}

	@Override
	public CameraSettings.CameraPosition getCameraPosition() {
		return cameraControl.getCameraPosition();
	}

	/**
	 * Takes effect when the camera is next started.
	 */
	@Override
	public void setCameraPosition(CameraSettings.CameraPosition position) {
		cameraControl.setCameraPosition(position);
	}

	@Override
	public void setPreviewRotation(int rotation) {
		// Throws NullPointerException before createNativeService.
		cameraInterface.updatePreviewRotation(rotation);
	}

	@Override
	public void setFocusMode(CameraSettings.CameraFocusMode focusMode) {
		cameraControl.setFocusMode(focusMode);
	}

	@Override
	public CameraSettings.CameraFocusMode getFocusMode() {
		return cameraControl.getFocusMode();
	}

	@Override
	public String[] getAvailableFocusModes() {
		return cameraControl.getAvailableFocusModes();
	}

	@Override
	public void setManualFocusDistance(float lensPosition) {
		cameraControl.setManualFocusDistance(lensPosition);
	}

	@Override
	public float getManualFocusDistance() {
		return cameraControl.getManualFocusDistance();
	}

	@Override
	public boolean isManualFocusAvailable() {
		return cameraControl.isManualFocusAvailable();
	}

	/**
	 * @return True while the capture session has a running request
	 */
	@Override
	public boolean isRunning() {
		// Unlike isStarted, true only once the session built a request, and false again after
		// stop.
		return captureSession.getRequestBuilder() != null;
	}
}
