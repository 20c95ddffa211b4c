/*
 * Robolectric tests of ApiCompat helpers. They cover the camera display orientation from shadow
 * camera info and a rotated shadow display, the focus mode chosen from the supported list,
 * reflective calls on WebSettings, and the Glass availability check.
 */
package com.evvivo.common.compatibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class ApiCompatTest {

  @Test
  public void setCameraDisplayOrientationSubtractsTheDisplayRotationAndMirrorsTheFrontCamera() {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.orientation = 90;
    // The shadow returns this info for camera 0, a back camera at 90 degrees. Camera 1 is a front
    // camera at 270.
    ShadowCamera.addCameraInfo(0, info);
    Camera.CameraInfo front = new Camera.CameraInfo();
    front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    front.orientation = 270;
    ShadowCamera.addCameraInfo(1, front);
    // The activity supplies a window manager whose display rotation the shadow can set.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
    Camera camera = Camera.open(0);

    ApiCompat.setCameraDisplayOrientation(activity, 0, camera);

    // Back camera: 90 minus the display's 180 degrees, plus 360, gives 270.
    assertEquals(270, shadowOf(camera).getDisplayOrientation());

    shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
    camera = Camera.open(1);
    ApiCompat.setCameraDisplayOrientation(activity, 1, camera);
    // Front camera at display rotation 90: 270 + 90 makes a full turn, so the mirrored result is
    // 0.
    assertEquals(0, shadowOf(camera).getDisplayOrientation());
  }

  @Test
  public void setAutoFocusModePrefersContinuousVideoThenAuto() {
    Camera.Parameters parameters = Camera.open().getParameters();
    shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO,
        Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    ApiCompat.setAutoFocusMode(parameters);
    // When continuous video is supported it is chosen over auto. Without it, auto is chosen.
    assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, parameters.getFocusMode());

    shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
    ApiCompat.setAutoFocusMode(parameters);
    assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());

    // When neither is supported, the mode set beforehand, FIXED, is kept.
    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
    shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_FIXED);
    ApiCompat.setAutoFocusMode(parameters);
    assertEquals(Camera.Parameters.FOCUS_MODE_FIXED, parameters.getFocusMode());
  }

  @Test
  public void invokeCallsPublicMethodsFoundByReflection() {
    WebSettings settings = new WebView(RuntimeEnvironment.getApplication()).getSettings();

    // The setter takes a primitive, which invokeVoidMethod finds from the boxed argument.
    ApiCompat.invokeVoidMethod(settings, "setMediaPlaybackRequiresUserGesture", false);
    // Reading back through the getter shows the setter took effect, first for false and then for
    // true.
    assertEquals(Boolean.FALSE, ApiCompat.invokeMethod(settings, "getMediaPlaybackRequiresUserGesture"));
    ApiCompat.invokeVoidMethod(settings, "setMediaPlaybackRequiresUserGesture", true);
    assertEquals(Boolean.TRUE, ApiCompat.invokeMethod(settings, "getMediaPlaybackRequiresUserGesture"));

    // A name with no matching method throws nothing: the void call has no visible effect, and
    // invokeMethod returns null.
    ApiCompat.invokeVoidMethod(settings, "noSuchMethod", 1);
    assertNull(ApiCompat.invokeMethod(settings, "noSuchMethod"));
  }

  @Test
  public void glassIsNotAvailable() {
    // Under Robolectric the check reports false.
    assertFalse(ApiCompat.isGlassAvailable());
  }
}
