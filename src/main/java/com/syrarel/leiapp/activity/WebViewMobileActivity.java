/*
 * Hosts one web page in a WebView, loading the address from the intent extra "url" and exposing
 * this activity to page scripts as "leiapp", so pages can navigate, log in, join a class, save
 * profile data or report a finished course. Back handling comes from the header button, the back
 * key and the bridge methods; leaving may open LoginActivity when the "login" extra was passed or
 * the current address contains "card/active". A progress layout fades in during onCreate and fades
 * out when a page finishes. onFinish destroys the WebView and nulls the field, so code that runs
 * after it must check for null.
 */
package com.syrarel.leiapp.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.manager.AccountManager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.leiapp.util.ViewUtil;
import com.syrarel.leiapp.view.GenericHeaderView;
import com.syrarel.leiapp.view.gif.GifView;
import com.syrarel.leiapp.widget.MyDialog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import org.afinal.simplecache.ACache;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewMobileActivity extends BaseActivity {

	private GenericHeaderView mHeaderView;
	/**
	 * Alias of this activity, used inside the anonymous chrome client to set the window title and
	 * progress.
	 */
	protected final Activity activity = this;
	private WebView webView;
	private String url;
	private RelativeLayout mRLayout;
	private String devicetoken;
	/**
	 * Value of the "about" extra; only whether it is null matters, through isAbout.
	 */
	private Object flag;
	
	/**
	 * Value of the "login" extra; when non-null, leaving the page by the header, back key or
	 * goBackClient also opens LoginActivity.
	 */
	private Object noLogin;
	private MyDialog mLoadingDialog;

	// ------------进度条----------------------------------

	private RelativeLayout mMainProgressBarLayout;
	private GifView mLoadingView;
	private ProgressBar mMainProgressBar;

	/**
	 * Loading this script address hands the page's html markup, wrapped in head tags, to
	 * showSource through the "leiapp" bridge.
	 */
	public static final String LOOKUP_CODE_URL = "javascript:window.leiapp.showSource('<head>'"
			+ "+document.getElementsByTagName('html')[0].innerHTML+'</head>');";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_common);
		// The launching intent must carry an extras bundle, otherwise getExtras() returns null and
		// these reads throw.
		url = (String) getIntent().getExtras().get("url");
		flag = getIntent().getExtras().get("about");
		noLogin = getIntent().getExtras().get("login");
		mRLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
		mHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		mHeaderView.showBackButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// For example, a URL containing "card/active" skips goBack even with history and
				// closes the page instead.
				String url = webView.getUrl();
				if (webView.canGoBack() && url != null
						&& url.indexOf("card/active") == -1) {
					webView.goBack();
				} else {
					// onFinish destroys the WebView before LoginActivity is started.
					onFinish();
					if (noLogin != null) {
						Intent i = new Intent(WebViewMobileActivity.this, LoginActivity.class);
						startActivity(i);
					}
				}
			}
		});
		
		mMainProgressBarLayout = (RelativeLayout)findViewById(R.id.main_progress_bar_layout);
		mMainProgressBar = (ProgressBar)findViewById(R.id.main_progress_bar);
		
		// The device's ANDROID_ID, passed as the device token to performLogin.
		devicetoken = android.provider.Settings.System.getString(
				this.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		webView = (WebView) findViewById(R.id.webview_common);
		// Fades the progress layout in; showProgressView only animates when the layout is
		// INVISIBLE.
		showProgressView(true);
		initWebView();
		webView.loadUrl(url);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void onFinish() {
		// The view is detached and stopped before destroy; after this the field is null, which
		// onKeyDown checks for.
		mRLayout.removeView(webView);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.onPause();
		}
		webView.stopLoading();
		webView.clearView();
		webView.destroy();
		webView = null;
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 2 is the one onOptionsItemSelected handles as quit.
		menu.add(0, 2, 1, R.string.main_menu_option_quit);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 2:
			onFinish();
			break;
		case 3:
			webView.loadUrl("file:///android_asset/html/test.html");
			webView.loadUrl(LOOKUP_CODE_URL);
			break;
		}
		// Returns false even after handling an item.
		return false;
	}

	private boolean isAbout() {
		return flag != null;
	}

	/**
	 * Receiver for the markup sent by LOOKUP_CODE_URL; it only prints it to standard output.
	 */
	public void showSource(String code) {
		System.out.println(code);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(true);
		// LOAD_NO_CACHE makes every load go to the network instead of the cache.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			settings.setPluginState(WebSettings.PluginState.ON);
		}
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Image downloads stay blocked until onPageFinished turns blocking off, so text loads
		// first.
		settings.setBlockNetworkImage(true);

		// Registers this activity under the name "leiapp"; on API 17 and above, pages can call
		// only methods marked @JavascriptInterface.
		webView.addJavascriptInterface(this, "leiapp");
		try {
			// 判断sdk版本
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// Reflection turns universal access from file URLs off on Jelly Bean and later;
				// any reflection failure is printed and setup goes on.
				Class<?> clazz = webView.getSettings().getClass();
				Method method = clazz.getMethod(
						"setAllowUniversalAccessFromFileURLs",
						new Class[] { boolean.class });
				if (method != null) {
					method.invoke(webView.getSettings(), false);
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {
				activity.setTitle("Loading...");
				// setProgress expects 0 to 10000, so page progress 0 to 100 is multiplied by 100,
				// e.g. 45 gives 4500; at 100 the title goes back to the app name.
				activity.setProgress(progress * 100);
				if (progress == 100) {
					activity.setTitle(R.string.app_name);
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// The page's title replaces the header title.
				mHeaderView.setTitle(title);
			}

		});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Lets blocked images load and fades the progress layout out after each finished
				// page.
				view.getSettings().setBlockNetworkImage(false);
				hideProgressView(true);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				// A page of another site opens in the browser, away from the leiapp object.
				if (uri.getHost() != null && !uri.getHost().equals(Uri.parse(WebViewMobileActivity.this.url).getHost())) {
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} else if (url.indexOf("tel:") < 0) {
					view.loadUrl(url);
				}
				return true;
			}

		});

		webView.requestFocus();
	}

	private void addRemindView() {
		// Hides the page and lays the connection-failure layout over it, full size; its refresh
		// button shows the page again and reloads it.
		webView.setVisibility(View.GONE);

		View view = ViewUtil.inflate(getBaseContext(), null,
				R.layout.web_connect_fail_layout);
		view.findViewById(R.id.refresh_page_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showProgressDialog();
						webView.setVisibility(View.VISIBLE);
						webView.reload();
					}
				});
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mRLayout.addView(view, params);
	}

	@JavascriptInterface
	public void goBackClient() {
		// Bridge calls arrive off the UI thread, so all view and activity work is posted through
		// runOnUiThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// With the "login" extra, the login screen is opened and the WebView destroyed;
				// without it the activity only finishes.
				if (noLogin != null) {
					Intent intent = new Intent(WebViewMobileActivity.this, LoginActivity.class);
					startActivity(intent);
					onFinish();
				} else {
					finish();
				}
			}
		});
	}

	@JavascriptInterface
	public void goBack() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Stops the current load before stepping back; with no history the page closes.
				if (webView.canGoBack()) {
					webView.stopLoading();
					webView.goBack();
				} else {
					onFinish();
				}
			}
		});
	}

	@JavascriptInterface
	public void goForward() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Does nothing when there is no forward entry.
				if (webView.canGoForward()) {
					webView.stopLoading();
					webView.goForward();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The "card/active" test runs for any key, not only back: e.g. a volume key on
		// ".../card/active" also opens LoginActivity and closes the page.
		String url = webView == null ? null : webView.getUrl();
		if (url != null && url.indexOf("card/active") != -1) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			onFinish();
		} else if (webView != null && keyCode == KeyEvent.KEYCODE_BACK
				&& webView.canGoBack()) {
			webView.stopLoading();
			webView.goBack();
			return true;
		} else if (webView != null && keyCode == KeyEvent.KEYCODE_BACK
				&& !webView.canGoBack()) {
			// The login screen opens only when the page is not an "about" page and the "login"
			// extra is set.
			if (!isAbout() && noLogin != null) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}

			onFinish();
		}
		// Falls through to the base handler even after onFinish has run.
		return super.onKeyDown(keyCode, event);
	}

	@JavascriptInterface
	public void joinClass(final String json) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObj = new JSONObject(json);
					// "flag" equal to "1" means success; a missing "flag" or "err_msg" key throws
					// JSONException, which is printed and leaves the activity open.
					if (jsonObj.getString("flag").equals("1")) {
						String msg = jsonObj.getString("err_msg");
						// An invalid message is replaced by a fixed default text.
						if (!StringUtil.valid(msg)) {
							msg = "加班成功";
						}
						// The org id and name are updated, and the account cached under "user",
						// only when both "orgID" and "orgName" are present.
						if (mAccount != null && mAccount.getOrg() != null
								&& jsonObj.has("orgID") && jsonObj.has("orgName")) {
							mAccount.getOrg().setId(jsonObj.getInt("orgID"));
							mAccount.getOrg().setName(jsonObj.getString("orgName"));
							ACache.get(getBaseContext()).put("user", mAccount);
						}
						showMsg(msg, TOAST_SHORT);
						// Tells receivers of "class_changed_action" that the class changed before
						// this page closes.
						sendBroadcast(new Intent("class_changed_action"));
						finish();
					} else {
						// On failure the error text is shown; tapping OK dismisses the dialog and
						// closes the page.
						String error_msg = jsonObj.getString("err_msg");
						android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
								WebViewMobileActivity.this);
						builder.setMessage(error_msg);
						builder.setPositiveButton(R.string.dialog_ok,
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										finish();
									}
								});
						builder.create().show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@JavascriptInterface
	public void login(final String loginName, final String loginPassword, final String isMD5) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A login request that arrives after the activity began finishing is ignored.
				if (!WebViewMobileActivity.this.isFinishing()) {
					final MyDialog loadDialog = new MyDialog(
							WebViewMobileActivity.this, R.style.myDialogTheme,
							ViewUtil.inflate(WebViewMobileActivity.this, null,
									R.layout.commen_load_layout), new int[0]);
					loadDialog.show();
					// The loading dialog's text view is made visible with the login message.
					TextView tv = (TextView) loadDialog.findViewById(R.id.loading_info);
					tv.setText("正在登录...");
					tv.setVisibility(View.VISIBLE);
					final AccountManager accountManager = ManagerFactory
							.managerFactory().accountManager();
					// On account login success a chat login follows with the user id; both its
					// success and error paths open MainActivity and finish, so chat failure never
					// blocks entry.
					accountManager.performLogin(loginName, loginPassword, devicetoken,
							isMD5, new AccountManager.AccountManagerCallback() {

								@Override
								public void onLoginSucceed() {
									EMChatManager.getInstance().login(
											accountManager.getUserId() + "",
											"syrarel", new EMCallBack() {

												@Override
												public void onSuccess() {
													Intent intent = new Intent(
															WebViewMobileActivity.this,
															MainActivity.class);
													startActivity(intent);
													finish();
												}

												@Override
												public void onProgress(int arg0,
														String arg1) {
												}

												@Override
												public void onError(int arg0,
														String arg1) {
													Intent intent = new Intent(
															WebViewMobileActivity.this,
															MainActivity.class);
													startActivity(intent);
													finish();
												}
											});

								}

								@Override
								public void onLoginFail(String error) {
									// A null error is replaced by the no-connection message; the
									// loading dialog closes only when OK is tapped.
									if (error == null) {
										error = WebViewMobileActivity.this
												.getResources()
												.getString(
														R.string.login_error_message_no_connection);
									}
									android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
											WebViewMobileActivity.this);
									builder.setMessage(error);
									builder.setTitle(R.string.login_error_title);
									builder.setPositiveButton(
											R.string.dialog_ok,
											new android.content.DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													loadDialog.dismiss();
												}
											});
									builder.create().show();
								}

								@Override
								public void onTagsSuccessed(Set<String> mTags) {

								}

								@Override
								public void onTagsFail(String error) {

								}
							});
				}
			}
		});
	}

	@JavascriptInterface
	public void onEditorPersonalOK(String school, String stuNO, String name) {
		// Stores school, student number and name in private preferences; commit writes
		// synchronously before the activity finishes.
		SharedPreferences preferences = getSharedPreferences(
				"BankAppSharedPreference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("BankAppSharedPreferenceKeyStuNumber", stuNO);
		editor.putString("BankAppSharedPreferenceKeySchool", school);
		editor.putString("BankAppSharedPreferenceKeyAccountUserName", name);
		editor.commit();
		finish();
	}

	@JavascriptInterface
	public boolean checkLogin() {
		// True only when an account exists and its token passes StringUtil.valid.
		return mAccount != null && StringUtil.valid(mAccount.getToken());
	}

	@JavascriptInterface
	public void onActivateCourseOK() {
		// Tells receivers of "course_changed_action" about the activated course, then closes.
		sendBroadcast(new Intent("course_changed_action"));
		finish();
	}

	// ---------------------------------- 进度条-----------------------

	private void showProgressView(boolean animated) {
		// Animated showing starts a fade-in only from INVISIBLE; the listener sets visibility when
		// the fade starts.
		if (animated) {
			mMainProgressBarLayout.clearAnimation();
			if (mMainProgressBarLayout.getVisibility() == View.INVISIBLE) {
				Animation animation = AnimationUtils.loadAnimation(this,
						android.R.anim.fade_in);
				animation
						.setAnimationListener(new ProgressViewAnimationListener(
								true));
				mMainProgressBarLayout.startAnimation(animation);
			}
		} else {
			if (mMainProgressBarLayout.getVisibility() == View.INVISIBLE) {
				mMainProgressBarLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Animated hiding fades out only from VISIBLE; the layout stays visible until the listener's
	 * onAnimationEnd hides it.
	 */
	private void hideProgressView(boolean animated) {
		if (animated) {
			mMainProgressBarLayout.clearAnimation();
			if (mMainProgressBarLayout.getVisibility() == View.VISIBLE) {
				Animation animation = AnimationUtils.loadAnimation(this,
						android.R.anim.fade_out);
				animation
						.setAnimationListener(new ProgressViewAnimationListener(
								false));
				mMainProgressBarLayout.startAnimation(animation);
			}
		} else {
			if (mMainProgressBarLayout.getVisibility() == View.VISIBLE) {
				mMainProgressBarLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Sets visibility at the moment that keeps each fade on screen: at the start when showing, at
	 * the end when hiding.
	 */
	private class ProgressViewAnimationListener implements
			Animation.AnimationListener {

		/**
		 * True for a fade-in, false for a fade-out.
		 */
		boolean mIsShow;

		ProgressViewAnimationListener(boolean show) {
			mIsShow = show;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (!mIsShow) {
				mMainProgressBar.setVisibility(View.INVISIBLE);
				mMainProgressBarLayout.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			if (mIsShow) {
				mMainProgressBar.setVisibility(View.VISIBLE);
				mMainProgressBarLayout.setVisibility(View.VISIBLE);
			}
		}
	}
}
