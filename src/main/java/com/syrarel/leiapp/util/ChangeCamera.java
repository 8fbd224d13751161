package com.syrarel.leiapp.util;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import java.util.List;

/**
 * Camera preview helpers.
 */
public class ChangeCamera {

	/**
	 * The supported size whose aspect ratio is within 0.1 of w:h and whose height is nearest to
	 * h; when none is that close, the size with the height nearest to h. Null for no sizes.
	 */
	public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
		if (sizes == null)
			return null;
		double ratio = (double) w / h;
		Camera.Size best = null;
		for (Camera.Size size : sizes) {
			if (Math.abs((double) size.width / size.height - ratio) <= 0.1
					&& (best == null || Math.abs(size.height - h) < Math.abs(best.height - h)))
				best = size;
		}
		if (best == null) {
			for (Camera.Size size : sizes) {
				if (best == null || Math.abs(size.height - h) < Math.abs(best.height - h))
					best = size;
			}
		}
		return best;
	}

	/**
	 * The display orientation that shows a back camera's preview upright at the activity's
	 * current rotation.
	 */
	public static int getPreviewDegree(Activity activity) {
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			return 0;
		case Surface.ROTATION_180:
			return 270;
		case Surface.ROTATION_270:
			return 180;
		default:
			return 90;
		}
	}
}
