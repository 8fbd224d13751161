/*
 * Stores per-page study progress for the signed-in user in a local SQLite database through xUtils
 * DbUtils, and reads it back summed by course, lesson, section or page. getInstance keeps one
 * shared instance tied to the current account's user ID. It rebuilds that instance, with a
 * database named after the login name, whenever the ID changes. The public two-argument
 * constructor instead opens a database under external storage for a given user directory. Rows are
 * keyed by the courseID, lessonID, sectionID and pageID columns, and records from the server are
 * merged with any pending row in SyncRecordDao's database before they are written.
 */
package com.syrarel.leiapp.record.dao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.courseparse.Lesson;
import com.syrarel.leiapp.courseparse.LessonSection;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.model.Account;
import com.syrarel.leiapp.record.model.LearnProgress;
import com.syrarel.leiapp.record.table.StudyRecord;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 学习记录本地存储类
 */
@SuppressLint("UseSparseArrays")
public class StudyRecordDao
{
	/**
	 * Set only by setmAccount or the public constructor; the private constructor leaves it null
	 * until setmAccount runs.
	 */
	private DbUtils mDbutils;
	private Context mContext;

	private Account mAccount;
	/**
	 * Shared instance handed out by getInstance and cleared by destroy.
	 */
	private static StudyRecordDao mStudyRecordDao;

	private StudyRecordDao(Context context)
	{
		this.mContext = context;
	}

	/**
	 * Builds a new instance when none exists, when the held one has no account, or when the
	 * account manager's current user ID differs from the held one, so a user switch yields a
	 * handle on that user's database. The account is set straight after construction because
	 * setmAccount is what opens the database.
	 */
	public static synchronized StudyRecordDao getInstance(Context context)
	{
		Account newAccount = ManagerFactory.managerFactory().accountManager()
				.getAccount();
		if (mStudyRecordDao == null
				|| mStudyRecordDao.getmAccount() == null
				|| mStudyRecordDao.getmAccount().getUserID() != newAccount
						.getUserID())
		{
			mStudyRecordDao = new StudyRecordDao(context);
			mStudyRecordDao.setmAccount(newAccount);
		}
		return mStudyRecordDao;
	}

	/**
	 * 销毁静态对象
	 * 
	 * @return void
	 */
	public static void destroy()
	{
		// Only drops the shared reference; the next getInstance call builds and opens a fresh
		// instance.
		mStudyRecordDao = null;
	}

	public Account getmAccount()
	{
		return mAccount;
	}

