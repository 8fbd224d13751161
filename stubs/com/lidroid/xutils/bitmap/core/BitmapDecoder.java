// Stand-in for the xUtils 2 library: decodes bitmaps; null when the resource can't be decoded.
package com.lidroid.xutils.bitmap.core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDecoder {
	public static Bitmap decodeResource(Resources res, int resId) {
		try {
			return BitmapFactory.decodeResource(res, resId);
		} catch (RuntimeException | OutOfMemoryError e) {
			return null;
		}
	}
}
