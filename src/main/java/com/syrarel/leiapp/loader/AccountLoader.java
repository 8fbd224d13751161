/*
 * Sends four kinds of account requests to the backend (login, push-tag lookup, profile update and
 * password change) and reports each outcome through one AccountLoaderCallback. Each request method
 * stores its kind in the inherited request_type, sets the URL and starts a GET or POST.
 * handleResponse then parses the reply for that same kind, and handleSucceed or handleFail picks
 * the matching callback. Because request_type, err_msg, mAccount and mTags are instance fields,
 * one loader tracks a single request at a time. A successful login also fills in the Account and
 * its UserInfo, caches the account and starts LogService.
 */
package com.syrarel.leiapp.loader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.model.Account;
import com.syrarel.leiapp.service.LogService;
import com.syrarel.leiapp.user.loader.UserLoader;
import com.syrarel.leiapp.util.ApplicationUtil;
import com.syrarel.leiapp.util.EncryptUtils;
import com.syrarel.leiapp.util.JsonUtil;
import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.table.UserInfo;
import com.umeng.analytics.MobclickAgent;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.afinal.simplecache.ACache;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountLoader extends BaseLoader {

	private static final String ACCOUNT_LOGIN_REQUEST_FORMAT = "%s/auth/newVersionLogin?role=9";

	private static final String ACCOUNT_INFO_UDPATE_REQUEST_FORMAT = "%s/auth/user?role=9";

	private static final String ACCOUNT_TAGS_REQUEST_FORMAT = "%s/apns/tags/%s?role=9";

	/**
	 * The path takes the old password hash, then the new password hash, then the numeric user id.
	 */
	private static final String ACCOUNT_PWD_UDPATE_REQUEST_FORMAT = "%s/auth/updateUserPassword/%s/%s/%d";

	/**
	 * Request kinds kept in request_type; handleResponse, handleSucceed and handleFail all branch
	 * on these values.
	 */
	private static final int ACCOUNT_LOADER_REQUEST_TYPE_LOGIN = 0;

	private static final int ACCOUNT_LOADER_REQUEST_TYPE_TAGS = 1;

	private static final int ACCOUNT_LOADER_REQUEST_TYPE_INFO_UDPATE = 2;

	private static final int ACCOUNT_LOADER_REQUEST_TYPE_PWD_UDPATE = 3;

	/**
	 * Account passed to requestLogin; it is filled in with server data when the login reply
	 * reports success.
	 */
	private Account mAccount;

	private int mUserID;

	/**
	 * Tags gathered from tag replies. The set is created lazily and cleared only by handleDestroy,
	 * so a second requestTags on the same loader adds to the earlier set.
	 */
	private LinkedHashSet<String> mTags;

	private AccountLoaderCallback mAccountLoaderCallback;

	public AccountLoader(Context context) {
		super(context);
	}

	public void setAccountLoaderCallback(
			AccountLoaderCallback accountLoaderCallback) {
		mAccountLoaderCallback = accountLoaderCallback;
	}

	/**
	 * The password is MD5-hashed unless isMD5 is "1", in which case the stored password is treated
	 * as already hashed and sent as is; a null isMD5 also means hashing. The body holds username,
	 * password hash, device token and, when package info is available, versionCode.
	 */
	public void requestLogin(Account account, String devicetoken, String isMD5)
			throws Exception {
		mAccount = account;
		request_type = ACCOUNT_LOADER_REQUEST_TYPE_LOGIN;
		setUrl(String.format(ACCOUNT_LOGIN_REQUEST_FORMAT, BACKEND_SERVICE_HOST));

		JSONObject obj = new JSONObject();
		String passwordMD5 = null;
		try {
			if (isMD5 == null || !isMD5.equals("1")) {
				passwordMD5 = EncryptUtils.md5Encrypt(mAccount.getPassword());
			} else {
				passwordMD5 = mAccount.getPassword();
			}
		} catch (NoSuchAlgorithmException e) {
			MobclickAgent.reportError(mContext, e);
			e.printStackTrace();
		}

		obj.put("username", mAccount.getLoginName());
		obj.put("password", passwordMD5);
		obj.put("devicetoken", devicetoken);

		PackageInfo packageInfo = ApplicationUtil.getPackageInfo();
		if (packageInfo != null) {
			obj.put("versionCode", packageInfo.versionCode);
		}
		executePost(obj.toString());
	}

	public void requestTags() {
		request_type = ACCOUNT_LOADER_REQUEST_TYPE_TAGS;

		// Uses mUserID from setUserID, which is 0 if never set; for example, mUserID 42 gives
		// ".../apns/tags/42?role=9".
		setUrl(String.format(ACCOUNT_TAGS_REQUEST_FORMAT, BACKEND_SERVICE_HOST,
				"" + mUserID));
		executeGet();
	}

	public void updateUserInfo(HashMap<String, String> params) {
		request_type = ACCOUNT_LOADER_REQUEST_TYPE_INFO_UDPATE;
		// params must contain a "sex" entry; the value "-1" is replaced with "1" before sending.
		if (params.get("sex").equals("-1")) {
			params.put("sex", "1");
		}
		pMap = params;
		setUrl(String.format(ACCOUNT_INFO_UDPATE_REQUEST_FORMAT,
				BACKEND_SERVICE_HOST));

		// Role "9" is always added to the body, matching role=9 in the URL. pMap holds the map
		// only while the body is built and is null again before the post starts.
		pMap.put("role", 9 + "");
		JSONObject jo = new JSONObject(pMap);
		pMap = null;
		executePost(jo.toString());
	}

	/**
	 * 修改密码
	 */
	public void updatePassword(Account account, String newpwd) {
		request_type = ACCOUNT_LOADER_REQUEST_TYPE_PWD_UDPATE;
		try {
			// Both passwords travel as MD5 hashes in the URL path, and the account token is
			// attached with setToken. Any exception here goes straight to handleFail, so the
			// callback gets onUpdatePwdFailed with the current err_msg.
			String oldpwd = EncryptUtils.md5Encrypt(account.getPassword());
			String newPwdMd5 = EncryptUtils.md5Encrypt(newpwd);
			setUrl(String.format(ACCOUNT_PWD_UDPATE_REQUEST_FORMAT,
					BACKEND_SERVICE_HOST, oldpwd, newPwdMd5,
					account.getUserID()));
			setToken(account.getToken());
			executeGet();
		} catch (Exception e) {
			e.printStackTrace();
			handleFail();
		}
	}

	@Override
	public boolean handleResponse(String repsonse) {
		try {
			// Without a callback the reply is accepted unparsed, so a login then leaves mAccount
			// unchanged and nothing is cached.
			if (mAccountLoaderCallback == null) {
				return true;
			}

			if (request_type == ACCOUNT_LOADER_REQUEST_TYPE_LOGIN) {
				if (!StringUtil.valid(repsonse)) {
					return false;
				}

				JSONObject jsonObj = new JSONObject(repsonse);
				String status = JsonUtil.getString(jsonObj, "status");

				// The server status is compared as the string "true"; otherwise error_msg is kept
				// in err_msg and the reply counts as failed.
				if (!status.equals("true")) {
					err_msg = JsonUtil.getString(jsonObj, "error_msg");
					return false;
				} else {
					int userID = JsonUtil.getInt(jsonObj, "userID");
					String token = JsonUtil.getString(jsonObj, "token");
					String userName = JsonUtil
							.getString(jsonObj, "userName");
					String studentID = JsonUtil.getString(jsonObj,
							"studentID");
					String email = JsonUtil.getString(jsonObj, "email");
					String telphone = JsonUtil
							.getString(jsonObj, "telphone");
					int sex = JsonUtil.getInt(jsonObj, "sex");

					// The org block is optional; without it orgID stays -1 and orgName stays null.
					int orgID = -1;
					String orgName = null;
					if (JsonUtil.exists(jsonObj, "org")) {
						JSONObject orgJson = jsonObj.getJSONObject("org");
						orgID = JsonUtil.getInt(orgJson, "orgID");
						orgName = JsonUtil.getString(orgJson, "orgName");
					}

					mAccount.setUserID(userID);
					mAccount.setToken(token);
					mAccount.setOrgID(orgID);
					mAccount.setOrgName(orgName);

					// The stored user name is the login name, while the server's userName becomes
					// the display name; the role is fixed to UserInfo.ROLE_STU.
					UserInfo user = mAccount.getUser();
					user.setUserID(userID);
					user.setUserName(mAccount.getLoginName());
					user.setName(userName);
					user.setStudentID(studentID);
					user.setEmail(email);
					user.setTelphone(telphone);
					user.setSex(sex);
					user.setRole(UserInfo.ROLE_STU);

					// The account is cached under key "user" before the user record is saved. A
					// failure while saving the user is only printed, and the login still counts as
					// successful.
					ACache.get(mContext).put("user", mAccount);
					try {
						UserLoader userLoader = new UserLoader(mContext);
						userLoader.saveUser(user);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Intent intent = new Intent(mContext, LogService.class);
					intent.setAction("1");
					mContext.startService(intent);
				}
			} else if (request_type == ACCOUNT_LOADER_REQUEST_TYPE_TAGS) {
				// The tag reply must be a JSON array; anything else returns false. An element that
				// cannot be read as a string is skipped and the rest are kept, so ["a","b","a"]
				// gives {a, b} in that order.
				JSONArray array = null;
				try {
					array = new JSONArray(repsonse);
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}

				if (array != null) {
					if (mTags == null) {
						mTags = new LinkedHashSet<String>();
					}

					int len = array.length();
					for (int i = 0; i < len; i++) {
						String alia;
						try {
							alia = array.getString(i);
							mTags.add(alia);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					// The same set is also stored as the push IDs of the account held by the
					// account manager.
					ManagerFactory.managerFactory().accountManager()
							.getAccount().setPushIDs(mTags);
				}
			} else if (request_type == ACCOUNT_LOADER_REQUEST_TYPE_INFO_UDPATE) {
				try {
					JSONObject result = new JSONObject(repsonse);
					String status = JsonUtil.getString(result, "status");
					// detail is copied to err_msg even when status is "success"; only status
					// decides the result.
					err_msg = JsonUtil.getString(result, "detail");
					return status.equals("success");
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}

			} else if (request_type == ACCOUNT_LOADER_REQUEST_TYPE_PWD_UDPATE) {
				try {
					JSONObject result = new JSONObject(repsonse);
					String msg = JsonUtil.getString(result, "message");
					// A password change succeeds only when message equals "success".
					if (msg.equals("success")) {
						return true;
					}
					return false;
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}

			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void handleSucceed() {

		if (mAccountLoaderCallback == null) {
			return;
		}

		if (request_type == ACCOUNT_LOADER_REQUEST_TYPE_LOGIN) {
			// Login is reported as successful only while err_msg is null; the field is reset only
			// in handleDestroy.
			if (err_msg == null) {
				mAccountLoaderCallback.onLoginSucceed();
			} else {
				mAccountLoaderCallback.onLoginFail(err_msg);
			}
		} else if (request_type == ACCOUNT_LOADER_REQUEST_TYPE_TAGS) {
			// The same set instance that was stored on the account is passed on.
			mAccountLoaderCallback.onTagsSuccessed(mTags);
		} else if (request_type == ACCOUNT_LOADER_REQUEST_TYPE_INFO_UDPATE) {
			mAccountLoaderCallback.onUpdateInfoSuccessed();
		} else if (request_type == ACCOUNT_LOADER_REQUEST_TYPE_PWD_UDPATE) {
			mAccountLoaderCallback.onUpdatePwdSuccessed();
		}

	}

	@Override
	public void handleCancel() {

	}

	@Override
	public void handleFail() {
		if (mAccountLoaderCallback == null) {
			return;
		}

		if (request_type == ACCOUNT_LOADER_REQUEST_TYPE_LOGIN) {
			mAccountLoaderCallback.onLoginFail(err_msg);
		} else if (request_type == ACCOUNT_LOADER_REQUEST_TYPE_TAGS) {
			mAccountLoaderCallback.onTagsFail(err_msg);
		} else if (request_type == ACCOUNT_LOADER_REQUEST_TYPE_INFO_UDPATE) {
			// A fixed fallback message is used when the server gave no detail text.
			if (err_msg == null) {
				err_msg = "修改个人资料失败";
			}
			mAccountLoaderCallback.onUpdateInfoFailed(err_msg);
		} else if (request_type == ACCOUNT_LOADER_REQUEST_TYPE_PWD_UDPATE) {
			mAccountLoaderCallback.onUpdatePwdFailed(err_msg);
		}
	}

	@Override
	public void handleDestroy() {
		// Resets the error text and the collected tags.
		err_msg = null;
		mTags = null;
	}

	/**
	 * One success and one failure method per request kind; the failure methods receive err_msg,
	 * which may be null.
	 */
	public interface AccountLoaderCallback {

		public void onLoginSucceed();

		public void onLoginFail(String errorMsg);

		public void onTagsSuccessed(Set<String> tags);

		public void onTagsFail(String errorMsg);

		public void onUpdateInfoSuccessed();

		public void onUpdateInfoFailed(String errorMsg);

		public void onUpdatePwdSuccessed();

		public void onUpdatePwdFailed(String errorMsg);

	}

	/**
	 * Must be called before requestTags, because this value forms the tag URL path.
	 */
	public void setUserID(int userID) {
		mUserID = userID;
	}
}
