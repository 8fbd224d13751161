/*
 * Lets a user record a spoken homework answer as an MP3 or pick an audio file from the phone, play
 * it back, and submit it with a text description for the homework item chosen by the "index"
 * intent extra. onCreate wires the views, creates the per-user recording folder and picks the
 * first screen from the WorkDetail's stored submissions. Recording, the file picker and an
 * existing submission each leave a path or URL in mFile. showSubmitedFileLayout then shows that
 * file as a swipeable row and turns the header's right button into the submit button.
 * SubmitWorkListener uploads mFile on a worker thread unless it is already an http URL, posts the
 * upload key and the description to the server, prepends the new submission to mDetail and reports
 * back through a UI-thread Handler. mFile, mIsDeleted, recorder and mAudioPlayer are shared by all
 * these paths.
 */
package com.syrarel.leiapp.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ant.liao.GifView;
import com.syrarel.core.RecorderTimer;
import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.manager.AccountManager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.model.WorkDetail;
import com.syrarel.leiapp.util.ApplicationUtil;
import com.syrarel.leiapp.util.FileUtil;
import com.syrarel.leiapp.util.HtmlHelper;
import com.syrarel.leiapp.util.LogUtil;
import com.syrarel.leiapp.util.MediaUtil;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.util.URLConnectionUtil;
import com.syrarel.leiapp.util.UploadUtil;
import com.syrarel.leiapp.util.WebURLConstans;
import com.syrarel.leiapp.view.GenericHeaderView;
import com.syrarel.leiapp.view.factory.ViewFactory;
import com.syrarel.mp3decode.MP3Recorder;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SubmitWorkActivity extends BaseActivity {

	/**
	 * Request code for the file explorer started by FromPhoneListener; onActivityResult only acts
	 * on this code.
	 */
	private static final int REQUEST_EX = 1;
	/**
	 * Swipe distance in dip by which a file row slides left to reveal its delete button.
	 */
	private static final int MARGIN_RIGHT = 50;

	/**
	 * Readability flags for the show/hide methods; SHOW is also passed as the "animated" argument
	 * of hideProgressView, where true means fade out.
	 */
	private final boolean SHOW = true;

	private final boolean HIDE = !SHOW;

	/**
	 * Name shown in the file row and in the delete reminder text.
	 */
	private String fileName;

	/**
	 * Audio to play and submit: an absolute local path for recorded or picked files, or a remote
	 * URL taken from an earlier submission.
	 */
	private String mFile;

	/**
	 * Set once the user has a fresh file or has deleted the stored submission; it makes
	 * showSubmitedFileLayout use mFile instead of the stored submission.
	 */
	private boolean mIsDeleted = false;

	private GenericHeaderView mHeaderView;

	private RelativeLayout mTouMingCeng, mTouMingCeng1;

	private TextView mRecordModel, mRecordStatus;

	private ScrollView mScrollView;

	private RelativeLayout mStartRecordingLayout, mNoAutoLayout,
			mNoSubmitedWorkLayout;

	private RelativeLayout mRecordButtonLayout;

	private LinearLayout mUploadRecordLayout, mReRecordLayout;

	private MP3Recorder recorder;

	private RecorderTimer mRecorderTimer;

	private com.syrarel.leiapp.view.GifView mRecordGifView;

	private ProgressBar mMainProgressBar;

	private RelativeLayout mMainProgressBarLayout;

	private RelativeLayout mSubmitedFileLayout;

	private RelativeLayout mFromPhoneLayout;

	private RelativeLayout mRemindDeleteFileLayout;

	private LinearLayout mSaveUploadLayout, mUploadedRoot;

	private EditText mWorkDescEditText;

	private TextView mCanPlay;

	private ImageView mRecordViewImg;

	private WorkDetail mDetail;

	/**
	 * Position of the homework in the detail manager; -1 when the extra is missing. It is also
	 * sent back in the success broadcast.
	 */
	private int index;

	private MediaPlayer mAudioPlayer;

	/**
	 * SharedPreferences key; once true, the reminder about deleting the uploaded file is no longer
	 * shown.
	 */
	private final String REMIND_KEY = "SUBMIT_WORK_DEL_UPLOADED_FILE";

	private ImageView mPlayImg;

	/**
	 * Set when a recording starts; stopRecord acts only while this is true and recorder is
	 * non-null.
	 */
	boolean isStart = false;

	/**
	 * Play state of the mPlayImg button; startAudioPlaying and stopPlay reset it when playback
	 * ends or fails.
	 */
	boolean isPlay = false;

	/**
	 * Animated indicator shown in place of mRecordViewImg while recording.
	 */
	private GifView gifView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.submit_work_layout);

		index = getIntent().getIntExtra("index", -1);

		// mDetail is changed in place later (deletion flag, new submissions) and then saved
		// through savekywork.
		mDetail = (WorkDetail) ManagerFactory.managerFactory()
				.detailMananger().getDetail(index);

		mUploadedRoot = (LinearLayout) findViewById(R.id.uploaded_layout);

		mSaveUploadLayout = (LinearLayout) findViewById(R.id.save_upload_layout);

		mSaveUploadLayout
				.setOnClickListener(new SaveRecordedAudioFileListener());

		mCanPlay = (TextView) findViewById(R.id.textView3);

		mUploadRecordLayout = (LinearLayout) findViewById(R.id.uploadrecord_layout);

		mReRecordLayout = (LinearLayout) findViewById(R.id.rerecord_layout);

		mRecordViewImg = (ImageView) findViewById(R.id.record_imgview);

		// Accepts the freshly recorded mFile as the file to submit, the same way
		// SaveRecordedAudioFileListener does.
		mUploadRecordLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsDeleted = true;
				showSubmitedFileLayout(SHOW);
				mHeaderView.setRightButtonText("  提 交  ");
			}
		});

		// Returns to the record button so the user can record again; the previous file is not
		// deleted here.
		mReRecordLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mSaveUploadLayout.setVisibility(LinearLayout.GONE);
				mRecordButtonLayout.setVisibility(RelativeLayout.VISIBLE);
				mRecordStatus.setText("开始录音");
			}
		});

		mRecordStatus = (TextView) findViewById(R.id.textView_recordstatus);

		mRecordButtonLayout = (RelativeLayout) findViewById(R.id.keyboard_img);

		mRecordButtonLayout.setOnClickListener(new StartRecordingListener());

		mScrollView = (ScrollView) findViewById(R.id.scrollView1);

		mNoAutoLayout = (RelativeLayout) findViewById(R.id.no_auto_layout);

		mRecordModel = (TextView) findViewById(R.id.textView_recordmodel);

		mRemindDeleteFileLayout = (RelativeLayout) findViewById(R.id.del_record_remind);
		mRemindDeleteFileLayout = (RelativeLayout) mRemindDeleteFileLayout
				.findViewById(R.id.del_record_remind);
		mRemindDeleteFileLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Persists the dismissal so showSubmitedFileLayout skips the reminder on later
				// visits.
				SharedPreferences notificationPreferences = getSharedPreferences(
						"NOFITICATIONSHAREPREFERNCE", Context.MODE_PRIVATE);
				notificationPreferences.edit().putBoolean(REMIND_KEY, true)
						.commit();
				mRemindDeleteFileLayout.setVisibility(RelativeLayout.GONE);
			}
		});
		mTouMingCeng = (RelativeLayout) findViewById(R.id.toumingceng);

		mTouMingCeng1 = (RelativeLayout) findViewById(R.id.toumingceng1);

		mStartRecordingLayout = (RelativeLayout) findViewById(R.id.startRecordLayout);

		// Switches from the empty placeholder to the recording screen.
		mStartRecordingLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showStartRecordLayout(SHOW);
			}
		});

		mMainProgressBarLayout = (RelativeLayout) findViewById(R.id.main_progress_bar_layout);

		mMainProgressBar = (ProgressBar) findViewById(R.id.main_progress_bar);

		mFromPhoneLayout = (RelativeLayout) findViewById(R.id.fromPhoneLayout);

		mFromPhoneLayout.setOnClickListener(new FromPhoneListener());

		mHeaderView = (GenericHeaderView) findViewById(R.id.genericHeaderView1);
		mHeaderView.setTitle("提交口语作业");

		mHeaderView.setRightButtonListener(new SubmitWorkListener());

		mHeaderView.setBackButtonListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stops recording and playback before finishing so the recorder and MediaPlayer
				// are not left running.
				stopRecord();
				stopPlay();

				finish();
			}
		});

		mSubmitedFileLayout = (RelativeLayout) findViewById(R.id.submited_file_layout);

		mWorkDescEditText = (EditText) findViewById(R.id.work_desc_edittext);

		// mkdir creates only one level, so work_recorder must exist before the per-user folder is
		// made; createFilePath writes into that user folder.
		File workDir = new File(ApplicationUtil.getSpaceDirectory(this)
				+ "/work_recorder");

		if (!workDir.exists()) {
			workDir.mkdir();
		}

		File userDir = new File(ApplicationUtil.getSpaceDirectory(this)
				+ "/work_recorder/"
				+ ManagerFactory.managerFactory().accountManager().getUserId());

		if (!userDir.exists()) {
			userDir.mkdir();
		}

		mNoSubmitedWorkLayout = (RelativeLayout) findViewById(R.id.no_submited_work_layout);

		// Chooses between the empty placeholder and the stored submission.
		showSubmitButton();
	}

	/**
	 * Marks mIsDeleted so the row shows the just-recorded mFile rather than a stored submission.
	 */
	private class SaveRecordedAudioFileListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			mIsDeleted = true;
			showSubmitedFileLayout(SHOW);
			mHeaderView.setRightButtonText("  提 交  ");
		}
	}

	/**
	 * Toggles recording: a tap while recorder exists stops it. Otherwise it sends an analytics
	 * event, swaps the static image for a GIF, creates a new timestamped file and starts the MP3
	 * recorder and its timer.
	 */
	class StartRecordingListener implements OnClickListener {
		public void onClick(View v) {
			if (recorder != null) {
				stopRecord();
			} else {
				HashMap<String,String > eventData = new HashMap<String, String>() ;
				eventData.put("userId",
						ManagerFactory.managerFactory().accountManager()
								.getUserId());
				eventData.put("userName",
						ManagerFactory.managerFactory().accountManager()
								.getUserName());
				eventData.put("classId",
						ManagerFactory.managerFactory().accountManager()
								.getmClassID());
				eventData.put("workTitle",
						mDetail.getTitle());
				MobclickAgent.onEvent(SubmitWorkActivity.this,
						"SPOKEN_WORK_RECORD", eventData);

				mRecordViewImg.setVisibility(ImageView.GONE);

				// The GIF is built only while gifView is null. It is inserted at index 0 of the
				// button's first child and sized square to the record image's width. Hiding that
				// image does not relayout at once, so getWidth still gives its last laid-out
				// width.
				if (null == gifView) {
					int ivWidth = mRecordViewImg.getWidth();
					gifView = ViewFactory.createGifView(SubmitWorkActivity.this);
					((LinearLayout) mRecordButtonLayout.getChildAt(0))
							.addView(gifView, 0);
					LinearLayout.LayoutParams gifViewLayoutParams = new LinearLayout.LayoutParams(ivWidth,
							ivWidth);
					gifViewLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
					gifViewLayoutParams.weight = 1;
					gifView.setBackgroundColor(getResources().getColor(
							R.color.black));
					gifView.setLayoutParams(gifViewLayoutParams);
					gifView.setShowDimension(ivWidth, ivWidth);
					gifView.setGifImage(R.drawable.record_recording);

				}
				mRecordStatus.setText("停止录音");
				// Every recording gets a new file; earlier ones stay on disk.
				mFile = createFilePath();
				recorder = new MP3Recorder(mFile, 8000);

				try {
					recorder.setHandle(new Handler() {
						public void handleMessage(Message msg) {
							switch (msg.what) {

							}
						};
					});

					recorder.start();

					mRecorderTimer = new RecorderTimer(
							SubmitWorkActivity.this, "stopRecord", null, null);
					mRecorderTimer.start();

					isStart = true;

				} catch (Exception e) {
					e.printStackTrace();
					recorder = null;
					LEIApplication.getInstance().showInstalledAppDetails(
							SubmitWorkActivity.this);
				}
			}
		}
	}

	/**
	 * Stops only while a recording is active, the same guard stopRecord uses.
	 */
	class StopRecordingListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (isStart && recorder != null) {
				stopRecord();
			}
		}
	}

	/**
	 * Builds <space dir>/work_recorder/<userId>/<yyyyMMddHHmmss>_<userId>.mp3. Two recordings
	 * started within the same second produce the same path.
	 */
	private String createFilePath() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String recordFileName = sdf.format(new Date()) + "_"
				+ ManagerFactory.managerFactory().accountManager().getUserId();
		return ApplicationUtil.getSpaceDirectory(this)
				+ "/work_recorder/"
				+ ManagerFactory.managerFactory().accountManager().getUserId()
				+ "/" + recordFileName + ".mp3";
	}

	/**
	 * A stored submission is shown only if the list is non-empty, its first entry (new submissions
	 * are inserted at index 0) has status 4, and that entry is not flagged as deleted. The ||
	 * order checks null and empty before get(0) is read.
	 */
	private void showSubmitButton() {
		if (mDetail.getSubmitWorks() == null
				|| mDetail.getSubmitWorks().size() <= 0
				|| mDetail.getSubmitWorks().get(0).getStatus() != 4
				|| mDetail.getSubmitWorks().get(0).isDel()) {
			mNoSubmitedWorkLayout.setVisibility(RelativeLayout.VISIBLE);
		} else {
			mHeaderView.setRightButtonText("   提 交   ");
			showSubmitedFileLayout(SHOW);
		}
	}

	private void showStartRecordLayout(boolean show) {

		// The false branch only makes the description field touch-focusable again.
		if (show == SHOW) {
			mNoSubmitedWorkLayout.setVisibility(RelativeLayout.GONE);
			mWorkDescEditText.setFocusableInTouchMode(false);
			mTouMingCeng.setVisibility(RelativeLayout.VISIBLE);
			mRecordButtonLayout.setVisibility(RelativeLayout.VISIBLE);
			mRecordStatus.setText("开始录音");
			mScrollView.setVisibility(ScrollView.VISIBLE);
			// Auto-graded work shows its HTML model text; other work shows the no-auto hint
			// instead.
			if (mDetail.getNewWork().isAutoGrade()) {
				mRecordModel.setVisibility(RelativeLayout.VISIBLE);
				mRecordModel.setText(HtmlHelper.fromHtml(mDetail.getNewWork().getSpokenModel()));
				mNoAutoLayout.setVisibility(RelativeLayout.GONE);
			} else {
				mRecordModel.setVisibility(RelativeLayout.GONE);
				mNoAutoLayout.setVisibility(RelativeLayout.VISIBLE);
			}
			// The play and upload actions stay hidden until stopRecord shows them.
			showPlayLayout(HIDE);
		} else {
			mWorkDescEditText.setFocusableInTouchMode(true);
		}
	}

	/**
	 * Adds a row for the current file to the top of mUploadedRoot and switches to the description
	 * and submit screen. With no stored submissions or with mIsDeleted set, mFile must already
	 * hold a path. Otherwise the first stored submission supplies the name and the URL, falling
	 * back to its remote path when the URL is null or empty.
	 */
	private void showSubmitedFileLayout(boolean show) {
		if (show == SHOW) {
			mNoSubmitedWorkLayout.setVisibility(RelativeLayout.GONE);
			showPlayLayout(HIDE);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			// Bottom margin in pixels between stacked rows.
			p.bottomMargin = 10;

			UploadedWorkItem uploadItem = new UploadedWorkItem(this);
			if (mDetail.getSubmitWorks() == null
					|| mDetail.getSubmitWorks().size() <= 0 || mIsDeleted) {
				File file = new File(mFile);
				fileName = file.getName();
			} else {
				WorkDetail.SubmitedWork temp = mDetail.getSubmitWorks().get(
						mDetail.getSubmitWorks().size() - 1);
				WorkDetail.SubmitedWork sw = mDetail.getSubmitWorks().get(0);
				fileName = sw.getFileName();
				mFile = sw.getFileUrl();
				if (mFile == null || mFile.equals("")) {
					mFile = sw.getRemoteFilePath();
				}
			}
			uploadItem.setFileName(fileName);

			// Index 0 puts the newest row first; rows from earlier calls are not removed here.
			mUploadedRoot.addView(uploadItem, 0, p);

			SharedPreferences notificationPreferences = getSharedPreferences(
					"NOFITICATIONSHAREPREFERNCE", Context.MODE_PRIVATE);
			boolean remind = notificationPreferences.getBoolean(REMIND_KEY,
					false);
			// The reminder text is formatted with the file name and shown until the user dismisses
			// it.
			if (!remind) {
				TextView remindText = (TextView) mRemindDeleteFileLayout
						.findViewById(R.id.textView8);
				remindText.setText(String.format(getResources().getString(
						R.string.submit_work_del_remind_text), fileName));
				mRemindDeleteFileLayout.setVisibility(RelativeLayout.VISIBLE);
			}

			mTouMingCeng.setVisibility(RelativeLayout.GONE);
			mTouMingCeng1.setVisibility(RelativeLayout.GONE);

			mSubmitedFileLayout.setVisibility(RelativeLayout.VISIBLE);

			mWorkDescEditText.setVisibility(EditText.VISIBLE);
			mWorkDescEditText.setFocusable(true);
			mWorkDescEditText.requestFocus();
			mWorkDescEditText.setFocusableInTouchMode(true);

			// Hides the record and from-phone choices nested in the submitted layout, so only the
			// file row and the description remain.
			mSubmitedFileLayout.findViewById(R.id.startRecordLayout)
					.setVisibility(RelativeLayout.GONE);
			mSubmitedFileLayout.findViewById(R.id.fromPhoneLayout)
					.setVisibility(RelativeLayout.GONE);
		} else {
			mSubmitedFileLayout.setVisibility(RelativeLayout.GONE);
			mTouMingCeng.setVisibility(RelativeLayout.VISIBLE);
		}
	}

	/**
	 * Row for one audio file, with a swipe that reveals a delete button and a play and stop
	 * toggle. cIsPlay is this row's own play state and is separate from the activity's isPlay.
	 */
	private class UploadedWorkItem extends RelativeLayout {

		private RelativeLayout self;

		private boolean cIsPlay;

		private ImageView playImg;

		/**
		 * Called by startAudioPlaying when playback ends or the source fails, to reset the icon
		 * and the play state.
		 */
		public void onCompletion() {
			if (this.playImg != null) {
				playImg.setBackgroundResource(R.drawable.resources_music);
			}
			cIsPlay = false;
		}

		public UploadedWorkItem(Context context) {
			super(context);

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.upload_work_item, this);

			self = this;

			self.setFocusable(true);

			// Swiping the item left reveals the delete button, swiping right hides it
			self.findViewById(R.id.RelativeLayout2).setOnTouchListener(
					new OnTouchListener() {

						private float startX, endX;

						private boolean move;

						@Override
						public boolean onTouch(View v, MotionEvent event) {

							// The same LayoutParams object is changed and then set again so the
							// row is laid out anew.
							RelativeLayout.LayoutParams params = (LayoutParams) self
									.findViewById(R.id.RelativeLayout2)
									.getLayoutParams();

							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								startX = event.getX();
							}

							// startX - endX is positive when the finger moves left, so the row
							// shifts left by growing rightMargin and shrinking leftMargin by the
							// same amount.
							if (event.getAction() == MotionEvent.ACTION_MOVE) {
								endX = event.getX();
								params.rightMargin += (int) (startX - endX);
								params.leftMargin += -(int) (startX - endX);
								self.findViewById(R.id.RelativeLayout2)
										.setLayoutParams(params);
								move = true;
							}

							// On release after a drag, the row snaps. A rightward drag closes it
							// with both margins at 0; anything else opens it by MARGIN_RIGHT dip
							// converted to pixels. Returning true consumes every event so the row
							// receives the whole gesture.
							if (event.getAction() == MotionEvent.ACTION_UP
									&& move) {

								if (endX > startX) {
									params.rightMargin = 0;
									params.leftMargin = 0;

								} else {
									params.rightMargin = MetrisUtil.dip2Pixel(
											SubmitWorkActivity.this,
											MARGIN_RIGHT);
									params.leftMargin = -MetrisUtil.dip2Pixel(
											SubmitWorkActivity.this,
											MARGIN_RIGHT);
									;
								}

								self.findViewById(R.id.RelativeLayout2)
										.setLayoutParams(params);

								move = false;
							}

							return true;
						}
					});

			// Delete asks for confirmation first; cancel only dismisses the dialog.
			self.findViewById(R.id.delete).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									SubmitWorkActivity.this);
							builder.setMessage("您确定要删除吗？");
							builder.setPositiveButton(R.string.dialog_delete,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

											// Deleting also counts as dismissing the reminder, so
											// the key is saved and the banner is hidden.
											if (mRemindDeleteFileLayout
													.getVisibility() == RelativeLayout.VISIBLE) {
												SharedPreferences notificationPreferences = getSharedPreferences(
														"NOFITICATIONSHAREPREFERNCE",
														Context.MODE_PRIVATE);
												notificationPreferences.edit()
														.putBoolean(REMIND_KEY,
																true).commit();
												mRemindDeleteFileLayout
														.setVisibility(RelativeLayout.GONE);
											}

											// After a delete, a later row shows mFile and not the
											// stored submission.
											mIsDeleted = true;

											mUploadedRoot.removeView(self);
											// Only the newest stored submission is flagged as
											// deleted, and only in mDetail; nothing is sent to the
											// server here.
											if (mDetail.getSubmitWorks().size() > 0) {
												mDetail.getSubmitWorks().get(0)
														.setDel(true);
											}

											// Clearing the button text takes away the submit
											// button until a new file is chosen.
											mHeaderView.setRightButtonText(null);
											mWorkDescEditText
													.setVisibility(RelativeLayout.GONE);
											mNoSubmitedWorkLayout.setVisibility(RelativeLayout.VISIBLE);
										}
									});
							builder.setNegativeButton(R.string.dialog_cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							builder.create().show();
						}
					});

			playImg = (ImageView) self.findViewById(R.id.imageView3);

			playImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Passes the play image and this row, so startAudioPlaying can call this row's
					// onCompletion through vs[1].
					if (!cIsPlay) {

						playImg.setBackgroundResource(R.drawable.resources_stop);
						cIsPlay = true;
						startAudioPlaying(mFile, new View[] { playImg, self });

					} else {
						if (mAudioPlayer != null) {
							cIsPlay = false;
							playImg.setBackgroundResource(R.drawable.resources_music);
							stopPlay();
						}
					}
				}
			});
		}

		/**
		 * Sets the label shown in the row.
		 */
		public void setFileName(String filename) {
			TextView uploadFileName = null;
			uploadFileName = (TextView) self.findViewById(R.id.uploadfilename);
			uploadFileName.setText(filename);
		}
	}

	@SuppressLint("NewApi")
	private void showPlayLayout(boolean show) {
		if (show == SHOW) {
			mSaveUploadLayout.setVisibility(LinearLayout.VISIBLE);
			mRecordButtonLayout.setVisibility(RelativeLayout.GONE);
		} else {
			mSaveUploadLayout.setVisibility(LinearLayout.GONE);
		}
	}

	/**
	 * Does nothing while a player exists, so callers must call stopPlay before playing another
	 * file. When views are passed, vs[1] must be an UploadedWorkItem.
	 */
	private void startAudioPlaying(String filePath, final View... vs) {
		if (mAudioPlayer == null) {
			mAudioPlayer = new MediaPlayer();
			FileInputStream fis = null;
			try {
				if (filePath.indexOf("http://") != -1) {
					mAudioPlayer.setDataSource(filePath);
				} else {
					fis = new FileInputStream(filePath);
					mAudioPlayer.setDataSource(fis.getFD());
					fis.close();
				}
			} catch (Exception e1) {
				// On a bad source, resets the row and the mPlayImg button and nulls the player so
				// the next attempt starts with a fresh one.
				if (vs != null && vs.length > 0) {
					((UploadedWorkItem) vs[1]).onCompletion();
				}

				if (isPlay) {
					mPlayImg.setBackgroundResource(R.drawable.broadcast);
					isPlay = false;
				}

				e1.printStackTrace();
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				mAudioPlayer = null;
			}

			if (mAudioPlayer != null) {

				// Playback starts asynchronously; onPrepared calls start.
				mAudioPlayer.prepareAsync();

				mAudioPlayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								mAudioPlayer.start();
							}
						});

				mAudioPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							// On completion, stops the player, resets the row icon, then releases
							// and nulls the player so the next play creates a new one.
							@Override
							public void onCompletion(MediaPlayer mp) {
								if (mAudioPlayer != null) {
									if (mAudioPlayer.isPlaying()) {
										mAudioPlayer.stop();
									}
									if (vs != null && vs.length > 0) {
										((UploadedWorkItem) vs[1])
												.onCompletion();
									}

									mAudioPlayer.release();
									mAudioPlayer = null;
								}
								if (isPlay) {
									mPlayImg.setBackgroundResource(R.drawable.broadcast);
									isPlay = false;
								}
							}
						});
			}
		}
	}

	/**
	 * Can be called at any time: it releases any player and always clears isPlay.
	 */
	public void stopPlay() {
		if (mAudioPlayer != null) {
			if (mAudioPlayer.isPlaying()) {
				mAudioPlayer.stop();
			}

			if (mPlayImg != null) {
				mPlayImg.setBackgroundResource(R.drawable.resources_music);
			}

			mAudioPlayer.release();
			mAudioPlayer = null;
		}

		isPlay = false;
	}

	/**
	 * Does nothing unless a recording is active. It cancels the timer, removes the GIF, restores
	 * the image, stops the recorder and shows the play and upload actions.
	 */
	public void stopRecord() {

		if (isStart && recorder != null) {

			if (mRecorderTimer != null) {
				mRecorderTimer.setRun(false);
				mRecorderTimer.cancel();
				mRecorderTimer = null;
			}

			gifView = null;
			
			if (gifView != null) {
				gifView.clearAnimation();
			}
			// The GIF was inserted at index 0 of this layout, and a child count above two is taken
			// to mean it is still present.
			LinearLayout _linearLayout = ((LinearLayout) mRecordButtonLayout
					.getChildAt(0));
			if (_linearLayout.getChildCount() > 2) {
				_linearLayout.removeViewAt(0);
			}
			mRecordViewImg.setVisibility(ImageView.VISIBLE);
			recorder.stop();
			// Nulling recorder lets the next tap on the record button start a new recording.
			recorder = null;

			showPlayLayout(SHOW);
		}
	}

	/**
	 * The Handler is created in onClick on the UI thread, so its messages run there. 0 means
	 * success, 1 means the server rejected the submission, and 2 means the upload failed.
	 */
	class SubmitWorkListener implements OnClickListener {
		public void onClick(View v) {

			showProgressView(SHOW);

			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					hideProgressView(SHOW);

					if (msg.what == 0) {
						// On success it shows where the file was saved, writes an operation log
						// entry of type 38, sends an analytics event, broadcasts the homework
						// index on the class-detail action and finishes.
						Toast.makeText(SubmitWorkActivity.this,
								"文件已保存至：" + mFile, Toast.LENGTH_LONG).show();

						Map<String, Object> data = new HashMap<String, Object>();
						String title = mDetail.getTitle();
						data.put("operationType", 38);
						data.put("operationContent", "提交作业");
						data.put("title", title);
						data.put("operationDate", Calendar.getInstance()
								.getTime());
						data.put("id", mDetail.getId());
						LogUtil.writeLog(data);

						HashMap<String,String > eventData = new HashMap<String, String>() ;
						eventData.put("userId",
								ManagerFactory.managerFactory().accountManager()
										.getUserId());
						eventData.put("userName",
								ManagerFactory.managerFactory().accountManager()
										.getUserName());
						eventData.put("classId",
								ManagerFactory.managerFactory().accountManager()
										.getmClassID());
						eventData.put("workTitle",
								mDetail.getTitle());
						eventData.put("submitDate", Calendar.getInstance()
								.getTime().toLocaleString());
						MobclickAgent.onEvent(SubmitWorkActivity.this,
								"SPOKEN_WORK_SUBMIT", eventData);

						Intent msgIntent = new Intent(
								"com.syrarel.leiapp.action.classdetail");
						msgIntent.putExtra("index", index);
						sendBroadcast(msgIntent);
						finish();

					} else if (msg.what == 1 || msg.what == 2) {
						Toast.makeText(SubmitWorkActivity.this, "提交失败，请重试",
								Toast.LENGTH_LONG).show();
					}
				}
			};

			// Upload and submit run off the UI thread; only the Handler touches the views
			// afterwards.
			new Thread() {
				public void run() {
					Intent data = new Intent();

					File uploadFile = new File(mFile);
					String desc = mWorkDescEditText.getText().toString();

					String result = null;

					// Already uploaded files keep their remote key (the part after ".com/")
					if (mFile.startsWith("http:")) {
						// For a URL ending in ".com/a/b.mp3" the result is "a/b.mp3", because
						// lastIndexOf takes the last ".com/".
						result = mFile.substring(mFile.lastIndexOf(".com/")
								+ ".com/".length(), mFile.length());
					} else {
						// The uploader returns the string "error" on failure, which is checked
						// next.
						result = UploadUtil.upload2Qiniu(uploadFile, 2);
					}

					if (result.equals("error")) {
						handler.sendEmptyMessage(2);
					} else {
						boolean isOK = submit2Server(result, desc);

						if (!isOK) {

							handler.sendEmptyMessage(1);

						} else {
							data.putExtra("result", "ok");
							// Records the submission locally. The status becomes 1, the duration
							// is read from the URL or from the local file, and a new SubmitedWork
							// is inserted at index 0 so get(0) elsewhere sees it as the newest.
							// recordTime stays null if the file is missing.
							mDetail.setWorkStatus(1);
							Date submitDate = new Date(
									System.currentTimeMillis());
							String recordTime = null;
							try {
								if (mFile.startsWith("http:")) {
									recordTime = MediaUtil
											.getRemoteAudioDuration(mFile);
								} else {
									recordTime = MediaUtil
											.getAudioDuration(new FileInputStream(
													uploadFile));
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
							WorkDetail.SubmitedWork work = mDetail.new SubmitedWork(
									submitDate, uploadFile.getName(), result,
									mFile, recordTime, 1);
							work.setDesc(desc);
							mDetail.getSubmitWorks().add(0, work);
							mDetail.setReadedWork(null);

							// Result code 20 carries result=ok back to the caller before the
							// detail is saved.
							setResult(20, data);
							ManagerFactory.managerFactory().detailMananger()
									.savekywork(mDetail);

							handler.sendEmptyMessage(0);
						}
					}
				};
			}.start();
		}
	}

	/**
	 * Posts a form-encoded body and returns true only if the response is exactly "true"; a null
	 * response gives false. Only content is URL-encoded, and the raw text is used if encoding
	 * fails. Example: content "a b" becomes "content=a+b".
	 */
	private boolean submit2Server(String filePath, String content) {
		AccountManager am = ManagerFactory.managerFactory().accountManager();
		String encodedContent = content;
		try {
			encodedContent = URLEncoder.encode(content, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String requestBody = "userID=" + am.getUserId() + "&classID="
				+ am.getmClassID() + "&homeworkID=" + mDetail.getId()
				+ "&content=" + encodedContent + "&filePath=" + filePath;

		String result = URLConnectionUtil.doPost(
				WebURLConstans.HomeWorkConstsKey.HOMEWORK_SUBMIT, requestBody);
		return result != null && result.equals("true");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_EX:
				Uri uri = intent.getData();

				if (FileUtil.isAudioFile(uri.toString())) {
					mFile = uri.toString().substring("file:///".length(),
							uri.toString().length());
					mFile = Uri.decode(mFile);
					mIsDeleted = true;
					showSubmitedFileLayout(SHOW);
					mHeaderView.setRightButtonText("  提 交  ");

				} else {
					Toast.makeText(this, "请您选择有效的音频文件！！",
							Toast.LENGTH_LONG).show();
				}
			default:
				return;
			}

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the overlay. While the progress layout is visible, back is blocked and
		// a wait toast is shown; otherwise recording and playback stop before the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (mTouMingCeng1.getVisibility() == RelativeLayout.VISIBLE) {
				mTouMingCeng.setVisibility(RelativeLayout.GONE);
				mTouMingCeng1.setVisibility(RelativeLayout.GONE);
				mWorkDescEditText.setFocusableInTouchMode(true);
			}

			if (mMainProgressBarLayout.getVisibility() == RelativeLayout.VISIBLE) {
				Toast.makeText(this, "作业正在提交，请耐心等待...",
						Toast.LENGTH_LONG).show();
				return false;
			}

			stopRecord();
			stopPlay();
		}
		return super.onKeyDown(keyCode, event);
	}

	private class FromPhoneListener implements OnClickListener {

		@Override
		public void onClick(View v) {

			// Opens the explorer at /sdcard with any MIME type; the choice comes back in
			// onActivityResult with REQUEST_EX.
			Intent intent = new Intent(SubmitWorkActivity.this, ExDialog.class);
			intent.putExtra("explorer_title", "文件管理器");
			intent.setDataAndType(Uri.fromFile(new File("/sdcard")), "*/*");
			startActivityForResult(intent, REQUEST_EX);
		}

	}


	/**
	 * A fade-in makes the layout visible when it starts, and a fade-out hides it only when it
	 * ends, so the fade itself can be seen.
	 */
	private class ProgressViewAnimationListener implements Animation.AnimationListener {

		boolean mIsShow;

		ProgressViewAnimationListener(boolean show) {
			mIsShow = show;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (!mIsShow) {
				mMainProgressBar.setVisibility(ProgressBar.INVISIBLE);
				mMainProgressBarLayout
						.setVisibility(RelativeLayout.INVISIBLE);
			}
		}

		@Override
		public void onAnimationStart(Animation animation) {
			if (mIsShow) {
				mMainProgressBar.setVisibility(ProgressBar.VISIBLE);
				mMainProgressBarLayout
						.setVisibility(RelativeLayout.VISIBLE);
			}
		}
	}

	/**
	 * Acts only when the layout is INVISIBLE; a GONE layout is left as it is. clearAnimation first
	 * cancels any fade still running.
	 */
	private void showProgressView(boolean animated) {
		if (animated) {
			mMainProgressBarLayout.clearAnimation();
			if (mMainProgressBarLayout.getVisibility() == RelativeLayout.INVISIBLE) {
				Animation animation = AnimationUtils.loadAnimation(this,
						android.R.anim.fade_in);
				animation
						.setAnimationListener(new ProgressViewAnimationListener(
								SHOW));
				mMainProgressBarLayout.startAnimation(animation);
			}
		} else {
			if (mMainProgressBarLayout.getVisibility() == RelativeLayout.INVISIBLE) {
				mMainProgressBarLayout
						.setVisibility(RelativeLayout.VISIBLE);
			}
		}
	}

	/**
	 * Acts only when the layout is VISIBLE; the animated path leaves it visible until the fade-out
	 * ends.
	 */
	private void hideProgressView(boolean animated) {
		if (animated) {
			mMainProgressBarLayout.clearAnimation();
			if (mMainProgressBarLayout.getVisibility() == RelativeLayout.VISIBLE) {
				Animation animation = AnimationUtils.loadAnimation(this,
						android.R.anim.fade_out);
				animation
						.setAnimationListener(new ProgressViewAnimationListener(
								HIDE));
				mMainProgressBarLayout.startAnimation(animation);
			}
		} else {
			if (mMainProgressBarLayout.getVisibility() == RelativeLayout.VISIBLE) {
				mMainProgressBarLayout
						.setVisibility(RelativeLayout.INVISIBLE);
			}
		}
	}

	/**
	 * Toggles preview playback of mFile with the mPlayImg button and its label. No views are
	 * passed, so startAudioPlaying skips the row callback.
	 */
	class PlayRecordAudioListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (!isPlay) {
				mPlayImg.setBackgroundResource(R.drawable.course_learn_video_pause_normal);
				isPlay = true;
				startAudioPlaying(mFile);
				mCanPlay.setText("点击停止");
			} else {
				mCanPlay.setText("点击可播放");
				mPlayImg.setBackgroundResource(R.drawable.broadcast);
				if (mAudioPlayer != null) {
					if (mAudioPlayer.isPlaying()) {
						mAudioPlayer.stop();
					}
					mAudioPlayer.release();
					mAudioPlayer = null;
				}

				isPlay = false;
			}
		}
	}
}
