/*
 * Holds the signed-in account in memory and mirrors it to the ACache entry "user": the constructor
 * restores it from there, or starts an empty Account when nothing is cached. Login runs through
 * one AccountLoader that is created once and reused, and its results go to the callback given to
 * the latest performLogin. Tag, profile and password requests each build a fresh AccountLoader.
 * Successful profile and password updates write the changed account back to the cache. The getters
 * read straight from the in-memory account.
 */
package com.syrarel.leiapp.manager;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.easemob.chat.EMChatManager;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.leiapp.classes.loader.ClassLoader;
import com.syrarel.leiapp.classes.model.ClassModel;
import com.syrarel.leiapp.loader.AccountLoader;
import com.syrarel.leiapp.model.Account;
import com.syrarel.table.UserInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.afinal.simplecache.ACache;

public class AccountManager {
	/**
	 * Used for the cache, the loaders, JPush and Umeng reporting.
	 */
	private Context mContext;
	private AccountLoader mAccountLoader;
	/**
	 * Set by the constructor and replaced by performReset; the other methods read it without a
	 * null check.
	 */
	private Account mAccount;
	/**
	 * Read by the login loader's callback when a result arrives, so a newer performLogin redirects
	 * the results and cancel() silences them.
	 */
	private AccountManagerCallback mAccountManagerCallback;

	public AccountManager(Context context) {
		mContext = context;
		// ACache returns null when no "user" entry exists, which the next branch covers.
		mAccount = (Account) ACache.get(mContext).getAsObject("user");

		if (mAccount == null) {
			mAccount = new Account();
		}
	}

	/**
	 * Keeps only the login name. For example, an account named "amy" with a token and profile
	 * becomes a new Account holding just "amy", and that is cached so the next construction
	 * restores only the name.
	 */
	public void performReset() {
		String username = mAccount.getLoginName();

		mAccount = null;
		ACache.get(mContext).remove("user");

		// Swapping in a new object means references taken earlier from getAccount() still hold the
		// old data.
		mAccount = new Account();
		mAccount.setLoginName(username);

		ACache.get(mContext).put("user", mAccount);
	}

	/**
	 * Puts the credentials on the shared account and starts the request; the outcome arrives
	 * asynchronously through the callback.
	 */
	public void performLogin(String userName, String pwd, String deviceToken,
			String isMD5, AccountManagerCallback accountManagerCallback) {
		mAccountManagerCallback = accountManagerCallback;

		if (mAccount == null) {
			mAccount = new Account();
		}

		// Set before the request, so they stay on mAccount even if the login fails, until cancel()
		// resets it.
		mAccount.setLoginName(userName);
		mAccount.setPassword(pwd);

		// Built only once. Its callback reads the field instead of a captured parameter, so a
		// later call only has to replace mAccountManagerCallback.
		if (mAccountLoader == null) {
			mAccountLoader = new AccountLoader(mContext);
			mAccountLoader
					.setAccountLoaderCallback(new AccountLoader.AccountLoaderCallback() {

						@Override
						public void onLoginSucceed() {
							if (mAccountManagerCallback != null) {
								mAccountManagerCallback.onLoginSucceed();
							}
						}

						@Override
						public void onLoginFail(String msg) {
							// On failure, the JPush alias is set to empty and the tags to an empty
							// set for this device.
							JPushInterface.setAliasAndTags(mContext, "",
									new HashSet<String>());

							if (mAccountManagerCallback != null) {
								mAccountManagerCallback.onLoginFail(msg);
							}
						}

						@Override
						public void onUpdatePwdSuccessed() {
						}

						@Override
						public void onUpdatePwdFailed(String msg) {
						}

						@Override
						public void onUpdateInfoSuccessed() {
						}

						@Override
						public void onUpdateInfoFailed(String msg) {
						}

						@Override
						public void onTagsSuccessed(Set<String> tags) {
						}

						@Override
						public void onTagsFail(String msg) {
						}
					});
		} else {
			// A repeated login cancels the request still running on the reused loader before the
			// new one starts.
			mAccountLoader.cancel();
		}

		try {
			// Exceptions thrown while starting the request go to Umeng and become onLoginFail with
			// a null message.
			mAccountLoader.requestLogin(mAccount, deviceToken, isMD5);
		} catch (Exception e) {
			MobclickAgent.reportError(mContext, e);

			if (mAccountManagerCallback != null) {
				mAccountManagerCallback.onLoginFail(null);
			}

			e.printStackTrace();
		}
	}

	/**
	 * Stops any running login and resets the account to just its login name. The loader and
	 * callback are dropped so the next performLogin builds a fresh loader.
	 */
	public void cancel() {
		if (mAccountLoader != null) {
			mAccountLoader.cancel();
		}

		performReset();

		mAccountLoader = null;
		mAccountManagerCallback = null;
	}

	/**
	 * Uses a new loader on each call, authenticated with the current account's user ID and token,
	 * and forwards only the tag results; callback may be null.
	 */
	public void getAccountTags(final AccountManagerCallback callback) {
		AccountLoader tagsLoader = new AccountLoader(mContext);
		tagsLoader.setUserID(mAccount.getUserID());
		tagsLoader.setToken(mAccount.getToken());
		tagsLoader.setAccountLoaderCallback(new AccountLoader.AccountLoaderCallback() {

			@Override
			public void onLoginSucceed() {
			}

			@Override
			public void onLoginFail(String message) {
			}

			@Override
			public void onUpdatePwdSuccessed() {
			}

			@Override
			public void onUpdatePwdFailed(String msg) {
			}

			@Override
			public void onUpdateInfoSuccessed() {
			}

			@Override
			public void onUpdateInfoFailed(String msg) {
			}

			@Override
			public void onTagsSuccessed(Set<String> tags) {
				if (callback != null) {
					callback.onTagsSuccessed(tags);
				}
			}

			@Override
			public void onTagsFail(String msg) {
				if (callback != null) {
					callback.onTagsFail(msg);
				}
			}

		});
		tagsLoader.requestTags();
	}

