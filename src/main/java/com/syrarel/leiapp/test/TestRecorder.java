/*
 * Probes at runtime whether the microphone, camera recording and camera can be used, by briefly
 * exercising each device and returning the result as a boolean. The audio and video probes each
 * record half a second to a temporary file in the app's space directory and then delete that file.
 * Any exception during setup, recording or cleanup makes a probe return false. The camera probe
 * only opens and releases the default camera.
 */
package com.syrarel.leiapp.test;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.widget.Toast;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.util.ApplicationUtil;

import java.io.File;

public class TestRecorder {

	/**
	 * Returns false when MediaRecorder throws or when the recorded file has the size tested below;
	 * a missing file still counts as success.
	 */
	public static boolean allowRecorder() {
		// 开始录制
		boolean flag = false;
		MediaRecorder mAudioRecorder = null;
		try {
			mAudioRecorder = new MediaRecorder();
			mAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			String path = ApplicationUtil.getSpaceDirectory(LEIApplication.getInstance());
			String tempFile = String.format("%s/temp.amr", path);
			mAudioRecorder.setOutputFile(tempFile);
			mAudioRecorder.prepare();
			mAudioRecorder.start();
			Thread.sleep(500);
			mAudioRecorder.stop();
			mAudioRecorder.release();

			File file = new File(tempFile);
			if (file.exists()) {
				long length = file.length();
				file.delete();
				// a file of this exact size means nothing was recorded
				if (length == 782)
					return flag;
			}
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
			if (mAudioRecorder != null) {
				mAudioRecorder.release();
			}
		}
		return flag;
	}

	/**
	 * The caller supplies an opened camera. It is unlocked for MediaRecorder, then relocked with
	 * its preview stopped on success, and relocked on failure. Its display orientation is also set
	 * to 90 degrees as a side effect.
	 */
	public static boolean allowVideoRecorder(Camera mCamera) {
		// 开始录制
		boolean flag = true;
		String path = ApplicationUtil.getSpaceDirectory(LEIApplication.getInstance());
		String tempFile = String.format("%s/temp.amr", path);
		MediaRecorder mMediaRecorder = null;
		try {
			mMediaRecorder = new MediaRecorder();
				mCamera.setDisplayOrientation(90);
				mCamera.unlock();

				mMediaRecorder.setCamera(mCamera);

				// 开始录制
				mMediaRecorder.reset();

				mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
				mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				mMediaRecorder.setVideoSize(320, 240);
				mMediaRecorder.setVideoFrameRate(10);
				mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
				mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				mMediaRecorder.setMaxDuration(1000000);
				mMediaRecorder.setOutputFile(tempFile);
				// The listener stops and releases the recorder and shows a toast, but it never
				// changes the return value, which is set to false only in the catch block.
				mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {

					@Override
					public void onError(MediaRecorder mr, int what, int extra) {
						mr.stop();
						mr.release();
						Toast.makeText(LEIApplication.getInstance(), "录制出错",
								Toast.LENGTH_SHORT).show();
					}
				});

				mMediaRecorder.prepare();
				// 开始录制
				mMediaRecorder.start();
				Thread.sleep(500);

				mMediaRecorder.stop();
				mMediaRecorder.reset();
				mMediaRecorder.release();

				// The camera is relocked only after the recorder has been released, so the caller
				// can use it again.
				mCamera.lock();
				mCamera.stopPreview();
				File file = new File(tempFile);
				if (file.exists()) {
					file.delete();
				}
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
			if (mMediaRecorder != null) {
				mMediaRecorder.release();
			}
			// The relock gets its own try so that a second exception cannot escape the probe.
			try {
				mCamera.lock();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return flag;
	}

	public static boolean allowOpenCamera() {
		boolean flag = false;
		try {
			// Camera.open() returns null on a device with no back-facing camera; the release call
			// then throws, the exception is caught, and the probe returns false.
			Camera mCamera = Camera.open();
			mCamera.release();
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

}
