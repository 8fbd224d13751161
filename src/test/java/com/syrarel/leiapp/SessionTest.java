/*
 * Starts each test from a student1 session on MainActivity and checks what survives a restart and
 * each way of leaving. nextStart() simulates another launch: it marks the tutorial as seen,
 * rebuilds the managers and runs the splash, after which MainActivity (auto-login) or
 * LoginActivity must be launched. assertLoggedOut() checks that the login screen opens, the token
 * is cleared, the name is kept and chat is logged out. It then restarts and checks that the login
 * form is filled with that name and the server's host. click() and find() search the view tree for
 * a text and are shared with other tests.
 */
package com.syrarel.leiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import com.easemob.chat.ChatServer;
import com.easemob.chat.EMChat;
import com.syrarel.leiapp.activity.LoginActivity;
import com.syrarel.leiapp.activity.MainActivity;
import com.syrarel.leiapp.activity.SettingView1;
import com.syrarel.leiapp.activity.SplashActivity;
import com.syrarel.leiapp.manager.AccountManager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.message.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The session across starts: auto-login at the next start, and the three ways out (drawer, settings, kicked). */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	private BackendServer server;
	private MainActivity main;

	@Before
	public void start() {
		server = TestApp.startServer();
		main = Robolectric.buildActivity(MainActivity.class, TestApp.login(server, "student1", "pass1")).setup().get();
	}

	@After
	public void stop() {
		server.stop();
	}

	private static AccountManager account() {
		return ManagerFactory.managerFactory().accountManager();
	}

	/** The next start of the app: the tutorial was seen, managers are rebuilt from what the app stored. */
	private static void nextStart() {
		Application app = RuntimeEnvironment.getApplication();
		// Stores the start code and the tutorial-version entry, so the splash skips the tutorial
		// and goes straight to the login decision.
		app.getSharedPreferences("BankAppSharedPreference", 0).edit().putInt("startcode", SplashActivity.STARTCODE)
				.putString("BankAppSharedPreferenceKeyTurorialVersion2.0.3", "6").commit();
		ManagerFactory.managerFactory().updateApp();
		Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()))
				.setup().windowFocusChanged(true);
	}

	/** Clicks the drawer row (or button) that shows the text. */
	public static void click(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		while (!v.isClickable()) v = (View) v.getParent();
		v.performClick();
	}

	static View find(View v, String text) {
		// Depth-first in child order, returning the first match. contentEquals compares the
		// characters, so styled text matches too.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	private static void confirmDialog() {
		CommonUtils.dialog.findViewById(R.id.forward_confirm).performClick();
	}

	/** Logged out: the login screen opens, the token is gone; the next start asks to log in, name and host kept. */
	private void assertLoggedOut() {
		TestApp.nextStarted(LoginActivity.class, 10000);
		assertTrue(main.isFinishing());
		// Treats a null token and an empty one alike. String.valueOf turns null into "null", which
		// replace then removes, giving "".
		assertEquals("", String.valueOf(account().getToken()).replace("null", ""));
		assertEquals("student1", account().getLoginName());
		assertFalse(EMChat.getInstance().isLoggedIn());
		nextStart();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, TestApp.nextStarted(LoginActivity.class, 1000))
				.setup().get();
		assertEquals("student1", ((EditText) login.findViewById(R.id.login_name_text_edit)).getText().toString());
		// The host field must hold the server's url with a trailing slash.
		assertEquals(server.url() + "/", ((EditText) login.findViewById(R.id.host)).getText().toString());
	}

	@Test
	public void nextStartLogsInWithTheStoredAccount() {
		String token = account().getToken();
		nextStart();
		TestApp.nextStarted(MainActivity.class, 10000);
		// Auto-login gets a new token from the server, so the token differs from the one before,
		// and the user id is 1.
		assertNotEquals(token, account().getToken());
		assertEquals(1, account().getUserId());
	}

	@Test
	public void logoutFromTheDrawer() {
		click(main, main.getString(R.string.main_menu_logout));
		confirmDialog();
		assertLoggedOut();
	}

	@Test
	public void logoutFromSettings() {
		click(main, main.getString(R.string.main_menu_setting));
		Activity settings = Robolectric.buildActivity(SettingView1.class, TestApp.nextStarted(SettingView1.class, 1000))
				.setup().get();
		settings.findViewById(R.id.quit).performClick();
		confirmDialog();
		assertLoggedOut();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void loggedInElsewhereLogsOut() {
		// Waits for the chat login first, so the kick reaches a live chat session.
		TestApp.waitFor("the chat login", () -> EMChat.getInstance().isLoggedIn(), 5000);
		ChatServer.kick("1");
		assertLoggedOut();
		// The kicked session also leaves the server's toast as the latest one.
		assertEquals("帐号在其他地方登录", ShadowToast.getTextOfLatestToast());
	}
}
