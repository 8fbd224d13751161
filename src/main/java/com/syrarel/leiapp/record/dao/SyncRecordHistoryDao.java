/*
 * Archives successfully synced study records in a per-user local database through xUtils DbUtils.
 * getInstance keeps one shared instance and rebuilds it whenever the current account's user ID
 * differs from the cached account, so each user writes to a database named after their own login
 * name. The public two-argument constructor instead builds an unshared instance on external
 * storage for a given login name. Both constructors create the StudyRecord table if it is missing,
 * and each DbException is printed and swallowed, so callers never see a database failure.
 */
package com.syrarel.leiapp.record.dao;

import android.content.Context;
import android.os.Environment;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.model.Account;
import com.syrarel.leiapp.record.table.StudyRecord;

import java.util.List;

public class SyncRecordHistoryDao {
	private static SyncRecordHistoryDao mSyncRecordHistoryDao;
	private DbUtils mDbutils;
	private Context mContext;
	/**
	 * Account the cached instance was built for; static so getInstance can compare it with the
	 * current account on every call.
	 */
	private static Account mAccount;

	public synchronized static SyncRecordHistoryDao getInstance(Context context) {
		Account _account = ManagerFactory.managerFactory().accountManager()
				.getAccount();
		// A first call or a change of user drops the old instance, so one user's records are never
		// written into another user's database.
		if (mAccount == null || mAccount.getUserID() != _account.getUserID()) {
			mAccount = _account;
			mSyncRecordHistoryDao = null;
		}
		if (mSyncRecordHistoryDao == null) {
			mSyncRecordHistoryDao = new SyncRecordHistoryDao(context);
		}
		return mSyncRecordHistoryDao;
	}

	/**
	 * Only the instance is cleared and mAccount is kept, so the next getInstance for the same user
	 * builds a fresh instance over the same database file.
	 */
	public static void destroy() {
		mSyncRecordHistoryDao = null;
	}

	private SyncRecordHistoryDao(Context context) {
		mContext = context;
		// Relies on getInstance having set mAccount first; for login name u1 the file is
		// u1_syncRecordhistory_db in the .dbs folder under the app base directory.
		String dbName = mAccount.getLoginName();
		mDbutils = DbUtils.create(context, LEIApplication.getInstance()
				.getBaseDir() + "/.dbs", dbName + "_syncRecordhistory_db");

		try {
			mDbutils.createTableIfNotExist(StudyRecord.class);
		} catch (DbException e) {

			e.printStackTrace();
		}
	}

	public SyncRecordHistoryDao(Context context, String dbName) {
		mContext = context;
		// For dbName u1 the database lives in syrarel/leistu/u1/.dbs under the external storage
		// root.
		String userDir = Environment.getExternalStorageDirectory().toString()
				+ "/syrarel/leistu/" + dbName;
		mDbutils = DbUtils.create(context, userDir + "/.dbs", dbName
				+ "_syncRecordhistory_db");

		try {
			mDbutils.createTableIfNotExist(StudyRecord.class);
		} catch (DbException e) {

			e.printStackTrace();
		}
	}

	/**
	 * 保存同步历史记录
	 */
	public void saveSyncRecordHistory(StudyRecord history) {
		try {
			mDbutils.save(history);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public void saveSyncRecordsHistory(List<StudyRecord> history) {
		try {
			// A null list is ignored, while an empty list is passed to saveAll as it is.
			if(history != null){
				mDbutils.saveAll(history);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
}
