/*
 * Tests the store's course detail screen and its buy button against the test backend. Before each
 * test the student logs in and the store subjects are fetched, so the detail screen built
 * afterwards can find a subject and a course by the positions in its intent. Either callback ends
 * that wait, so a failed fetch shows up only in the test's own assertions. The test follows the
 * buy click to the payment screen and its web view. It then fetches the course list again and
 * checks that course 102 still has an empty link.
 */
package com.syrarel.leiapp.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import backend.BackendServer;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.activity.PayActivity;
import com.syrarel.leiapp.activity.StoreCourseDetailActivity;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.CourseManager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.manager.StoreManager;
import com.syrarel.leiapp.model.StoreSubject;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store's course page (nothing in the app opens it: started as its code reads) and buying: the billing page leaves the order unpaid. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	private BackendServer server;

	@Before
	public void start() {
		server = TestApp.startServer();
		TestApp.login(server, "student1", "pass1");
		// A one-element array lets the anonymous callback set a flag that the waitFor lambda can
		// read, which a plain local boolean could not be.
		boolean[] done = new boolean[1];
		ManagerFactory.managerFactory().storeManager().requestStoreSubjects(new StoreManager.StoreManagerCallback() {
			@Override
			public void onStoreSubjectsRequestSucceed(ArrayList<StoreSubject> storeSubjects) {
				done[0] = true;
			}

			@Override
			public void onStoreSubjectsRequestFail(String message) {
				done[0] = true;
			}
		});
		TestApp.waitFor("the store's subjects", () -> done[0], 5000);
	}

	@After
	public void stop() {
		ManagerFactory.managerFactory().performLogout();
		server.stop();
	}

	@Test
	public void buyingOpensTheUnpaidPaymentPage() throws Exception {
		StoreCourseDetailActivity detail = open(1);
		assertEquals("English at Work", ((TextView) detail.findViewById(R.id.course_title_text_view)).getText().toString());
		// the store's cover (32 px high) takes the place of the outline
		ImageView cover = detail.findViewById(R.id.course_icon_imageview);
		// The cast assumes the image view holds a BitmapDrawable. Polling stops once its bitmap is
		// 32 px high.
		TestApp.waitFor("the cover", () -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight() == 32, 5000);
		detail.findViewById(R.id.course_buy_button).performClick();
		Intent pay = TestApp.nextStarted(PayActivity.class, 5000);
		// The payment address travels in this extra. The assertion uses the URL itself as its
		// message, so a failure prints it.
		String url = pay.getStringExtra("PayActivityUrlString");
		assertTrue(url, url.startsWith("https://"));
		// The page is built from the same intent to check that its web view loaded exactly that
		// URL.
		PayActivity page = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.course_pay_webview)).getLastLoadedUrl());
		// the order grants nothing: the app's course list, fetched again, has no package link for the course
		boolean[] done = new boolean[1];
		// A failed fetch throws with the server's message instead of setting done.
		ManagerFactory.managerFactory().courseManager().requestMyStoreCourses(new CourseManager.CourseManagerCallback() {
			@Override
			public void onCoursesRequestSucceed(ArrayList<StoreCourse> courses) {
				done[0] = true;
			}

			@Override
			public void onCoursesRequestFail(String err) {
				throw new AssertionError(err);
			}
		});
		TestApp.waitFor("the course list", () -> done[0], 5000);
		// link stays null if course 102 is missing from the list, and the assertEquals against the
		// empty string then fails on that.
		String link = null;
		for (StoreCourse c : ManagerFactory.managerFactory().courseManager().getMyStoreCourses()) {
			if (c.getId().equals("102")) link = c.getLink();
		}
		assertEquals("", link);
	}

	/**
	 * course is a position, not a course id. It goes under the lesson-section position key, with
	 * subject position 0. Clearing the started activities first means the test's nextStarted sees
	 * only intents started from this screen.
	 */
	private StoreCourseDetailActivity open(int course) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreCourseDetailActivity.class)
				.putExtra("GenericActivitySubjectPositionInt", 0).putExtra("GenericActivityCourseLessonSectionPositionInt", course);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return Robolectric.buildActivity(StoreCourseDetailActivity.class, intent).setup().get();
	}
}
