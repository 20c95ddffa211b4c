/*
 * Robolectric tests of CameraCapabilities. One test fills a shadow characteristics object to check
 * the capability lookup. The other turns the shadow display and switches the configuration
 * qualifier to check how rotation and orientation combine.
 */
package com.evvivo.common.camera.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.view.Surface;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class CameraCapabilitiesTest {

	@Test
	public void isSupportedWhenTheCapabilityIsListed() {
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		// With no capability list set yet, capability 0 is not found. Once {0, 1} is set, the loop
		// finds 1 but not 3.
		assertFalse(CameraCapabilities.isSupported(0, characteristics));
		shadowOf(characteristics).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {0, 1});
		assertTrue(CameraCapabilities.isSupported(1, characteristics));
		assertFalse(CameraCapabilities.isSupported(3, characteristics));
	}

	@Test
	public void defaultOrientationFollowsRotationAndConfiguration() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowDisplay display = shadowOf(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
		// Rotation starts at 0, and the default configuration is portrait, as the true result at
		// 90 shows, so the unrotated portrait device is not landscape.
		assertFalse(CameraCapabilities.isDefaultOrientationLandscape(context));
		display.setRotation(Surface.ROTATION_90);
		assertTrue(CameraCapabilities.isDefaultOrientationLandscape(context));
		// The "land" qualifier makes the configuration landscape, so 180 (not rotated) gives true
		// and 270 (rotated) gives false.
		RuntimeEnvironment.setQualifiers("land");
		display.setRotation(Surface.ROTATION_180);
		assertTrue(CameraCapabilities.isDefaultOrientationLandscape(context));
		display.setRotation(Surface.ROTATION_270);
		assertFalse(CameraCapabilities.isDefaultOrientationLandscape(context));
	}
}
