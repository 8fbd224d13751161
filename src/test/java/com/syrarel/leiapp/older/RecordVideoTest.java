/*
 * Drives the video homework screen along two paths: recording a clip with the shadow camera and
 * then taking it, or taking a file handed back as the result of the chooser screen. Each test
 * starts the backend and logs in by itself, builds a homework detail by hand, and presses the
 * detail screen's submit button. It then builds whichever activity that click started, because
 * Robolectric only records started intents and does not run them. The shared server field lets the
 * @After method end only a server that was really started.
 */
package com.syrarel.leiapp.older;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.hardware.Camera;
import android.view.View;
import android.widget.Button;

import backend.BackendServer;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.classes.ClassesTest;
import com.syrarel.leiapp.activity.ExDialog;
import com.syrarel.leiapp.activity.RecordVideoActivity;
import com.syrarel.leiapp.hw.model.Detail;
import com.syrarel.leiapp.hw.model.WorkDetail;
import com.syrarel.leiapp.hw.ui.WorkDetailActivity;

import java.io.File;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * The video homework screen, opened by the detail screen's submit button for a video homework; for a logged-in student,
 * recording a clip with the camera (Robolectric's shadow) and taking it. The homework list leaves upload homework out,
 * so the test hands the detail screen one as the list's row would.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordVideoTest {
	private BackendServer server;

	@Test
	public void recordStopAndUseTheClip() {
		server = TestApp.startServer();
		TestApp.login(server, "student1", "pass1");
		// Registers one back-facing camera under id 0 with the shadow, so that a camera lookup
		// during recording finds it.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		// A copy of the template detail, marked as an upload homework of file type video, with its
		// due date set one day ahead (86400000 ms is 24 hours).
		WorkDetail video = new WorkDetail(Detail.workDetail);
		video.setWorkTitle("Film your school");
		video.setWorkType("上传作业：");
		video.setFileType("video");
		video.setNewWork(video.new NewWork(new Date(), new Date(), new Date(System.currentTimeMillis() + 86400000L), "One minute."));
		WorkDetailActivity detail = Robolectric.buildActivity(WorkDetailActivity.class,
				new Intent().putExtra("detail", video)).setup().get();
		Button submit = (Button) detail.findViewById(R.id.button1);
		assertEquals("提交作业", submit.getText().toString());
		submit.performClick();
		// nextStarted waits up to 5000 ms for the intent that the submit click recorded, and the
		// recording screen is then built from that intent.
		RecordVideoActivity screen = Robolectric.buildActivity(RecordVideoActivity.class,
				TestApp.nextStarted(RecordVideoActivity.class, 5000)).setup().get();
		screen.findViewById(R.id.start_Record_Layout_0).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.start_Record_Layout_1).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.genericHeaderView1).getVisibility());

		// The same button toggles. The first click starts recording, so its label becomes 停止 and
		// the camera switch hides. The second click stops recording and reveals the upload layout.
		Button startStop = (Button) screen.findViewById(R.id.start_stop_button);
		startStop.performClick();
		assertEquals("停止", startStop.getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.bt_switch).getVisibility());
		startStop.performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.upload_record_layout).getVisibility());

		// Taking the clip goes back to the submission layout and shows the header again.
		screen.findViewById(R.id.upload_button).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.submited_file_layout).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.genericHeaderView1).getVisibility());
	}

	/** A clip chosen in the phone's file manager instead: the screen shows it, ready for its description. */
	@Test
	public void chooseAClipFromThePhone() throws Exception {
		server = TestApp.startServer();
		TestApp.login(server, "student1", "pass1");
		WorkDetail video = new WorkDetail(Detail.workDetail);
		video.setWorkType("上传作业：");
		video.setFileType("video");
		video.setNewWork(video.new NewWork(new Date(), new Date(), new Date(System.currentTimeMillis() + 86400000L), "One minute."));
		Robolectric.buildActivity(WorkDetailActivity.class, new Intent().putExtra("detail", video)).setup().get()
				.findViewById(R.id.button1).performClick();
		RecordVideoActivity screen = Robolectric.buildActivity(RecordVideoActivity.class,
				TestApp.nextStarted(RecordVideoActivity.class, 5000)).setup().get();
		screen.findViewById(R.id.fromPhoneLayout).performClick();
		File clip = File.createTempFile("school", ".mp4");
		// The from-phone click started ExDialog. receiveResult hands the screen RESULT_OK and the
		// URI of an empty temporary .mp4 file as the answer to that intent.
		shadowOf(screen).receiveResult(TestApp.nextStarted(ExDialog.class, 1000), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.submited_file_layout).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.videoViewLayout).getVisibility());
	}

	@After
	public void stop() {
		// ClassesTest.end is given the server to shut down. It is skipped when the test never got
		// as far as starting one.
		if (server != null) ClassesTest.end(server);
	}
}
