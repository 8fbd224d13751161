/*
 * Drives the download of one store course and turns it into a parsed, saved course, reporting
 * progress to a PackageManagerCallback. requestPackage marks the course and configures a
 * PackageLoader. The loader's callback chains the download, a download count, learning records,
 * notes and bookmarks, and then calls performCourseParse. Parsing runs on a worker thread that
 * saves the result through updateCourse and posts success or failure to a Handler; that Handler
 * notifies the listener, and on success removes this manager from PackageManagerPool and
 * broadcasts an update. mStoreCourse and mPackageManagerCallback are shared by every step and are
 * read when each callback fires.
 */
package com.syrarel.leiapp.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.syrarel.leiapp.courseparse.Course;
import com.syrarel.leiapp.courseparse.CourseParser;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.loader.PackageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.HashMap;

public class PackageManager {

	/**
	 * Values of Message.what sent from the parse thread to mParseHandler, which dispatches on them
	 * in handleMessage.
	 */
	private static final int PARSE_HANDLER_MESSAGE_SUCCEED = 0;
	private static final int PARSE_HANDLER_MESSAGE_FAIL = 1;

	public interface PackageManagerCallback {

		void onPackageRequestProcess(int value);

		void onPackageRequestFinish();

		void onPackageRequestFail(String message);

	}

	private Context mContext;

	private PackageLoader mPackageLoader;

	private PackageManagerCallback mPackageManagerCallback;

	private StoreCourse mStoreCourse;

	private Handler mParseHandler;
	private Thread mParseThread;

	public PackageManager(Context context) {
		// The application context is kept, so broadcasts and analytics calls do not depend on the
		// caller's context staying alive.
		mContext = context.getApplicationContext();
	}

