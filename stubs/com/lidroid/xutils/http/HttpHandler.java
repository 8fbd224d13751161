// Stand-in for the xUtils 2 library: a running download. cancel() stops it; no callback follows.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHandler<T> {
	private final Handler main = new Handler(Looper.getMainLooper());
	private volatile boolean cancelled;

	public void cancel() {
		cancelled = true;
	}

	/** Run by HttpUtils on its thread: downloads url into target; with resume, appends to a partial file. */
	public void download(String url, File target, boolean resume, final RequestCallBack<File> callback) {
		post(() -> callback.onStart());
		long have = resume && target.isFile() ? target.length() : 0;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (have > 0)
				conn.setRequestProperty("Range", "bytes=" + have + "-");
			int code = conn.getResponseCode();
			if (code >= 300) {
				final String msg = conn.getResponseMessage();
				post(() -> callback.onFailure(new HttpException(code, msg), msg));
				return;
			}
			if (code != HttpURLConnection.HTTP_PARTIAL)
				have = 0;
			final long length = conn.getContentLengthLong(), total = length < 0 ? -1 : have + length;
			if (target.getParentFile() != null)
				target.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(target, have > 0);
			try {
				byte[] buf = new byte[8192];
				long current = have, reported = 0;
				for (int n; !cancelled && (n = in.read(buf)) != -1;) {
					out.write(buf, 0, n);
					current += n;
					long now = System.currentTimeMillis();
					if (now - reported >= 200) {
						reported = now;
						final long c = current;
						post(() -> callback.onLoading(total, c, false));
					}
				}
				final long c = current;
				post(() -> callback.onLoading(total, c, false));
			} finally {
				out.close();
				in.close();
			}
			post(() -> callback.onSuccess(new ResponseInfo<File>(target, length)));
		} catch (final IOException e) {
			post(() -> callback.onFailure(new HttpException(e), e.getMessage()));
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private void post(final Runnable r) {
		main.post(() -> {
			if (!cancelled)
				r.run();
		});
	}
}
