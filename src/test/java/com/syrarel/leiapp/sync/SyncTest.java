/*
 * Runs SyncService and LogService against the test backend and checks the records on both sides.
 * start logs student1 in, marks shared storage as mounted and makes the user's base folder before
 * anything touches the databases; stop logs out. run drives an IntentService directly, and
 * broadcast polls the app's recorded broadcasts to learn when the worker is done. studyPage books
 * a page the way the learning screen does, into both the study table and the sync table, and
 * serverPage reads the server's stored copy back over HTTP.
 */
package com.syrarel.leiapp.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import backend.BackendServer;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.course.bookmark.dao.BookmarkDao;
import com.syrarel.leiapp.course.note.dao.NoteDao;
import com.syrarel.leiapp.course.note.model.NoteModel;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.record.dao.StudyRecordDao;
import com.syrarel.leiapp.record.dao.SyncRecordDao;
import com.syrarel.leiapp.record.manager.StudyRecordManager;
import com.syrarel.leiapp.record.table.StudyRecord;
import com.syrarel.leiapp.service.LogService;
import com.syrarel.leiapp.service.SyncService;
import com.syrarel.leiapp.util.JNIUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Study records go up to the server and come back, as the sync service runs them; the log service's request. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private BackendServer server;
	private Application app;

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		// a device with its shared storage, where the app keeps its databases
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = TestApp.startServer();
		TestApp.login(server, "student1", "pass1");
		// what the main screen does first
		LEIApplication.getInstance().makeTskBaseDir("student1");
	}

	@After
	public void stop() {
		ManagerFactory.managerFactory().performLogout();
		server.stop();
	}

	/** Runs the started service on its worker thread, as the system does. */
	static void run(Class<? extends IntentService> service, Intent intent) {
		// Creates the service and delivers the intent as start id 1; the work runs on the
		// service's worker thread, so callers then wait with broadcast().
		Robolectric.buildService(service, intent).create().startCommand(0, 1);
	}

	/** The app's broadcast of that action, waiting for it. */
	static Intent broadcast(String action) {
		// A one-element array lets the polling lambda hand the match back to this method.
		Intent[] found = new Intent[1];
		TestApp.waitFor(action, () -> {
			// Every poll rescans all recorded broadcasts and keeps the last match, so a broadcast
			// of the same action sent earlier in the test also satisfies the wait.
			for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
				if (action.equals(i.getAction())) {
					found[0] = i;
				}
			}
			return found[0] != null;
		}, 10000);
		return found[0];
	}

	@Test
	public void loginIsLoggedByTheLogService() throws Exception {
		// Login queues LogService with the action "1", which the service must read as the
		// operation type.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LogService.class.getName(), started.getComponent().getClassName());
		assertEquals("1", started.getAction());
		run(LogService.class, started);
		// Starting the service only schedules the request, so the test polls until the server has
		// logged it.
		TestApp.waitFor("the log request", () -> !server.logs().isEmpty(), 10000);
		JSONObject log = new JSONObject(server.logs().get(0));
		assertEquals(1, log.getInt("operationType"));
		assertEquals(1, log.getInt("userID"));
		assertEquals("student1", log.getString("userName"));
		assertEquals(1, log.getInt("terminal"));
	}

	@Test
	public void recordsHeldByTheServerComeDownAtStart() throws Exception {
		// the main screen starts the service so at its start
		run(SyncService.class, new Intent(app, SyncService.class).setAction("get"));
		// The course-update broadcast is the sign that the download has been written locally.
		broadcast("com.syrarel.leiapp.action.mystorecourseupdate");

		// Page (0, 0, 0) of course 101 holds the server's stored time 95, completion 1 and score
		// 80.
		StudyRecord page = StudyRecordDao.getInstance(app).getStudyRecord(101, 0, 0, 0);
		assertEquals(95, page.getStudyTime());
		assertEquals(1, page.getComplete());
		assertEquals(80, page.getScore());
		assertEquals("Say hello first.", NoteDao.getInstance(app).findOne(101, 0, 0, 0).getNote());
		// The server's bookmark on lesson 1, section 1, page 0 must now exist in the local store.
		assertNotNull(BookmarkDao.getInstance(app).findOne(101, 1, 1, 0));
	}

	@Test
	public void studiedPageWithRecordingGoesUp() throws Exception {
		File voice = new File(app.getFilesDir(), "page3.mp3");
		byte[] audio = {1, 2, 3, 4, 5};
		Files.write(voice.toPath(), audio);
		// The record lists the file's local path with an empty mediaUrl; the sync is expected to
		// upload the file and fill in the key.
		studyPage(new JSONArray().put(new JSONObject().put("filepath", voice.getPath()).put("mediaUrl", "")).toString());

		// the main screen's sync button
		run(SyncService.class, new Intent(app, SyncService.class).putExtra("GET_RECORD_FROM_SERVER", true).setAction("sync"));
		// The default of false means that a missing extra also fails.
		assertTrue(broadcast("com.syrarel.leiapp.action.sync_course").getBooleanExtra("success", false));
		// the manifest's sync-result receiver passes it on to the course list
		broadcast("com.syrarel.leiapp.action.mystorecourseupdate");
		assertTrue("synced rows leave the sync table", SyncRecordDao.getInstance(app).findAll().isEmpty());

		JSONObject page = serverPage(101, 2, 3);
		assertEquals(40, page.getInt("studyTime"));
		assertEquals(1, page.getInt("complete"));
		// The server keeps the record URL-encoded, so it is decoded before being parsed as JSON.
		String key = new JSONArray(URLDecoder.decode(page.getString("record"), "UTF-8")).getJSONObject(0).getString("mediaUrl");
		assertTrue(key, key.endsWith("/page3.mp3"));
		// The key joined to the storage domain must serve the same five bytes that were written.
		try (InputStream in = new URL(JNIUtil.getQiNiuDomain() + key).openStream()) {
			assertArrayEquals("the recording is served where the app plays it from", audio, in.readAllBytes());
		}
	}

	@Test
	public void failedUploadKeepsRowsPending() throws Exception {
		studyPage(null);
		// With the server down, the upload must fail.
		server.stop();
		run(SyncService.class, new Intent(app, SyncService.class).setAction("sync"));
		// The default of true means that only an explicit false passes.
		assertFalse(broadcast("com.syrarel.leiapp.action.sync_course").getBooleanExtra("success", true));
		assertFalse(SyncRecordDao.getInstance(app).findAll().isEmpty());
	}

	@Test
	public void notesOfEveryStudiedCourseLeaveThePendingState() throws Exception {
		studyPage(null);
		// A second course, 102, is booked too, so the sync handles notes of more than one course.
		new StudyRecordManager(app).record(StudyRecordDao.getInstance(app).getStudyRecord(102, 1, 1, 0),
				SyncRecordDao.getInstance(app).newStudyRecord(102, 1, 1, 0));
		// One note per course, both on lesson 1, section 1, page 0.
		for (int course : new int[] {101, 102}) {
			NoteModel note = new NoteModel();
			note.setCourseId(course);
			note.setLessonId(1);
			note.setSectionId(1);
			note.setPageId(0);
			note.setNote("note " + course);
			NoteDao.getInstance(app).saveNoteModel(note);
		}
		run(SyncService.class, new Intent(app, SyncService.class).setAction("sync"));
		assertTrue(broadcast("com.syrarel.leiapp.action.sync_course").getBooleanExtra("success", false));
		// After a successful sync, no note of either course may be left in the pending list.
		assertTrue("a pending note goes up again on the next sync", NoteDao.getInstance(app).findSyncNoteAll().isEmpty());
	}

	/** Studies page 3 of lesson 2 of course 101 as the learning screen books it: the page's record and its sync row. */
	private void studyPage(String recording) throws Exception {
		// Both records get the same values, so the sync row carries exactly what the study table
		// holds.
		StudyRecord sync = SyncRecordDao.getInstance(app).newStudyRecord(101, 2, 2, 3);
		StudyRecord study = StudyRecordDao.getInstance(app).getStudyRecord(101, 2, 2, 3);
		for (StudyRecord r : new StudyRecord[] {sync, study}) {
			r.setStudyTime(40);
			r.setComplete(1);
			r.setScore(90);
			r.setRecord(recording);
		}
		// Writes the page record and its sync row together, the input that SyncService later
		// uploads.
		new StudyRecordManager(app).record(study, sync);
	}

	private JSONObject serverPage(int course, int lesson, int page) throws Exception {
		String body;
		// The timestamp is sent as the literal text "null" to ask for every record.
		try (InputStream in = new URL(server.url() + "/studyrecord/get?userID=1&timestamp=null").openStream()) {
			body = new String(in.readAllBytes(), "UTF-8");
		}
		JSONArray courses = new JSONArray(body);
		for (int i = 0; i < courses.length(); i++) {
			if (courses.getJSONObject(i).getInt("courseID") != course) continue;
			JSONArray lessons = courses.getJSONObject(i).getJSONArray("lessons");
			for (int j = 0; j < lessons.length(); j++) {
				if (lessons.getJSONObject(j).getInt("lessonID") != lesson) continue;
				// Only the first section of each lesson is searched for the page.
				JSONArray pages = lessons.getJSONObject(j).getJSONArray("sections").getJSONObject(0).getJSONArray("pages");
				for (int k = 0; k < pages.length(); k++) {
					if (pages.getJSONObject(k).getInt("pageID") == page) return pages.getJSONObject(k);
				}
			}
		}
		// Lists the whole server reply so a failure shows what the server held.
		throw new AssertionError("no page on the server: " + body);
	}
}
