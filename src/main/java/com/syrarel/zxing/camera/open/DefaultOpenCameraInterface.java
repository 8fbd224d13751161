/*
 * Opens a camera through Camera.open() for OpenCameraInterface callers.
 */
package com.syrarel.zxing.camera.open;

import android.hardware.Camera;

final class DefaultOpenCameraInterface implements OpenCameraInterface {
	@Override
	public Camera open() {
		return Camera.open();
	}
}