	public void requestPackage(final StoreCourse storeCourse,
			PackageManagerCallback packageManagerCallback) {
		mPackageManagerCallback = packageManagerCallback;
		mStoreCourse = storeCourse;
		// Status 2 is written and saved through updateStoreCourse(..., true) before the download
		// starts; updateCourse later writes status 3.
		mStoreCourse.setStatus(2);
		CourseManager courseManager = ManagerFactory.managerFactory()
				.courseManager();
		courseManager.updateStoreCourse(mStoreCourse, true);

		// The loader and its callback are built once. The callback reads mStoreCourse and
		// mPackageManagerCallback at call time, so a later requestPackage retargets it. A reused
		// loader is cancelled first, so the previous request is stopped before the new course is
		// set on it.
		if (mPackageLoader == null) {
			mPackageLoader = new PackageLoader(mContext);
			AccountManager accountManager = ManagerFactory.managerFactory()
					.accountManager();
			mPackageLoader.setToken(accountManager.getToken());
			mPackageLoader.setUserId(accountManager.getUserId() + "");
			mPackageLoader
					.setPackageLoaderCallback(new PackageLoader.PackageLoaderCallback() {

						@Override
						public void onPackageDownloadRequestProcess(long value) {
							if (mStoreCourse.getSize() > 0) {
								// Downloaded bytes are scaled to a percent of the course size,
								// e.g. 500 of 2000 gives 25. A size of 0 or less skips the
								// division and reports 0 without touching the stored progress.
								double process = (value * 100.) / mStoreCourse.getSize();
								// keep the download share below the values set by the later steps
								if (process > 97.) {
									process = 97;
								}
								
								mStoreCourse.setProgress((int) process);
								if (mPackageManagerCallback != null) {
									mPackageManagerCallback
											.onPackageRequestProcess((int) process);
								}
							} else if (mPackageManagerCallback != null) {
								mPackageManagerCallback
										.onPackageRequestProcess(0);
							}
						}

						@Override
						public void onPackageDownloadRequestFinish() {
							// 98, 99 and 100 are reserved for the later stages: download done,
							// follow-up requests done, and parse done.
							int value = 98;
							mStoreCourse.setProgress(value);
							if (mPackageManagerCallback != null) {
								mPackageManagerCallback
										.onPackageRequestProcess(value);
							}
							// Starts the follow-up chain: count, learning records, notes,
							// bookmarks, then parse. Each of these steps' fail callbacks advances
							// the chain the same way as its finish callback, so here only a
							// download failure ends the request.
							mPackageLoader.requestDownloadCount();
						}

						@Override
						public void onPackageDownloadRequestFail(String message) {
							HashMap<String, String> map = new HashMap<String, String>();
							AccountManager accountManager = ManagerFactory.managerFactory()
									.accountManager();
							map.put("userId", accountManager.getUserId() + "");
							map.put("courseId", mStoreCourse.getId());
							map.put("courseLink", mStoreCourse.getLink());
							// Analytics event with the user id, course id and course link; the
							// same map shape is used for DOWNLOAD_BEGIN and DOWNLOAD_END.
							MobclickAgent.onEvent(mContext, "DOWNLOAD_FAIL", map);
														
							if (mPackageManagerCallback != null) {
								mPackageManagerCallback
										.onPackageRequestFail(message);
							}
							// A failed download drops this manager from the pool, so the pool no
							// longer returns it for this course id.
							PackageManagerPool packageManagerPool = ManagerFactory
									.managerFactory().packageManagerPool();
							packageManagerPool
									.removePackageManager(mStoreCourse);
						}

						@Override
						public void onPackageDownloadCountRequestFinish() {
							int value = 99;
							mStoreCourse.setProgress(value);
							if (mPackageManagerCallback != null) {
								mPackageManagerCallback
										.onPackageRequestProcess(value);
							}
							mPackageLoader.requestLearningRecords();
						}

						@Override
						public void onPackageDownloadCountRequestFail(
								String message) {
							int value = 99;
							mStoreCourse.setProgress(value);
							if (mPackageManagerCallback != null) {
								mPackageManagerCallback
										.onPackageRequestProcess(value);
							}
							mPackageLoader.requestLearningRecords();

						}

						@Override
						public void onPackageLearningRecordsRequestFinish() {
							mPackageLoader.requestLearningNotes();
						}

						@Override
						public void onPackageLearningRecordsRequestFail(
								String message) {
							mPackageLoader.requestLearningNotes();
						}

						@Override
						public void onPackageLearningNotesRequestFinish() {
							mPackageLoader.requestLearningBookmarks();
						}

						@Override
						public void onPackageLearningNotesRequestFail(
								String message) {
							mPackageLoader.requestLearningBookmarks();
						}

						@Override
						public void onPackageLearningBookmarksRequestFinish() {
							int value = 99;
							mStoreCourse.setProgress(value);
							if (mPackageManagerCallback != null) {
								mPackageManagerCallback
										.onPackageRequestProcess(value);
							}
							// Parsing starts only after the bookmark step, whichever way that step
							// ends.
							performCourseParse(mStoreCourse);
						}

						@Override
						public void onPackageLearningBookmarksRequestFail(
								String message) {
							int value = 99;
							mStoreCourse.setProgress(value);
							if (mPackageManagerCallback != null) {
								mPackageManagerCallback
										.onPackageRequestProcess(value);
							}
							performCourseParse(mStoreCourse);
						}

					});
		} else {
			mPackageLoader.cancel();
		}
		mPackageLoader.setStoreCourse(mStoreCourse);
		mPackageLoader.requestPackage();
		
		HashMap<String, String> map = new HashMap<String, String>();
		AccountManager accountManager = ManagerFactory.managerFactory()
				.accountManager();
		map.put("userId", accountManager.getUserId() + "");
		map.put("courseId", mStoreCourse.getId());
		map.put("courseLink", mStoreCourse.getLink());
		MobclickAgent.onEvent(mContext, "DOWNLOAD_BEGIN", map);
	}

	/**
	 * Must follow a requestPackage, because mPackageLoader is dereferenced here. Afterwards the
	 * loader is dropped and the listener cleared: the next requestPackage builds a new loader, and
	 * every listener call is skipped by its null check.
	 */
	public void cancelPackageRequest() {
		mPackageLoader.cancel();
		mPackageLoader.setPackageLoaderCallback(null);
		mPackageLoader = null;
		mPackageManagerCallback = null;

	}

