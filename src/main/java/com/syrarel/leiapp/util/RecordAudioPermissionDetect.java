/*
 * Probes microphone access by opening the recorder and reading one buffer, rather than only asking
 * the permission state, and offers a dialog leading to the app's settings.
 * startCheckRecordPermission runs tryRecord on a new thread and posts the answer to the main
 * looper; stopCheck sets a flag read at delivery time, so an answer already on its way is dropped.
 * tryRecord releases the recorder it created on every path.
 */
package com.syrarel.leiapp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.syrarel.leiapp.R;

/**
 * Finds out whether the app may record by opening the microphone briefly on a worker thread. The
 * answer goes to the listener on the main thread, unless stopCheck was called first.
 */
public class RecordAudioPermissionDetect {

	private static final int SAMPLE_RATE = 16000;

	private OnPermitRecordListener mListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Read on the main thread when the answer is delivered, so stopCheck called after the probe
	 * ended but before delivery still suppresses it.
	 */
	private volatile boolean mStopped;

	/**
	 * The context is not kept; only the listener is stored.
	 */
	public RecordAudioPermissionDetect(Context context, OnPermitRecordListener listener) {
		mListener = listener;
	}

	public void startCheckRecordPermission() {
		// Cleared so that a check started after stopCheck can report again.
		mStopped = false;
		new Thread() {
			@Override
			public void run() {
				// Runs off the main thread because opening and reading the recorder can block.
				final boolean permit = tryRecord();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!mStopped && mListener != null) {
							mListener.isPermit(permit);
						}
					}
				});
			}
		}.start();
	}

	public void stopCheck() {
		mStopped = true;
	}

	/**
	 * Permitted when the recorder opens, starts and delivers audio.
	 */
	private boolean tryRecord() {
		int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// A non-positive size is one of getMinBufferSize's error codes, so the format cannot be
		// recorded at all.
		if (size <= 0) {
			return false;
		}
		AudioRecord record = null;
		try {
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
			if (record.getState() != AudioRecord.STATE_INITIALIZED) {
				return false;
			}
			record.startRecording();
			if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				return false;
			}
			byte[] buffer = new byte[size];
			// One minimum-size buffer is read; any positive count means audio really arrived.
			return record.read(buffer, 0, size) > 0;
		} catch (RuntimeException e) {
			return false;
		} finally {
			if (record != null) {
				// stop is called only while recording, since stopping a recorder that never
				// started can throw; release runs in every case.
				if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					record.stop();
				}
				record.release();
			}
		}
	}

	/**
	 * Explains the missing permission with the given message and offers the app's settings page.
	 */
	public void showMissingPermissionDialog(final Activity activity, int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.permission_hint);
		builder.setMessage(messageId);
		builder.setNegativeButton(R.string.dialog_cancel, null);
		builder.setPositiveButton(R.string.permission_btn_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				// The package: URI opens this app's own details page, where the user can grant the
				// permission.
				intent.setData(Uri.parse("package:" + activity.getPackageName()));
				activity.startActivity(intent);
			}
		});
		builder.show();
	}

	public interface OnPermitRecordListener {
		void isPermit(boolean isPermit);
	}
}
