/*
 * Runs study-record synchronisation on the IntentService worker thread, one intent at a time, and
 * picks a branch by the intent's action. The constructor reads the current user's id, login name
 * and display name once, and every branch is skipped when that id is -1 or 0. Sync branches read
 * pending records from SyncRecordDao, upload their audio files and pass the records to
 * SyncManager.requestSync. Those callbacks store a sync date in the user's shared preferences and
 * report the outcome through the sync_course broadcast. Fetch branches call requestStudyRecord and
 * broadcast mystorecourseupdate when it finishes, while the delete and recover branches work on
 * StudyRecordDao.
 */
package com.syrarel.leiapp.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.manager.SyncManager;
import com.syrarel.leiapp.record.dao.StudyRecordDao;
import com.syrarel.leiapp.record.dao.SyncRecordDao;
import com.syrarel.leiapp.record.table.StudyRecord;
import com.syrarel.leiapp.util.DateUtil;
import com.syrarel.leiapp.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class SyncService extends IntentService {
	/**
	 * Fetched again at the start of each onHandleIntent call; recover and sync use it and rely on
	 * it having been set there first.
	 */
	private SyncManager syncManager;

	public static final String SYNC_ONE_PAGE_RECORD = "sync_one_page";

	/**
	 * The one-page branch reads all five of these extras as ints, but the sync and delete branches
	 * read SYNC_COURSEID as a string, so a sender must use the type the target branch expects.
	 */
	public static final String SYNC_RECORDID = "recordID";
	public static final String SYNC_COURSEID = "courseID";
	public static final String SYNC_LESSONID = "lessonID";
	public static final String SYNC_SECTIONID = "sectionID";
	public static final String SYNC_PAGEID = "pageID";
	public static final String SYNC_RECORD = "sync";
	public static final String SYNC_RECOVER_RECORD = "recover";
	public static final String DEL_RECORD = "del";

	public static final String GET_RECORD = "get";
	/**
	 * Set for each intent from GET_RECORD_FROM_SERVER and read only by sync, where it decides
	 * whether a server fetch runs before the upload.
	 */
	private boolean getRecordFromServer;

	public static final String GET_RECORD_SERVER = "getrecord";
	public static final String GET_RECORD_FROM_SERVER = "GET_RECORD_FROM_SERVER";

	private int mUserID;
	private String mLoginame;
	private String userName;

	/**
	 * The user fields are read only when the service object is constructed and are not reassigned
	 * anywhere in this class.
	 */
	public SyncService() {
		super("SyncService");
		mUserID = ManagerFactory.managerFactory().accountManager().getUserId();
		userName = ManagerFactory.managerFactory().accountManager().getUserName();
		mLoginame = ManagerFactory.managerFactory().accountManager().getLoginName();
	}

	/**
	 * Leaves mUserID at 0, so every branch of onHandleIntent is skipped for an instance built this
	 * way.
	 */
	public SyncService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		syncManager = ManagerFactory.managerFactory().syncManager();
		// Both -1 and 0 mean there is no signed-in user: nothing runs and no result broadcast is
		// sent.
		if (mUserID != -1 && mUserID != 0) {
			getRecordFromServer = intent.getBooleanExtra(GET_RECORD_FROM_SERVER, false);
			String action = intent.getAction();
			// A missing action runs the same full sync as SYNC_RECORD.
			if (action == null) {
				String courseID = intent.getStringExtra(SYNC_COURSEID);
				sync(courseID);
			} else if (action.equals(GET_RECORD)) {
				syncManager.requestStudyRecord(mUserID, mLoginame, new SyncManager.SyncManagerCallback() {

					@Override
					public void onSyncRequestFinish() {

					}

					@Override
					public void onSyncRequestFail(String error) {

					}

					@Override
					public void onRequestStudyRecordTimestampFinish() {

					}

					@Override
					public void onRequestStudyRecordTimestampFail() {

					}

					@Override
					public void onRequestStudyRecordFinish() {
						// Only the finish callback acts here; a failed fetch sends nothing.
						Intent intent = new Intent("com.syrarel.leiapp.action.mystorecourseupdate");
						sendBroadcast(intent);
					}

					@Override
					public void onRequestStudyRecordFail() {

					}
				});

			} else if (action.equals(SYNC_RECORD)) {
				String courseID = intent.getStringExtra(SYNC_COURSEID);
				sync(courseID);
			} else if (SYNC_ONE_PAGE_RECORD.equals(action)) {
				int id = intent.getIntExtra(SYNC_RECORDID, -1);
				int courseID = intent.getIntExtra(SYNC_COURSEID, -1);
				int lessonID = intent.getIntExtra(SYNC_LESSONID, -1);
				int sectionID = intent.getIntExtra(SYNC_SECTIONID, -1);
				int pageID = intent.getIntExtra(SYNC_PAGEID, -1);

				// Only the record id is tested for -1; the course, lesson, section and page ids go
				// to the query as given, -1 included.
				if (id != -1) {
					List<StudyRecord> records = SyncRecordDao.getInstance(getBaseContext()).findPageStudyRecords(courseID,
							lessonID, sectionID, pageID);
					if (records != null) {

						syncManager.uploadRecordAudioFileAndUpdateRecord(records);
						// This follows the same upload-then-sync order as sync(), but it logs no
						// analytics event and sends no failure broadcast, because
						// onSyncRequestFail is empty here.
						syncManager.requestSync("" + mUserID, mLoginame, records, new SyncManager.SyncManagerCallback() {
							@Override
							public void onSyncRequestFinish() {
								SharedPreferences preferences = LEIApplication.getInstance().getSharePref(mLoginame);
								SharedPreferences.Editor edit = preferences.edit();
								// The date goes into the preference file named after the login
								// name, so each account keeps its own last-sync date.
								edit.putString("BankAppSharedPreferenceKeySettingSyncDate", DateUtil.toSimpleDateString(Calendar.getInstance().getTime()));
								edit.commit();
								sendResult(true);
							}

							@Override
							public void onSyncRequestFail(String error) {

							}

							@Override
							public void onRequestStudyRecordTimestampFinish() {

							}

							@Override
							public void onRequestStudyRecordTimestampFail() {

							}

							@Override
							public void onRequestStudyRecordFinish() {

							}

							@Override
							public void onRequestStudyRecordFail() {

							}
						});
					}
				}

			} else if (action.equals(SYNC_RECOVER_RECORD)) {
				recover();
			} else if (action.equals(DEL_RECORD)) {
				String courseID = intent.getStringExtra(SYNC_COURSEID);
				// A course id failing StringUtil.valid deletes every study record. The course id is
				// trimmed before parsing. Non-numeric text throws NumberFormatException.
				if (StringUtil.valid(courseID)) {
					StudyRecordDao.getInstance(getBaseContext()).delStudyRecord(Integer.valueOf(courseID.trim()));
				} else {
					StudyRecordDao.getInstance(getBaseContext()).delAll();
				}
			} else if (action.equals(GET_RECORD_SERVER)) {
				// clear the stored timestamp so all records are fetched again
				String record_timestamp = mUserID + "_recordtimestamp";
				// Writing null through the editor removes the key from the preference file named
				// record.
				LEIApplication
						.getInstance()
						.getSharePref("record")
						.edit()
						.putString(record_timestamp, null).commit();
				syncManager.requestStudyRecord(mUserID, mLoginame, new SyncManager.SyncManagerCallback() {
					
					@Override
					public void onSyncRequestFinish() {
						
					}
					
					@Override
					public void onSyncRequestFail(String error) {
						
					}
					
					@Override
					public void onRequestStudyRecordTimestampFinish() {
						
					}
					
					@Override
					public void onRequestStudyRecordTimestampFail() {
						
					}
					
					@Override
					public void onRequestStudyRecordFinish() {
						Intent intent = new Intent("com.syrarel.leiapp.action.mystorecourseupdate");
						sendBroadcast(intent);
					}
					
					@Override
					public void onRequestStudyRecordFail() {
						
					}
				});
			}
		}
	}

	/**
	 * Receivers get a boolean success extra: the sync paths send true or false, and recover sends
	 * only false, on failure.
	 */
	private void sendResult(boolean success) {
		Intent intent = new Intent("com.syrarel.leiapp.action.sync_course");
		intent.putExtra("success", success);
		sendBroadcast(intent);
	}

	/**
	 * Sends every stored study record from StudyRecordDao, not only the pending ones in
	 * SyncRecordDao. Unlike sync, no audio upload runs first. syncManager.mRecover is set before
	 * the request, and this class never clears it.
	 */
	private void recover() {
		if (mUserID != -1 && mUserID != 0) {
			List<StudyRecord> studyRecords = StudyRecordDao.getInstance(getBaseContext()).getStudyRecords();
			syncManager.mRecover = true;
			syncManager.requestSync("" + mUserID, mLoginame, studyRecords, new SyncManager.SyncManagerCallback() {

				@Override
				public void onSyncRequestFinish() {

				}

				@Override
				public void onSyncRequestFail(String error) {
					sendResult(false);
				}

				@Override
				public void onRequestStudyRecordTimestampFinish() {

				}

				@Override
				public void onRequestStudyRecordTimestampFail() {

				}

				@Override
				public void onRequestStudyRecordFinish() {

				}

				@Override
				public void onRequestStudyRecordFail() {

				}
			});

		}
	}

	private void sync(final String courseID) {
		if (mUserID != -1 && mUserID != 0) {

			// The server fetch is started before the upload. Its broadcast on
			// onRequestStudyRecordFinish does not depend on the upload result.
			if (getRecordFromServer) {
				syncManager.requestStudyRecord(mUserID, mLoginame, new SyncManager.SyncManagerCallback() {

					@Override
					public void onSyncRequestFinish() {

					}

					@Override
					public void onSyncRequestFail(String error) {

					}

					@Override
					public void onRequestStudyRecordTimestampFinish() {

					}

					@Override
					public void onRequestStudyRecordTimestampFail() {

					}

					@Override
					public void onRequestStudyRecordFinish() {
						Intent intent = new Intent("com.syrarel.leiapp.action.mystorecourseupdate");
						sendBroadcast(intent);
					}

					@Override
					public void onRequestStudyRecordFail() {

					}
				});
			}

			// The analytics payload is filled in across the callback: startTime is added before
			// the request, and endTime and userTime only on success, so the event is logged only
			// for a successful sync.
			final HashMap<String, String> eventData = new HashMap<String, String>();
			eventData.put("userId", "" + mUserID);
			eventData.put("userName", userName);

			List<StudyRecord> studyRecords;
			// A valid course id limits the sync to that course and is also logged; otherwise every
			// pending record is taken. For example, the text " 12 " is trimmed to 12 for the
			// query, while the untrimmed text goes into eventData.
			if (StringUtil.valid(courseID)) {

				eventData.put("courseID", courseID);
				studyRecords = SyncRecordDao.getInstance(getBaseContext()).findByCourseID(Integer.valueOf(courseID.trim()));
			} else {
				studyRecords = SyncRecordDao.getInstance(getBaseContext()).findAll();
			}

			if (studyRecords != null && studyRecords.size() > 0) {
				String startTime = DateUtil.toLongDateString(Calendar.getInstance().getTime());
				eventData.put("startTime", startTime);

				syncManager.uploadRecordAudioFileAndUpdateRecord(studyRecords);
				syncManager.requestSync("" + mUserID, mLoginame, studyRecords, new SyncManager.SyncManagerCallback() {
					@Override
					public void onSyncRequestFinish() {
						SharedPreferences preferences = LEIApplication.getInstance().getSharePref(mLoginame);
						SharedPreferences.Editor edit = preferences.edit();
						edit.putString("BankAppSharedPreferenceKeySettingSyncDate", DateUtil.toSimpleDateString(Calendar.getInstance().getTime()));
						edit.commit();

						String endTime = DateUtil.toLongDateString(Calendar.getInstance().getTime());
						eventData.put("endTime", endTime);
						// Joins the two DateUtil.toLongDateString values as start/end in a single
						// field.
						String userTime = eventData.get("startTime") + "/" + eventData.get("endTime");
						eventData.put("userTime", userTime);
						MobclickAgent.onEvent(getApplicationContext(), "COURSE_SYNC", eventData);
						eventData.clear();

						sendResult(true);
					}

					@Override
					public void onSyncRequestFail(String error) {
						sendResult(false);
					}

					@Override
					public void onRequestStudyRecordTimestampFinish() {

					}

					@Override
					public void onRequestStudyRecordTimestampFail() {

					}

					@Override
					public void onRequestStudyRecordFinish() {

					}

					@Override
					public void onRequestStudyRecordFail() {

					}
				});
			} else {
				// A null or empty record list still reports success, so the receiver sees true
				// even when nothing was uploaded.
				sendResult(true);
			}
		}
	}
}
