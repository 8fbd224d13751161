/*
 * Shows one purchased store course: its cover, title, introduction, objective and expiry date, a
 * control for downloading the course package, and a per-lesson download list once the course has
 * status 3. The course is looked up by the position passed in the intent, and it is fetched again
 * from courseManager after a package finishes and after returning from a lesson. Package downloads
 * run through PackageManager objects kept in a shared pool, and they report back through
 * mPackageManagerCallback. Each lesson download runs as a DownloadUtil thread owned by a
 * LessonItemView; these are scheduled through the static per-course mQueue, with at most three
 * started at once, and they report back through a Handler. The lesson rows are built once per
 * course and cached in LessonManagerPool, so the rows, their threads and the queue carry over to
 * later instances of this screen.
 */
package com.syrarel.leiapp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.CourseManager;
import com.syrarel.leiapp.manager.ImageManager;
import com.syrarel.leiapp.manager.LessonManagerPool;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.manager.PackageManager;
import com.syrarel.leiapp.manager.PackageManagerPool;
import com.syrarel.leiapp.manager.RecordManager;
import com.syrarel.leiapp.manager.ThreadManager;
import com.syrarel.leiapp.record.model.Course;
import com.syrarel.leiapp.record.model.Lesson;
import com.syrarel.leiapp.record.model.Page;
import com.syrarel.leiapp.record.model.Section;
import com.syrarel.leiapp.util.ApplicationUtil;
import com.syrarel.leiapp.util.DateUtil;
import com.syrarel.leiapp.util.DownloadUtil;
import com.syrarel.leiapp.util.ImageUtil;
import com.syrarel.leiapp.util.LogUtil;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.util.TimeUtil;
import com.syrarel.leiapp.view.GenericHeaderView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Passed as the click listener for the download button, the cancel-all button and the directory
 * tab; the onClick(View) override below dispatches on the view id.
 */
public class MyStoreCourseDetailActivity extends BaseActivity {

	private GenericHeaderView mGenericHeaderView;
	private TextView mObjectiveTextView;
	private TextView mIntroductionTextView;
	private TextView mTitleTextView;
	private TextView mIntroductionTitleTextView;
	private TextView mObjectiveTitleTextView;

	/**
	 * Pixel sizes of the cover slot, converted from the dip constants below in onCreate; both the
	 * cached-bytes path and mImageLoadCallback decode and outline to these sizes.
	 */
	private int mStoreImageViewItemOutlineWidth;
	private int mStoreImageViewItemWidth;
	private int mStoreImageViewItemHeight;
	private static final int STORE_COURSE_IMAGE_ITEM_OUTLINE_WIDTH_DIP = 1;
	private static final int STORE_COURSE_IMAGE_ITEM_WIDTH_DIP = 85;
	private static final int STORE_COURSE_IMAGE_ITEM_HEIGHT_DIP = 85;

	private ImageView mCoverImageView;

	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;

	private LinearLayout mDownloadStartLayout;
	private LinearLayout mDownloadProgressLayout;
	private Button mDownloadStartButton;
	private ProgressBar mDownloadProgressBar;
	private TextView mDownloadProgressTextView;
	private TextView mDownloadSizeTextView;
	private TextView mDownloadStatusTextView;
	private ImageButton mDownloadProgressButton;
	private RelativeLayout mCourseDetail;
	private RelativeLayout mCourseDir;

	private FrameLayout mCourseDetailFrameLayout;
	private FrameLayout mCourseDirScrollView;
	private FrameLayout mCourseDirFrameLayout;
	private ScrollView mCourseDetailScrollView;
	private TextView mCourseDetailTextView;
	private TextView mCourseDirTextView;
	private ListView mWaitForDownloadLinearLayout;

	private RelativeLayout updateLayout1;
	private RelativeLayout downloadOkRemind;
	private Button iknowButton;
	private Button mDownloadButton;
	private Button mCancelAllDownloadButton;
	private ImageView mCourseDetailImageView;
	private ImageView mCourseDirImageView;
	private DownloadLessonListViewAdapter mDownloadAdapter;

	/**
	 * Fetched again from courseManager by mStoreCoursePosition after a package finishes and on
	 * return from a lesson, so later reads see the refreshed course and its lesson list.
	 */
	private StoreCourse mStoreCourse;
	/**
	 * Index into courseManager's store course list; it is forwarded unchanged to every activity
	 * opened from here.
	 */
	private int mStoreCoursePosition;
	/**
	 * Read and cleared only in onResume, where a true value hides the header menu once.
	 */
	private boolean mUpdateCheckNeeded;
	/**
	 * Running total produced by countStudyTime; it is shown in mCountTime and also sent in the
	 * onResume log entry.
	 */
	private long mCountStudyTime;
	private TextView mCountTime;
	private TextView mCourseExpiredDate;
	/**
	 * Static, so the lesson download queues outlive this activity. The map is keyed by store
	 * course id, and each list holds the rows that are waiting for or running a download for that
	 * course.
	 */
	public static Map<String, List<LessonItemView>> mQueue = new HashMap<String, List<LessonItemView>>();
	/**
	 * Static flag set just before this screen launches a learning or lesson screen; the next
	 * onResume consumes it and refreshes the row of the lesson at mTempPosition.
	 */
	private static boolean isLearned = false;

	/**
	 * Lesson index stored by a row click; onResume uses it to pick the lesson and the list row to
	 * rebuild.
	 */
	private int mTempPosition;

