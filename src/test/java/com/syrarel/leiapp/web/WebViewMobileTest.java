/*
 * Tests WebViewMobileActivity, the app's plain WebView screen, and the object it registers with
 * its WebView under the name leiapp. Before each test, student1 logs in against a local backend.
 * Each test then opens the page from a menu, following the same path as the app, and calls methods
 * on the registered object. onBridgeThread makes those calls off the main thread, as the WebView's
 * JavaScript bridge does, and then idles the main looper so that whatever they posted runs before
 * the checks.
 */
package com.syrarel.leiapp.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import backend.BackendServer;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.SessionTest;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.classes.ClassesTest;
import com.syrarel.leiapp.activity.MainActivity;
import com.syrarel.leiapp.activity.SettingView1;
import com.syrarel.leiapp.activity.WebViewMobileActivity;
import com.syrarel.leiapp.classes.ClassMenuActivity;
import com.syrarel.leiapp.classes.ClassesActivity;
import com.syrarel.leiapp.manager.ManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The in-app web page and its JavaScript object "leiapp", called as the WebView's JavaScript bridge calls it. */
@RunWith(RobolectricTestRunner.class)
public class WebViewMobileTest {
	private BackendServer server;
	private MainActivity main;

	@Before
	public void start() {
		server = TestApp.startServer();
		main = Robolectric.buildActivity(MainActivity.class, TestApp.login(server, "student1", "pass1")).setup().get();
	}

	@After
	public void stop() {
		ClassesTest.end(server);
	}

	private static WebViewMobileActivity open(Intent intent) {
		return Robolectric.buildActivity(WebViewMobileActivity.class, intent).setup().get();
	}

	private static WebViewMobileActivity leiapp(WebViewMobileActivity page) {
		WebView view = page.findViewById(R.id.webview_common);
		// The object registered as leiapp is the activity itself, which is why the cast holds.
		return (WebViewMobileActivity) shadowOf(view).getJavascriptInterface("leiapp");
	}

	/** A call as the bridge makes it: on the bridge's own thread, then the main thread runs what it posted. */
	private static void onBridgeThread(Runnable call) throws InterruptedException {
		// The one-slot array lets the handler pass the thread's failure back. Without the handler,
		// an exception on that thread would not fail the test.
		Throwable[] failed = {null};
		Thread bridge = new Thread(call);
		bridge.setUncaughtExceptionHandler((thread, e) -> failed[0] = e);
		bridge.start();
		// The test joins before idling, so everything the call posts is already queued when the
		// main looper runs.
		bridge.join();
		if (failed[0] != null) {
			throw new AssertionError(failed[0]);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void joinClassPageShowsTheRefusal() throws InterruptedException {
		// Opens the classes screen, then its header menu, then the join-class entry, which starts
		// the web page.
		SessionTest.click(main, main.getString(R.string.main_menu_class));
		ClassesActivity classes = Robolectric.buildActivity(ClassesActivity.class, TestApp.nextStarted(ClassesActivity.class, 1000)).setup().get();
		classes.findViewById(R.id.header_right_button).performClick();
		ClassMenuActivity menu = Robolectric.buildActivity(ClassMenuActivity.class, TestApp.nextStarted(ClassMenuActivity.class, 1000)).setup().get();
		menu.findViewById(R.id.menu_joinclass).performClick();
		// the join itself: ClassesTest.joinClassFromWebPage
		WebViewMobileActivity page = open(TestApp.nextStarted(WebViewMobileActivity.class, 1000));
		// A failed join arrives as JSON with flag 0 and an error message. The message is shown in
		// a dialog, and the page stays open until the dialog's positive button finishes it.
		onBridgeThread(() -> leiapp(page).joinClass("{\"flag\":\"0\",\"err_msg\":\"班级不存在\"}"));
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("班级不存在", shadowOf(refusal).getMessage().toString());
		assertFalse(page.isFinishing());
		refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.isFinishing());
	}

	@Test
	public void aPageLogsInAnotherUserOrShowsTheServersError() throws InterruptedException {
		main.findViewById(R.id.header_right_button).performClick();
		WebViewMobileActivity page = open(TestApp.nextStarted(WebViewMobileActivity.class, 1000));
		onBridgeThread(() -> leiapp(page).login("student2", "wrong", "0"));
		// The login goes to the server, so the test waits up to 10 s for the dialog carrying the
		// server's message.
		TestApp.waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		assertEquals("用户名或密码错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Correct credentials switch the session to student2 (user id 2), start the main screen,
		// and finish the page.
		onBridgeThread(() -> leiapp(page).login("student2", "pass2", "0"));
		TestApp.nextStarted(MainActivity.class, 10000);
		assertEquals(2, ManagerFactory.managerFactory().accountManager().getUserId());
		assertTrue(page.isFinishing());
	}

	@Test
	public void helpPageSavesTheEditedProfileAndGoesBack() throws InterruptedException {
		SessionTest.click(main, main.getString(R.string.main_menu_setting));
		Robolectric.buildActivity(SettingView1.class, TestApp.nextStarted(SettingView1.class, 1000)).setup().get().faq(null);
		// The help intent is kept so that three separate pages can be opened from it.
		Intent help = TestApp.nextStarted(WebViewMobileActivity.class, 1000);
		WebViewMobileActivity page = open(help);
		// a link of the help site opens in the page, one of another site in the browser; no file page reads other sites
		WebView view = page.findViewById(R.id.webview_common);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://help.example/?page_id=1");
		assertEquals("http://help.example/?page_id=1", shadowOf(view).getLastLoadedUrl());
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://elsewhere.example/");
		assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());
		// network images, held while the page loads, show once it has loaded
		shadowOf(view).getWebViewClient().onPageFinished(view, "http://help.example/?page_id=1");
		assertFalse(view.getSettings().getBlockNetworkImage());
		// Called straight on the main thread. It stores the student number in shared preferences
		// and finishes the page.
		leiapp(page).onEditorPersonalOK("Demo School", "S001", "Student One");
		assertEquals("S001", page.getSharedPreferences("BankAppSharedPreference", Context.MODE_PRIVATE)
				.getString("BankAppSharedPreferenceKeyStuNumber", null));
		assertTrue(page.isFinishing());
		// Each back call gets a new page, since the earlier one is already finishing.
		WebViewMobileActivity back = open(help);
		onBridgeThread(() -> leiapp(back).goBack());
		assertTrue(back.isFinishing());
		WebViewMobileActivity client = open(help);
		onBridgeThread(() -> leiapp(client).goBackClient());
		// goBackClient starts no other screen.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
