package com.syrarel.leiapp.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import backend.BackendServer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.activity.CourseLearnActivity;
import com.syrarel.leiapp.activity.MainActivity;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.zxing.activity.MipcaActivityCapture;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The main menu's scan item: the camera's preview frames are decoded, and a course page code opens that page. */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
	private static final int W = 320, H = 240;

	private BackendServer server;
	private MainActivity main;

	@Before
	public void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory() + "/.lei", 100000, 100000, 100000);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		server = TestApp.startServer();
		Intent intent = TestApp.login(server, "student1", "pass1");
		// packages downloaded by earlier tests are removed (the app's data outlives a test)
		for (StoreCourse c : ManagerFactory.managerFactory().courseManager().getMyStoreCourses()) {
			if (c.getStatus() >= 3) ManagerFactory.managerFactory().courseManager().clearStoreCourse(c);
		}
		main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		TestApp.waitFor("the course list", () -> course101() != null, 5000);
	}

	@After
	public void stop() {
		ManagerFactory.managerFactory().performLogout();
		server.stop();
	}

	@Test
	public void courseCodeOpensItsPage() throws Exception {
		downloadCourse101();
		MipcaActivityCapture scanner = openScanner();
		// a frame without a code, then the code of lesson 2's second page (pageID 2002 in its content.xml)
		frame(scanner, new byte[W * H * 3 / 2]);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		frame(scanner, qr("http://example.org/course?courseID:101;pageID:2002"));
		Intent page = TestApp.nextStarted(CourseLearnActivity.class, 5000);
		assertEquals(course101().getIndex(), page.getIntExtra("GenericActivityCoursePositionInt", -1));
		assertEquals(1, page.getIntExtra("GenericActivityCourseLessonPositionInt", -1));
		assertEquals(1, page.getIntExtra("GenericActivityCourseLessonSectionPositionInt", -1));
		assertTrue(scanner.isFinishing());
	}

	@Test
	public void codesThatNameNoPageOpenNothing() throws Exception {
		// the course isn't downloaded: its page map is unknown
		MipcaActivityCapture scanner = openScanner();
		frame(scanner, qr("courseID:101;pageID:2002"));
		TestApp.waitFor("the receiver's answer", () -> "无法定位到课程页面，请联系客服！".equals(ShadowToast.getTextOfLatestToast()), 5000);
		// not a course code at all: the scanner stays and keeps reading frames
		scanner = openScanner();
		frame(scanner, qr("hello"));
		MipcaActivityCapture s = scanner;
		TestApp.waitFor("the scanner's answer", () -> "无法识别的二维码：hello".equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertTrue(!s.isFinishing() && camera(s) != null);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private StoreCourse course101() {
		for (StoreCourse c : ManagerFactory.managerFactory().courseManager().getMyStoreCourses()) {
			if (c.getId().equals("101")) return c;
		}
		return null;
	}

	/** The course row's download button (confirming the not-on-wifi question), until the package is unpacked. */
	private void downloadCourse101() {
		if (course101().getStatus() == 3) return;
		View row = find(main.findViewById(R.id.courses_listview), course101().getTitle());
		while (!(row.findViewById(R.id.course_download_button) instanceof Button)) row = (View) row.getParent();
		row.findViewById(R.id.course_download_button).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// out of the pool: the success handling (list refresh, broadcast) that follows status 3 is over
		TestApp.waitFor("the download", () -> course101().getStatus() == 3
				&& !ManagerFactory.managerFactory().packageManagerPool().hasPackageManager(course101()), 10000);
	}

	/** Taps the drawer's scan item; the scanner's preview surface comes up and the camera starts. */
	private MipcaActivityCapture openScanner() {
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		find(main.getWindow().getDecorView(), main.getString(R.string.main_menu_mipca)).performClick();
		Intent intent = TestApp.nextStarted(MipcaActivityCapture.class, 2000);
		MipcaActivityCapture scanner = Robolectric.buildActivity(MipcaActivityCapture.class, intent).setup().get();
		SurfaceView preview = scanner.findViewById(R.id.preview_view);
		for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(preview.getHolder());
		}
		Camera camera = camera(scanner);
		Camera.Parameters p = camera.getParameters();
		p.setPreviewSize(W, H);
		camera.setParameters(p);
		return scanner;
	}

	/** Hands the camera one preview frame (NV21) and lets the decode thread answer. */
	private static void frame(MipcaActivityCapture scanner, byte[] nv21) throws InterruptedException {
		shadowOf(camera(scanner)).invokePreviewCallback(nv21);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Camera camera(MipcaActivityCapture scanner) {
		try {
			Field f = MipcaActivityCapture.class.getDeclaredField("mCamera");
			f.setAccessible(true);
			return (Camera) f.get(scanner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The text as a QR code in the middle of a grey frame: luminance plane, then the chroma plane. */
	private static byte[] qr(String text) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		byte[] nv21 = new byte[W * H * 3 / 2];
		java.util.Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				int mx = x - (W - 200) / 2, my = y - (H - 200) / 2;
				boolean dark = mx >= 0 && my >= 0 && mx < 200 && my < 200 && m.get(mx, my);
				nv21[y * W + x] = (byte) (dark ? 0 : 255);
			}
		}
		return nv21;
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}
}