	/**
	 * Builds the whole screen in one pass: view lookup and listeners, the directory tab, the cover
	 * image, the text sections, the package download controls, and finally updateCourseStatus,
	 * which picks the package layout from the course status. The course must exist at the intent's
	 * position, because it is dereferenced straight away for its limit date.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.mystorecoursedetailactivity);
		mGenericHeaderView = (GenericHeaderView) this
				.findViewById(R.id.generic_header_view);
		mStoreImageViewItemWidth = MetrisUtil.dip2Pixel(this,
				STORE_COURSE_IMAGE_ITEM_WIDTH_DIP);
		mStoreImageViewItemHeight = MetrisUtil.dip2Pixel(this,
				STORE_COURSE_IMAGE_ITEM_HEIGHT_DIP);
		mStoreImageViewItemOutlineWidth = MetrisUtil.dip2Pixel(this,
				STORE_COURSE_IMAGE_ITEM_OUTLINE_WIDTH_DIP);
		fadeInAnimation = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out);

		// -1 is the fallback when the caller sent no position extra.
		mStoreCoursePosition = this.getIntent().getIntExtra(
				"GenericActivityCoursePositionInt", -1);
		mStoreCourse = ManagerFactory.managerFactory().courseManager()
				.getMyStoreCourse(mStoreCoursePosition);
		mCountTime = (TextView) findViewById(R.id.count_studytime);
		mCourseExpiredDate = (TextView) findViewById(R.id.course_expired_date);
		mCourseExpiredDate.setText(String.format(getResources().getString(
				R.string.course_expired_date),
				DateUtil.toDateString(mStoreCourse.getLimit())));
		// Detaches this screen from a running package download before finishing, so the pooled
		// manager stops updating these views; unlike the back key in onKeyDown, it does not call
		// updateStoreCourse.
		mGenericHeaderView.setBackButtonListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PackageManagerPool packageManagerPool = ManagerFactory
						.managerFactory().packageManagerPool();
				if (packageManagerPool.hasPackageManager(mStoreCourse)) {
					packageManagerPool.getPackageManager(mStoreCourse)
							.setPackageManagerCallback(null);
				}
				MyStoreCourseDetailActivity.this.finish();
			}
		});
		mGenericHeaderView.setTitle(this.getResources().getString(
				R.string.store_course_detail_activity_title));

		mCourseDetailTextView = (TextView) findViewById(R.id.course_detail_textview);
		mCourseDetailScrollView = (ScrollView) findViewById(R.id.course_detail_scrollview);
		mCourseDetailFrameLayout = (FrameLayout) findViewById(R.id.course_detail_framelayout);
		mCourseDirTextView = (TextView) findViewById(R.id.course_dir_textview);
		mCourseDirScrollView = (FrameLayout) findViewById(R.id.course_dir_scrollview);
		mWaitForDownloadLinearLayout = (ListView) findViewById(R.id.wait_for_download_listview);
		mCourseDirFrameLayout = (FrameLayout) findViewById(R.id.course_dir_framelayout);
		mDownloadButton = (Button) findViewById(R.id.download_button);
		// Both buttons route to onClick(View): the download button to download() and the
		// cancel-all button to clearAllLessonsDownload().
		mDownloadButton.setOnClickListener(this);
		mCourseDetail = (RelativeLayout) findViewById(R.id.course_detail_relativeLayout);
		mCourseDir = (RelativeLayout) findViewById(R.id.course_dir_relativeLayout);
		mCourseDetailImageView = (ImageView) findViewById(R.id.course_detail_imageView1);
		mCourseDirImageView = (ImageView) findViewById(R.id.course_dir_imageView1);
		mCancelAllDownloadButton = (Button) findViewById(R.id.cancel_all_button);
		mCancelAllDownloadButton.setOnClickListener(this);
		mCancelAllDownloadButton.setEnabled(true);
		// The detail tab: it colours its own label orange, the directory label black, and hides
		// every directory container.
		mCourseDetail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mCourseDetailTextView.setTextColor(getResources().getColor(
						R.color.orange));
				mCourseDirTextView.setTextColor(getResources().getColor(
						R.color.black_color));
				mCourseDetailScrollView.setVisibility(View.VISIBLE);
				mCourseDetailFrameLayout.setVisibility(View.GONE);
				mCourseDetailImageView.setVisibility(View.VISIBLE);
				mCourseDirScrollView.setVisibility(View.GONE);
				mCourseDirFrameLayout.setVisibility(View.GONE);
				mCourseDirImageView.setVisibility(View.GONE);
			}
		});
		updateLayout1 = (RelativeLayout) findViewById(R.id.update_layout1);
		downloadOkRemind = (RelativeLayout) findViewById(R.id.download_text_ok_remind);
		iknowButton = (Button) findViewById(R.id.i_know_button1);
		// Hides both reminder overlays and the detail frame, then shows the study time and expiry
		// line through createOther.
		iknowButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				downloadOkRemind.setVisibility(View.GONE);
				updateLayout1.setVisibility(View.GONE);
				mCourseDetailFrameLayout.setVisibility(View.GONE);
				createOther();
			}

		});
		mCourseDir.setOnClickListener(this);
		mCoverImageView = (ImageView) this
				.findViewById(R.id.course_icon_imageview);
		mTitleTextView = (TextView) this
				.findViewById(R.id.course_title_text_view);
		mIntroductionTitleTextView = (TextView) this
				.findViewById(R.id.course_introduction_title_text_view);
		mIntroductionTextView = (TextView) this
				.findViewById(R.id.course_introduction_text_view);
		mObjectiveTitleTextView = (TextView) this
				.findViewById(R.id.course_objective_title_text_view);
		mObjectiveTextView = (TextView) this
				.findViewById(R.id.course_objective_text_view);
		// The directory tab is the one shown first; for courses without status 3 it shows the
		// no_unit layout instead of the lesson list.
		showCourseDir(false);

		ImageManager imageManager = ManagerFactory.managerFactory()
				.imageManager();
		// Bytes returned right away are decoded below; bytes delivered later to mImageLoadCallback
		// go through the same decoding in that callback.
		byte[] bytes = imageManager.loadImageData(mStoreCourse.getCover(),
				mImageLoadCallback);
		if ((bytes != null) && (bytes.length != 0)) {
			BitmapFactory.Options preOption = new BitmapFactory.Options();
			// A bounds-only decode fills outHeight without allocating pixels, so the sample size
			// can be chosen before the real decode.
			preOption.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, preOption);

			// halve the sample size until the image height is close to the item height
			int inSampleSize = 1;
			{
				int height = mStoreImageViewItemHeight;
				int originalHeight = preOption.outHeight;

				// Example: with an item height of 170 px and an image 800 px tall, 400 >= 170
				// gives sample 2, 200 >= 170 gives sample 4, and 100 < 170 stops the loop, so the
				// image decodes at about 200 px tall, never below the item height.
				while (originalHeight / 2 >= height) {
					originalHeight /= 2;
					inSampleSize *= 2;
				}
			}

			BitmapFactory.Options postOption = new BitmapFactory.Options();
			postOption.inSampleSize = inSampleSize;
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0,
					bytes.length, postOption);
			// Same size and constant arguments as in mImageLoadCallback, so both paths produce the
			// same outlined cover.
			Bitmap outlineBitmap = ImageUtil
					.getOutlineBitmap(mStoreImageViewItemWidth,
							mStoreImageViewItemHeight,
							mStoreImageViewItemOutlineWidth,
							-3223858, bitmap);
			// The sampled bitmap is released once getOutlineBitmap has returned; only
			// outlineBitmap is put on screen.
			if (bitmap != null) {
				bitmap.recycle();
			}
			mCoverImageView.setImageBitmap(outlineBitmap);
			mCoverImageView.startAnimation(fadeInAnimation);
		}

		mTitleTextView.setText(mStoreCourse.getTitle());
		mIntroductionTitleTextView
				.setText(R.string.store_course_introduction_title);
		mObjectiveTitleTextView.setText(R.string.store_course_objective_title);

		String introduction = mStoreCourse.getIntroduction();
		// A null or empty introduction hides the title along with the text, so no heading is left
		// without a body; the objective below follows the same rule.
		if ((introduction != null) && (!introduction.equals(""))) {
			mIntroductionTextView.setText(introduction);
			mIntroductionTitleTextView.setVisibility(View.VISIBLE);
			mIntroductionTextView.setVisibility(View.VISIBLE);
		} else {
			mIntroductionTitleTextView.setVisibility(View.GONE);
			mIntroductionTextView.setVisibility(View.GONE);
		}

		String objective = mStoreCourse.getObjective();
		if ((objective != null) && (!objective.equals(""))) {
			mObjectiveTextView.setText(objective);
			mObjectiveTitleTextView.setVisibility(View.VISIBLE);
			mObjectiveTextView.setVisibility(View.VISIBLE);
		} else {
			mObjectiveTitleTextView.setVisibility(View.GONE);
			mObjectiveTextView.setVisibility(View.GONE);
		}

		mDownloadStartLayout = (LinearLayout) this
				.findViewById(R.id.course_download_button_layout);
		mDownloadProgressLayout = (LinearLayout) this
				.findViewById(R.id.course_download_progress_layout);

		mDownloadStartButton = (Button) this
				.findViewById(R.id.course_download_button);
		// The start button is shown for statuses 1 and for any status other than 0 and 2, labelled
		// download or learn by updateCourseStatus; its action depends on the status at the time of
		// the click.
		mDownloadStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mCourseDirScrollView.removeAllViews();
				// Status 3 is the state in which updateCourseStatus labels this button learn, so a
				// click opens the course if it has not expired.
				if (mStoreCourse.getStatus() == 3) {
					Date expiredDate = mStoreCourse.getCourse()
							.getExpireDate();
					Date currentDate = new Date();

					// compareTo is >= 0 when the expiry lies at or after the current moment; for
					// example, a course expiring tomorrow opens, while one that expired yesterday
					// shows the toast with its date.
					if (expiredDate.compareTo(currentDate) >= 0) {
						// Set before launching, so onResume refreshes the course and the lesson
						// list on return.
						isLearned = true;
						Intent intent = new Intent(
								MyStoreCourseDetailActivity.this,
								CourseLearnMenuActivity.class);
						intent.putExtra("GenericActivityCoursePositionInt",
								mStoreCoursePosition);
						startActivity(intent);
					} else {
						String expirationString = String.format(
								MyStoreCourseDetailActivity.this.getResources()
										.getString(
												R.string.my_store_course_expired_message),
								DateUtil.toDateString(expiredDate));
						Toast.makeText(getApplicationContext(),
								expirationString, Toast.LENGTH_LONG).show();
					}
				} else {
					// Any other status starts the package download with fromHeader true, which
					// reuses a manager already in the pool.
					performPackageDownload(true);
				}
			}
		});

		mDownloadProgressBar = (ProgressBar) this
				.findViewById(R.id.course_download_progress_progress_bar);
		mDownloadProgressTextView = (TextView) this
				.findViewById(R.id.course_download_progress_text_view);
		mDownloadSizeTextView = (TextView) this
				.findViewById(R.id.course_download_size_text_view);
		mDownloadStatusTextView = (TextView) this
				.findViewById(R.id.course_download_status_text_view);
		mDownloadProgressButton = (ImageButton) this
				.findViewById(R.id.course_download_control_button);
		// Pause/resume for the package download: a pooled manager means a download is running, so
		// the click cancels it; no manager means the click starts a new one.
		mDownloadProgressButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The click is dropped when the space check fails; any message comes from
				// checkSpaceAvailability itself.
				if (!ApplicationUtil
						.checkSpaceAvailability(getApplicationContext())) {
					return;
				}

				PackageManagerPool packageManagerPool = ManagerFactory
						.managerFactory().packageManagerPool();
				if (packageManagerPool.hasPackageManager(mStoreCourse)) {
					// At 97% and above updateDownloadStatusView shows the extracting or finishing
					// text, and in that range the click does nothing, so a package cannot be
					// cancelled there.
					if (mStoreCourse.getProgress() < 97) {
						PackageManager packageManager = packageManagerPool
								.getPackageManager(mStoreCourse);
						packageManager.cancelPackageRequest();
						packageManagerPool.removePackageManager(mStoreCourse);
						mDownloadProgressButton
								.setBackgroundResource(R.drawable.course_download_progress_resume);
						clearDownloadStatusView();
					}
				} else {
					// fromHeader false creates a manager unconditionally; this branch is reached
					// only when the pool has none for the course.
					performPackageDownload(false);
				}
			}
		});

		// Must come after every package view above has been looked up, because it sets their
		// visibility and text.
		updateCourseStatus();
	}

	/**
	 * Adds up page study time across the recorded lessons of this course. The total is passed to
	 * secondToString, so it is treated as seconds.
	 */
	private void countStudyTime() {
		// Reset first, since createOther calls this from onResume and from the package callback,
		// and the total would otherwise grow on each call.
		mCountStudyTime = 0;
		// The record is initialised for this course id before it is read; the whole computation
		// depends on getRecordCourse having an entry for this course.
		RecordManager.initStudySection(Integer.valueOf(mStoreCourse.getId()), 0, 0);
		HashMap<Integer, Course> courses = RecordManager.getRecordCourse();
		Course course = courses.get(Integer.valueOf(mStoreCourse.getId()));
		HashMap<Integer, Lesson> lessons = course.getLessons();
		Iterator<Integer> iterLesson = lessons.keySet().iterator();
		while (iterLesson.hasNext()) {
			Integer key = iterLesson.next();
			Lesson lesson = lessons.get(key);
			// For each recorded lesson the section is looked up under the same key as that lesson.
			Section section = lesson.getSections().get(key);
			HashMap<Integer, Page> pages = section.getPages();
			Iterator<Integer> iterPage = pages.keySet().iterator();
			while (iterPage.hasNext()) {
				Integer id = iterPage.next();
				Page page = pages.get(id);
				mCountStudyTime += page.getPageStudyTime();
			}
		}
		// The sum is handed to secondToString, so page study times are treated as seconds; for
		// example, 3 pages of 60, 120 and 30 give 210.
		String studyTime = TimeUtil.secondToString(mCountStudyTime);
		mCountTime.setVisibility(View.VISIBLE);
		mCountTime.setText(String.format(getResources().getString(
				R.string.count_studytime), studyTime));
	}

