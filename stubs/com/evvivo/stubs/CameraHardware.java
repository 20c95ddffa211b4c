package com.evvivo.stubs;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stand-in for the camera hardware, completing Robolectric's camera2 replacement: a shadow of the
 * capture session that aborts captures, keeps the last repeating and single requests and delivers
 * one frame to each target Surface of every repeating request; and a shadow of the ImageReader's
 * image that gives YUV_420_888 planes whose Y byte at (x, y) is (byte) (x + y).
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class CameraHardware extends ShadowCameraCaptureSessionImpl {
  /** The last repeating request the camera was given. */
  public static volatile CaptureRequest lastRequest;
  /** The last single request the camera was given. */
  public static volatile CaptureRequest lastCapture;

  /**
   * Does nothing; the real session discards pending and in-progress captures.
   */
  @Implementation
  protected void abortCaptures() {
  }

  @Implementation
  @Override
  protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
      Handler handler) throws android.hardware.camera2.CameraAccessException {
    lastRequest = request;
    // One frame per target per call, where a real repeating request keeps producing frames until
    // stopped.
    for (Surface surface : request.getTargets()) {
      surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }
    return super.setRepeatingRequest(request, callback, handler);
  }

  @Implementation
  @Override
  protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
      throws android.hardware.camera2.CameraAccessException {
    lastCapture = request;
    return super.capture(request, callback, handler);
  }

  /** The frames: shadows ImageReader's SurfaceImage. */
  @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
  public static class Frame extends ShadowImageReader.ShadowSurfaceImage {

    @Implementation
    protected Image.Plane[] getPlanes() {
      int width = getWidth();
      int height = getHeight();
      byte[] y = new byte[width * height];
      for (int row = 0; row < height; row++) {
        for (int column = 0; column < width; column++) {
          y[row * width + column] = (byte) (column + row);
        }
      }
      // Half-resolution chroma, interleaved: each row holds width / 2 samples two bytes apart.
      byte[] chroma = new byte[width * height / 2 - 1];
      Arrays.fill(chroma, (byte) 128);
      return new Image.Plane[] {plane(width, 1, y), plane(width, 2, chroma), plane(width, 2, chroma.clone())};
    }

    private static Image.Plane plane(int rowStride, int pixelStride, byte[] bytes) {
      return new Image.Plane() {
        @Override
        public int getRowStride() {
          return rowStride;
        }

        @Override
        public int getPixelStride() {
          return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
          return ByteBuffer.wrap(bytes);
        }
      };
    }
  }
}
