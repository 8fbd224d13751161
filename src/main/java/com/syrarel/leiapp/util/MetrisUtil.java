/*
 * Reads display metrics from the context's resources or from the activity's window, rounding
 * scaled values to the nearest whole pixel.
 */
package com.syrarel.leiapp.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.TextView;

/**
 * Screen metrics and dp/sp to pixel conversions.
 */
public class MetrisUtil {

	public static int dip2Pixel(Context context, float dip) {
		// Adding 0.5 before the int cast rounds to nearest for positive values, e.g. 3dp at
		// density 1.5 gives 4.5 + 0.5 = 5.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int pixel2Dip(Activity activity, int pixel) {
		return (int) (pixel / activity.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int sp2ToPixel(Context context, int sp) {
		return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	public static int screenWidthInPixels(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int screenHeightInPixels(Activity activity) {
		// Unlike screenWidthInPixels, this asks the window manager's default display rather than
		// the resources.
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

	public static int statusHeightInPixels(Activity activity) {
		// Looks up the platform's status_bar_height dimension by name; 0 when the resource is not
		// found.
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}

	/**
	 * Width in pixels of the text drawn at a TextView's default text size.
	 */
	public static int calcuContentWidth(Context context, String content) {
		// The TextView is never shown; it only supplies its default paint for measuring.
		return (int) Math.ceil(new TextView(context).getPaint().measureText(content));
	}
}
