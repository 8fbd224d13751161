/*
 * Converts dp to whole pixels by delegating to MetrisUtil.dip2Pixel.
 */
package com.syrarel.leiapp.util;

import android.content.Context;

public class DipPxUtils {

	public static int dip2px(Context context, int dip) {
		return MetrisUtil.dip2Pixel(context, dip);
	}
}
