// Stand-in for the xUtils 2 library's HttpUtils: file downloads over HTTP on a background thread,
// callbacks on the main thread. With autoResume an existing partial target is continued with a
// "Range: bytes=<length>-" request and the rest appended (a server answering 200 rewrites the file;
// 416 and other error statuses reach onFailure with the status as the exception code). The app
// passes no RequestParams and autoRename false; neither has an effect here.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

public class HttpUtils {
	public HttpHandler<File> download(String url, String target, RequestCallBack<File> callback) {
		return download(url, target, null, false, false, callback);
	}

	public HttpHandler<File> download(final String url, final String target, RequestParams params,
			final boolean autoResume, boolean autoRename, final RequestCallBack<File> callback) {
		final HttpHandler<File> handler = new HttpHandler<File>();
		new Thread(() -> handler.download(url, new File(target), autoResume, callback)).start();
		return handler;
	}
}
