/*
 * Keeps the signed-in user's purchased course list and learning progress in a per-user SQLite
 * database and an in-memory list cache. requestMyStoreCourses asks a CourseLoader for a server
 * timestamp and fetches the list only when the timestamp changed. The loader's updateCourseList
 * callback writes that list into StoreCourses through updateMyStoreSubjects. queryMyStoreCourses
 * reads the rows back, parses downloaded packages and restores progress from the Courses and
 * Lesson tables. Index lookups go through the shared mMyStoreCourses and mFilterMyStoreCourses
 * lists, and most database methods hold LOCK. The constructor must finish creating and upgrading
 * the tables before any query runs.
 */
package com.syrarel.leiapp.manager;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.courseparse.Course;
import com.syrarel.leiapp.courseparse.CourseParser;
import com.syrarel.leiapp.courseparse.Lesson;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.loader.CourseLoader;
import com.syrarel.leiapp.loader.PackageLoader;
import com.syrarel.leiapp.record.dao.StudyRecordDao;
import com.syrarel.leiapp.record.model.LearnProgress;
import com.syrarel.leiapp.util.ApplicationSettings;
import com.syrarel.leiapp.util.ApplicationUtil;
import com.syrarel.leiapp.util.DateUtil;
import com.syrarel.leiapp.util.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.afinal.simplecache.ACache;
import org.json.JSONArray;

/**
 * The database file name is fixed from the user id read in the constructor, so a different user
 * needs a new instance. SimpleDateFormat is built without a Locale throughout, hence the lint
 * suppression.
 */
@SuppressLint("SimpleDateFormat")
public class CourseManager {
	/**
	 * Holds the application context rather than the caller's, so keeping this manager does not
	 * keep an Activity alive.
	 */
	private Context mContext;

	/**
	 * Guards use of databaseWrite across methods. It is separate from the instance monitor taken
	 * by the synchronized list methods, so getMyStoreCourses holds both while queryMyStoreCourses
	 * runs.
	 */
	private final Object LOCK = new Object();

	/**
	 * Filled with the int user id through %s, so user 42 gets my_store_42.sqlite.
	 */
	private final static String MY_STORE_DB_FILENAME = "my_store_%s.sqlite";

	/**
	 * One row per course in the user's list. course_date holds the time of the sync that last
	 * wrote the row, and updateMyStoreSubjects deletes rows whose stamp is older.
	 */
	private final static String MY_STORE_COURSE_TABLE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS StoreCourses "
			+ "(course_id TEXT, "
			+ "course_index INTEGER, "
			+ "course_date TEXT, "
			+ "course_title TEXT, "
			+ "course_code TEXT, "
			+ "course_introduction TEXT, "
			+ "course_objective TEXT, "
			+ "course_cover TEXT, "
			+ "course_link TEXT, "
			+ "course_price REAL, "
			+ "course_download TEXT, "
			+ "course_extract TEXT, "
			+ "course_status INTEGER, "
			+ "course_size INTEGER, "
			+ "course_progress INTEGER, "
			+ "course_limit TEXT, "
			+ "scoreline integer, "
			+ "showanswer integer, "
			+ "author text, "
			+ "copyright text, "
			+ "modifyDate TEXT,"
			+ "reAnswer integer)";

	/**
	 * Supports the per-course count, lookup and update statements, which all filter on course_id.
	 */
	private final static String MY_STORE_COURSE_TABLE_INDEX_CREATE_SQL = "CREATE INDEX IF NOT EXISTS StoreCoursesIndex ON StoreCourses (course_id)";
	/**
	 * queryMyStoreCourses reads columns 0 to 13 by position, so this order must match it; later
	 * columns are read by name. Ordering is by course_id as text, so "10" comes before "9".
	 */
	private final static String MY_STORE_COURSE_QUERY_ALL_SQL = "SELECT course_id, course_title, course_code, course_introduction, course_objective, course_cover, course_link, course_price, course_download, course_extract, course_status, course_size, course_progress, course_limit, scoreline, showanswer, author, copyright,reAnswer,modifyDate FROM StoreCourses ORDER BY course_id ASC ";
	/**
	 * Yields a single count row; updateMyStoreSubjects chooses insert when it is 0 and update
	 * otherwise.
	 */
	private final static String MY_STORE_COURSE_QUERY_COUNT_SQL = "SELECT count(*) FROM StoreCourses WHERE course_id = ?";
	/**
	 * Supplies the stored status, link and modify date that decide whether a downloaded course
	 * becomes updatable.
	 */
	private final static String MY_STORE_COURSE_QUERY_COURSE_SQL = "SELECT course_status,course_link,modifyDate FROM StoreCourses WHERE course_id = ?";

	/**
	 * Progress of a downloaded course. Dates are stored as "yyyy-MM-dd HH:mm:ss" text, or as an
	 * empty string when unset.
	 */
	private final static String COURSE_TABLE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS Courses (course_id TEXT, course_index INTEGER, course_percentage INTEGER, course_score INTEGER, course_create_date TEXT, course_expire_date TEXT, course_complete_date TEXT)";
	private final static String COURSE_TABLE_INDEX_CREATE_SQL = "CREATE INDEX IF NOT EXISTS CoursesIndex ON Courses (course_id, course_index)";
	private final static String COURSE_TABLE_QUERY_ONE_SQL = "SELECT course_id, course_index, course_percentage, course_score, course_create_date, course_expire_date, course_complete_date FROM Courses WHERE course_id = ?";
	/**
	 * Lets updateStoreCourse choose between inserting and updating the Courses row.
	 */
	private final static String COURSE_QUERY_COUNT_SQL = "SELECT count(*) FROM Courses WHERE course_id = ?";

	/**
	 * Bookmark rows keyed by course, lesson and page; the index on (course_id,
	 * bookmark_create_date) suits listing a course's bookmarks by date.
	 */
	private final static String BOOKMARK_TABLE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS Bookmarks (course_id TEXT, bookmark_lesson INTEGER, bookmark_page INTEGER, bookmark_content TEXT, bookmark_create_date TEXT)";

	private final static String BOOKMARK_TABLE_INDEX_CREATE_SQL = "CREATE INDEX IF NOT EXISTS BookmarksIndex ON Bookmarks (course_id, bookmark_create_date)";

	/**
	 * Per-lesson status and length. queryMyStoreCourses seeds missing rows with status 0,
	 * updateLesson upserts them and clearLesson zeroes status for a whole course.
	 */
	private final static String LESSON_TABLE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS Lesson(lessonid TEXT, courseid TEXT, status INTEGER, length INTEGER)";

