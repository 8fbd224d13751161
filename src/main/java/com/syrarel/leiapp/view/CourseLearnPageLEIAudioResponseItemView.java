/*
 * Builds a pronunciation page with a divider and then one expandable row per audio response. In
 * each row the learner can play the lesson audio, a model clip or their own recording, and can
 * record themselves. A recording either goes to the iFlytek evaluator through
 * Recorder.startEvaluate, whose listener turns the XML result into a 0–100 score and per-word
 * detail, or is a plain recording when offline, for type 9, or when the item has no audio.
 * Per-item progress lives in mRecordArray, a JSON array of entries keyed by "index", which is
 * loaded from the activity's study record and written back to both the study and sync records. The
 * outer view owns the one MediaPlayer, the playing mode and the expanded index; every row reads
 * them, and a row is reached as child getIndex() + 1 because child 0 is the divider.
 */
package com.syrarel.leiapp.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.ise.manager.SpeechEvaluatorManager;
import com.iflytek.ise.result.Result;
import com.iflytek.ise.result.entity.Sentence;
import com.iflytek.ise.result.entity.Word;
import com.iflytek.ise.result.xml.XmlResultParser;
import com.syrarel.cordova.listener.Recorder;
import com.syrarel.core.RecorderTimer;
import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.CourseLearnActivity;
import com.syrarel.leiapp.courseparse.LessonLEIAudioResponse;
import com.syrarel.leiapp.courseparse.LessonLEIAudioResponseItem;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.record.table.StudyRecord;
import com.syrarel.leiapp.service.AppService;
import com.syrarel.leiapp.util.ApplicationUtil;
import com.syrarel.leiapp.util.FileUtil;
import com.syrarel.leiapp.util.JNIUtil;
import com.syrarel.leiapp.util.JsonUtil;
import com.syrarel.leiapp.util.LogUtil;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.leiapp.util.ToastUtil;
import com.syrarel.leiapp.util.ViewUtil;
import com.syrarel.leiapp.view.factory.ViewFactory;
import com.syrarel.leiapp.widget.AnimationProgressView;
import com.syrarel.leiapp.widget.MyDialog;
import com.syrarel.leiapp.widget.RemindDialogView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onSectionItemLayout must run before any other method here, because it fills
 * lessonLEIPronunciations, loads mRecordArray and adds the child rows that every later
 * getChildAt(getIndex() + 1) cast depends on.
 */