	/**
	 * Shows the total study time and the expiry date line; it is called on resume for courses with
	 * status 3, from the dismiss button on the reminder, and when a package finishes.
	 */
	private void createOther() {
		countStudyTime();
		mCourseExpiredDate.setVisibility(View.VISIBLE);
		mCourseExpiredDate.setText(String.format(getResources().getString(
				R.string.course_expired_date),
				DateUtil.toDateString(mStoreCourse.getLimit())));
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
	}

	/**
	 * Refreshes what may have changed while another screen was on top: the study line, the header
	 * menu and the lesson rows.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Courses without status 3 have no lesson menu, so the header menu is hidden.
		if (mStoreCourse.getStatus() == 3) {
			createOther();
		} else {
			mGenericHeaderView.showMenu(false);
		}
		// The flag is cleared before use, so the refresh runs once per return from a launched
		// screen.
		if (isLearned) {
			isLearned = false;
			mStoreCourse = ManagerFactory.managerFactory().courseManager()
					.getMyStoreCourse(mStoreCoursePosition);
			// Row 0 of mChilds is the select-all row while it exists, so lesson k sits at row k +
			// 1; once showCourseDir has removed that row, the list length equals the lesson count
			// and lesson k sits at row k. Example: 5 lessons with the select-all row give 6 rows,
			// and lesson 2 is replaced at row 3.
			int i = mTempPosition + 1;
			if (mChilds.size() == mStoreCourse.getCourse().getLessons().size()) {
				i = mTempPosition;
			}
			com.syrarel.leiapp.courseparse.Lesson lesson = mStoreCourse
					.getCourse().getLessons().get(mTempPosition);
			// Only a lesson with status 1 gets a new row, built with its 1-based display index so
			// its title matches the other rows.
			if (lesson.getStatus() == 1) {
				mChilds.set(i, new LessonItemView(MyStoreCourseDetailActivity.this, lesson, mTempPosition + 1));
			}
			// Runs unconditionally in this branch, so mDownloadAdapter must exist; it is created
			// in showCourseDir only for courses with status 3.
			mDownloadAdapter.notifyDataSetChanged();
			// Logs the course title, id and the study total with operation type 39 through
			// LogUtil.
			Map<String, Object> data = new HashMap<String, Object>();
			String title = mStoreCourse.getTitle();
			data.put("operationType", 39);
			data.put("operationContent", "累计学习时间");
			data.put("title", title);
			data.put("countTime", mCountStudyTime);
			data.put("id", mStoreCourse.getId());
			LogUtil.writeLog(data);
		} else {
			// The adapter is null until a status 3 course has shown its lesson list, hence the
			// check.
			if (mDownloadAdapter != null) {
				mDownloadAdapter.notifyDataSetChanged();
			}
		}
		if (mUpdateCheckNeeded) {
			mUpdateCheckNeeded = false;
			mGenericHeaderView.showMenu(false);
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Picks the package area from the store course status: 0 hides both layouts, 1 shows the start
	 * button labelled download, 2 shows the progress layout, and any other value shows the start
	 * button labelled learn.
	 */
	private void updateCourseStatus() {
		int downloadStatus = mStoreCourse.getStatus();
		if (downloadStatus == 0) {
			mDownloadStartLayout.setVisibility(View.GONE);
			mDownloadProgressLayout.setVisibility(View.GONE);
		} else if (downloadStatus == 1) {
			mDownloadStartLayout.setVisibility(View.VISIBLE);
			mDownloadProgressLayout.setVisibility(View.GONE);
			mDownloadStartButton
					.setText(R.string.my_store_course_download);
		} else if (downloadStatus == 2) {
			mDownloadStartLayout.setVisibility(View.GONE);
			mDownloadProgressLayout.setVisibility(View.VISIBLE);

			int percentage = mStoreCourse.getProgress();
			mDownloadProgressBar.setProgress(percentage);
			mDownloadProgressTextView
					.setText(String.format("%d%%", percentage));
			mDownloadSizeTextView.setText(getDownloadSizeDisplay(mStoreCourse));

			PackageManagerPool packageManagerPool = ManagerFactory
					.managerFactory().packageManagerPool();
			if (packageManagerPool.hasPackageManager(mStoreCourse)) {
				PackageManager packageManager = packageManagerPool
						.getPackageManager(mStoreCourse);
				packageManager
						.setPackageManagerCallback(mPackageManagerCallback);

				mDownloadProgressButton
						.setBackgroundResource(R.drawable.course_download_progress_pause);

				updateDownloadStatusView(percentage);
			} else {
				mDownloadProgressButton
						.setBackgroundResource(R.drawable.course_download_progress_resume);
				clearDownloadStatusView();
			}
		} else {
			mDownloadStartLayout.setVisibility(View.VISIBLE);
			mDownloadProgressLayout.setVisibility(View.GONE);
			mDownloadStartButton.setText(R.string.my_store_course_learn);
		}
	}

