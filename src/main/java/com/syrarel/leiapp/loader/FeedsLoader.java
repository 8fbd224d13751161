/*
 * Sends user feedback, fetches a user's feedback thread and checks for app upgrades against the
 * backend. Each request method records its kind in mFeedsLoaderRequestType, and handleResponse,
 * handleSucceed and handleFail branch on it. Parsed data waits in mFeedbacks or mVersionMap until
 * it is read. Every request other than the upgrade check, including the thread fetch, reports
 * through onFeedbackSucceed or onFeedbackFail, and the fetched thread is then read with
 * getFeedbacks.
 */
package com.syrarel.leiapp.loader;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syrarel.leiapp.model.Feedback;

import org.json.JSONObject;

public class FeedsLoader extends BaseLoader{

	public static interface FeedsLoaderCallback {
		
		public void onFeedbackSucceed();
		public void onFeedbackFail(String errMsg);
		
		public void onUpgradeSucceed(JSONObject versionMap);
		public void onUpgradeFail(String errMsg);
	}
	private FeedsLoaderCallback mFeedsLoaderCallback;
	private final static String FEEDBACK_REQUEST_FORMAT = "%s/feeds/feedback?role=9";
	private final static String UPGRADE_REQUEST_FORMAT = "%s/feeds/checkupdate?role=9";
	private final static int FEEDS_LOADER_REQUEST_TYPE_FEEDBACK_REQUEST = 1;
	private final static int FEEDS_LOADER_REQUEST_TYPE_UPGRADE_REQUEST = 2;
	private final static int FEEDS_LOADER_REQUEST_TYPE_FEEDBACKS_REQUEST = 3;
	private List<Feedback> mFeedbacks;
	private JSONObject mVersionMap;
	private int mFeedsLoaderRequestType;
	private String mUserId;
	public FeedsLoader(Context context) {
		super(context);
	}
	public void setFeedsLoaderCallback(FeedsLoaderCallback feedsLoaderCallback){
		this.mFeedsLoaderCallback = feedsLoaderCallback;
	}
	public void setUserId(String userId){
		this.mUserId = userId;
	}
	
	public String getUserId(){
		return this.mUserId;
	}
	/**
	 * POSTs a JSON object with userid, content, and the app's versionName under the versionCode
	 * key. If the package lookup fails, that value is null and the post still goes out.
	 */
	public void requestFeedback(String feedback) {
		setUrl(String.format(FEEDBACK_REQUEST_FORMAT, BACKEND_SERVICE_HOST));

		this.mFeedsLoaderRequestType = FEEDS_LOADER_REQUEST_TYPE_FEEDBACK_REQUEST;
		@SuppressWarnings("unchecked")
		org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
		obj.put("userid", this.mUserId);
		obj.put("content", feedback);
		String versionCode=null;
		try {
			versionCode = this.mContext.getPackageManager().getPackageInfo(this.mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		obj.put("versionCode",versionCode);
		StringWriter out = new StringWriter();
        try {
			obj.writeJSONString(out);
		} catch (IOException e) {
			e.printStackTrace();
		}
		executePost(out.toString());
	}
	
	/** The user's feedback thread, or only the entry sent at time when it is not null. */
	public void requestFeedbacks(String time) throws IOException {
		this.mFeedbacks = null;
		// The user id is appended unencoded, while time is URL-encoded as UTF-8, so a space in
		// time becomes +. The declared IOException comes from that encoding call.
		setUrl(String.format(FEEDBACK_REQUEST_FORMAT, BACKEND_SERVICE_HOST) + "&userid=" + mUserId
				+ (time == null ? "" : "&time=" + URLEncoder.encode(time, "UTF-8")));
		this.mFeedsLoaderRequestType = FEEDS_LOADER_REQUEST_TYPE_FEEDBACKS_REQUEST;
		executeGet();
	}

	public List<Feedback> getFeedbacks() {
		return mFeedbacks;
	}

	public void requestUpgrade() {
		this.mVersionMap = null;
		setUrl(String.format(UPGRADE_REQUEST_FORMAT, BACKEND_SERVICE_HOST));
		this.mFeedsLoaderRequestType = FEEDS_LOADER_REQUEST_TYPE_UPGRADE_REQUEST;
		executeGet();
	}
	
	/**
	 * Starts from success, so a null or empty body and the plain feedback post both count as
	 * succeeded. Only a Gson or JSONObject parse failure returns false.
	 */
	@Override
	public boolean handleResponse(String repsonse) {
		boolean succeed = true;
		if (repsonse != null && repsonse.length() > 0){
			if (mFeedsLoaderRequestType == FEEDS_LOADER_REQUEST_TYPE_FEEDBACK_REQUEST) {
				// the feedback response carries nothing to parse
			} else if (mFeedsLoaderRequestType == FEEDS_LOADER_REQUEST_TYPE_FEEDBACKS_REQUEST) {
				try {
					mFeedbacks = new Gson().fromJson(repsonse, new TypeToken<List<Feedback>>() {}.getType());
				} catch (Exception e) {
					e.printStackTrace();
					succeed = false;
				}
			} else if (mFeedsLoaderRequestType == FEEDS_LOADER_REQUEST_TYPE_UPGRADE_REQUEST) {
				try {
					this.mVersionMap = new JSONObject(repsonse);
				} catch (Exception e) {
					e.printStackTrace();
					succeed = false;
				}
			}
		}
		return succeed;
	}

	@Override
	public void handleSucceed() {
		// Every kind other than the upgrade check, including the feedback-thread fetch, lands on
		// onFeedbackSucceed.
		if (this.mFeedsLoaderRequestType != FEEDS_LOADER_REQUEST_TYPE_UPGRADE_REQUEST) {
			if (this.mFeedsLoaderCallback != null) {
				this.mFeedsLoaderCallback.onFeedbackSucceed();
			}
		} else if (this.mFeedsLoaderRequestType == FEEDS_LOADER_REQUEST_TYPE_UPGRADE_REQUEST) {
			if (this.mFeedsLoaderCallback != null) {
				// mVersionMap stays null when the body was empty, and that is reported as an
				// upgrade failure with no message.
				if (this.mVersionMap != null) {
					this.mFeedsLoaderCallback.onUpgradeSucceed(this.mVersionMap);
				} else {
					this.mFeedsLoaderCallback.onUpgradeFail(null);
				}
			}
		}
	}

	@Override
	public void handleCancel() {
		
	}

	@Override
	public void handleFail() {
		// Failures pass null instead of err_msg, so callers get no error text from this loader.
		if (mFeedsLoaderRequestType != FEEDS_LOADER_REQUEST_TYPE_UPGRADE_REQUEST) {
			if (this.mFeedsLoaderCallback != null) {
				this.mFeedsLoaderCallback.onFeedbackFail(null);
			}
		} else if (mFeedsLoaderRequestType == FEEDS_LOADER_REQUEST_TYPE_UPGRADE_REQUEST) {
			if (this.mFeedsLoaderCallback != null) {
				this.mFeedsLoaderCallback.onUpgradeFail(null);
			}
		}
	}

	@Override
	public void handleDestroy() {
		
	}

}