	public void setPackageManagerCallback(
			PackageManagerCallback packageManagerCallback) {
		mPackageManagerCallback = packageManagerCallback;
	}

	public StoreCourse getStoreCourse() {
		return mStoreCourse;
	}

	@SuppressLint("HandlerLeak")
	private void performCourseParse(final StoreCourse storeCourse) {
		final PackageManager manager = this;
		// new Handler() binds to the Looper of the thread calling performCourseParse, so
		// handleParseSucceed and handleParseFail run there rather than on the parse thread.
		mParseHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == PARSE_HANDLER_MESSAGE_SUCCEED) {
					Course course = (Course) msg.obj;
					manager.handleParseSucceed(course);
				} else if (msg.what == PARSE_HANDLER_MESSAGE_FAIL) {
					manager.handleParseFail();
				}
			}
		};

		// CourseParser and updateCourse run on this thread; the result reaches the listener only
		// through mParseHandler.
		mParseThread = new Thread() {

			@Override
			public void run() {
				CourseParser courseParser = new CourseParser();
				Course course = courseParser.parseCourse(mStoreCourse);
				if (course != null) {
					// The course is saved before the success message is sent, so the stored record
					// already shows progress 100 when listeners hear finish.
					updateCourse(course);
					Message msg = Message.obtain();
					msg.what = PARSE_HANDLER_MESSAGE_SUCCEED;
					msg.obj = course;
					mParseHandler.sendMessage(msg);
				} else {
					mParseHandler.sendEmptyMessage(PARSE_HANDLER_MESSAGE_FAIL);
				}
			}

		};

		mParseThread.start();

	}

	/**
	 * Marks the course done with progress 100 and status 3, attaches the parsed course with a
	 * creation date of now and an expiry from getLimit, saves it and logs DOWNLOAD_END.
	 */
	private void updateCourse(Course course) {
		mStoreCourse.setProgress(100);
		mStoreCourse.setStatus(3);
		mStoreCourse.setCourse(course);
		course.setCreateDate(new Date());
		course.setExpireDate(mStoreCourse.getLimit());
		CourseManager courseManager = ManagerFactory.managerFactory()
				.courseManager();
		courseManager.updateStoreCourse(mStoreCourse);
		
		HashMap<String, String> map = new HashMap<String, String>();
		AccountManager accountManager = ManagerFactory.managerFactory()
				.accountManager();
		map.put("userId", accountManager.getUserId() + "");
		map.put("courseId", mStoreCourse.getId());
		map.put("courseLink", mStoreCourse.getLink());
		MobclickAgent.onEvent(mContext, "DOWNLOAD_END", map);
	}

	/**
	 * Reports 100 and then finish, removes this manager from the pool, refreshes the user's
	 * store-course list and broadcasts the update action for receivers to reload.
	 */
	private void handleParseSucceed(Course course) {
		if (mPackageManagerCallback != null) {
			mPackageManagerCallback.onPackageRequestProcess(100);
		}
		if (mPackageManagerCallback != null) {
			mPackageManagerCallback.onPackageRequestFinish();
		}
		PackageManagerPool packageManagerPool = ManagerFactory
				.managerFactory().packageManagerPool();
		packageManagerPool.removePackageManager(mStoreCourse);
		
		ManagerFactory
		.managerFactory().courseManager().updateMyStoreCourses();

		Intent intent = new Intent("com.syrarel.leiapp.action.mystorecourseupdate");
		mContext.sendBroadcast(intent);
	}

	private void handleParseFail() {
		HashMap<String, String> map = new HashMap<String, String>();
		AccountManager accountManager = ManagerFactory.managerFactory()
				.accountManager();
		map.put("userId", accountManager.getUserId() + "");
		map.put("courseId", mStoreCourse.getId());
		map.put("courseLink", mStoreCourse.getLink());
		MobclickAgent.onEvent(mContext, "DOWNLOAD_FAIL", map);
		
		if (mPackageManagerCallback != null) {
			// null is passed as the message, so listeners must accept a failure with no reason
			// text.
			mPackageManagerCallback.onPackageRequestFail(null);
		}

	}
}