	private final static String LESSON_INDEX_CREATE_SQL = "CREATE INDEX IF NOT EXISTS LessonIndex on Lesson(courseid, lessonid)";
	/**
	 * The reader uses column 2 as status and column 3 as length.
	 */
	private final static String LESSON_QUERY_SQL = "select lessonid, courseid, status, length from Lesson where courseid = ? and lessonid = ?";

	/**
	 * Cached course list. A null or empty list counts as not loaded, and the next getter call
	 * reloads it from the database.
	 */
	private ArrayList<StoreCourse> mMyStoreCourses;
	/**
	 * Last non-zero filter result from getStoreCourses. getMyStoreCourse indexes into it first, so
	 * positions shown from a filtered list resolve to the same course.
	 */
	private ArrayList<StoreCourse> mFilterMyStoreCourses;
	/**
	 * The only database handle. The constructor opens it and closeDatabase sets it to null.
	 */
	private SQLiteDatabase databaseWrite;

	/**
	 * Needs ManagerFactory's account manager to be usable here, since the user id picks the file.
	 * Tables are created before the upgrade scripts run, because those scripts act on existing
	 * tables.
	 */
	public CourseManager(Context context) {
		mContext = context.getApplicationContext();
		AccountManager mAccountManager = ManagerFactory.managerFactory()
				.accountManager();
		int userId = mAccountManager.getUserId();

		// getDatabasePath resolves the name inside the app's private databases directory.
		String storDbPath = mContext.getDatabasePath(
				String.format(MY_STORE_DB_FILENAME, userId)).getPath();

		try {

			// CREATE_IF_NECESSARY creates a missing file. NO_LOCALIZED_COLLATORS opens it without
			// Android's locale collator setup.
			databaseWrite = SQLiteDatabase.openDatabase(storDbPath, null,
					SQLiteDatabase.CREATE_IF_NECESSARY
							| SQLiteDatabase.NO_LOCALIZED_COLLATORS);

		} catch (Exception e) {
			// On an open failure the error is printed and reported to analytics, then
			// openOrCreateDatabase is tried on the same path.
			e.printStackTrace();
			MobclickAgent.reportError(context, e);
			databaseWrite = context
					.getApplicationContext()
					.openOrCreateDatabase(
							storDbPath,
							Context.MODE_PRIVATE,
							null);
		}

		// Stamps the version on every open. onUpgrade does not compare against it and replays all
		// scripts regardless.
		databaseWrite.setVersion(LEIApplication.DBVERSION);

		onCreate(databaseWrite);
		onUpgrade(databaseWrite);
	}

	/** The lesson last opened from the course's learn menu, kept per course until cleared; -1 if none. */
	public int getLastLearningLesson(Course course) {
		// Mode 0 is MODE_PRIVATE. Entries in the "last_learning_lesson" preferences file are keyed
		// by course id.
		return mContext.getSharedPreferences("last_learning_lesson", 0).getInt(course.getId(), -1);
	}

	/**
	 * commit writes synchronously, so the value is on disk when this returns.
	 */
	public void setLastLearningLesson(Course course, int lesson) {
		mContext.getSharedPreferences("last_learning_lesson", 0).edit().putInt(course.getId(), lesson).commit();
	}

	public void clearLastLearningLesson(Course course) {
		mContext.getSharedPreferences("last_learning_lesson", 0).edit().remove(course.getId()).commit();
	}

	/**
	 * Taking LOCK makes the close wait for any database method already running. A handle that is
	 * already closed is left non-null.
	 */
	public void closeDatabase() {
		synchronized (LOCK) {
			if (databaseWrite != null) {
				if (databaseWrite.isOpen()) {
					databaseWrite.close();
					databaseWrite = null;
				}
			}
		}
	}

	private SQLiteDatabase getDatabaseWrite() {
		return databaseWrite;
	}

	/**
	 * Reads a map cached in ACache under a key made of user and course, for example user 7 and
	 * course "12" give "zxing_userID=7_courseID=12". When nothing is cached a new empty map is
	 * returned without being stored, so changes to it are not kept by this method.
	 */
	public HashMap<String, String> getZxingMap(String courseID) {
		ACache mCache = ACache.getCache();
		int userID = ManagerFactory.managerFactory().accountManager()
				.getUserId();
		HashMap<String, String> mErWeiMaMap = (HashMap<String, String>) mCache
				.getAsObject(String.format(
						"zxing_userID=%d_courseID=%s", userID, courseID));
		if (mErWeiMaMap == null)
			mErWeiMaMap = new HashMap<String, String>();

		return mErWeiMaMap;
	}

	/**
	 * Uses the shared mNoteLoader. A new loader is built only when none exists, and the loader
	 * and callback are cleared after either outcome so the next call starts fresh.
	 */
	public void deleteNotes(final NoteAndBookMarkCallback callback,
			JSONArray data) {
		// The callback field is replaced before the loader check. A call made while a delete is
		// pending therefore reuses the existing loader, and its result goes to the newest
		// callback.
		mNoteAndBookMarkCallback = callback;
		if (mNoteLoader == null) {
			mNoteLoader = new CourseLoader(mContext);
			mNoteLoader
					.setCourseLoaderCallback(new CourseLoader.CourseLoaderCallback() {

						// This loader is used only for deletions, so the course-list callbacks do
						// nothing.
						@Override
						public void onCoursesListTimestampRequestSucceed(
								String timestamp) {
						}

						@Override
						public void onCoursesListTimestampRequestFail(
								String err) {
						}

						@Override
						public void onCoursesListRequestSucceed(
								ArrayList<StoreCourse> courses) {
						}

						@Override
						public void onCoursesListRequestFail(String err) {
						}

						@Override
						public void onDeleteNoteOrBookMarkSuccessed() {
							if (mNoteAndBookMarkCallback != null) {
								mNoteAndBookMarkCallback.onDeleteSuccessed();
							}
							// Clearing the loader makes the next deleteNotes or deleteMarks call
							// build a fresh one.
							mNoteLoader = null;
							mNoteAndBookMarkCallback = null;
						}

						@Override
						public void onDeleteNoteOrBookMarkFailed() {
							if (mNoteAndBookMarkCallback != null) {
								mNoteAndBookMarkCallback.onDeleteFailed();
							}
							mNoteLoader = null;
							mNoteAndBookMarkCallback = null;
						}

						@Override
						public void updateCourseList(
								ArrayList<StoreCourse> courses) {
						}
					});
		}
		// An existing loader is reused as is, even if an earlier delete on it has not reported
		// yet.
		mNoteLoader.deleteNotes(data);
	}

