package com.syrarel.leiapp.older;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.View;
import android.widget.Button;

import backend.BackendServer;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.classes.ClassesTest;
import com.syrarel.leiapp.activity.RecordVideoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/** The video homework screen (nothing opens it): for a logged-in student, recording a clip with the camera (Robolectric's shadow) and taking it. */
@RunWith(RobolectricTestRunner.class)
public class RecordVideoTest {
	private BackendServer server;

	@Test
	public void recordStopAndUseTheClip() {
		server = TestApp.startServer();
		TestApp.login(server, "student1", "pass1");
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		RecordVideoActivity screen = Robolectric.buildActivity(RecordVideoActivity.class).setup().get();
		screen.findViewById(R.id.start_Record_Layout_0).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.start_Record_Layout_1).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.genericHeaderView1).getVisibility());

		Button startStop = (Button) screen.findViewById(R.id.start_stop_button);
		startStop.performClick();
		assertEquals("停止", startStop.getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.bt_switch).getVisibility());
		startStop.performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.upload_record_layout).getVisibility());

		screen.findViewById(R.id.upload_button).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.submited_file_layout).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.genericHeaderView1).getVisibility());
	}

	@After
	public void stop() {
		if (server != null) ClassesTest.end(server);
	}
}
