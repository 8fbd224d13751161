/*
 * Shows one StoreCourse as a list row, with its title, cover, expiry date, download button and
 * learning figures, and drives that course's download through the shared PackageManagerPool. The
 * row must be bound with setStoreCourse before setLearnProgress, because the latter reads the
 * course's page size. A button tap checks expiry and status, then startDownload checks the network
 * and the Wi-Fi preference, and performPackageDownload checks free space and the three-download
 * limit before it creates a PackageManager with this row as its callback. The callbacks update the
 * percentage text, rebind the row when the request finishes, or reset the button and show a
 * message when it fails. Tapping the row opens LessonActivity only for an unexpired course whose
 * status is 3.
 */
package com.syrarel.leiapp.courses;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.course.activity.LessonActivity;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.manager.PackageManager;
import com.syrarel.leiapp.manager.PackageManagerPool;
import com.syrarel.leiapp.record.model.LearnProgress;
import com.syrarel.leiapp.service.LogService;
import com.syrarel.leiapp.util.ApplicationUtil;
import com.syrarel.leiapp.util.DateUtil;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.util.NetWorkUtil;
import com.syrarel.leiapp.util.TimeUtil;
import com.syrarel.leiapp.util.ViewUtil;
import com.syrarel.leiapp.view.factory.ViewFactory;

import java.util.HashMap;

