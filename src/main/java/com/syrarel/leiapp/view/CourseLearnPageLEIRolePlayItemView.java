/*
 * Runs a role-play item as a chain of callbacks. setStage resets everything and, for the recording
 * and playing stages, calls nextDialog, which either plays a file through play or records a line
 * through record. The player's completion or error (through onPlayed) and the recorder's finishing
 * message each call nextDialog again, until the index passes the last dialog and the page callback
 * is told. mStage, mDialogIndex, mVideoPlaying, mPlayer and mRecorder are shared by these steps;
 * replaced players and recorders are recognised by identity, so their late callbacks do nothing.
 * The page callback must be set before any tap or stage end reaches it.
 */
package com.syrarel.leiapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.LessonLEIRolePlayDialog;
import com.syrarel.leiapp.courseparse.LessonLEIRolePlayItem;
import com.syrarel.leiapp.util.ApplicationUtil;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.util.StyleUtil;
import com.syrarel.mp3decode.MP3Recorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Role play of a lesson page. In the selecting stage the whole dialog video can be watched and a
 * speaker chosen. In the recording stage the dialogs run in order: the other speaker's lines play
 * as video and the user's own lines are recorded for their length in seconds, with the chosen
 * help script shown. The checking stage offers to play the result or to try again, and the
 * playing stage runs the dialogs again with the user's recordings in place of their lines. The
 * activity moves the stages through the page callback.
 */
public class CourseLearnPageLEIRolePlayItemView extends CourseLearnPageLEIItemView {

	/**
	 * Values for mStage and setStage. Only SELECTING allows the cover and speaker taps, and only
	 * RECORDING and PLAYING walk through the dialogs.
	 */
	public static final int COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING = 0;
	public static final int COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_RECORDING = 1;
	public static final int COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_CHECKING = 2;
	public static final int COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_PLAYING = 3;

	/**
	 * The page callback, shared with the page view. Stage changes, the end of recording and the
	 * end of playback all report through it, and it is used without a null check.
	 */
	private CourseLearnPageView.CourseLearnPageViewCallback mCallback;
	private int mStage;
	/**
	 * The dialog the recording or playing stage is at.
	 */
	private int mDialogIndex;
	/**
	 * The player in use, or null. The completion and error listeners compare their own player with
	 * it, so a player that has been released and replaced is ignored.
	 */
	private MediaPlayer mPlayer;
	/**
	 * The recorder of the line in progress, or null. setStage and the recorder's own handler clear
	 * it, and the handler drops messages once this field points elsewhere.
	 */
	private MP3Recorder mRecorder;
	/**
	 * True while the whole dialog video plays in the selecting stage.
	 */
	private boolean mVideoPlaying;

	private SurfaceView mSurfaceView;
	private ImageView mCoverView;
	private TextView mScriptTextView;
	private LinearLayout mSpeakersLayout;
	private Button mTranscriptButton;
	private Button mCheckButton;
	private Button mRedoButton;
	/**
	 * Created with the view, so the stop timer runs on the thread that built the view.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Stops the current recorder when a line's time is up. Moving on to the next dialog waits for
	 * the recorder's message 2, not for this timer.
	 */
	private Runnable mStopRecordRunnable = new Runnable() {
		@Override
		public void run() {
			if (mRecorder != null) {
				mRecorder.stop();
			}
		}
	};

	public CourseLearnPageLEIRolePlayItemView(Context context) {
		super(context);
	}

	public CourseLearnPageLEIRolePlayItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCourseLearnPageViewCallback(CourseLearnPageView.CourseLearnPageViewCallback callback) {
		mCallback = callback;
	}

