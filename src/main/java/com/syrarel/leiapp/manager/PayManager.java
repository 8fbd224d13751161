/*
 * Sends an order request for a course id through a lazily built PayLoader and relays its success
 * or failure to the caller's PayManagerCallback.
 */
package com.syrarel.leiapp.manager;

import android.content.Context;

import com.syrarel.leiapp.loader.PayLoader;

public class PayManager {

	public interface PayManagerCallback {

		public void onPaySucceed(String orderId);

		public void onPayFail(String message);

	}

	private Context mContext;

	private PayLoader mPayLoader;

	private PayManagerCallback mPayManagerCallback;

	public PayManager(Context context) {
		mContext = context;
	}

	public void requestOrder(String courseId,
			final PayManagerCallback payManagerCallback) {
		mPayManagerCallback = payManagerCallback;

		// The loader is created once, with the token and user id read at that moment. Its callback
		// forwards to whatever mPayManagerCallback holds when the result arrives, so each
		// requestOrder sends results to its own callback.
		if (mPayLoader == null) {
			mPayLoader = new PayLoader(mContext);
			AccountManager accountManager = ManagerFactory.managerFactory()
					.accountManager();
			mPayLoader.setToken(accountManager.getToken());
			mPayLoader.setUserId(accountManager.getUserId() + "");
			mPayLoader.setPayLoaderCallback(new PayLoader.PayLoaderCallback() {

				@Override
				public void onPaySucceed(String orderId) {
					if (mPayManagerCallback != null) {
						mPayManagerCallback.onPaySucceed(orderId);
					}
				}

				@Override
				public void onPayFail(String message) {
					if (mPayManagerCallback != null) {
						mPayManagerCallback.onPayFail(message);
					}
				}

			});
		}
		mPayLoader.requestOrder(courseId);
	}

}
