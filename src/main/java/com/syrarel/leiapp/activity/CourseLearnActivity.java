/*
 * Shows one page of a course lesson at a time and records how the learner works through it.
 * onCreate resolves the course, lesson and starting page from the intent extras, falling back to
 * the last page stored in the course records and then to page 0, and wires the toolbar, the
 * page-view callbacks and the overlay panels. onResume loads the page's study record, sync record,
 * note and bookmark through initPageData, then draws the page once the course config loader
 * answers. A one-second timer bumps pageStayBeginTime, and countPageView books those seconds plus
 * a completion flag and score into both records; it runs on pause, on sync and before
 * performPageDown or performPageUp switch pages. Playback state lives in two MediaPlayer fields
 * and in item-view references for LEI audio, LEI video, recording and role play, and the toolbar,
 * key and lifecycle handlers check these in a fixed order and stop what is active before acting.
 */
package com.syrarel.leiapp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.exception.DbException;
import com.syrarel.cordova.listener.Recorder;
import com.syrarel.core.CustomLinkMovementMethod;
import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.course.activity.LessonActivitiesActivity;
import com.syrarel.leiapp.course.bookmark.dao.BookmarkDao;
import com.syrarel.leiapp.course.bookmark.model.BookMarkModel;
import com.syrarel.leiapp.course.note.dao.NoteDao;
import com.syrarel.leiapp.course.note.model.NoteModel;
import com.syrarel.leiapp.courseparse.Glossary;
import com.syrarel.leiapp.courseparse.Lesson;
import com.syrarel.leiapp.courseparse.LessonLEIAudioResponseItem;
import com.syrarel.leiapp.courseparse.LessonLEIPracticeItem;
import com.syrarel.leiapp.courseparse.LessonLEIRolePlayDialog;
import com.syrarel.leiapp.courseparse.LessonLEIRolePlayItem;
import com.syrarel.leiapp.courseparse.LessonNoteTextItem;
import com.syrarel.leiapp.courseparse.LessonOptionTestItem;
import com.syrarel.leiapp.courseparse.LessonSection;
import com.syrarel.leiapp.courseparse.LessonSectionItem;
import com.syrarel.leiapp.courseparse.LessonStatementTestItem;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.courseparse.StoreCourseRecord;
import com.syrarel.leiapp.loader.CourseConfigLoader;
import com.syrarel.leiapp.manager.AccountManager;
import com.syrarel.leiapp.manager.CourseManager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.message.utils.CommonUtils;
import com.syrarel.leiapp.model.CourseConfig;
import com.syrarel.leiapp.record.dao.StudyRecordDao;
import com.syrarel.leiapp.record.dao.SyncRecordDao;
import com.syrarel.leiapp.record.manager.StudyRecordManager;
import com.syrarel.leiapp.record.table.StudyRecord;
import com.syrarel.leiapp.service.SyncService;
import com.syrarel.leiapp.util.ApplicationSettings;
import com.syrarel.leiapp.util.JsonUtil;
import com.syrarel.leiapp.util.LogUtil;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.util.RecordAudioPermissionDetect;
import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.leiapp.util.StyleUtil;
import com.syrarel.leiapp.util.ViewUtil;
import com.syrarel.leiapp.view.CourseLearnPageItemView;
import com.syrarel.leiapp.view.CourseLearnPageLEIAudioItemView;
import com.syrarel.leiapp.view.CourseLearnPageLEIAudioResponseItemView;
import com.syrarel.leiapp.view.CourseLearnPageLEIAudioTextItemView;
import com.syrarel.leiapp.view.CourseLearnPageLEIPracticeItemView;
import com.syrarel.leiapp.view.CourseLearnPageLEIRolePlayItemView;
import com.syrarel.leiapp.view.CourseLearnPageLEIVideoItemView;
import com.syrarel.leiapp.view.CourseLearnPageView;
import com.syrarel.leiapp.view.GenericHeaderView;
import com.syrarel.leiapp.widget.MyDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class CourseLearnActivity extends BaseActivity {

	/**
	 * Request code for the page directory screen; a RESULT_OK reply carrying a section index
	 * different from the current one makes onActivityResult stop all media and jump straight to
	 * that page.
	 */
	private static final int COURSE_LEARN_ACTIVITY_DIRECTORY_REQUEST = 0;

	/**
	 * Request code used when onSubmitCourseOptionTest opens the answer screen; a RESULT_OK reply
	 * moves on with performPageDown.
	 */
	private static final int COURSE_LEARN_ACTIVITY_OPTION_TEST_RESULT_REQUEST = 1;

	/**
	 * Minimum horizontal travel, in pixels, that FlingGestureDetector.onScroll treats as a swipe;
	 * together with SWIPE_MAX_OFF_PATH, a drag from x=400 to x=330 with 10 px of vertical drift
	 * turns to the next page, since 70 > 50 and 10 <= 20.
	 */
	private static final int SWIPE_MIN_DISTANCE = 50;

	/**
	 * Largest vertical drift, in pixels, allowed during a horizontal swipe; a drag that also moves
	 * 25 px up or down is left to the default scroll handling.
	 */
	private static final int SWIPE_MAX_OFF_PATH = 20;

	private GenericHeaderView mHeaderView;

	/**
	 * Index of the course in the course manager's list of the user's courses, taken from the
	 * intent; -1 when the extra is missing.
	 */
	private int mStoreCoursePosition;

	/**
	 * Index of the lesson within the course; besides selecting the lesson it is passed as both
	 * lesson id and section id in every record, note and bookmark key built here.
	 */
	private int mLessonPosition;

	/**
	 * Index into mLessonSections of the page on screen; page turns, the directory result and all
	 * records key off it, so it must stay between 0 and size - 1.
	 */
	private int mCurrentLessonSectionIndex;

	private StoreCourse mStoreCourse;

	private Lesson mLesson;

	/**
	 * Section list of the current lesson, the list the page view draws from; note items are
	 * appended to and removed from a section's item list in place, so such changes appear on the
	 * next setLessonSection call.
	 */
	private ArrayList<LessonSection> mLessonSections;
	
	/**
	 * Course settings delivered asynchronously by CourseConfigLoader in onResume; it can be null
	 * until that reply arrives, and it is handed as is to the practice answer screen.
	 */
	public CourseConfig mCourseConfig; 
	
	private ImageView mCourseBackButton;

	private ImageView mCourseNextButton;

	private ImageView mCourseNoteButton;

	private ImageView mCourseCommentButton;

	private CourseLearnPageView mCourseLearnPageView;

	private ScrollView mCourseLearnPageScrollView;

	private TextView mPageNumberTextView;

	private Handler mPageNumberHandler;

	private RelativeLayout mCourseAudioControlLayout;

	private ProgressBar mCourseAudioControlProgressBar;

	private TextView mCourseAudioControlProgressTextView;

	/**
	 * Picture of the visible page taken just before a page turn; it is shown in
	 * mCourseLearnSnapImaveView while sliding out and recycled when that animation ends or in
	 * onDestroy.
	 */
	private Bitmap snapshotBitmap;

	private ImageView mCourseLearnSnapImaveView;

	private RelativeLayout mVideoViewLayout;

	private SurfaceView mVideoSufaceView;

	private ImageButton mCourseVideoControlButton;

	private SeekBar mCourseVideoControlProgressBar;

	private TextView mCourseVideoControlProgressTextView;

	private RelativeLayout mFontViewLayout;

	private LinearLayout mFontSeekBarLayout;

	private SeekBar mFontSeekBar;

	private RelativeLayout mSyncViewLayout;

	private Button mSyncButton;

	private TextView mSyncTextView;

	private RelativeLayout mRuleViewLayout;

	private TextView mRuleDetailTextView;

	private RelativeLayout mGlossaryViewLayout;

	private TextView mGlossaryTextView;
	
	private RelativeLayout mLEIRolePlayViewLayout;
	
	private View mLEIRolePlayOptionAView;
	
	private ImageView mLEIRolePlayOptionAImageView;

	private TextView mLEIRolePlayOptionATextView;
	
	private View mLEIRolePlayOptionBView;
	
	private ImageView mLEIRolePlayOptionBImageView;

	private TextView mLEIRolePlayOptionBTextView;
	
	private View mLEIRolePlayOptionCView;
	
	private ImageView mLEIRolePlayOptionCImageView;

	private TextView mLEIRolePlayOptionCTextView;
	
	private Button mLEIRolePlayOptionButton;

	private RelativeLayout mMainProgressBarLayout;

	private ProgressBar mMainProgressBar;

	private MediaPlayer mAudioPlayer;

	private Timer mAudioPlayerTimer;

	private Handler mAudioPlayerHandler;

	private MediaPlayer mVideoPlayer;

	private Timer mVideoPlayerTimer;

	private Handler mVideoPlayerHandler;

	/**
	 * Playback position in milliseconds that the next prepared video seeks to, or -1 for none;
	 * onPrepared consumes it and resetVideoControl clears it.
	 */
	private int mVideoPlayerLastPosition;

	/**
	 * True while the user drags the video seek bar; the progress handler then returns early so
	 * timer ticks do not move the thumb under the finger.
	 */
	private boolean mVideoPlayerSeeking;

	/**
	 * Path of the video file passed from the page view; surfaceCreated opens it when the
	 * activity's own player is built.
	 */
	private String mVideoFile;

	/**
	 * Item view that owns the video shown in the activity's player; when its item type is 21 or
	 * 19, closing the player hands playback back to that view through resumeVideoPlaying.
	 */
	private CourseLearnPageItemView mVideoPlayerItemView;

	/**
	 * Role-play item whose option panel or recording is in progress; non-null marks an active role
	 * play, and each cancel path sets its stage back to selecting before clearing it.
	 */
	private CourseLearnPageLEIRolePlayItemView mCourseLearnPageLEIRolePlayItemView;
	
	/**
	 * Item view currently playing LEI audio; isCourseLEIAudioPlaying only tests this reference, so
	 * it has to be cleared whenever that playback stops.
	 */
	private CourseLearnPageItemView mCourseLearnPageAudioPlayView;

	/**
	 * Item view currently playing LEI video, tracked the same way as the audio view and tested by
	 * isCourseLEIVideoPlaying.
	 */
	private CourseLearnPageItemView mCourseLearnPageVideoPlayView;

	/**
	 * Item view currently recording; stopCourseLEIAudioRecording only clears this reference.
	 */
	private CourseLearnPageItemView mCourseLearnPageAudioRecordView;

	/**
	 * Set to true when the option test or practice answer screen is opened, and to false at the
	 * end of onCreate.
	 */
	private boolean mUpdateNeeded;
	
	/**
	 * Per-second tick source created by timer() in onResume and cancelled in onPause and
	 * onDestroy, so at most one runs while the screen is in front.
	 */
	private Timer timer;
	
	/**
	 * Seconds counted on the current page and not yet booked; the timer thread writes it, so reads
	 * and writes go through synchronized on the activity.
	 */
	private long pageStayBeginTime = 0;
	
	/**
	 * Writes the study record and the sync record of a page together in countPageView.
	 */
	private StudyRecordManager mRecordManager;
	
	/**
	 * Stored study record of the current page, loaded by initPageData; countPageView uses it
	 * without a null check, so it must be loaded before that method runs.
	 */
	private StudyRecord mStudyRecord;
	/**
	 * Fresh sync record created for the current page by initPageData; it receives the same time,
	 * completion and score as mStudyRecord, and its keys and id are what syncPageRecord sends to
	 * SyncService.
	 */
	private StudyRecord mSyncRecord;
	
	/**
	 * Created on each role-play speaker choice to check the recording permission; onDestroy stops
	 * the latest one.
	 */
	private RecordAudioPermissionDetect recordAudioPermissionDetect;
	
	/**
	 * Note of the current page, found by initPageData or created by the note button; countPageView
	 * deletes it when its text is empty and saves it otherwise.
	 */
	private NoteModel mNote;

	/**
	 * Bookmark of the current page or null; after page changes and resumes, the header's right
	 * button is shown selected exactly when this is non-null.
	 */
	private BookMarkModel mBookmarkModel;

	/**
	 * Dialog shown by validRecord when recordings fall short; both of its buttons cancel it and
	 * clear this field.
	 */
	private MyDialog dialog;
	
	/**
	 * Sets up the screen but does not draw the page: drawing happens in onResume's config
	 * callback, and the progress dialog opened here stays up until that callback dismisses it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.courselearnactivity);

		// Keeps the display on while the learner reads, listens or records on this screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Applies the stored style settings, such as the font level, before the page is laid out.
		StyleUtil.checkSettingUpdate(this);

		mHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		mHeaderView.showBackButton();
		mHeaderView.setRightButton(R.drawable.nav_bookmark_selector, mBookmarkOnClickListener);

		// 获取课程、课时和页面位置
		Intent intent = getIntent();
		mStoreCoursePosition = intent.getIntExtra("GenericActivityCoursePositionInt", -1);
		mLessonPosition = intent.getIntExtra("GenericActivityCourseLessonPositionInt", -1);
		mCurrentLessonSectionIndex = intent.getIntExtra("GenericActivityCourseLessonSectionPositionInt", -1);

		// 初始化数据源
		mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(mStoreCoursePosition);
		// Precondition: both positions from the intent must be valid; a missing extra leaves -1
		// and the list lookup throws.
		mLesson = mStoreCourse.getCourse().getLessons().get(mLessonPosition);
		mLessonSections = mLesson.getSections();
		
		// Analytics event for opening the course, tagged with user id and course id.
		HashMap<String, String> map2 = new HashMap<String, String>();
		AccountManager accountManager = ManagerFactory.managerFactory().accountManager();
		map2.put("userId", "" + accountManager.getUserId());
		map2.put("courseId", mStoreCourse.getId());
		MobclickAgent.onEvent(this, "COURSE_OPEN", map2);
		
		// Same preference file that the font controls further down read and write.
		SharedPreferences preferences = getSharedPreferences("BankAppSharedPreference", Context.MODE_PRIVATE);

		// 查找最后一次学习的索引
		if (mCurrentLessonSectionIndex == -1) {
			HashMap<Integer, StoreCourseRecord> records = mStoreCourse.getRecords();
			if (records != null) {
				StoreCourseRecord record = records.get(mLessonPosition);
				if (record != null) {
					// The record of this lesson, keyed by lesson position, supplies the page to
					// reopen.
					mCurrentLessonSectionIndex = record.getLastPage();
				}
			}
		}

		if (mCurrentLessonSectionIndex == -1) {
			// Nothing in the intent or the records: start at the first page.
			mCurrentLessonSectionIndex = 0;
		}

		// Keeps the keyboard closed when the screen opens, even though the page can contain a note
		// editor.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// 返回上一页，下一页
		mCourseBackButton = (ImageView) findViewById(R.id.course_learn_toolbar_back);
		// Back button: validRecord(false) either allows the turn at once or shows a dialog whose
		// forward button calls performPageUp itself.
		mCourseBackButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (validRecord(false)) {
					performPageUp();
				}
			}
		});

		mCourseNextButton = (ImageView) findViewById(R.id.course_learn_toolbar_next);
		// Next button: the same check with validRecord(true), leading to performPageDown.
		mCourseNextButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (validRecord(true)) {
					performPageDown();
				}
			}
		});

		// Initial arrow state; in a one-page lesson index 0 takes the first branch only, and
		// onResume recomputes the next arrow from the page count anyway.
		if (mCurrentLessonSectionIndex == 0) {
			mCourseBackButton.setEnabled(false);
		} else if (mCurrentLessonSectionIndex == mLessonSections.size() - 1) {
			mCourseNextButton.setEnabled(false);
		}

		// 笔记和评论
		mCourseNoteButton = (ImageView) findViewById(R.id.course_learn_toolbar_note);
		// Note button: a tap first hides the audio control, then stops the first active item in
		// the order full player, role play, LEI audio, LEI video, recording, and returns; only a
		// tap with nothing active starts note editing.
		mCourseNoteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				hideAudioControl(false);

				if (mVideoPlayer != null) {
					pauseCourseVideo();
					return;
				}

				if (mCourseLearnPageLEIRolePlayItemView != null) {
					mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
					mCourseLearnPageLEIRolePlayItemView = null;
					return;
				}

				if (isCourseLEIAudioPlaying()) {
					stopCourseLEIAudioPlaying();
					return;
				}

				if (isCourseLEIVideoPlaying()) {
					stopCourseLEIVideoPlaying();
					return;
				}

				if (isCourseLEIAudioRecording()) {
					stopCourseLEIAudioRecording();
					return;
				}

				Lesson lesson = mStoreCourse.getCourse().getLessons().get(mLessonPosition);
				ArrayList<LessonSection> lessonSections = lesson.getSections();
				LessonSection lessonSection = lessonSections.get(mCurrentLessonSectionIndex);

				ArrayList<LessonSectionItem> items = lessonSection.getItems();
				LessonSectionItem lastItem = null;
				// An empty section leaves lastItem null, so no note item or model is created, but
				// editing is still started below.
				if (items.size() != 0) {
					lastItem = items.get(items.size() - 1);
				}

				// 类型 0 为笔记；最后一条已是笔记时不重新生成笔记
				if (lastItem == null || lastItem.getType() == 0) {
				} else {
					// Appends an empty note item and redraws so the editor appears; the new
					// NoteModel uses the same key as initPageData's lookup, section id being the
					// lesson position, and waits for countPageView to save or drop it.
					LessonNoteTextItem sectionItem = new LessonNoteTextItem();
					items.add(sectionItem);

					mHeaderView.setTitle(lessonSection.getTitle());
					mCourseLearnPageView.setLessonSection(lesson.getTitle(), lessonSection);
					
					mNote = new NoteModel();
					mNote.setCourseId(Integer.valueOf(mStoreCourse.getId()));
					mNote.setLessonId(mLessonPosition);
					mNote.setSectionId(mLessonPosition);
					mNote.setPageId(mCurrentLessonSectionIndex);
					mNote.setNote("");
					mNote.setDate(Calendar.getInstance().getTime());
				}

				// Posted so scrolling and the editor start run after the redraw has been laid out;
				// scrolling to the bottom brings the just-added note item into view.
				mCourseLearnPageScrollView.post(new Runnable() {

					@Override
					public void run() {
						mCourseLearnPageScrollView.fullScroll(View.FOCUS_DOWN);
						mCourseLearnPageView.startNoteEdit();
					}
				});
				// Analytics event for adding a note.
				HashMap<String, String> map = new HashMap<String, String>();
				AccountManager accountManager = ManagerFactory.managerFactory().accountManager();
				map.put("userId", "" + accountManager.getUserId());
				map.put("userName", accountManager.getUserName());
				map.put("courseID", mStoreCourse.getCourse().getId());
				MobclickAgent.onEvent(CourseLearnActivity.this, "ADD_NOTE", map);

			}
		});

		mCourseCommentButton = (ImageView) findViewById(R.id.course_learn_toolbar_comment);
		// Comment button: same stop-first order as the note button; only with nothing active does
		// it open the comment screen for the course.
		mCourseCommentButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				hideAudioControl(false);

				if (mVideoPlayer != null) {
					pauseCourseVideo();
					return;
				}

				if (mCourseLearnPageLEIRolePlayItemView != null) {
					mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
					mCourseLearnPageLEIRolePlayItemView = null;
					return;
				}

				if (isCourseLEIAudioPlaying()) {
					stopCourseLEIAudioPlaying();
					return;
				}

				if (isCourseLEIVideoPlaying()) {
					stopCourseLEIVideoPlaying();
					return;
				}

				if (isCourseLEIAudioRecording()) {
					stopCourseLEIAudioRecording();
					return;
				}

				Intent intent = new Intent(CourseLearnActivity.this, CommentActivity.class);
				intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
				startActivity(intent);
			}
		});

		// 音频控制相关布局
		mCourseAudioControlLayout = (RelativeLayout) findViewById(R.id.course_learn_page_audio_control_layout);
		mCourseAudioControlProgressBar = (ProgressBar) findViewById(R.id.course_learn_page_audio_control_progressbar);
		mCourseAudioControlProgressTextView = (TextView) findViewById(R.id.course_learn_page_audio_control_textview);

		// 截图
		mCourseLearnSnapImaveView = (ImageView) findViewById(R.id.course_learn_page_snapshot_imageview);

		// ScrollView容器
		mCourseLearnPageScrollView = (ScrollView) findViewById(R.id.course_learn_page_scrollview);
		// 页码数
		mPageNumberTextView = (TextView) findViewById(R.id.course_learn_page_number_textview);

		// 初始化学习历史记录管理类
		mRecordManager = new StudyRecordManager(getBaseContext());

		// Back is swallowed and outside touches are ignored, so the dialog closes only through
		// onResume's config callback.
		showProgressDialog();
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnKeyListener(new Dialog.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				} else {
					return false;
				}
			}
		});

		mCourseLearnPageView = (CourseLearnPageView) findViewById(R.id.course_learn_page_view);

		// 页面高度
		int height = MetrisUtil.screenHeightInPixels(this) - MetrisUtil.dip2Pixel(this, 50.0F) - MetrisUtil.statusHeightInPixels(this);
		mCourseLearnPageView.setPageHeight(height);
		mCourseLearnPageView.setStoreCourse(mStoreCourse, mLessonPosition);

		mCourseLearnPageView.setCourseLearnPageViewCallback(new CourseLearnPageView.CourseLearnPageViewCallback() {

			@Override
			public void onPlayCourseVideo(CourseLearnPageItemView itemView, String videoPath, int position) {
				// Video inside a page item opens in the separate player screen with the file path;
				// the activity's own MediaPlayer is not used on this path.
				mVideoFile = videoPath;
				Intent i = new Intent(CourseLearnActivity.this, VideoPlayActivity.class);
				i.putExtra("filePath", mVideoFile);
				startActivity(i);
			}
			
			@Override
			public void onSubmitCourseOptionTest(CourseLearnPageView page, LessonOptionTestItem item) {

				// An unanswered test, with null or empty selections, shows an alert; otherwise the
				// answer screen opens for a result, and RESULT_OK then turns to the next page.
				ArrayList<Integer> selections = item.getSelections();
				if (selections == null || selections.size() <= 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(CourseLearnActivity.this);
					builder.setMessage(R.string.course_learn_page_option_error_message);
					builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				} else {
					Intent intent = new Intent(CourseLearnActivity.this, CourseLearnOptionTestAnswerActivity.class);
					intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
					intent.putExtra("GenericActivityCourseLessonPositionInt", mLessonPosition);
					intent.putExtra("GenericActivityCourseLessonSectionPositionInt", mCurrentLessonSectionIndex);
					intent.putExtra("GenericActivityCourseLessonSectionItemPositionInt", item.getIndex());
					startActivityForResult(intent, COURSE_LEARN_ACTIVITY_OPTION_TEST_RESULT_REQUEST);

					mUpdateNeeded = true;
				}
			}

			@Override
			public void onSelectCourseImage(CourseLearnPageView page, String imageName) {
				Intent intent = new Intent(CourseLearnActivity.this, CourseLearnImageActivity.class);
				intent.putExtra("CourseLearnImageActivityImageString", imageName);
				startActivity(intent);
			}

			// 删除笔记
			@Override
			public void onDeleteCourseNote( CourseLearnPageView page, LessonNoteTextItem item) {

				// A note not yet uploaded (sync 0) is deleted locally at once; in any other case,
				// including a null note, the server is asked first and the local row and note item
				// go only when that deletion succeeds.
				try {
						if(mNote != null && mNote.getSync() == 0) {
							NoteDao.getInstance(getBaseContext()).deleteNoteModel(mNote);
							mNote = null;
							
							Lesson lesson = mStoreCourse.getCourse().getLessons().get(mLessonPosition);
							ArrayList<LessonSection> lessonSections = lesson.getSections();
							LessonSection lessonSection = lessonSections.get(mCurrentLessonSectionIndex);
							
							ArrayList<LessonSectionItem> items = lessonSection.getItems();
							// Only a trailing note item is removed, matching where the note button
							// and initPageData put it; an empty item list throws here and lands in
							// the catch below, and the redraw is skipped once the activity is
							// finishing.
							LessonSectionItem lastItem = items.get(items.size() - 1);
							
							if(lastItem instanceof LessonNoteTextItem) {
								items.remove(items.size() - 1);
								
								if(!isFinishing()){
									mHeaderView.setTitle(lessonSection.getTitle());
									mCourseLearnPageView.setLessonSection(lesson.getTitle(), lessonSection);
								}
							}
						} else {
							JSONArray data = new JSONArray();
							JSONObject d = new JSONObject();
							// The course id is trimmed before parsing; the payload uses the same
							// lesson-position-as-section key as the local records.
							d.put("courseID", Integer.valueOf(mStoreCourse.getId().trim()));
							d.put("userID", mAccount.getUserID());
							d.put("lessonID", mLessonPosition);
							d.put("sectionID", mLessonPosition);
							d.put("pageID", mCurrentLessonSectionIndex);
							
							data.put(d);
					    	ManagerFactory.managerFactory().courseManager().deleteNotes(new CourseManager.NoteAndBookMarkCallback() {
								
								@Override
								public void onDeleteSuccessed() {
									NoteDao.getInstance(getBaseContext()).deleteNoteModel(mNote);
									mNote = null;
									
									Lesson lesson = mStoreCourse.getCourse().getLessons().get(mLessonPosition);
									ArrayList<LessonSection> lessonSections = lesson.getSections();
									LessonSection lessonSection = lessonSections.get(mCurrentLessonSectionIndex);
									
									ArrayList<LessonSectionItem> items = lessonSection.getItems();
									LessonSectionItem lastItem = items.get(items.size() - 1);
									
									if(lastItem instanceof LessonNoteTextItem) {
										items.remove(items.size() - 1);
										
										if(!isFinishing()){
											mHeaderView.setTitle(lessonSection.getTitle());
											mCourseLearnPageView.setLessonSection(lesson.getTitle(), lessonSection);
										}
									}
								}
								
								@Override
								public void onDeleteFailed() {
									// On failure the local note and the page stay as they are.
									showMsg("删除失败！", Toast.LENGTH_SHORT);
								}
							}, data);
						}
				} catch (Exception e) {
					// Any exception, including a non-numeric course id, is only reported to
					// analytics.
					MobclickAgent.reportError(getBaseContext(), e);
				}
			}

			@Override
			public void onConfirmCourseNote(CourseLearnPageView page, LessonNoteTextItem item) {

				// Only updates the in-memory note and marks it unsynced; nothing is written here,
				// since countPageView later saves it or, with empty text, deletes it. Afterwards
				// at most one active LEI media item is stopped.
				if (mNote != null) {
					String text = item.getText();

					mNote.setDate(Calendar.getInstance().getTime());
					mNote.setNote(text);
					mNote.setSync(0);

					if (isCourseLEIAudioPlaying()) {
						stopCourseLEIAudioPlaying();
					} else if (isCourseLEIVideoPlaying()) {
						stopCourseLEIVideoPlaying();
					} else if (isCourseLEIAudioRecording()) {
						stopCourseLEIAudioRecording();
					}
				}

			}

			@Override
			public void onSubmitCourseStatementTest(CourseLearnPageView page, LessonStatementTestItem item) {

				// 获取答案并比对
				ArrayList<Integer> answers = item.getAnswers();
				ArrayList<Integer> selections = item.getSelections();

				boolean right = true;
				for (int index = 0; index < answers.size(); ++index) {
					Integer answer = answers.get(index);
					Integer selection = selections.get(index);
					if (answer.intValue() != selection.intValue()) {
						right = false;
						break;
					}
				}

				// 答案正确更新course record
				if (right) {
					// On a right answer the page index is added once to the lesson's record page
					// list, creating the map, record and list on first use; nothing in this method
					// saves the in-memory StoreCourse.
					HashMap<Integer, StoreCourseRecord> records = mStoreCourse.getRecords();
					if (records == null) {
						records = new HashMap<Integer, StoreCourseRecord>();
						mStoreCourse.setRecords(records);
					}

					StoreCourseRecord record = records.get(mLessonPosition);
					if (record == null) {
						record = new StoreCourseRecord();
						records.put(mLessonPosition, record);
					}

					ArrayList<Integer> pages = record.getPages();
					if (pages == null) {
						pages = new ArrayList<Integer>();
						record.setPages(pages);
					}

					if (!pages.contains(mCurrentLessonSectionIndex)) {
						pages.add(mCurrentLessonSectionIndex);
					}
				}
			}

			@Override
			public void onClickCourseGlossary(CourseLearnPageView page, String glossaryName) {
				// Shows the content of the first glossary entry whose name equals the tapped term;
				// no match or no glossary list shows nothing.
				ArrayList<Glossary> glossaries = mStoreCourse.getCourse().getGlossaries();
				if (glossaries != null) {
					for (Glossary glossary : glossaries) {
						if (glossary.getName() != null && glossary.getName().equals(glossaryName)) {
							showGlossaryView(true, glossary.getContent());
							break;
						}
					}
				}
			}

			@Override
			public void onShowCourseTranscript(CourseLearnPageView page, String transcript) {
				// A null or empty transcript only shows a toast.
				if (transcript != null && transcript.length() > 0) {
					Intent intent = new Intent(CourseLearnActivity.this, CourseLearnTranscriptActivity.class);
					intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
					intent.putExtra("GenericActivityCourseLessonPositionInt", mLessonPosition);
					intent.putExtra("GenericActivityCourseLessonSectionPositionInt", mCurrentLessonSectionIndex);
					intent.putExtra("CourseLearnTranscriptActivityContentString", transcript);
					startActivity(intent);
				} else {
					Toast.makeText(getApplicationContext(), R.string.course_learn_page_lei_empty_transcript, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onSubmitCourseLEIPractice(CourseLearnPageView page, LessonLEIPracticeItem item) {
				// Opens the practice answer screen, not for a result, with the course config,
				// which is still null if the loader has not answered yet.
				CourseLearnActivity.this.mUpdateNeeded = true;

				Intent intent = new Intent(CourseLearnActivity.this, CourseLearnLEIPracticeAnswerActivity.class);
				intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
				intent.putExtra("GenericActivityCourseLessonPositionInt", mLessonPosition);
				intent.putExtra("GenericActivityCourseLessonSectionPositionInt", mCurrentLessonSectionIndex);
				intent.putExtra("GenericActivityCourseLessonSectionItemPositionInt", item.getIndex());
				intent.putExtra("config",mCourseConfig);
				
				startActivity(intent);
			}

			@Override
			public void onPlayCourseLEIAudio(CourseLearnPageItemView itemView, boolean playing) {
				// Starting playback stops whatever LEI audio, video or recording is active, so one
				// item view plays at a time, and then remembers this view; a stop notice only
				// clears the reference.
				if (playing) {
					if (isCourseLEIAudioPlaying()) {
						stopCourseLEIAudioPlaying();
					}
					if (isCourseLEIVideoPlaying()) {
						stopCourseLEIVideoPlaying();
					}
					if (isCourseLEIAudioRecording()) {
						stopCourseLEIAudioRecording();
					}

					mCourseLearnPageAudioPlayView = itemView;
				} else {
					mCourseLearnPageAudioPlayView = null;
				}
			}
			
			@Override
			public void onPlayCourseLEIVideo(CourseLearnPageItemView itemView, boolean playing) {
				if (playing) {
					if (isCourseLEIAudioPlaying()) {
						stopCourseLEIAudioPlaying();
					}
					if (isCourseLEIVideoPlaying()) {
						stopCourseLEIVideoPlaying();
					}
					if (isCourseLEIAudioRecording()) {
						stopCourseLEIAudioRecording();
					}

					mCourseLearnPageVideoPlayView = itemView;
				} else {
					mCourseLearnPageVideoPlayView = null;
				}
			}

			@Override
			public void onRequestCourseTurnPage(CourseLearnPageItemView itemView, boolean next) {}

			@Override
			public void onRecordCourseLEIAudio(CourseLearnPageItemView itemView, boolean recording) {
				// Recording follows the same one-at-a-time rule as playback.
				if(recording){
					if(isCourseLEIAudioPlaying()){
						stopCourseLEIAudioPlaying();
					}
					if(isCourseLEIVideoPlaying()){
						stopCourseLEIVideoPlaying();
					}
					if(isCourseLEIAudioRecording()){
						stopCourseLEIAudioRecording();
					}
					
					mCourseLearnPageAudioRecordView = itemView;
				}else{
					mCourseLearnPageAudioRecordView = null;
				}
			}

			@Override
			public void onShowCourseLEIRolePlayTranscript(CourseLearnPageLEIRolePlayItemView page, LessonLEIRolePlayItem item) {}

			@Override
			public void onSelectCourseLEIRolePlaySpeaker(final CourseLearnPageLEIRolePlayItemView page, final LessonLEIRolePlayItem item, final int speaker) {
				
				// Checks the recording permission asynchronously; only when it is granted is the
				// chosen speaker stored on the item and the option panel shown, otherwise the
				// missing-permission dialog appears on the application's last activity.
				recordAudioPermissionDetect = new RecordAudioPermissionDetect(getBaseContext(), new RecordAudioPermissionDetect.OnPermitRecordListener() {
					@Override
					public void isPermit(boolean isPermit) {
						if(isPermit){
							HashMap<String, String> map2 = new HashMap<String, String>();
							AccountManager accountManager = ManagerFactory.managerFactory().accountManager();
							map2.put("userId", "" + accountManager.getUserId());
							map2.put("courseId", mStoreCourse.getId());
							MobclickAgent.onEvent(CourseLearnActivity.this, "COURSE_ROLE_PLAY", map2);
							
							item.setSpeaker(speaker);
							showLEIRolePlayView(true, page);
						}else{
							recordAudioPermissionDetect.showMissingPermissionDialog(LEIApplication.getInstance().getLastActivity(),R.string.permission_string_help_text);
						}
					}
				});
				recordAudioPermissionDetect.startCheckRecordPermission();
			}

			@Override
			public void onFinishCourseLEIRolePlayRecording(CourseLearnPageLEIRolePlayItemView page, LessonLEIRolePlayItem item) {
				// Role-play stages advance as recording, then checking, then playing; redo and
				// finish go back to selecting and drop the reference so the next choice starts
				// clean.
				page.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_CHECKING);
			}

			@Override
			public void onCheckCourseLEIRolePlayRecording(CourseLearnPageLEIRolePlayItemView page, LessonLEIRolePlayItem item) {
				page.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_PLAYING);
			}

			@Override
			public void onRedoCourseLEIRolePlayRecording(CourseLearnPageLEIRolePlayItemView page, LessonLEIRolePlayItem item) {
				page.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
				mCourseLearnPageLEIRolePlayItemView = null;
			}

			@Override
			public void onFinishCourseLEIRolePlayChecking(CourseLearnPageLEIRolePlayItemView page, LessonLEIRolePlayItem item) {
				page.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
				mCourseLearnPageLEIRolePlayItemView = null;
			}

		}

		);

		// 滚动到页面顶部
		mCourseLearnPageScrollView.fullScroll(ScrollView.FOCUS_UP);
		// Any touch on the page ends note editing and hides the keyboard; returning false lets the
		// scroll view still handle the touch.
		mCourseLearnPageScrollView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (mCourseLearnPageView.isNoteEditing()) {
					mCourseLearnPageView.stopNoteEdit();

					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}

				return false;
			}
		});

		// 页码消息
		mPageNumberHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				hidePageView(true);
			}
		};

		showPageView(true);

		// A saved page index past the end of the lesson closes the screen with a message;
		// returning here skips the remaining setup.
		if (mCurrentLessonSectionIndex > mLessonSections.size() - 1) {
			Toast.makeText(this, "请返回到我的课程页面重新打开课程学习。", Toast.LENGTH_LONG).show();
			this.finish();
			return;
		}

		// 初始化数据源
		LessonSection lessonSection = mLessonSections.get(mCurrentLessonSectionIndex);

		if (lessonSection.getItems() != null && lessonSection.getItems().size() > 0) {
			lessonSection.getItems().get(0).getType();
		}
		
		mVideoViewLayout = (RelativeLayout) findViewById(R.id.course_learn_page_video_view_layout);

		mCourseVideoControlProgressBar = (SeekBar) findViewById(R.id.course_learn_page_video_control_seekbar);
		mCourseVideoControlProgressTextView = (TextView) findViewById(R.id.course_learn_page_video_control_textview);
		// On release the thumb position maps to milliseconds as progress * duration / max; e.g.
		// progress 25 of 100 on a 200000 ms video seeks to 50000. Message 0 then refreshes the
		// label even while paused.
		mCourseVideoControlProgressBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				if (mVideoPlayer != null) {
					int duration = mVideoPlayer.getDuration();
					int position = progress * duration / mCourseVideoControlProgressBar.getMax();
					mVideoPlayer.seekTo(position);

					mVideoPlayerSeeking = false;
					mVideoPlayerHandler.sendEmptyMessage(0);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mVideoPlayerSeeking = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}
		});

		// Touching the video area pauses a playing video, which brings up the play button; the
		// down event is consumed either way.
		mVideoViewLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (isCourseVideoPlaying()) {
						pauseCourseVideo();
					}
					return true;
				}
				return false;
			}
		});

		mFontViewLayout = (RelativeLayout) findViewById(R.id.course_learn_page_font_view_layout);
		mFontSeekBarLayout = (LinearLayout) findViewById(R.id.course_learn_page_font_seekbar_layout);
		mFontSeekBar = (SeekBar) findViewById(R.id.course_learn_page_font_seekbar);
		// Touching outside the font controls closes the panel; all touches are consumed so the
		// page behind does not react.
		mFontViewLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hideFontView(true);
				}
				return true;
			}
		});

		// A tap picks the font level from its x position divided by the panel width: below 0.33 is
		// level 0, above 0.66 level 2, otherwise 1; e.g. x = 800 on a 1080 px panel is 0.74, level
		// 2. Only a change is stored, re-applied and redrawn.
		mFontSeekBarLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					float x = event.getX();
					float width = mFontViewLayout.getWidth();
					x /= width;

					boolean update = false;
					if (x < 0.33f) {
						if (mFontSeekBar.getProgress() != 0) {
							mFontSeekBar.setProgress(0);
							update = true;
						}
					} else if (x > 0.66f) {
						if (mFontSeekBar.getProgress() != 2) {
							mFontSeekBar.setProgress(2);
							update = true;
						}
					} else if (mFontSeekBar.getProgress() != 1) {
						mFontSeekBar.setProgress(1);
						update = true;
					}

					if (update) {
						// Disabled until hideFontView's animation end enables it again, so the bar
						// cannot be dragged while the change is applied.
						mFontSeekBar.setEnabled(false);

						SharedPreferences preferences = getSharedPreferences("BankAppSharedPreference", Context.MODE_PRIVATE);
						Editor editor = preferences.edit();
						editor.putInt("BankAppSharedPreferenceKeySettingFont", mFontSeekBar.getProgress());
						editor.commit();

						hideFontView(true);
						StyleUtil.checkSettingUpdate(CourseLearnActivity.this);

						// 刷新页面
						Lesson lesson = mStoreCourse.getCourse().getLessons().get(mLessonPosition);
						String lessonTitle = lesson.getTitle();
						LessonSection lessonSection = mLessonSections.get(mCurrentLessonSectionIndex);

						mHeaderView.setTitle(lessonSection.getTitle());
						mCourseLearnPageView.setLessonSection(lessonTitle, lessonSection);
					}
				}

				return true;
			}
		});

		mFontSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// 取出配置中的字体并对比
				SharedPreferences preferences = getSharedPreferences("BankAppSharedPreference", Context.MODE_PRIVATE);
				int selectedFontSize = preferences.getInt("BankAppSharedPreferenceKeySettingFont", 1);
				if (seekBar.getProgress() != selectedFontSize) {
					// 更新配置信息
					Editor editor = preferences.edit();
					editor.putInt("BankAppSharedPreferenceKeySettingFont", seekBar.getProgress());
					editor.commit();

					// 关闭字体设置视图
					hideFontView(true);

					StyleUtil.checkSettingUpdate(CourseLearnActivity.this);

					// 刷新页面
					Lesson lesson = mStoreCourse.getCourse().getLessons().get(mLessonPosition);
					String lessonTitle = lesson.getTitle();
					LessonSection lessonSection = mLessonSections.get(mCurrentLessonSectionIndex);

					mHeaderView.setTitle(lessonSection.getTitle());
					mCourseLearnPageView.setLessonSection(lessonTitle, lessonSection);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		// Initial bar position from the stored level, 1 when nothing is stored.
		int fontSize = preferences.getInt("BankAppSharedPreferenceKeySettingFont", 1);
		mFontSeekBar.setProgress(fontSize);

		mSyncViewLayout = (RelativeLayout) findViewById(R.id.course_learn_page_sync_view_layout);
		mSyncButton = (Button) findViewById(R.id.course_learn_page_sync_button);
		mSyncTextView = (TextView) findViewById(R.id.course_learn_page_sync_textview);
		mSyncViewLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hideSyncView(true);
				}

				return true;
			}
		});

		// Shows the progress overlay and starts the sync; within this class only the no-network
		// branch of performCoursesSync hides it again.
		mSyncButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				showProgressView(true);
				performCoursesSync();
			}
		});

		SharedPreferences userPreferences = getSharedPreferences(ApplicationSettings.SHARED_USER_PREFERNECE_NAME, Context.MODE_PRIVATE);
		// Last sync date kept in the user preferences; without one the empty-sync text is shown.
		String syncDate = userPreferences.getString("BankAppSharedPreferenceKeySettingSyncDate", null);

		if (syncDate != null) {
			mSyncTextView.setText(String.format(this.getResources().getString(R.string.main_menu_statistics_sync_date), syncDate));
		} else {
			mSyncTextView.setText(R.string.main_menu_setting_sync_empty);
		}

		mRuleViewLayout = (RelativeLayout) findViewById(R.id.course_learn_page_rule_view_layout);
		mRuleDetailTextView = (TextView) findViewById(R.id.course_learn_page_rule_detail_textview);

		// Filled with the course's minimum page ratio and pass mark; %% prints a literal percent
		// sign, so 80 and 60 read as 80% and 60.
		String rule = "必须完成该课程%d%%页面的浏览，并在课程测试中获得不低于%d分的成绩方可获得相应的学时。\n在课程内容的任意页点击左下角的单元目录图标即可查看该单元下所有页面的完成情况。";
		rule = String.format(rule, mStoreCourse.getCourse().getMinratio(), mStoreCourse.getCourse().getPassmark());

		mRuleDetailTextView.setText(rule);
		mRuleViewLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hideRuleView(true);
				}

				return true;
			}
		});

		mGlossaryViewLayout = (RelativeLayout) findViewById(R.id.course_learn_page_glossary_view_layout);
		mGlossaryTextView = (TextView) findViewById(R.id.course_learn_page_glossary_title_textview);
		// Tapping a link inside the glossary text closes the glossary panel; the listener is set
		// on the shared movement method instance.
		CustomLinkMovementMethod.getInstance().setOnTextClickListener(new CustomLinkMovementMethod.TextClickedListener() {

			@Override
			public void onTextClicked() {

				hideGlossaryView(true);
			}
		});
		mGlossaryTextView.setMovementMethod(CustomLinkMovementMethod.getInstance());
		mGlossaryViewLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hideGlossaryView(true);
				}

				return true;
			}
		});

		mLEIRolePlayViewLayout = (RelativeLayout) findViewById(R.id.course_learn_page_lei_role_play_view_layout);
		mLEIRolePlayOptionAView = findViewById(R.id.course_learn_page_lei_role_play_a_layout);
		mLEIRolePlayOptionAImageView = (ImageView) findViewById(R.id.course_learn_page_lei_role_play_a_imageview);
		mLEIRolePlayOptionATextView = (TextView) findViewById(R.id.course_learn_page_lei_role_play_a_textview);
		mLEIRolePlayOptionBView = findViewById(R.id.course_learn_page_lei_role_play_b_layout);
		mLEIRolePlayOptionBImageView = (ImageView) findViewById(R.id.course_learn_page_lei_role_play_b_imageview);
		mLEIRolePlayOptionBTextView = (TextView) findViewById(R.id.course_learn_page_lei_role_play_b_textview);
		mLEIRolePlayOptionCView = findViewById(R.id.course_learn_page_lei_role_play_c_layout);
		mLEIRolePlayOptionCImageView = (ImageView) findViewById(R.id.course_learn_page_lei_role_play_c_imageview);
		mLEIRolePlayOptionCTextView = (TextView) findViewById(R.id.course_learn_page_lei_role_play_c_textview);
		mLEIRolePlayOptionButton = (Button) findViewById(R.id.course_learn_page_lei_role_play_button);

		// The role-play panel swallows every touch so the page behind cannot be used while an
		// option is being chosen.
		mLEIRolePlayViewLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// Options A, B and C act like radio buttons: tapping an unselected option selects it and
		// clears the other two, tapping the selected one changes nothing.
		mLEIRolePlayOptionAView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!mLEIRolePlayOptionAImageView.isSelected()){
					if(mLEIRolePlayOptionAImageView.isSelected()){
						mLEIRolePlayOptionAImageView.setSelected(false);
					}else{
						mLEIRolePlayOptionAImageView.setSelected(true);
					}
					mLEIRolePlayOptionBImageView.setSelected(false);
					mLEIRolePlayOptionCImageView.setSelected(false);
				}
			}
		});

		// Mirrors the press state onto the option text; returning false lets the click listener
		// above still fire.
		mLEIRolePlayOptionAView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					mLEIRolePlayOptionATextView.setPressed(true);
				}else if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP){
					mLEIRolePlayOptionATextView.setPressed(false);
				}
				return false;
			}
		});

		mLEIRolePlayOptionBView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!mLEIRolePlayOptionBImageView.isSelected()){
					if(mLEIRolePlayOptionBImageView.isSelected()){
						mLEIRolePlayOptionBImageView.setSelected(false);
					}else{
						mLEIRolePlayOptionBImageView.setSelected(true);
					}
					mLEIRolePlayOptionAImageView.setSelected(false);
					mLEIRolePlayOptionCImageView.setSelected(false);
				}
			}
		});

		mLEIRolePlayOptionBView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					mLEIRolePlayOptionBTextView.setPressed(true);
				}else if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP){
					mLEIRolePlayOptionBTextView.setPressed(false);
				}
				return false;
			}
		});

		mLEIRolePlayOptionCView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!mLEIRolePlayOptionCImageView.isSelected()){
					if(mLEIRolePlayOptionCImageView.isSelected()){
						mLEIRolePlayOptionCImageView.setSelected(false);
					}else{
						mLEIRolePlayOptionCImageView.setSelected(true);
					}
					mLEIRolePlayOptionAImageView.setSelected(false);
					mLEIRolePlayOptionBImageView.setSelected(false);
				}
			}
		});

		mLEIRolePlayOptionCView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					mLEIRolePlayOptionCTextView.setPressed(true);
				}else if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP){
					mLEIRolePlayOptionCTextView.setPressed(false);
				}
				return false;
			}
		});


		// Confirms the choice: the selected image maps to selection 0, 1 or 2, and with none
		// selected the item keeps its previous selection; the panel then closes and the item
		// enters the recording stage.
		mLEIRolePlayOptionButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mCourseLearnPageLEIRolePlayItemView != null) {
					if (mCourseLearnPageLEIRolePlayItemView.getLessonSectionItem() != null) {
						LessonLEIRolePlayItem item = (LessonLEIRolePlayItem) mCourseLearnPageLEIRolePlayItemView.getLessonSectionItem();
						if(mLEIRolePlayOptionAImageView.isSelected()){
							item.setSelection(0);
						}else if(mLEIRolePlayOptionBImageView.isSelected()){
							item.setSelection(1);
						}else if(mLEIRolePlayOptionCImageView.isSelected()){
							item.setSelection(2);
						}

						hideLEIRolePlayView(true);
						mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_RECORDING);
					}
				}
			}
		});

		mMainProgressBarLayout = (RelativeLayout) findViewById(R.id.main_progress_bar_layout);
		mMainProgressBar = (ProgressBar) findViewById(R.id.main_progress_bar);

		// No video position to resume, no video owner and no pending update at start.
		mVideoPlayerLastPosition = -1;
		mVideoPlayerItemView = null;
		mUpdateNeeded = false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Directory result: a valid index different from the current page stops each kind of
		// media, switches the page and redraws it at the top. countPageView is not called here;
		// initPageData in the following onResume loads the records of the new page.
		if (requestCode == COURSE_LEARN_ACTIVITY_DIRECTORY_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				int lessonSectionIndex = data.getIntExtra("GenericActivityCourseLessonSectionPositionInt", -1);
				if (lessonSectionIndex != -1 && mCurrentLessonSectionIndex != lessonSectionIndex) {

					if (mAudioPlayer != null) {
						stopCourseAudio();

						hideAudioControl(false);
						resetAudioControl();
					}

					if (mVideoPlayer != null) {
						stopCourseVideo();

						hideVideoControl(false);
						resetVideoControl();
					}

					if (mCourseLearnPageLEIRolePlayItemView != null) {
						mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
						mCourseLearnPageLEIRolePlayItemView = null;
					}

					if (isCourseLEIAudioPlaying()) {
						stopCourseLEIAudioPlaying();
					}

					if (isCourseLEIVideoPlaying()) {
						stopCourseLEIVideoPlaying();
					}

					if (isCourseLEIAudioRecording()) {
						stopCourseLEIAudioRecording();
					}
					mCurrentLessonSectionIndex = lessonSectionIndex;

					Lesson lesson = mStoreCourse.getCourse().getLessons().get(mLessonPosition);
					String lessonTitle = lesson.getTitle();
					LessonSection lessonSection = mLessonSections.get(mCurrentLessonSectionIndex);
					mHeaderView.setTitle(lessonSection.getTitle());
					mCourseLearnPageView.setLessonSection(lessonTitle, lessonSection);
					mCourseLearnPageScrollView.scrollTo(0, 0);

					showPageView(true);
				}
			}
		} else if (requestCode == COURSE_LEARN_ACTIVITY_OPTION_TEST_RESULT_REQUEST) {
			// Option test answered: go on to the next page.
			if (resultCode == Activity.RESULT_OK) {
				performPageDown();
			}
		}
	}

	@Override
	public void onStop() {
		LogUtil.err("onpause");
		super.onStop();
		
		
		if (mVideoPlayer != null) {
			mVideoPlayerLastPosition = mVideoPlayer.getCurrentPosition();

			CourseLearnPageItemView lastPlayItemView = null;
			if (mVideoPlayerItemView != null) {
				LessonSectionItem item = mVideoPlayerItemView.getLessonSectionItem();
				int type = item.getType();
				// 21 角色扮演，19 视频
				if (type == 21 || type == 19) {
					lastPlayItemView = mVideoPlayerItemView;
				}
			}

			stopCourseVideo();
			hideVideoControl(false);
			resetVideoControl();

			if (lastPlayItemView != null) {
				LessonSectionItem item = lastPlayItemView.getLessonSectionItem();
				int type = item.getType();
				if (type == 21) {
					((CourseLearnPageLEIRolePlayItemView) lastPlayItemView).resumeVideoPlaying(-1);
				} else if (type == 19) {
					((CourseLearnPageLEIVideoItemView) lastPlayItemView).resumeVideoPlaying(-1);
				}
			}
		}
		if (mCourseLearnPageLEIRolePlayItemView != null) {
			mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
			mCourseLearnPageLEIRolePlayItemView = null;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (recordAudioPermissionDetect != null) {
			recordAudioPermissionDetect.stopCheck();
		}
		
		if (snapshotBitmap != null && !snapshotBitmap.isRecycled()) {
			snapshotBitmap.recycle();
		}
		
		LogUtil.err("courselearnactivity ondestroy");
		if (mAudioPlayer != null) {
			stopCourseAudio();
		}
		if (mVideoPlayer != null) {
			stopCourseVideo();
		}

		if (mCourseLearnPageLEIRolePlayItemView != null) {
			mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
			mCourseLearnPageLEIRolePlayItemView = null;
		}

		if (isCourseLEIAudioPlaying()) {
			stopCourseLEIAudioPlaying();
		}

		if (isCourseLEIVideoPlaying()) {
			stopCourseLEIVideoPlaying();
		}

		if (isCourseLEIAudioRecording()) {
			stopCourseLEIAudioRecording();
		}
		
		hidePageView(false);
		// Relies on mSyncRecord from initPageData; without it nothing is sent.
		syncPageRecord();
		
		// Starts a sync of the whole course and broadcasts that the user's course data changed.
		startService(new Intent(this, SyncService.class).putExtra("courseID", mStoreCourse.getId()));
		Intent broadcastIntent = new Intent("com.syrarel.leiapp.action.mystorecourseupdate");
		sendBroadcast(broadcastIntent);
		
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Sends the current page's sync record keys and id to SyncService with action sync_one_page,
	 * only when a sync record exists and the network status is 1 or 2.
	 */
	private void syncPageRecord() {
		int networkStatus = LEIApplication.getInstance().checkNetworkInfo();
		if (mSyncRecord != null && (networkStatus == 1 || networkStatus == 2)) {
			Intent service = new Intent(getApplicationContext(), SyncService.class);
			service.setAction("sync_one_page");
			service.putExtra("courseID", mSyncRecord.getCourseID());
			service.putExtra("lessonID", mSyncRecord.getLessonID());
			service.putExtra("sectionID", mSyncRecord.getSectionID());
			service.putExtra("pageID", mSyncRecord.getPageID());
			service.putExtra("recordID", mSyncRecord.getId());
			
			startService(service);
		}
	}
	
	@Override
	protected void onResume() {
		// Runs on first start and after each return: restarts the second counter, stops playback,
		// reloads the page's records, note and bookmark, and requests the course config, whose
		// callback sets the title, draws the page if needed and closes the progress dialog.
		super.onResume();
		
		// onPause cancels the previous counter, so one tick source runs while the screen is in
		// front.
		timer();
		
		if (mVideoPlayer != null) {
			playCourseVideo();
		} else if (mVideoPlayerLastPosition >= 0) {
			showVideoControl(true);
		}
		
		if (mAudioPlayer != null) {
			stopCourseAudio();
		}
		
		if (mVideoPlayer != null) {
			stopCourseVideo();
		}
		
		if (mCourseLearnPageLEIRolePlayItemView != null) {
			mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
			mCourseLearnPageLEIRolePlayItemView = null;
		}

		if (isCourseLEIAudioPlaying()) {
			stopCourseLEIAudioPlaying();
		}

		if (isCourseLEIVideoPlaying()) {
			stopCourseLEIVideoPlaying();
		}

		if (isCourseLEIAudioRecording()) {
			stopCourseLEIAudioRecording();
		}
		
		// Has to run before countPageView can, since that method uses mStudyRecord and mSyncRecord
		// without checks.
		initPageData();
		
		// final so the loader's handler can read it later.
		final LessonSection lessonSection = mLessonSections.get(mCurrentLessonSectionIndex);

		int courseId = Integer.valueOf(mStoreCourse.getId().trim());
		int userId = mAccount.getUserID();
		
		CourseConfigLoader configLoader = new CourseConfigLoader(this);
		// The handler is created on the main thread, so the callback runs there. A message without
		// a CourseConfig keeps the previous config; the page is drawn and scrolled to the top only
		// when the page view reports it is not initialized yet, so returning from another screen
		// keeps the current view.
		configLoader.getCourseConfig(courseId, userId, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				if(msg.obj != null && msg.obj instanceof CourseConfig){
					mCourseConfig = (CourseConfig) msg.obj;
				}
				
				mHeaderView.setTitle(lessonSection.getTitle());

				if (!mCourseLearnPageView.inited()) {
					mCourseLearnPageView.setLessonSection(mLesson.getTitle(), lessonSection);
					mCourseLearnPageScrollView.scrollTo(0, 0);
				}
				
				if(!isFinishing())
					progressDialog.dismiss();
			}
		});
		

		showPageView(true);

		// Next is enabled only when a later page exists; back is only ever enabled here, since
		// onCreate and page turns are what disable it.
		mCourseNextButton.setEnabled(mCurrentLessonSectionIndex < mLessonSections.size() - 1);
		if (mCurrentLessonSectionIndex > 0) {
			mCourseBackButton.setEnabled(true);
		}
		
		// The header bookmark button follows the bookmark just reloaded by initPageData.
		if (mBookmarkModel != null) {
			mHeaderView.mRightButton.setSelected(true);
		} else {
			mHeaderView.mRightButton.setSelected(false);
		}
		
		// A type 19 item still marked as playing video gets playAudio(false) on return; onPause
		// passes true for the same item.
		if (isCourseLEIVideoPlaying() && mCourseLearnPageVideoPlayView != null) {
			LessonSectionItem item = mCourseLearnPageVideoPlayView.getLessonSectionItem();
			int type = item.getType();
			if (type == 19) {
				((CourseLearnPageLEIVideoItemView) mCourseLearnPageVideoPlayView).playAudio(false);
			}
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected void onPause() {
		LogUtil.err("onpause");
		super.onPause();
		
		Recorder.instance().stopEvaluate();

		countPageView();
		hideAudioControl(false);

		if (mVideoPlayer != null) {
			pauseCourseVideo();
		}

		if (mCourseLearnPageLEIRolePlayItemView != null) {
			mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
			mCourseLearnPageLEIRolePlayItemView = null;
		}

		if (isCourseLEIAudioPlaying()) {
		}

		if (isCourseLEIVideoPlaying()) {
			if (mCourseLearnPageVideoPlayView != null) {
				LessonSectionItem item = mCourseLearnPageVideoPlayView.getLessonSectionItem();
				int type = item.getType();
				if (type == 19) {
					((CourseLearnPageLEIVideoItemView) mCourseLearnPageVideoPlayView).playAudio(true);
				}
			}
		}

		if (isCourseLEIAudioRecording()) {
			stopCourseLEIAudioRecording();
		}

		if(timer != null){
			timer.cancel();
			timer = null;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			// Back is ignored while the recorder is evaluating.
			if(Recorder.instance().isEvaluating){
				return true;
			}
			
			hideAudioControl(false);

			if (mVideoPlayer != null) {

				// For a video owned by a role-play or video item the position is taken so the item
				// can resume from it; a plain video that is playing is paused on the first press
				// with a toast, and a further press closes the player.
				int lastPos = 0;
				CourseLearnPageItemView lastPlayItemView = null;
				if (mVideoPlayerItemView != null) {
					LessonSectionItem item = mVideoPlayerItemView.getLessonSectionItem();
					int type = item.getType();
					if (type == 21 || type == 19) {
						lastPos = mVideoPlayer.getCurrentPosition();
						lastPlayItemView = mVideoPlayerItemView;
					}
				}

				if (lastPlayItemView == null) {
					if (isCourseVideoPlaying()) {
						pauseCourseVideo();
						Toast.makeText(getApplicationContext(), R.string.course_learn_page_back_during_video_message, Toast.LENGTH_SHORT).show();
						return true;
					}
				}

				stopCourseVideo();
				hideVideoControl(true);
				resetVideoControl();

				if (lastPlayItemView != null) {
					LessonSectionItem item = lastPlayItemView.getLessonSectionItem();
					int type = item.getType();
					if (type == 21) {
						((CourseLearnPageLEIRolePlayItemView) lastPlayItemView).resumeVideoPlaying(lastPos);
					} else if (type == 19) {
						((CourseLearnPageLEIVideoItemView) lastPlayItemView).resumeVideoPlaying(lastPos);
					}
				}

				return true;
			}

			// An open role-play option panel is closed and the role play reset.
			if (isLEIRolePlayViewShown()) {
				if (mCourseLearnPageLEIRolePlayItemView != null) {
					mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
				}
				mCourseLearnPageLEIRolePlayItemView = null;
				hideLEIRolePlayView(true);

				return true;
			}

			if (isCourseLEIAudioPlaying()) {
				stopCourseLEIAudioPlaying();

				return true;
			}

			if (isCourseLEIVideoPlaying()) {
				stopCourseLEIVideoPlaying();

				return true;
			}

			if (isCourseLEIAudioRecording()) {
				stopCourseLEIAudioRecording();

				return true;
			}

		} else if (keyCode == KeyEvent.KEYCODE_MENU) {

			// Menu is ignored while the progress overlay is up or animating.
			if (isProgressViewShown()) {
				return true;
			}

			if (isFontViewShown()) {
				hideFontView(true);

				return true;
			}

			if (isSyncViewShown()) {
				hideSyncView(true);

				return true;
			}

			if (isRuleViewShown()) {
				hideRuleView(true);

				return true;
			}

			if (isGlossaryViewShown()) {
				hideGlossaryView(true);

				return true;
			}

			// Menu leaves an open role-play panel open but still consumes the key.
			if (isLEIRolePlayViewShown()) {
				return true;
			}

			if (isCourseLEIAudioPlaying()) {
				stopCourseLEIAudioPlaying();

				return true;
			}

			if (isCourseLEIVideoPlaying()) {
				stopCourseLEIVideoPlaying();

				return true;
			}

			if (isCourseLEIAudioRecording()) {
				stopCourseLEIAudioRecording();

				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
     * 记录当前页面的学习时长、完成状态和得分
     */
    public void countPageView(){
    	// pageStayBeginTime is a count of seconds, not a timestamp. The timer started in onResume
    	// bumps it once a second, and onPause stops that timer. Its value is added to both records
    	// here and that many seconds are taken off it at the end, so each call books only the seconds since the previous
    	// call. Example: 12 ticks on this page add 12 to the stored study time of both records.
    	long studyTime;
    	// Snapshot taken under the same lock the timer thread uses.
    	synchronized (this) {
    		studyTime = pageStayBeginTime;
    	}
    	mStudyRecord.setStudyTime((int)(mStudyRecord.getStudyTime() + studyTime));
    	mSyncRecord.setStudyTime((int)(mSyncRecord.getStudyTime() + studyTime));
    	// 计算及记录
        LessonSection _lessonSection = mLessonSections.get(mCurrentLessonSectionIndex);
		int score = 0;
        int _complete = 0;

        // Practice pages keep the stored score and count as complete once marked complete,
        // submitted, or holding an answer record.
        if(_lessonSection.isIsPracticeSection()){
        	score = mStudyRecord.getScore();
        	
        	if(mStudyRecord.getComplete() == 1 || _lessonSection.isSubmited() || StringUtil.valid(mStudyRecord.getAnswerRecord())){
        		_complete = 1;
        	}else {
        		_complete = 0;
        	}
        }else if(mStudyRecord.getStudyTime() >= 7){
            // 含有音频回应的完成状态是所有音频均录音完成
        	_complete = 1;
        	// Other pages need at least 7 booked seconds; they then count as complete unless an
        	// audio response item fails its checks, and an audio response item without a record or
        	// without responses makes the page incomplete and ends the loop.
        	ArrayList<LessonSectionItem> _items = _lessonSection.getItems();
        	for(int i = 0;i < _items.size();i++){
        		if(_items.get(i).getClass().equals(LessonLEIAudioResponseItem.class)){
        			LessonLEIAudioResponseItem _item = (LessonLEIAudioResponseItem)_items.get(i);
        			if(StringUtil.valid(mStudyRecord.getRecord()) && _item.getResponses() != null && _item.getResponses().size() != 0){
        				try {
							// Sums the scores of entries whose index is not -1, counting a score
							// of -1 as 0, and marks the page incomplete if any such entry has
							// fewer recordings than the section requires or a score below the
							// course's score line.
							JSONArray array = new JSONArray(mStudyRecord.getRecord());
							score = 0;
							
							for(int j = 0;j < array.length();j++){
								JSONObject jo = array.getJSONObject(j);
								int _index = JsonUtil.getInt(jo, "index");
								if(_index != -1){
									int recordCount = JsonUtil.getInt(jo, "recordedCount");
									int _score = JsonUtil.getInt(jo, "score");
									score += _score == -1 ? 0 : _score;
									if(recordCount < _lessonSection.getRecordCount()){
										_complete =0;
									}
									if(_score < mStoreCourse.getScoreLine()){
										_complete = 0;
									}
								}
							}
							// Average over the item's response count, truncated; e.g. entry scores
							// 80, 60 and -1 with 3 responses give 140 / 3 = 46.
							score = (int) (score/(float)_item.getResponses().size());
							if(score == -1){
								score = 0;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}										
														        				
        			}else{
        				_complete = 0;
        				break;
        			}
        		}
        	}
        }
        
        // 页面类型 8 保留原得分
        if(!_lessonSection.isIsPracticeSection() && _lessonSection.getPageType() != 8){
        	// Plain pages thus score 0 or 100 by completion, replacing any audio average computed
        	// above.
        	score = _complete * 100;
        }
    	
    	mStudyRecord.setComplete(_complete);
    	mStudyRecord.setScore(score);
    	
    	mSyncRecord.setComplete(_complete);
    	mSyncRecord.setScore(score);
        
    	try {
			if(mRecordManager != null){
				// Both records are written together by the record manager.
				mRecordManager.record(mStudyRecord,mSyncRecord);
			}
			
			// A note with empty text is dropped: its trailing note item of type 0 is removed from
			// the section and its row deleted; a note with text is saved.
			if(mNote != null && !StringUtil.valid(mNote.getNote())){
				Lesson lesson = mStoreCourse.getCourse().getLessons().get(mLessonPosition);
				ArrayList<LessonSection> lessonSections = lesson.getSections();
				LessonSection lessonSection = lessonSections.get(mCurrentLessonSectionIndex);
				
				ArrayList<LessonSectionItem> items = lessonSection.getItems();
				LessonSectionItem lastItem = items.size() == 0 ? null : items.get(items.size() - 1);
				
				if(lastItem != null && lastItem.getType() == 0) {
					items.remove(lastItem);
				}
				
				NoteDao.getInstance(getBaseContext()).deleteNoteModel(mNote);
			}else if(mNote != null){
				NoteDao.getInstance(getBaseContext()).saveNoteModel(mNote);
			}
		} catch (DbException e) {
			// Database errors are only logged; the counter is still reduced below.
			e.printStackTrace();
		}
        
		synchronized (this) {
			// Subtracting the booked amount instead of zeroing keeps ticks that arrived after the
			// snapshot; e.g. 12 booked while the counter reached 13 leaves 1 for the next call.
			pageStayBeginTime = pageStayBeginTime - studyTime;
		}
    }

	/**
	 * Sets the text to page number and count, e.g. index 4 of 10 shows "5-10", and cancels a
	 * pending hide. A hidden label fades in and schedules its hide 3 s after the fade ends; a
	 * visible one just restarts the 3 s wait. The non-animated branch shows the label without
	 * scheduling a hide.
	 */
	private void showPageView(boolean animated) {
		mPageNumberHandler.removeMessages(0);

		mPageNumberTextView.setText(String.format("%d-%d", mCurrentLessonSectionIndex + 1, mLessonSections.size()));
		if (mPageNumberTextView.getVisibility() != View.VISIBLE) {
			if (animated) {
				mPageNumberTextView.setVisibility(View.VISIBLE);

				Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
				animation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						mPageNumberHandler.sendEmptyMessageDelayed(0, 3000);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				mPageNumberTextView.startAnimation(animation);
			} else {
				mPageNumberTextView.setVisibility(View.VISIBLE);
			}
		} else {
			mPageNumberHandler.sendEmptyMessageDelayed(0, 3000);
		}
	}

	/**
	 * Does nothing when the label is not visible; a pending hide message is cancelled before the
	 * fade so the handler cannot start a second one.
	 */
	private void hidePageView(boolean animated) {
		if (mPageNumberTextView.getVisibility() == View.VISIBLE) {
			mPageNumberHandler.removeMessages(0);

			if (animated) {
				Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
				animation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						mPageNumberTextView.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				mPageNumberTextView.startAnimation(animation);
			} else {
				mPageNumberTextView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Enables the font bar each time the panel opens, undoing the disable done after a tap choice.
	 */
	private void showFontView(boolean animated) {
		if (mFontViewLayout.getVisibility() != View.VISIBLE) {
			mFontSeekBar.setEnabled(true);
			if (animated) {
				mFontViewLayout.setVisibility(View.VISIBLE);

				Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
				mFontViewLayout.startAnimation(animation);
			} else {
				mFontViewLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The panel becomes GONE only at the end of the slide, so isFontViewShown stays true during
	 * the animation.
	 */
	private void hideFontView(boolean animated) {
		if (mFontViewLayout.getVisibility() == View.VISIBLE) {
			if (animated) {
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
				animation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						mFontViewLayout.setVisibility(View.GONE);
						mFontSeekBar.setEnabled(true);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				mFontViewLayout.startAnimation(animation);
			} else {
				mFontViewLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Counts the panel as shown while an animation is still attached to it, so a menu press during
	 * a slide is consumed.
	 */
	private boolean isFontViewShown() {
		return mFontViewLayout.getVisibility() == View.VISIBLE || mFontViewLayout.getAnimation() != null;
	}

	/**
	 * Slides the sync panel up; no effect if it is already visible.
	 */
	private void showSyncView(boolean animated) {
		if (mSyncViewLayout.getVisibility() != View.VISIBLE) {
			if (animated) {
				mSyncViewLayout.setVisibility(View.VISIBLE);

				Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
				mSyncViewLayout.startAnimation(animation);
			} else {
				mSyncViewLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Hidden only after the slide-down finishes.
	 */
	private void hideSyncView(boolean animated) {
		if (mSyncViewLayout.getVisibility() == View.VISIBLE) {
			if (animated) {
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
				animation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						mSyncViewLayout.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				mSyncViewLayout.startAnimation(animation);
			} else {
				mSyncViewLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Same visible-or-animating test as the font panel.
	 */
	private boolean isSyncViewShown() {
		return mSyncViewLayout.getVisibility() == View.VISIBLE || mSyncViewLayout.getAnimation() != null;
	}

	/**
	 * Opens the rule panel like the sync panel; its text is set once in onCreate.
	 */
	private void showRuleView(boolean animated) {
		if (mRuleViewLayout.getVisibility() != View.VISIBLE) {
			if (animated) {
				mRuleViewLayout.setVisibility(View.VISIBLE);

				Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
				mRuleViewLayout.startAnimation(animation);
			} else {
				mRuleViewLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private void hideRuleView(boolean animated) {
		if (mRuleViewLayout.getVisibility() == View.VISIBLE) {
			if (animated) {
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
				animation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						mRuleViewLayout.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				mRuleViewLayout.startAnimation(animation);
			} else {
				mRuleViewLayout.setVisibility(View.GONE);
			}
		}
	}

	private boolean isRuleViewShown() {
		return mRuleViewLayout.getVisibility() == View.VISIBLE || mRuleViewLayout.getAnimation() != null;
	}

	/**
	 * The text is replaced even when the panel is already open, so tapping another term swaps its
	 * content in place.
	 */
	private void showGlossaryView(boolean animated, String content) {
		mGlossaryTextView.setText(content);

		if (mGlossaryViewLayout.getVisibility() != View.VISIBLE) {
			if (animated) {
				mGlossaryViewLayout.setVisibility(View.VISIBLE);

				Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
				mGlossaryViewLayout.startAnimation(animation);
			} else {
				mGlossaryViewLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private void hideGlossaryView(boolean animated) {
		if (mGlossaryViewLayout.getVisibility() == View.VISIBLE) {
			if (animated) {
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
				animation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						mGlossaryViewLayout.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				mGlossaryViewLayout.startAnimation(animation);
			} else {
				mGlossaryViewLayout.setVisibility(View.GONE);
			}
		}
	}

	private boolean isGlossaryViewShown() {
		return mGlossaryViewLayout.getVisibility() == View.VISIBLE || mGlossaryViewLayout.getAnimation() != null;
	}
	
	/**
	 * Works only while the panel is hidden. It remembers the item view, finds the dialog of the
	 * chosen speaker, fills options A to C from its first three help scripts and then shows the
	 * panel; when no dialog matches, the panel stays hidden but the item view stays recorded.
	 */
	private void showLEIRolePlayView(boolean animated, CourseLearnPageLEIRolePlayItemView itemView) {
		if (mLEIRolePlayViewLayout.getVisibility() != View.VISIBLE) {

			mCourseLearnPageLEIRolePlayItemView = itemView;

			LessonLEIRolePlayItem item = (LessonLEIRolePlayItem) mCourseLearnPageLEIRolePlayItemView.getLessonSectionItem();
			ArrayList<LessonLEIRolePlayDialog> dialogs = item.getSpeakerDialogs();
			for (int i = 0; i < dialogs.size(); ++i) {
				LessonLEIRolePlayDialog dialog = dialogs.get(i);
				if (dialog.getSpeaker() == item.getSpeaker()) {

					ArrayList<String> helpscripts = dialog.getHelpscripts();
					// A negative selection defaults to option A.
					if(item.getSelection() < 0){
						item.setSelection(0);
					}
					for(int j = 0;j < helpscripts.size();j++){
						if(j == 0){
							String optionA = helpscripts.get(j);
							mLEIRolePlayOptionATextView.setText(optionA);
							mLEIRolePlayOptionAImageView.setSelected((item.getSelection() == 0));
						}else if(j == 1){
							String optionB = helpscripts.get(j);
							mLEIRolePlayOptionBTextView.setText(optionB);
							mLEIRolePlayOptionBImageView.setSelected((item.getSelection() == 1));
						}else if(j == 2){
							String optionC = helpscripts.get(j);
							mLEIRolePlayOptionCTextView.setText(optionC);
							// C is selected for any selection other than 0 or 1; e.g. selection 2
							// or 5 both mark C. With fewer than three help scripts the missing
							// options keep their earlier text and state.
							mLEIRolePlayOptionCImageView.setSelected((!((item.getSelection() == 0) || (item.getSelection() == 1))));
						}
					}

					// 只有找到当前角色的对话时才显示选项视图
					if (mLEIRolePlayViewLayout.getVisibility() != View.VISIBLE) {
						if (animated) {
							mLEIRolePlayViewLayout.setVisibility(View.VISIBLE);

							Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
							mLEIRolePlayViewLayout.startAnimation(animation);
						} else {
							mLEIRolePlayViewLayout.setVisibility(View.VISIBLE);
						}
					}
					return;
				}
			}
		}
	}
	
	private void hideLEIRolePlayView(boolean animated) {
		if (mLEIRolePlayViewLayout.getVisibility() == View.VISIBLE) {
			if (animated) {
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
				animation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						mLEIRolePlayViewLayout.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				mLEIRolePlayViewLayout.startAnimation(animation);
			} else {
				mLEIRolePlayViewLayout.setVisibility(View.GONE);
			}
		}
	}

	private boolean isLEIRolePlayViewShown() {
		return mLEIRolePlayViewLayout.getVisibility() == View.VISIBLE || mLEIRolePlayViewLayout.getAnimation() != null;
	}

	public void syncResult(boolean result) {
	}
	
	/**
	 * With no network (status -1) the progress overlay is hidden and a message shown; otherwise
	 * the current page's seconds are booked first so they are included, then SyncService starts
	 * for the course.
	 */
	private void performCoursesSync() {

		int networkType = LEIApplication.getInstance().checkNetworkInfo();
		if (networkType == -1) {
			hideProgressView(true);

			Toast.makeText(this, R.string.login_error_message_no_connection, Toast.LENGTH_LONG).show();
		} else {
			countPageView();
			Intent service = new Intent(getApplicationContext(), SyncService.class);
			service.putExtra("courseID", mStoreCourse.getId());
			
			startService(service);
		}
	}

	/**
	 * Pauses the audio player before hiding, but only when the control is visible; with the
	 * control hidden the player is left alone.
	 */
	private void hideAudioControl(boolean animated) {
		if (mCourseAudioControlLayout.getVisibility() == View.VISIBLE) {
			pauseCourseAudio();

			if (animated) {
				Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
				animation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mCourseAudioControlLayout.setVisibility(View.INVISIBLE);
					}
				});
				mCourseAudioControlLayout.startAnimation(animation);
			} else {
				mCourseAudioControlLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Back to the start state: empty bar and 00:00.
	 */
	private void resetAudioControl() {
		mCourseAudioControlProgressBar.setProgress(0);
		mCourseAudioControlProgressTextView.setText("00:00");
	}

	private void pauseCourseAudio() {
		if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
			mAudioPlayer.pause();
		}
	}

	/**
	 * Cancels the timer first so no new ticks are queued, clears queued messages, then stops and
	 * releases the player; the fields are nulled so a later call does nothing.
	 */
	private void stopCourseAudio() {
		if (mAudioPlayerTimer != null) {
			mAudioPlayerTimer.cancel();
			mAudioPlayerTimer.purge();
			mAudioPlayerTimer = null;
		}

		if (mAudioPlayerHandler != null) {
			mAudioPlayerHandler.removeMessages(0);
			mAudioPlayerHandler = null;
		}

		if (mAudioPlayer != null) {
			if (mAudioPlayer.isPlaying()) {
				mAudioPlayer.stop();
			}

			mAudioPlayer.release();
			mAudioPlayer = null;
		}
	}

	/**
	 * In the animated path the progress controls stay hidden while the layout fades in; when the
	 * fade ends, playback starts and both controls fade in over 500 ms with one shared animation.
	 */
	private void showVideoControl(boolean animated) {
		if (mVideoViewLayout.getVisibility() != View.VISIBLE) {

			if (animated) {
				mVideoViewLayout.setVisibility(View.VISIBLE);

				mCourseVideoControlProgressTextView.setVisibility(View.INVISIBLE);
				mCourseVideoControlProgressBar.setVisibility(View.INVISIBLE);

				Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
				animation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						playCourseVideo();

						mCourseVideoControlProgressTextView.setVisibility(View.VISIBLE);
						mCourseVideoControlProgressBar.setVisibility(View.VISIBLE);

						Animation animation2 = AnimationUtils.loadAnimation(CourseLearnActivity.this, android.R.anim.fade_in);
						animation2.setDuration(500);
						mCourseVideoControlProgressTextView.startAnimation(animation2);
						mCourseVideoControlProgressBar.startAnimation(animation2);
					}
				});
				mVideoViewLayout.startAnimation(animation);
			} else {
				mVideoViewLayout.setVisibility(View.VISIBLE);

				mCourseVideoControlProgressTextView.setVisibility(View.VISIBLE);
				mCourseVideoControlProgressBar.setVisibility(View.VISIBLE);

				playCourseVideo();
			}
		}
	}

	/**
	 * Pauses first; after the fade the layout is GONE and the player is stopped and removed. The
	 * nested hideVideoControl(false) then finds the layout not visible and does nothing.
	 */
	private void hideVideoControl(boolean animated) {
		if (mVideoViewLayout.getVisibility() == View.VISIBLE) {
			pauseCourseVideo();

			if (animated) {
				Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
				animation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mVideoViewLayout.setVisibility(View.GONE);

						stopCourseVideo();
						hideVideoControl(false);
						resetVideoControl();
					}
				});
				mVideoViewLayout.startAnimation(animation);
			} else {
				mVideoViewLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Forgets the resume position and owner view after a player closes.
	 */
	private void resetVideoControl() {
		mVideoPlayerLastPosition = -1;
		mVideoPlayerItemView = null;
	}

	/**
	 * The first call builds the player, a one-second progress timer, its handler, a surface view
	 * and a play button; the file is opened only in surfaceCreated, once the surface added to the
	 * layout exists. Later calls just resume a paused player and hide the play button.
	 */
	private void playCourseVideo() {
		if (mVideoPlayer == null) {

			mVideoPlayer = new MediaPlayer();
			mVideoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mVideoPlayer.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {

					CourseLearnPageItemView lastPlayItemView = null;
					if (mVideoPlayerItemView != null) {
						LessonSectionItem item = mVideoPlayerItemView.getLessonSectionItem();
						int type = item.getType();
						if (type == 21 || type == 19) {
							lastPlayItemView = mVideoPlayerItemView;
						}
					}

					stopCourseVideo();
					hideVideoControl(true);
					resetVideoControl();

					if (lastPlayItemView != null) {
						LessonSectionItem item = lastPlayItemView.getLessonSectionItem();
						int type = item.getType();
						if (type == 21) {
							((CourseLearnPageLEIRolePlayItemView) lastPlayItemView).resumeVideoPlaying(-1);
						} else if (type == 19) {
							((CourseLearnPageLEIVideoItemView) lastPlayItemView).resumeVideoPlaying(-1);
						}
					}
				}
			});

			// Ticks run on the timer's thread; the handler is read into a local so stopCourseVideo
			// nulling the field in between cannot cause a null dereference between check and send.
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

					if (mVideoPlayerSeeking) {
						return;
					}

					// Tick messages (1) refresh only while playing; message 0, sent after
					// preparing and after a seek, refreshes even when paused.
					if (mVideoPlayer != null && (msg.what != 1 || mVideoPlayer.isPlaying())) {
						int pos = mVideoPlayer.getCurrentPosition();
						int duration = mVideoPlayer.getDuration();

						if (duration > 0) {
							// Thumb = max * position / duration and the label shows time left as
							// mm:ss; e.g. max 100, position 65000 and duration 185000 give 35,
							// with 120 s left shown as "02:00". The check above skips a zero or
							// unknown duration.
							long p = mCourseVideoControlProgressBar.getMax() * pos / duration;
							mCourseVideoControlProgressBar.setProgress((int) p);

							pos = (duration - pos) / 1000;
							int m = pos / 60;
							int s = pos - m * 60;
							mCourseVideoControlProgressTextView.setText(String.format("%02d:%02d", m, s));
						}
					}
				}
			};

			mVideoSufaceView = new SurfaceView(this);
			LayoutParams videoSurfaceViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			videoSurfaceViewParams.setMargins(0, 0, 0, 0);
			videoSurfaceViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);

			mVideoSufaceView.setLayoutParams(videoSurfaceViewParams);
			mVideoSufaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			mVideoSufaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {

				}

				@Override
				public void surfaceCreated(SurfaceHolder holder) {

					// The surface has to exist before it is set as display, which is why loading
					// waits for this callback.
					mVideoPlayer.setDisplay(mVideoSufaceView.getHolder());

					FileInputStream fis = null;
					try {
						fis = new FileInputStream(mVideoFile);
						mVideoPlayer.setDataSource(fis.getFD());
						mVideoPlayer.prepareAsync();
						mVideoPlayer.setOnPreparedListener(new OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mediaPlayer) {
								// The surface is sized to the screen width with the video's aspect
								// ratio; e.g. a 640x360 video on a 1080 px wide screen gets
								// 1080x607.
								int videoWidth = mVideoPlayer.getVideoWidth();
								int videoHeight = mVideoPlayer.getVideoHeight();

								int screenWidth = getWindowManager().getDefaultDisplay().getWidth();

								int overviewWidth = screenWidth;
								int overviewHeight = (int) (((float) videoHeight / (float) videoWidth) * screenWidth);

								LayoutParams params = (LayoutParams) mVideoSufaceView.getLayoutParams();
								params.width = overviewWidth;
								params.height = overviewHeight;
								mVideoSufaceView.setLayoutParams(params);

								// A stored resume position is applied once and cleared, then the
								// label is refreshed and playback starts.
								if (mVideoPlayerLastPosition >= 0) {
									mVideoPlayer.seekTo(mVideoPlayerLastPosition);

									mVideoPlayerLastPosition = -1;
								}

								mVideoPlayerHandler.sendEmptyMessage(0);
								mVideoPlayer.start();
							}
						});
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// The stream is closed once setDataSource has taken the descriptor; errors
					// above are only logged, leaving the player without a source.
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

				}
			});
			mVideoViewLayout.addView(mVideoSufaceView);

			mCourseVideoControlButton = new ImageButton(this);
			LayoutParams imageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			imageParams.setMargins(0, 0, 0, 0);
			imageParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
			mCourseVideoControlButton.setLayoutParams(imageParams);
			mCourseVideoControlButton.setImageResource(R.drawable.course_learn_video_play);
			mCourseVideoControlButton.setBackgroundColor(Color.TRANSPARENT);
			// Hidden while playing; pauseCourseVideo shows it and a tap resumes through
			// playCourseVideo.
			mCourseVideoControlButton.setVisibility(View.INVISIBLE);
			mVideoViewLayout.addView(mCourseVideoControlButton);
			mCourseVideoControlButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					playCourseVideo();
				}
			});
		} else {
			if (!mVideoPlayer.isPlaying()) {
				mVideoPlayer.start();
				mCourseVideoControlButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Only a playing video is paused; the play button then appears over it.
	 */
	private void pauseCourseVideo() {
		if (mVideoPlayer != null && mVideoPlayer.isPlaying()) {
			mVideoPlayer.pause();
			mCourseVideoControlButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * False when no player exists.
	 */
	private boolean isCourseVideoPlaying() {
		return mVideoPlayer != null ? mVideoPlayer.isPlaying() : false;
	}

	/**
	 * Stops the tick timer, drops pending handler messages, releases the player and removes the
	 * surface and play button, so the next playCourseVideo starts from scratch.
	 */
	private void stopCourseVideo() {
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

	/**
	 * Reports only whether a view reference is held, not the view's own playback state.
	 */
	private boolean isCourseLEIAudioPlaying() {

		return mCourseLearnPageAudioPlayView != null;
	}

	/**
	 * Calls stopAudioPlaying on the concrete view chosen by item type; other types only lose the
	 * reference.
	 */
	private void stopCourseLEIAudioPlaying() {
		if (mCourseLearnPageAudioPlayView != null) {
			LessonSectionItem item = mCourseLearnPageAudioPlayView.getLessonSectionItem();
			int type = item.getType();
			// 18 音频，22 音频文本，17 音频回应，20 练习
			if (type == 18) {
				((CourseLearnPageLEIAudioItemView) mCourseLearnPageAudioPlayView).stopAudioPlaying();
			} else if (type == 22) {
				((CourseLearnPageLEIAudioTextItemView) mCourseLearnPageAudioPlayView).stopAudioPlaying();
			} else if (type == 17) {
				((CourseLearnPageLEIAudioResponseItemView) mCourseLearnPageAudioPlayView).stopAudioPlaying();
			} else if (type == 20) {
				((CourseLearnPageLEIPracticeItemView) mCourseLearnPageAudioPlayView).stopAudioPlaying();
			}
		}

		mCourseLearnPageAudioPlayView = null;
	}

	private boolean isCourseLEIVideoPlaying() {

		return mCourseLearnPageVideoPlayView != null;
	}

	/**
	 * Role-play (21) and video (19) item views are stopped; the reference is cleared in each case.
	 */
	private void stopCourseLEIVideoPlaying() {
		if (mCourseLearnPageVideoPlayView != null) {
			LessonSectionItem item = mCourseLearnPageVideoPlayView.getLessonSectionItem();
			int type = item.getType();
			if (type == 21) {
				((CourseLearnPageLEIRolePlayItemView) mCourseLearnPageVideoPlayView).stopVideoPlaying();
			} else if (type == 19) {
				((CourseLearnPageLEIVideoItemView) mCourseLearnPageVideoPlayView).stopVideoPlaying();
			}
		}

		mCourseLearnPageVideoPlayView = null;
	}
	
	private boolean isCourseLEIAudioRecording() {
		
		return mCourseLearnPageAudioRecordView != null;
	}
	
	/**
	 * Only clears the reference; the recording view itself is not told to stop here.
	 */
	private void stopCourseLEIAudioRecording() {
		if(mCourseLearnPageAudioRecordView != null){
		}
		mCourseLearnPageAudioRecordView = null;
	}
	
	/**
	 * Stops only the first active thing in the order role play, LEI video, LEI audio, recording;
	 * the activity's own audio and video players are stopped only when none of those is active.
	 */
	public void stopMedia() {
		if (mCourseLearnPageLEIRolePlayItemView != null) {
			mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
			mCourseLearnPageLEIRolePlayItemView = null;
		} else if (isCourseLEIVideoPlaying()) {
			stopCourseLEIVideoPlaying();
		} else if (isCourseLEIAudioPlaying()) {
			stopCourseLEIAudioPlaying();

		} else if (isCourseLEIAudioRecording()) {
			stopCourseLEIAudioRecording();
		} else {

			if (mAudioPlayer != null) {
				stopCourseAudio();

				hideAudioControl(false);
				resetAudioControl();
			}
			
			if (mVideoPlayer != null) {
				stopCourseVideo();

				hideVideoControl(false);
				resetVideoControl();
			}
		}
	}

	/**
	 * Next page. With a role play active the press only resets it and stays on the page. Otherwise
	 * it stops media, snapshots the visible page, books the current page, loads the next page's
	 * records, redraws, updates the arrows and bookmark button, and slides the snapshot out while
	 * the new page slides in. On the last page it cancels a role play or LEI video, or else
	 * bounces and shows an end-of-lesson toast.
	 */
	private void performPageDown() {
		Recorder.instance().stopEvaluate();
		if (mCurrentLessonSectionIndex < mLessonSections.size() - 1) {

			if (mCourseLearnPageLEIRolePlayItemView != null) {
				mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
				mCourseLearnPageLEIRolePlayItemView = null;
			} else {
				if (isCourseLEIVideoPlaying()) {
					stopCourseLEIVideoPlaying();
				}

				if (isCourseLEIAudioPlaying()) {
					stopCourseLEIAudioPlaying();
				}

				if (isCourseLEIAudioRecording()) {
					stopCourseLEIAudioRecording();
				}
				
				try {
					// The bitmap matches the scroll view, and translating by -scrollY draws the
					// part of the page currently on screen; when memory runs out the error is
					// reported and the page turns without a snapshot.
					snapshotBitmap = Bitmap.createBitmap(mCourseLearnPageScrollView.getWidth(), mCourseLearnPageScrollView.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas();
					canvas.setBitmap(snapshotBitmap);

					canvas.translate(0, -mCourseLearnPageScrollView.getScrollY());
					mCourseLearnPageView.draw(canvas);

					mCourseLearnSnapImaveView.setImageBitmap(snapshotBitmap);
					mCourseLearnSnapImaveView.setVisibility(View.VISIBLE);
				} catch (OutOfMemoryError e) {
					MobclickAgent.reportError(this, e);
				}

				if (mAudioPlayer != null) {
					stopCourseAudio();

					hideAudioControl(false);
					resetAudioControl();
				}
				
				if (mVideoPlayer != null) {
					stopCourseVideo();

					hideVideoControl(false);
					resetVideoControl();
				}
				
				Lesson lesson = mStoreCourse.getCourse().getLessons().get(mLessonPosition);
				String lessonTitle = lesson.getTitle();
				
				// Has to come before the increment so the seconds, completion and score go to the
				// page being left.
				countPageView();
				
				mCurrentLessonSectionIndex++;
				// Loads records, note and bookmark for the new index before drawing, so a stored
				// note item is appended first.
				initPageData();
				
				LessonSection lessonSection = mLessonSections.get(mCurrentLessonSectionIndex);

				mHeaderView.setTitle(lessonSection.getTitle());
				mCourseLearnPageView.setLessonSection(lessonTitle, lessonSection);
				mCourseLearnPageScrollView.scrollTo(0, 0);

				showPageView(true);

				if (mCurrentLessonSectionIndex == mLessonSections.size() - 1) {
					mCourseNextButton.setEnabled(false);
				}
				if (mCurrentLessonSectionIndex > 0) {
					mCourseBackButton.setEnabled(true);
				}
				
				if (mBookmarkModel != null) {
					mHeaderView.mRightButton.setSelected(true);
				} else {
					mHeaderView.mRightButton.setSelected(false);
				}

				Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
				animation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					// The snapshot is freed once it has slid out.
					@Override
					public void onAnimationEnd(Animation animation) {
						mCourseLearnSnapImaveView.setVisibility(View.INVISIBLE);
						mCourseLearnSnapImaveView.setImageBitmap(null);

						if (snapshotBitmap != null && !snapshotBitmap.isRecycled()) {
							snapshotBitmap.recycle();
							snapshotBitmap = null;
						}
					}
				});
				mCourseLearnSnapImaveView.startAnimation(animation);

				Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
				animation2.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation arg0) {
					}
				});
				mCourseLearnPageScrollView.startAnimation(animation2);
			}
		} else {
			if (mCourseLearnPageLEIRolePlayItemView != null) {
				mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
				mCourseLearnPageLEIRolePlayItemView = null;
			} else if (isCourseLEIVideoPlaying()) {
				stopCourseLEIVideoPlaying();
			} else {
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_left_bounce);
				mCourseLearnPageScrollView.startAnimation(animation);

				Toast.makeText(getApplicationContext(), R.string.course_learn_page_end_of_lesson, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Previous page, mirroring performPageDown with right-hand animations; at the first page it
	 * only cancels a role play or LEI video, or bounces without a message.
	 */
	public void performPageUp() {
		Recorder.instance().stopEvaluate();
		if (mCurrentLessonSectionIndex > 0) {

			if (mCourseLearnPageLEIRolePlayItemView != null) {
				mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
				mCourseLearnPageLEIRolePlayItemView = null;
			} else {
				
				if (isCourseLEIVideoPlaying()) {
					stopCourseLEIVideoPlaying();
				}

				if (isCourseLEIAudioPlaying()) {
					stopCourseLEIAudioPlaying();
				}

				if (isCourseLEIAudioRecording()) {
					stopCourseLEIAudioRecording();
				}

				try {
					snapshotBitmap = Bitmap.createBitmap(mCourseLearnPageScrollView.getWidth(), mCourseLearnPageScrollView.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas();
					canvas.setBitmap(snapshotBitmap);

					canvas.translate(0, -mCourseLearnPageScrollView.getScrollY());
					mCourseLearnPageView.draw(canvas);

					mCourseLearnSnapImaveView.setImageBitmap(snapshotBitmap);
					mCourseLearnSnapImaveView.setVisibility(View.VISIBLE);
				} catch (OutOfMemoryError e) {
					MobclickAgent.reportError(this, e);
				}

				if (mAudioPlayer != null) {
					stopCourseAudio();

					hideAudioControl(false);
					resetAudioControl();
				}

				if (mVideoPlayer != null) {
					stopCourseVideo();

					hideVideoControl(false);
					resetVideoControl();
				}

				Lesson lesson = mStoreCourse.getCourse().getLessons().get(mLessonPosition);
				ArrayList<LessonSection> lessonSections = lesson.getSections();
				String lessonTitle = lesson.getTitle();

				// Booked before the decrement, for the same reason as in performPageDown.
				countPageView();
				
				mCurrentLessonSectionIndex--;
				initPageData();
				
				LessonSection lessonSection = lessonSections.get(mCurrentLessonSectionIndex);

				mHeaderView.setTitle(lessonSection.getTitle());
				mCourseLearnPageView.setLessonSection(lessonTitle, lessonSection);
				mCourseLearnPageScrollView.scrollTo(0, 0);

				showPageView(true);

				if (mCurrentLessonSectionIndex == 0) {
					mCourseBackButton.setEnabled(false);
				}
				// After moving back a later page exists, so next is enabled.
				if (mCurrentLessonSectionIndex != lessonSections.size()) {
					mCourseNextButton.setEnabled(true);
				}
				
				if (mBookmarkModel != null) {
					mHeaderView.mRightButton.setSelected(true);
				} else {
					mHeaderView.mRightButton.setSelected(false);
				}

				Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
				animation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mCourseLearnSnapImaveView.setVisibility(View.INVISIBLE);
						mCourseLearnSnapImaveView.setImageBitmap(null);

						if (snapshotBitmap != null && !snapshotBitmap.isRecycled()) {
							snapshotBitmap.recycle();
							snapshotBitmap = null;
						}
					}
				});
				mCourseLearnSnapImaveView.startAnimation(animation);

				Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
				animation2.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation arg0) {
					}
				});
				mCourseLearnPageScrollView.startAnimation(animation2);
			}
		} else {
			if (mCourseLearnPageLEIRolePlayItemView != null) {
				mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
				mCourseLearnPageLEIRolePlayItemView = null;
			} else if (isCourseLEIVideoPlaying()) {
				stopCourseLEIVideoPlaying();
			} else {
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_right_bounce);
				mCourseLearnPageScrollView.startAnimation(animation);
			}
		}
	}

	/**
	 * Clears any running fade first; the animated show starts only from INVISIBLE, and the
	 * listener makes the layout visible as the fade begins.
	 */
	private void showProgressView(boolean animated) {
		if (animated) {
			mMainProgressBarLayout.clearAnimation();

			if (mMainProgressBarLayout.getVisibility() == View.INVISIBLE) {
				Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
				animation.setAnimationListener(new ProgressViewAnimationListener(true));
				mMainProgressBarLayout.startAnimation(animation);
			}
		} else {
			if (mMainProgressBarLayout.getVisibility() == View.INVISIBLE) {
				mMainProgressBarLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The animated hide starts only from VISIBLE; the listener hides the layout when the fade
	 * ends.
	 */
	private void hideProgressView(boolean animated) {
		if (animated) {
			mMainProgressBarLayout.clearAnimation();

			if (mMainProgressBarLayout.getVisibility() == View.VISIBLE) {
				Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
				animation.setAnimationListener(new ProgressViewAnimationListener(false));
				mMainProgressBarLayout.startAnimation(animation);
			}
		} else {
			if (mMainProgressBarLayout.getVisibility() == View.VISIBLE) {
				mMainProgressBarLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	private boolean isProgressViewShown() {
		return mMainProgressBarLayout.getVisibility() == View.VISIBLE || mMainProgressBarLayout.getAnimation() != null;
	}

	/**
	 * Sets visibility at the right end of each fade: a show makes the bar and layout visible when
	 * the fade starts, a hide makes them invisible when it ends, so the fade is drawn on a visible
	 * view.
	 */
	private class ProgressViewAnimationListener implements AnimationListener {

		boolean mIsShow;

		ProgressViewAnimationListener(boolean show) {
			mIsShow = show;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			if (mIsShow) {
				mMainProgressBar.setVisibility(View.VISIBLE);
				mMainProgressBarLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (!mIsShow) {
				mMainProgressBar.setVisibility(View.INVISIBLE);
				mMainProgressBarLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Turns a mostly horizontal drag into a page turn; while a snapshot is on screen a turn is
	 * under way and further scrolls are swallowed.
	 */
	class FlingGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (mCourseLearnSnapImaveView.getVisibility() == View.VISIBLE) {
				return true;
			} else {
				try {

					// 左右滑动直接切换页面
					if (Math.abs(e1.getY() - e2.getY()) <= SWIPE_MAX_OFF_PATH) {

						if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
							performPageDown();
							return true;

						} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
							performPageUp();
							return true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	public void showMyDialog() {
		// Only for a lesson with status 1: the confirm action closes the dialog, sets the status
		// back to 0, saves the lesson through the course manager, tells the lesson list to refresh
		// and closes this screen.
		if (mLesson.getStatus() == 1) {
			Dialog diyDialog = CommonUtils.getDialog(this);
			TextView content = (TextView) diyDialog.findViewById(R.id.forward_name);
			content.setText("音视频文件被删除或已损坏需要重新下载才能学习");
			TextView confirm = (TextView) diyDialog.findViewById(R.id.forward_confirm);
			confirm.setText("去下载");

			confirm.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					CommonUtils.dialog.dismiss();
					mLesson.setStatus(0);
					ManagerFactory.managerFactory().courseManager()
							.updateLesson(mStoreCourse.getId(), mLesson);
					sendBroadcast(new Intent(
							LessonActivitiesActivity.ACTION));
					finish();
				}
			});

		}
	}
	
	/**
	 * Loads the data of the current page using the key course id, lesson position, lesson
	 * position, page index: the stored study record, a new sync record, the note and the bookmark.
	 * A stored note is shown by appending a note item with its text, unless the section is empty
	 * or already ends with a note item.
	 */
	private void initPageData() {
		try {
			mStudyRecord = StudyRecordDao.getInstance(getBaseContext()).getStudyRecord(Integer.valueOf(mStoreCourse.getId()), mLessonPosition, mLessonPosition, mCurrentLessonSectionIndex);
			mSyncRecord = SyncRecordDao.getInstance(getBaseContext()).newStudyRecord(Integer.valueOf(mStoreCourse.getId()), mLessonPosition, mLessonPosition, mCurrentLessonSectionIndex);

			LogUtil.err("recordID="+mSyncRecord.getId());
			
			mNote = NoteDao.getInstance(getBaseContext()).findOne(Integer.valueOf(mStoreCourse.getId()), mLessonPosition, mLessonPosition, mCurrentLessonSectionIndex);
			mBookmarkModel = BookmarkDao.getInstance(getBaseContext()).findOne(Integer.valueOf(mStoreCourse.getId()), mLessonPosition, mLessonPosition, mCurrentLessonSectionIndex);

			if (mNote != null) {
				Lesson lesson = mStoreCourse.getCourse().getLessons().get(mLessonPosition);
				ArrayList<LessonSection> lessonSections = lesson.getSections();
				LessonSection lessonSection = lessonSections.get(mCurrentLessonSectionIndex);
				
				ArrayList<LessonSectionItem> items = lessonSection.getItems();
				LessonSectionItem lastItem = items.size() == 0 ? null : items.get(items.size() - 1);

				// The trailing-note check keeps repeated calls, such as one per onResume, from
				// adding the note twice.
				if(lastItem == null || lastItem.getType() == 0) {
				} else {
					LessonNoteTextItem sectionItem = new LessonNoteTextItem();
					sectionItem.setText(mNote.getNote());
					items.add(sectionItem);
				}
			}
			
		} catch (NumberFormatException e) {
			// A non-numeric course id or a database error is only logged, leaving the fields that
			// were not yet assigned as they were.
			e.printStackTrace();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Public accessors for the current page's study and sync records.
	 */
	public StudyRecord studyRecord(){
		return mStudyRecord;
	}
	
	public StudyRecord syncRecord(){
		return mSyncRecord;
	}
	
	/**
	 * Bookmark button: like the note button it first stops the first active item and returns;
	 * otherwise it removes or adds the bookmark of the current page.
	 */
	private OnClickListener mBookmarkOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			hideAudioControl(false);

			if (mVideoPlayer != null) {
				pauseCourseVideo();
				return;
			}

			if (mCourseLearnPageLEIRolePlayItemView != null) {
				mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
				mCourseLearnPageLEIRolePlayItemView = null;
				return;
			}

			if (isCourseLEIAudioPlaying()) {
				stopCourseLEIAudioPlaying();
				return;
			}

			if (isCourseLEIVideoPlaying()) {
				stopCourseLEIVideoPlaying();
				return;
			}

			if (isCourseLEIAudioRecording()) {
				stopCourseLEIAudioRecording();
				return;
			}
			
			// An uploaded bookmark (sync 1) is deleted on the server first and locally only after
			// success; the button and field change there only if the screen is not finishing.
			if ((mBookmarkModel != null) && (mBookmarkModel.getSync() == 1)) {
				try {
					JSONArray data = new JSONArray();
					JSONObject d = new JSONObject();
					
					d.put("courseID", Integer.valueOf(mStoreCourse.getId()));
					d.put("userID", mAccount.getUserID());
					d.put("lessonID", mLessonPosition);
					d.put("sectionID", mLessonPosition);
					d.put("pageID", mCurrentLessonSectionIndex);
					
					data.put(d);
			    	ManagerFactory.managerFactory().courseManager().deleteMarks(new CourseManager.NoteAndBookMarkCallback() {
						
						@Override
						public void onDeleteSuccessed() {
							BookmarkDao.getInstance(getBaseContext()).deleteBookmark(mBookmarkModel);
							showMsg(R.string.course_learn_page_bookmark_remove, Toast.LENGTH_SHORT);
							
							if(!isFinishing()){
								mHeaderView.mRightButton.setSelected(false);
								
								mBookmarkModel = null;
							}
						}
						
						@Override
						public void onDeleteFailed() {
							
							if(!isFinishing()){
							    showMsg("删除书签失败", Toast.LENGTH_SHORT);
							}
						}
					}, data);
				} catch (Exception e) {
					showMsg("删除书签失败", Toast.LENGTH_SHORT);
					MobclickAgent.reportError(getBaseContext(), e);
				} 
			} else if (mBookmarkModel != null) {
				// A bookmark that was never uploaded is removed locally at once.
				BookmarkDao.getInstance(getBaseContext()).deleteBookmark(mBookmarkModel);
				showMsg(R.string.course_learn_page_bookmark_remove, Toast.LENGTH_SHORT);
				mHeaderView.mRightButton.setSelected(false);
				
				mBookmarkModel = null;
			} else {
				// New bookmark with the same key as initPageData's lookup; it is read back after
				// saving so the field holds the row as the DAO returns it.
				mBookmarkModel = new BookMarkModel();
				mBookmarkModel.setCourseId(Integer.valueOf(mStoreCourse.getId()));
				mBookmarkModel.setPageId(mCurrentLessonSectionIndex);
				mBookmarkModel.setDate(new Date());
				mBookmarkModel.setLessonId(mLessonPosition);
				mBookmarkModel.setSectionId(mLessonPosition);

				BookmarkDao.getInstance(getBaseContext()).saveBookmark(mBookmarkModel);
				try {
					mBookmarkModel = BookmarkDao.getInstance(getBaseContext()).findOne(mBookmarkModel.getCourseId(), mLessonPosition, mLessonPosition, mCurrentLessonSectionIndex);
				} catch (DbException e) {
					e.printStackTrace();
				}
				
				mHeaderView.mRightButton.setSelected(true);
				Toast.makeText(getApplicationContext(),R.string.course_learn_page_bookmark_add, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * 验证录音部分的数据是否符合翻页的标准
	 *
	 * @return false 时弹出相应的提示信息并停留在本页面，返回 true 时可以继续翻页
	 */
	private boolean validRecord(boolean next){
		// Checks the recordings of audio response items before a turn; with no study record, or
		// record text that StringUtil.valid rejects, the turn is allowed. For each such item the
		// JSON must hold one entry per response; a score below the course's score line gives state
		// 2, otherwise a recording count below the section's required count gives state 1.
		if (mStudyRecord != null && StringUtil.valid(mStudyRecord.getRecord())) {
			// 音频回应
			int _validType = -1;
			// -1 正常 1 次数不足 2 评分不足
			JSONArray jsonArray;
			try {
				jsonArray = new JSONArray(mStudyRecord.getRecord());
				LessonSection _lessonSection = mLessonSections.get(mCurrentLessonSectionIndex);
				ArrayList<LessonSectionItem> _items = _lessonSection.getItems();
				for (int _i = 0; _i < _items.size(); _i++) {
					LessonLEIAudioResponseItem _item = null;
					if (_items.get(_i).getClass().equals(LessonLEIAudioResponseItem.class)) {
						_item = (LessonLEIAudioResponseItem) _items.get(_i);
					}
					if (_item == null) {
						continue;
					}


					// Example: with a required count of 3, entries with counts 3 and 2 and scores
					// above the line give state 1 and an orange icon; a length mismatch or a low
					// score gives state 2 and a red icon.
					if (jsonArray.length() == _item.getResponses().size()) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							int _cnt = JsonUtil.getInt(jsonObject, "recordedCount");
							int _score = JsonUtil.getInt(jsonObject, "score");
							if (_score < mStoreCourse.getScoreLine()) {
								_validType = 2;
								break;
							}
							if (_validType != 2 && _cnt < _lessonSection.getRecordCount()) {
								_validType = 1;
							}
						}
					} else {
						_validType = 2;
					}
					// The first item that passes ends the check and allows the turn.
					if (_validType == -1) {
						break;
					}


					View view = ViewUtil.inflate(getBaseContext(), null, R.layout.valid_record_layout);
					ImageView resultImg = (ImageView) view.findViewById(R.id.imageView20);
					Button resultBtn = (Button) view.findViewById(R.id.button2);
					Button _forwardBtn = (Button) view.findViewById(R.id.button3);
					// The forward button turns the page anyway in the requested direction; the
					// result button only closes the dialog and stays on the page.
					_forwardBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (next) {
								performPageDown();
							} else {
								performPageUp();
							}
							if (dialog != null) {
								dialog.cancel();
							}
							dialog = null;
						}
					});
					resultBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (dialog != null) {
								dialog.cancel();
							}
							dialog = null;
						}
					});

					if (_validType == 1) {
						resultImg.setImageResource(R.drawable.tip_undone_orange);
						dialog = new MyDialog(this, R.style.myDialogTheme, view);
						dialog.setCanceledOnTouchOutside(false);
						dialog.show();

						return false;
					} else if (_validType == 2) {
						resultImg.setImageResource(R.drawable.tip_undone_red);
						dialog = new MyDialog(this, R.style.myDialogTheme, view);
						dialog.setCanceledOnTouchOutside(false);
						dialog.show();
						return false;
					}
				}

			} catch (JSONException e) {
				// Malformed record JSON is logged and the turn is allowed.
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Starts a daemon timer that adds one second to pageStayBeginTime every second, first after 1
	 * s; the increment holds the activity's lock to match countPageView.
	 */
	public void timer(){//业务操作停留时长计算
		TimerTask task = new TimerTask() {  
            public void run() {  
            	
            	synchronized (CourseLearnActivity.this) {
            		pageStayBeginTime = pageStayBeginTime + 1;
            	}
            }  
        };  
        timer = new Timer(true);  
        timer.schedule(task, 1000,1000);
	}
}