public class CourseLearnPageLEIAudioResponseItemView extends
		CourseLearnPageItemView {
	/**
	 * There is only one player for the whole page; a non-null value is what isAudioPlaying
	 * reports, so it is nulled on every failure and stop path.
	 */
	private MediaPlayer mAudioPlayer = null;
	/**
	 * Selects which row button and progress bar follow the player: 1 lesson audio, 2 the learner's
	 * recording, 3 lesson audio that then chains into the recording, 4 that chained recording, 5
	 * the model clip, and 0 after a stop or when controllers are shown.
	 */
	private int mAudioPlayerMode;
	private CourseLearnPageLEIAudioResponseItemViewCallback mCallback;
	/**
	 * Index of the expanded row, or -1 when the learner has collapsed every row by tapping the
	 * expanded row's text.
	 */
	private int mPronunciationIndex;
	private ArrayList<LessonLEIAudioResponse> lessonLEIPronunciations;
	/**
	 * Path of the previous recording, kept while a new file is recorded: a successful evaluation
	 * deletes it, and some evaluator errors put it back as the item's record.
	 */
	private String mWaitDelFilePath;
	private RecorderTimer mRecorderTimer;
	/**
	 * Each entry holds index, recordedCount, content, score (-1 while pending), detail (word-score
	 * JSON), type, title, filepath and minutimes; mediaUrl is only read, to build a remote path
	 * when filepath no longer exists locally.
	 */
	private JSONArray mRecordArray;
	/**
	 * Captured when recording starts, so an evaluator result is written to the row that was
	 * recorded even if the expanded row changes meanwhile.
	 */
	private int mRecordIndex;
	/**
	 * Compared with the stored score in setScoreAndFinishCount to choose the row's status
	 * background.
	 */
	private int mScoreLine;//合格线
	/**
	 * Drives the 10 ms progress updates while audio plays; it is cancelled on completion and on
	 * stop.
	 */
	private Timer mPlayingTimer;

	/**
	 * Set when the learner stops while the evaluator is still working and cleared when a result or
	 * error arrives; while set, the microphone and text taps only show the grading toast.
	 */
	private boolean mAutoGrading = false;// 是否在自动评分

	/**
	 * Makes only the first missing-file failure of this view silent, which covers the delayed
	 * auto-play started at layout.
	 */
	private boolean mFirst = true;
	/**
	 * Reset to -1 when recording starts and set from the evaluator's total score in onResult.
	 */
	private int mScore;

	/**
	 * Shared scratch list: setScoreAndFinishCount fills it from the row's stored detail and
	 * getSpannableStringBuilder reads it right away, so it belongs to whichever row was refreshed
	 * last.
	 */
	private ArrayList<Word> arrayListWord = null;

	public CourseLearnPageLEIAudioResponseItemView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}

	public CourseLearnPageLEIAudioResponseItemView(Context context) {
		super(context);
	}

	/**
	 * The host context must be a CourseLearnActivity, or this cast fails.
	 */
	private StudyRecord studyRecord() {
		return ((CourseLearnActivity) mContext).studyRecord();
	}

	private StudyRecord syncRecord() {
		return ((CourseLearnActivity) mContext).syncRecord();
	}

	@Override
	public void onSectionItemLayout() {
		setOrientation(VERTICAL);
		// When the course's pass line differs from the stored value, the new value is saved before
		// the dialog is shown, so the notice appears once per change and not on every layout.
		mScoreLine = mStoreCourse.getScoreLine();
		int scorelineOld = LEIApplication.getInstance()
				.getSharePref("courselearn").getInt("scoreline", 0);
		if(mScoreLine != scorelineOld) {
			LEIApplication.getInstance().getSharePref("courselearn")
					.edit().putInt("scoreline", mScoreLine)
					.commit();
			AlertDialog.Builder builder = ViewFactory.createDialogBuilder(
					mContext, AlertDialog.THEME_HOLO_LIGHT, null, String.format("老师规定每个句子/单词的发音需达到%d分才算完成学习。加油哦，少年！", mScoreLine), -1);
			builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.create().show();
		}
		LessonLEIAudioResponseItem lessonLEIPronunciationItem = (LessonLEIAudioResponseItem) getLessonSectionItem();
		lessonLEIPronunciations = lessonLEIPronunciationItem.getResponses();

		// If the saved record does not parse, mRecordArray stays null, and the lookup methods
		// later create an empty array.
		String record = studyRecord().getRecord();
		if (StringUtil.valid(record)) {
			try {
				mRecordArray = new JSONArray(record);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Row 0 starts expanded, and getIndex() then resolves to 0 for the delayed auto-play
		// below.
		mPronunciationIndex = 0;

		// This divider is child 0, which is why every row lookup adds one to the response index.
		View lineView = new View(mContext);
        lineView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MetrisUtil.dip2Pixel(mContext,2f)));
        lineView.setBackgroundColor(getResources().getColor(R.color.gray_line));
        addView(lineView);

		for (int i = 0; i < lessonLEIPronunciations.size(); i++) {
			LessonLEIAudioResponse resp = lessonLEIPronunciations.get(i);
			// A response with null audio creates a row that hides its play-audio controls and
			// records without evaluation.
			LEIAudioResponseItemView itemView = new LEIAudioResponseItemView(
					mContext, resp.getAudio() == null);
			String text = resp.getText();
			if (StringUtil.valid(resp.getPrototype())) {
				// "?" is masked as "%%"; the prototype is matched as plain text
                text = text.replace("?", "%%");
                String prototype = resp.getPrototype().trim().replace("?", "%%");
                text = text.replaceFirst(Pattern.quote(prototype),
                        Matcher.quoteReplacement("<font color='#555555'><big><big>" + prototype + "</big></big></font><br>"));
                if (text.indexOf("-") != -1 && text.indexOf("<big>") == -1) {
                    text = text.replaceFirst(Pattern.quote(prototype.replace(" ","-")),
                            Matcher.quoteReplacement("<font color='#555555'><big color='black'><big>" + prototype.replace(" ","-") + "</big></big></font><br>"));
                }
			}
			text = text.replace("%%","?");
			// The response must be set before setIndex, because setIndex refreshes the score
			// display, and that display reads mLeiAudioResponse and mContent.
			itemView.setLeiAudioResponse(resp);
			itemView.setIndex(i);
			// Only the row at mPronunciationIndex opens its controllers; every other row gets
			// hideControllers, which is a no-op on a row whose controllers are already gone.
			if (i == mPronunciationIndex) {
				itemView.showControllers();
			} else {
				itemView.hideControllers();
			}
			addView(itemView);
		}
		// After 300 ms, if at least one row exists and the first response has audio, that row
		// plays its lesson audio in mode 1.
		new Handler(){
			public void dispatchMessage(Message msg) {
				if (getChildCount() > 1) {
					if(lessonLEIPronunciations.get(0).getAudio()!=null){
						LEIAudioResponseItemView itemView1 = (LEIAudioResponseItemView) getChildAt(1);
						itemView1.startFirstPlay();
					}
				}
			};

		}.sendEmptyMessageDelayed(0, 300);

	}

	/**
	 * Finds the record entry for mPronunciationIndex. Called with no argument it appends a new
	 * entry {index, recordedCount: 0} when none exists; passing any argument turns it into a
	 * lookup that returns null when the entry is missing.
	 */
	private synchronized JSONObject getCurrentRecordJsonObj(int... needExist) {
		if (mRecordArray != null) {
			JSONObject jObj = null;
			for (int i = 0; i < mRecordArray.length(); i++) {
				try {
					jObj = mRecordArray.getJSONObject(i);
					if (JsonUtil.exists(jObj, "index")
							&& jObj.getInt("index") == mPronunciationIndex) {
						return jObj;
					}
				} catch (Exception e) {
					continue;
				}
			}
		} else {
			mRecordArray = new JSONArray();
		}
		// needExist only matters by its presence; getCurrentRecordJsonObj(1) and
		// getCurrentRecordJsonObj(0) behave the same.
		if (needExist == null || needExist.length <= 0) {
			JSONObject jObj = new JSONObject();
			try {
				// With no row expanded, no entry is created, so callers such as
				// stopAudioRecording(1) return early on null.
				if (mPronunciationIndex == -1) {
					return null;
				}
				jObj.put("index", mPronunciationIndex);
				jObj.put("recordedCount", 0);
				mRecordArray.put(jObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jObj;
		} else {
			return null;
		}
	}

	/**
	 * Same search as above but by an explicit index, and it always creates the entry when it is
	 * absent, so the row display and onResult always get an object to read or write.
	 */
	private JSONObject getRecordJsonObj(int index) {
		if (mRecordArray != null) {
			JSONObject jObj = null;
			for (int i = 0; i < mRecordArray.length(); i++) {
				try {
					jObj = mRecordArray.getJSONObject(i);
					if (JsonUtil.exists(jObj, "index")
							&& jObj.getInt("index") == index) {
						return jObj;
					}
				} catch (Exception e) {
					continue;
				}
			}
		} else {
			mRecordArray = new JSONArray();
		}
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("index", index);
			jObj.put("recordedCount", 0);
			mRecordArray.put(jObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj;
	}

	public void setCourseLearnPageLEIAudioResponseItemViewCallback(
			CourseLearnPageLEIAudioResponseItemViewCallback callback) {
		mCallback = callback;
	}

	/**
	 * Does nothing while a player exists, so the caller must stop the current audio first. HTTP
	 * paths go straight to the player; anything else is opened as a local file and passed by
	 * descriptor.
	 */
	private void startAudioPlaying(String filePath) {
		if (mAudioPlayer == null) {
			mAudioPlayer = new MediaPlayer();
			FileInputStream fis = null;
			try {
				if (filePath.startsWith("http://")) {
					mAudioPlayer.setDataSource(filePath);
				} else {
					fis = new FileInputStream(filePath);
					mAudioPlayer.setDataSource(fis.getFD());
				}
			} catch (FileNotFoundException e) {
				mAudioPlayer.release();
				mAudioPlayer = null;
				// Once mFirst is cleared, later missing files show a toast chosen by mode and
				// download state.
				if (mFirst) {
					mFirst = false;
					return;
				}
				// In mode 2 the missing file is the learner's own recording; in the other modes it
				// is lesson content, reported as corrupt when the lesson counts as downloaded and
				// as not downloaded otherwise.
				if(mAudioPlayerMode == 2){
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.record_file_not_found_remind),
							Toast.LENGTH_LONG).show();
				} else {
					if(mLesson.isDownload()){
						Toast.makeText(
								mContext,
								mContext.getResources().getString(
										R.string.course_resource_error_remind),
								Toast.LENGTH_SHORT).show();

						// For a downloaded lesson the message holds the course title, unit and
						// page (both 1-based) and the missing path, and it goes to recordToUM
						// under LESSON_RESOURCE_ERROR.
						String UMMsg=String.format("%s 第%d单元 第%d页 资源名称:%s",
								 mStoreCourse.getTitle(), mLesson.getIndex() + 1,
								 mLessonSection.getIndex() + 1, filePath);
						LEIApplication.getInstance().recordToUM("LESSON_RESOURCE_ERROR", UMMsg);
					} else {
						Toast.makeText(
								mContext,
								mContext.getResources().getString(
										R.string.no_resource_remind),
								Toast.LENGTH_LONG).show();
					}
				}
				e.printStackTrace();
				return;
			} catch (IllegalArgumentException e) {
				mAudioPlayer.release();
				mAudioPlayer = null;
				e.printStackTrace();
				return;
			} catch (IllegalStateException e) {
				mAudioPlayer.release();
				mAudioPlayer = null;
				e.printStackTrace();
				return;
			} catch (IOException e) {
				mAudioPlayer.release();
				mAudioPlayer = null;
				e.printStackTrace();
				return;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			// The source was set without an exception, so preparation runs asynchronously and the
			// listeners below handle start and completion.
			if (mAudioPlayer != null) {
				mAudioPlayer.prepareAsync();
				mAudioPlayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								// Any earlier progress timer is cancelled before the new one is
								// created, so only one timer polls the player.
								mAudioPlayer.start();
								if (mPlayingTimer != null) {
									mPlayingTimer.cancel();
									mPlayingTimer = null;
								}
								mPlayingTimer = new Timer();
								// Every 10 ms, while the player is playing, the active row moves
								// the bar chosen by mAudioPlayerMode to the current position.
								mPlayingTimer.schedule(new TimerTask() {
									@Override
									public void run() {
										try {
											if (mAudioPlayer != null) {
												if (mAudioPlayer.isPlaying()) {
													((LEIAudioResponseItemView) getChildAt(getIndex() + 1))
															.onPlaying();
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}, 0, 10);
								if (mCallback != null) {
									mCallback
											.onCourseLearnPageLEIAudioResponseItemViewPlayStarted(CourseLearnPageLEIAudioResponseItemView.this);
								}
								((LEIAudioResponseItemView) getChildAt(getIndex() + 1))
										.onPrepared();
							}
						});
				mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (mPlayingTimer != null) {
							mPlayingTimer.cancel();
							mPlayingTimer = null;
						}
						// Mode 3 is the compare-playback chain: when the lesson audio ends, the
						// learner's recording plays next in mode 4.
						if(mAudioPlayerMode == 3){
							stopAudioPlaying();
							LessonLEIAudioResponseItem lessonLEIPronunciationItem = (LessonLEIAudioResponseItem) getLessonSectionItem();
							ArrayList<LessonLEIAudioResponse> lessonLEIPronunciations = lessonLEIPronunciationItem
									.getResponses();
							LessonLEIAudioResponse lessonLEIPronunciation = lessonLEIPronunciations
									.get(getIndex());
							// The mode is set after stopAudioPlaying, because that call resets it
							// to 0.
							mAudioPlayerMode = 4;
							
							//播放录音部分
							String recordPath = lessonLEIPronunciation.getRecord();
							// The lesson's own record path is preferred. Otherwise the stored
							// filepath is used, and if that file is gone, the remote domain plus
							// the stored mediaUrl.
							JSONObject jObj = getCurrentRecordJsonObj(1);
							if (jObj != null && !StringUtil.valid(recordPath)) {
								recordPath =  JsonUtil.getString(jObj, "filepath");
								if(!FileUtil.existFile(recordPath)){
									recordPath = JNIUtil.getQiNiuDomain()+ JsonUtil.getString(jObj, "mediaUrl");
								}
							}
							
							startAudioPlaying(recordPath);
						}else{
							((LEIAudioResponseItemView) getChildAt(getIndex() + 1))
							.itemStopAudioPlaying();
						}
						((LEIAudioResponseItemView) getChildAt(getIndex() + 1))
								.checkControlStatus();

					}
				});
			}
		}
	}

	/**
	 * The player is released and nulled before the row's itemStopAudioPlaying is called; that
	 * method calls back into this one, and the null player ends the recursion.
	 */
	public void stopAudioPlaying() {
		if (mAudioPlayer != null) {
			if (mPlayingTimer != null) {
				mPlayingTimer.cancel();
				mPlayingTimer = null;
			}
			if (mAudioPlayer.isPlaying()) {
				mAudioPlayer.stop();
				mAudioPlayer.reset();
			}
			mAudioPlayer.release();
			mAudioPlayer = null;
			if (mCallback != null) {
				mCallback
						.onCourseLearnPageLEIAudioResponseItemViewPlayFinished(this);
			}
			((LEIAudioResponseItemView) getChildAt(getIndex() + 1))
					.itemStopAudioPlaying();
			((LEIAudioResponseItemView) getChildAt(getIndex() + 1))
					.checkControlStatus();

			// Resetting the mode here means a mode-3 completion must set mode 4 again after
			// calling this.
			mAudioPlayerMode = 0;
		}
	}

	/**
	 * Reports only whether a player object exists, including the time while it is still preparing.
	 */
	public boolean isAudioPlaying() {
		return mAudioPlayer != null;
	}

	@SuppressLint("SimpleDateFormat")
	public void startAudioRecording() {
		// -1 marks no evaluator score yet for this attempt.
		mScore = -1;

		mCallback.onCourseLearnPageLEIAudioResponseItemViewRecordStarted(this);

		if (!Recorder.instance().isRecording()) {

			// Ties this attempt to the expanded row.
			mRecordIndex = mPronunciationIndex;

			LessonLEIAudioResponseItem lessonLEIPronunciationItem = (LessonLEIAudioResponseItem) getLessonSectionItem();
			ArrayList<LessonLEIAudioResponse> lessonLEIPronunciations = lessonLEIPronunciationItem
					.getResponses();
			final LessonLEIAudioResponse lessonLEIPronunciation = lessonLEIPronunciations
					.get(getIndex());

			// The current record path is saved as the previous file before a new name is assigned.
			String filePath = lessonLEIPronunciation.getRecord();

			mWaitDelFilePath = filePath;

			// Recordings go to course_record under the app's space directory, and the folder is
			// created on demand.
			File recordDir = new File(String.format("%s/course_record",
					ApplicationUtil.getSpaceDirectory(mContext)));

			if (!recordDir.exists()) {
				recordDir.mkdir();
			}

			// The file name joins a 14-digit yyyyMMddHHmmss timestamp and the account's user id,
			// so each attempt gets a new file.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
			String timestamp = formatter.format(curDate);
			filePath = String.format("%s/course_record/course_record_%s_%s.mp3", ApplicationUtil.getSpaceDirectory(mContext), timestamp,
					ManagerFactory.managerFactory().accountManager().getUserId());
			lessonLEIPronunciation.setRecord(filePath);

			// Type 0 is evaluated as a word and any other type as a sentence.
			String category = "read_word";//单词
			String evaText = lessonLEIPronunciation.getPrototype();
			// Without a prototype the full text is evaluated, and every character outside a–z,
			// A–Z, '+' and '|' becomes a space; "Hi, Tom!" becomes "Hi  Tom ".
			Pattern p = Pattern.compile("[^a-z+|A-Z]");
			if(!StringUtil.valid(evaText)){
				evaText = lessonLEIPronunciation.getText();
				evaText = p.matcher(evaText).replaceAll(" ");
			}
			if (lessonLEIPronunciation.getType() != 0) {
				category = "read_sentence";
			}
			// The recorder timer is started for this view; stopRecord below acts as a click on the
			// row's record button.
			mRecorderTimer = new RecorderTimer(this, "stopRecord", null, null);
			mRecorderTimer.start();

			// 无网络、类型 9 或没有原音时只录音不评分
			if(LEIApplication.getInstance().checkNetworkInfo()==-1
					|| lessonLEIPronunciation.getType() == 9 || lessonLEIPronunciation.getAudio() == null){

				// Plain recording without a score: message 5 carries the volume level in arg1, and
				// message 2 means recording ended.
				Recorder.instance().startRecordAndPermisstionDetect(lessonLEIPronunciation.getRecord(),
						new Handler() {
							@Override
							public void handleMessage(Message msg) {
								switch (msg.what) {
									// The level moves the recording bar of the active row.
									case 5:// 音量
										int level = msg.arg1;
										((LEIAudioResponseItemView) getChildAt(getIndex() + 1))
												.setVolumeSize(level);
										break;
									// Ending goes through the expanded row with finished = 1,
									// which stores the attempt and keeps the score already in the
									// entry.
									case 2:// 录音结束
										mAutoGrading = false;
										View exView = getExpandView();
										if (exView != null) {
											if (exView instanceof LEIAudioResponseItemView) {
												((LEIAudioResponseItemView) exView)
														.itemStopAudioRecording(1);
											}
										}

										Recorder.instance().stopEvaluate();
										((LEIAudioResponseItemView) getChildAt(getIndex() + 1))
												.setVolumeSize(0);
										((LEIAudioResponseItemView) getChildAt(getIndex() + 1))
												.checkControlStatus();
										mCallback
												.onCourseLearnPageLEIAudioResponseItemViewPlayFinished(CourseLearnPageLEIAudioResponseItemView.this);
										break;
								}
							}
						}
				);
			}else{
				// Sends an analytics event through AppService before the evaluator starts.
				AppService.mob(new Intent(mContext, AppService.class)
						.setAction("ACTION_MobclickAgent").putExtra("action",
								"SpeechEvaluator"));
				// The recorder writes the audio to the new file, and the evaluator gets a fixed
				// PCM path under external storage together with the text, the category and
				// mEvaluatorListener.
				Recorder.instance().outputFile = filePath;
				Recorder.instance().startEvaluate(category, Environment.getExternalStorageDirectory().getAbsolutePath() + "/.lei/ise.pcm", evaText, mEvaluatorListener);

			}

			if (mCallback != null) {
				mCallback
						.onCourseLearnPageLEIAudioResponseItemViewRecordStarted(this);
			}
		}
	}

	/**
	 * Falls back from the expanded index to the recorded index, then to 0. For example, with
	 * mPronunciationIndex -1 and mRecordIndex 2 it returns 2; with both -1 it returns 0.
	 */
	private int getIndex() {
		return mPronunciationIndex == -1 ? (mRecordIndex != -1 ? mRecordIndex
				: 0) : (mPronunciationIndex != -1 ? mPronunciationIndex : 0);
	}

	/**
	 * Acts as the user pressing the record button on the active row, which stops the recording or
	 * the evaluation.
	 */
	public void stopRecord() {
		((LEIAudioResponseItemView) getChildAt(getIndex() + 1))
				.recordButtonClick();
	}

	/**
	 * The finished flag picks the path. While the recorder is still recording, the attempt is
	 * saved with a pending score; with 1 the score already stored is kept; with 0 the controllers
	 * only reappear. Every value except 10 also notifies the expanded row.
	 */
	public void stopAudioRecording(int... finished) {
		if (mRecorderTimer != null) {
			mRecorderTimer.cancel();
			mRecorderTimer = null;
		}

		// This branch counts the attempt while the recorder still reports recording.
		if (Recorder.instance().isRecording()) {
			LessonLEIAudioResponseItem lessonLEIPronunciationItem = (LessonLEIAudioResponseItem) getLessonSectionItem();
			ArrayList<LessonLEIAudioResponse> lessonLEIPronunciations = lessonLEIPronunciationItem
					.getResponses();
			LessonLEIAudioResponse lessonLEIPronunciation = lessonLEIPronunciations
					.get(getIndex());

			try {
				JSONObject jObj = getCurrentRecordJsonObj();
				jObj.put("content", lessonLEIPronunciation.getText() == null ? ""
						: lessonLEIPronunciation.getText());
				String title = lessonLEIPronunciation.getPrototype();
				// Items without evaluation (type 9 or no audio) score 100 at once; every other
				// item gets -1 until onResult writes the real score.
				if (lessonLEIPronunciation.getType() == 9 || lessonLEIPronunciation.getAudio() == null) {
					jObj.put("score", 100);
				} else {
					jObj.put(
							"score",
							lessonLEIPronunciation.getType() == 9 ? 100 : -1);
					jObj.put("detail", JsonUtil.getString(jObj, "detail"));
				}
				jObj.put("type", lessonLEIPronunciation.getType());
				if (title == null) {
					title = lessonLEIPronunciation.getText();
				}
				jObj.put("title", title);
				// recordedCount grows by one per stored attempt, and minutimes copies the
				// section's required count for the sync record.
				jObj.put("recordedCount", jObj.getInt("recordedCount") + 1);
				jObj.put("filepath", lessonLEIPronunciation.getRecord());
				jObj.put("minutimes", mLessonSection
						.getRecordCount());
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			// Both the study record and the sync record receive the same serialized array after
			// every stored attempt.
			studyRecord().setRecord(mRecordArray.toString());
			syncRecord().setRecord(studyRecord().getRecord());
			Recorder.instance().stopEvaluate();
			((LEIAudioResponseItemView) getChildAt(getIndex() + 1))
					.showControllers();
		} else if (finished != null && finished.length > 0
				&& finished[0] == 1l) {
			// finished = 1 comes from the evaluator result and the plain-recording end messages,
			// after onResult has already put score and detail into the entry.
			LessonLEIAudioResponseItem lessonLEIPronunciationItem = (LessonLEIAudioResponseItem) getLessonSectionItem();
			ArrayList<LessonLEIAudioResponse> lessonLEIPronunciations = lessonLEIPronunciationItem
					.getResponses();
			LessonLEIAudioResponse lessonLEIPronunciation = lessonLEIPronunciations
					.get(getIndex());

			try {
				JSONObject jObj = getCurrentRecordJsonObj();
				// With no row expanded there is no entry to update, so the attempt is not counted.
				if (jObj == null) {
					return;
				}

				jObj.put("content", lessonLEIPronunciation.getText() == null ? ""
						: lessonLEIPronunciation.getText());
				String title = lessonLEIPronunciation.getPrototype();
				if (lessonLEIPronunciation.getType() == 9 || lessonLEIPronunciation.getAudio() == null) {
					jObj.put("score", 100);
				} else {
					// The score is re-put from its own value, so the number onResult wrote stays
					// unchanged.
					jObj.put("score", JsonUtil.getInt(jObj, "score"));
					jObj.put("detail", JsonUtil.getString(jObj, "detail"));
				}

				jObj.put("type", lessonLEIPronunciation.getType());
				if (title == null) {
					title = lessonLEIPronunciation.getText();
				}
				jObj.put("title", title);
				jObj.put("recordedCount", jObj.getInt("recordedCount") + 1);
				jObj.put("filepath", lessonLEIPronunciation.getRecord());
				jObj.put("minutimes", mLessonSection
						.getRecordCount());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			studyRecord().setRecord(mRecordArray.toString());
			syncRecord().setRecord(studyRecord().getRecord());
			((LEIAudioResponseItemView) getChildAt(getIndex() + 1))
					.showControllers();
		} else if (finished != null && finished.length > 0
				&& finished[0] == 0l) {
			((LEIAudioResponseItemView) getChildAt(getIndex() + 1))
					.showControllers();
		}

		View exView = getExpandView();
		// The expanded row is then told to stop with 10, and in this method 10 matches no branch
		// and skips this notify, which ends the loop between the two methods.
		if (finished != null && finished.length > 0 && finished[0] != 10l) {
			if (exView != null) {
				if (exView instanceof LEIAudioResponseItemView) {
					((LEIAudioResponseItemView) exView)
							.itemStopAudioRecording(10);
				}
			}
		}
	}

	/**
	 * Recording state is read from the shared Recorder singleton, not from this view.
	 */
	public synchronized boolean isAudioRecording() {
		return  Recorder.instance().isRecording();
	}

	/**
	 * Returns early when the state already matches, so the 200 ms fade-in only plays on a real
	 * change.
	 */
	private void setButtonEnabled(View button, boolean enabled) {
		if (button.isEnabled() == enabled)
			return;

		Animation alpha = AnimationUtils.loadAnimation(mContext,
				android.R.anim.fade_in);
		alpha.setDuration(200);

		button.setEnabled(enabled);
		button.clearAnimation();
		button.startAnimation(alpha);
	}

	public void adjustDirectionViewHeight(int totalHeight) {
	}

	/**
	 * One response row. It holds its own widgets but works on the outer view's player, mode,
	 * record array and expanded index.
	 */
	class LEIAudioResponseItemView extends LinearLayout {
		/**
		 * When true, the row hides lesson-audio controls, and the record button skips the network
		 * prompt.
		 */
		boolean itemHaveNoAudio;
		/**
		 * Position of this response in the list, and one less than its child position.
		 */
		public int index;

		private View mRootView;
		private LinearLayout mControllerLayout;
		private TextView mContentTextView;
		private ImageView mVoiceIconImageView;
		private ImageView mMicrophoneIconImageView;
		private ImageView mPlayIconImageView;
		private ImageView mDialogIconImageView;
		private AnimationProgressView mProgressViewPlay;
		private AnimationProgressView mProgressViewRecord;
		private AnimationProgressView mProgressViewPlayRecord;
		private AnimationProgressView mProgressViewPlayModel;
		private ImageView mRecordFinishImageView;
		private TextView mScoreTextView;
		private TextView mFinishedCountTextView;
		private LinearLayout mRecordStatusBackground;

		private LessonLEIAudioResponse mLeiAudioResponse;
		private String mContent;

		/**
		 * Inflates the row layout into this view and wires every click handler.
		 */
		public LEIAudioResponseItemView(Context context, boolean haveNoAudio) {
			super(context);

			itemHaveNoAudio = haveNoAudio;

			mRootView = ViewUtil.inflate(context, this,
					R.layout.leiaudioresponseitem);
			findView();
		}

		/**
		 * Setting the index also redraws the score, the count and the coloured text from the
		 * stored record.
		 */
		public void setIndex(int index) {
			this.index = index;
			setScoreAndFinishCount();
		}

		/**
		 * Only VISIBLE counts as expanded; during the show animation the layout is INVISIBLE, so
		 * getExpandView skips the row until the animation ends.
		 */
		public boolean isExpand() {
			return mControllerLayout.getVisibility() == View.VISIBLE;
		}

		public void findView() {
			mControllerLayout = (LinearLayout) findViewById(R.id.controllers);
			mContentTextView = (TextView) findViewById(R.id.record_content);
			mVoiceIconImageView = (ImageView) findViewById(R.id.course_learn_pronunciation_play_image);
			mMicrophoneIconImageView = (ImageView) findViewById(R.id.course_learn_pronunciation_start_record_image);
			mPlayIconImageView = (ImageView) findViewById(R.id.course_learn_pronunciation_play_dialog_image);
			mDialogIconImageView = (ImageView) findViewById(R.id.course_learn_pronunciation_play_model_image);
			mProgressViewPlay = (AnimationProgressView) findViewById(R.id.animation_progress_play);
			mProgressViewRecord = (AnimationProgressView) findViewById(R.id.animation_progress_record);
			mProgressViewPlayRecord = (AnimationProgressView) findViewById(R.id.animation_progress_play_record);
			mProgressViewPlayModel = (AnimationProgressView) findViewById(R.id.animation_progress_play_model);
			mRecordFinishImageView = (ImageView) findViewById(R.id.record_status_imageview);
			mRecordFinishImageView.setVisibility(View.GONE);
			mScoreTextView = (TextView) findViewById(R.id.record_score_textview);
			mFinishedCountTextView = (TextView) findViewById(R.id.finish_count_textview);
			mRecordStatusBackground = (LinearLayout) findViewById(R.id.record_status_background);
			// The model button plays the response's model clip in mode 5, or it shows the
			// empty-record toast when there is no model path.
			mDialogIconImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (isAudioPlaying()) {
						itemStopAudioPlaying();
					} else {
						LessonLEIAudioResponseItem lessonLEIPronunciationItem = (LessonLEIAudioResponseItem) getLessonSectionItem();
						ArrayList<LessonLEIAudioResponse> lessonLEIPronunciations = lessonLEIPronunciationItem
								.getResponses();
						LessonLEIAudioResponse lessonLEIPronunciation = lessonLEIPronunciations
								.get(getIndex());
						if (lessonLEIPronunciation.getModel() == null
								|| lessonLEIPronunciation.getModel().length() <= 0) {
							Toast.makeText(mContext,
									R.string.course_learn_page_lei_empty_record,
									Toast.LENGTH_SHORT).show();
						} else {
							mAudioPlayerMode = 5;
							startAudioPlaying(lessonLEIPronunciation.getModel());
						}

					}

					checkControlStatus();
				}
			});
			// The voice button toggles playback of the lesson audio in mode 1, and with any audio
			// playing it stops it.
			mVoiceIconImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (isAudioPlaying()) {
						itemStopAudioPlaying();
					} else {
						mAudioPlayerMode = 1;
						LessonLEIAudioResponse lessonLEIPronunciation = lessonLEIPronunciations
								.get(getIndex());
						startAudioPlaying(lessonLEIPronunciation.getAudio());
					}
					checkControlStatus();
				}
			});

			// The microphone button runs the same state machine as recordButtonClick, but it tells
			// grading apart from recording through mAutoGrading.
			mMicrophoneIconImageView
					.setOnClickListener(new OnClickListener() {

						@TargetApi(11)
						@Override
						public void onClick(View view) {

							// While grading, a tap only stops a live evaluation and shows the
							// grading toast.
							if (mAutoGrading) {
								if (Recorder.instance().isEvaluating) {
									Recorder.instance().stopEvaluate();
								}
								Toast.makeText(mContext, "正在评分。。。", Toast.LENGTH_SHORT)
										.show();

							} else if (isAudioRecording()) {
								// Stopping while the evaluator is active sets mAutoGrading, so
								// later taps show the grading toast until onResult or onError
								// clears it.
								if (mRecorderTimer != null) {
									mRecorderTimer.setRun(false);
								}
								mMicrophoneIconImageView.setSelected(false);
								if (Recorder.instance().isEvaluating) {
									mAutoGrading = true;
								}
								SpeechEvaluatorManager.stopEvaluating();
								Recorder.instance().stopEvaluate();

								LogUtil.err("===================="+ Recorder.instance().isEvaluating);
							}else if(itemHaveNoAudio){
								mMicrophoneIconImageView.setSelected(true);
								startAudioRecording();
								checkControlStatus();
							} else if(LEIApplication.getInstance().checkNetworkInfo()==-1) {
								LEIApplication.getInstance()
										.getSharePref(getClass().getSimpleName()).edit()
										.putInt("remind", 1)
										.commit();
								AlertDialog.Builder dialog = ViewFactory
										.createDialogBuilder(
												mContext,
												AlertDialog.THEME_HOLO_LIGHT,
												"友情提醒",
												"录音自动评分功能需要在有网络连接的情况下才能使用，请打开网络",
												R.drawable.umeng_update_wifi_disable);
								dialog.setNegativeButton(R.string.dialog_ok,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog,
																int which) {
												mMicrophoneIconImageView.setSelected(true);
												startAudioRecording();
												checkControlStatus();
											}
										}).create().show();
							}else {
								mMicrophoneIconImageView.setSelected(true);
								startAudioRecording();
								checkControlStatus();
							}
						}
					});

			// The play button plays the learner's recording, or the lesson audio followed by that
			// recording, depending on the response's playback setting.
			mPlayIconImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (isAudioPlaying()) {
						itemStopAudioPlaying();
					} else {
						LessonLEIAudioResponseItem lessonLEIPronunciationItem = (LessonLEIAudioResponseItem) getLessonSectionItem();
						ArrayList<LessonLEIAudioResponse> lessonLEIPronunciations = lessonLEIPronunciationItem
								.getResponses();
						LessonLEIAudioResponse lessonLEIPronunciation = lessonLEIPronunciations
								.get(getIndex());
						// The playback value decides the branch: "student", or "both" when the row
						// has no audio, plays only the recording.
						String recordPath = lessonLEIPronunciation.getPlayback();

						String recordString =  null;
						// A stored recording is located the same way as in the completion handler:
						// the local filepath first, then the remote domain plus mediaUrl.
						JSONObject jObj = getCurrentRecordJsonObj(1);

						if (jObj != null && !StringUtil.valid(recordString)) {
							recordString = JsonUtil.getString(jObj, "filepath");
							if(!FileUtil.existFile(recordString)){
								recordString = JNIUtil.getQiNiuDomain()+ JsonUtil.getString(jObj, "mediaUrl");
							}
						}

						// Only-recording path, mode 2, preferring the in-memory record path over
						// the stored one.
						if ((recordPath != null && recordPath.equals("student"))
									|| (recordPath != null
									&& recordPath.equals("both") 
									&& itemHaveNoAudio)) {

							if (lessonLEIPronunciation.getRecord() != null
									&& lessonLEIPronunciation.getRecord()
											.length() > 0) {
								mAudioPlayerMode = 2;
								startAudioPlaying(lessonLEIPronunciation
										.getRecord());
							} else if(recordString != null && !recordString.equals("")){
								mAudioPlayerMode = 2;
								startAudioPlaying(recordString);
							}
							else {
								Toast.makeText(
										mContext,
										R.string.course_learn_page_lei_empty_record,
										Toast.LENGTH_SHORT).show();
							}
						} else {
								// Otherwise mode 3 plays the lesson audio first when any recording
								// exists, and the completion handler then plays the recording.
								if (lessonLEIPronunciation.getRecord() != null
										&& lessonLEIPronunciation.getRecord()
												.length() > 0) {
									mAudioPlayerMode = 3;
									startAudioPlaying(lessonLEIPronunciation
											.getAudio());
								} else if(recordString != null && !recordString.equals("")){
									mAudioPlayerMode = 3;
									startAudioPlaying(lessonLEIPronunciation.getAudio());
								}else {
									Toast.makeText(
											mContext,
											R.string.course_learn_page_lei_empty_record,
											Toast.LENGTH_SHORT).show();
								}
						}
					}

					checkControlStatus();
				}
			});

			// Tapping the text switches the expanded row: tapping the open row collapses it and
			// sets -1, and tapping another row collapses the current one and opens the tapped one.
			mContentTextView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mAutoGrading || Recorder.instance().isEvaluating) {
						Toast.makeText(mContext, "正在评分。。。", Toast.LENGTH_SHORT)
								.show();
					} else {
						if (!Recorder.instance().isEvaluating) {
							// resetView runs before the index changes, so it hides the row that
							// was open.
							if (mPronunciationIndex == index) {
								resetView();
								mPronunciationIndex = -1;
							} else {
								resetView();
								mPronunciationIndex = index;
								showControllers();
							}
						}
					}
				}
			});
		}

		/**
		 * Lets the evaluator error handler show the button as active when it falls back to plain
		 * recording.
		 */
		public void setMicrophoneIconImageView() {//由外部控制控件
			mMicrophoneIconImageView.setSelected(true);
		}

		/**
		 * Called by stopRecord and in the same ways as the microphone click. With recording or an
		 * evaluation active it stops: an evaluation is ended through both evaluator APIs, and a
		 * plain recording through itemStopAudioRecording.
		 */
		public void recordButtonClick(){
			if (isAudioRecording() ||  SpeechEvaluatorManager.isEvaluating() || Recorder.instance().isEvaluating) {
				mMicrophoneIconImageView.setSelected(false);
				if ( SpeechEvaluatorManager.isEvaluating() || Recorder.instance().isEvaluating) {
					SpeechEvaluatorManager.stopEvaluating();
					Recorder.instance().stopEvaluate();
				}else{
					itemStopAudioRecording();
				}
			}else if(itemHaveNoAudio){
				mMicrophoneIconImageView.setSelected(true);
				startAudioRecording();
				checkControlStatus();
			} else if(LEIApplication.getInstance().checkNetworkInfo()==-1) {
					LEIApplication.getInstance()
							.getSharePref(getClass().getSimpleName()).edit()
							.putInt("remind", 1)
							.commit();
					AlertDialog.Builder dialog = ViewFactory
							.createDialogBuilder(
									mContext,
									AlertDialog.THEME_HOLO_LIGHT,
									"友情提醒",
									"录音自动评分功能需要在有网络连接的情况下才能使用。请打开网络连接。",
									R.drawable.umeng_update_wifi_disable);
					dialog.setNegativeButton(R.string.dialog_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									mMicrophoneIconImageView.setSelected(true);
									startAudioRecording();
									checkControlStatus();
								}
							}).create().show();
			}else{
				mMicrophoneIconImageView.setSelected(true);
				startAudioRecording();
				checkControlStatus();
			}
		}

		/**
		 * Auto-play at layout, in mode 1 for the item chosen by getIndex.
		 */
		public void startFirstPlay() {
			mAudioPlayerMode = 1;
			LessonLEIAudioResponse lessonLEIPronunciation = lessonLEIPronunciations
					.get(getIndex());
			startAudioPlaying(lessonLEIPronunciation
					.getAudio());
			checkControlStatus();
		}

		/**
		 * Reads this row's entry (created if missing) and updates the score, the count, the status
		 * background, the tick and, for scored words, the coloured text.
		 */
		private void setScoreAndFinishCount() {
			JSONObject jObj = getRecordJsonObj(index);

			int score = JsonUtil.getInt(jObj, "score");
			// A pending score of -1 is shown as 0.
			if (score == -1) {
				score = 0;
			}
			int count = JsonUtil.getInt(jObj, "recordedCount");

			String stringDetail = JsonUtil.getString(jObj, "detail");

			try {
				arrayListWord = null;

				if (!TextUtils.isEmpty(stringDetail)) {
					arrayListWord = jsonToWords(stringDetail);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The status badge appears only after at least one attempt.
			if (count == 0) {
				mRecordStatusBackground.setVisibility(View.GONE);

			} else {
				mRecordStatusBackground.setVisibility(View.VISIBLE);
				mScoreTextView.setText((score == -1 ? 0 : score) + "");
			}

			mFinishedCountTextView
					.setText(String.format("%d/%d", count,
							mLessonSection
									.getRecordCount()));

			if (score >= mScoreLine
					&& count >= mLessonSection.getRecordCount()) {
				mRecordStatusBackground
						.setBackgroundResource(R.drawable.shape_record_finished_background);
			} else if (score >= mScoreLine
					&& count <= mLessonSection.getRecordCount()) {
				mRecordStatusBackground
						.setBackgroundResource(R.drawable.shape_record_progress);
			} else {
				mRecordStatusBackground
						.setBackgroundResource(R.drawable.shape_record_unfinish);
			}

			if (count >= mLessonSection.getRecordCount()) {
				mRecordFinishImageView.setVisibility(View.VISIBLE);
			} else {
				mRecordFinishImageView.setVisibility(View.GONE);
			}

			// A required count of 0 hides both the count text and the tick.
			if (mLessonSection.getRecordCount() == 0) {
				mFinishedCountTextView.setText("");
				mRecordFinishImageView.setVisibility(View.GONE);
			}

			// Word colouring applies only to types 1 and 2 without "both" playback and only when
			// stored detail exists.
			if (arrayListWord != null
					&& (mLeiAudioResponse.getType() == 1 || mLeiAudioResponse
							.getType() == 2)
					&& !"both".equals(mLeiAudioResponse.getPlayback())) {
				mContentTextView.setText(getSpannableStringBuilder());
			}

		}

		/**
		 * The prototype gets red 20sp. Then each scored word is searched in order in the
		 * lower-cased content, and each search starts where the previous match ended.
		 */
		public SpannableStringBuilder getSpannableStringBuilder() {
			// The start offset is found in the trimmed content but used on the full string, and a
			// later search starts from it.
			int i = mContent.trim().indexOf(
					mLeiAudioResponse.getPrototype().trim());
			String s = mContent.toLowerCase();

			SpannableStringBuilder builder = new SpannableStringBuilder(
					mContent);
			int startRang = s.indexOf(mLeiAudioResponse.getPrototype()
					.toLowerCase(), i);
			int endRang = startRang
					+ mLeiAudioResponse.getPrototype().length();

			ColorStateList c = ColorStateList.valueOf(Color.RED);

			try {
				builder.setSpan(
						new TextAppearanceSpan(null, 0,
								MetrisUtil.sp2ToPixel(mContext, 20), c, null),
						startRang, endRang, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			} catch (Exception e) {

				LogUtil.err("startRang" + startRang + "endRang" + endRang);
			}

			// Each word searched from cursor i; a word not found leaves the cursor unchanged, so
			// the next word is searched from the same place.
			for (int j = 0; j < arrayListWord.size(); j++) {
				Word word = arrayListWord.get(j);

				String content = word.content;
				float totalScore = word.total_score;

				// An unmatched word gives -1, so its span call throws and only the catch logs it.
				int startRang1 = s.indexOf(content.toLowerCase(), i);
				int endRang1 = startRang1 + content.length();

				i = startRang1 == -1 ? i : endRang1;

				int wordColor = Color.GRAY;

				// Scores below 3 turn red, above 3 green, and exactly 3 or unmatched stays gray;
				// for example 2.5 is red and 4.1 green.
				if (totalScore < 3 && startRang1 != -1) {
					wordColor = Color.RED;
				} else if (totalScore > 3 && startRang1 != -1) {
					wordColor = Color.GREEN;
				}

				ColorStateList wordColorList = ColorStateList.valueOf(wordColor);
				try {
					builder.setSpan(
							new TextAppearanceSpan(null, 0, MetrisUtil
									.sp2ToPixel(mContext, 20), wordColorList, null),
							startRang1, endRang1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				} catch (Exception e) {
					LogUtil.err(builder.toString() + "start" + startRang1
							+ "end" + endRang1);
				}
			}

			return builder;
		}

		/**
		 * Clears all three play bars and deselects the button of the current mode before the outer
		 * stop resets that mode.
		 */
		public void itemStopAudioPlaying() {
			mProgressViewPlay.setProgress(0);
			mProgressViewPlayRecord.setProgress(0);
			mProgressViewPlayModel.setProgress(0);
			if (mAudioPlayerMode == 1) {
				mVoiceIconImageView.setSelected(false);
			} else if (mAudioPlayerMode == 2) {
				mPlayIconImageView.setSelected(false);
			} else if (mAudioPlayerMode == 3 || mAudioPlayerMode == 4) {
				mPlayIconImageView.setSelected(false);
			} else if (mAudioPlayerMode == 5) {
				mDialogIconImageView.setSelected(false);
			}
			stopAudioPlaying();
		}

		/**
		 * The notify value passes straight to stopAudioRecording; afterwards the row redraws its
		 * score and count and refreshes its buttons.
		 */
		public void itemStopAudioRecording(int... notify) {
			mMicrophoneIconImageView.setSelected(false);
			mProgressViewRecord.setProgress(0);
			stopAudioRecording(notify);
			setScoreAndFinishCount();
			checkControlStatus();
		}

		/**
		 * Negative levels are clamped to 0.
		 */
		public void setVolumeSize(int volumeSize) {
			volumeSize = volumeSize < 0 ? 0 : volumeSize;
			mProgressViewRecord.setProgress(volumeSize);
		}

		/**
		 * Expanding sets a grey background, resets the mode, and shows the model button only when
		 * a model path exists.
		 */
		public void showControllers() {
			mRootView.setBackgroundColor(Color.rgb(243, 243, 243));
			mAudioPlayerMode = 0;
			LessonLEIAudioResponse lessonLEIPronunciation = lessonLEIPronunciations
					.get(index);
			String modelUrl = lessonLEIPronunciation.getModel();
			if (modelUrl != null && modelUrl.length() > 0) {
				mDialogIconImageView.setVisibility(View.VISIBLE);
				mDialogIconImageView.setEnabled(true);
			} else {
				mDialogIconImageView.setVisibility(View.GONE);
				mDialogIconImageView.setEnabled(false);
			}
			checkControlStatus();
			// The layout stays INVISIBLE during the slide-in and becomes VISIBLE when the
			// animation ends, which is when isExpand becomes true.
			if (mControllerLayout.getVisibility() != View.VISIBLE) {
				mControllerLayout.setVisibility(View.INVISIBLE);
				Animation pushTopIn = AnimationUtils.loadAnimation(mContext,
						R.anim.push_top_in2);
				pushTopIn
						.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								mControllerLayout
										.setVisibility(View.VISIBLE);
							}
						});

				mControllerLayout
						.startAnimation(pushTopIn);
			}

			if (itemHaveNoAudio) {
				mProgressViewPlay.setVisibility(View.GONE);
				mVoiceIconImageView.setVisibility(View.GONE);
			}
		}

		/**
		 * The player position goes to the bar of the current mode; a failed read leaves it at 0.
		 */
		public void onPlaying() {
			int position = 0;
			try {
				position = mAudioPlayer.getCurrentPosition();
			} catch (Exception e) {
			}
			if (mAudioPlayerMode == 1) {
				mProgressViewPlay.setProgress(position);
			} else if (mAudioPlayerMode == 2) {
				mProgressViewPlayRecord.setProgress(position);
			} else if (mAudioPlayerMode == 3 || mAudioPlayerMode == 4) {
				mProgressViewPlayRecord.setProgress(position);
			} else if (mAudioPlayerMode == 5) {
				mProgressViewPlayModel.setProgress(position);
			}
		}

		/**
		 * Selects the mode's button and sets its bar maximum to the clip duration, so the 10 ms
		 * position updates fill the bar.
		 */
		public void onPrepared() {
			if (mAudioPlayerMode == 1) {
				mVoiceIconImageView.setSelected(true);
				setButtonEnabled(mVoiceIconImageView, true);
				mProgressViewPlay.setMax(mAudioPlayer.getDuration());
			} else if (mAudioPlayerMode == 2) {
				mPlayIconImageView.setSelected(true);
				setButtonEnabled(mPlayIconImageView, true);
				mProgressViewPlayRecord.setMax(mAudioPlayer.getDuration());
			} else if (mAudioPlayerMode == 3 || mAudioPlayerMode == 4) {
				mPlayIconImageView.setSelected(true);
				setButtonEnabled(mPlayIconImageView, true);
				mProgressViewPlayRecord.setMax(mAudioPlayer.getDuration());
			} else if (mAudioPlayerMode == 5) {
				mDialogIconImageView.setSelected(true);
				setButtonEnabled(mDialogIconImageView, true);
				mProgressViewPlayModel.setMax(mAudioPlayer.getDuration());
			}
		}

		/**
		 * Collapsing first stops playing and recording; calling stopAudioRecording with no flag
		 * still saves an attempt that is in progress and does not notify the expanded row.
		 */
		public void hideControllers() {
			if (mControllerLayout.getVisibility() != View.GONE) {
				itemStopAudioPlaying();
				itemStopAudioRecording();
				Animation pushTopOut = AnimationUtils.loadAnimation(mContext,
						R.anim.push_top_out2);
				pushTopOut
						.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								mControllerLayout
										.setVisibility(View.INVISIBLE);
								mControllerLayout
										.setVisibility(View.GONE);
							}
						});

				mControllerLayout
						.startAnimation(pushTopOut);
				mRootView.setBackgroundColor(Color.rgb(255, 255, 255));
			}
		}

		/**
		 * Enlarges the prototype to 20sp, or the whole content when the prototype is absent from
		 * it; a null prototype is first replaced on the response.
		 */
		private SpannableStringBuilder getStringBuilder() {
			if (mLeiAudioResponse.getPrototype() == null) {
				mLeiAudioResponse.setPrototype("");
			}
			String prototype = "";
			if (mContent.contains(mLeiAudioResponse.getPrototype())) {
				prototype = mLeiAudioResponse.getPrototype();
			} else {
				prototype = mContent;
			}

			int start = mContent.indexOf(prototype);
			int end = start + prototype.length();
			SpannableStringBuilder builder = new SpannableStringBuilder(
					mContent);
			builder.setSpan(
					new TextAppearanceSpan(
							null,
							0,
							MetrisUtil
									.sp2ToPixel(mContext, 20),
							null, null), start == -1 ? 0 : start, end,
					Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			return builder;
		}

		/**
		 * Prepares the display text and writes the changed text and prototype back onto the
		 * response, so later evaluation and records see them.
		 */
		public void setLeiAudioResponse(LessonLEIAudioResponse audioResponse) {
			mLeiAudioResponse = audioResponse;
			mContent = mLeiAudioResponse.getText();

			if (mLeiAudioResponse.getText() != null
					&& mLeiAudioResponse.getPrototype() != null) {
				if (mLeiAudioResponse.getText().contains(
						mLeiAudioResponse.getPrototype())) {
					if (!mContent.contains("\n")) {
						mContent = mContent.replace(
								mLeiAudioResponse.getPrototype(),
								mLeiAudioResponse.getPrototype() + "\n");
						mLeiAudioResponse.setText(mContent);
					}

					if ((mLeiAudioResponse.getType() != 1
							&& mLeiAudioResponse.getType() != 2)
							|| "both".equals(mLeiAudioResponse.getPlayback())) {

						String prototype = mLeiAudioResponse.getPrototype()
								.replaceAll("\n", " ");// 将换行改为空格
						mLeiAudioResponse.setPrototype(prototype);
						if (mContent.contains(" ")) {
							mContent = mContent.replaceAll("\t", "");
							mContent = mContent.replaceAll("\n", " ");
							int index = mContent.indexOf(mLeiAudioResponse
									.getPrototype())
									+ mLeiAudioResponse.getPrototype().length();
							StringBuilder sb = new StringBuilder(mContent);
							String text;
							if (index != -1) {
								text = sb.insert(index, "\n").toString();
								mContent = text;
							}
						}
					}
				}
			}
			mContentTextView.setText(getStringBuilder());
		}

		/**
		 * While playing, only the button of the current mode stays enabled; while recording, only
		 * the microphone; when idle, the buttons depend on which audio and recording exist.
		 */
		public void checkControlStatus() {
			if (isAudioPlaying()) {
				if (mAudioPlayerMode == 1) {
					setButtonEnabled(mVoiceIconImageView, true);
					setButtonEnabled(mMicrophoneIconImageView, false);
					setButtonEnabled(mPlayIconImageView, false);
					setButtonEnabled(mDialogIconImageView, false);
				} else if (mAudioPlayerMode == 2) {
					setButtonEnabled(mVoiceIconImageView, false);
					setButtonEnabled(mMicrophoneIconImageView, false);
					setButtonEnabled(mPlayIconImageView, true);
					setButtonEnabled(mDialogIconImageView, false);
				} else if (mAudioPlayerMode == 3 || mAudioPlayerMode == 4) {
					setButtonEnabled(mVoiceIconImageView, false);
					setButtonEnabled(mMicrophoneIconImageView, false);
					setButtonEnabled(mPlayIconImageView, true);
					setButtonEnabled(mDialogIconImageView, false);
				} else if (mAudioPlayerMode == 5) {
					setButtonEnabled(mVoiceIconImageView, false);
					setButtonEnabled(mMicrophoneIconImageView, false);
					setButtonEnabled(mPlayIconImageView, false);
					setButtonEnabled(mDialogIconImageView, true);
				}

			} else if (isAudioRecording()) {
				setButtonEnabled(mVoiceIconImageView, false);
				setButtonEnabled(mMicrophoneIconImageView, true);
				setButtonEnabled(mPlayIconImageView, false);
				setButtonEnabled(mDialogIconImageView, false);
			} else {
				LessonLEIAudioResponseItem lessonLEIPronunciationItem = (LessonLEIAudioResponseItem) getLessonSectionItem();
				ArrayList<LessonLEIAudioResponse> lessonLEIPronunciations = lessonLEIPronunciationItem
						.getResponses();
				LessonLEIAudioResponse lessonLEIPronunciation = lessonLEIPronunciations
						.get(getIndex());

				String audio = lessonLEIPronunciation.getAudio();
				String record = lessonLEIPronunciation.getRecord();

				JSONObject jObj = getCurrentRecordJsonObj(1);
				// The recording is located like the play button does, from the stored entry for
				// the expanded row.
				if (jObj != null && !StringUtil.valid(record)) {
					record = JsonUtil.getString(jObj, "filepath");
					if(!FileUtil.existFile(record)){
						record = JNIUtil.getQiNiuDomain()+ JsonUtil.getString(jObj, "mediaUrl");
					}
					// A path equal to the bare remote domain means the entry had no mediaUrl, so
					// it counts as no recording.
					if(record.equals(JNIUtil.getQiNiuDomain())){
						record=null;
					}
				}
				
				if ((audio != null && audio.length() > 0)
						|| StringUtil.valid(record)) {
					setButtonEnabled(mVoiceIconImageView, true);
					if (record != null && record.length() > 0) {
						setButtonEnabled(mPlayIconImageView, true);
					} else {
						setButtonEnabled(mPlayIconImageView, false);
					}
				} else {
					setButtonEnabled(mVoiceIconImageView, false);
					setButtonEnabled(mPlayIconImageView, false);
				}

				// When idle, the microphone and model buttons are always enabled.
				setButtonEnabled(mMicrophoneIconImageView, true);
				setButtonEnabled(mDialogIconImageView, true);
			}
		}
	}

	/**
	 * With no row expanded, every row from child 1 on is collapsed, skipping the divider;
	 * otherwise only the active row is.
	 */
	public void resetView() {
		if (mPronunciationIndex == -1) {
			for (int i = 1; i < getChildCount(); i++) {
				((LEIAudioResponseItemView) getChildAt(i)).hideControllers();
			}
		} else {
			((LEIAudioResponseItemView) getChildAt(getIndex() + 1))
					.hideControllers();
		}
	}

	/**
	 * Events for the host: this view reports playback start and finish, and recording start and
	 * finish; the evaluator paths also send PlayFinished when grading ends.
	 */
	public interface CourseLearnPageLEIAudioResponseItemViewCallback {
		void onCourseLearnPageLEIAudioResponseItemViewTouchPageStarted(
				CourseLearnPageLEIAudioResponseItemView view);

		void onCourseLearnPageLEIAudioResponseItemViewTouchPageFinished(
				CourseLearnPageLEIAudioResponseItemView view);

		void onCourseLearnPageLEIAudioResponseItemViewTouchStarted(
				CourseLearnPageLEIAudioResponseItemView view);

		void onCourseLearnPageLEIAudioResponseItemViewTouchFinished(
				CourseLearnPageLEIAudioResponseItemView view);

		void onCourseLearnPageLEIAudioResponseItemViewPlayStarted(
				CourseLearnPageLEIAudioResponseItemView view);

		void onCourseLearnPageLEIAudioResponseItemViewPlayFinished(
				CourseLearnPageLEIAudioResponseItemView view);

		void onCourseLearnPageLEIAudioResponseItemViewRecordStarted(
				CourseLearnPageLEIAudioResponseItemView view);

		void onCourseLearnPageLEIAudioResponseItemViewRecordFinished(
				CourseLearnPageLEIAudioResponseItemView view);
	}

	/**
	 * Removes the previous recording saved in mWaitDelFilePath, if it exists.
	 */
	private void deletePreRecordFile() {
		if (StringUtil.valid(mWaitDelFilePath)) {
			File deleteFile = new File(mWaitDelFilePath);
			if (deleteFile.exists()) {
				deleteFile.delete();
			}
		}
	}

	/**
	 * Handles evaluator callbacks for the attempt started in startAudioRecording, writing the
	 * results to the row at mRecordIndex.
	 */
	private EvaluatorListener mEvaluatorListener = new EvaluatorListener() {

		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}

		// Scales the evaluator volume by 10/3 and caps it at 100; for example 15 gives 50 and 30
		// or more gives 100.
		public void onVolumeChanged(int volume, byte[] data) {
			int vol = (int) ((10f / 3) * volume);
			if (vol > 100) {
				vol = 100;
			}
			if (getChildAt(getIndex() + 1) instanceof LEIAudioResponseItemView) {
				((LEIAudioResponseItemView) (getChildAt(getIndex() + 1)))
						.setVolumeSize(vol);
			}
		}

		// Partial results are ignored; only the last one is parsed and scored.
		public void onResult(EvaluatorResult result, boolean isLast) {
			mAutoGrading = true;
			if (isLast) {
				arrayListWord = null;

				StringBuilder resultBuilder = new StringBuilder();
				resultBuilder.append(result.getResultString());
				// An empty result string skips scoring but still runs the remind, cleanup and
				// callback steps below.
				if (!TextUtils.isEmpty(resultBuilder)) {
					XmlResultParser resultParser = new XmlResultParser();
					Result parsedResult = resultParser.parse(result
							.getResultString());
					if (parsedResult != null) {
						// A rejected reading shows a toast and leaves the entry's previous score
						// and detail unchanged.
						if (parsedResult.is_rejected) {
							Toast.makeText(mContext, "您乱读了，本次不评分，保留您上次的分数！",
									Toast.LENGTH_SHORT).show();
						} else {
							String jsonString = null;
							try {
								jsonString = wordsToJson(parsedResult);
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// The total score on a 0–5 scale becomes a percentage; for example 4.2
							// / 5 * 100 = 84.
							mScore = (int) (parsedResult.total_score / 5 * 100);
							try {
								// Score and detail go into the entry before the row stops, so
								// stopAudioRecording(1) keeps this score and the row redraws with
								// it.
								getRecordJsonObj(mRecordIndex).put("score",
										mScore);
								getRecordJsonObj(mRecordIndex).put("detail",
										jsonString);

							} catch (JSONException e) {
								e.printStackTrace();
							}
							// The recorded row stores the attempt and refreshes, even if another
							// row is now expanded.
							if (getChildAt(mRecordIndex + 1) instanceof LEIAudioResponseItemView) {
								((LEIAudioResponseItemView) (getChildAt(mRecordIndex + 1)))
										.itemStopAudioRecording(1);
							}
						}
					}
				}

				// The tips dialog appears after each result until the user presses its OK button
				// or the offline notice has set the same flag; it is skipped when the activity is
				// finishing.
				int remind = LEIApplication
						.getInstance()
						.getSharePref(
								CourseLearnPageLEIAudioResponseItemView.class
										.getSimpleName()).getInt("remind", 0);

				if (remind == 0) {
					final RemindDialogView dialogView = new RemindDialogView(
							getContext());
					final MyDialog dialog = new MyDialog(
							getContext(),
							R.style.myDialogTheme,
							dialogView);
					dialogView.setTitle("提醒小贴士");
					dialogView.setOkButtonText("知道了");
					dialogView.setImage(R.drawable.audio_response_remind);
					dialogView
							.setOkButtonOnclickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									LEIApplication
											.getInstance()
											.getSharePref(
													CourseLearnPageLEIAudioResponseItemView.class
															.getSimpleName())
											.edit().putInt("remind", 1)
											.commit();
									dialog.dismiss();
								}
							});
					dialog.setCanceledOnTouchOutside(false);
					if (!((Activity) getContext()).isFinishing()) {
						dialog.show();
					}
				}

				// The new recording has been evaluated, so the previous file is deleted and
				// grading ends.
				deletePreRecordFile();
				mAutoGrading = false;
				mCallback
						.onCourseLearnPageLEIAudioResponseItemViewPlayFinished(CourseLearnPageLEIAudioResponseItemView.this);
			}
		}

		// The volume arrives without scaling, unlike the two-argument variant.
		public void onVolumeChanged(int volume) {
			LogUtil.err("volume:" + volume);
			if (getChildAt(getIndex() + 1) instanceof LEIAudioResponseItemView) {
				((LEIAudioResponseItemView) (getChildAt(getIndex() + 1)))
						.setVolumeSize(volume);
			}

		}

		@Override
		public void onBeginOfSpeech() {
			ToastUtil.showToast((Activity) getContext(), "开始读");
			LogUtil.err("开始说话了");

		}

		@Override
		public void onEndOfSpeech() {
			LogUtil.err("结束说话");
		}

		// PlayFinished fires first on every error; a null error only stops the expanded row.
		@Override
		public void onError(SpeechError error) {
			mCallback
					.onCourseLearnPageLEIAudioResponseItemViewPlayFinished(CourseLearnPageLEIAudioResponseItemView.this);
			// The expanded row stops with no flag, so only an attempt still in progress is saved.
			if (error == null) {
				try {
					View exView = getExpandView();
					if (exView != null) {
						((LEIAudioResponseItemView) exView)
								.itemStopAudioRecording();
					}
				} catch (Exception e) {
				}
			} else {
				// Each real error goes to analytics with its description, the item type and the
				// prototype, and the evaluation is stopped before the code is checked.
				mAutoGrading = false;
				LessonLEIAudioResponseItem lessonLEIPronunciationItem = (LessonLEIAudioResponseItem) getLessonSectionItem();
				ArrayList<LessonLEIAudioResponse> lessonLEIPronunciations = lessonLEIPronunciationItem
						.getResponses();
				final LessonLEIAudioResponse lessonLEIPronunciation = lessonLEIPronunciations
						.get(getIndex());
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("errMsg",
						SpeechEvaluatorManager.getErrDesc(error.getErrorCode()) + " "
								+ lessonLEIPronunciation
								.getType() + ":"
								+ lessonLEIPronunciation
								.getPrototype());
				map.put("errCode", error.getErrorCode() + "");
				map.put("action", "SpeechEvaluator_EVENT_ID_START_FAIL");
				AppService.mob(new Intent(mContext, AppService.class)
						.setAction("ACTION_MobclickAgent").putExtra("map", map));
				Recorder.instance().stopEvaluate();

				View exView = getChildAt(mRecordIndex + 1);
				{
					// These three codes restore the previous record path, stop the recorded row
					// and show the record-access dialog.
					if (error.getErrorCode() == 11401
							|| error.getErrorCode() == 20006
							|| error.getErrorCode() == 20007) {
						lessonLEIPronunciation.setRecord(mWaitDelFilePath);
						try {
							if (exView instanceof LEIAudioResponseItemView) {
								((LEIAudioResponseItemView) exView)
										.itemStopAudioRecording();
							}
						} catch (Exception e) {
						}
						LEIApplication.getInstance().showRecordAccessDialog();
					} else if (error.getErrorCode() == 10118
							|| error.getErrorCode() == 10114) {
						// For these two codes the previous path is restored, the row stops, and
						// the SDK's description is shown.
						lessonLEIPronunciation.setRecord(mWaitDelFilePath);
						if (exView instanceof LEIAudioResponseItemView) {
							((LEIAudioResponseItemView) exView)
									.itemStopAudioRecording();
						}
						Toast.makeText(
								mContext,
								SpeechEvaluatorManager.getErrDesc(error
										.getErrorCode()), Toast.LENGTH_LONG)
								.show();
					} else {
						// 评测失败时改为普通录音
						LogUtil.err(error.getErrorCode() + "|"
								+ error.getErrorDescription());

						// Every other code falls back to plain recording at the new path: the
						// attempt is counted without a score, and -1 skips the toast.
						if (error.getErrorCode() != -1) {
							Toast.makeText(mContext, "启用测评失败，本次录音不评分，但记录次数。", Toast.LENGTH_LONG).show();
						}
						// The previous file is deleted because the new plain recording replaces
						// it.
						deletePreRecordFile();
						if (exView instanceof LEIAudioResponseItemView) {
							((LEIAudioResponseItemView) exView)
									.setMicrophoneIconImageView();
						}
						// The button and host are set to the recording state before the recorder
						// starts.
						mCallback
								.onCourseLearnPageLEIAudioResponseItemViewRecordStarted(CourseLearnPageLEIAudioResponseItemView.this);
						final File files = new File(lessonLEIPronunciation.getRecord());
						// Handler messages: 5 is the volume level in arg1, used only while the
						// recorder is still recording; 2 is the end, which saves the attempt
						// through the expanded row with flag 1.
						Recorder.instance().startRecord(lessonLEIPronunciation.getRecord(),
								new Handler() {
									@Override
									public void handleMessage(Message msg) {
										switch (msg.what) {
										case 5:// 音量
											if (Recorder.instance().isRecording()) {
												int level = msg.arg1;
												LogUtil.err("volume:" + level);
												((LEIAudioResponseItemView) getChildAt(getIndex() + 1))
														.setVolumeSize(level);
											}
											break;
										case 2:// 录音结束
											mAutoGrading = false;
											View exView = getExpandView();
											if (exView != null) {
												if (exView instanceof LEIAudioResponseItemView) {
													((LEIAudioResponseItemView) exView)
															.itemStopAudioRecording(1);
												}
											}
											mCallback
													.onCourseLearnPageLEIAudioResponseItemViewRecordFinished(CourseLearnPageLEIAudioResponseItemView.this);
											Recorder.instance().stopEvaluate();
											((LEIAudioResponseItemView) getChildAt(getIndex() + 1))
													.setVolumeSize(0);
											((LEIAudioResponseItemView) getChildAt(getIndex() + 1))
													.checkControlStatus();
											break;
										// -4 and -3 restore the previous path, stop the recorded
										// row and show the record-access dialog.
										case -4:
										case -3:// 无录音权限
											lessonLEIPronunciation.setRecord(mWaitDelFilePath);
											((LEIAudioResponseItemView) getChildAt(mRecordIndex + 1))
													.itemStopAudioRecording();
											LEIApplication.getInstance().showRecordAccessDialog();
											break;
										}
									}
								}
						);
					}
				}
			}
		}
	};

	/**
	 * Serializes the scores as an array of single-key objects; for a sentence category each word
	 * becomes one object, such as [{"hello":4.5},{"world":2.1}], and otherwise each sentence does.
	 */
	private String wordsToJson(Result result) throws JSONException {
		JSONArray array = new JSONArray();

		if ("read_sentence".equals(result.category)) {
			for (Sentence sentence : result.sentences) {
				for (Word word : sentence.words) {

					JSONObject jObj = new JSONObject();

					jObj.put(word.content, word.total_score);

					array.put(jObj);

				}
			}
		} else {
			if (result.sentences != null) {
				for (Sentence sentence : result.sentences) {

					JSONObject jObj = new JSONObject();

					jObj.put(sentence.content, sentence.total_score);

					array.put(jObj);

				}

			}
		}
		return array.toString();
	}

	private String wordsToJson(ArrayList<Word> arrayListWord)
			throws JSONException {
		JSONArray array = new JSONArray();

		if (arrayListWord != null) {
			for (Word word : arrayListWord) {

				JSONObject jObj = new JSONObject();

				jObj.put(word.content, word.total_score);

				array.put(jObj);

			}
		}
		return array.toString();
	}

	/**
	 * Reverses wordsToJson: every key of every object becomes one Word with that score, in array
	 * order, so getSpannableStringBuilder colours the words in order.
	 */
	private ArrayList<Word> jsonToWords(String json) throws JSONException {

		ArrayList<Word> arrayListWords = new ArrayList<Word>();
		JSONArray array = new JSONArray(json);
		if (array != null && array.length() > 0) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject = array.getJSONObject(i);
				Iterator<String> iterator = jsonObject.keys();

				while (iterator.hasNext()) {
					String key = iterator.next();
					Word word = new Word();
					word.content = key;
					word.total_score = (float) jsonObject.getDouble(key);
					arrayListWords.add(word);
				}

			}
		}

		return arrayListWords;
	}

	/**
	 * Returns the first row whose controllers are fully VISIBLE; the divider is skipped by the
	 * type check, and null comes back while no row is expanded or the slide-in is still running.
	 */
	private View getExpandView() {
		int ccnt = getChildCount();
		for (int i = 0; i < ccnt; i++) {
			View view = getChildAt(i);
			if (view instanceof LEIAudioResponseItemView) {
				if (((LEIAudioResponseItemView) view).isExpand()) {
					return view;
				}
			}
		}
		return null;
	}
}
