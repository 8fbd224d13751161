/*
 * Logs in against a fresh BackendServer for each test. Correct credentials leave the account
 * manager holding the login name and a nonempty token. A wrong password shows the server's error
 * in a dialog, opens nothing and keeps the login screen. An empty name, then an empty password, is
 * caught by a toast before any request, so no dialog appears and no screen opens.
 */
package com.syrarel.leiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import backend.BackendServer;

import com.syrarel.leiapp.activity.LoginActivity;
import com.syrarel.leiapp.manager.ManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private BackendServer server;

	@Before
	public void start() {
		server = TestApp.startServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void rightPasswordOpensMain() {
		TestApp.login(server, "student1", "pass1");
		assertEquals("student1", ManagerFactory.managerFactory().accountManager().getLoginName());
		assertFalse(ManagerFactory.managerFactory().accountManager().getAccount().getToken().isEmpty());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		// typeLogin fills the form and submits without waiting for the reply. Because that reply
		// arrives later, the test polls for the dialog for up to 10000 ms.
		LoginActivity login = TestApp.typeLogin(server, "student1", "wrong");
		TestApp.waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("用户名或密码错误", shadowOf(dialog).getMessage().toString());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void anEmptyFieldIsRefusedBeforeAnyRequest() {
		LoginActivity login = TestApp.typeLogin(server, "", "pass1");
		// Checked right after submitting, with no wait, because the empty-field check never waits
		// for the server.
		assertEquals("请输入用户名！", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.login_name_text_edit)).setText("student1");
		((EditText) login.findViewById(R.id.login_password_text_edit)).setText("");
		login.findViewById(R.id.login_confirm_button).performClick();
		assertEquals("请输入密码！", ShadowToast.getTextOfLatestToast());
		// Running the main looper lets any queued reply surface first. With no dialog and no
		// launched screen afterward, no request was answered.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
