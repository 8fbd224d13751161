/*
 * Shared request routine: a null body means GET, any non-null body, even an empty one, means a
 * form-encoded POST; the response is read fully and decoded as UTF-8.
 */
package com.syrarel.leiapp.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP calls that return the response body, or null on any failure (no connection, an
 * HTTP status outside 2xx).
 */
public class URLConnectionUtil {

	private static final int TIMEOUT = 30 * 1000;

	public static String doGet(String url) {
		return request(url, null);
	}

	/**
	 * The body is sent as given, UTF-8 encoded.
	 */
	public static String doPost(String url, String body) {
		// Null becomes "" so the request still goes out as POST rather than falling back to GET.
		return request(url, body == null ? "" : body);
	}

	private static String request(String url, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// getResponseCode sends the request and waits; a status outside 200 to 299 returns
			// null without reading the error body.
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			// Copies in 4 KB chunks until end of stream, so the whole body is buffered in memory.
			while ((n = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, n);
			}
			in.close();
			return buffer.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every path, including the early null returns and exceptions.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
