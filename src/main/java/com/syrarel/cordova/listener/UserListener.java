/*
 * Handles account calls from the page. back and forward are posted to the web view's thread.
 * getUser returns the signed-in account as JSON. login and findpwd hand the two unescaped
 * credential strings back to the activity that started this one, by setting result code 10 and
 * finishing. Unknown actions go to the parent.
 */
package com.syrarel.cordova.listener;

import android.content.Intent;

import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.model.Account;
import com.syrarel.leiapp.util.EscapeUtil;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListener extends BaseCordovaListener {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		if (action.equals("back")) {
			// Navigation runs through webView.post, not on the thread that calls execute.
			webView.post(new Runnable() {
				@Override
				public void run() {
					goBack();
				}
			});
		} else if (action.equals("forward")) {
			webView.post(new Runnable() {
				@Override
				public void run() {
					goForward();
				}
			});
		} else if (action.equals("register") || action.equals("update") || action.equals("class")
				|| action.equals("active")) {
			// these actions are not handled here
		} else if (action.equals("findpwd")) {
			findPwd(args);
		} else if (action.equals("getUser")) {
			try {
				JSONObject userJson = new JSONObject();
				// The factory is checked with this activity before the account is read from it.
				ManagerFactory.checkManagerFactory(cordova.getActivity());
				Account act = ManagerFactory.managerFactory().accountManager().getAccount();
				userJson.put("userID", act.getUserID());
				userJson.put("loginName", act.getLoginName());
				userJson.put("name", act.getUser().getName());
				userJson.put("telphone", act.getUser().getTelphone()); // 获取电话
				userJson.put("email", act.getUser().getEmail());
				userJson.put("token", act.getToken());
				// A sex value of 1 maps to true; any other value maps to false.
				userJson.put("sex", (act.getUser().getSex() == 1) ? true : false);
				callbackContext.success(userJson);

			} catch (Exception e) {
				// Errors are logged and reported to the page through the error callback.
				e.printStackTrace();
				callbackContext.error(e.toString());
			}
		} else if (action.equals("login")) {
			login(args);
		} else {
			return super.execute(action, args, callbackContext);
		}

		return true;
	}

	private void login(JSONArray args) {
		// With no arguments, the activity finishes without setting a result.
		if (null == args || args.length() <= 0) {
			cordova.getActivity().finish();
			return;
		}

		try {
			// A missing second argument throws JSONException before setResult. The catch below
			// then finishes the activity without a result.
			String loginname = EscapeUtil.unescape(args.getString(0));
			String password = EscapeUtil.unescape(args.getString(1));

			Intent data = new Intent();
			data.putExtra("loginname", loginname);
			data.putExtra("password", password);
			// Result code 10, with the loginname and password extras, is what the calling activity
			// receives.
			cordova.getActivity().setResult(10, data);
			cordova.getActivity().finish();
		} catch (JSONException e) {
			e.printStackTrace();
			cordova.getActivity().finish();
		}
	}

	/**
	 * Produces the same result as login: the same extras and the same result code 10.
	 */
	private void findPwd(JSONArray args) {
		if (null == args || args.length() <= 0) {
			cordova.getActivity().finish();
			return;
		}

		try {
			String loginname = EscapeUtil.unescape(args.getString(0));
			String password = EscapeUtil.unescape(args.getString(1));

			Intent data = new Intent();
			data.putExtra("loginname", loginname);
			data.putExtra("password", password);
			cordova.getActivity().setResult(10, data);
			cordova.getActivity().finish();
		} catch (JSONException e) {
			e.printStackTrace();
			cordova.getActivity().finish();
		}
	}

	private void onJoinClass() {

	}

	private void onExitClass() {

	}

	private void onRegister() {
		
	}

	private void onUpdateUserInfo() {
		
	}
}
