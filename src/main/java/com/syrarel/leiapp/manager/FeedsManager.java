package com.syrarel.leiapp.manager;

import android.content.Context;

import com.syrarel.leiapp.loader.FeedsLoader;

import org.json.JSONObject;

/**
 * Feedback and upgrade checks use separate loaders and separate callback slots, so one kind of
 * request never replaces the other's listener.
 */
public class FeedsManager {

	private Context mContext;
	private FeedsLoader mFeedsFeedbackLoader;
	private FeedsLoader mFeedsUpgradeLoader;

	private FeedsFeedbackCallback mFeedsFeedbackCallback;
	private FeedsUpgradeCallback mFeedsUpgradeCallback;

	public FeedsManager(Context context) {
		mContext = context;
	}

	public void requestFeedback(String content,
			FeedsFeedbackCallback feedbackCallback) {
		mFeedsFeedbackCallback = feedbackCallback;

		// Token and user id are read once, on first use, and kept for all later feedback requests.
		if (mFeedsFeedbackLoader == null) {
			mFeedsFeedbackLoader = new FeedsLoader(mContext);

			AccountManager accountManager = ManagerFactory.managerFactory()
					.accountManager();
			mFeedsFeedbackLoader.setToken(accountManager.getToken());
			mFeedsFeedbackLoader.setUserId("" + accountManager.getUserId());

			mFeedsFeedbackLoader
					.setFeedsLoaderCallback(new FeedsLoader.FeedsLoaderCallback() {
						@Override
						public void onFeedbackSucceed() {
							if (mFeedsFeedbackCallback != null) {
								mFeedsFeedbackCallback.onFeedbackSucceed();
							}
						}

						@Override
						public void onFeedbackFail(String msg) {
							if (mFeedsFeedbackCallback != null) {
								mFeedsFeedbackCallback.onFeedbackFail(msg);
							}
						}

						@Override
						public void onUpgradeSucceed(JSONObject versionMap) {
						}

						@Override
						public void onUpgradeFail(String msg) {
						}
					});
		}

		// A previous feedback request is not cancelled first. Its result goes to whichever
		// callback the latest call stored.
		mFeedsFeedbackLoader.requestFeedback(content);
	}

	/**
	 * Works like requestFeedback: the loader is built once with the token and user id of that
	 * moment, and earlier requests are not cancelled.
	 */
	public void requestUpgrade(FeedsUpgradeCallback upgradeCallback) {
		mFeedsUpgradeCallback = upgradeCallback;

		if (mFeedsUpgradeLoader == null) {
			mFeedsUpgradeLoader = new FeedsLoader(mContext);

			AccountManager accountManager = ManagerFactory.managerFactory()
					.accountManager();
			mFeedsUpgradeLoader.setToken(accountManager.getToken());
			mFeedsUpgradeLoader.setUserId("" + accountManager.getUserId());

			mFeedsUpgradeLoader
					.setFeedsLoaderCallback(new FeedsLoader.FeedsLoaderCallback() {
						@Override
						public void onFeedbackSucceed() {
						}

						@Override
						public void onFeedbackFail(String msg) {
						}

						@Override
						public void onUpgradeSucceed(JSONObject versionMap) {
							if (mFeedsUpgradeCallback != null) {
								mFeedsUpgradeCallback
										.onUpgradeSucceed(versionMap);
							}
						}

						@Override
						public void onUpgradeFail(String msg) {
							if (mFeedsUpgradeCallback != null) {
								mFeedsUpgradeCallback.onUpgradeFail(msg);
							}
						}
					});
		}

		mFeedsUpgradeLoader.requestUpgrade();
	}

	public interface FeedsFeedbackCallback {
		void onFeedbackSucceed();

		void onFeedbackFail(String msg);
	}

	public interface FeedsUpgradeCallback {
		void onUpgradeSucceed(JSONObject versionMap);

		void onUpgradeFail(String msg);
	}
}