	/**
	 * Works like deleteNotes but calls deleteBookMarks. It shares mNoteLoader and
	 * mNoteAndBookMarkCallback with deleteNotes, so when both are in flight the outcome goes to
	 * whichever callback was set last.
	 */
	public void deleteMarks(final NoteAndBookMarkCallback callback,
			JSONArray data) {
		mNoteAndBookMarkCallback = callback;
		if (mNoteLoader == null) {
			mNoteLoader = new CourseLoader(mContext);
			mNoteLoader
					.setCourseLoaderCallback(new CourseLoader.CourseLoaderCallback() {

						@Override
						public void onCoursesListTimestampRequestSucceed(
								String timestamp) {
						}

						@Override
						public void onCoursesListTimestampRequestFail(
								String err) {
						}

						@Override
						public void onCoursesListRequestSucceed(
								ArrayList<StoreCourse> courses) {
						}

						@Override
						public void onCoursesListRequestFail(String err) {
						}

						@Override
						public void onDeleteNoteOrBookMarkSuccessed() {
							if (mNoteAndBookMarkCallback != null) {
								mNoteAndBookMarkCallback.onDeleteSuccessed();
							}
							mNoteLoader = null;
							mNoteAndBookMarkCallback = null;
						}

						@Override
						public void onDeleteNoteOrBookMarkFailed() {
							if (mNoteAndBookMarkCallback != null) {
								mNoteAndBookMarkCallback.onDeleteFailed();
							}
							mNoteLoader = null;
							mNoteAndBookMarkCallback = null;
						}

						@Override
						public void updateCourseList(
								ArrayList<StoreCourse> courses) {
						}
					});
		}
		mNoteLoader.deleteBookMarks(data);
	}

	/**
	 * Empties the cached list in place. Callers holding the list returned by getMyStoreCourses see
	 * it emptied, and the next getter call reloads from the database.
	 */
	public void resetCourses() {
		if (mMyStoreCourses != null) {
			mMyStoreCourses.clear();
		}
	}

	/**
	 * Returns the cached list object itself, not a copy. An empty store is re-queried on every
	 * call because an empty list looks unloaded.
	 */
	public synchronized ArrayList<StoreCourse> getMyStoreCourses() {
		if ((mMyStoreCourses == null) || (mMyStoreCourses.size() == 0)) {
			mMyStoreCourses = queryMyStoreCourses();
		}
		return mMyStoreCourses;
	}

	/**
	 * stats 0 returns the full list and clears the filter. stats 2 keeps courses whose limit has
	 * passed. stats 1 keeps unexpired courses in status 3 that have at least one lesson progress
	 * record. Any other value matches nothing and stores an empty filter, which getMyStoreCourse
	 * then ignores.
	 */
	public synchronized ArrayList<StoreCourse> getStoreCourses(int stats) {
		ArrayList<StoreCourse> temp = new ArrayList<StoreCourse>();
		mMyStoreCourses = getMyStoreCourses();
		if (stats == 0) {
			mFilterMyStoreCourses = null;
			// For stats 0 the result is the cached list itself.
			temp = mMyStoreCourses;
		} else {

			for (int i = 0; i < mMyStoreCourses.size(); i++) {
				StoreCourse storeCourse = mMyStoreCourses.get(i);
				Date _date = storeCourse.getLimit();
				if (stats == 2 && DateUtil.isExpire(_date)) {
					temp.add(storeCourse);
				} else if (3 == storeCourse.getStatus() && stats == 1) {
					if (!DateUtil.isExpire(_date)) {
						StudyRecordDao mStudyRecordDao = StudyRecordDao
								.getInstance(mContext);
						HashMap<Integer, LearnProgress> progresslist = mStudyRecordDao
								.getLessonsProgress(Integer.valueOf(storeCourse
										.getId()));
						if (progresslist != null && progresslist.size() > 0) {
							temp.add(storeCourse);
						}
					}
				}
			}

			// Remembered so getMyStoreCourse(index) resolves positions against this filtered
			// result.
			mFilterMyStoreCourses = temp;
		}
		return temp;
	}

