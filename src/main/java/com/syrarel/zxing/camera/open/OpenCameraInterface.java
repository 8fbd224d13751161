package com.syrarel.zxing.camera.open;

import android.hardware.Camera;

/**
 * Abstraction over opening a camera.
 */
public interface OpenCameraInterface {

	/**
	 * Opens a camera.
	 */
	public Camera open();

}
