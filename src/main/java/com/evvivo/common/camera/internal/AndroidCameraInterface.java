package com.evvivo.common.camera.internal;

import com.evvivo.common.jni.internal.NativeBinding;

import java.nio.ByteBuffer;

/**
 * Forwards the preview size, the preview rotation and each YUV frame to native code.
 */
class AndroidCameraInterface implements NativeBinding {

	/**
	 * Holds the native object handle; it is returned by getNativePtr and handed out by
	 * CameraService.
	 */
	private long nativePtr;

	AndroidCameraInterface() {
		// The native side is created on construction, so each instance must be paired with
		// destroyNative.
		this.createNative();
	}

	@Override
	public native void createNative();

	@Override
	public native void destroyNative();

	@Override
	public long getNativePtr() {
		// Never assigned in Java, so native code sets it during createNative; CameraService
		// returns it from createNativeService.
		return nativePtr;
	}

	native void updatePreviewSize(int width, int height);

	/**
	 * Hands over one YUV_420_888 frame; U and V share rowStrideU and pixelStride.
	 */
	native void updateYUV(ByteBuffer y, ByteBuffer u, ByteBuffer v, int rowStrideY, int rowStrideU, int pixelStride);

	/**
	 * Degrees, forwarded unchanged from CameraService.setPreviewRotation, for example 90.
	 */
	native void updatePreviewRotation(int rotation);
}
