package com.syrarel.leiapp.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class ViewUtil {

	/**
	 * With a root the layout is attached to it and the root is returned; with null the inflated
	 * view itself is returned.
	 */
	public static View inflate(Context context, ViewGroup root, int layoutId) {
		return View.inflate(context, layoutId, root);
	}

	public static void hideKeyBoard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * Enables or disables focusing the field (and so editing it by touch); true also gives it the
	 * focus.
	 */
	public static void setViewFocus(EditText editText, boolean focus) {
		editText.setFocusable(focus);
		editText.setFocusableInTouchMode(focus);
		if (focus) {
			editText.requestFocus();
		}
	}
}
