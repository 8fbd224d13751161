/*
 * Calls the Cordova web host's plugins the way a page's cordova.js would, against a local backend.
 * Most tests log in as student1, open the homework page from the main menu, and wrap it in
 * CordovaPage. Each plugin result is read either as an answer queued on the bridge or as the last
 * javascript: URL the plugin loaded into the page. A screen that a plugin starts for result is
 * built from the recorded intent by startedForResult, and answer then hands its result back and
 * idles the main looper so the plugin's callback runs. Files written to external storage give the
 * pickers something to list.
 */
package com.syrarel.leiapp.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import backend.BackendServer;

import com.syrarel.cordova.WebActivity;
import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.SessionTest;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.classes.ClassesTest;
import com.syrarel.leiapp.activity.ExDialog;
import com.syrarel.leiapp.activity.LoginActivity;
import com.syrarel.leiapp.activity.MainActivity;
import com.syrarel.leiapp.activity.VideoPlayActivity;
import com.syrarel.leiapp.hw.ui.SelectFileActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Cordova web host and each of its plugins, called as a page's cordova.js calls them. */
@RunWith(RobolectricTestRunner.class)
public class WebPluginTest {
	private BackendServer server;

	@Before
	public void start() {
		server = TestApp.startServer();
	}

	@After
	public void stop() {
		ClassesTest.end(server);
	}

	/** Logs in and opens the homework page from the main menu. */
	private WebActivity homework() {
		// Logs in, clicks the homework entry on the main menu by its label, and builds the
		// WebActivity that this click started.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, TestApp.login(server, "student1", "pass1")).setup().get();
		SessionTest.click(main, main.getString(R.string.main_menu_work));
		return Robolectric.buildActivity(WebActivity.class, TestApp.nextStarted(WebActivity.class, 1000)).setup().get();
	}

	/**
	 * Creates the folder if it is missing and writes the text as UTF-8, replacing any earlier file
	 * of that name.
	 */
	private static File file(File dir, String name, String text) throws IOException {
		dir.mkdirs();
		File f = new File(dir, name);
		Files.writeString(f.toPath(), text);
		return f;
	}

	/** The intent the plugin started for result (request code 10), the screen it opens, and its answer given back. */
	private static <T extends Activity> T startedForResult(WebActivity web, Class<T> screen) {
		// Waits until the screen has been started, then takes the record of that start from the
		// web activity's shadow and checks that the plugin asked with request code 10.
		TestApp.nextStarted(screen, 1000);
		ShadowActivity.IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
		assertEquals(10, started.requestCode);
		return Robolectric.buildActivity(screen, started.intent).setup().get();
	}

