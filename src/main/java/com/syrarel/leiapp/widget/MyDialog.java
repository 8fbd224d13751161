/*
 * Wraps a Dialog around a view the caller passes in or that is inflated from a layout id, sized
 * either to the screen or to its content. The setters fill in and reveal optional text views found
 * by id in that view. Screen height and width are read once and kept in static fields for every
 * later dialog. Reading them casts the context to Activity, so the first dialog must be built from
 * an Activity.
 */
package com.syrarel.leiapp.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.util.ViewUtil;

public class MyDialog extends Dialog {

	private View view;
	private TextView textView;
	/**
	 * -1 marks the screen size as not yet read; the first constructor that needs it fills both
	 * fields together.
	 */
	private static int height = -1;
	private static int width = -1;

	public MyDialog(Context context, int theme, View view, int... params) {

		super(context, theme);
		this.view = view;
		// ウィンドウサイズを設定する場合、これを設定する。
		if (params == null || params.length == 0) {
			if (height == -1) {
				height = ((Activity) context).getWindowManager()
						.getDefaultDisplay().getHeight();
				width = ((Activity) context).getWindowManager()
						.getDefaultDisplay().getWidth();
			}
			this.addContentView(view, new ViewGroup.LayoutParams(width, height));
		} else {
			this.addContentView(view, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// Stays null when the view has no loading_info child, which setLoadingText checks for.
		textView = (TextView) findViewById(R.id.loading_info);
	}

	public MyDialog(Context context, int theme, int layoutID) {
		super(context, theme);
		if (height == -1) {
			height = ((Activity) context).getWindowManager()
					.getDefaultDisplay().getHeight();
			width = ((Activity) context).getWindowManager()
					.getDefaultDisplay().getWidth();
		}
		this.view = ViewUtil.inflate(context, null, layoutID);
		this.addContentView(view, new ViewGroup.LayoutParams(width, height));
		textView = (TextView) findViewById(R.id.loading_info);
	}

	public View getView() {
		return view;
	}

	public void setTitle(int resourceID) {
		TextView tv = (TextView) findViewById(R.id.forward_name);
		tv.setText(resourceID);
		tv.setVisibility(View.VISIBLE);
	}

	public void setContent(int resourceID) {
		setTextView(resourceID, R.id.content);
	}

	public void setCancel(int resourceID) {
		setTextView(resourceID, R.id.forward_cancel);
	}

	/**
	 * A null listener hides the cancel button instead of clearing its handler.
	 */
	public void setCancelOnClickListener(View.OnClickListener listener) {
		if (listener != null) {
			findViewById(R.id.forward_cancel).setVisibility(View.VISIBLE);
			findViewById(R.id.forward_cancel).setOnClickListener(listener);
		} else {
			findViewById(R.id.forward_cancel).setVisibility(View.GONE);
		}

	}

	public void setOk(int resourceID) {
		setTextView(resourceID, R.id.forward_confirm);
	}

	/**
	 * Unlike the cancel variant, this always makes the confirm button visible, even for a null
	 * listener.
	 */
	public void setOkOnClickListener(View.OnClickListener listener) {
		findViewById(R.id.forward_confirm).setVisibility(View.VISIBLE);
		findViewById(R.id.forward_confirm).setOnClickListener(listener);
	}

	public void setTextView(int resourceID, int id) {
		TextView tv = (TextView) findViewById(id);
		tv.setText(resourceID);
		tv.setVisibility(View.VISIBLE);
	}

	public void setTextView(String text, int id) {
		TextView tv = (TextView) findViewById(id);
		tv.setText(text);
		tv.setVisibility(View.VISIBLE);
	}

	public void setLoadingText(String text) {
		if (textView != null) {
			textView.setVisibility(View.VISIBLE);
			textView.setText(text);
		}
	}

	/**
	 * Arguments run top, right, bottom, left, not Android's usual left-first order. The view's
	 * layout parameters must be FrameLayout ones for the cast to hold.
	 */
	public void setMargin(int top, int right, int bottom, int left) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		params.topMargin = top;
		params.rightMargin = right;
		params.bottomMargin = bottom;
		params.leftMargin = left;
		view.setLayoutParams(params);
	}

}