	/**
	 * Matches string ids against the number's text, so 15 matches "15". The position is in the
	 * full cached list, never the filtered one, and -1 means the id is absent.
	 */
	public synchronized int getGetStoreCourseIndexById(int id) {
		if ((mMyStoreCourses == null) || (mMyStoreCourses.size() == 0)) {
			mMyStoreCourses = queryMyStoreCourses();
		}
		for (int i = 0; i < mMyStoreCourses.size(); i++) {
			if (mMyStoreCourses.get(i).getId().equals(id + "")) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Uses the filtered list only when index is within it. Otherwise index is a position in the
	 * full list, and ArrayList.get throws when it is out of range there too.
	 */
	public synchronized StoreCourse getMyStoreCourse(int index) {

		StoreCourse s;
		if (mFilterMyStoreCourses != null
				&& mFilterMyStoreCourses.size() > index) {
			s = mFilterMyStoreCourses.get(index);
		} else {
			if ((mMyStoreCourses == null) || (mMyStoreCourses.size() == 0)) {
				mMyStoreCourses = queryMyStoreCourses();
			}
			s = mMyStoreCourses.get(index);
		}

		return s;
	}

	/**
	 * Deletes the downloaded archive and the extracted directory, then resets the in-memory state
	 * to not downloaded. It then zeroes the Lesson rows and writes the StoreCourses download
	 * fields. The Courses progress row is not written here.
	 */
	public void clearStoreCourse(StoreCourse _course) {
		File temp_downLoadFile = new File(_course.getDownload());
		if (temp_downLoadFile != null && temp_downLoadFile.exists()) {
			temp_downLoadFile.delete();
		}
		File tempSourceFile = new File(_course.getExtract());
		if (tempSourceFile != null && tempSourceFile.exists()) {
			deleteRecursive(tempSourceFile);
		}
		// Kept before the reset, because the reset overwrites the information that the course was
		// downloaded.
		int temp_status = _course.getStatus();
		// back to "not downloaded"
		_course.setStatus(1);
		_course.setSize(0);
		_course.setProgress(0);
		// Only a course that was in status 3 has its parsed dates, percentage, score and lesson
		// statuses reset in memory.
		if (3 == temp_status) {
			_course.getCourse().setCompleteDate(null);
			_course.getCourse().setCreateDate(null);
			_course.getCourse().setExpireDate(null);
			_course.getCourse().setPercentage(0);
			_course.getCourse().setScore(0);
			List<Lesson> lessons = _course.getCourse().getLessons();
			for (int i = 0; lessons != null && i < lessons.size(); i++) {
				lessons.get(i).setStatus(0);
			}
		}
		// clearLesson zeroes lesson status in the database, and clearCourse then persists the
		// status 1, size 0 and progress 0 set above.
		clearLesson(_course.getId());
		clearCourse(_course);
	}

	/**
	 * The old cache is still in the field while the query runs, so records, notes and bookmarks
	 * carry over by id into the new list.
	 */
	public ArrayList<StoreCourse> updateMyStoreCourses() {
		mMyStoreCourses = queryMyStoreCourses();
		return mMyStoreCourses;
	}

	/**
	 * Replaces the registered callback on every call. If a loader already exists, its pending
	 * request is cancelled and that loader is reused with the token and user id it was built with.
	 */
	public void requestMyStoreCourses(CourseManagerCallback callback) {
		mCourseManagerCallback = callback;

		if (mCourseLoader == null) {
			mCourseLoader = new CourseLoader(mContext);

			AccountManager accountManager = ManagerFactory.managerFactory()
					.accountManager();

			// Token and user id are read once, when the loader is created.
			mCourseLoader.setToken(accountManager.getToken());
			mCourseLoader.setUserId("" + accountManager.getUserId());

			mCourseLoader
					.setCourseLoaderCallback(new CourseLoader.CourseLoaderCallback() {

						@Override
						public void updateCourseList(
								ArrayList<StoreCourse> courses) {
							// Writes the fetched list into StoreCourses. The in-memory cache is
							// not refreshed here, so updateMyStoreCourses or resetCourses is
							// needed to see the new rows.
							updateMyStoreSubjects(courses);
						}

						@Override
						public void onCoursesListTimestampRequestSucceed(
								String timestamp) {
							SharedPreferences preferences = mContext
									.getSharedPreferences(
											ApplicationSettings.SHARED_USER_PREFERNECE_NAME,
											Context.MODE_PRIVATE);

							// The timestamp is stored before the list request is made; a failed list
							// request removes it, so the next check reloads the list.
							String preTimestamp = preferences
									.getString(
											"BankAppSharedPreferenceKeyMyStoreTimestamp",
											"");
							// only reload the course list when the server timestamp changed
							if (!preTimestamp.equals(timestamp)) {
								SharedPreferences.Editor editor = preferences.edit();
								editor.putString(
										"BankAppSharedPreferenceKeyMyStoreTimestamp",
										timestamp);
								editor.commit();
								// requestCourses runs on the same loader, whose list callbacks
								// below complete the request.
								if (mCourseLoader != null) {
									mCourseLoader.requestCourses();
								}
							} else {
								// The server list has not changed, so the cached list is reported
								// as is. It is loaded from the database if nothing has been loaded yet.
								mCourseLoader = null;
								if (mCourseManagerCallback != null) {
									mCourseManagerCallback
											.onCoursesRequestSucceed(getMyStoreCourses());
								}
							}
						}

						@Override
						public void onCoursesListTimestampRequestFail(
								String err) {
							// Dropping the loader makes the next request build a new one with the
							// current token.
							mCourseLoader = null;
							if (mCourseManagerCallback != null) {
								mCourseManagerCallback
										.onCoursesRequestFail(err);
							}
						}

						@Override
						public void onCoursesListRequestSucceed(
								ArrayList<StoreCourse> courses) {
							// The loader is cleared only when a callback is registered. Otherwise
							// it stays and the next request cancels and reuses it.
							if (mCourseManagerCallback != null) {
								mCourseLoader = null;
								mCourseManagerCallback
										.onCoursesRequestSucceed(courses);
							}
						}

						@Override
						public void onCoursesListRequestFail(String err) {
							mContext.getSharedPreferences(ApplicationSettings.SHARED_USER_PREFERNECE_NAME, Context.MODE_PRIVATE)
									.edit().remove("BankAppSharedPreferenceKeyMyStoreTimestamp").commit();
							mCourseLoader = null;
							if (mCourseManagerCallback != null) {
								mCourseManagerCallback.onCoursesRequestFail(err);
							}
						}

						// This loader only fetches the course list, so delete outcomes are
						// ignored.
						@Override
						public void onDeleteNoteOrBookMarkSuccessed() {

						}

						@Override
						public void onDeleteNoteOrBookMarkFailed() {

						}
					});

		} else {
			// A loader that already exists is cancelled, then reused for the new timestamp request
			// below.
			mCourseLoader.cancel();
		}
		mCourseLoader.requestTimestamp();
	}

	/**
	 * Upserts each course by id and gives every written row the same time stamp and its list
	 * position as course_index. It then deletes rows with any other stamp. For example, stored A,
	 * B, C and a server list of A, C leave B with its old stamp, so B is deleted. An empty list
	 * deletes every row. Always returns true.
	 */
	private boolean updateMyStoreSubjects(ArrayList<StoreCourse> courses) {
		synchronized (LOCK) {
			// Second precision. The same string marks every row written in this pass, and the
			// final delete relies on that.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			Calendar calendar = Calendar.getInstance();
			Date date = calendar.getTime();
			String dateStr = sdf.format(date);
			for (int i = 0; i < courses.size(); i++) {
				StoreCourse course = courses.get(i);
				int count = 0;
				Cursor cursor = getDatabaseWrite().rawQuery(
						MY_STORE_COURSE_QUERY_COUNT_SQL,
						new String[] { course.getId() });

				// count(*) yields exactly one row, so count ends as that value.
				while (cursor.moveToNext()) {
					count = cursor.getInt(0);
				}
				cursor.close();

				if (count == 0) {// 插入

					ContentValues values = new ContentValues();
					values.put("course_id", course.getId());
					values.put("course_index", i);
					values.put("course_date", dateStr);
					values.put("course_title", course.getTitle());
					values.put("course_code", course.getCode());
					values.put("course_introduction", course.getIntroduction());
					values.put("course_objective", course.getObjective());
					values.put("course_cover", course.getCover());
					values.put("course_link", course.getLink());
					values.put("course_price", course.getPrice());
					values.put("course_download", course.getDownload());
					values.put("course_extract", course.getExtract());
					values.put("course_status", course.getStatus());
					values.put("course_size", course.getSize());
					values.put("course_progress", course.getProgress());
					values.put("scoreline",course.getScoreLine());
					values.put("showanswer",course.isShowAnswer()?1:0);
					values.put("reAnswer", course.isReAnswer() ? 1 : 0);
					values.put("author", course.getAuthor());
					values.put("copyright", course.getCopyright());
					values.put("modifyDate", course.getModifyDate());
					// Stored to the second, but queryMyStoreCourses parses course_limit with a
					// date-only pattern. That parse reads the leading date, so "2025-03-01
					// 12:00:00" comes back as March 1 at midnight.
					SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String limitStr = simpleDateFormat2.format(course
							.getLimit());
					values.put("course_limit", limitStr);

					getDatabaseWrite().insert("StoreCourses", null, values);

				} else {// 更新

					// The update leaves course_extract, course_size and course_progress untouched,
					// so local download state survives a sync. Status is decided below from the
					// stored row.
					ContentValues values = new ContentValues();
					values.put("course_index", i);
					values.put("course_date", dateStr);
					values.put("course_title", course.getTitle());
					values.put("course_code", course.getCode());
					values.put("course_introduction", course.getIntroduction());
					values.put("course_objective", course.getObjective());
					values.put("course_cover", course.getCover());
					values.put("course_link", course.getLink());
					values.put("course_price", course.getPrice());
					values.put("course_download", course.getDownload());
					values.put("scoreline",course.getScoreLine());
					values.put("showanswer",course.isShowAnswer()?1:0);
					values.put("reAnswer", course.isReAnswer() ? 1 : 0);
					values.put("author", course.getAuthor());
					values.put("copyright", course.getCopyright());
					values.put("modifyDate", course.getModifyDate());

					Cursor tempValues = getDatabaseWrite().rawQuery(
							MY_STORE_COURSE_QUERY_COURSE_SQL,
							new String[] { course.getId() });
					try {
						// When no stored row is read, the server's status is used as the previous
						// state.
						int oldstate = course.getStatus();
						String oldLink = null, oldmoddate = null;
						if (tempValues.moveToNext()) {
							oldstate = tempValues
									.getInt(tempValues
											.getColumnIndex("course_status"));
							oldLink = tempValues
									.getString(tempValues
											.getColumnIndex("course_link"));
							oldmoddate = tempValues
									.getString(tempValues
											.getColumnIndex("modifyDate"));
						}

						// a downloaded course whose link or modify date changed is marked as updatable (4)
						if (oldstate == 3) {
							// With a stored link of "x" and a new link of "y", the status becomes
							// 4. The same link with a different non-null modify date also gives 4.
							// A null server modify date with an unchanged link keeps 3.
							if (oldLink != null && course.getLink() != null
									&& !oldLink.equals(course.getLink())) {
								values.put("course_status", 4);
							} else if (course.getModifyDate() != null
									&& !course.getModifyDate().equals(
											oldmoddate)) {
								values.put("course_status", 4);
							} else {
								values.put("course_status", 3);
							}

						} else {
							// Rows not in status 3 take the server's status, which also replaces a
							// stored 4.
							values.put("course_status", course.getStatus());
						}

					} catch (Exception e) {
						values.put("course_status", course.getStatus());
					}

					SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String limitStr = simpleDateFormat2.format(course
							.getLimit());
					values.put("course_limit", limitStr);

					// Closed after the try so the cursor is released before the update runs.
					if (tempValues != null) {
						tempValues.close();
					}

					getDatabaseWrite().update("StoreCourses", values,
							"course_id = ?", new String[] { course.getId() });
				}
			}
			// rows not refreshed by this sync are no longer in the user's list
			getDatabaseWrite().delete("StoreCourses", "course_date != ?",
					new String[] { dateStr });

		}
		return true;
	}

	/**
	 * Works in two passes. The first builds a StoreCourse per row in course_id order. The second
	 * parses the package of each status 3 course and restores its progress from the Courses and
	 * Lesson tables. A status 3 course that fails to parse or has no lessons is set to 1 in memory
	 * only; its row keeps 3.
	 */
	private ArrayList<StoreCourse> queryMyStoreCourses() {
		synchronized (LOCK) {

			Cursor cursor = getDatabaseWrite().rawQuery(
					MY_STORE_COURSE_QUERY_ALL_SQL, null);

			ArrayList<StoreCourse> courses = new ArrayList<StoreCourse>();

			// The position within this result, not the stored course_index, becomes the course's
			// index.
			int index = 0;
			while (cursor.moveToNext()) {
				String course_id = cursor.getString(0);
				String course_title = cursor.getString(1);
				String course_code = cursor.getString(2);
				String course_introduction = cursor.getString(3);
				String course_objective = cursor.getString(4);
				String course_cover = cursor.getString(5);
				String course_link = cursor.getString(6);
				float course_price = cursor.getFloat(7);
				String course_download = cursor.getString(8);
				String course_extract = cursor.getString(9);
				int course_status = cursor.getInt(10);
				int course_size = cursor.getInt(11);
				int course_progress = cursor.getInt(12);
				String course_limit = cursor.getString(13);
				// Columns past position 13 are looked up by name, so they may sit anywhere in the
				// SELECT list.
				int scoreline = cursor.getInt(cursor
						.getColumnIndex(("scoreline")));
				int showanswer = cursor.getInt(cursor
						.getColumnIndex(("showanswer")));
				String author = cursor.getString(cursor
						.getColumnIndex(("author")));
				String copyright = cursor.getString(cursor
						.getColumnIndex(("copyright")));
				boolean reAnswer = cursor.getInt(cursor.getColumnIndex(("reAnswer"))) == 1;

				StoreCourse course = new StoreCourse();
				course.setId(course_id);
				course.setTitle(course_title);
				course.setCode(course_code);
				course.setIntroduction(course_introduction);
				course.setObjective(course_objective);
				course.setCover(course_cover);
				course.setLink(course_link);
				course.setPrice(course_price);
				course.setDownload(course_download);
				course.setExtract(course_extract);
				course.setStatus(course_status);
				course.setSize(course_size);
				course.setProgress(course_progress);
				course.setIndex(index);
				course.setScoreLine(scoreline);
				course.setShowAnswer(showanswer == 1);
				course.setAuthor(author);
				course.setCopyright(copyright);
				course.setReAnswer(reAnswer);
				// the learning records, notes and bookmarks loaded with the package live only in memory
				for (StoreCourse loaded : mMyStoreCourses == null ? new ArrayList<StoreCourse>() : mMyStoreCourses) {
					if (loaded.getId().equals(course_id)) {
						course.setRecords(loaded.getRecords());
						course.setNotes(loaded.getNotes());
						course.setBookmarks(loaded.getBookmarks());
					}
				}

				// Date-only pattern; trailing time text in course_limit is ignored by parse.
				Date limit = null;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				try {
					limit = sdf.parse(course_limit);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				course.setLimit(limit);

				courses.add(course);

				index++;
			}

			cursor.close();

			// Runs after the cursor is closed, so the extra queries and inserts below do not
			// overlap the list cursor.
			for (StoreCourse course : courses) {

				int status = course.getStatus();

				// downloaded courses: parse the package and restore progress
				if (status == 3) {

					CourseParser parser = new CourseParser();
					// Replaces the stored extract path in memory. For user 7 and course "12" it is
					// the space directory plus "/course_extract_7_12".
					String unzipPath = String.format(
							"%s/course_extract_%s_%s",
							ApplicationUtil.getSpaceDirectory(mContext),
							ManagerFactory.managerFactory().accountManager()
									.getUserId(), course.getId());
					course.setExtract(unzipPath);
					// The package is parsed only when no Course is already attached.
					Course parsedCourse = course.getCourse();
					if (parsedCourse == null) {
						parsedCourse = parser.parseCourse(course);
					}
					// The downgrade to status 1 makes the course show as not downloaded this
					// session without changing its database row.
					if (parsedCourse == null) {
						course.setStatus(1);
						continue;
					}
					if (parsedCourse.getLessons() == null) {
						course.setStatus(1);
						continue;
					}

					course.setCourse(parsedCourse);
					// a course downloaded in an earlier run: its learning records, notes and bookmarks load as after its download
					if (course.getBookmarks() == null) {
						// Built only while bookmarks are null, which is the case for a course not
						// carried over from the previous cache.
						final PackageLoader packageLoader = new PackageLoader(mContext);
						packageLoader.setUserId(ManagerFactory.managerFactory().accountManager().getUserId() + "");
						packageLoader.setStoreCourse(course);
						packageLoader.setPackageLoaderCallback(new PackageLoader.PackageLoaderCallback() {
							@Override
							public void onPackageDownloadRequestProcess(long totalRead) {
							}

							@Override
							public void onPackageDownloadRequestFinish() {
							}

							@Override
							public void onPackageDownloadCountRequestFinish() {
							}

							@Override
							public void onPackageDownloadRequestFail(String err_msg) {
							}

							@Override
							public void onPackageDownloadCountRequestFail(String err_msg) {
							}

							// records lead to notes and notes to bookmarks, as in PackageManager
							@Override
							public void onPackageLearningRecordsRequestFinish() {
								packageLoader.requestLearningNotes();
							}

							// A failed step still starts the next one, so a failed records request
							// still fetches notes and then bookmarks.
							@Override
							public void onPackageLearningRecordsRequestFail(String err_msg) {
								packageLoader.requestLearningNotes();
							}

							@Override
							public void onPackageLearningNotesRequestFinish() {
								packageLoader.requestLearningBookmarks();
							}

							@Override
							public void onPackageLearningNotesRequestFail(String err_msg) {
								packageLoader.requestLearningBookmarks();
							}

							@Override
							public void onPackageLearningBookmarksRequestFinish() {
							}

							@Override
							public void onPackageLearningBookmarksRequestFail(String err_msg) {
							}
						});
						// Starts the records, notes, bookmarks chain.
						packageLoader.requestLearningRecords();
					}

					// When a Courses row exists it overrides the parsed id, index, percentage,
					// score and dates. Without one, the parsed values stay as they are.
					Cursor courseCursor = getDatabaseWrite().rawQuery(
							COURSE_TABLE_QUERY_ONE_SQL,
							new String[] { course.getId() });

					if (courseCursor.moveToFirst()) {

						String course_id = courseCursor.getString(0);
						int course_index = courseCursor.getInt(1);
						int course_percentage = courseCursor.getInt(2);
						int course_score = courseCursor.getInt(3);
						String course_create_date = courseCursor
								.getString(4);
						String course_expire_date = courseCursor
								.getString(5);
						String course_complete_date = courseCursor
								.getString(6);

						parsedCourse.setId(course_id);
						parsedCourse.setIndex(course_index);
						parsedCourse.setPercentage(course_percentage);
						parsedCourse.setScore(course_score);

						// The expire date comes from the StoreCourse limit, not from the stored
						// course_expire_date.
						parsedCourse.setExpireDate(course.getLimit());

						SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");

						// Empty strings are what updateStoreCourse writes for unset dates, so the
						// length check skips them.
						if (course_create_date != null
								&& course_create_date.length() > 0) {
							Date date = null;
							try {
								date = simpleDateFormat
										.parse(course_create_date);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							parsedCourse.setCreateDate(date);
						}

						if (course_complete_date != null
								&& course_complete_date.length() > 0) {
							Date date = null;
							try {
								date = simpleDateFormat
										.parse(course_complete_date);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							parsedCourse.setCompleteDate(date);
						}
						course.setCourse(parsedCourse);
					}
					courseCursor.close();

					// Restores each lesson's status and length from its Lesson row. A lesson
					// without a row gets one with status 0, so later updates and clearLesson find
					// it.
					ArrayList<Lesson> lessons = course.getCourse().getLessons();
					for (int i = 0; i < lessons.size(); i++) {
						Lesson lesson = lessons.get(i);
						Cursor lessonCursor = getDatabaseWrite().rawQuery(
								LESSON_QUERY_SQL,
								new String[] { course.getId(), lesson.getId() });
						if (lessonCursor.moveToNext()) {
							int lstatus = lessonCursor.getInt(2);
							long len = lessonCursor.getInt(3);
							lesson.setStatus(lstatus);
							lesson.setLength(len);
						} else {
							ContentValues values = new ContentValues();
							values.put("courseid", course.getId());
							values.put("lessonid", lesson.getId());
							values.put("status", 0);
							getDatabaseWrite()
									.insert("Lesson", null, values);
						}
						lessonCursor.close();
					}
				}
			}
			return courses;
		}
	}

	/**
	 * Writes the StoreCourses download fields, then upserts the Courses row when a parsed course
	 * is attached. A null course does nothing. Unset dates are stored as empty strings.
	 */
	@SuppressWarnings("boxing")
	public void updateStoreCourse(StoreCourse course) {
		synchronized (LOCK) {
			if (course != null) {
				ContentValues storeCourseValues = new ContentValues();
				storeCourseValues.put("course_download", course.getDownload());
				storeCourseValues.put("course_extract", course.getExtract());
				storeCourseValues.put("course_status", course.getStatus());
				storeCourseValues.put("course_size", course.getSize());
				storeCourseValues.put("course_progress", course.getProgress());
				getDatabaseWrite().update("StoreCourses", storeCourseValues,
						"course_id = ?", new String[] { course.getId() });

				com.syrarel.leiapp.courseparse.Course _course = course
						.getCourse();
				if (_course != null) {
					int count = 0;
					Cursor cursor = getDatabaseWrite().rawQuery(
							COURSE_QUERY_COUNT_SQL,
							new String[] { _course.getId() });
					while (cursor.moveToNext()) {
						count = cursor.getInt(0);
					}
					cursor.close();
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					// On the first save the in-memory Course gets the current time as its create
					// date and the StoreCourse limit as its expire date, and both are then
					// written.
					if (count == 0) {// 插入
						Calendar c = Calendar.getInstance();
						Date nowDate = c.getTime();
						_course.setCreateDate(nowDate);
						_course.setExpireDate(course.getLimit());
						ContentValues cvalues = new ContentValues();
						cvalues.put("course_id", _course.getId());
						cvalues.put("course_index", _course.getIndex());
						cvalues.put("course_percentage",
								_course.getPercentage());
						cvalues.put("course_score", _course.getScore());
						String finalDate = "";

						if (_course.getCreateDate() != null) {
							finalDate = simpleDateFormat.format(course
									.getCourse().getCreateDate());
							cvalues.put("course_create_date", finalDate);
						} else {
							cvalues.put("course_create_date", "");
						}

						if (_course.getExpireDate() != null) {
							finalDate = simpleDateFormat.format(course
									.getCourse().getExpireDate());
							cvalues.put("course_expire_date", finalDate);
						} else {
							cvalues.put("course_expire_date", "");
						}

						if (_course.getCompleteDate() != null) {
							finalDate = simpleDateFormat.format(course
									.getCourse().getCompleteDate());
							cvalues.put("course_complete_date", finalDate);
						} else {
							cvalues.put("course_complete_date", "");
						}

						getDatabaseWrite().insert("Courses", null, cvalues);
					} else {// 更新
						ContentValues cvalues = new ContentValues();
						cvalues.put("course_percentage",
								_course.getPercentage());
						cvalues.put("course_score", _course.getScore());
						String finalDate = "";
						if (_course.getCreateDate() != null) {
							finalDate = simpleDateFormat.format(course
									.getCourse().getCreateDate());
							cvalues.put("course_create_date", finalDate);
						} else {
							cvalues.put("course_create_date", "");
						}

						if (_course.getExpireDate() != null) {
							finalDate = simpleDateFormat.format(course
									.getCourse().getExpireDate());
							cvalues.put("course_expire_date", finalDate);
						} else {
							cvalues.put("course_expire_date", "");
						}

						if (_course.getCompleteDate() != null) {
							finalDate = simpleDateFormat.format(course
									.getCourse().getCompleteDate());
							cvalues.put("course_complete_date", finalDate);
						} else {
							cvalues.put("course_complete_date", "");
						}

						getDatabaseWrite().update("Courses", cvalues,
								"course_id = ?", new String[] { _course.getId() });
					}
				}
			}
		}
	}

	/**
	 * @param course
	 * @param fromPackage
	 *            also write the download fields to the StoreCourses row
	 * @return always true
	 */
	@SuppressWarnings("boxing")
	public boolean updateStoreCourse(StoreCourse course, boolean fromPackage) {
		// Same as the single-argument overload, except that StoreCourses is written only when
		// fromPackage is true. With false, only the Courses row changes.
		synchronized (LOCK) {
			if (course != null) {
				if (fromPackage) {
					ContentValues storeCourseValues = new ContentValues();
					storeCourseValues
							.put("course_download", course.getDownload());
					storeCourseValues
							.put("course_extract", course.getExtract());
					storeCourseValues.put("course_status", course.getStatus());
					storeCourseValues.put("course_size", course.getSize());
					storeCourseValues
							.put("course_progress", course.getProgress());
					getDatabaseWrite().update("StoreCourses",
							storeCourseValues, "course_id = ?",
							new String[] { course.getId() });
				}

				com.syrarel.leiapp.courseparse.Course _course = course
						.getCourse();
				if (_course != null) {
					int count = 0;
					Cursor cursor = getDatabaseWrite().rawQuery(
							COURSE_QUERY_COUNT_SQL,
							new String[] { _course.getId() });
					while (cursor.moveToNext()) {
						count = cursor.getInt(0);
					}
					cursor.close();
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					if (count == 0) {// 插入
						Calendar c = Calendar.getInstance();
						Date nowDate = c.getTime();
						_course.setCreateDate(nowDate);
						_course.setExpireDate(course.getLimit());
						ContentValues cvalues = new ContentValues();
						cvalues.put("course_id", _course.getId());
						cvalues.put("course_index", _course.getIndex());
						cvalues.put("course_percentage",
								_course.getPercentage());
						cvalues.put("course_score", _course.getScore());
						String finalDate = "";

						if (_course.getCreateDate() != null) {
							finalDate = simpleDateFormat.format(course
									.getCourse().getCreateDate());
							cvalues.put("course_create_date", finalDate);
						} else {
							cvalues.put("course_create_date", "");
						}

						if (_course.getExpireDate() != null) {
							finalDate = simpleDateFormat.format(course
									.getCourse().getExpireDate());
							cvalues.put("course_expire_date", finalDate);
						} else {
							cvalues.put("course_expire_date", "");
						}

						if (_course.getCompleteDate() != null) {
							finalDate = simpleDateFormat.format(course
									.getCourse().getCompleteDate());
							cvalues.put("course_complete_date", finalDate);
						} else {
							cvalues.put("course_complete_date", "");
						}

						getDatabaseWrite().insert("Courses", null, cvalues);
					} else {// 更新
						ContentValues cvalues = new ContentValues();
						cvalues.put("course_percentage",
								_course.getPercentage());
						cvalues.put("course_score", _course.getScore());
						String finalDate = "";
						if (_course.getCreateDate() != null) {
							finalDate = simpleDateFormat.format(course
									.getCourse().getCreateDate());
							cvalues.put("course_create_date", finalDate);
						} else {
							cvalues.put("course_create_date", "");
						}

						if (_course.getExpireDate() != null) {
							finalDate = simpleDateFormat.format(course
									.getCourse().getExpireDate());
							cvalues.put("course_expire_date", finalDate);
						} else {
							cvalues.put("course_expire_date", "");
						}

						if (_course.getCompleteDate() != null) {
							finalDate = simpleDateFormat.format(course
									.getCourse().getCompleteDate());
							cvalues.put("course_complete_date", finalDate);
						} else {
							cvalues.put("course_complete_date", "");
						}

						getDatabaseWrite().update("Courses", cvalues,
								"course_id = ?", new String[] { _course.getId() });
					}
				}
			}
		}

		return true;
	}

	/**
	 * Upserts the lesson row by course and lesson id, writing status and length.
	 */
	public void updateLesson(String courseID, Lesson lesson) {
		synchronized (LOCK) {
			String where = "courseid = ? and lessonid = ?";
			String[] args = new String[] { courseID, lesson.getId() };
			ContentValues values = new ContentValues();
			values.put("status", lesson.getStatus());
			values.put("length", lesson.getLength());
			values.put("courseid", courseID);
			values.put("lessonid", lesson.getId());
			Cursor cursor = getDatabaseWrite().rawQuery(
					"select count(*) from Lesson where " + where, args);
			int cnt = 0;
			while (cursor.moveToNext()) {
				cnt = cursor.getInt(0);
			}
			cursor.close();
			long result = 0;
			if (cnt > 0) {
				result = getDatabaseWrite().update("Lesson", values, where,
						args);
			} else {
				result = getDatabaseWrite().insert("Lesson", null, values);
			}
			// After an update this is the number of rows changed; after an insert it is the new
			// row id, or -1 on failure.
			LogUtil.err("result=" + result);
		}
	}

	/**
	 * Writes only the StoreCourses download fields, the same ones the first updateStoreCourse
	 * overload writes.
	 */
	@SuppressWarnings("boxing")
	public void clearCourse(StoreCourse course) {
		synchronized (LOCK) {
			ContentValues storeCourseValues = new ContentValues();
			storeCourseValues.put("course_download", course.getDownload());
			storeCourseValues.put("course_extract", course.getExtract());
			storeCourseValues.put("course_status", course.getStatus());
			storeCourseValues.put("course_size", course.getSize());
			storeCourseValues.put("course_progress", course.getProgress());
			getDatabaseWrite().update("StoreCourses", storeCourseValues,
					"course_id = ?", new String[] { course.getId() });
		}
	}

	/**
	 * Resets status to 0 for every lesson of the course; stored lengths are kept.
	 */
	public void clearLesson(String id) {
		synchronized (LOCK) {
			String sql = "update Lesson set status = 0 where courseid = ?";
			getDatabaseWrite().execSQL(sql, new Object[] { id });
		}
	}

	/**
	 * Every statement uses IF NOT EXISTS, so running this on each open leaves existing tables and
	 * data untouched.
	 */
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(MY_STORE_COURSE_TABLE_CREATE_SQL);
		db.execSQL(MY_STORE_COURSE_TABLE_INDEX_CREATE_SQL);
		db.execSQL(COURSE_TABLE_CREATE_SQL);
		db.execSQL(COURSE_TABLE_INDEX_CREATE_SQL);
		db.execSQL(BOOKMARK_TABLE_CREATE_SQL);
		db.execSQL(BOOKMARK_TABLE_INDEX_CREATE_SQL);
		db.execSQL(LESSON_TABLE_CREATE_SQL);
		db.execSQL(LESSON_INDEX_CREATE_SQL);
	}

	/**
	 * Runs every script of every version on each open, not only newer ones. Versions are visited
	 * in HashMap order, not numeric order, so scripts must not depend on one another across
	 * versions.
	 */
	public void onUpgrade(SQLiteDatabase db) {
		try {
			HashMap<Integer, List<String>> scripts = LEIApplication
					.getInstance().getDBVersionScriptsMap();
			if (scripts != null) {
				Iterator<Integer> it = scripts.keySet().iterator();
				while (it.hasNext()) {
					Integer version = it.next();
					List<String> sqlList = scripts.get(version);
					for (int i = 0; i < sqlList.size(); i++) {
						String script = sqlList.get(i);
						try {
							db.execSQL(script);
						} catch (Exception e) {
							// scripts that were already applied fail and are skipped
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only when given a directory: subdirectories recurse, files are deleted, and the emptied
	 * directory is removed last.
	 */
	private void deleteRecursive(File file) {
		if (file.isDirectory()) {
			String[] children = file.list();
			for (int i = 0; i < children.length; i++) {
				File temp = new File(file, children[i]);
				if (temp.isDirectory()) {
					deleteRecursive(temp);
				} else {
					temp.delete();
				}
			}

			file.delete();
		}
	}

	/**
	 * A LIMIT 0 query returns no rows but still carries the table's column names. The result is
	 * false when the column is absent or the query throws, for example on a missing table.
	 */
	private boolean checkColumnExist(SQLiteDatabase db, String tableName,
			String columnName) {
		boolean result = false;
		Cursor cursor = null;
		try {
			String sql = "SELECT * FROM " + tableName + " LIMIT 0";
			cursor = db.rawQuery(sql, null);
			if (cursor != null && cursor.getColumnIndex(columnName) != -1) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * On success the list is either the one just fetched or, when the timestamp is unchanged, the
	 * cached list from getMyStoreCourses.
	 */
	public interface CourseManagerCallback {
		public void onCoursesRequestSucceed(ArrayList<StoreCourse> courses);

		public void onCoursesRequestFail(String err);
	}

	/**
	 * Reports the outcome of deleteNotes or deleteMarks once, after which the callback is cleared.
	 */
	public interface NoteAndBookMarkCallback {
		public void onDeleteSuccessed();

		public void onDeleteFailed();
	}

	/**
	 * Shared by deleteNotes and deleteMarks. It is cleared after each delete outcome.
	 */
	private NoteAndBookMarkCallback mNoteAndBookMarkCallback;
	/**
	 * Non-null while a course-list request is in progress. It is set to null when that request
	 * ends with a registered callback or fails.
	 */
	private CourseLoader mCourseLoader;
	private CourseLoader mNoteLoader;
	private CourseManagerCallback mCourseManagerCallback;

}
