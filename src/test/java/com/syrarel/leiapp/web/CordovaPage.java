package com.syrarel.leiapp.web;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.syrarel.cordova.WebActivity;

import java.lang.reflect.Field;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;

/**
 * What a page's cordova.js does on a started WebActivity (its scripts don't run under Robolectric): once the WebView
 * has told the page's start and end, it opens the bridge in polling mode, calls plugins through the plugin manager, and polls the answers queued for it; javascript: URLs
 * that plugins load into the page are read from the WebView.
 */
final class CordovaPage {
	private final WebActivity activity;
	private final CordovaWebView view;
	private final CordovaBridge bridge;
	private final int secret;
	private int calls;

	CordovaPage(WebActivity activity) {
		this.activity = activity;
		try {
			Field f = CordovaActivity.class.getDeclaredField("appView");
			f.setAccessible(true);
			view = (CordovaWebView) f.get(activity);
			f = CordovaWebView.class.getDeclaredField("bridge");
			f.setAccessible(true);
			bridge = (CordovaBridge) f.get(view);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// the WebView's page load, which Robolectric's doesn't run
		String page = shadowOf(view).getLastLoadedUrl();
		shadowOf(view).getWebViewClient().onPageStarted(view, page, null);
		shadowOf(view).getWebViewClient().onPageFinished(view, page);
		Uri url = Uri.parse(page);
		secret = Integer.parseInt(bridge.promptOnJsPrompt(url.getScheme() + "://" + url.getAuthority(), "", "gap_init:0"));
	}

	/** The WebView telling the page's title, as it does once it has read the page's head. */
	void title(String title) {
		shadowOf(view).getWebChromeClient().onReceivedTitle(view, title);
	}

	/** cordova.exec(ok, fail, service, action, args), args as a JSON array literal. */
	void exec(String service, String action, String args) {
		view.pluginManager.exec(service, action, service + ++calls, args);
	}

	/** The answers queued for the page since the last poll (null when none). */
	String answers() {
		try {
			return bridge.jsRetrieveJsMessages(secret, false);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** The last javascript: (or page) URL loaded into the page. */
	String lastJs() {
		return shadowOf(view).getLastLoadedUrl();
	}
}
