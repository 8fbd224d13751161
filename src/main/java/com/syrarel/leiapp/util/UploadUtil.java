package com.syrarel.leiapp.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads a file to the file store. type: 0 chat voice, 1 course recording, 2 homework file. The
 * store's address for a type comes from JNIUtil.getUploadUrl; the file's raw bytes are POSTed
 * there with its name added as the query parameter "name", and the store answers the key it
 * keeps the file under, as text, ending with "/" and that name (media URLs are
 * JNIUtil.getQiNiuDomain() + key). Any failure, and a cancel, give "error".
 */
public class UploadUtil {

	private static final int TIMEOUT = 30 * 1000;

	/**
	 * Set to stop the upload in flight after the chunk being sent.
	 */
	public volatile boolean cancel = false;

	public interface UploaderProgressInteger {
		/**
		 * key is the file's name; percent the part sent, from 0 to 1.
		 */
		void onUploading(String key, double percent);
	}

	public static String upload2Qiniu(File file, int type) {
		return new UploadUtil().upload2Qiniu(file, type, null);
	}

	public String upload2Qiniu(File file, int type, UploaderProgressInteger progress) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			String url = JNIUtil.getUploadUrl(String.valueOf(type));
			url += (url.indexOf('?') < 0 ? "?" : "&") + "name=" + URLEncoder.encode(file.getName(), "UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			long total = file.length(), sent = 0;
			conn.setFixedLengthStreamingMode(total);
			in = new FileInputStream(file);
			OutputStream out = conn.getOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				if (cancel)
					return "error";
				out.write(buffer, 0, n);
				sent += n;
				if (progress != null)
					progress.onUploading(file.getName(), (double) sent / total);
			}
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "error";
			InputStream body = conn.getInputStream();
			ByteArrayOutputStream key = new ByteArrayOutputStream();
			while ((n = body.read(buffer)) > 0)
				key.write(buffer, 0, n);
			body.close();
			return key.toString("UTF-8").trim();
		} catch (Exception e) {
			e.printStackTrace();
			return "error";
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
			if (conn != null)
				conn.disconnect();
		}
	}
}
