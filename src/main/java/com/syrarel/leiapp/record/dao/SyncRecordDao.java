/*
 * Keeps the signed-in user's pending study progress in a second SQLite database with the same
 * StudyRecord table layout, so rows can be read, counted and deleted per course or all at once.
 * getInstance ties the shared instance to the account manager's current user and rebuilds it when
 * the user ID changes. One page key can have several rows because newStudyRecord always inserts,
 * so findStudyRecord and getStudyRecord pick the row with the highest id. StudyRecordDao reads
 * findStudyRecord when it merges server records.
 */
package com.syrarel.leiapp.record.dao;

import android.content.Context;
import android.os.Environment;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.model.Account;
import com.syrarel.leiapp.record.table.StudyRecord;
import com.syrarel.leiapp.util.LogUtil;

import java.util.List;

public class SyncRecordDao
{
	private Context mContext;

	private DbUtils mDbutils;
	/**
	 * Static, so it survives destroy. The private constructor reads its login name, so it must be
	 * set before construction.
	 */
	private static Account mAccount;
	private static SyncRecordDao mSyncRecordDao;

	/**
	 * When no account is held yet or the user has changed, the new account is stored and the old
	 * instance dropped, so the next step builds an instance on that user's database.
	 */
	public static synchronized SyncRecordDao getInstance(Context context)
	{
		Account newAccount = ManagerFactory.managerFactory().accountManager()
				.getAccount();
		if (mAccount == null || mAccount.getUserID() != newAccount.getUserID())
		{
			mAccount = newAccount;
			mSyncRecordDao = null;
		}
		if (mSyncRecordDao == null)
		{
			mSyncRecordDao = new SyncRecordDao(context);
		}
		return mSyncRecordDao;
	}

	/**
	 * 销毁全局静态变量
	 * 
	 * @return void
	 */
	public static void destroy()
	{
		// Keeps mAccount, so the next getInstance call for the same user just builds a new
		// instance.
		mSyncRecordDao = null;
	}

