/*
 * Builds MainActivity after a student1 login and checks what the main screen shows and launches.
 * Each test starts its own BackendServer, in one case with the release record changed in the seed,
 * and stop() shuts it. opens() clicks a drawer row by its text and returns the next intent for the
 * expected screen, so the rows are checked one click at a time. The update test serves the package
 * from a second server. It follows the package through the notice, the download dialog and the
 * installer intent, and ends by comparing the bytes read through the content URI with the
 * downloaded file.
 */
package com.syrarel.leiapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.google.gson.JsonObject;
import com.syrarel.cordova.WebActivity;
import com.syrarel.leiapp.activity.MainActivity;
import com.syrarel.leiapp.activity.SettingView1;
import com.syrarel.leiapp.activity.WebViewMobileActivity;
import com.syrarel.leiapp.application.AppsActivity;
import com.syrarel.leiapp.classes.ClassesActivity;
import com.syrarel.leiapp.message.activity.MessageActivity;
import com.syrarel.leiapp.message.activity.PersonInfoActivity;
import com.syrarel.leiapp.message.utils.CommonUtils;
import com.syrarel.leiapp.util.WebURLConstans;
import com.syrarel.zxing.activity.MipcaActivityCapture;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen after login: header, drawer menu rows, course tabs, and the update check. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private BackendServer server;

	@After
	public void stop() {
		server.stop();
	}

	private MainActivity open() {
		return Robolectric.buildActivity(MainActivity.class, TestApp.login(server, "student1", "pass1")).setup().get();
	}

	private static Intent opens(MainActivity main, String row, Class<? extends android.app.Activity> screen) {
		SessionTest.click(main, row);
		return TestApp.nextStarted(screen, 1000);
	}

	@Test
	public void headerTabsAndDrawerRowsOpenTheirScreens() {
		server = TestApp.startServer();
		MainActivity main = open();
		assertEquals("Student One", ((TextView) main.findViewById(R.id.username_textview)).getText().toString());
		assertEquals("Demo School", ((TextView) main.findViewById(R.id.orgname_textview)).getText().toString());

		ListView courses = (ListView) main.findViewById(R.id.courses_listview);
		// Header views count toward getCount(), so they are subtracted and only course rows
		// remain: three on the first tab.
		int header = courses.getHeaderViewsCount();
		assertEquals(3, courses.getCount() - header);
		main.findViewById(R.id.tab3).performClick();
		// Switching tabs refreshes the list later, so the counts are polled: one row on tab3 and
		// three again on tab1.
		TestApp.waitFor("the expired tab", () -> courses.getCount() - header == 1, 1000);
		assertTrue(main.findViewById(R.id.tab3).isSelected());
		main.findViewById(R.id.tab1).performClick();
		TestApp.waitFor("the all tab", () -> courses.getCount() - header == 3, 1000);

		main.findViewById(R.id.header_imageview).performClick();
		// The header image opens the profile with the extra who set to me. The right header button
		// opens a web page whose url contains activeCard.jsp.
		assertEquals("me", TestApp.nextStarted(PersonInfoActivity.class, 1000).getStringExtra("who"));
		main.findViewById(R.id.header_right_button).performClick();
		assertTrue(TestApp.nextStarted(WebViewMobileActivity.class, 1000).getStringExtra("url").contains("activeCard.jsp"));
		main.findViewById(R.id.header_left_button).performClick();

		opens(main, main.getString(R.string.main_menu_class), ClassesActivity.class);
		// The homework and exam rows both open WebActivity, with pages under BACKEND_SERVICE_HOST
		// passed in the weburl extra.
		String web = WebURLConstans.BACKEND_SERVICE_HOST + "/static/view/pagestu/";
		assertEquals(web + "homework.html", opens(main, main.getString(R.string.main_menu_work), WebActivity.class).getStringExtra("weburl"));
		assertEquals(web + "exam.html", opens(main, main.getString(R.string.main_menu_exam), WebActivity.class).getStringExtra("weburl"));
		opens(main, main.getString(R.string.main_menu_question), AppsActivity.class);
		// After the question row is opened, the apps badge stays hidden.
		assertEquals(View.GONE, main.findViewById(R.id.apps_new_textview).getVisibility());
		opens(main, main.getString(R.string.main_menu_message), MessageActivity.class);
		opens(main, main.getString(R.string.main_menu_mipca), MipcaActivityCapture.class);
		opens(main, main.getString(R.string.main_menu_setting), SettingView1.class);
	}

	@Test
	public void aNewerVersionOnTheServerIsShownDownloadedAndInstalled() throws Exception {
		// A second server hosts the package. Its url() goes into the release record, so the
		// download reads course_101.zip from it.
		BackendServer files = BackendServer.start(0);
		server = TestApp.startServer(seed -> {
			JsonObject release = seed.getAsJsonObject("release");
			release.addProperty("versionCode", 2);
			release.addProperty("versionName", "2.0");
			release.addProperty("Description", "Faster course downloads");
			release.addProperty("url", files.url() + "/pkg/course_101.zip");
		});
		// Remembered before login, so that the wait passes only on a new dialog that is showing.
		Dialog before = CommonUtils.dialog;
		MainActivity main = open();
		TestApp.waitFor("the new-version notice", () -> CommonUtils.dialog != before && CommonUtils.dialog.isShowing(), 10000);
		assertEquals("有新版本", ((TextView) CommonUtils.dialog.findViewById(R.id.forward_name)).getText().toString());
		assertEquals("Faster course downloads", ((TextView) CommonUtils.dialog.findViewById(R.id.content)).getText().toString());
		CommonUtils.dialog.findViewById(R.id.forward_confirm).performClick();
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(update.isShowing());
		// The title is the new_version string, a space and the seeded versionName, giving
		// "<new_version> 2.0".
		assertEquals(main.getString(R.string.new_version) + " 2.0", shadowOf(update).getTitle().toString());

		// the download goes to the installer, which reads it through the app's provider
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A one-element array lets the polling lambda keep the intent it found.
		Intent[] install = {null};
		TestApp.waitFor("the installer", () -> (install[0] = shadowOf(main.getApplication()).getNextStartedActivity()) != null, 10000);
		files.stop();
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals("content", install[0].getData().getScheme());
		// The downloaded leiapp.apk, read directly, must equal the bytes served through the
		// content URI. This shows that the installer reads the same file through the app's
		// provider.
		File apk = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "leiapp.apk");
		try (InputStream in = main.getContentResolver().openInputStream(install[0].getData())) {
			assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
		}
	}
}
