package com.syrarel.leiapp.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.syrarel.leiapp.R;

// 全屏播放视频Activity
public class VideoPlayActivity extends BaseActivity {
	private VideoView mVideoView;
	private View mLoadingLayout;
	// Milliseconds to continue from: the caller's "position" at first, then where onPause stopped.
	private int mPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoplay);

		// "filePath" is a local file or a URL; "position" is optional.
		String filePath = getIntent().getStringExtra("filePath");
		mPosition = getIntent().getIntExtra("position", 0);

		mLoadingLayout = findViewById(R.id.video_loading_layout);
		mVideoView = (VideoView) findViewById(R.id.video_view);
		mVideoView.setMediaController(new MediaController(this));
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				mLoadingLayout.setVisibility(View.GONE);
			}
		});
		// The screen closes when the video ends or cannot be played.
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Toast.makeText(getApplicationContext(), R.string.no_resource_remind, Toast.LENGTH_SHORT).show();
				finish();
				return true;
			}
		});
		mVideoView.setVideoPath(filePath);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// VideoView holds the seek and the start until the player is prepared.
		mVideoView.seekTo(mPosition);
		mVideoView.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Before the player is prepared the position reads 0, which would lose the caller's.
		if (mVideoView.getCurrentPosition() > 0) {
			mPosition = mVideoView.getCurrentPosition();
		}
		mVideoView.pause();
	}
}