	/**
	 * Besides storing the account, this opens or creates the database file <login
	 * name>_studyrecord_db in the application's base directory under .dbs and makes sure the
	 * StudyRecord table exists. A table-creation failure is only printed.
	 */
	public void setmAccount(Account account)
	{
		this.mAccount = account;

		// 创建数据库
		String loginName = account.getLoginName();
		String userPath = LEIApplication.getInstance().getBaseDir() + "/.dbs";
		mDbutils = DbUtils.create(mContext, userPath, loginName
				+ "_studyrecord_db");

		try
		{
			mDbutils.createTableIfNotExist(StudyRecord.class);
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 在外部存储的指定用户目录下创建学习记录数据库
	 * 
	 * @param mContext
	 *            手机上下文环境
	 * @param userid
	 *            用户目录名及数据库名前缀
	 */
	public StudyRecordDao(Context mContext, String userid)
	{
		this.mContext = mContext;
		// This instance is separate from the shared one and sets no account; its database sits in
		// syrarel/leistu/<userid>/.dbs on external storage and is named by the user ID rather than
		// the login name.
		String userPath = Environment.getExternalStorageDirectory().toString()
				+ "/syrarel/leistu/" + userid;
		mDbutils = DbUtils.create(mContext, userPath + "/.dbs", userid
				+ "_studyrecord_db");
		try
		{
			mDbutils.createTableIfNotExist(StudyRecord.class);
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Each record goes through the server-merge path. A DbException on one record is printed and
	 * the loop continues with the next, so a batch can be written only in part.
	 */
	public void saveOrUpdateStudyRecords(List<StudyRecord> studyRecords)
	{
		for (StudyRecord studyRecord : studyRecords)
		{
			try
			{

				saveOrUpdateStudyRecord(studyRecord, true);
			}
			catch (DbException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * 
	 * 保存学习记录并把同步表中记录合并过来
	 * 
	 * @param studyRecord
	 *            要保存的StudyRecord
	 * @param fromServer
	 *            是否来自服务器，如果是，则与本地记录和同步表里的值合并，否则直接插入或更新
	 * @throws DbException
	 *             void
	 */
	public void saveOrUpdateStudyRecord(StudyRecord studyRecord,
			boolean fromServer) throws DbException
	{
		// A null record is ignored without error.
		if (studyRecord != null)
		{
			int courseID = studyRecord.getCourseID();
			int lessonID = studyRecord.getLessonID();
			int sectionID = studyRecord.getSectionID();
			int pageID = studyRecord.getPageID();
			// The four IDs together identify one page's row; every branch below matches on all of
			// them.
			WhereBuilder whereBuilder = WhereBuilder
					.b("courseID", "=", Integer.valueOf(courseID))
					.and("lessonID", "=", lessonID)
					.and("sectionID", "=", sectionID)
					.and("pageID", "=", pageID);

			// Local writes replace matching rows outright: update rewrites every row that matches
			// the four IDs, and when none matches a new row is inserted.
			if (!fromServer)
			{
				if (mDbutils.count(Selector.from(StudyRecord.class).where(
						whereBuilder)) > 0)
				{

					mDbutils.update(studyRecord, whereBuilder);
				}
				else
				{
					mDbutils.save(studyRecord);
				}

			}
			else
			{

				Selector selector = Selector.from(StudyRecord.class).where(
						whereBuilder);
				// Only the first matching local row is merged; when there is none, the server
				// record is stored as it is.
				StudyRecord srFromLocalDB = mDbutils.findFirst(selector);
				if (srFromLocalDB == null)
				{
					mDbutils.save(studyRecord);
				}
				else
				{
					// The starting values come from the server record, so the local row's own
					// progress values are overwritten and only its identity (id and key) is kept.
					int studyTime = studyRecord.getStudyTime();
					int complete = studyRecord.getComplete();
					int score = studyRecord.getScore();
					String answerRecord = studyRecord.getAnswerRecord();
					String record = studyRecord.getRecord();

					SyncRecordDao instance = SyncRecordDao
							.getInstance(mContext);
					StudyRecord syncRecord = instance.findStudyRecord(
							courseID, lessonID, sectionID, pageID);
					// A pending sync row is folded in: study time is added; completion stays 1 if
					// the server already has 1 and otherwise takes the sync value; score, answer
					// record and record come from the sync row. E.g. server time 100, complete 0,
					// score 5 with sync time 20, complete 1, score 8 gives time 120, complete 1,
					// score 8.
					if (syncRecord != null)
					{
						studyTime += syncRecord.getStudyTime();

						if (complete != 1)
						{
							complete = syncRecord.getComplete();
						}

						score = syncRecord.getScore();

						answerRecord = syncRecord.getAnswerRecord();

						record = syncRecord.getRecord();
					}

					srFromLocalDB.setStudyTime(studyTime);

					srFromLocalDB.setComplete(complete);

					srFromLocalDB.setScore(score);

					srFromLocalDB.setAnswerRecord(answerRecord);

					srFromLocalDB.setRecord(record);

					// The merged values are written back onto the existing local row, keeping its
					// id.
					mDbutils.saveOrUpdate(srFromLocalDB);
				}
			}
		}
	}

	/**
	 * 从数据库获取指定课程的学习记录
	 * 
	 * @param courseId
	 *            课程ID
	 * @return
	 */
	public List<StudyRecord> getStudyRecordsByCourseID(int courseId)
	{
		List<StudyRecord> list = null;
		try
		{
			list = mDbutils.findAll(Selector.from(StudyRecord.class).where(
					"courseID", "=", courseId));
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
		// Null here means the query threw a DbException.
		return list;
	}

	/**
	 * 查询所有的学习记录
	 * 
	 * @return
	 */
	public List<StudyRecord> getStudyRecords()
	{
		List<StudyRecord> list = null;
		try
		{
			list = mDbutils.findAll(Selector.from(StudyRecord.class));
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 
	 * 获取所有的课程进度
	 * 
	 * @return
	 */
	public HashMap<Integer, LearnProgress> getCoursesProgress()
	{
		// Returns an empty map when there are no rows and null when the query throws, so callers
		// must handle both.
		HashMap<Integer, LearnProgress> hashMap = null;
		try
		{
			hashMap = new HashMap<Integer, LearnProgress>();

			// Sums each course's rows; complete is summed, so with flags of 0 or 1 it counts
			// completed pages. E.g. three rows for course 3 with complete 1, 0, 1 and score 10,
			// 20, 0 give completePageSize 2 and score 30.
			String sql = "select courseID, sum(score) score, sum(studyTime) studyTime, sum(complete) complete from s_studyrecord_tab group by courseID";

			List<DbModel> list = mDbutils.findDbModelAll(new SqlInfo(sql));

			if (list != null)
			{
				for (DbModel temp : list)
				{
					int courseId = temp.getInt("courseID");
					LearnProgress learnProgress = null;
					// GROUP BY yields one row per course, so each key is normally new; an existing
					// entry would simply be overwritten by the later row's sums.
					if (hashMap.containsKey(courseId))
					{
						learnProgress = hashMap.get(courseId);
					}
					else
					{
						learnProgress = new LearnProgress();

						hashMap.put(courseId, learnProgress);
					}

					learnProgress.setCompletePageSize(temp.getInt("complete"));

					learnProgress.setScore(temp.getInt("score"));

					learnProgress.setStudyTime(temp.getInt("studyTime"));
				}
			}
		}
		catch (DbException e)
		{
			e.printStackTrace();
			hashMap = null;
		}
		return hashMap;
	}

	/**
	 * 
	 * 获取指定课程所有章的进度
	 * 
	 * @param courseId
	 * @return
	 */
	public HashMap<Integer, LearnProgress> getLessonsProgress(int courseId)
	{
		HashMap<Integer, LearnProgress> hashMap = null;
		try
		{
			hashMap = new HashMap<Integer, LearnProgress>();

			// Limited to one course and grouped per lesson, so the keys are lesson IDs; the result
			// is an empty map when there are no rows and null on DbException, as in
			// getCoursesProgress.
			String sql = "select courseID, lessonID, sum(score) score, sum(studyTime) studyTime, sum(complete) complete from s_studyrecord_tab where courseID = ? group by courseID,lessonID";

			List<DbModel> list = mDbutils.findDbModelAll(new SqlInfo(sql,
					courseId));

			if (list != null)
			{
				for (DbModel temp : list)
				{
					int lessonId = temp.getInt("lessonID");
					LearnProgress learnProgress = null;
					if (hashMap.containsKey(lessonId))
					{
						learnProgress = hashMap.get(lessonId);
					}
					else
					{
						learnProgress = new LearnProgress();

						hashMap.put(lessonId, learnProgress);
					}

					learnProgress.setCompletePageSize(temp.getInt("complete"));

					learnProgress.setScore(temp.getInt("score"));

					learnProgress.setStudyTime(temp.getInt("studyTime"));
				}
			}
		}
		catch (DbException e)
		{
			e.printStackTrace();
			hashMap = null;
		}
		return hashMap;
	}

	/**
	 * Sums one lesson's rows. Returns null when the lesson has no rows or the query fails, and
	 * otherwise the totals of the single grouped row.
	 */
	public LearnProgress getLessonProgress(int courseId, int lessonId)
	{
		LearnProgress learnProgress = null;
		try
		{
			String sql = "select courseID, lessonID, sum(score) score, sum(studyTime) studyTime, sum(complete) complete from s_studyrecord_tab where courseID = ? and lessonID = ? group by courseID,lessonID";

			List<DbModel> list = mDbutils.findDbModelAll(new SqlInfo(sql,
					courseId, lessonId));

			if (list != null)
			{
				Iterator<DbModel> iterator = list.iterator();
				if (iterator.hasNext())
				{
					DbModel temp = iterator.next();

					learnProgress = new LearnProgress();

					learnProgress.setCompletePageSize(temp.getInt("complete"));

					learnProgress.setScore(temp.getInt("score"));

					learnProgress.setStudyTime(temp.getInt("studyTime"));
				}
			}
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
		return learnProgress;
	}

	/**
	 * 
	 * 获取指定课程的指定章下所有小节的进度
	 * 
	 * @param courseId
	 * @return
	 */
	@SuppressLint("UseSparseArrays")
	public HashMap<Integer, LearnProgress> getSectionsProgress(int courseId,
			int lessonId)
	{
		HashMap<Integer, LearnProgress> hashMap = null;
		try
		{
			hashMap = new HashMap<Integer, LearnProgress>();

			// Keys are section IDs within the given course and lesson.
			String sql = "select courseID, lessonID, sectionID, sum(score) score, sum(studyTime) studyTime, sum(complete) complete from s_studyrecord_tab where courseID = ? and lessonID = ? group by courseID,lessonID,sectionID";

			List<DbModel> list = mDbutils.findDbModelAll(new SqlInfo(sql,
					courseId, lessonId));

			if (list != null)
			{
				for (DbModel temp : list)
				{
					int sectionID = temp.getInt("sectionID");

					LearnProgress learnProgress = null;
					if (hashMap.containsKey(sectionID))
					{

						learnProgress = hashMap.get(sectionID);
					}
					else
					{
						learnProgress = new LearnProgress();

						hashMap.put(sectionID, learnProgress);
					}

					learnProgress.setCompletePageSize(temp.getInt("complete"));

					learnProgress.setScore(temp.getInt("score"));

					learnProgress.setStudyTime(temp.getInt("studyTime"));
				}
			}
		}
		catch (DbException e)
		{
			e.printStackTrace();
			hashMap = null;
		}
		return hashMap;
	}

	/**
	 * 
	 * 获取指定课程的指定小节下所有page页的进度
	 * 
	 * @param courseId
	 * @return
	 */
	public HashMap<Integer, LearnProgress> getPagesProgress(int courseId,
			int lessonId, int sectionID)
	{
		HashMap<Integer, LearnProgress> hashMap = null;
		try
		{
			hashMap = new HashMap<Integer, LearnProgress>();

			// Grouped down to single pages, so each value holds one page's totals, summed only if
			// several rows share that page key.
			String sql = "select courseID, lessonID, sectionID, pageID, sum(score) score, sum(studyTime) studyTime, sum(complete) complete from s_studyrecord_tab where courseID = ? and lessonID = ? and sectionID = ? group by courseID,lessonID,sectionID,pageID";

			List<DbModel> list = mDbutils.findDbModelAll(new SqlInfo(sql,
					courseId, lessonId, sectionID));

			if (list != null)
			{
				for (DbModel temp : list)
				{
					int pageID = temp.getInt("pageID");
					LearnProgress learnProgress = null;
					if (hashMap.containsKey(pageID))
					{
						learnProgress = hashMap.get(pageID);
					}
					else
					{
						learnProgress = new LearnProgress();

						hashMap.put(pageID, learnProgress);
					}

					learnProgress.setCompletePageSize(temp.getInt("complete"));

					learnProgress.setScore(temp.getInt("score"));

					learnProgress.setStudyTime(temp.getInt("studyTime"));
				}
			}
		}
		catch (DbException e)
		{
			e.printStackTrace();
			hashMap = null;
		}
		return hashMap;
	}

	/**
	 * 根据courseID，lessonID，sectionID，pageID 查询Studyrecord
	 * 
	 * @param courseID
	 * @param lessonID
	 * @param sectionID
	 * @param pageID
	 * @return StudyRecord
	 */
	public StudyRecord getStudyRecord(int courseID, int lessonID,
			int sectionID, int pageID)
	{
		// Never returns null. The result is an existing row, a newly saved row with the four IDs
		// set, or, after a DbException, an unsaved blank record whose IDs are not set.
		StudyRecord studyRecord = null;
		try
		{
			studyRecord = mDbutils.findFirst(Selector.from(
					StudyRecord.class)
					.where("courseID", "=", Integer.valueOf(courseID))
					.and("lessonID", "=", Integer.valueOf(lessonID))
					.and("sectionID", "=", Integer.valueOf(sectionID))
					.and("pageID", "=", Integer.valueOf(pageID)));
			if (studyRecord == null)
			{
				studyRecord = new StudyRecord();
				studyRecord.setCourseID(courseID);
				studyRecord.setLessonID(lessonID);
				studyRecord.setSectionID(sectionID);
				studyRecord.setPageID(pageID);
				// Stored through the local path, so the blank row is inserted and later lookups
				// find it.
				saveOrUpdateStudyRecord(studyRecord, false);
			}

		}
		catch (DbException e)
		{
			e.printStackTrace();
			studyRecord = new StudyRecord();
		}
		return studyRecord;
	}

	/**
	 * 
	 * 用同步记录中的record字段更新本地学习记录
	 * 
	 * @param syncRecord
	 *            void
	 */
	public void updateRecord(StudyRecord syncRecord)
	{
		// Fetches or creates the page's local row, replaces only its record field with the sync
		// value and writes it back through the local, non-merging path, so the other progress
		// fields stay as they were.
		StudyRecord studyRecord = getStudyRecord(syncRecord.getCourseID(),
				syncRecord.getLessonID(), syncRecord.getSectionID(),
				syncRecord.getPageID());
		if (studyRecord != null)
		{
			studyRecord.setRecord(syncRecord.getRecord());
			try
			{
				saveOrUpdateStudyRecord(studyRecord, false);
			}
			catch (DbException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * 课程结构更新时遍历该课程的学习记录与课程结构，当前不修改任何记录
	 * 
	 * @param storeCourse
	 *            void
	 */
	public void onCourseStructUpdate(StoreCourse storeCourse)
	{
		// Parses the store course ID and walks the course's records, lessons and sections without
		// changing any row. Any exception, including a non-numeric ID, is printed and reported
		// through MobclickAgent.
		try
		{
			int courseID = Integer.valueOf(storeCourse.getId().trim());
			List<Lesson> lessons = storeCourse.getCourse().getLessons();
			List<StudyRecord> records = mDbutils.findAll(Selector.from(
					StudyRecord.class).where("courseID", "=", courseID));
			for (StudyRecord record : records)
			{
				record.getLessonID();
				record.getSectionID();
				record.getPageID();

				if (lessons != null)
				{
					for (Lesson lesson : lessons)
					{
						List<LessonSection> sections = lesson.getSections();

						if (sections != null)
						{
							for (LessonSection section : sections)
							{
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();

			MobclickAgent.reportError(mContext, e);
		}
	}

	/**
	 * 根据指定值删除表记录
	 * 
	 * @param courseID
	 * @param lessonID
	 * @param sectionID
	 * @param pageID
	 *            void
	 */
	private void deleteStudyRecord(int courseID, int lessonID, int sectionID,
			int pageID)
	{
		// Matches rows on all four IDs, so only that page's rows are removed.
		WhereBuilder where = WhereBuilder
				.b("courseID", "=", Integer.valueOf(courseID))
				.and("lessonID", "=", lessonID).and("sectionID", "=", sectionID)
				.and("pageID", "=", pageID);
		try
		{

			mDbutils.delete(StudyRecord.class, where);
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 删除指定课程ID的所有进度记录
	 * @param courseID void
	 */
	public void delStudyRecord(int courseID)
	{
		// Deletes every row of the given course.
		WhereBuilder where = WhereBuilder.b("courseID", "=", courseID);
		delStudyRecord(where);
	}

	/**
	 * 删除所有的进度记录
	 * void
	 */
	public void delAll()
	{
		// A null condition is passed on to DbUtils.delete, which then deletes without a WHERE
		// clause and empties the table.
		delStudyRecord((WhereBuilder) null);
	}

	private void delStudyRecord(WhereBuilder where)
	{
		try
		{
			mDbutils.delete(StudyRecord.class, where);

		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
	}

	public int countSyncRecord()
	{
		int result = 0;
		try
		{
			// Counts every row in this user's study-record database, cast from long to int; the
			// result is 0 if the count throws.
			result = (int) mDbutils.count(Selector.from(StudyRecord.class));
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	public List<StudyRecord> findPageStudyRecords(int courseID, int lessonID,
			int sectionID, int pageID)
	{
		List<StudyRecord> studyrecords = null;
		try
		{
			// Ascending id order, so the oldest matching row comes first.
			studyrecords = mDbutils.findAll(Selector.from(StudyRecord.class)
					.where("courseID", "=", courseID).and("lessonID", "=", lessonID)
					.and("sectionID", "=", sectionID).and("pageID", "=", pageID)
					.orderBy("id", false));
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
		return studyrecords;
	}
}