	@Override
	protected void onSectionItemLayout() {
		setOrientation(LinearLayout.VERTICAL);

		// The cast holds because the page view only creates this view for role-play items.
		final LessonLEIRolePlayItem item = (LessonLEIRolePlayItem) getLessonSectionItem();

		// 视频区域：封面盖在视频上，点击封面播放整段对话
		Bitmap cover = processVideoImage(item.getCover());
		FrameLayout videoLayout = new FrameLayout(mContext);
		LinearLayout.LayoutParams videoLayoutParam = new LinearLayout.LayoutParams(getVideoImageViewParamsWidth(), getVideoImageViewParamsHeight());
		videoLayoutParam.gravity = Gravity.CENTER_HORIZONTAL;
		videoLayoutParam.setMargins(0, StyleUtil.getLearnPageSpacing(), 0, StyleUtil.getLearnPageSpacing());
		videoLayout.setLayoutParams(videoLayoutParam);
		videoLayout.setBackgroundResource(R.drawable.course_learn_pronunciation_role_speaking_video_background);
		addView(videoLayout);

		mSurfaceView = new SurfaceView(mContext);
		mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mSurfaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the surface only stops the whole dialog video. During a stage's own
				// playback it does nothing, so a stage is not interrupted from here.
				if (mVideoPlaying) {
					stopVideoPlaying();
					mCallback.onPlayCourseLEIVideo(CourseLearnPageLEIRolePlayItemView.this, false);
				}
			}
		});
		videoLayout.addView(mSurfaceView);

		mCoverView = new ImageView(mContext);
		mCoverView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mCoverView.setScaleType(ImageView.ScaleType.CENTER);
		mCoverView.setImageResource(R.drawable.course_learn_video_play);
		if (cover != null) {
			mCoverView.setBackgroundDrawable(new BitmapDrawable(cover));
		}
		mCoverView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cover starts the whole video from the beginning, and only in the selecting
				// stage while nothing plays.
				if (mStage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING && !mVideoPlaying) {
					resumeVideoPlaying(0);
				}
			}
		});
		videoLayout.addView(mCoverView);

		mScriptTextView = new TextView(mContext);
		LinearLayout.LayoutParams scriptParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		scriptParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing());
		mScriptTextView.setLayoutParams(scriptParam);
		mScriptTextView.setBackgroundResource(R.drawable.course_learn_pronunciation_role_script_background);
		mScriptTextView.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
		mScriptTextView.setTextColor(StyleUtil.getLearnPageTextColor());
		mScriptTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
		addView(mScriptTextView);

		// 角色选择：每个角色一张图片和名字
		mSpeakersLayout = new LinearLayout(mContext);
		mSpeakersLayout.setOrientation(LinearLayout.HORIZONTAL);
		mSpeakersLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(mSpeakersLayout);
		ArrayList<String> names = item.getSpeakerNames();
		// There is one entry per speaker name. The image list is read at the same index, so it
		// needs at least as many entries as there are names. The captured index is what gets
		// reported as the chosen speaker.
		for (int i = 0; i < names.size(); i++) {
			final int speaker = i;
			LinearLayout speakerLayout = new LinearLayout(mContext);
			speakerLayout.setOrientation(LinearLayout.VERTICAL);
			speakerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			speakerLayout.setPadding(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
			ImageView speakerImageView = new ImageView(mContext);
			int size = MetrisUtil.dip2Pixel(mContext, 60);
			speakerImageView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
			speakerImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			speakerImageView.setImageBitmap(BitmapFactory.decodeFile(item.getSpeakerImages().get(i)));
			speakerLayout.addView(speakerImageView);
			TextView speakerTextView = new TextView(mContext);
			speakerTextView.setText(names.get(i));
			speakerTextView.setTextColor(StyleUtil.getLearnPageTextColor());
			speakerLayout.addView(speakerTextView);
			speakerLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mStage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING) {
						// Any running video is stopped and reported as stopped before the
						// selection is sent, so the callback sees the video end first.
						if (mVideoPlaying) {
							stopVideoPlaying();
							mCallback.onPlayCourseLEIVideo(CourseLearnPageLEIRolePlayItemView.this, false);
						}
						mCallback.onSelectCourseLEIRolePlaySpeaker(CourseLearnPageLEIRolePlayItemView.this, item, speaker);
					}
				}
			});
			mSpeakersLayout.addView(speakerLayout);
		}

		LinearLayout buttonsLayout = new LinearLayout(mContext);
		buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		buttonsLayout.setPadding(0, StyleUtil.getLearnPageSpacing(), 0, StyleUtil.getLearnPageSpacing());
		addView(buttonsLayout);
		// setStage decides the visibility: transcript in selecting, the play button in checking,
		// and redo in every stage except selecting.
		mTranscriptButton = addButton(buttonsLayout, R.string.course_learn_page_pronunciation_video_transcript);
		mCheckButton = addButton(buttonsLayout, R.string.course_learn_page_pronunciation_role_speak_play);
		mRedoButton = addButton(buttonsLayout, R.string.course_learn_page_pronunciation_role_speak_try);
		mTranscriptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onShowCourseLEIRolePlayTranscript(CourseLearnPageLEIRolePlayItemView.this, item);
			}
		});
		mCheckButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onCheckCourseLEIRolePlayRecording(CourseLearnPageLEIRolePlayItemView.this, item);
			}
		});
		mRedoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onRedoCourseLEIRolePlayRecording(CourseLearnPageLEIRolePlayItemView.this, item);
			}
		});

		// The view starts in the selecting stage. That path never uses the page callback, so the
		// view can be laid out before a callback is set.
		setStage(COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
	}

	private Button addButton(LinearLayout layout, int textId) {
		Button button = new Button(mContext);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, MetrisUtil.dip2Pixel(mContext, 35));
		param.setMargins(StyleUtil.getLearnPageSpacing(), 0, StyleUtil.getLearnPageSpacing(), 0);
		button.setLayoutParams(param);
		button.setBackgroundResource(R.drawable.generic_transcript_button_background);
		button.setText(textId);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		button.setTextColor(Color.GRAY);
		layout.addView(button);
		return button;
	}

	/**
	 * Stops whatever runs and enters the stage. The recording and playing stages start at the
	 * first dialog.
	 */
	public void setStage(int stage) {
		// Everything running is stopped first. The stop timer is removed so it cannot stop a later
		// recorder. mRecorder is cleared before stop, so the recorder's handler sees it is no
		// longer current and does not move on.
		mVideoPlaying = false;
		releasePlayer();
		mHandler.removeCallbacks(mStopRecordRunnable);
		if (mRecorder != null) {
			MP3Recorder recorder = mRecorder;
			mRecorder = null;
			recorder.stop();
		}

		mStage = stage;
		boolean selecting = stage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING;
		mSpeakersLayout.setVisibility(selecting ? View.VISIBLE : View.GONE);
		mTranscriptButton.setVisibility(selecting ? View.VISIBLE : View.GONE);
		mCheckButton.setVisibility(stage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_CHECKING ? View.VISIBLE : View.GONE);
		mRedoButton.setVisibility(selecting ? View.GONE : View.VISIBLE);
		// The checking stage keeps this text; recording and playing overwrite it at once in
		// nextDialog.
		mScriptTextView.setText(selecting ? R.string.course_learn_page_pronunciation_role_speak_header : R.string.course_learn_page_pronunciation_role_speak_play);

		if (stage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_RECORDING || stage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_PLAYING) {
			// Set to -1 so that nextDialog's increment starts at dialog 0.
			mDialogIndex = -1;
			nextDialog();
		}
	}

	private void nextDialog() {
		LessonLEIRolePlayItem item = (LessonLEIRolePlayItem) getLessonSectionItem();
		ArrayList<LessonLEIRolePlayDialog> dialogs = item.getSpeakerDialogs();
		mDialogIndex++;
		// Past the last dialog, or with no dialogs at all, the stage ends. Recording reports that
		// recording is finished; any other stage reports that checking is finished.
		if (dialogs == null || mDialogIndex >= dialogs.size()) {
			if (mStage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_RECORDING) {
				mCallback.onFinishCourseLEIRolePlayRecording(this, item);
			} else {
				mCallback.onFinishCourseLEIRolePlayChecking(this, item);
			}
			return;
		}

		LessonLEIRolePlayDialog dialog = dialogs.get(mDialogIndex);
		// Lines of any speaker other than item.getSpeaker() play as video in both stages, so the
		// partner's lines are heard between the user's own.
		if (dialog.getSpeaker() != item.getSpeaker()) {
			mScriptTextView.setText(R.string.course_learn_page_pronunciation_role_speak_listening_indicator);
			play(dialog.getVideo(), true, 0);
		} else if (mStage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_RECORDING) {
			// Option A and B are the two help scripts; option C shows none.
			String script = "";
			ArrayList<String> helpscripts = dialog.getHelpscripts();
			// The selection indexes the help scripts. With two scripts, a selection of 2 fails the
			// bound check and leaves the script empty, and a missing list does the same.
			if (helpscripts != null && item.getSelection() >= 0 && item.getSelection() < helpscripts.size()) {
				script = helpscripts.get(item.getSelection());
			}
			mScriptTextView.setText(mContext.getString(R.string.course_learn_page_pronunciation_role_speak_talking_indicator) + "\n" + script);
			record(dialog);
		} else {
			// In the playing stage the user's own line is the recording made earlier. It plays as
			// audio only, so the cover stays up while the transcript is shown.
			mScriptTextView.setText(dialog.getTranscript());
			play(dialog.getRecord(), false, 0);
		}
	}

	/**
	 * Records the user's line for its length (stored one second short) and then moves on.
	 */
	private void record(LessonLEIRolePlayDialog dialog) {
		// The path is built once per dialog from the course id and the lesson, page, item and
		// dialog indexes, so a redo records over the same file. For example, item 2, dialog 3 ends
		// in _2_3.mp3.
		if (dialog.getRecord() == null) {
			dialog.setRecord(String.format("%s/course_record/roleplay_%s_%d_%d_%d_%d.mp3", ApplicationUtil.getSpaceDirectory(mContext),
					mStoreCourse.getId(), mLesson.getIndex(), mLessonSection.getIndex(), getLessonSectionItem().getIndex(), mDialogIndex));
		}
		// Creates the course_record folder before the recorder writes into it.
		new File(dialog.getRecord()).getParentFile().mkdirs();

		final MP3Recorder recorder = new MP3Recorder(dialog.getRecord(), 16000);
		// Set before start so that the handler's identity check recognises this recorder.
		mRecorder = recorder;
		recorder.setHandle(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Messages of a recorder that setStage has dropped are ignored.
				if (recorder != mRecorder) {
					return;
				}
				// Message 2 moves on to the next dialog. -3 and -4 show the
				// Recording_without_permission toast and ask through the redo callback for the
				// recording to start again. Other messages are left alone.
				if (msg.what == 2) {
					mRecorder = null;
					nextDialog();
				} else if (msg.what == -3 || msg.what == -4) {
					mRecorder = null;
					Toast.makeText(mContext, R.string.Recording_without_permission, Toast.LENGTH_SHORT).show();
					mCallback.onRedoCourseLEIRolePlayRecording(CourseLearnPageLEIRolePlayItemView.this, (LessonLEIRolePlayItem) getLessonSectionItem());
				}
			}
		});
		recorder.start();
		// A duration of 4 seconds stops the recorder after (4 + 1) * 1000 = 5000 ms. The long
		// literal keeps the product in long arithmetic.
		mHandler.postDelayed(mStopRecordRunnable, (dialog.getDuration() + 1) * 1000L);
	}

	/**
	 * Plays a video on the surface or a recording, from position milliseconds. A file that cannot
	 * be played counts as played.
	 */
	private void play(String path, boolean video, final int position) {
		final MediaPlayer player = new MediaPlayer();
		// The new player becomes current before it is prepared, so a previous player's late
		// callbacks fail the identity check.
		mPlayer = player;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(path);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(fis.getFD());
			if (video) {
				// Only a video gets the surface. The cover is hidden so the surface shows through,
				// and releasePlayer brings it back.
				player.setDisplay(mSurfaceView.getHolder());
				mCoverView.setVisibility(View.INVISIBLE);
			}
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// The position is applied once the player is prepared; 0 plays from the start.
					if (position > 0) {
						mp.seekTo(position);
					}
					mp.start();
				}
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (player == mPlayer) {
						onPlayed();
					}
				}
			});
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if (player == mPlayer) {
						onPlayed();
					}
					// Returning true keeps MediaPlayer from also calling the completion listener,
					// so onPlayed runs once per error.
					return true;
				}
			});
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(mContext, R.string.no_resource_remind, Toast.LENGTH_SHORT).show();
			onPlayed();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			onPlayed();
		} finally {
			// The stream is closed on every path, whether preparing started or failed.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void onPlayed() {
		releasePlayer();
		// When the whole dialog video ends, the view only reports that the video stopped. When a
		// stage's file ends, it moves on to the next dialog.
		if (mVideoPlaying) {
			mVideoPlaying = false;
			mCallback.onPlayCourseLEIVideo(this, false);
		} else {
			nextDialog();
		}
	}

	private void releasePlayer() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		// The cover comes back even when there was no player.
		mCoverView.setVisibility(View.VISIBLE);
	}

	/**
	 * Stops the whole dialog video and brings the cover back. The stages' players are left alone.
	 */
	public void stopVideoPlaying() {
		if (mVideoPlaying) {
			mVideoPlaying = false;
			releasePlayer();
		}
	}

	/**
	 * Plays the whole dialog video from position milliseconds; a negative position only brings the
	 * cover back.
	 */
	public void resumeVideoPlaying(int position) {
		if (position < 0) {
			stopVideoPlaying();
			return;
		}
		// mVideoPlaying is set before play. If play fails at once, onPlayed then takes the video
		// branch and reports the video stopped instead of moving to another dialog.
		mCallback.onPlayCourseLEIVideo(this, true);
		mVideoPlaying = true;
		play(((LessonLEIRolePlayItem) getLessonSectionItem()).getVideo(), true, position);
	}
}
