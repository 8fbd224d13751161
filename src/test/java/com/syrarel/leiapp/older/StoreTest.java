package com.syrarel.leiapp.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import backend.BackendServer;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.activity.PayActivity;
import com.syrarel.leiapp.activity.StoreCourseDetailActivity;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.manager.StoreManager;
import com.syrarel.leiapp.model.StoreSubject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store's course page (nothing in the app opens it: started as its code reads) and buying: the billing page stays unpaid. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	private BackendServer server;

	@Before
	public void start() {
		server = TestApp.startServer();
		TestApp.login(server, "student1", "pass1");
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
		detail.findViewById(R.id.course_buy_button).performClick();
		Intent pay = TestApp.nextStarted(PayActivity.class, 5000);
		String url = pay.getStringExtra("PayActivityUrlString");
		assertTrue(url, url.startsWith("https://"));
		PayActivity page = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.course_pay_webview)).getLastLoadedUrl());
		// the billing stand-in's page (this stand-in serves it on plain http) leaves the order unpaid
		try (InputStream in = new URL(url.replaceFirst("^https:", "http:")).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("未支付"));
		}
		// and the course stays not bought: no package link in the user's list
		try (InputStream in = new URL(server.url() + "/course/mycourses/1").openStream()) {
			for (JsonElement c : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray()) {
				if (c.getAsJsonObject().get("id").getAsInt() == 102) assertEquals("", c.getAsJsonObject().get("link").getAsString());
			}
		}
	}

	@Test
	public void aBoughtCourseIsNotOrderedAgain() {
		StoreCourseDetailActivity detail = open(0);
		// the store's cover (32 px high) takes the place of the outline
		ImageView cover = detail.findViewById(R.id.course_icon_imageview);
		TestApp.waitFor("the cover", () -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight() == 32, 5000);
		detail.findViewById(R.id.course_buy_button).performClick();
		long t0 = System.currentTimeMillis();
		TestApp.waitFor("the order's answer", () -> System.currentTimeMillis() > t0 + 1000, 2000);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private StoreCourseDetailActivity open(int course) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreCourseDetailActivity.class)
				.putExtra("GenericActivitySubjectPositionInt", 0).putExtra("GenericActivityCourseLessonSectionPositionInt", course);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return Robolectric.buildActivity(StoreCourseDetailActivity.class, intent).setup().get();
	}
}