@TargetApi(11)
public class CoursesListItemView extends RelativeLayout implements
		PackageManager.PackageManagerCallback {
	private TextView mCourseTitle;
	private ImageView mCourseCover;
	private Button mDownloadButton;
	private TextView mLimitTime;
	private TextView mLearnProgressTextView;
	private TextView mScore;
	private TextView mStudyTime;
	/**
	 * Course shown by this row, set by setStoreCourse and read by every click handler and package
	 * callback; the row click ignores taps while it is null.
	 */
	private StoreCourse mStoreCourse;
	private RelativeLayout mCourseLimitLayout;
	private RelativeLayout mCourseDownloadLayout;
	/**
	 * Index of the course in the list that the adapter last bound; it is the only course reference
	 * passed to LessonActivity.
	 */
	private int mPosition;
	private Context mContext;
	private BitmapUtils mBitmapUtils;
	/**
	 * Kept so that onPackageRequestFinish can apply the same progress again after it rebinds the
	 * row.
	 */
	private LearnProgress mLearnProgress;
	private Thread mUpdateCourseThread;

	public CoursesListItemView(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	private void initView() {
		ViewUtil.inflate(mContext, this, R.layout.course_list_item_layout);
		mCourseTitle = (TextView) this.findViewById(R.id.course_title_textview);
		mLimitTime = (TextView) this.findViewById(R.id.course_limit_time_textview);
		// On API 22 and later, the expiry text is set again after each layout, but only for
		// unexpired courses. The 10dp horizontal padding is also set again, because
		// setBackgroundResource in setStoreCourse can replace it with the drawable's own padding.
		if (Build.VERSION.SDK_INT >= 22) {
			mLimitTime.addOnLayoutChangeListener(new OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
						int oldRight, int oldBottom) {

					if (mStoreCourse != null && !DateUtil.isExpire(mStoreCourse.getLimit())) {
						mLimitTime.setText(String.format("课程到期日：%s", DateUtil.toDateString(mStoreCourse.getLimit())));
					}

					int padding = MetrisUtil.dip2Pixel(mContext, 10);
					mLimitTime.setPadding(padding, 0, padding, 0);
				}
			});
		}

		mLearnProgressTextView = (TextView) this.findViewById(R.id.progress_textview);
		mStudyTime = (TextView) this.findViewById(R.id.studytime_textview);
		mScore = (TextView) this.findViewById(R.id.score_textview);
		mCourseDownloadLayout = (RelativeLayout) this.findViewById(R.id.course_download_layout);
		mDownloadButton = (Button) this.findViewById(R.id.course_download_button);
		mCourseCover = (ImageView) this.findViewById(R.id.course_cover_imageview);
		mCourseLimitLayout = (RelativeLayout) this.findViewById(R.id.course_limit_layout);
		mDownloadButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// This check runs before any status check, so an expired course shows the message
				// whatever its status is.
				if (DateUtil.isExpire(mStoreCourse.getLimit())) {
					((BaseActivity) mContext).showMsg("该课程已过期，暂不能下载！",Toast.LENGTH_SHORT);
					return;
				}
				// While status is 2, a progress of 99 or more shows the unpacking message; a lower
				// progress, for example 50, returns silently at the next check.
				if (mStoreCourse.getStatus() == 2 && mStoreCourse.getProgress() >= 99) {
					((BaseActivity) mContext).showMsg("课程正在解压...",Toast.LENGTH_SHORT);
					return;
				}
				if (mStoreCourse.getStatus() == 2) {
					return;
				} else if (mStoreCourse.getStatus() == 2) {
					PackageManagerPool packageManagerPool = ManagerFactory.managerFactory().packageManagerPool();
					if (packageManagerPool.hasPackageManager(mStoreCourse)) {
						packageManagerPool.getPackageManager(mStoreCourse).cancelPackageRequest();
						packageManagerPool.removePackageManager(mStoreCourse);
					}
					mStoreCourse.setStatus(1);
				} else {
					// Any status other than 2 starts a download; for status 0 the button has
					// already been disabled by updateCourseStatus.
					startDownload();
				}
			}
		});

		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mStoreCourse == null) {
					return;
				}
				// Taps on rows with any other status are ignored.
				if (mStoreCourse.getStatus() == 3) {

					if (DateUtil.isExpire(mStoreCourse.getLimit())) {
						((BaseActivity) mContext).showMsg("该课程已过期，暂不能下载！",Toast.LENGTH_SHORT);
						return;
					}

					Intent i = new Intent(mContext, LessonActivity.class);
					i.putExtra("GenericActivityCoursePositionInt", mPosition);
					mContext.startActivity(i);
				}
			}
		});


	}

	/**
	 * Rebinds a row that may be recycled: it first resets the button to the plain download look
	 * and stops the animation, then shows either the expired state or the expiry date. Only
	 * unexpired courses go on to updateCourseStatus, so only they get status-specific button
	 * handling.
	 */
	protected void setStoreCourse(StoreCourse storeCourese, int position) {
		mStoreCourse = storeCourese;
		mPosition = position;
		mCourseTitle.setText(storeCourese.getTitle());
		LEIApplication.getBitmapUtils().display(mCourseCover, mStoreCourse.getCover());
		setDownloadButton(true);
		stopAnimation();

		int padding = MetrisUtil.dip2Pixel(mContext, 10);

		// An expired course shows the limit layout with the disabled background and skips all
		// download-state handling.
		if (DateUtil.isExpire(storeCourese.getLimit())) {
			mCourseLimitLayout.setVisibility(VISIBLE);
			mLimitTime.setText("课程已过期");
			mLimitTime.setBackgroundResource(R.drawable.course_expiredate_bg_disabled);
			mLimitTime.setPadding(padding, 0, padding, 0);

		} else {

			mLimitTime.setPadding(padding, 0, padding, 0);
			mLimitTime.setBackgroundResource(R.drawable.course_expiredate_bg);
			mLimitTime.setText("");
			mLimitTime.setText(String.format("课程到期日：%s", DateUtil.toDateString(storeCourese.getLimit())));
			updateCourseStatus();

			if (mStoreCourse.getStatus() == 3) {
				if (mUpdateCourseThread != null && mUpdateCourseThread.isAlive()) {
					mUpdateCourseThread.interrupt();
					mUpdateCourseThread = null;
				}

				mUpdateCourseThread = new Thread(new Runnable() {

					@Override
					public void run() {
					}
				});
				
				mUpdateCourseThread.start();
			}
		}
	}

	/**
	 * 更新课程状态
	 */
	private void updateCourseStatus() {

		// The limit layout is shown only by the expired branch of setStoreCourse, so unexpired
		// rows hide it here.
		mCourseLimitLayout.setVisibility(GONE);
		if (mStoreCourse.getStatus() == 3) {
			mCourseDownloadLayout.setVisibility(GONE);
		} else {
			mCourseDownloadLayout.setVisibility(VISIBLE);
			int downloadStatus = mStoreCourse.getStatus();
			// Status 4 enables the button with an update label, and status 0 disables it. Status 1
			// enables it and keeps the download label set by setDownloadButton(true). Status 2
			// switches to the round percentage look.
			if (downloadStatus == 4) {
				mDownloadButton.setEnabled(true);
				mDownloadButton.setText("更新课程");
			} else if (downloadStatus == 0) {
				mDownloadButton.setEnabled(false);
			} else if (downloadStatus == 1) {
				mDownloadButton.setEnabled(true);
			} else if (downloadStatus == 2) {
				setDownloadButton(false);
				PackageManagerPool packageManagerPool = ManagerFactory.managerFactory().packageManagerPool();
				// If a manager for this course is still in the pool, this row is registered again
				// as its callback, so progress reaches the row that now shows the course.
				if (packageManagerPool.hasPackageManager(mStoreCourse)) {
					PackageManager packageManager = packageManagerPool.getPackageManager(mStoreCourse);

					packageManager.setPackageManagerCallback(this);
					startAnimation();
				} else {
					stopAnimation();
				}
			}
		}
	}

	private void startDownload() {
		// The Wi-Fi-only preference defaults to true when it has never been saved.
		boolean settingWifi = LEIApplication.getInstance().getSharePref("BankAppSharedPreference")
				.getBoolean("BankAppSharedPreferenceKeySettingWifi", true);
		ConnectivityManager connectManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no connectivity service, or with no active network that is connected or connecting,
		// a toast is shown and nothing is downloaded.
		if (connectManager != null) {
			NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();
			if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
				Toast.makeText(mContext, R.string.package_download_none_network_message, Toast.LENGTH_SHORT).show();

				return;
			}

			// A connected Wi-Fi network clears the flag, so the download starts without asking.
			if (settingWifi) {// 如果在wifi下自动下载设置是开启的，而当前正在使用的非wifi网络，则根据需求停止下载，并触发弹框提示。
				networkInfo = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {// 是wifi网络，在manager中直接下载
					settingWifi = false;
				}
			}

			// Example: with the preference on and only mobile data connected, the flag stays true,
			// so the confirmation dialog is shown unless checkNetworkInfo() returns 1. Choosing
			// the positive button downloads anyway.
			if (settingWifi && LEIApplication.getInstance().checkNetworkInfo() != 1) {
				AlertDialog.Builder dialogBuilder = ViewFactory.createDialogBuilder(mContext,
						AlertDialog.THEME_HOLO_LIGHT, "",
						getResources().getString(R.string.package_download_none_wifi_confirm), -1);
				dialogBuilder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						performPackageDownload();
					}
				});

				dialogBuilder.setNegativeButton("先不下载", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				dialogBuilder.create().show();
				return;
			}

			performPackageDownload();
		} else {
			Toast.makeText(mContext, R.string.package_download_none_network_message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Does nothing here when checkSpaceAvailability fails. Otherwise it refuses a new download
	 * once the pool holds three or more managers, logs the start through LogService and then
	 * requests the package.
	 */
	private void performPackageDownload() {
		if (ApplicationUtil.checkSpaceAvailability(mContext)) {
			PackageManagerPool packageManagerPool = ManagerFactory.managerFactory().packageManagerPool();
			// Example: with three managers already in the pool, a fourth course gets the toast and
			// no request.
			if (packageManagerPool.getPackageManagers() != null
					&& packageManagerPool.getPackageManagers().size() >= 3) {
				Toast.makeText(mContext, "最多支持三门课程同时下载！", Toast.LENGTH_SHORT).show();
				return;
			}
			// log the start of the download
			Intent intent = new Intent(mContext, LogService.class);
			intent.setAction("17");
			HashMap<String, String> value = new HashMap<String, String>();
			value.put("action", "DOWNLOAD_BEGIN");
			value.put("courseId", mStoreCourse.getId());
			value.put("courseLink", mStoreCourse.getLink());
			value.put("userId", ManagerFactory.managerFactory().accountManager().getUserId() + "");
			intent.putExtra("map", value);
			mContext.startService(intent);

			// A new manager is created only if the pool has none for this course, so repeated taps
			// do not start a second request. The button and the animation switch to the
			// downloading look either way.
			if (!packageManagerPool.hasPackageManager(mStoreCourse)) {
				PackageManager packageManager = new PackageManager(mContext);
				packageManager.requestPackage(mStoreCourse, this);
				packageManagerPool.addPackageManager(packageManager);
			}
			setDownloadButton(false);
			startAnimation();
		}
	}

	/**
	 * Rebinds the row so the status left by the manager is shown, then applies the saved learning
	 * progress again.
	 */
	@Override
	public void onPackageRequestFinish() {
		setStoreCourse(mStoreCourse, mPosition);
		setLearnProgress(mLearnProgress);

	}

	/**
	 * Updates the text only while status is 2, so a late callback does not overwrite another
	 * label; for example, 37 gives "37%".
	 */
	@Override
	public void onPackageRequestProcess(int percentage) {
		if (mStoreCourse.getStatus() == 2) {
			mDownloadButton.setText(String.format("%d%%", percentage));
		}
	}

	/**
	 * Resets the button before showing the message. A missing network overrides any message, and
	 * codes "1" and "2" are replaced with fixed texts. Any other value, including null while
	 * connected, is shown as passed.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	public void onPackageRequestFail(String msg) {
		setDownloadButton(true);
		stopAnimation();

		if (!NetWorkUtil.isNetWorkConnected(getContext())) {
			msg = "当前网络不稳定，请检查你的网络后继续下载~";
		} else if (msg != null && msg.equals("1")) {
			msg = "下载失败，请重试！";
		} else if (msg != null && msg.equals("2")) {
			msg = "课程损坏，请拨打4000000000与我们联系";
		}

		((BaseActivity) mContext).showMsg(msg,Toast.LENGTH_LONG);

	}

	/**
	 * true gives the rectangular button with the download label. false gives a round button, sized
	 * to download_button_oval in both dimensions, showing the course's current progress, so
	 * mStoreCourse must already be set.
	 */
	private void setDownloadButton(boolean init) {
		if (init) {
			ViewGroup.LayoutParams layoutParams = mDownloadButton.getLayoutParams();
			layoutParams.height = (int) getResources().getDimension(R.dimen.download_button_height);
			layoutParams.width = (int) getResources().getDimension(R.dimen.download_button_width);
			mDownloadButton.setLayoutParams(layoutParams);

			mDownloadButton.setBackgroundResource(R.drawable.download_button_shape);
			mDownloadButton.setGravity(Gravity.CENTER);
			mDownloadButton.setText("下载");
		} else {
			ViewGroup.LayoutParams layoutParams = mDownloadButton.getLayoutParams();
			layoutParams.height = (int) getResources().getDimension(R.dimen.download_button_oval);
			layoutParams.width = (int) getResources().getDimension(R.dimen.download_button_oval);
			mDownloadButton.setLayoutParams(layoutParams);
			mDownloadButton.setGravity(Gravity.CENTER);
			mDownloadButton.setBackgroundResource(R.drawable.download_button_shape_oval);
			int percentage = mStoreCourse.getProgress();
			mDownloadButton.setText(String.format("%d%%", percentage));
		}
	}

	private void startAnimation() {
	}

	private void stopAnimation() {
	}

	/**
	 * With a record and a positive page size, calc runs with the page count before the progress is
	 * read. A null record or a page size of 0 shows 0%, 00:00:00 and 0 points.
	 */
	public void setLearnProgress(LearnProgress learnProgress) {
		mLearnProgress = learnProgress;
		if (mLearnProgress != null && mStoreCourse.getPageSize() > 0) {
			mLearnProgress.calc(mStoreCourse.getPageSize());
			mLearnProgressTextView.setText(String.format("%d%%", mLearnProgress.getProgress()));
			mStudyTime.setText(TimeUtil.secondToString(learnProgress.getStudyTime()));
			mScore.setText(mLearnProgress.getScore() + "分");
		} else {
			mLearnProgressTextView.setText("0%");
			mStudyTime.setText("00:00:00");
			mScore.setText("0分");
		}
	}
}
