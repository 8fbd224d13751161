/*
 * Puts the study-record, pending-sync and sync-history DAOs behind one manager. Recording progress
 * writes the same step both as a study record and as a pending sync record. After an upload
 * succeeds, syncRecordSuccessed archives the uploaded records into history when a history DAO
 * exists, then deletes them from the pending table. The context-only constructor takes the shared
 * DAO instances for the current account, while the login-name constructor opens separate ones for
 * that login.
 */
package com.syrarel.leiapp.record.manager;

import android.content.Context;

import com.lidroid.xutils.exception.DbException;
import com.syrarel.leiapp.manager.BaseManager;
import com.syrarel.leiapp.record.dao.StudyRecordDao;
import com.syrarel.leiapp.record.dao.SyncRecordDao;
import com.syrarel.leiapp.record.dao.SyncRecordHistoryDao;
import com.syrarel.leiapp.record.table.StudyRecord;

import java.util.List;

public class StudyRecordManager extends BaseManager {
	private StudyRecordDao mStudyRecordDao;
	private SyncRecordDao mSyncRecordDao;
	private SyncRecordHistoryDao mSyncRecordHistoryDao;

	/**
	 * This constructor does not set the history DAO, so syncRecordSuccessed skips writing history.
	 * Only the login-name constructor provides it.
	 */
	public StudyRecordManager(Context context) {
		super(context);
		mStudyRecordDao = StudyRecordDao.getInstance(context);
		mSyncRecordDao = SyncRecordDao.getInstance(context);
	}

	public StudyRecordManager(Context context, String loginName) {
		super(context);
		mStudyRecordDao = new StudyRecordDao(context, loginName);
		mSyncRecordDao = new SyncRecordDao(context, loginName);
		mSyncRecordHistoryDao = new SyncRecordHistoryDao(context, loginName);
	}

	public void record(StudyRecord studyRecord, StudyRecord syncRecord)
			throws DbException {
		// The study record is written first; if that call throws, the sync record is not written
		// at all.
		mStudyRecordDao.saveOrUpdateStudyRecord(studyRecord, false);
		mSyncRecordDao.saveOrUpdateSyncRecord(syncRecord);
	}

	public StudyRecord getStudyRecord(int courseID, int lessonID,
			int sectionID, int pageID) {
		return mStudyRecordDao.getStudyRecord(courseID, lessonID, sectionID,
				pageID);
	}

	public StudyRecord getSyncRecord(int courseID, int lessonID, int sectionID,
			int pageID) {
		// Reads from the pending-sync table, not the study table, using the same four-part key.
		return mSyncRecordDao.getStudyRecord(courseID, lessonID, sectionID,
				pageID);
	}

	public void syncRecordSuccessed(List<StudyRecord> syncRecords) {
		if (mSyncRecordHistoryDao != null) {
			// History is written before the delete, and because the history DAO swallows its own
			// DbException, the pending records are still deleted when archiving fails.
			mSyncRecordHistoryDao.saveSyncRecordsHistory(syncRecords);
		}
		mSyncRecordDao.deleteSyncSuccessedRecords(syncRecords);
	}

	@Override
	public void onDestroy() {
		mStudyRecordDao = null;
		mSyncRecordDao = null;
	}
}
