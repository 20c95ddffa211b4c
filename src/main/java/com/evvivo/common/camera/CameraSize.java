package com.evvivo.common.camera;

/**
 * An immutable size in pixels, such as the preview size of a camera.
 */
public class CameraSize {
	/**
	 * Not checked: zero or negative sizes are kept as given.
	 */
	private final int width;
	private final int height;

	public CameraSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
