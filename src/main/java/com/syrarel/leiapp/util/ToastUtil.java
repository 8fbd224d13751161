package com.syrarel.leiapp.util;

import android.app.Activity;
import android.widget.Toast;

public class ToastUtil {

	/**
	 * Callable from any thread: the toast is posted to the activity's UI thread.
	 */
	public static void showToast(final Activity activity, final String msg) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
