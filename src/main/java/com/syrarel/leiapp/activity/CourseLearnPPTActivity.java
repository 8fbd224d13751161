/*
 * Plays a lesson as a series of slides, each paired with a video. The current section's slide
 * image is shown, and after one second it fades out and that section's video plays in a surface,
 * with a seek bar and a remaining-time label that a one-second timer refreshes through a handler.
 * When a video ends, the player is torn down and a snapshot of the old slide slides out to the
 * left while the next section's image slides in, and the cycle repeats. After the last section the
 * activity finishes. playCourseVideo builds the player, surface, timer, handler and play button,
 * and stopCourseVideo tears them down. Pausing the activity saves the playback position, which the
 * next preparation restores in a paused state.
 */
package com.syrarel.leiapp.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.LessonPPTItem;
import com.syrarel.leiapp.courseparse.LessonSection;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.ManagerFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each section's first item is cast to LessonPPTItem and gives both the slide image path and the
 * video file path. Sections are visited in order, starting at index zero.
 */
public class CourseLearnPPTActivity extends BaseActivity {

	private StoreCourse mStoreCourse;
	/**
	 * Both positions come from intent extras and default to -1 when absent; they are passed
	 * unchecked to the course manager and to the lessons list.
	 */
	private int mStoreCoursePosition;
	private int mLessonPosition;
	private ArrayList<LessonSection> mLessonSections;
	/**
	 * Points at the section now on screen; only the completion listener advances it, and only
	 * while a later section exists.
	 */
	private int mCurrentLessonSectionIndex;