	/**
	 * The server callback fires first. Only afterwards is the local UserInfo patched and cached,
	 * so code inside onUpdateInfoSuccessed still sees the old values through getAccount().
	 */
	public void updateUserInfo(final HashMap<String, String> params,
			final AccountUpdateCallback callback) {
		AccountLoader loader = new AccountLoader(mContext);
		loader.setAccountLoaderCallback(new AccountLoader.AccountLoaderCallback() {

			@Override
			public void onLoginSucceed() {
			}

			@Override
			public void onLoginFail(String message) {
			}

			@Override
			public void onUpdatePwdSuccessed() {
			}

			@Override
			public void onUpdatePwdFailed(String msg) {
			}

			@Override
			public void onUpdateInfoSuccessed() {
				if (callback != null) {
					callback.onUpdateInfoSuccessed();
				}

				UserInfo userInfo = mAccount.getUser();

				// Only name, email, sex, telephone and studentID are copied into the local
				// profile; other keys are sent but not mirrored.
				if (params.containsKey("name")) {
					userInfo.setName(params.get("name"));

					try {
						// The new nickname is also pushed to Easemob chat, and any exception there
						// is ignored so the local update continues.
						EMChatManager.getInstance().updateCurrentUserNick(
								mAccount.getUser().getName());
					} catch (Exception e) {
					}
				}
				if (params.containsKey("email")) {
					userInfo.setEmail(params.get("email"));
				}
				if (params.containsKey("sex")) {
					// Parsed from decimal text, for example "1" becomes 1.
					int sex = Integer.valueOf(params.get("sex"));
					userInfo.setSex(sex);
				}
				if (params.containsKey("telephone")) {
					userInfo.setTelphone(params.get("telephone"));
				}
				if (params.containsKey("studentID")) {
					userInfo.setStudentID(params.get("studentID"));
				}

				// The whole account is re-cached once every recognised field has been applied.
				ACache.get(mContext).put("user", mAccount);
			}

			@Override
			public void onUpdateInfoFailed(String msg) {
				if (callback != null) {
					callback.onUpdateInfoFailed(msg);
				}
			}

			@Override
			public void onTagsSuccessed(Set<String> tags) {
			}

			@Override
			public void onTagsFail(String msg) {
			}
		});
		loader.updateUserInfo(params);
	}

	/**
	 * The new password is written to mAccount and the cache only after the server confirms it. The
	 * callback is called without a null check, so it must be non-null.
	 */
	public void updatePassword(
			String newPassword,
			final AccountUpdateCallback callback ) {
		AccountLoader loader = new AccountLoader( mContext );
		loader.setAccountLoaderCallback( new AccountLoader.AccountLoaderCallback() {

			@Override
			public void onUpdatePwdFailed( String msg ) {
				callback.onUpdatePwdFailed( msg );
			}

			@Override
			public void onUpdatePwdSuccessed() {
				mAccount.setPassword( newPassword );
				ACache.get( mContext ).put( "user", mAccount );
				callback.onUpdatePwdSuccessed();
			}

			@Override
			public void onUpdateInfoSuccessed() {
			}

			@Override
			public void onUpdateInfoFailed( String msg ) {
			}

			@Override
			public void onTagsSuccessed( Set<String> tags ) {
			}

			@Override
			public void onTagsFail( String msg ) {
			}

			@Override
			public void onLoginSucceed() {
			}

			@Override
			public void onLoginFail( String message ) {
			}
		});

		// The request receives the current account, which still holds the old password until
		// success.
		loader.updatePassword( mAccount, newPassword );
	}

	public String getLoginName() {
		return mAccount.getLoginName();
	}

	public String getPassWord() {
		return mAccount.getPassword();
	}

	public int getUserId() {
		return mAccount.getUserID();
	}

	public String getUserName() {
		return mAccount.getUser().getUserName();
	}

	public int getOrgID() {
		return mAccount.getOrg().getId();
	}

	public String getToken() {
		return mAccount.getToken();
	}

	public int getSex() {
		return mAccount.getUser().getSex();
	}

	/**
	 * Returns the live object, not a copy.
	 */
	public Account getAccount() {
		return mAccount;
	}

	/**
	 * The account's one class of the old single-class API: the first current class the
	 * account is a member of (status 1) among the classes fetched for it, or null when it has none.
	 */
	public String getmClassID() {
		try {
			// Runs the query again on every call; nothing is cached here.
			for (ClassModel c : new ClassLoader(mContext).queryClassList(1, getUserId())) {
				if (c.getStatus() == 1) {
					return String.valueOf(c.getClassID());
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean isStu() {
		return mAccount.getUser().getRole() == UserInfo.ROLE_STU;
	}

	/**
	 * updateUserInfo calls only the info pair and updatePassword only the password pair.
	 */
	public interface AccountUpdateCallback {

		void onUpdatePwdSuccessed();

		void onUpdatePwdFailed(String msg);

		void onUpdateInfoSuccessed();

		void onUpdateInfoFailed(String msg);

	}

	/**
	 * performLogin uses the login pair and getAccountTags the tags pair.
	 */
	public interface AccountManagerCallback {
		void onLoginSucceed();

		void onLoginFail(String msg);

		void onTagsSuccessed(Set<String> tags);

		void onTagsFail(String msg);
	}
}
