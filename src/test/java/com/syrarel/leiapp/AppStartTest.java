package com.syrarel.leiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.syrarel.leiapp.activity.LoginActivity;
import com.syrarel.leiapp.activity.SplashActivity;
import com.syrarel.leiapp.activity.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app starts from its launcher: the tutorial on the first start, then the login screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void firstStartShowsTutorialThenLogin() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof LEIApplication);
		assertTrue(LEIApplication.DBVERSION > 0);
		assertNotNull(((LEIApplication) app).getDBVersionScriptsMap().get(LEIApplication.DBVERSION));

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
		// setup() alone does not move past the splash; the test fires the window focus change that
		// leads to the tutorial.
		splash.windowFocusChanged(true);
		Intent tutorial = shadowOf(app).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());

		ActivityController<TutorialActivity> tc = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup();
		tc.get().findViewById(R.id.button).performClick();
		assertTrue(tc.get().isFinishing());

		// Focus is lost and regained, as when the finished tutorial uncovers the splash. idle()
		// then runs the posted work that starts login.
		splash.windowFocusChanged(false).windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// A second intent would mean the splash started the tutorial again.
		assertNull("the tutorial shows once", shadowOf(app).getNextStartedActivity());

		LoginActivity la = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		assertNotNull(la.findViewById(R.id.login_name_text_edit));
		assertNotNull(la.findViewById(R.id.login_password_text_edit));
		assertTrue(((EditText) la.findViewById(R.id.host)).getText().toString().startsWith("http://"));
	}
}
