package com.syrarel.leiapp.util;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;

public class FileUtil {

	private static final String[] AUDIO = { "mp3", "amr", "wav", "aac", "m4a", "ogg", "wma", "mid", "flac" };
	private static final String[] VIDEO = { "mp4", "3gp", "avi", "mkv", "mov", "wmv", "flv", "rmvb", "rm", "mpg", "mpeg", "m4v" };
	private static final String[] IMAGE = { "jpg", "jpeg", "png", "gif", "bmp", "webp" };

	private static boolean hasExtension(String path, String[] extensions) {
		if (path == null) {
			return false;
		}
		String name = path.toLowerCase(Locale.US);
		for (String ext : extensions) {
			if (name.endsWith("." + ext)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isAudioFile(String path) {
		return hasExtension(path, AUDIO);
	}

	public static boolean isVideoFile(String path) {
		return hasExtension(path, VIDEO);
	}

	public static boolean isImageFile(String path) {
		return hasExtension(path, IMAGE);
	}

	public static boolean existFile(String path) {
		return path != null && new File(path).exists();
	}

	public static void deleteFile(String path) {
		if (path != null) {
			new File(path).delete();
		}
	}

	public static void makeDir(File dir) {
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * True when the remote path names the local file, i.e. the file was already uploaded.
	 */
	public static boolean equalTwoFile(String localPath, String remotePath) {
		if (!StringUtil.valid(localPath) || !StringUtil.valid(remotePath)) {
			return false;
		}
		return new File(localPath).getName().equals(remotePath.substring(remotePath.lastIndexOf('/') + 1));
	}

	/**
	 * A recording is usable when it holds any data; without the record permission it stays empty.
	 */
	public static boolean validRecordFile(File file) {
		return file != null && file.isFile() && file.length() > 0;
	}

	/**
	 * A lesson's resource folder is valid when it exists and is not empty.
	 */
	public static boolean validLessonResourse(String dir) {
		String[] names = new File(dir).list();
		return names != null && names.length > 0;
	}

	/**
	 * Readable size, e.g. 512B, 1.50KB, 12.25MB.
	 */
	public static String getFileSize(long size) {
		if (size < 1024) {
			return size + "B";
		}
		String[] units = { "KB", "MB", "GB" };
		double value = size;
		int unit = -1;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return new DecimalFormat("0.00").format(value) + units[unit];
	}
}
