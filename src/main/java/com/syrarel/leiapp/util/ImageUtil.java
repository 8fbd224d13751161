package com.syrarel.leiapp.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class ImageUtil {

	/**
	 * Returns a new width x height bitmap: a frame of outlineWidth pixels in outlineColor around
	 * the given bitmap scaled into the inside. A null bitmap gives a white inside, used as a
	 * placeholder. The given bitmap is only read, so callers may recycle it afterwards.
	 */
	public static Bitmap getOutlineBitmap(int width, int height, int outlineWidth, int outlineColor, Bitmap bitmap) {
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(outlineColor);
		Rect inside = new Rect(outlineWidth, outlineWidth, width - outlineWidth, height - outlineWidth);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, null, inside, paint);
		} else {
			paint.setColor(Color.WHITE);
			canvas.drawRect(inside, paint);
		}
		return result;
	}
}
