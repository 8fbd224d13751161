/*
 * Thread that downloads one lesson's zip into a local file, resuming from the file's current size
 * when it can. It then extracts each entry into a folder and deletes the zip. Progress goes to the
 * Handler as Message.what codes: 4 with the total length, 2 for each chunk, 5 when the download
 * ends, 1 after extraction, and 0 on any exception. setRun(false) from another thread stops the
 * copy loop. getFileSize is a separate blocking helper that reads Content-Length.
 */
package com.syrarel.leiapp.util;

import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;

import com.syrarel.leiapp.courseparse.StoreCourse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class DownloadUtil extends Thread {
	private int lessonIndex;
	private String filePath;
	private String destPath;
	private String extractPath;
	private boolean run = true;
	private HttpURLConnection connection;
	private StoreCourse storeCourse;
	private Handler handler;

	public DownloadUtil(int lessonIndex, StoreCourse storeCourse,
			String destPath, String filePath, String extractPath, Handler handler) {
		this.lessonIndex = lessonIndex;
		this.storeCourse = storeCourse;
		this.destPath = destPath;
		this.filePath = filePath;
		this.extractPath = extractPath;
		this.handler = handler;
	}

	public boolean isRun() {
		return run;
	}

	@Override
	public void run() {
		InputStream inputStream = null;
		RandomAccessFile randomFile = null;
		try {
			// lessonIndex is 1-based, so index 1 reads the first lesson's expected length.
			long fileLength = storeCourse.getCourse().getLessons()
					.get(lessonIndex - 1).getLength();
			connection = (HttpURLConnection) new URL(filePath).openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(5 * 1000);
			connection
					.setRequestProperty(
							"User-Agent",
							" Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.2; Trident/6.0)");
			connection.setRequestProperty("Accept-Encoding", "identity");
			randomFile = new RandomAccessFile(destPath, "rw");
			File f = new File(destPath);

			long pos = 0;
			// Example: with an expected length of 1000 and 400 bytes already on disk, the request
			// sends Range bytes=400-1000 and writing continues at offset 400. If the file is empty
			// or already at least 1000 bytes, pos goes back to 0 and the whole body is written
			// from the start.
			if (f.length() > 0) {
				pos = f.length();
			}

			if (pos > 0 && fileLength > pos) {
				connection.addRequestProperty("Range", "bytes=" + pos + "-"
						+ fileLength);
			} else {
				pos = 0;
			}

			randomFile.seek(pos);
			// With no expected length, the server's Content-Length is used and reported with what
			// 4 before streaming. HttpURLConnection returns -1 when that header is absent.
			if (fileLength <= 0) {
				fileLength = connection.getContentLength();
				Message message = Message.obtain();
				message.what = 4;
				message.obj = fileLength;
				handler.sendMessage(message);
			}

			byte[] buf = new byte[1024];
			inputStream = connection.getInputStream();
			int bytes;
			while ((bytes = inputStream.read(buf)) != -1) {
				pos += bytes;
				randomFile.write(buf, 0, bytes);

				// The stop flag is checked after each write, so the chunk just read stays on disk
				// and a later run resumes from it.
				if (!run) {
					randomFile.close();
					return;
				}

				Message message = Message.obtain();
				message.what = 2;
				// arg1 is the percentage of the expected length and arg2 is the byte position. For
				// example, pos 250 of 1000 gives arg1 25.
				message.arg1 = (int) ((float) pos / fileLength * 100);
				message.arg2 = (int) pos;
				handler.sendMessage(message);

			}

			// 已经下载完成
			Message message = Message.obtain();
			message.what = 5;
			handler.sendMessage(message);

			// 解压
			ZipFile zipfile = new ZipFile(destPath);
			// A password is set only when the archive reports itself as encrypted.
			if (zipfile.isEncrypted()) {
				zipfile.setPassword("syrarel");
			}
			List fileHeaderList = zipfile.getFileHeaders();
			for (int j = 0; j < fileHeaderList.size(); j++) {
				FileHeader fileHeader = (FileHeader) fileHeaderList.get(j);
				// Each entry's resolved path must stay inside extractPath. The first entry that
				// does not aborts extraction with an IOException, which ends in what 0.
				if (!isWithinFolder(extractPath, fileHeader.getFileName())) {
					throw new IOException("Invalid zip entry: "
							+ fileHeader.getFileName());
				}
				zipfile.extractFile(fileHeader, extractPath);
			}

			// The zip is deleted only after every entry has been extracted.
			File zipDelete = new File(destPath);
			if (zipDelete.exists()) {
				try {
					zipDelete.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// 解压完成
			message = Message.obtain();
			message.what = 1;
			handler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
			Message message = Message.obtain();
			message.what = 0;
			handler.sendMessage(message);
		} finally {
			try {
				connection.disconnect();
				randomFile.close();
				inputStream.close();
				handler = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static boolean isWithinFolder(String folderPath, String entryName)
			throws IOException {
		// Both paths are made canonical before they are compared, so ".." segments and symbolic
		// links are resolved. The separator is appended so that a sibling such as /a/bc does not
		// pass as inside /a/b.
		File folder = new File(folderPath).getCanonicalFile();
		File target = new File(folder, entryName).getCanonicalFile();
		String base = folder.getPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return target.equals(folder) || target.getPath().startsWith(base);
	}

	public static long getFileSize(String filePath) {
		HttpURLConnection connection = null;
		try {
			// 允许在当前线程访问网络
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll()
					.build();
			StrictMode.setThreadPolicy(policy);
			URL url = new URL(filePath);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(5 * 1000);
			connection
					.setRequestProperty(
							"User-Agent",
							" Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.2; Trident/6.0)");
			connection.setRequestProperty("Accept-Encoding", "identity");
			// Reading the content length opens the connection and gives -1 when the length is
			// unknown. Any exception returns 0 instead.
			return connection.getContentLength();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return 0;
	}

	/**
	 * Disconnecting before setting the flag can end a read that is blocked waiting for data,
	 * rather than waiting for the next chunk to arrive.
	 */
	public void setRun(boolean run) {
		if (connection != null) {
			connection.disconnect();
		}
		this.run = run;
	}
}
