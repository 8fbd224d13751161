/*
 * Synchronises study records for one user through SyncLoader. requestStudyRecord compares a
 * per-user record timestamp in the "record" preferences with the server's. It downloads records
 * only when the server's timestamp is newer or either value is missing. requestSync uploads a list
 * of StudyRecord objects. uploadRecordAudioFileAndUpdateRecord uploads the local audio files named
 * in the records and saves their new media urls before a sync. Each request builds a fresh loader
 * and keeps it in mSyncLoader, so cancelSync stops the most recent one.
 */
package com.syrarel.leiapp.manager;

import android.content.Context;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.loader.SyncLoader;
import com.syrarel.leiapp.record.dao.StudyRecordDao;
import com.syrarel.leiapp.record.dao.SyncRecordDao;
import com.syrarel.leiapp.record.table.StudyRecord;
import com.syrarel.leiapp.util.FileUtil;
import com.syrarel.leiapp.util.JsonUtil;
import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.leiapp.util.UploadUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncManager {
	private Context mContext;

	private SyncLoader mSyncLoader;

	private StoreCourse mStoreCourse;

	/**
	 * Copied into the loader when requestSync starts; setting it later does not affect a sync
	 * already started.
	 */
	public boolean mRecover;

	public SyncManager(Context context){
		mContext = context.getApplicationContext();
	}

	public void requestStudyRecord(final int userID, final String _loginName,final SyncManagerCallback callback )
	{
		// A new loader per call; the field keeps only the latest one, so cancelSync cannot reach
		// an earlier one still running.
		final SyncLoader mSyncLoader = new SyncLoader(mContext);
		this.mSyncLoader = mSyncLoader;

		final AccountManager accountManager = ManagerFactory.managerFactory().accountManager();

		mSyncLoader.setToken(accountManager.getToken());
		mSyncLoader.setUserId(userID+"");
		mSyncLoader.setUserName(_loginName);
		// Preference key per user, for example user id 7 gives "7_recordtimestamp".
		final String key =userID + "_recordtimestamp";
		mSyncLoader.setRequestLoaderCallback(new SyncLoader.RequestLoaderCallback()
		{
			// Holds the stored value from before this request wrote the server timestamp, so
			// onRequestRecordFail can put it back; a null here makes putString remove the key.
			private String mPreviousTimestamp;

			@Override
			public void onRequestRecordTimestampSuccess(String timestamp) {
				//先判断本地
				String recordTimestamp = LEIApplication.getInstance().getSharePref("record").getString(key,null);
				// Both values start at 0. If one is not a number, parsing stops there and it and
				// any later value stay 0. For example, stored "100" and server "150" give 100 <
				// 150 and a reload, while equal values finish without loading.
				long clienttimestamp = 0;
				long servertimestamp = 0;
				try{
					if(StringUtil.valid(recordTimestamp)){
						clienttimestamp = Long.valueOf(recordTimestamp);
					} else {
						clienttimestamp = 0;
					}
					if(StringUtil.valid(timestamp)){
						servertimestamp = Long.valueOf(timestamp);
					} else {
						servertimestamp = 0;
					}
				} catch (Exception e){
				}
				// reload records unless the local timestamp is present and not older than the server's
				if(!StringUtil.valid(recordTimestamp)||!StringUtil.valid(timestamp)||clienttimestamp<servertimestamp){
					// The server timestamp is saved before the records are requested, and the
					// previous one is put back if they fail to load.
					mPreviousTimestamp = recordTimestamp;
					LEIApplication.getInstance().getSharePref("record").edit().putString(key, timestamp).commit();
					mSyncLoader.setUserName(_loginName);
					mSyncLoader.requestStudyRecord(userID);
				} else {
					if(callback != null){
						callback.onRequestStudyRecordFinish();
					}
				}
			}

			@Override
			public void onRequestRecordTimestampFail() {
				if(callback != null){
					callback.onRequestStudyRecordTimestampFail();
				}
			}

			@Override
			public void onRequestRecordSuccess() {
				if(callback != null){
					callback.onRequestStudyRecordFinish();
				}
			}

			@Override
			public void onRequestRecordFail() {
				LEIApplication.getInstance().getSharePref("record").edit().putString(key, mPreviousTimestamp).commit();
				if(callback != null){
					callback.onRequestStudyRecordFail();
				}
			}

		});
		mSyncLoader.requestStudyRecordTimestamp();

	}

	public void syncRecord(StoreCourse storeCourse) {

	}

	/**
	 * Only the learning-records outcome reaches the caller, without the result code; an exception
	 * thrown while starting the sync is reported the same way.
	 */
	public void requestSync(String userID,String loginName, final List<StudyRecord> syncStudyRecords, final SyncManagerCallback callback) {
		SyncLoader mSyncLoader = new SyncLoader(mContext);
		this.mSyncLoader = mSyncLoader;
		AccountManager accountManager = ManagerFactory.managerFactory().accountManager();
		mSyncLoader.setToken(accountManager.getToken());
		mSyncLoader.setUserId(userID);
		mSyncLoader.setUserName(loginName);
		mSyncLoader.mRecover = mRecover;
		mSyncLoader.setSyncLoaderCallback(new SyncLoader.SyncLoaderCallback()
		{
			@Override
			public void onPackageLearningRecordsSyncFinish() {

				if(callback != null){
					callback.onSyncRequestFinish();
				}
			}

			@Override
			public void onPackageLearningRecordsSyncFail(String resultCode) {
				if(callback != null){
					callback.onSyncRequestFail(null);
				}
			}

			@Override
			public void onPackageLearningNotesSyncFinish() {
			}

			@Override
			public void onPackageLearningNotesSyncFail(String resultCode) {
			}

			@Override
			public void onPackageLearningBookmarksSyncFinish() {
			}

			@Override
			public void onPackageLearningBookmarksSyncFail(String resultCode) {
			}
		});
		try
		{
			mSyncLoader.syncLearningRecord(syncStudyRecords);
		} catch (Exception e){
			e.printStackTrace();
			if(callback != null){
				callback.onSyncRequestFail(null);
			}
		}
	}

	/**
	 * Updates each record's JSON array in place. For every entry whose local filepath differs from
	 * mediaUrl and exists on disk, the upload result replaces mediaUrl unless it is null or
	 * "error". The record is then saved to both DAOs even if nothing was uploaded. A parse or save
	 * error is reported to analytics and skips only that record. The same list is returned.
	 */
	public List<StudyRecord> uploadRecordAudioFileAndUpdateRecord(List<StudyRecord> syncRecords){
		for(StudyRecord studyRecord:syncRecords){
			String record = studyRecord.getRecord();
			if(StringUtil.valid(record)){
				try{
					JSONArray recordJA = new JSONArray(record);
					UploadUtil uploadUtil = new UploadUtil();
					for(int i =0;i<recordJA.length();i++){
						JSONObject recordJO = recordJA.getJSONObject(i);

						String filepath = JsonUtil.getString(recordJO, "filepath");
						String remoteFilePath = JsonUtil.getString(recordJO, "mediaUrl");
						// skip files that already match the uploaded media
						if(FileUtil.equalTwoFile(filepath, remoteFilePath)){
						} else {
							// upload the local file and store its remote url
							if(StringUtil.valid(filepath)){
								File uploadFile = new File(filepath);
								if(uploadFile.exists()){
									String result = uploadUtil.upload2Qiniu(uploadFile, 1, null);
									if(result!=null && !result.equals("error")){
										recordJO.put("mediaUrl", result);
									}
								}

							}
						}
					}
					// The updated array is written back before saving, so both tables store the
					// new urls.
					studyRecord.setRecord(recordJA.toString());
					SyncRecordDao.getInstance(mContext).saveOrUpdateSyncRecord(studyRecord);
					StudyRecordDao.getInstance(mContext).updateRecord(studyRecord);

				} catch (Exception e){
					MobclickAgent.reportError(mContext, e);
				}

			}
		}
		return syncRecords;
	}

	/**
	 * Has no effect before the first request has created a loader.
	 */
	public void cancelSync()
	{
		if (mSyncLoader != null)
		{
			mSyncLoader.cancel();
		}
	}

	public StoreCourse getStoreCourse()
	{
		return mStoreCourse;
	}

	public interface SyncManagerCallback {
		//  timestamp
		void onRequestStudyRecordTimestampFinish();
		void onRequestStudyRecordTimestampFail();

		void onRequestStudyRecordFinish();
		void onRequestStudyRecordFail();

		void onSyncRequestFinish();
		//上传失败
		void onSyncRequestFail(String error);
	}

	public interface UploadFileCallback {
		//上传成功
		void onUploadSuccessed();
		//上传失败
		void onUploadFailed();
	}

}
