/*
 * Reads the length of an audio source with a MediaPlayer and formats it as two-digit minutes, a
 * colon, two-digit seconds and a closing double quote. Any failure returns "00:00" without the
 * quote. The stream variant closes the caller's stream itself.
 */
package com.syrarel.leiapp.util;

import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.IOException;

public class MediaUtil {

	public static String getAudioDuration(FileInputStream fis) {

		String result = "";

		MediaPlayer media = new MediaPlayer();

		try {

			media.setDataSource(fis.getFD());
			media.prepare();

			int totalTime = media.getDuration();
			// Milliseconds truncate to whole seconds and minutes are not folded into hours: 125000
			// ms gives m=2, s=5 and "02:05\"", while 3725 s gives "62:05\"".
			int seconds = totalTime / 1000;

			int s = seconds % 60;

			int m = seconds / 60;

			// 加上分和秒

			result += (m > 0 ? (m > 9 ? "" + m : "0" + m) : "00") + ":";

			result += (s > 9 ? "" + s : "0" + s) + "\"";

		} catch (IllegalArgumentException e) {

			LogUtil.err(e.getMessage());

			return "00:00";

		} catch (IllegalStateException e) {

			LogUtil.err(e.getMessage());
			return "00:00";

		} catch (IOException e) {

			LogUtil.err(e.getMessage());
			return "00:00";

		} finally {

			// The finally block also runs on the early returns, so the stream is closed and the
			// player released on every path.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					LogUtil.err(e.getMessage());
				}
			}

			// stop throws IllegalStateException while the player is still idle, as after a failed
			// setDataSource, so it is caught to let release run.
			try {
				media.stop(); // 停止
			} catch (IllegalStateException e) {
				LogUtil.err(e.getMessage());
			}
			media.release();// 释放资源  

		}

		return result;
	}

	public static String getRemoteAudioDuration(String remoteURL) {
		String result = "";

		MediaPlayer media = new MediaPlayer();

		try {

			media.setDataSource(remoteURL);
			media.prepare();

			int totalTime = media.getDuration();
			int seconds = totalTime / 1000;

			int s = seconds % 60;

			int m = seconds / 60;

			// 加上分和秒

			result += (m > 0 ? (m > 9 ? "" + m : "0" + m) : "00") + ":";

			result += (s > 9 ? "" + s : "0" + s) + "\"";

		} catch (IllegalArgumentException e) {

			e.printStackTrace();

			return "00:00";

		} catch (IllegalStateException e) {

			e.printStackTrace();

			return "00:00";

		} catch (IOException e) {

			e.printStackTrace();

			return "00:00";

		} finally {

			try {
				media.stop(); // 停止
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			media.release();// 释放资源  

		}

		return result;
	}
}
