/*
 * Robolectric tests that run CameraService against shadow cameras, checking what the native engine
 * stub receives and which keys reach the recorded capture requests. addCamera registers cameras,
 * and startCamera builds the service and its native side and waits for a frame. Settings are then
 * applied through the service and read back from requested or from its getters.
 */
package com.evvivo.common.camera.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;

import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.camera.CameraSize;
import com.evvivo.stubs.CameraHardware;
import com.evvivo.stubs.NativeEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CameraServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private CameraService service;
	private NativeEngine engine;

	/** Registers a backward compatible camera; the test adds the characteristics it needs. */
	private ShadowCameraCharacteristics addCamera(String id, int facing) {
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics shadow = shadowOf(characteristics);
		shadow.set(CameraCharacteristics.LENS_FACING, facing);
		shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
		// Registering with the shadow CameraManager puts the id in getCameraIdList, which start
		// walks looking for a matching LENS_FACING.
		shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
		return shadow;
	}

	/** Starts the camera of a position and waits for its first frame. */
	private void startCamera(CameraSettings.CameraPosition position) throws InterruptedException {
		service = new CameraService(context, position, new CameraSize(64, 48));
		// createNativeService does not read its argument, so 0 serves. A nonzero handle shows the
		// native object was made, and the handle keys the engine lookup.
		long handle = service.createNativeService(0);
		assertNotEquals(0, handle);
		engine = NativeEngine.get(handle);
		// start returns once the open is requested, and frames only begin on the background thread
		// after onOpened, so the test polls for the first one.
		assertTrue(service.start());
		await(() -> engine.frames > 0);
	}

	/**
	 * Polls every 5 ms and fails with "timed out" after 5 s, so a stream that never starts fails
	 * the test instead of hanging it.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	private static <T> T requested(CaptureRequest.Key<T> key) {
		// lastRequest is the repeating request, kept apart from the single requests in
		// lastCapture.
		return CameraHardware.lastRequest.get(key);
	}

	@After
	public void tearDown() {
		// Only a service still started is stopped and destroyed, so tests that end stopped, or
		// whose start failed, are not stopped again.
		if (service != null && service.isStarted()) {
			service.stop();
			service.destroy();
		}
	}

	@Test
	public void streamsFramesToTheEngineUntilStopped() throws InterruptedException {
		addCamera("0", CameraMetadata.LENS_FACING_BACK);
		startCamera(CameraSettings.CameraPosition.BACK);

		assertTrue(service.isStarted());
		assertTrue(service.isRunning());
		assertEquals(64, engine.previewWidth);
		assertEquals(48, engine.previewHeight);
		// Y rows are 64 bytes, the preview width. A pixel stride of 2 puts chroma samples every
		// other byte, so a chroma row of 32 samples spans the same 64 bytes.
		assertEquals(64, engine.rowStrideY);
		assertEquals(64, engine.rowStrideU);
		assertEquals(2, engine.pixelStride);
		assertEquals(64 * 48, engine.lastY.length);
		// Frames hold x + y in Y at index y * 64 + x. For example, (5, 3) sits at 197 with 8, and
		// (63, 47) at 3071, the last byte, with 110.
		assertEquals((byte) (5 + 3), engine.lastY[3 * 64 + 5]);
		assertEquals((byte) (63 + 47), engine.lastY[47 * 64 + 63]);
		// The rotation goes straight to the native interface, with no session involved.
		service.setPreviewRotation(90);
		assertEquals(90, engine.previewRotation);

		service.stop();
		// After stop the session has no request builder, so isRunning is false, and the state is
		// back to STOPPED.
		assertFalse(service.isRunning());
		assertFalse(service.isStarted());
	}

	@Test
	public void flashTurnsTheTorchOnAndOff() throws InterruptedException {
		addCamera("0", CameraMetadata.LENS_FACING_BACK);
		startCamera(CameraSettings.CameraPosition.BACK);
		// Enabling flash sets torch mode in the repeating request, and disabling it sets the mode
		// back to off.
		service.setFlashEnabled(true);
		assertEquals(CameraMetadata.FLASH_MODE_TORCH, (int) requested(CaptureRequest.FLASH_MODE));
		service.setFlashEnabled(false);
		assertEquals(CameraMetadata.FLASH_MODE_OFF, (int) requested(CaptureRequest.FLASH_MODE));
	}

	@Test
	public void zoomCropsTheActiveArrayUpToTheMaximum() throws InterruptedException {
		ShadowCameraCharacteristics camera = addCamera("0", CameraMetadata.LENS_FACING_BACK);
		camera.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
		camera.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
		startCamera(CameraSettings.CameraPosition.BACK);

		assertEquals(4f, service.getMaxZoom(), 0f);
		service.setZoom(1f);
		// Zoom 1 crops the whole 4000 by 3000 array. Each crop stays centered, with opposite edges
		// summing to 4000 and 3000: zoom 2 halves the width to 2000, from 1000 to 3000.
		assertEquals(new Rect(0, 0, 4000, 3000), requested(CaptureRequest.SCALER_CROP_REGION));
		service.setZoom(2f);
		assertEquals(2f, service.getZoom(), 0f);
		assertEquals(new Rect(1000, 748, 3000, 2252), requested(CaptureRequest.SCALER_CROP_REGION));
		// A zoom of 10 is held at the maximum of 4, so the width drops to 1000, from 1500 to 2500.
		service.setZoom(10f);
		assertEquals(4f, service.getZoom(), 0f);
		assertEquals(new Rect(1500, 1124, 2500, 1876), requested(CaptureRequest.SCALER_CROP_REGION));
	}

	@Test
	public void focusModesMapToTheCameraModes() throws InterruptedException {
		addCamera("0", CameraMetadata.LENS_FACING_BACK).set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
				new int[] {CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_EDOF,
						CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
		startCamera(CameraSettings.CameraPosition.BACK);

		// The camera's AUTO maps to ONCE and CONTINUOUS_VIDEO to CONTINUOUS. EDOF has no
		// counterpart and is left out.
		assertArrayEquals(new String[] {"ONCE", "CONTINUOUS"}, service.getAvailableFocusModes());
		// Every mode reads back as set, OFF included, though it is not in the list.
		for (CameraSettings.CameraFocusMode mode : CameraSettings.CameraFocusMode.values()) {
			service.setFocusMode(mode);
			assertEquals(mode, service.getFocusMode());
		}
		service.setFocusMode(CameraSettings.CameraFocusMode.ONCE);
		assertEquals(CameraMetadata.CONTROL_AF_MODE_AUTO, (int) requested(CaptureRequest.CONTROL_AF_MODE));
		// The trigger starts once, in a single request, and the repeating one stays idle.
		assertEquals(CameraMetadata.CONTROL_AF_TRIGGER_START, (int) CameraHardware.lastCapture.get(CaptureRequest.CONTROL_AF_TRIGGER));
		assertEquals(CameraMetadata.CONTROL_AF_TRIGGER_IDLE, (int) requested(CaptureRequest.CONTROL_AF_TRIGGER));
	}

	@Test
	public void manualFocusScalesAndClampsToDiopters() throws InterruptedException {
		ShadowCameraCharacteristics camera = addCamera("0", CameraMetadata.LENS_FACING_BACK);
		// Listing MANUAL_SENSOR next to BACKWARD_COMPATIBLE makes manual focus available, and 10
		// diopters is the nearest focus.
		camera.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {
				CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR});
		camera.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
		startCamera(CameraSettings.CameraPosition.BACK);

		assertTrue(service.isManualFocusAvailable());
		// The input runs opposite to diopters: 0.25 gives 7.5 of the 10. Inputs outside 0 to 1,
		// such as -1 and 2, stop at 10 and 0.
		service.setManualFocusDistance(0.25f);
		assertEquals(7.5f, service.getManualFocusDistance(), 1e-6f);
		service.setManualFocusDistance(-1f);
		assertEquals(10f, service.getManualFocusDistance(), 0f);
		service.setManualFocusDistance(2f);
		assertEquals(0f, service.getManualFocusDistance(), 0f);
	}

	@Test
	public void manualFocusIsUnavailableWithoutManualSensor() throws InterruptedException {
		// Only BACKWARD_COMPATIBLE is listed here, so the same 10 diopter camera offers no manual
		// focus.
		addCamera("0", CameraMetadata.LENS_FACING_BACK).set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
		startCamera(CameraSettings.CameraPosition.BACK);

		assertFalse(service.isManualFocusAvailable());
		// The setting is dropped: the distance stays 0 and no LENS_FOCUS_DISTANCE reaches the
		// request.
		service.setManualFocusDistance(0.25f);
		assertEquals(0f, service.getManualFocusDistance(), 0f);
		assertNull(requested(CaptureRequest.LENS_FOCUS_DISTANCE));
	}

	@Test
	public void positionsListTheCamerasAndChooseTheOneOpened() throws InterruptedException {
		addCamera("0", CameraMetadata.LENS_FACING_BACK).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
		addCamera("1", CameraMetadata.LENS_FACING_FRONT).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 2f);
		startCamera(CameraSettings.CameraPosition.BACK);

		// Both registered cameras are listed, and the back camera that was opened gives its max
		// zoom of 4.
		assertArrayEquals(new String[] {"BACK", "FRONT"}, service.getAvailableCameraPositions());
		assertEquals(4f, service.getMaxZoom(), 0f);
		service.setCameraPosition(CameraSettings.CameraPosition.FRONT);
		assertEquals(CameraSettings.CameraPosition.FRONT, service.getCameraPosition());
		// start walks the cameras again, opens camera 1 for the new position and hands its
		// characteristics on, so the max zoom becomes 2.
		service.stop();
		assertTrue(service.start());
		assertEquals(2f, service.getMaxZoom(), 0f);
	}

	@Test
	public void stabilizationIsOpticalWhenListedElseVideo() throws InterruptedException {
		addCamera("0", CameraMetadata.LENS_FACING_BACK).set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION,
				new int[] {CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF, CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON});
		addCamera("1", CameraMetadata.LENS_FACING_FRONT).set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION,
				new int[] {CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF});
		startCamera(CameraSettings.CameraPosition.BACK);
		// The back camera lists optical stabilization ON, so the request uses it and video
		// stabilization stays off.
		assertEquals(CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON, (int) requested(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE));
		assertEquals(CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF, (int) requested(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE));
		service.stop();

		// A second service opens the front camera, whose only optical mode is OFF. The optical key
		// is left unset, and video stabilization is turned on instead.
		startCamera(CameraSettings.CameraPosition.FRONT);
		assertNull(requested(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE));
		assertEquals(CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON, (int) requested(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE));
	}

	@Test
	public void configuringAStoppedSessionReportsAbortInsteadOfThrowing() {
		int[] aborts = {0};
		Camera2CaptureSession session = new Camera2CaptureSession(new CameraStateListener() {
			@Override
			public void onCameraOpen() {
			}

			@Override
			public void onCameraOpenAbort() {
				aborts[0]++;
			}
		});
		// The session was never started, yet onConfigured with null reports one abort to its
		// listener instead of throwing. In CameraService that abort calls stop.
		session.onConfigured(null);
		assertEquals(1, aborts[0]);
	}

	@Test
	public void startFailsWhenNoCameraFacesThePosition() {
		addCamera("0", CameraMetadata.LENS_FACING_BACK);
		service = new CameraService(context, CameraSettings.CameraPosition.FRONT, new CameraSize(64, 48));
		service.createNativeService(0);
		// Only a back camera exists, so start finds no match, logs and returns false, and the
		// state stays STOPPED.
		assertFalse(service.start());
		assertFalse(service.isStarted());
	}
}
