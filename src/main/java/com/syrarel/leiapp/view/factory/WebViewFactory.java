/*
 * Creates a configured WebView and attaches two clients to it. The WebViewClient decides, link by
 * link, whether to hand the url to another app or load it in place. The inner webChromeClient
 * reports load progress to a VideoCallback. It also swaps the WebView for a page's full-screen
 * custom view in the same parent and puts the WebView back on hide.
 */
package com.syrarel.leiapp.view.factory;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.util.LogUtil;

public class WebViewFactory {

	public static final String mimeType = "text/html; charset=UTF-8";
	private static LinearLayout.LayoutParams defaultParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

	@SuppressLint("NewApi") public static WebView createWebView(Context context, ViewGroup.LayoutParams layoutParams, VideoCallback callback) {
		WebView wv = new WebView(context);
		WebSettings set = wv.getSettings();
		set.setJavaScriptEnabled(true);
		set.setSupportZoom(false);
		set.setBuiltInZoomControls(true);
		set.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		set.setPluginState(WebSettings.PluginState.ON);
		// Scripts in loaded pages reach the passed Context as the JavaScript object leiapp.
		wv.addJavascriptInterface(context, "leiapp");
		// The default is copied so that each WebView gets its own params object rather than
		// sharing the static one.
		wv.setLayoutParams(layoutParams != null ? layoutParams : new LinearLayout.LayoutParams(defaultParams));

		wv.getSettings().setDomStorageEnabled(true);

		// set database
		set.setDatabaseEnabled(true);
		String dir = LEIApplication.getInstance().getDir("database", Context.MODE_PRIVATE).getPath();
		set.setDatabasePath(dir);

		// set cache
		set.setAppCacheEnabled(true);
		String appCaceDir = LEIApplication.getInstance().getDir("cache", Context.MODE_PRIVATE).getPath();
		set.setAppCachePath(appCaceDir);

		wv.setWebChromeClient(new WebViewFactory().new webChromeClient(wv, callback));
		wv.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The pages are loaded from markup, so a link with a host leads to another site: it opens in
				// the browser, away from the leiapp object.
				Uri uri = Uri.parse(url);
				// A url with a host, such as an http address, goes to an outside app. A relative
				// path such as page2.html has no host and loads in this view. A tel: url has no
				// host and is neither opened nor loaded. Returning true keeps the WebView from
				// navigating on its own.
				if (uri.getHost() != null) {
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} else if (url.indexOf("tel:") < 0) {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				LogUtil.err("onPageStarted");
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				LogUtil.err("onPageFinished");
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				LogUtil.err("errorCode:" + errorCode + "    errorInfo:" + description);
			}
		});

		// 0 is a fully transparent ARGB color, so the parent's background shows through.
		wv.setBackgroundColor(0); // 设置背景色

		return wv;
	}

	public class webChromeClient extends WebChromeClient {
		/**
		 * myView and myCallback are non-null while a custom view is on screen. parent and index
		 * record where the WebView sat, so onHideCustomView can restore it there.
		 */
		private View myView = null;
		private CustomViewCallback myCallback = null;
		private WebView mWebView;
		private int index;
		private ViewGroup parent;
		private VideoCallback mCallback;

		public webChromeClient() {}

		public webChromeClient( WebView wv, VideoCallback cb){
			this.mWebView = wv;
			this.mCallback = cb;
		}
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);

			// Every progress value below 100 calls onLoading, and 100 calls onLoadFinish.
			// mCallback must therefore be non-null for any page load.
			if (newProgress != 100) {
				mCallback.onLoading();
			} else {
				mCallback.onLoadFinish();
			}
		}

		@Override
		public View getVideoLoadingProgressView() {

			return super.getVideoLoadingProgressView();
		}

		@SuppressLint("NewApi")
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {

			LogUtil.err("show");
			// A second show request while one is pending releases the old view through its
			// callback and does not show the new one.
			if (myCallback != null) {
				myCallback.onCustomViewHidden();
				myCallback = null;
				return;
			}

			parent = (ViewGroup) mWebView.getParent();
			// The position is saved before removal. The custom view goes in at position 0, sized
			// to the WebView's current width and height.
			index = parent.indexOfChild(mWebView);
			parent.removeView(mWebView);
			view.setLayoutParams(new ViewGroup.LayoutParams(mWebView.getWidth(), mWebView.getHeight()));

			parent.addView(view, 0);

			myView = view;
			myCallback = callback;
			mWebView.onPause();
			mWebView.onResume();
		}

		@Override
		public void onHideCustomView() {
			LogUtil.err("hide");
			// This acts only after a show, and returns the WebView to its saved index in the same
			// parent.
			if (myView != null) {

				if (myCallback != null) {
					myCallback.onCustomViewHidden();
					myCallback = null;
				}
				parent.removeView(myView);
				parent.addView(mWebView, index);

				myView = null;
			}
		}
	}

	public interface VideoCallback {

		public void onShowVideoFullScreen(View fullScreenView);

		public void onHideVideoFullScreen(View v);

		public void onLoading();

		public void onLoadFinish();

	}
}
