/*
 * Builds Android views and dialog builders through static methods. createView picks a maker by an
 * integer id and configures the new view from a map keyed by the Attr strings. The CONTEXT_KEY
 * entry supplies the Context, and other entries are applied only when present. Web views are
 * delegated to WebViewFactory.
 */
package com.syrarel.leiapp.view.factory;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.leiapp.view.gif.GifView;

import java.util.Map;

public class ViewFactory {

	public static final int TEXTVIEW = 0;
	public static final int LINEARLAYOUT_C = 1;
	public static final int LINEARLAYOUT_H = 2;
	public static final int IMAGEVIEW = 3;
	public static final int BUTTON = 4;

	private static ViewFactory instance;

	private ViewFactory() {
	};

	/**
	 * Lazily creates one shared instance on the first call and returns that same instance on every
	 * later call.
	 */
	public static ViewFactory newInstance() {
		if (instance == null)
			instance = new ViewFactory();
		return instance;
	}

	/**
	 * Keys that createView's map is searched for. The values must match the types the makers cast
	 * to: a Context, a ViewGroup.LayoutParams, a Float size, and Integer values for the text color
	 * and the background resource id.
	 */
	public final static class Attr {

		public static final String CONTEXT_KEY = "context";
		public static final String LAYOUTPARAM = "layoutParam";
		public static final String BACKGROUND = "bg";
		public static final String TEXT_COLOR = "textcolor";
		public static final String TEXT_SIZE = "size";

	}

	/**
	 * Any id without a case here, IMAGEVIEW included, leaves v null and returns null, so callers
	 * must check the result before adding it to a layout.
	 */
	public static View createView(Map<Object, Object> arg, int viewID) {
		View v = null;
		switch (viewID) {
		case TEXTVIEW:
			v = makeTextView(arg);
			break;
		case LINEARLAYOUT_C:
			v = makeLinearLayout(arg, LinearLayout.VERTICAL);
			break;
		case LINEARLAYOUT_H:
			v = makeLinearLayout(arg, LinearLayout.HORIZONTAL);
			break;
		case BUTTON:
			v = makeButtonView(arg);
			break;
		}
		return v;
	}

	@SuppressWarnings("deprecation")
	private static TextView makeTextView(Map<Object, Object> arg) {
		Context context = (Context) arg.get(Attr.CONTEXT_KEY);
		TextView tv = new TextView(context);
		if (arg.containsKey(Attr.LAYOUTPARAM))
			tv.setLayoutParams((ViewGroup.LayoutParams) arg.get(Attr.LAYOUTPARAM));
		// TEXT_SIZE must hold a Float; an Integer value would fail the cast with a
		// ClassCastException.
		if (arg.containsKey(Attr.TEXT_SIZE))
			tv.setTextSize((Float) arg.get(Attr.TEXT_SIZE));
		if (arg.containsKey(Attr.TEXT_COLOR))
			tv.setTextColor((Integer) arg.get(Attr.TEXT_COLOR));
		if (arg.containsKey(Attr.BACKGROUND))
			tv.setBackgroundResource((Integer) arg.get(Attr.BACKGROUND));
		return tv;
	}

	private static LinearLayout makeLinearLayout(Map<Object, Object> arg, int orientation) {
		Context context = (Context) arg.get(Attr.CONTEXT_KEY);
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(orientation);
		if (arg.containsKey(Attr.LAYOUTPARAM))
			ll.setLayoutParams((ViewGroup.LayoutParams) arg.get(Attr.LAYOUTPARAM));
		return ll;
	}

	public static GifView createGifView(Context context) {

		return new GifView(context);
	}

	private static Button makeButtonView(Map<Object, Object> arg) {
		Context context = (Context) arg.get(Attr.CONTEXT_KEY);
		Button b = new Button(context);

		if (arg.containsKey(Attr.LAYOUTPARAM))
			b.setLayoutParams((ViewGroup.LayoutParams) arg.get(Attr.LAYOUTPARAM));
		return b;
	}

	public static WebView createWebView(Context ctx, ViewGroup.LayoutParams layoutParams, WebViewFactory.VideoCallback mCallback) {
		return WebViewFactory.createWebView(ctx, layoutParams, mCallback);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static AlertDialog.Builder createDialogBuilder(Context ctx, int theme, String title, String msg, int icon) {
		AlertDialog.Builder dialog;
		// On Honeycomb and later the theme argument is passed to the builder; earlier releases
		// ignore it and use the default dialog theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			dialog = new AlertDialog.Builder(ctx, theme);
		} else {
			dialog = new AlertDialog.Builder(ctx);
		}
		// The title and message are set only when StringUtil.valid accepts them, and an icon of -1
		// means no icon is set.
		if (StringUtil.valid(title))
			dialog.setTitle(title);
		if (icon != -1)
			dialog.setIcon(icon);
		if (StringUtil.valid(msg))
			dialog.setMessage(msg);
		return dialog;
	}
}
