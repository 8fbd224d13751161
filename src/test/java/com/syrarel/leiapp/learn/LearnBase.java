package com.syrarel.leiapp.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.activity.CourseLearnActivity;
import com.syrarel.leiapp.course.activity.LessonActivitiesActivity;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.manager.PackageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Base of the course-learning tests: student1 logged in, course 101 downloaded the way its list row does it. */
@RunWith(RobolectricTestRunner.class)
public abstract class LearnBase {
	protected BackendServer server;
	protected int coursePosition = -1;

	/** The backend with its seed data (a subclass may change the seed). */
	protected BackendServer startServer() throws IOException {
		return TestApp.startServer();
	}

	@Before
	public void downloadCourse() throws IOException {
		// the device: shared storage mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = startServer();
		TestApp.login(server, "student1", "pass1");
		TestApp.waitFor("the course list", () -> course() != null, 10000);
		StoreCourse course = course();
		boolean[] finished = {false};
		new PackageManager(RuntimeEnvironment.getApplication()).requestPackage(course, new PackageManager.PackageManagerCallback() {
			public void onPackageRequestProcess(int value) {
			}

			public void onPackageRequestFinish() {
				finished[0] = true;
			}

			public void onPackageRequestFail(String message) {
				throw new AssertionError("download failed: " + message);
			}
		});
		// finished, not only status 3: the parse thread sets that before the list refresh and broadcast are posted
		TestApp.waitFor("the package", () -> finished[0], 20000);
		coursePosition = ManagerFactory.managerFactory().courseManager().getMyStoreCourses().indexOf(course());
	}

	@After
	public void logout() {
		ManagerFactory.managerFactory().performLogout();
		server.stop();
	}

	private static StoreCourse course() {
		List<StoreCourse> courses = ManagerFactory.managerFactory().courseManager().getMyStoreCourses();
		for (StoreCourse c : courses == null ? new ArrayList<StoreCourse>() : courses) {
			if (c.getId().equals("101")) {
				return c;
			}
		}
		return null;
	}

	/** The lesson's activities as LessonActivity opens them; a tap on the page's row opens the study screen. */
	protected ActivityController<CourseLearnActivity> learn;

	protected CourseLearnActivity open(int lesson, int page) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonActivitiesActivity.class)
				.putExtra("GenericActivityCoursePositionInt", coursePosition).putExtra("GenericActivityCourseLessonPositionInt", lesson);
		LessonActivitiesActivity activities = Robolectric.buildActivity(LessonActivitiesActivity.class, intent).setup().get();
		ListView list = (ListView) activities.findViewById(R.id.listview);
		TestApp.waitFor("the plan", () -> list.getCount() > page && !activities.isFinishing(), 5000);
		list.performItemClick(list.getChildAt(page), page, page);
		learn = Robolectric.buildActivity(CourseLearnActivity.class, TestApp.nextStarted(CourseLearnActivity.class, 2000)).setup();
		TestApp.waitFor("the page", () -> ((ViewGroup) learn.get().findViewById(R.id.course_learn_page_view)).getChildCount() > 0, 5000);
		return learn.get();
	}

	/** Starts the activity the app asked for, with its intent; the study screen goes to the background meanwhile. */
	protected <T extends Activity> T start(Class<T> type, long timeoutMs) {
		if (learn != null) {
			learn.pause();
		}
		return Robolectric.buildActivity(type, TestApp.nextStarted(type, timeoutMs)).setup().get();
	}

	/** Back from a sub-screen to the study screen. */
	protected void back(Activity sub) {
		sub.finish();
		learn.resume();
		idle();
	}

	protected static <T extends View> List<T> views(View root, Class<T> type, Predicate<T> which) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root) && which.test(type.cast(root))) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i), type, which));
			}
		}
		return found;
	}

	/** The only text view on screen whose text is the given one (ignoring spaces at the ends). */
	protected static TextView text(View root, String text) {
		List<TextView> found = views(root, TextView.class, v -> v.getText().toString().trim().equals(text));
		assertEquals("views reading \"" + text + "\"", 1, found.size());
		return found.get(0);
	}

	static void dump(View v) {
		dump(v, "");
	}

	static void dump(View v, String ind) {
		String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
		System.out.println(ind + v.getClass().getSimpleName() + (v.getVisibility() == 0 ? "" : " hidden") + (v.isClickable() ? " C" : "") + t);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}

	protected static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