	private static void answer(WebActivity web, Activity screen) {
		// The screen must already have finished with a result. receiveResult matches the screen's
		// intent to the recorded start, and idling then runs whatever the plugin posted to the
		// page.
		assertTrue(screen.isFinishing());
		shadowOf(web).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void resetPasswordPageLogsInWithWhatItReturnsAndPagesReadTheAccount() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.host)).setText(server.url() + "/");
		SessionTest.click(login, "忘记密码？");
		TestApp.nextStarted(WebActivity.class, 1000);
		// The login screen opens the password reset page for result, with request code 10.
		ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(10, started.requestCode);
		WebActivity web = Robolectric.buildActivity(WebActivity.class, started.intent).setup().get();
		// The findpwd call hands back the account and password, which finishes the web screen with
		// result code 10.
		new CordovaPage(web).exec("UserListener", "findpwd", "[\"student1\",\"pass1\"]");
		assertTrue(web.isFinishing());
		assertEquals(10, shadowOf(web).getResultCode());
		// Delivering that result makes the login screen log in with those credentials and start
		// the main screen, which the test waits up to 10000 ms for.
		shadowOf(login).receiveResult(started.intent, 10, shadowOf(web).getResultIntent());
		TestApp.nextStarted(MainActivity.class, 10000);

		WebActivity page = homework();
		CordovaPage js = new CordovaPage(page);
		// getUser replies through the bridge queue with the logged-in account as JSON.
		js.exec("UserListener", "getUser", "[]");
		String answer = js.answers();
		assertTrue(answer, answer.contains("\"loginName\":\"student1\"") && answer.contains("\"userID\":1"));
	}

	@Test
	public void appListenerGoesBackToTheUrlThePageSetAndFinishes() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.register_button).performClick();
		WebActivity web = Robolectric.buildActivity(WebActivity.class, TestApp.nextStarted(WebActivity.class, 1000)).setup().get();
		CordovaPage page = new CordovaPage(web);
		// The title the WebView reports becomes the header's text.
		page.title("注册");
		assertEquals("注册", ((TextView) web.findViewById(R.id.header_title_textview)).getText().toString());
		String back = "http://apps.courseportal.example/static/view/accountstu/login.html";
		// backurl stores a URL. The header's back button then loads that URL into the page instead
		// of leaving it.
		page.exec("AppListener", "backurl", "[\"" + back + "\"]");
		web.findViewById(R.id.header_left_button).performClick();
		assertEquals(back, page.lastJs());
		page.exec("AppListener", "finish", "[]");
		assertTrue(web.isFinishing());
	}

	/** selectFile as the page calls it, the document tab's first file tapped in the picker, and confirmed. */
	private static SelectFileActivity pickTheFirstDocument(WebActivity web, CordovaPage page, String args) {
		// Waits until group 0 holds the single file written for the test, then expands it. Flat
		// position 1 is that group's first child, because position 0 is the group header. button1
		// confirms the pick.
		page.exec("UFilePlugin", "selectFile", args);
		SelectFileActivity picker = startedForResult(web, SelectFileActivity.class);
		ExpandableListView list = picker.findViewById(R.id.selectfile_expandableListView);
		TestApp.waitFor("the scan", () -> list.getExpandableListAdapter().getChildrenCount(0) == 1, 10000);
		list.expandGroup(0);
		list.performItemClick(null, 1, 0);
		picker.findViewById(R.id.button1).performClick();
		answer(web, picker);
		return picker;
	}

	@Test
	public void aSelectionOverThePagesLimitIsDropped() throws Exception {
		// The 1600 KiB file is over the page's limit, so the pick is dropped. A toast is shown,
		// and the page is told 0 files, 0B and an empty list.
		file(new File(Environment.getExternalStorageDirectory(), "Documents"), "big.doc", "x".repeat(1600 * 1024));
		WebActivity web = homework();
		CordovaPage page = new CordovaPage(web);
		pickTheFirstDocument(web, page, "[\"*.doc;*.docx;*.xls;*.xlsx;*.pptx;*.ppt;*.pdf;*.txt;\", 1]");
		assertEquals("文件大小超过限制", ShadowToast.getTextOfLatestToast());
		assertEquals("javascript:onSelectedFiles(0, \"0B\", \"[]\")", page.lastJs());
	}

	@Test
	public void pickerShowsTheTabsOfTheRequestedTypeAndTogglesThePick() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		file(new File(root, "Music"), "song.mp3", "a");
		file(new File(root, "Movies"), "clip.mp4", "v");
		file(new File(root, "Pictures"), "photo.png", "p");
		WebActivity web = homework();
		// Under an mp3/mov filter the picker hides tabs 1 and 4 and opens on tab 2. That tab's
		// scan lists two groups of one file each.
		new CordovaPage(web).exec("UFilePlugin", "selectFile", "[\"*.mp3;*.mov;\", 5]");
		SelectFileActivity picker = startedForResult(web, SelectFileActivity.class);
		assertEquals(View.GONE, picker.findViewById(R.id.tab1).getVisibility());
		assertEquals(View.GONE, picker.findViewById(R.id.tab4).getVisibility());
		assertTrue(picker.findViewById(R.id.tab2).isSelected());
		ExpandableListView media = picker.findViewById(R.id.selectfile_expandableListView);
		TestApp.waitFor("the media scan", () -> media.getExpandableListAdapter().getGroupCount() == 2
				&& media.getExpandableListAdapter().getChildrenCount(0) == 1 && media.getExpandableListAdapter().getChildrenCount(1) == 1, 10000);

		picker.findViewById(R.id.tab3).performClick();
		GridView pictures = picker.findViewById(R.id.selectfile_gridview);
		TestApp.waitFor("the picture scan", () -> pictures.getVisibility() == View.VISIBLE && pictures.getAdapter().getCount() == 1, 10000);
		assertFalse(picker.findViewById(R.id.tab2).isSelected());
		// Each tap on the same picture toggles it: picked shows the confirm button, unpicked hides
		// it. The third tap picks it again before confirming.
		pictures.performItemClick(null, 0, 0);
		assertEquals(View.VISIBLE, picker.findViewById(R.id.button1).getVisibility());
		pictures.performItemClick(null, 0, 0);
		assertEquals(View.GONE, picker.findViewById(R.id.button1).getVisibility());
		pictures.performItemClick(null, 0, 0);
		picker.findViewById(R.id.button1).performClick();
		// The result returns the picked absolute paths as a serializable set under the selectFiles
		// extra.
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(Collections.singleton(new File(root, "Pictures/photo.png").getAbsolutePath()),
				shadowOf(picker).getResultIntent().getSerializableExtra("selectFiles"));
	}

	@Test
	public void documentTabGroupsTextAndPptxAndAnOpenGroupOutlivesTheTabSwitch() throws Exception {
		File docs = new File(Environment.getExternalStorageDirectory(), "Documents");
		file(docs, "notes.txt", "n");
		file(docs, "talk.pptx", "p");
		WebActivity web = homework();
		new CordovaPage(web).exec("UFilePlugin", "selectFile", "[\"*\", 1]");
		SelectFileActivity picker = startedForResult(web, SelectFileActivity.class);
		ExpandableListView list = picker.findViewById(R.id.selectfile_expandableListView);
		// With the "*" filter, the txt and the pptx each land in their own group, 0 and 1.
		TestApp.waitFor("the scan", () -> list.getExpandableListAdapter().getChildrenCount(0) == 1
				&& list.getExpandableListAdapter().getChildrenCount(1) == 1, 10000);
		// Group 3, which holds neither file, is left open while the tab switches. The test passes
		// once the picture grid still shows.
		list.expandGroup(3);
		picker.findViewById(R.id.tab3).performClick();
		TestApp.waitFor("the picture scan", () -> picker.findViewById(R.id.selectfile_gridview).getVisibility() == View.VISIBLE, 10000);
	}

	@Test
	public void filePluginPicksUploadsAndDownloads() throws Exception {
		file(new File(Environment.getExternalStorageDirectory(), "Documents"), "report.doc", "my homework");
		WebActivity web = homework();
		CordovaPage page = new CordovaPage(web);
		// Uploading with nothing picked answers with an error message on the bridge queue.
		page.exec("UFilePlugin", "upload", "[]");
		assertTrue(page.answers().contains("未选择文件"));

		pickTheFirstDocument(web, page, "[\"*\", 1]");
		// report.doc holds the 11 bytes of "my homework", so the page is told 1 file of 11B.
		assertTrue(page.lastJs(), page.lastJs().startsWith("javascript:onSelectedFiles(1, \"11B\", ") && page.lastJs().contains("report.doc"));

		page.exec("UFilePlugin", "upload", "[]");
		TestApp.waitFor("the upload", () -> page.lastJs().startsWith("javascript:onUploadSuccessed("), 10000);
		// The greedy prefix runs to the last ', "', so the capture is the final quoted argument.
		// For example, onUploadSuccessed(x, "k/report.doc") gives k/report.doc.
		String key = page.lastJs().replaceAll(".*, \"(.*)\"\\)$", "$1");
		assertTrue(key, key.endsWith("/report.doc"));

		String remote = server.url() + "/files.com/" + key;
		// download answers at once with the target folder and later signals completion through a
		// javascript: call. The file arrives under the app's base dir plus /download, with the
		// content that was uploaded.
		page.exec("UFilePlugin", "download", "[\"" + remote + "\"]");
		String dir = LEIApplication.getInstance().getBaseDir() + "/download";
		assertTrue(page.answers().contains(dir));
		TestApp.waitFor("the download", () -> "javascript:onDownloadAllSuccessed()".equals(page.lastJs()), 10000);
		assertEquals("my homework", Files.readString(new File(dir, "report.doc").toPath(), StandardCharsets.UTF_8));
		// the download is recorded, so the page can ask where it went
		page.exec("UFilePlugin", "getDownloadFilePath", "[\"" + remote + "\"]");
		assertTrue(page.answers().contains(new File(dir, "report.doc").getAbsolutePath()));
	}

	/** Picks the first file of the Music folder through the homework page's file explorer. */
	private void pickSpokenFileInMusic(WebActivity web, CordovaPage page) {
		page.exec("HomeWorkListener", "selecteSpokenFile", "[]");
		ExDialog explorer = startedForResult(web, ExDialog.class);
		// Steps through the explorer's rows until it finds the Music folder, clicks it, and then
		// clicks position 1 of its listing to pick the file.
		int row = 0;
		while (!((File) explorer.getListAdapter().getItem(row)).getName().equals("Music")) row++;
		explorer.getListView().performItemClick(null, row, row);
		explorer.getListView().performItemClick(null, 1, 1);
		answer(web, explorer);
	}

	@Test
	public void spokenHomeworkPicksAndUploadsAnAudioFile() throws Exception {
		File mp3 = file(new File(Environment.getExternalStorageDirectory(), "Music"), "answer.mp3", "ID3 audio");
		WebActivity web = homework();
		CordovaPage page = new CordovaPage(web);
		pickSpokenFileInMusic(web, page);
		// The picked file reaches the page as a recordFile call with its absolute path.
		assertEquals("javascript:recordFile('" + mp3.getAbsolutePath() + "')", page.lastJs());

		page.exec("HomeWorkListener", "uploadSpokenFile", "[\"" + mp3.getAbsolutePath() + "\"]");
		TestApp.waitFor("the upload", () -> page.lastJs().startsWith("javascript:uploadedRecordFile("), 10000);
		// The uploaded file's key ends with the local file name.
		assertTrue(page.lastJs(), page.lastJs().endsWith("/answer.mp3')"));
	}

	@Test
	public void recordingAfterPickingAFileKeepsThePickedFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File mp3 = file(new File(Environment.getExternalStorageDirectory(), "Music"), "mine.mp3", "ID3 audio");
		WebActivity web = homework();
		CordovaPage page = new CordovaPage(web);
		pickSpokenFileInMusic(web, page);
		// Starting a recording after a pick must leave the picked mp3 in place.
		page.exec("HomeWorkListener", "startRecord", "[]");
		TestApp.waitFor("the recording", () -> "javascript:startRecord()".equals(page.lastJs()), 10000);
		assertTrue(mp3.exists());
		// the microphone goes quiet, which ends the recording
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				return 0;
			}
		});
		TestApp.waitFor("the recording's end", () -> "javascript:stopRecord()".equals(page.lastJs()), 10000);
	}

	@Test
	public void uploadProgressEndsAtAHundred() throws Exception {
		file(new File(Environment.getExternalStorageDirectory(), "Documents"), "essay.doc", "x".repeat(20000));
		WebActivity web = homework();
		CordovaPage page = new CordovaPage(web);
		pickTheFirstDocument(web, page, "[\"*\", 1]");
		page.exec("UFilePlugin", "upload", "[]");
		// the page's calls one at a time, up to the upload's end: the last overall progress the page got
		String progress = null;
		long end = System.currentTimeMillis() + 30000;
		while (!page.lastJs().startsWith("javascript:onUploadSuccessed(") && System.currentTimeMillis() < end) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
			else shadowOf(Looper.getMainLooper()).runOneTask();
			if (page.lastJs().startsWith("javascript:uploadProgress(")) progress = page.lastJs();
		}
		// The last progress call seen before success must report 100.
		assertEquals("javascript:uploadProgress(100)", progress);
	}

	@Test
	public void mediaPluginPlaysVideoAndTellsThePageWhenItEnds() {
		WebActivity web = homework();
		CordovaPage page = new CordovaPage(web);
		page.exec("UMediaPlugin", "playVideo", "[\"" + server.url() + "/files.com/2/1/lesson.mp4\"]");
		VideoPlayActivity video = startedForResult(web, VideoPlayActivity.class);
		// The player gets the URL unchanged, under the filePath extra.
		assertEquals(server.url() + "/files.com/2/1/lesson.mp4", video.getIntent().getStringExtra("filePath"));
		video.finish();
		// Once the finished player's result comes back, the plugin calls videoCompletion on the
		// page.
		answer(web, video);
		assertEquals("javascript:videoCompletion();", page.lastJs());
	}
}
