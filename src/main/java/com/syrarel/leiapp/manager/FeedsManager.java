/*
 * Sends user feedback, checks for an app upgrade and fetches the user's feedback history, each
 * through a FeedsLoader. Feedback and upgrade each keep their own lazily created loader,
 * configured with the token and user ID from AccountManager on first use. Those loaders forward
 * results to the callback from the latest call. History requests build a new loader every time,
 * and a whole-thread fetch replaces mFeedbacks.
 */
package com.syrarel.leiapp.manager;

import android.content.Context;

import com.syrarel.leiapp.loader.FeedsLoader;

import com.syrarel.leiapp.model.Feedback;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FeedsManager {

	private Context mContext;
	/**
	 * Separate loaders for feedback and upgrade give each its own adapter, so the two kinds of
	 * result never reach each other's callback.
	 */
	private FeedsLoader mFeedsFeedbackLoader;
	private FeedsLoader mFeedsUpgradeLoader;

	private FeedsFeedbackCallback mFeedsFeedbackCallback;
	private FeedsUpgradeCallback mFeedsUpgradeCallback;
	/**
	 * Starts empty and is replaced only by a history fetch whose time is null.
	 */
	private List<Feedback> mFeedbacks = new ArrayList<Feedback>();

	public FeedsManager(Context context) {
		mContext = context;
	}

	public void requestFeedback(String content,
			FeedsFeedbackCallback feedbackCallback) {
		mFeedsFeedbackCallback = feedbackCallback;

		// Later calls reuse this loader without cancelling a request that is still running.
		if (mFeedsFeedbackLoader == null) {
			mFeedsFeedbackLoader = new FeedsLoader(mContext);

			AccountManager accountManager = ManagerFactory.managerFactory()
					.accountManager();
			// Token and user ID are read only when the loader is first built.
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

		mFeedsFeedbackLoader.requestFeedback(content);
	}

	public void requestUpgrade(FeedsUpgradeCallback upgradeCallback) {
		mFeedsUpgradeCallback = upgradeCallback;

		if (mFeedsUpgradeLoader == null) {
			// Built and authenticated the same way as the feedback loader, but it forwards only
			// upgrade results.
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

	/**
	 * Returns the live list; it stays empty until a whole-thread fetch succeeds.
	 */
	public List<Feedback> getFeedbacks() {
		return mFeedbacks;
	}

	/** The entry sent at time goes to onFeedbackRequestOneSucceed, the whole thread (time null) to
	 * onFeedbackRequestJsonSucceed and is kept for getFeedbacks. */
	public void requestFeedbackByUserIdAndTime(final String time, final FeedsFeedbackCallback callback) {
		// A new loader on each call gives every fetch its own callback.
		final FeedsLoader loader = new FeedsLoader(mContext);
		AccountManager accountManager = ManagerFactory.managerFactory().accountManager();
		loader.setToken(accountManager.getToken());
		loader.setUserId("" + accountManager.getUserId());
		loader.setFeedsLoaderCallback(new FeedsLoader.FeedsLoaderCallback() {
			@Override
			public void onFeedbackSucceed() {
				// A null time replaces mFeedbacks with the whole list. Otherwise the first entry
				// is delivered, or onFeedbackFail(null) is called when the list is empty.
				if (time == null) {
					mFeedbacks = loader.getFeedbacks();
					callback.onFeedbackRequestJsonSucceed(mFeedbacks);
				} else if (loader.getFeedbacks().isEmpty()) {
					callback.onFeedbackFail(null);
				} else {
					callback.onFeedbackRequestOneSucceed(loader.getFeedbacks().get(0));
				}
			}

			@Override
			public void onFeedbackFail(String msg) {
				callback.onFeedbackFail(msg);
			}

			@Override
			public void onUpgradeSucceed(JSONObject versionMap) {
			}

			@Override
			public void onUpgradeFail(String msg) {
			}
		});
		try {
			// An IOException while starting the request is turned into onFeedbackFail with the
			// exception's message.
			loader.requestFeedbacks(time);
		} catch (IOException e) {
			callback.onFeedbackFail(e.getMessage());
		}
	}

	public interface FeedsFeedbackCallback {
		void onFeedbackSucceed();

		void onFeedbackFail(String msg);

		/**
		 * Default no-op bodies mean callbacks used only for plain feedback need not implement the
		 * history methods.
		 */
		default void onFeedbackRequestOneSucceed(Feedback feedback) {
		}

		default void onFeedbackRequestJsonSucceed(List<Feedback> feedbacks) {
		}
	}

	public interface FeedsUpgradeCallback {
		void onUpgradeSucceed(JSONObject versionMap);

		void onUpgradeFail(String msg);
	}
}