	/**
	 * Checks the course link, then network state and the Wi-Fi preference, before handing off to
	 * handlePackageDownload; each failing check shows a toast and starts nothing.
	 */
	private void performPackageDownload(boolean fromHeader) {
		// When this preference is true, a download without a Wi-Fi connection needs the user's
		// confirmation first.
		boolean settingWifi = this.getSharedPreferences(
				"BankAppSharedPreference", MODE_PRIVATE).getBoolean(
				"BankAppSharedPreferenceKeySettingWifi", false);
		ConnectivityManager connectManager = (ConnectivityManager) this
				.getSystemService(CONNECTIVITY_SERVICE);
		// A link of "1" or "0" blocks the download with a toast; any exception here, such as from
		// a null link, is swallowed and the network checks still run.
		try {
			if (mStoreCourse.getLink().equals("1")) {
				Toast.makeText(getApplicationContext(),
						R.string.package_download_error_remind,
						Toast.LENGTH_LONG).show();
				return;
			} else if (mStoreCourse.getLink().equals("0")) {
				Date expiredDate = mStoreCourse.getLimit();
				Toast.makeText(getApplicationContext(), String.format(
						getApplicationContext().getResources().getString(
								R.string.my_store_course_expired_message),
						DateUtil.toDateString(expiredDate)), Toast.LENGTH_LONG)
						.show();
				return;
			}
		} catch (Exception e) {
		}
		if (connectManager != null) {
			NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();
			if ((networkInfo != null) && networkInfo.isConnectedOrConnecting()) {
				// Wi-Fi being connected or connecting clears the flag, so the confirmation dialog
				// is skipped.
				if (settingWifi) {
					networkInfo = connectManager.getNetworkInfo(
							ConnectivityManager.TYPE_WIFI);
					if ((networkInfo != null)
							&& networkInfo.isConnectedOrConnecting()) {
						settingWifi = false;
					}
				}
				if (settingWifi) {
					final boolean theFromHeader = fromHeader;
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.package_download_none_wifi_confirm);
					builder.setPositiveButton(R.string.dialog_confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The one-time reminder is shown first, then the download
									// starts; cancelling the dialog starts nothing.
									showDownMind();
									handlePackageDownload(theFromHeader);
								}
							});
					builder.setNegativeButton(R.string.dialog_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				} else {
					showDownMind();
					handlePackageDownload(fromHeader);
				}
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.package_download_none_network_message,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getApplicationContext(),
					R.string.package_download_none_network_message,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows the download reminder dialog once: the "firstDownload" key is written before the
	 * dialog appears, so later calls find it set and skip.
	 */
	private void showDownMind() {
		SharedPreferences sp = this.getSharedPreferences(
				"BankAppSharedPreference", Context.MODE_PRIVATE);
		String isFirstDown = sp.getString("firstDownload", null);
		if (isFirstDown == null) {
			sp.edit().putString("firstDownload", "1").commit();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.package_download_remind);
			builder.setPositiveButton("我知道了",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	}

	/**
	 * With fromHeader true it reuses a pooled manager if present, otherwise creates and pools one,
	 * then switches the start layout for the progress layout filled from the current progress;
	 * with fromHeader false it only creates a manager and sets the pause icon, since the progress
	 * layout is already visible then.
	 */
	private void handlePackageDownload(boolean fromHeader) {
		if (fromHeader) {
			PackageManagerPool packageManagerPool = ManagerFactory
					.managerFactory().packageManagerPool();
			// Guards against a second manager for the same course when the start button is tapped
			// while one is already running.
			if (!packageManagerPool.hasPackageManager(mStoreCourse)) {
				PackageManager packageManager = new PackageManager(this);
				packageManager.requestPackage(mStoreCourse,
						mPackageManagerCallback);
				// Pooled after requestPackage, so later hasPackageManager checks on this course
				// find it and treat the download as running.
				packageManagerPool.addPackageManager(packageManager);
			}

			int percentage = mStoreCourse.getProgress();
			mDownloadProgressBar.setProgress(percentage);
			mDownloadProgressTextView
					.setText(String.format("%d%%", percentage));
			mDownloadSizeTextView.setText(getDownloadSizeDisplay(mStoreCourse));
			updateDownloadStatusView(percentage);

			mDownloadProgressButton
					.setBackgroundResource(R.drawable.course_download_progress_pause);

			mDownloadStartLayout.setVisibility(View.GONE);
			mDownloadProgressLayout.setVisibility(View.VISIBLE);
		} else {
			PackageManagerPool packageManagerPool = ManagerFactory
					.managerFactory().packageManagerPool();
			PackageManager packageManager = new PackageManager(this);
			packageManager.requestPackage(mStoreCourse, mPackageManagerCallback);
			packageManagerPool.addPackageManager(packageManager);

			mDownloadProgressButton
					.setBackgroundResource(R.drawable.course_download_progress_pause);
		}
	}

	/**
	 * On back, a running package download is detached from this screen and the course is passed to
	 * updateStoreCourse; the key event is then handled normally by the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			PackageManagerPool packageManagerPool = ManagerFactory
					.managerFactory().packageManagerPool();
			if (packageManagerPool.hasPackageManager(mStoreCourse)) {
				PackageManager packageManager = packageManagerPool
						.getPackageManager(mStoreCourse);
				packageManager.setPackageManagerCallback(null);

				CourseManager courseManager = ManagerFactory.managerFactory()
						.courseManager();
				// Done only while a manager exists, meaning the course's download is still in
				// progress.
				courseManager.updateStoreCourse(mStoreCourse, true);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Receives package download events from the pooled PackageManager; it is detached with
	 * setPackageManagerCallback(null) when this screen is left through back.
	 */
	private PackageManager.PackageManagerCallback mPackageManagerCallback = new PackageManager.PackageManagerCallback() {
		@Override
		public void onPackageRequestFinish() {
			int percentage = mStoreCourse.getProgress();
			mDownloadProgressBar.setProgress(percentage);
			mDownloadProgressTextView
					.setText(String.format("%d%%", percentage));
			mDownloadSizeTextView.setText(getDownloadSizeDisplay(mStoreCourse));
			updateDownloadStatusView(percentage);
			mGenericHeaderView.showMenu(true);
			// The course is fetched again before showCourseDir, because showCourseDir branches on
			// the course status and needs the updated lesson list.
			mStoreCourse = ManagerFactory.managerFactory().courseManager()
					.getMyStoreCourse(mStoreCoursePosition);
			showCourseDir(false);
			createOther();
		}

		@Override
		public void onPackageRequestProcess(int percentage) {
			mDownloadProgressBar.setProgress(percentage);
			mDownloadProgressTextView
					.setText(String.format("%d%%", percentage));
			mDownloadSizeTextView.setText(getDownloadSizeDisplay(mStoreCourse));
			updateDownloadStatusView(percentage);
		}

		@Override
		public void onPackageRequestFail(String message) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					MyStoreCourseDetailActivity.this);

			String errorMessage = String
					.format(MyStoreCourseDetailActivity.this
							.getResources()
							.getString(
									R.string.my_store_course_download_error_message),
							mStoreCourse.getTitle());
			if (message != null) {
				if (!message.equals("")) {
					errorMessage = message;
					// Codes "3", "2", "1" and "0" are mapped to resource or literal text; any
					// other non-empty message is shown as it is.
					if (errorMessage.equals("3"))
						errorMessage = MyStoreCourseDetailActivity.this
								.getResources().getString(
										R.string.package_download_none_network_stop);
					else if (errorMessage.equals("2")) {
						errorMessage = MyStoreCourseDetailActivity.this
								.getResources().getString(
										R.string.package_download_none_network_stop);
						errorMessage = "解压失败！";
					} else if (errorMessage.equals("1"))
						errorMessage = MyStoreCourseDetailActivity.this
								.getResources().getString(
										R.string.package_download_none_network_stop);
					else if (errorMessage.equals("0"))
						errorMessage = MyStoreCourseDetailActivity.this
								.getResources().getString(
										R.string.my_store_course_internal_space_full);
				}
			}
			builder.setMessage(errorMessage);
			builder.setTitle(R.string.my_store_course_download_error_title);
			builder.setPositiveButton(R.string.dialog_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			// Redraws the package area from the stored status once the dialog is up, so the
			// progress layout matches whatever the download left behind.
			updateCourseStatus();
		}
	};

	/**
	 * Delivers cover bytes that were not available when onCreate asked for them.
	 */
	private ImageManager.IImageLoadCallback mImageLoadCallback = new ImageManager.IImageLoadCallback() {
		@Override
		public void imageBytesLoaded(String imageUrl, byte[] imageBytes) {
			// A load for any URL other than this course's cover is ignored, as are null bytes.
			if ((imageBytes != null)
					&& imageUrl.equals(mStoreCourse.getCover())) {
				BitmapFactory.Options preOption = new BitmapFactory.Options();
				preOption.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(imageBytes, 0,
						imageBytes.length, preOption);

				// the item's sizes, as for cached bytes (the cover view has none before layout)
				int heightExpected = mStoreImageViewItemHeight;
				int heightActual = preOption.outHeight;
				int inSampleSize = 1;
				while (heightActual / 2 >= heightExpected) {
					heightActual /= 2;
					inSampleSize *= 2;
				}

				BitmapFactory.Options postOption = new BitmapFactory.Options();
				postOption.inSampleSize = inSampleSize;
				Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0,
						imageBytes.length, postOption);
				Bitmap outlineBitmap = ImageUtil.getOutlineBitmap(
						mStoreImageViewItemWidth,
						mStoreImageViewItemHeight,
						mStoreImageViewItemOutlineWidth, -3223858, bitmap);
				if (bitmap != null) {
					bitmap.recycle();
				}
				mCoverImageView.setImageBitmap(outlineBitmap);
				mCoverImageView.startAnimation(fadeInAnimation);
			}
		}
	};

	/**
	 * Formats the package size in megabytes with two decimals after a fixed label; for example,
	 * 5,242,880 bytes give 5.00. A size of 0 or less returns an empty string, so no size is shown.
	 */
	private String getDownloadSizeDisplay(StoreCourse storeCourse) {
		String display = "";
		long size = storeCourse.getSize();
		if (size > 0) {
			double sizeMega = size / (1024.0 * 1024.0);
			display = String.format("大小: %.2fM", sizeMega);
		}
		return display;
	}

	/**
	 * Maps package progress to the status line: 100 clears it, 98 and 99 show finishing, 97 shows
	 * extracting, and anything lower, including 0, shows downloading.
	 */
	private void updateDownloadStatusView(int percentage) {
		if (percentage == 100) {
			mDownloadStatusTextView.setText("");
		} else if (percentage >= 98) {
			mDownloadStatusTextView
					.setText(R.string.my_store_course_download_status_finishing);
		} else if (percentage >= 97) {
			mDownloadStatusTextView
					.setText(R.string.my_store_course_download_status_extracting);
		} else {
			mDownloadStatusTextView
					.setText(R.string.my_store_course_download_status_downloading);
		}
	}

