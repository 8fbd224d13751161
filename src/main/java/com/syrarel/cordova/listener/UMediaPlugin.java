/*
 * Lets the page play audio in-process through one MediaPlayer, and play video in a separate
 * activity. The page is told when each finishes through a JavaScript function. Audio setup runs on
 * a new thread that creates the player, sets its source and prepares it asynchronously. Playback
 * starts in onPrepared, and completion releases the player and clears mPlayer. stopAudio and
 * onDestroy stop and release the current player, so the next playAudio can create a fresh one.
 */
package com.syrarel.cordova.listener;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import com.syrarel.leiapp.activity.VideoPlayActivity;
import com.syrarel.leiapp.util.StringUtil;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;

public class UMediaPlugin extends BaseCordovaListener {
	private final String ACTION_PLAY_VIDEO = "playVideo";
	private final String ACTION_PLAY_AUDIO = "playAudio";
	private final String ACTION_STOP_AUDIO = "stopAudio";

	private final String JS_VIDEO_COMPLETION = "javascript:videoCompletion();";
	private final String JS_AUDIO_COMPLETION = "javascript:audioCompletion();";

	/**
	 * The one active player; null means the next playAudio will create one. It is shared by the
	 * setup thread, the player callbacks, and the action and lifecycle methods.
	 */
	private MediaPlayer mPlayer;
	private Thread mMediaThread;

	@Override
	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
		String filePath = "";
		if (null != args && !args.isNull(0)) {
			filePath = args.getString(0);
		}

		if (ACTION_PLAY_AUDIO.equals(action)) {
			this.playAudioFile(filePath);
		} else if (ACTION_STOP_AUDIO.equals(action)) {
			if (null != mMediaThread && mMediaThread.isAlive()) {
				mMediaThread.interrupt();
			}
			mMediaThread = null;

			if (null != mPlayer && mPlayer.isPlaying()) {
				mPlayer.stop();
			}

			// reset returns the player to its idle state before release. Nulling it lets the next
			// playAudio start a new player.
			if (null != mPlayer) {
				mPlayer.reset();
				mPlayer.release();
			}
			mPlayer = null;
		} else if (ACTION_PLAY_VIDEO.equals(action)) {
			Intent intent = new Intent(cordova.getActivity(), VideoPlayActivity.class);
			intent.putExtra("filePath", filePath);

			cordova.setActivityResultCallback(this);
			cordova.getActivity().startActivityForResult(intent, 10);
		} else {
			return super.execute(action, args, callbackContext);
		}

		return true;
	}

	private void playAudioFile(final String audioFile) {
		if (StringUtil.valid(audioFile)) {
			mMediaThread = new Thread() {

				@Override
				public void run() {
					// A new file is ignored while a player exists; completion, stopAudio or
					// onDestroy clear it.
					synchronized (UMediaPlugin.this) {
					if (null == mPlayer) {
						mPlayer = new MediaPlayer();
						try {
							if (audioFile.startsWith("http://") || audioFile.startsWith("https://")) {
								mPlayer.setDataSource(cordova.getActivity(), Uri.parse(audioFile));
							} else {
								mPlayer.setDataSource(cordova.getActivity(), Uri.fromFile(new File(audioFile)));
							}

							mPlayer.prepareAsync();
							mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									sendJsMethod(JS_AUDIO_COMPLETION);
									mp.release();
									if (mPlayer == mp)
										mPlayer = null;
								}
							});
							mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

								@Override
								public void onPrepared(MediaPlayer mp) {
									// Starts only if a player is still set, so a stopAudio during
									// preparation prevents playback.
									if (null != mPlayer) {
										mPlayer.start();
									}
								}
							});
						} catch (IOException | IllegalStateException e) {
							// A bad source or state releases the player so a later playAudio can
							// try again. The page receives no error.
							mPlayer.release();
							mPlayer = null;
						}
					}
					}
				}
			};
			mMediaThread.start();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (null != mMediaThread && mMediaThread.isAlive()) {
			mMediaThread.interrupt();
		}
		mMediaThread = null;

		if (null != mPlayer && mPlayer.isPlaying()) {
			mPlayer.stop();
		}
		if (null != mPlayer) {
			mPlayer.release();
		}
		mPlayer = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Matches the request code used by playVideo. Completion is sent whatever the result code
		// is.
		if (requestCode == 10) {
			sendJsMethod(JS_VIDEO_COMPLETION);
		}
	}

}