	private TextView mGenericHeaderTextView;
	private ImageButton mGenericHeaderRightSwitchButton;
	private ImageView mCourseLearnImageView;
	private RelativeLayout mVideoViewLayout;
	private SurfaceView mVideoSufaceView;
	private MediaPlayer mVideoPlayer;
	private ImageButton mCourseVideoControlButton;
	private Timer mVideoPlayerTimer;
	private Handler mVideoPlayerHandler;
	/**
	 * Playback position in milliseconds saved by onPause, or -1 when there is none; onResume
	 * checks it to bring the video back, and onPrepared consumes it and resets it to -1.
	 */
	private int mVideoPlayerLastPosition;
	/**
	 * True from the start to the end of a seek-bar drag; the progress handler skips updates while
	 * it is set so the thumb is not pulled away from the finger.
	 */
	private boolean mVideoPlayerSeeking;
	private TextView mCourseVideoControlProgressTextView;
	private SeekBar mCourseVideoControlProgressBar;
	/**
	 * Message 0 brings up the video for the current section; message 1 finishes the activity.
	 */
	private Handler mVideoSwitchHandler;
	/**
	 * Holds a bitmap copy of the outgoing slide during the slide-left transition between sections.
	 */
	private ImageView mCourseLearnSnapImaveView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.courselearnpptactivity);

		Intent intent = getIntent();
		mStoreCoursePosition = intent.getIntExtra(
				"GenericActivityCoursePositionInt", -1);
		mLessonPosition = intent.getIntExtra(
				"GenericActivityCourseLessonPositionInt", -1);

		mStoreCourse = ManagerFactory.managerFactory().courseManager()
				.getMyStoreCourse(mStoreCoursePosition);
		mLessonSections = mStoreCourse.getCourse().getLessons()
				.get(mLessonPosition).getSections();

		mCurrentLessonSectionIndex = 0;

		LessonSection currentLessonSection = mLessonSections
				.get(mCurrentLessonSectionIndex);
		// The first section must have at least one item and that item must be a LessonPPTItem,
		// otherwise the cast throws here.
		LessonPPTItem item = (LessonPPTItem) currentLessonSection.getItems()
				.get(0);

		mGenericHeaderTextView = (TextView) findViewById(R.id.header_title_textview);
		mGenericHeaderRightSwitchButton = (ImageButton) findViewById(R.id.header_right_switch_imagebutton);
		mGenericHeaderTextView.setText(currentLessonSection.getTitle());
		mGenericHeaderRightSwitchButton
				.setBackgroundResource(R.drawable.header_ppt_video);
		mGenericHeaderRightSwitchButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The header button toggles between the slide and the video view.
						if (isVideoControlVisible()) {
							hideVideoControl(true);
						} else {
							showVideoControl(true);
						}
					}
				});

		mCourseLearnImageView = (ImageView) findViewById(R.id.course_learn_page_ppt_imageview);
		mCourseLearnImageView.setImageBitmap(BitmapFactory.decodeFile(item
				.getImage()));
		mCourseLearnSnapImaveView = (ImageView) findViewById(R.id.course_learn_page_snapshot_imageview);

		mVideoViewLayout = (RelativeLayout) findViewById(R.id.course_learn_page_video_layout);

		mCourseVideoControlProgressBar = (SeekBar) findViewById(R.id.course_learn_page_video_control_seekbar);
		mCourseVideoControlProgressTextView = (TextView) findViewById(R.id.course_learn_page_video_control_textview);
		mCourseVideoControlProgressBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Maps the thumb back to milliseconds: with progress 25, max 100 and a
						// 120000 ms video, 25 * 120000 / 100 seeks to 30000.
						int currentProgress = seekBar.getProgress();
						int duration = mVideoPlayer.getDuration();
						int realProgress = currentProgress * duration
								/ mCourseVideoControlProgressBar.getMax();
						mVideoPlayer.seekTo(realProgress);
						// The flag is cleared before message 0 is sent so the handler does not
						// skip it; message 0 refreshes the label even if the video is paused.
						mVideoPlayerSeeking = false;
						mVideoPlayerHandler.sendEmptyMessage(0);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						mVideoPlayerSeeking = true;
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}
				});

		mVideoViewLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A touch anywhere on the video pauses it; playback resumes only through the
					// play button overlay. Returning true for ACTION_DOWN keeps the rest of the
					// gesture coming to this listener.
					if (isCourseVideoPlaying())
						pauseCourseVideo();
					consumed = true;
					break;
				}
				return consumed;
			}
		});

		mVideoSwitchHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 0) {
					showVideoControl(true);
				} else if (msg.what == 1) {
					finish();
				}
			}
		};

		mVideoPlayerLastPosition = -1;
		mVideoPlayerSeeking = false;
		// The slide is shown alone for one second before its video starts.
		mVideoSwitchHandler.sendEmptyMessageDelayed(0, 1000);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops queued delayed messages so a pending show or finish does not run after
		// destruction.
		mVideoSwitchHandler.removeCallbacksAndMessages(null);
		if (mVideoPlayer != null) {
			stopCourseVideo();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// True only after onPause saved a position; showVideoControl then builds a new player, and
		// onPrepared restores that position in a paused state.
		if (mVideoPlayerLastPosition >= 0) {
			showVideoControl(true);
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mVideoPlayer != null) {
			// The position is read before stopCourseVideo releases the player. Hiding without
			// animation leaves the slide visible while the activity is paused.
			mVideoPlayerLastPosition = mVideoPlayer.getCurrentPosition();
			hideVideoControl(false);
			stopCourseVideo();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	private void showVideoControl(boolean animated) {
		// Acts only while the slide is showing, so repeated calls while the video is up do
		// nothing. The player is created before the fade so loading overlaps the animation.
		if (mCourseLearnImageView.getVisibility() == View.VISIBLE) {
			if (mVideoPlayer == null) {
				playCourseVideo();
			}
			if (animated) {
				Animation animation = AnimationUtils.loadAnimation(
						CourseLearnPPTActivity.this, android.R.anim.fade_out);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mCourseLearnImageView.setVisibility(View.GONE);
						mVideoViewLayout.setVisibility(View.VISIBLE);
						mCourseVideoControlProgressTextView
								.setVisibility(View.VISIBLE);
						mCourseVideoControlProgressBar
								.setVisibility(View.VISIBLE);
						Animation subanimation = AnimationUtils.loadAnimation(
								CourseLearnPPTActivity.this,
								android.R.anim.fade_in);
						subanimation.setDuration(500);
						mCourseVideoControlProgressTextView
								.startAnimation(subanimation);
						mCourseVideoControlProgressBar
								.startAnimation(subanimation);
					}
				});
				mCourseLearnImageView.startAnimation(animation);
			} else {
				// Without animation only the slide is hidden; the video layout's visibility is
				// left as it was.
				mCourseLearnImageView.setVisibility(View.GONE);
			}
		}
	}

	private void hideVideoControl(boolean animated) {
		// Acts only when the slide is hidden, and only swaps visibility; playback itself is not
		// touched.
		if (mCourseLearnImageView.getVisibility() != View.VISIBLE) {
			if (animated) {
				mVideoViewLayout.setVisibility(View.GONE);
				mCourseLearnImageView.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(
						CourseLearnPPTActivity.this, android.R.anim.fade_in);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});
				mCourseLearnImageView.startAnimation(animation);
			} else {
				mCourseLearnImageView.setVisibility(View.VISIBLE);
				mVideoViewLayout.setVisibility(View.GONE);
			}
		}
	}

	private boolean isVideoControlVisible() {
		// Also requires that no animation is attached to the layout.
		return mVideoViewLayout.getVisibility() == View.VISIBLE
				&& mVideoViewLayout.getAnimation() == null;
	}

	private void playCourseVideo() {
		// First-time path: creates the player together with its timer, handler, surface and play
		// button.
		if (mVideoPlayer == null) {
			mVideoPlayer = new MediaPlayer();
			mVideoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mVideoPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// show next ppt page
							stopCourseVideo();
							// stopCourseVideo released the player and removed the surface, so the
							// next section gets a fresh player when showVideoControl runs.
							hideVideoControl(true);
							if (mCurrentLessonSectionIndex < mLessonSections
									.size() - 1) {
								// Draws the current slide into a bitmap of the same size and shows
								// it on the snapshot view, so the old slide can slide out while
								// the image view already holds the new one.
								Bitmap btp = Bitmap
										.createBitmap(
												mCourseLearnImageView
														.getWidth(),
												mCourseLearnImageView
														.getHeight(),
												Bitmap.Config.ARGB_8888);

								Canvas canvas = new Canvas();
								canvas.setBitmap(btp);
								mCourseLearnImageView.draw(canvas);
								mCourseLearnSnapImaveView.setImageBitmap(btp);
								mCourseLearnSnapImaveView
										.setVisibility(View.VISIBLE);

								mCurrentLessonSectionIndex++;
								LessonSection currentLessonSection = mLessonSections
										.get(mCurrentLessonSectionIndex);
								LessonPPTItem ppt = (LessonPPTItem) currentLessonSection
										.getItems().get(0);
								mCourseLearnImageView
										.setImageBitmap(BitmapFactory
												.decodeFile(ppt.getImage()));

								// After one second, message 0 plays the next section's video,
								// because the index now points to that section.
								mVideoSwitchHandler
										.sendEmptyMessageDelayed(0, 1000);

								Animation tempAnimation = AnimationUtils
										.loadAnimation(
												CourseLearnPPTActivity.this,
												R.anim.slide_left_out);
								tempAnimation
										.setAnimationListener(new Animation.AnimationListener() {
											@Override
											public void onAnimationStart(
													Animation animation) {
											}

											@Override
											public void onAnimationRepeat(
													Animation animation) {
											}

											@Override
											public void onAnimationEnd(
													Animation animation) {
												mCourseLearnSnapImaveView
														.setVisibility(View.INVISIBLE);
											}
										});
								mCourseLearnSnapImaveView
										.startAnimation(tempAnimation);

								Animation animation2 = AnimationUtils
										.loadAnimation(
												CourseLearnPPTActivity.this,
												R.anim.slide_left_in);
								animation2
										.setAnimationListener(new Animation.AnimationListener() {
											@Override
											public void onAnimationStart(
													Animation animation) {
											}

											@Override
											public void onAnimationRepeat(
													Animation animation) {

											}

											@Override
											public void onAnimationEnd(
													Animation animation) {
											}
										});
								mCourseLearnImageView
										.startAnimation(animation2);
							} else {
								// Last section: message 1 finishes the activity after half a
								// second.
								mVideoSwitchHandler.sendEmptyMessageDelayed(1,
										500);
							}
						}
					});

			// The timer fires every second on a background thread that cannot touch views, so it
			// posts message 1 to the handler on the main thread. It is scheduled before the
			// handler is assigned; the task reads the field on each tick and drops ticks while it
			// is null, which also covers the time after stopCourseVideo.
			mVideoPlayerTimer = new Timer();
			mVideoPlayerTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Handler handler = mVideoPlayerHandler;
					if (handler != null) {
						handler.sendEmptyMessage(1);
					}
				}
			}, 0, 1000);

			mVideoPlayerHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// Message 1 from the timer updates only while the video is playing; message 0
					// forces a refresh even when paused. Updates are skipped during a drag and
					// after the player is released.
					if (!mVideoPlayerSeeking && mVideoPlayer != null
							&& (msg.what != 1 || mVideoPlayer.isPlaying())) {
						int currentPosition = mVideoPlayer
								.getCurrentPosition();
						int duration = mVideoPlayer.getDuration();

						if (duration > 0) {

							// With max 100, position 30000 and duration 120000, the bar is set to
							// 25.
							long pos = mCourseVideoControlProgressBar.getMax()
									* currentPosition / duration;
							mCourseVideoControlProgressBar
									.setProgress((int) pos);

							// Remaining time in whole seconds: (120000 - 30000) / 1000 = 90, shown
							// as 01:30.
							int timeOffset = (duration - currentPosition) / 1000;
							int minutes = timeOffset / 60;
							int seconds = timeOffset - minutes * 60;
							mCourseVideoControlProgressTextView.setText(String
									.format("%02d:%02d", minutes, seconds));
						}
					}
				}
			};

			// The surface is centred in the layout and sized only after the video has been
			// prepared.
			mVideoSufaceView = new SurfaceView(this);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, 0);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
			mVideoSufaceView.setLayoutParams(params);

			mVideoSufaceView.getHolder().setType(
					SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			mVideoSufaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
						@Override
						public void surfaceDestroyed(SurfaceHolder holder) {
						}

						@Override
						public void surfaceCreated(SurfaceHolder holder) {
							// Loading starts only once the surface exists, so the display is
							// attached before preparation; the video comes from the section
							// current at that moment.
							mVideoPlayer.setDisplay(mVideoSufaceView.getHolder());
							FileInputStream in = null;
							try {
								LessonSection currentLessonSection = mLessonSections
										.get(mCurrentLessonSectionIndex);
								LessonPPTItem item = (LessonPPTItem) currentLessonSection
										.getItems().get(0);
								in = new FileInputStream(item.getVideo());
								mVideoPlayer.setDataSource(in.getFD());
								mVideoPlayer.prepareAsync();
								mVideoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
									@Override
									public void onPrepared(MediaPlayer mp) {
										int videoWidth = mVideoPlayer.getVideoWidth();
										int videoHeight = mVideoPlayer.getVideoHeight();
										int windowWidth = getWindowManager().getDefaultDisplay().getWidth();
										int nWidth = windowWidth;
										// Fills the window width and keeps the aspect ratio: a
										// 640x360 video on a 1080-wide window gives 360 / 640 *
										// 1080 = 607.5, truncated to 607.
										int nHeight = (int) ((float) videoHeight
												/ (float) videoWidth * windowWidth);
										RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVideoSufaceView
												.getLayoutParams();
										params.width = nWidth;
										params.height = nHeight;
										mVideoSufaceView
												.setLayoutParams(params);
										// Resume path: the player is started, moved to the saved
										// position and paused, so the frame shows with the play
										// button overlay and the label is refreshed.
										if (mVideoPlayerLastPosition >= 0) {
											mVideoPlayer.start();
											mVideoPlayer
													.seekTo(mVideoPlayerLastPosition);
											mVideoPlayer.pause();
											mCourseVideoControlButton
													.setVisibility(View.VISIBLE);
											mVideoPlayerLastPosition = -1;
											mVideoPlayerHandler
													.sendEmptyMessage(0);
										} else {
											mVideoPlayerHandler
													.sendEmptyMessage(0);
											mVideoPlayer.start();
										}
									}
								});
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// The stream is closed once setDataSource has returned, and also when
							// an exception was caught after the stream was opened.
							if (in != null) {
								try {
									in.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void surfaceChanged(SurfaceHolder holder, int format,
								int width, int height) {
						}
					});

			mVideoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mVideoViewLayout.addView(mVideoSufaceView);

			// The play button overlay stays invisible until pauseCourseVideo shows it.
			mCourseVideoControlButton = new ImageButton(this);
			RelativeLayout.LayoutParams videocontrolbuttonparams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			videocontrolbuttonparams.setMargins(0, 0, 0, 0);
			videocontrolbuttonparams
					.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
			mCourseVideoControlButton.setLayoutParams(videocontrolbuttonparams);
			mCourseVideoControlButton
					.setImageResource(R.drawable.course_learn_video_play);
			mCourseVideoControlButton.setBackgroundColor(Color.TRANSPARENT);
			mCourseVideoControlButton.setVisibility(View.INVISIBLE);
			mVideoViewLayout.addView(mCourseVideoControlButton);

			mCourseVideoControlButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// With a player present, this call takes the resume branch below.
							playCourseVideo();
						}
					});
		} else {
			// A player already exists: the overlay is hidden before playback continues.
			mCourseVideoControlButton.setVisibility(View.INVISIBLE);
			// Without a surface, a new one is built that reattaches the display and sizes itself
			// from the prepared video's dimensions; this path does not call start.
			if (mVideoSufaceView == null) {
				mVideoSufaceView = new SurfaceView(this);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, 0, 0);
				params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
				mVideoSufaceView.setLayoutParams(params);

				mVideoSufaceView.getHolder().setType(
						SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				mVideoSufaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
							@Override
							public void surfaceDestroyed(SurfaceHolder holder) {
							}

							@Override
							public void surfaceCreated(SurfaceHolder holder) {
								mVideoPlayer
										.setDisplay(mVideoSufaceView.getHolder());
								try {
									int videoWidth = mVideoPlayer
											.getVideoWidth();
									int videoHeight = mVideoPlayer
											.getVideoHeight();
									int windowWidth = getWindowManager()
											.getDefaultDisplay().getWidth();
									int nWidth = windowWidth;
									int nHeight = (int) ((float) videoHeight
											/ (float) videoWidth * windowWidth);
									RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVideoSufaceView
											.getLayoutParams();
									params.width = nWidth;
									params.height = nHeight;
									mVideoSufaceView
											.setLayoutParams(params);
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (IllegalStateException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void surfaceChanged(SurfaceHolder holder,
									int format, int width, int height) {
							}
						});

				mVideoViewLayout.addView(mVideoSufaceView);
			} else {
				// The surface is still present, so the paused player simply resumes.
				mVideoPlayer.start();
			}
		}
	}

	private void pauseCourseVideo() {
		// Pauses only if the video is playing, so the overlay appears only after an actual pause.
		if (mVideoPlayer != null && mVideoPlayer.isPlaying()) {
			mVideoPlayer.pause();
			mCourseVideoControlButton.setVisibility(View.VISIBLE);
		}
	}

	private boolean isCourseVideoPlaying() {
		return mVideoPlayer != null ? mVideoPlayer.isPlaying() : false;
	}

	private void stopCourseVideo() {
		// The timer is cancelled first so no new ticks arrive. The handler's queue is then cleared
		// and the field set to null, so the timer task's null check drops any late tick. The
		// player is stopped if it is playing and then released. The surface and the button are
		// removed and set to null, so the next playCourseVideo builds fresh ones.
		if (mVideoPlayerTimer != null) {
			mVideoPlayerTimer.cancel();
			mVideoPlayerTimer.purge();
			mVideoPlayerTimer = null;
		}
		if (mVideoPlayerHandler != null) {
			mVideoPlayerHandler.removeCallbacksAndMessages(null);
			mVideoPlayerHandler = null;
		}
		if (mVideoPlayer != null) {
			if (mVideoPlayer.isPlaying()) {
				mVideoPlayer.stop();
			}
			mVideoPlayer.release();
			mVideoPlayer = null;
			mVideoViewLayout.removeView(mVideoSufaceView);
			mVideoSufaceView = null;
			mVideoViewLayout.removeView(mCourseVideoControlButton);
			mCourseVideoControlButton = null;
		}
	}

}
