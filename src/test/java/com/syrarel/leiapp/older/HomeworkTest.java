/*
 * Drives the homework screens against a seeded backend. openList logs student1 into its classes
 * and waits for the three homework rows. Each test then clicks a row and builds the detail
 * activity from the intent that was started, before submitting or withdrawing. Rows and screens
 * are checked through the joined text of their TextViews, so the assertions match visible strings
 * rather than view ids. Submissions cover a picked file, a fresh recording, and the file that a
 * withdrawal leaves offered; the last is checked by reading the server's homework list as JSON.
 */
package com.syrarel.leiapp.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.activity.ExDialog;
import com.syrarel.leiapp.classes.ClassesTest;
import com.syrarel.leiapp.hw.ui.ClassDynamicView;
import com.syrarel.leiapp.hw.ui.HomeWorkActivity;
import com.syrarel.leiapp.hw.ui.SubmitWorkActivity;
import com.syrarel.leiapp.hw.ui.WorkDetailActivity;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.ApplicationUtil;
import com.syrarel.mp3decode.MP3Recorder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The older homework screens (nothing opens the list): a class's homework, one homework, submitting a file or a recording. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkTest {
	private BackendServer server;

	@Before
	public void start() {
		// A fresh backend for each test, so the submissions and withdrawals of one test don't
		// carry over into the seed state another expects.
		server = TestApp.startServer();
	}

	@After
	public void stop() {
		ClassesTest.end(server);
	}

	/** The list's homework rows, once the server's answer is in. */
	private static List<ClassDynamicView> rows(HomeWorkActivity screen) {
		ListView list = (ListView) screen.findViewById(R.id.homework_listview);
		List<ClassDynamicView> rows = new ArrayList<>();
		// Each adapter position is inflated with no recycled view; positions that give another
		// view type are skipped, so the list holds only ClassDynamicView rows.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (v instanceof ClassDynamicView) rows.add((ClassDynamicView) v);
		}
		return rows;
	}

	private static String texts(View v) {
		// A TextView adds its text and a "|" separator, and ViewGroups recurse in child order. A
		// label view followed by a value view therefore gives "朗读内容：|Hello, Ben!|", so a check can
		// pin two adjacent fields. Leaves of other types add nothing.
		if (v instanceof TextView) return ((TextView) v).getText() + "|";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	private static ClassDynamicView row(HomeWorkActivity screen, String title) {
		for (ClassDynamicView r : rows(screen))
			if (texts(r).contains(title)) return r;
		// With no match the test fails and reports the number of rows seen, which tells an empty
		// list from a missing title.
		throw new AssertionError("no row " + title + " in " + rows(screen).size());
	}

	/** student1's homework list for its class, once loaded (external storage mounted for the files). */
	private HomeWorkActivity openList() {
		// Set before the classes open, so the homework screens find external storage mounted when
		// they handle files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ClassesTest.openClasses(server, "student1", "pass1");
		HomeWorkActivity list = Robolectric.buildActivity(HomeWorkActivity.class).setup().get();
		// Polls for up to 10 s until exactly three rows render; each test relies on the seed
		// showing student1 three homework rows.
		TestApp.waitFor("the homework list", () -> rows(list).size() == 3, 10000);
		return list;
	}

	@Test
	public void listDetailSubmitAndWithdraw() throws Exception {
		HomeWorkActivity list = openList();
		// the upload homework is not shown; the reviewed one shows its grade, the submitted one its state
		assertTrue(texts(row(list, "Write about your family")), texts(row(list, "Write about your family")).contains("已批阅：通过"));
		assertTrue(texts(row(list, "Describe your school")).contains("已提交"));

		// Clicking a row only records a start of WorkDetailActivity; the test builds that screen
		// itself from the recorded intent.
		row(list, "Read the greeting dialogue").performClick();
		WorkDetailActivity detail = Robolectric.buildActivity(WorkDetailActivity.class,
				TestApp.nextStarted(WorkDetailActivity.class, 5000)).setup().get();
		// The separator pins the label and the reading text to adjacent TextViews.
		assertTrue(texts(detail.findViewById(R.id.work_item_root_layout)).contains("朗读内容：|Hello, Ben!"));
		TextView button = (TextView) detail.findViewById(R.id.button1);
		// The detail button's label tracks the homework's state: here it offers a submission.
		assertEquals("提交作业", button.getText().toString());
		button.performClick();

		SubmitWorkActivity submit = Robolectric.buildActivity(SubmitWorkActivity.class,
				TestApp.nextStarted(SubmitWorkActivity.class, 5000)).setup().get();
		// Choosing a file from the phone starts ExDialog; its result is supplied by hand below.
		submit.findViewById(R.id.fromPhoneLayout).performClick();
		Intent pick = TestApp.nextStarted(ExDialog.class, 5000);
		File mp3 = File.createTempFile("reading", ".mp3");
		// A few bytes are written to a temp file with an .mp3 name; the test then checks that its
		// name is listed and that the submission goes through.
		Files.write(mp3.toPath(), new byte[] {(byte) 0xFF, (byte) 0xFB, 0x10, 0x00, 1, 2, 3});
		// Delivers RESULT_OK with the path extra to the submit screen, as the picker would.
		shadowOf(submit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("path", mp3.getPath()));
		assertTrue(texts(submit.findViewById(R.id.uploaded_layout)).contains(mp3.getName()));
		((TextView) submit.findViewById(R.id.work_desc_edittext)).setText("my reading");
		// Submitting starts a new detail screen for the same homework, which the next step builds.
		submit.findViewById(R.id.button1).performClick();

		WorkDetailActivity done = Robolectric.buildActivity(WorkDetailActivity.class,
				TestApp.nextStarted(WorkDetailActivity.class, 10000)).setup().get();
		assertTrue(texts(done.findViewById(R.id.work_item_root_layout)).contains("作业说明：|my reading"));
		TextView back = (TextView) done.findViewById(R.id.button1);
		assertEquals("撤回作业", back.getText().toString());
		back.performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The withdrawal is done once the detail layout shows the withdrawn-state text, after the
		// confirmation dialog's positive button is clicked.
		TestApp.waitFor("the withdrawal", () -> texts(done.findViewById(R.id.work_item_root_layout)).contains("你撤回了已提交的作业"), 5000);

		// the server kept both: the list, told by the detail screen, reloads and shows the homework as withdrawn
		TestApp.waitFor("the homework list", () -> rows(list).size() == 3
				&& texts(row(list, "Read the greeting dialogue")).contains("你撤回了已提交的作业"), 10000);

		// submitting again (the header stops the withdrawn file's player first), this time a recording
		TextView again = (TextView) done.findViewById(R.id.button1);
		// After the withdrawal, the same button offers a submission again.
		assertEquals("提交作业", again.getText().toString());
		again.performClick();
		SubmitWorkActivity record = Robolectric.buildActivity(SubmitWorkActivity.class,
				TestApp.nextStarted(SubmitWorkActivity.class, 5000)).setup().get();
		record.findViewById(R.id.startRecordLayout).performClick();
		// Snapshot of the live threads before recording starts; any later thread running
		// MP3Recorder code is taken to be the recorder's.
		Set<Thread> earlier = Thread.getAllStackTraces().keySet();
		record.findViewById(R.id.keyboard_img).performClick();
		// The status label changes to the stop text once recording begins.
		assertEquals("停止录音", ((TextView) record.findViewById(R.id.textView_recordstatus)).getText().toString());
		File dir = new File(ApplicationUtil.getSpaceDirectory(record) + "/work_recorder/"
				+ ManagerFactory.managerFactory().accountManager().getUserId());
		// The recording goes under the app's space directory in work_recorder/<user id>; the wait
		// needs exactly one non-empty file there.
		TestApp.waitFor("the recording", () -> dir.listFiles() != null && dir.listFiles().length == 1
				&& dir.listFiles()[0].length() > 0, 5000);
		// The second click stops the recording, after which the record image view shows.
		record.findViewById(R.id.keyboard_img).performClick();
		assertEquals(View.VISIBLE, record.findViewById(R.id.record_imgview).getVisibility());
		// as a user would, uses the recording once the recorder has written its last frames
		TestApp.waitFor("the recorder's end", () -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> !earlier.contains(t.getKey())
				&& Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith(MP3Recorder.class.getName()))), 5000);
		// Uploading the recording lists it under the uploaded files.
		record.findViewById(R.id.uploadrecord_layout).performClick();
		// The directory holds only the recording, so its single file's name is the one to look
		// for.
		String name = dir.listFiles()[0].getName();
		assertTrue(texts(record.findViewById(R.id.uploaded_layout)).contains(name));
		record.findViewById(R.id.button1).performClick();
		WorkDetailActivity recorded = Robolectric.buildActivity(WorkDetailActivity.class,
				TestApp.nextStarted(WorkDetailActivity.class, 10000)).setup().get();
		// The new detail screen lists the recording's file name.
		assertTrue(texts(recorded.findViewById(R.id.work_item_root_layout)).contains(name));
	}

	@Test
	public void aWithdrawnSubmissionStillShowsItsFile() throws Exception {
		HomeWorkActivity list = openList();
		// Describe your school is seeded as already submitted, so the detail button withdraws it.
		row(list, "Describe your school").performClick();
		WorkDetailActivity detail = Robolectric.buildActivity(WorkDetailActivity.class,
				TestApp.nextStarted(WorkDetailActivity.class, 5000)).setup().get();
		detail.findViewById(R.id.button1).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Withdrawal is confirmed by the button returning to the submit label.
		TestApp.waitFor("the withdrawal", () -> "提交作业".equals(((TextView) detail.findViewById(R.id.button1)).getText().toString()), 5000);
		// Even after withdrawal, the detail still names the submission's school.mp3.
		assertTrue(texts(detail.findViewById(R.id.work_item_root_layout)).contains("school.mp3"));
	}

	@Test
	public void resubmittingTheOfferedFileSendsItsKey() throws Exception {
		HomeWorkActivity list = openList();
		row(list, "Describe your school").performClick();
		WorkDetailActivity detail = Robolectric.buildActivity(WorkDetailActivity.class,
				TestApp.nextStarted(WorkDetailActivity.class, 5000)).setup().get();
		TextView button = (TextView) detail.findViewById(R.id.button1);
		assertEquals("撤回作业", button.getText().toString());
		button.performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.waitFor("the withdrawal", () -> "提交作业".equals(((TextView) detail.findViewById(R.id.button1)).getText().toString()), 5000);
		// Submitting after the withdrawal opens SubmitWorkActivity with the withdrawn file already
		// offered.
		detail.findViewById(R.id.button1).performClick();

		// the withdrawn file is offered again and sent as it is, by its key on the file store
		SubmitWorkActivity submit = Robolectric.buildActivity(SubmitWorkActivity.class,
				TestApp.nextStarted(SubmitWorkActivity.class, 5000)).setup().get();
		assertTrue(texts(submit.findViewById(R.id.uploaded_layout)).contains("school.mp3"));
		submit.findViewById(R.id.button1).performClick();
		// The wait is only for the detail screen to be started; the check that follows reads the
		// server's data.
		TestApp.nextStarted(WorkDetailActivity.class, 10000);
		// Fetches /homework/list/1/1 straight from the backend over HTTP and parses it as a JSON
		// array.
		JsonArray works = JsonParser.parseString(new String(new URL(server.url() + "/homework/list/1/1").openStream().readAllBytes(),
				StandardCharsets.UTF_8)).getAsJsonArray();
		JsonArray evaluations = null;
		// Keeps the evaluation list of the entry whose activityHomework id is 3, the homework just
		// resubmitted.
		for (JsonElement w : works)
			if (w.getAsJsonObject().getAsJsonObject("activityHomework").get("id").getAsInt() == 3)
				evaluations = w.getAsJsonObject().getAsJsonArray("evaluationList");
		// Three evaluations: the new third one has status 2 and keeps the seed's file key,
		// 2/seed/school.mp3, so the offered file is sent by reference and not uploaded again.
		assertEquals(3, evaluations.size());
		assertEquals("2", evaluations.get(2).getAsJsonObject().get("status").getAsString());
		assertEquals("2/seed/school.mp3", evaluations.get(2).getAsJsonObject().get("filePath").getAsString());
	}
}