	private SyncRecordDao(Context context)
	{
		mContext = context;
		String loginName = mAccount.getLoginName();
		String userPath = LEIApplication.getInstance().getBaseDir() + "/.dbs";
		// Database file <login name>_syncRecord_db in the .dbs folder of the application's base
		// directory, separate from the study-record database.
		mDbutils = DbUtils.create(context, userPath, loginName
				+ "_syncRecord_db");

		try
		{
			mDbutils.createTableIfNotExist(StudyRecord.class);
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
	}

	public SyncRecordDao(Context mContext, String userid)
	{
		this.mContext = mContext;
		String userPath = Environment.getExternalStorageDirectory().toString()
				+ "/syrarel/leistu/" + userid;
		// A separate instance for an explicit user directory on external storage; it does not
		// touch the shared instance or mAccount.
		mDbutils = DbUtils.create(mContext, userPath + "/.dbs", userid
				+ "_syncRecord_db");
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
	 * 根据courseID，lessonID，sectionID，pageID 查询Studyrecord，如果没有，会被创建 <br/>
	 * 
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
		StudyRecord studyRecord = null;
		try
		{
			// Descending id order, so the newest row for the page is returned.
			studyRecord = mDbutils.findFirst(Selector.from(
					StudyRecord.class)
					.where("courseID", "=", Integer.valueOf(courseID))
					.and("lessonID", "=", Integer.valueOf(lessonID))
					.and("sectionID", "=", Integer.valueOf(sectionID))
					.and("pageID", "=", Integer.valueOf(pageID))
					.orderBy("id", true));
			if (studyRecord == null)
			{
				studyRecord = new StudyRecord();
				studyRecord.setCourseID(courseID);
				studyRecord.setLessonID(lessonID);
				studyRecord.setSectionID(sectionID);
				studyRecord.setPageID(pageID);

				saveOrUpdateSyncRecord(studyRecord);
			}
		}
		catch (DbException e)
		{
			// On failure an unsaved record with the four IDs set is returned, so callers never get
			// null.
			e.printStackTrace();

			studyRecord = new StudyRecord();
			studyRecord.setCourseID(courseID);
			studyRecord.setLessonID(lessonID);
			studyRecord.setSectionID(sectionID);
			studyRecord.setPageID(pageID);
		}

		return studyRecord;
	}

	public List<StudyRecord> findPageStudyRecords(int courseID, int lessonID,
			int sectionID, int pageID)
	{
		List<StudyRecord> studyRecords = null;

		try
		{
			studyRecords = mDbutils.findAll(Selector.from(StudyRecord.class)
					.where("courseID", "=", courseID)
					.and("lessonID", "=", lessonID)
					.and("sectionID", "=", sectionID)
					.and("pageID", "=", pageID).orderBy("id", false));
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
		return studyRecords;
	}

	/**
	 * Always inserts, even if the page already has rows, which is how one page gets several
	 * pending rows.
	 */
	public StudyRecord newStudyRecord(int courseID, int lessonID,
			int sectionID, int pageID)
	{
		StudyRecord returnRecord = new StudyRecord();
		returnRecord.setCourseID(courseID);
		returnRecord.setLessonID(lessonID);
		returnRecord.setSectionID(sectionID);
		returnRecord.setPageID(pageID);

		saveSyncRecord(returnRecord);
		return returnRecord;
	}

	public StudyRecord findStudyRecord(int courseId, int lessonId,
			int sectionId, int pageId)
	{
		 StudyRecord record = null;
		 List<StudyRecord> studyRecords = findPageStudyRecords(courseId,
		 lessonId, sectionId, pageId);
		
		 if (studyRecords != null && studyRecords.size() > 0)
		 {
		 // Rows come in ascending id order, so the last element is the newest; e.g. ids 4, 9, 12
		 // return 12.
		 record = studyRecords.get(studyRecords.size() - 1);
		 }
		 else
		 {
			// Fallback query: it returns null when the page has no row and a blank record if it
			// throws.
			try
			{
				record = mDbutils.findFirst(Selector.from(StudyRecord.class)
						.where("courseID", "=", Integer.valueOf(courseId))
						.and("lessonID", "=", Integer.valueOf(lessonId))
						.and("sectionID", "=", Integer.valueOf(sectionId))
						.and("pageID", "=", Integer.valueOf(pageId)));
			}
			catch (DbException e)
			{
				e.printStackTrace();
				
				record = new StudyRecord();
			}
		}
		return record;
	}

	public void saveOrUpdateSyncRecords(List<StudyRecord> syncStudyRecords)
	{
	}

	public synchronized void saveSyncRecord(StudyRecord syncStudyRecord)
	{

		if (syncStudyRecord != null)
		{
			try
			{
				mDbutils.save(syncStudyRecord);
				// Logs the highest id in the table, which after the insert is normally the row
				// just saved.
				LogUtil.err("id="
						+ ((StudyRecord) mDbutils.findFirst(Selector
								.from(StudyRecord.class).orderBy("id", true)))
						.getId());

			}
			catch (DbException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void saveOrUpdateSyncRecord(StudyRecord syncStudyRecord)
	{
		if (syncStudyRecord != null)
		{
			try
			{
				// Looks the record up by its own id, not by the page key. With no match the record
				// is inserted; otherwise saveOrUpdate rewrites that row.
				StudyRecord findRecord = findByRecordID(syncStudyRecord.getId());
				if (findRecord == null)
				{
					mDbutils.save(syncStudyRecord);
				}
				else
				{
					mDbutils.saveOrUpdate(syncStudyRecord);
				}
			}
			catch (DbException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * 删除指定课程的所有同步记录 <br/>
	 * 
	 * 
	 * @param courseId
	 *            void
	 */
	public void deleteSyncSuccessedRecordByCourseID(int courseId)
	{
		try
		{
			mDbutils.delete(StudyRecord.class,
					WhereBuilder.b("courseID", "=", courseId));
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
	}

	public void deleteSyncSuccessedRecord()
	{
		try
		{
			mDbutils.delete(StudyRecord.class);
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
	}

	public void deleteSyncSuccessedRecords(List<StudyRecord> studyrecords)
	{
		try
		{
			// A DbException is only printed, so the caller gets no sign of whether rows were
			// removed.
			mDbutils.deleteAll(studyrecords);
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
	}

	public List<StudyRecord> findAll()
	{
		List<StudyRecord> syncStudyRecords = null;
		try
		{
			syncStudyRecords = mDbutils.findAll(StudyRecord.class);
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
		return syncStudyRecords;
	}

	public List<StudyRecord> findByCourseID(int courseId)
	{
		List<StudyRecord> syncStudyRecords = null;
		try
		{
			syncStudyRecords = mDbutils.findAll(Selector.from(
					StudyRecord.class).where("courseID", "=", courseId));
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
		return syncStudyRecords;
	}

	public int countSyncRecord(int courseId)
	{
		int result = 0;
		try
		{
			// Cast from long to int; 0 is also the result when the count throws.
			result = (int) mDbutils.count(Selector.from(StudyRecord.class).where(
					"courseID", "=", courseId));
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	public int countSyncRecord()
	{
		int result = 0;
		try
		{
			result = (int) mDbutils.count(Selector.from(StudyRecord.class));
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	public StudyRecord findByRecordID(int recordId)
	{
		StudyRecord syncStudyRecord = null;
		try
		{
			syncStudyRecord = mDbutils.findById(StudyRecord.class, recordId);
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
		return syncStudyRecord;
	}

}