	private void clearDownloadStatusView() {
		mDownloadStatusTextView.setText("");
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Handles the three views that registered this activity as their listener; a click on any
	 * other id does nothing.
	 */
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.course_dir_relativeLayout:
			showCourseDir(false);
			break;
		case R.id.download_button:
			download();
			break;
		case R.id.cancel_all_button:
			clearAllLessonsDownload();
			break;
		}
	}

	/**
	 * Stops every lesson download of this course: it unchecks the select-all row, cancels each row
	 * whose status is not 1 or 5, resets the scheduler count and empties the queue, then redraws
	 * the directory.
	 */
	private void clearAllLessonsDownload() {
		int count = mChilds.size();
		// Row 0 is a LessonItemView once the select-all row has been removed, so the cast can
		// throw; that case is swallowed and the loop still runs.
		try {
			((SelectAllView) mChilds.get(0)).checkChild(false);
		} catch (Exception e) {
		}
		// Starts at 1 because row 0 is the select-all row while the list still has one.
		for (int i = 1; i < count; i++) {
			LessonItemView lessonItemView = (LessonItemView) mChilds.get(i);
			if (lessonItemView != null
					&& lessonItemView.getLesson().getStatus() != 1
					&& lessonItemView.getLesson().getStatus() != 5) {
				lessonItemView.cancel();
			}
		}
		// Zeroed together with the emptied queue, so the next startThreadDownload recomputes it
		// from scratch.
		threadCount = 0;
		if (mQueue.get(mStoreCourse.getId()) != null) {
			mQueue.get(mStoreCourse.getId()).clear();
		}
		showCourseDir(true);

	}

	/**
	 * Row 0 is the SelectAllView until showCourseDir removes it; the other rows are
	 * LessonItemViews in lesson order. The list is shared through LessonManagerPool under the
	 * course id.
	 */
	private List<View> mChilds = new ArrayList<View>();

	/**
	 * Derives a lesson's server path and local paths from the course link. Example: link
	 * "a/b/pkg.zip", course id "12" and lessonIndex 3 give dir "12/lesson-03" and request path
	 * "a/b/12/lesson-03.zip"; locally, the extract path is "<space
	 * dir>/course_extract_<userId>_12/lesson-03" and the download file is lesson.zip inside it. An
	 * index of 10 or more is not padded, giving "lesson-10".
	 */
	private FileObject getFileObject(final int lessonIndex) {
		int index = mStoreCourse.getLink().lastIndexOf("/") + 1;
		String dir = mStoreCourse.getId()
				+ "/lesson-"
				+ (lessonIndex >= 10 ? lessonIndex : "0" + lessonIndex);
		String fileBasePath = String.format("%s/course_extract_%s_%s",
				ApplicationUtil.getSpaceDirectory(this), ManagerFactory
						.managerFactory().accountManager().getUserId(), dir);
		String fileObject = fileBasePath + "/lesson.zip";
		String requestFilePath = mStoreCourse.getLink()
				.substring(0, index) + dir + ".zip";
		FileObject fo = new FileObject(fileObject, requestFilePath,
				fileBasePath);
		return fo;
	}

	/**
	 * Holds the three paths one lesson download uses: the local zip file, the server path, and the
	 * folder that the zip is extracted into.
	 */
	class FileObject {
		private String downloadPath;
		private String requestFilePath;
		private String Extractpath;

		public FileObject() {

		}

		public FileObject(String downloadPath, String requestFilePath,
				String extractpath) {
			super();
			this.downloadPath = downloadPath;
			this.requestFilePath = requestFilePath;
			Extractpath = extractpath;
		}

		public String getDownloadPath() {
			return downloadPath;
		}

		public void setDownloadPath(String downloadPath) {
			this.downloadPath = downloadPath;
		}

		public String getRequestFilePath() {
			return requestFilePath;
		}

		public void setRequestFilePath(String requestFilePath) {
			this.requestFilePath = requestFilePath;
		}

		public String getExtractpath() {
			return Extractpath;
		}

		public void setExtractpath(String extractpath) {
			Extractpath = extractpath;
		}

		/**
		 * Removes only the downloaded zip, not the extract folder; failures are printed and not
		 * rethrown.
		 */
		public void delFile() {
			try {
				File file = new File(this.downloadPath);
				if (file.exists()) {
					file.delete();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Queues every checked lesson row whose status is not 2, 4 or 1, then hands the queue to
	 * startThreadDownload.
	 */
	private void download() {
		int count = mChilds.size();
		for (int i = 0; i < count; i++) {
			// Row 0 is skipped as the select-all row; the cast below relies on the select-all row
			// still being present.
			if (i != 0) {
				LessonItemView lessonView = (LessonItemView) mChilds.get(i);
				com.syrarel.leiapp.courseparse.Lesson lesson = lessonView
						.getLesson();
				// The per-course list is created on first use, so later code can call get on it.
				if (mQueue.get(mStoreCourse.getId()) == null) {
					mQueue.put(mStoreCourse.getId(),
							new ArrayList<LessonItemView>());
				}
				if (lesson.isChecked()
						&& lesson.getStatus() != 2
						&& lesson.getStatus() != 4
						&& lesson.getStatus() != 1) {
					// A row that is already queued is logged and not added again, so one lesson
					// never holds two queue places.
					if (mQueue.get(mStoreCourse.getId()).size() != 0
							&& mQueue.get(mStoreCourse.getId()).indexOf(
									lessonView) != -1) {
						LogUtil.err("已存在");
					} else {
						mQueue.get(mStoreCourse.getId()).add(lessonView);
					}

				}
			}
		}

		startThreadDownload();
	}

	/**
	 * Row 0 of the lesson list; it toggles the check state of every lesson row with status 0.
	 */
	private class SelectAllView extends RelativeLayout {
		private List<com.syrarel.leiapp.courseparse.Lesson> lessons;

		public SelectAllView(Context context) {
			super(context);
			this.mContext = context;
			init();
		}

		private void init() {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(
					R.layout.wait_for_download_select_all, this);
			this.mCheckImage = (ImageView) view
					.findViewById(R.id.check_imageView1);
			this.mUnCheckImage = (ImageView) view
					.findViewById(R.id.uncheck_imageView1);
			// Captures the lesson list when the row is built, so checkChild reads lesson statuses
			// from this list.
			lessons = mStoreCourse.getCourse().getLessons();
			this.mCheckImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					checkChild(false);
				}

			});
			this.mUnCheckImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					checkChild(true);
				}

			});
		}

		/**
		 * flag true shows the checked icon and checks every lesson row with status 0; false
		 * unchecks them. Rows are matched by position, with row i holding lesson i - 1.
		 */
		public void checkChild(boolean flag) {
			if (flag) {
				this.mUnCheckImage.setVisibility(View.GONE);
				this.mCheckImage.setVisibility(View.VISIBLE);
				allCheck = true;
			} else {
				this.mCheckImage.setVisibility(View.GONE);
				this.mUnCheckImage.setVisibility(View.VISIBLE);
				allCheck = false;
			}
			int childCount = mWaitForDownloadLinearLayout.getChildCount();
			int childCount1 = mChilds.size();
			for (int i = 0; i < childCount1; i++) {
				if (i != 0) {
					View vChild = mWaitForDownloadLinearLayout.getChildAt(i);
					vChild = mChilds.get(i);
					// Lessons with any status other than 0 keep their current icon, so rows in
					// progress or already downloaded are not turned into checkboxes.
					if ((lessons.get(i - 1).getStatus()) == 0) {
						((LessonItemView) vChild).setShowCheck(!flag);
						if (i != 0) {
							mStoreCourse.getCourse().getLessons()
									.get(i - 1).setChecked(flag);
						}
					}
				}
			}
		}

		private ImageView mCheckImage;
		private ImageView mUnCheckImage;
		private Context mContext;
		/**
		 * Read by the list's item click listener to decide which way to toggle.
		 */
		public boolean allCheck = false;
	}

	/**
	 * Shows the download frame while any lesson is missing, then starts up to three queued rows
	 * and marks the rest as waiting.
	 */
	private void startThreadDownload() {
		if (!isDownloadedAll()) {
			mCourseDirFrameLayout.setVisibility(View.VISIBLE);
		} else {
			mCourseDirFrameLayout.setVisibility(View.GONE);
		}
		if (mQueue.get(mStoreCourse.getId()) != null) {
			// threadCount becomes the smaller of 3 and the queue length; for example, a queue of 2
			// gives 2.
			threadCount = 3;
			if (threadCount > mQueue.get(mStoreCourse.getId()).size()) {
				threadCount = mQueue.get(mStoreCourse.getId()).size();
			}
			// The lock covers the scan and the thread starts, so two schedulers cannot both see a
			// free place and start more than three.
			synchronized (lock) {
				for (int i = 0; i < mQueue.get(mStoreCourse.getId()).size(); i++) {
					// Example: 5 queued rows and no running thread start rows 0, 1 and 2; rows 3
					// and 4 fail the i < 3 test and get the waiting icon. A row whose thread is
					// alive is left as it is.
					if (i < 3
							&& downloadingCount() < 3
							&& !mQueue.get(mStoreCourse.getId()).get(i)
									.getThreadStatus()) {
						mQueue.get(mStoreCourse.getId()).get(i)
								.startDownload();
					} else {
						// setDownloadProccess(-1, 0, true) shows the waiting icon and sets status
						// 4 unless the lesson has status 3.
						if (!mQueue.get(mStoreCourse.getId()).get(i)
								.getThreadStatus()) {
							mQueue.get(mStoreCourse.getId()).get(i)
									.setDownloadProccess(-1, 0, true);
						}
					}
				}
			}
		}
	}

	/**
	 * Counts rows in this course's queue whose thread is alive; it expects the queue to exist,
	 * which startThreadDownload checks before calling it.
	 */
	private int downloadingCount() {
		int cnt = 0;
		for (int i = 0; i < mQueue.get(mStoreCourse.getId()).size(); i++) {
			if (mQueue.get(mStoreCourse.getId()).get(i).getThreadStatus()) {
				cnt++;
			}
		}

		return cnt;
	}

	/**
	 * Opens the directory tab. For a course with status 3 it shows the lesson list, building the
	 * rows on first use and showing a one-time overlay; for any other course it shows the no_unit
	 * layout.
	 */
	private void showCourseDir(boolean b) {
		mCourseDirTextView.setTextColor(getResources().getColor(R.color.orange));
		mCourseDetailTextView.setTextColor(getResources().getColor(
				R.color.black_color));
		mCourseDirImageView.setVisibility(View.VISIBLE);
		mCourseDetailImageView.setVisibility(View.GONE);
		if (mStoreCourse.getStatus() == 3) {
			// The header menu opens the course's menu screen for this course position.
			mGenericHeaderView
					.setMyStoreMenuOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent i = new Intent(
									MyStoreCourseDetailActivity.this,
									MyStoreCourseMenuItemActivity.class);
							i.putExtra("GenericActivityCoursePositionInt",
									mStoreCoursePosition);
							MyStoreCourseDetailActivity.this.startActivity(i);
						}
					});
			// The same list view is moved into the container again on each call, so removeAllViews
			// comes first, leaving it with one parent.
			mCourseDirScrollView.removeAllViews();
			mCourseDirScrollView.addView(mWaitForDownloadLinearLayout);
			// Rows are taken from LessonManagerPool when present, so a new instance of this screen
			// shows the same row objects and any downloads they are running.
			mChilds = LessonManagerPool.getMap().get(mStoreCourse.getId());
			if (mChilds == null) {
				mChilds = new ArrayList<View>();
				LessonManagerPool.getMap().put(mStoreCourse.getId(), mChilds);
				ArrayList<com.syrarel.leiapp.courseparse.Lesson> lessons = mStoreCourse.getCourse()
						.getLessons();
				// Builds lessons.size() + 1 rows: index 0 is the select-all row, and lesson k - 1
				// gets row k with display index k.
				for (int i = 0; i < lessons.size() + 1; i++) {
					if (i == 0) {
						SelectAllView selectAllItem = new SelectAllView(
								MyStoreCourseDetailActivity.this);
						mChilds.add(selectAllItem);
					} else {
						LessonItemView lessonItem = new LessonItemView(
								MyStoreCourseDetailActivity.this,
								lessons.get(i - 1), i);
						mChilds.add(lessonItem);
					}
				}
			}
			
			// The adapter and item listener are created once per activity, even though this method
			// runs many times.
			if (mDownloadAdapter == null) {
				mDownloadAdapter = new DownloadLessonListViewAdapter();
				mWaitForDownloadLinearLayout.setAdapter(mDownloadAdapter);
				mWaitForDownloadLinearLayout
						.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0,
									View v, int position, long arg3) {
								// Only a click on the select-all row toggles; both branches pass
								// !allCheck to checkChild.
								if (position == 0 && v instanceof SelectAllView) {
									boolean flag = ((SelectAllView) v).allCheck;
									if (flag) {
										((SelectAllView) v).checkChild(!flag);
									} else {
										((SelectAllView) v).checkChild(!flag ? true
												: false);
									}
								}
							}

						});
			}

			SharedPreferences remind = this.getSharedPreferences(
					"BankAppSharedPreference", MODE_PRIVATE);
			// The overlay key combines the user id and the course id, so each user sees the
			// overlay once per course.
			String key = "LessonDownloadRemind_"
					+ ManagerFactory.managerFactory().accountManager()
							.getUserId() + "_"
					+ mStoreCourse.getCourse().getId();
			boolean firstOpenLessonDownload = remind.getBoolean(key, false);
			if (!firstOpenLessonDownload) {
				LayoutInflater inflater = (LayoutInflater) this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = inflater.inflate(R.layout.lesson_download_first_remind,
						null);
				// The overlay covers the screen until tapped; it is only hidden, not removed.
				this.addContentView(v, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						arg0.setVisibility(View.GONE);
					}
				});
				remind.edit().putBoolean(key, true).commit();
			}
			// The download frame stays visible while any lesson has a status other than 1.
			mCourseDetailFrameLayout.setVisibility(View.GONE);
			if (isDownloadedAll() == false) {
				mCourseDirFrameLayout.setVisibility(View.VISIBLE);
			} else {
				// When every lesson has status 1, the queue for the course is dropped and the
				// select-all row is removed, since nothing is left to select.
				if (mQueue.get(mStoreCourse.getId()) != null) {
					mQueue.remove(mStoreCourse.getId());
				}
				mCourseDirFrameLayout.setVisibility(View.GONE);
				if (mChilds.get(0) instanceof SelectAllView) {
					mChilds.remove(0);
				}
			}
		} else {
			// Courses without status 3 get the no_unit layout in the container, and the detail
			// frame is shown.
			mCourseDirScrollView.removeAllViews();
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.no_unit_layout, null);
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			param.gravity = 15;
			mCourseDirScrollView.addView(view);
			mCourseDetailFrameLayout.setVisibility(View.VISIBLE);
		}
		mCourseDetailScrollView.setVisibility(View.GONE);
		mCourseDirScrollView.setVisibility(View.VISIBLE);
	}

	/**
	 * Menu item id 1 resets the lesson in the long-pressed row to status 0 and starts its download
	 * again; the position indexes mChilds directly, so row 0 is the select-all row while it
	 * exists.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int position = menuInfo.position;
		if (item.getItemId() == 1) {
			((LessonItemView) mChilds.get(position)).getLesson().setStatus(0);
			((LessonItemView) mChilds.get(position)).startDownload();
			if (mChilds.size() > mStoreCourse.getCourse().getLessons().size()) {
				int i = position - 1;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * True only when every lesson has status 1; an empty lesson list also gives true.
	 */
	private boolean isDownloadedAll() {
		boolean flag = true;
		List<com.syrarel.leiapp.courseparse.Lesson> lessons = mStoreCourse
				.getCourse().getLessons();
		for (com.syrarel.leiapp.courseparse.Lesson lesson : lessons) {
			if (lesson.getStatus() != 1) {
				flag = false;
				break;
			}
		}
		return flag;
	}

	/**
	 * Used only by startThreadDownload to guard its scan and thread starts.
	 */
	private Object lock = new Object();
	/**
	 * Scheduler count: startThreadDownload sets it, RESUME clicks raise it, and finish, fail and
	 * pause lower it; message 1 and pause start the next queued rows when it falls below 3,
	 * message 0 only when it reaches 0.
	 */
	private int threadCount = 3;

	/**
	 * One lesson row: it shows the lesson's download or study state, owns the lesson's
	 * DownloadUtil thread and Handler, and reacts to taps on its status icon according to the tag
	 * stored on that icon.
	 */
	public class LessonItemView extends RelativeLayout implements View.OnClickListener {
		private FileObject mFileObject;
		private Handler handler;

		public LessonItemView(Context context,
				com.syrarel.leiapp.courseparse.Lesson lesson, int index) {
			super(context);
			this.mContext = context;
			this.mLesson = lesson;
			mIndex = index;
			init();
		}

		private com.syrarel.leiapp.courseparse.Lesson mLesson;
		private int mIndex;
		/**
		 * Tag values stored on the status icon; onClick switches on them to choose the action.
		 * DOWNLOADING is not assigned anywhere in this class.
		 */
		private final int NO_CHECK = 1, CHECK = 2, RESUME = 3, PAUSE = 4,
				WAIT = 5, DOWNLOADING = 6;

		private void init() {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View v = inflater.inflate(R.layout.mystorecourse_lesson_item_layout,
					this);

			mLessonTitleTextView = (TextView) v
					.findViewById(R.id.lesson_title_textView);
			mLessonProcessLayout = (LinearLayout) v
					.findViewById(R.id.lesson_process_layout);
			mDownloadingLayout = (LinearLayout)v.findViewById(R.id.downloading_layout);
			mLessonSizeTextView = (TextView) v
					.findViewById(R.id.lesson_size_textView);
			mProgressBar = (ProgressBar) v
					.findViewById(R.id.lesson_dowload_progressBar1);
			mDowloadedSize = (TextView) v
					.findViewById(R.id.lesson_dowloaded_size_textView1);
			mDownloadStatusImageView = (ImageView) v
					.findViewById(R.id.status_imageview);
			mDownloadStatusImageView.setOnClickListener(this);
			mLessonScoreLayout = (RelativeLayout) v
					.findViewById(R.id.lesson_score_layout);
			mLessonScoreBackgroudLayout = (LinearLayout) v
					.findViewById(R.id.lesson_score_background);
			mLessonScoreTextView = (TextView) v
					.findViewById(R.id.lesson_score_textview);

			String title = mLesson.getTitle();

			// mIndex is 1-based, so the first lesson reads "1." before its title.
			mLessonTitleTextView.setText(mIndex + "." + title);

			mLessonProcessLayout.setVisibility(View.GONE);

			
			// Status 2 or 3 rebuilds a paused row: the stored progress and sizes with the resume
			// icon, so a tap restarts the download.
			if (mLesson.getStatus() == 3
					|| mLesson.getStatus() == 2) {
				mDownloadingLayout.setVisibility(View.VISIBLE);
				mLessonSizeTextView.setText(mLesson.getProgress() + "%");
				mProgressBar.setProgress(mLesson.getProgress());
				// Length is in bytes; for example, 3,145,728 bytes show as 3.0M.
				float totalSize = mLesson.getLength() / 1024f / 1024f;
				mDowloadedSize.setText(String.format("%.1fM/%.1fM",
						mLesson.getSize(), totalSize));
				mDownloadStatusImageView
						.setImageResource(R.drawable.course_download_progress_resume);
				mDownloadStatusImageView.setTag(RESUME);
			} else if (mLesson.getStatus() == 0) {
				mDownloadStatusImageView
						.setImageResource(R.drawable.checkbox);
				mDownloadStatusImageView.setTag(NO_CHECK);
			} else if (mLesson.getStatus() == 1) {
				setDownloadProccess(0, 0, false);
			} else if (mLesson.getStatus() == 4) {
				setDownloadProccess(-1, 0, true);
			}
			
			// A long press on a row with status 1 asks before downloading the lesson again;
			// returning false lets the press go on to other handlers.
			OnLongClickListener longClick = new OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					if (getLesson().getStatus() == 1) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MyStoreCourseDetailActivity.this);
						builder.setMessage("是否重新下载！");
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.cancel();
										startDownload();
									}
								});
						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}
					return false;
				}

			};
			v.findViewById(R.id.lesson_title_layout).setOnLongClickListener(
					longClick);
			// A tap on the title opens the lesson's directory screen and records the lesson index,
			// so onResume can refresh this row afterwards.
			v.findViewById(R.id.lesson_title_layout).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							isLearned = true;
							int temp = getLesson().getIndex();
							mTempPosition = temp;
							Intent intent = new Intent(
									MyStoreCourseDetailActivity.this,
									CourseDirectoryActivity.class);
							intent.putExtra("GenericActivityCoursePositionInt",
									mStoreCoursePosition);
							intent.putExtra("GenericActivityCourseLessonPositionInt", temp);
							intent.putExtra("fromwhere", true);
							MyStoreCourseDetailActivity.this
									.startActivity(intent);
						}
					});

		}
		

		public void setFileObject(FileObject fo) {
			this.mFileObject = fo;
		}

		private ProgressBar mProgressBar;
		private TextView mDowloadedSize;
		private LinearLayout mLessonProcessLayout;
		private RelativeLayout mLessonScoreLayout;
		private TextView mLessonScoreTextView;
		private LinearLayout mLessonScoreBackgroudLayout;
		private TextView mLessonTitleTextView;
		private LinearLayout mDownloadingLayout;
		private TextView mLessonSizeTextView;
		private ImageView mDownloadStatusImageView;
		private DownloadUtil thread;
		private Context mContext;
		private int recordProccess;
		private float totalSize;

		/**
		 * A row counts as downloading only while its thread object exists and is still alive.
		 */
		public boolean getThreadStatus() {
			
			return thread == null ? false : thread.isAlive();

		}

		/**
		 * Switches the row to the in-progress look, with the pause icon and its PAUSE tag, before
		 * any progress arrives.
		 */
		private void proccess() {
			mLessonProcessLayout.setVisibility(View.GONE);
			mDownloadStatusImageView
					.setImageResource(R.drawable.course_download_progress_pause);
			mDownloadStatusImageView.setTag(PAUSE);
			mDownloadingLayout.setVisibility(View.VISIBLE);
		}

		/**
		 * Starts or restarts this lesson's download: status 2, a new Handler for the thread's
		 * messages, paths from getFileObject if none are stored, then a new DownloadUtil thread;
		 * each message code updates the row, the queue and the scheduler count.
		 */
		public void startDownload() {
			proccess();
			mLesson.setStatus(2);
			thread = null;
			handler = null;
			final HashMap<String, String> eventData = new HashMap<String, String>();
			// A Handler created with no looper argument binds to the calling thread's looper, so
			// calls from click and menu handlers run these messages on the main thread.
			handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {

					switch (msg.what) {
					// Progress: arg1 is the percent and arg2 the downloaded byte count, both
					// passed to setDownloadProccess.
					case 2:
						int proccess = msg.arg1;
						int dowloaded = msg.arg2;

						// A lesson already reset to status 0 by cancel ignores any later progress
						// above zero, so a stopped row does not come back.
						if (mLesson.getStatus() == 0
								&& proccess > 0) {
							handler = null;
							return;
						}
						mLesson.setProgress(proccess);
						if (mLesson.getStatus() != 2) {
							mLesson.setStatus(2);
						}
						setDownloadProccess(proccess, dowloaded, true);
						break;
					// Switches the size text to the literal extracting label and hides the status
					// icon while the zip is unpacked.
					case 5:
						mLessonSizeTextView.setText("解压中");
						mDownloadStatusImageView.setVisibility(View.GONE);
						break;
					// Failure: the row is reset and leaves the queue, a fail event is sent, and
					// queue scheduling restarts once threadCount reaches 0.
					case 0:
						cancel();
						if (mQueue.get(mStoreCourse.getId()) != null) {
							mQueue.get(mStoreCourse.getId()).remove(v);
						}
						moblickEvent(eventData, "LESSON_DOWNLOAD_FAIL");
						threadCount--;
						if (threadCount == 0) {
							startThreadDownload();
						}
						break;
					// msg.obj must be a Long holding the lesson length; it is stored on the lesson
					// and saved through courseManager on a short pool, off the main thread.
					case 4:
						long length = (Long) msg.obj;
						mLesson.setLength(length);
						ThreadManager.getInstance().createShortPool().execute(new Runnable() {
							@Override
							public void run() {
								ManagerFactory.managerFactory().courseManager()
									.updateLesson(
										mStoreCourse.getId(),
										mLesson);
							}
						});
						break;
					// Finished: the thread is told to stop and dropped, the row switches to the
					// study view, the lesson is unchecked and set to status 1, and it leaves the
					// queue, freeing a place for the next lesson.
					case 1:
						if (thread != null) {
							thread.setRun(false);
							thread = null;
						}
						if (handler != null) {
							handler = null;
						}
						mFileObject = null;
						mDownloadStatusImageView.setVisibility(View.GONE);
						setDownloadProccess(0, 0, false);
						mLesson.setChecked(false);
						mLesson.setStatus(1);
						if (mQueue.get(mStoreCourse.getId()) != null) {
							mQueue.get(mStoreCourse.getId()).remove(v);
						}
						// The next queued rows are started while fewer than 3 places are counted
						// as in use.
						threadCount--;
						if (threadCount < 3) {
							startThreadDownload();
						}
						// The lesson is saved and the end event sent on a long pool thread; an
						// exception there is printed and does not reach the row.
						ThreadManager.getInstance().createLongPool().execute(new Runnable() {
							@Override
							public void run() {
								try {
									ManagerFactory.managerFactory()
											.courseManager()
											.updateLesson(
													mStoreCourse.getId(),
													mLesson);
									moblickEvent(eventData,
											"LESSON_DOWNLOAD_END");
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

						break;

					}

				}

			};
			// Stored paths are reused on a restart; setFileObject is the other way they can be
			// supplied.
			if (mFileObject == null) {
				mFileObject = getFileObject(mIndex);
			}
			// Always true here, since thread was cleared above, so each call starts a new thread.
			if (thread == null) {
				thread = new DownloadUtil(mIndex, mStoreCourse,
						mFileObject.getDownloadPath(),
						mFileObject.requestFilePath, mFileObject.Extractpath,
						handler);

				thread.start();

			}
			moblickEvent(eventData, "LESSON_DOWNLOAD_BEGIN");
		}

		/**
		 * Adds the user id and name, the course id and the lesson index to the shared map and
		 * sends it as a MobclickAgent event; the same map is reused for the begin, fail and end
		 * events of one download.
		 */
		private void moblickEvent(HashMap<String, String> eventData,
				String EVENT_ID) {
			eventData.put("userId", ManagerFactory.managerFactory()
					.accountManager().getUserId() + "");
			eventData.put("userName", ManagerFactory.managerFactory()
					.accountManager().getUserName());
			eventData.put("courseID", mStoreCourse.getCourse().getId());
			eventData.put("lessonIndex", mIndex + "");
			MobclickAgent.onEvent(MyStoreCourseDetailActivity.this, EVENT_ID,
					eventData);
		}

		/**
		 * Stops the thread with setRun(false) and interrupt, resets the row to an unchecked box
		 * with status 0 and length 0, deletes the partial zip, and removes the row from the queue;
		 * any exception is printed.
		 */
		public void cancel() {
			try {
				if (thread != null) {
					this.thread.setRun(false);
					this.thread.interrupt();
					thread = null;
				}
				if (handler != null) {
					handler = null;
				}
				mDownloadStatusImageView.setImageResource(R.drawable.checkbox);
				mDownloadStatusImageView.setSelected(false);
				mDownloadStatusImageView.setTag(NO_CHECK);
				mDownloadingLayout.setVisibility(View.GONE);
				mLesson.setLength(0);
				mLesson.setStatus(0);
				mLesson.setChecked(false);
				if (this.mFileObject != null) {

					File file = new File(this.mFileObject.getDownloadPath());
					if (file.exists()) {
						file.delete();
					}
				}
				// Removal by identity, so only this row leaves the list.
				if (mQueue.get(mStoreCourse.getId()) != null) {
					if (mQueue.get(mStoreCourse.getId()).contains(this)) {
						mQueue.get(mStoreCourse.getId()).remove(this);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * With display true and proccess -1 the row shows the waiting state; with display true and
		 * any other value it shows progress; with display false it switches to the study view with
		 * scores.
		 */
		public void setDownloadProccess(int proccess, int downloaded,
				boolean display) {
			// Re-reads the lesson from the current course by index, so the row follows the lesson
			// object after mStoreCourse has been replaced.
			mLesson = mStoreCourse.getCourse().getLessons().get(mLesson.getIndex());
			
			// A paused lesson with status 3 keeps its resume icon; any other lesson becomes
			// waiting, with status 4.
			if (proccess == -1 && display) {
				if (mLesson.getStatus() != 3) {
					mDownloadStatusImageView
							.setImageResource(R.drawable.course_download_progress_pause);
					mDownloadStatusImageView.setTag(WAIT);
					mLesson.setStatus(4);
				}
			} else if (display) {
				mLessonSizeTextView.setText(proccess + "%");
				mProgressBar.setProgress(proccess);
				// The total is computed once from the lesson length and then kept, so later
				// progress reuses it.
				if (totalSize == 0) {
					totalSize = mLesson.getLength() / 1024f / 1024f;
				}
				// Progress of 0 or equal to the last shown value skips the size text; for example,
				// two messages at 40% update the text once.
				if (proccess == 0 || proccess == recordProccess) {
					return;
				}
				recordProccess = proccess;
				float size = downloaded / 1024f / 1024f;
				mDowloadedSize.setText(String.format("%.1fM/%.1fM", size,
						totalSize));
			} else if (!display) {
				mDownloadingLayout.setVisibility(View.GONE);
				mDownloadStatusImageView.setVisibility(View.GONE);
				mLessonProcessLayout.setVisibility(View.VISIBLE);
				mLessonScoreLayout.setVisibility(View.VISIBLE);
				updateProgress();
			}
		}

		/**
		 * Sums study time, counts completed pages and totals their scores for this lesson from the
		 * record.
		 */
		public void updateProgress() {
			String jindu = "0%";
			long _studyTime = 0;
			int _completeCount = 0;
			int score = 0;
			// The record is initialised for this lesson before it is read, as in countStudyTime
			// for the course.
			RecordManager.initStudySection(Integer.valueOf(mStoreCourse.getId()), mLesson.getIndex(), mLesson.getIndex());
			HashMap<Integer, Course> courses = RecordManager.getRecordCourse();
			Course course = courses.get(Integer.valueOf(mStoreCourse.getId()));
			HashMap<Integer, Lesson> lessons = course.getLessons();
			Lesson lesson = lessons.get(mLesson.getIndex());
			Section section = lesson.getSections().get(mLesson.getIndex());
			HashMap<Integer, Page> pages = section.getPages();
			Iterator<Integer> iter = pages.keySet().iterator();
			while (iter.hasNext()) {
				Integer id = iter.next();
				Page page = pages.get(id);
				_studyTime += page.getPageStudyTime();
				int complete = page.getComplete();
				if (complete != 0) {
					_completeCount++;
					score += page.getScore();
				}
			}
			// The score sum is averaged over the lesson's section count and truncated; for
			// example, page scores 80 and 90 over 4 sections give 42.
			if (mLesson.getSections().size() > 0) {
				score = (int) (score / (float) mLesson.getSections().size());
			}
			// Progress is the share of completed pages over the section count; for example, 2 of 4
			// gives 50%, while no completed page leaves "0%".
			if (_completeCount > 0) {
				jindu = ((int) ((_completeCount / (float) mLesson.getSections()
						.size()) * 100)) + "%";
			}

			// The study total goes through secondToString, so it is treated as seconds.
			String studyTime = TimeUtil.secondToString(_studyTime);

			((TextView) findViewById(R.id.lesson_process_layout)
					.findViewById(R.id.listview_status_textview))
					.setText("进度" + jindu);
			((TextView) findViewById(R.id.lesson_process_layout)
					.findViewById(R.id.study_time_textview)).setText("累计学习时间："
					+ studyTime);
			mLessonScoreTextView.setText(score + "");
			// A score of 0 gets a different background from any other score.
			if (score == 0) {
				mLessonScoreBackgroudLayout
						.setBackgroundResource(R.drawable.shape_lesson_zore_score_background);
			} else {
				mLessonScoreBackgroudLayout
						.setBackgroundResource(R.drawable.shape_record_finished_background);
			}
		}

		public com.syrarel.leiapp.courseparse.Lesson getLesson() {
			return mLesson;
		}

		/**
		 * Stops the thread with setRun(false) and no interrupt, removes the row from the queue,
		 * lets the scheduler start another lesson, and leaves the row resumable with status 3; the
		 * partial file is kept.
		 */
		public void pause() {
			if (thread != null) {
				thread.setRun(false);
			}
			thread = null;
			handler = null;
			if (mQueue.get(mStoreCourse.getId()) != null) {
				if (mQueue.get(mStoreCourse.getId()).contains(v)) {
					mQueue.get(mStoreCourse.getId()).remove(v);
				}
			}
			threadCount--;
			if (threadCount < 3) {
				startThreadDownload();
			}
			mDownloadStatusImageView.setVisibility(View.VISIBLE);
			mDownloadStatusImageView
					.setImageResource(R.drawable.course_download_progress_resume);
			mDownloadStatusImageView.setTag(RESUME);
			mLesson.setStatus(3);
		}

		/**
		 * Reference to this row for the Handler code, where this would refer to the Handler.
		 */
		private View v = this;

		/**
		 * Dispatches on the status icon's tag: a checkbox tap flips the check state, RESUME queues
		 * this row and restarts its download, PAUSE pauses it unless the lesson has status 1, and
		 * WAIT cancels it.
		 */
		@Override
		public void onClick(View arg0) {
			int tag = (Integer) arg0.getTag();
			switch (tag) {
			case NO_CHECK:
				setShowCheck(false);
				break;
			case CHECK:
				setShowCheck(true);
				break;
			// The row is appended to the queue and threadCount raised by hand, since startDownload
			// is called directly here rather than through startThreadDownload.
			case RESUME:
				if (mQueue.get(mStoreCourse.getId()) == null) {
					mQueue.put(mStoreCourse.getId(),
							new ArrayList<LessonItemView>());
				}
				mQueue.get(mStoreCourse.getId()).add(this);
				threadCount++;
				mDownloadStatusImageView.setVisibility(View.VISIBLE);
				mDownloadStatusImageView
						.setImageResource(R.drawable.course_download_progress_pause);
				mDownloadStatusImageView.setTag(PAUSE);
				startDownload();
				break;
			case PAUSE:
				if (mLesson.getStatus() == 1) {
					return;
				}
				pause();
				break;
			case WAIT:
				cancel();
				break;
			}
		}

		/**
		 * b true shows the unchecked image and unchecks the lesson; b false shows the checked
		 * image and checks it. The tag set here makes the next tap flip the state back.
		 */
		public void setShowCheck(boolean b) {
			if (b) {
				mDownloadStatusImageView.setVisibility(View.VISIBLE);
				mDownloadStatusImageView
						.setImageResource(R.drawable.check_unchecked);
				mDownloadStatusImageView.setTag(NO_CHECK);
				this.mLesson.setChecked(false);
			} else {
				mDownloadStatusImageView.setVisibility(View.VISIBLE);
				mDownloadStatusImageView
						.setImageResource(R.drawable.check_checked);
				mDownloadStatusImageView.setTag(CHECK);
				this.mLesson.setChecked(true);
			}
		}

	}

	/**
	 * Serves the prebuilt rows from mChilds without recycling, so each row keeps its own state and
	 * download while it scrolls.
	 */
	class DownloadLessonListViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {

			// A null or empty row list yields no items.
			return mChilds != null && mChilds.size() > 0 ? mChilds.size()
					: 0;
		}

		/**
		 * The position stands in for the item; callers use the row views themselves.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The convertView argument is ignored; every position returns its own fixed row view.
		 */
		@Override
		public View getView(int position, View arg1, ViewGroup arg2) {
			return mChilds.get(position);
		}
	}
}
