package com.syrarel.leiapp.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.SessionTest;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.activity.MainActivity;
import com.syrarel.leiapp.attendance.model.Attendance;
import com.syrarel.leiapp.attendance.ui.AttendanceActivity;
import com.syrarel.leiapp.attendance.ui.AttendanceHisActivity;
import com.syrarel.leiapp.attendance.ui.NewAttendanceActivity;
import com.syrarel.leiapp.classes.ClassesActivity;
import com.syrarel.leiapp.classes.ClassesTest;
import com.syrarel.leiapp.message.activity.ClassDetailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The roll-call notice, signing in where the teacher stands (class 1's roll call 3 is open), and the history. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {
	/**
	 * Started before each test and stopped after it; every login and screen in the test is pointed
	 * at its URL.
	 */
	private BackendServer server;

	@Before
	public void start() {
		server = TestApp.startServer();
	}

	@After
	public void stop() {
		ClassesTest.end(server);
	}

	/** The device's last known GPS fix, metresNorth of where the seeded roll calls' teacher stands. */
	static void standAt(double metresNorth) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled as well as given a fix, so a lookup through it is not met by
		// a disabled provider.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(116.404);
		// One degree of latitude is 111195 metres, so metresNorth becomes a latitude offset. For
		// example, standAt(30) adds 30 / 111195 ≈ 0.00027 degrees and keeps the longitude, which
		// puts the device 30 m due north.
		l.setLatitude(39.915 + metresNorth / 111195);
		// Stamped with the current time, so the fix is as new as the test run.
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** Waits for the sign-in result dialog and returns its message. */
	static Dialog result() {
		// The dialog must be showing and must carry result_msg. A dismissed dialog, or one without
		// that view, does not count, so the wait goes on until the sign-in answer itself appears.
		TestApp.waitFor("the sign-in result", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.result_msg) != null, 10000);
		return ShadowDialog.getLatestDialog();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** From the class hub's sign-in entry: the open roll call of the class. */
	static AttendanceActivity signInScreen(ClassDetailsActivity hub) {
		hub.findViewById(R.id.sign_in).performClick();
		Intent intent = TestApp.nextStarted(AttendanceActivity.class, 10000);
		// The hub marks its way in with enterWay 4; the notice path checks 2, so each entry point
		// is asserted on its own.
		assertEquals(4, intent.getIntExtra("enterWay", -1));
		// Robolectric only records started activities, so the screen is built here from the
		// captured intent.
		return Robolectric.buildActivity(AttendanceActivity.class, intent).setup().get();
	}

	@Test
	public void rollCallNoticeOpensSignIn() {
		// The main screen's intent is kept so the drawer can be opened from it later in this test.
		Intent login = TestApp.login(server, "student1", "pass1");
		standAt(10);
		// As the main screen opens it for the push of roll call 3.
		NewAttendanceActivity notice = Robolectric.buildActivity(NewAttendanceActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NewAttendanceActivity.class).putExtra("attendanceID", 3)).setup().get();
		TextView time = (TextView) notice.findViewById(R.id.time);
		// Accepts 07:ss or 08:ss, so the check passes whichever of the two minutes the countdown
		// shows once the roll call has loaded.
		TestApp.waitFor("the countdown", () -> time.getText().toString().matches("0[78]:\\d\\d"), 10000);
		assertEquals("Teacher Wang", ((TextView) notice.findViewById(R.id.username)).getText().toString());
		assertEquals("English Class A", ((TextView) notice.findViewById(R.id.classname)).getText().toString());

		notice.findViewById(R.id.imageView4).performClick();
		Intent intent = TestApp.nextStarted(AttendanceActivity.class, 5000);
		assertEquals(2, intent.getIntExtra("enterWay", -1));
		assertEquals(3, ((Attendance) intent.getParcelableExtra(AttendanceActivity.ATTENDANCE)).getId());
		// The notice closes itself once it has started the sign-in screen.
		assertTrue(notice.isFinishing());
		// Opened from the notice, the screen fetches the roll call again and signs in at once.
		Robolectric.buildActivity(AttendanceActivity.class, intent).setup();
		// There is no tap here: the screen built from the notice's intent signs in during setup,
		// and 10 m north is close enough to succeed.
		assertEquals("Bingo！签到成功！", text(result(), R.id.result_msg));

		// From the drawer (no roll call given) the notice finds none and closes.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, login).setup().get();
		SessionTest.click(main, "点名");
		NewAttendanceActivity none = Robolectric.buildActivity(NewAttendanceActivity.class,
				TestApp.nextStarted(NewAttendanceActivity.class, 5000)).setup().get();
		// Waits instead of asserting at once, because the notice closes only after its lookup
		// finds no roll call.
		TestApp.waitFor("the empty notice to close", none::isFinishing, 10000);
	}

	@Test
	public void signInNearThenHistory() {
		ClassesActivity classes = ClassesTest.openClasses(server, "student1", "pass1");
		// Stands 30 m north of the teacher, a distance the server accepts.
		standAt(30);
		AttendanceActivity screen = signInScreen(ClassesTest.openHub(classes, "English Class A"));
		assertEquals("English Class A", ((TextView) screen.findViewById(R.id.classname)).getText().toString());
		screen.findViewById(R.id.anim_rela).performClick();
		Dialog done = result();
		assertEquals("Bingo！签到成功！", text(done, R.id.result_msg));
		// After signing in, class A's row in the list loses its open-roll-call mark.
		assertEquals(View.GONE, ClassesTest.rows(classes).get(0).findViewById(R.id.attendance_unreadcount).getVisibility());

		done.findViewById(R.id.result_btn).performClick();
		AttendanceHisActivity his = Robolectric.buildActivity(AttendanceHisActivity.class,
				TestApp.nextStarted(AttendanceHisActivity.class, 5000)).setup().get();
		assertTrue(screen.isFinishing());
		ListView list = (ListView) his.findViewById(R.id.his_listview);
		// With today's sign-in added, class 1's history holds three entries; the header counts
		// show 3 in all and 2 attended.
		TestApp.waitFor("the history", () -> list.getAdapter().getCount() == 3, 10000);
		assertEquals("English Class A", ((TextView) his.findViewById(R.id.classname)).getText().toString());
		assertEquals("3", ((TextView) his.findViewById(R.id.total)).getText().toString());
		assertEquals("2", ((TextView) his.findViewById(R.id.count)).getText().toString());
		String[] states = new String[3];
		for (int i = 0; i < 3; i++) {
			// getView with a null convertView builds each row afresh, so the statuses are read
			// without the list laying out children.
			states[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.attendance_status)).getText().toString();
		}
		// Newest first: today's (signed now), then the absent one of 2024-01-15, then 2024-01-08.
		assertEquals("已到,未到,已到", String.join(",", states));
	}

	@Test
	public void signInTooFarThenCloser() {
		ClassesActivity classes = ClassesTest.openClasses(server, "student1", "pass1");
		// 500 m is refused here while 50 m succeeds below, so the server's limit lies between the
		// two.
		standAt(500);
		AttendanceActivity screen = signInScreen(ClassesTest.openHub(classes, "English Class A"));
		screen.findViewById(R.id.anim_rela).performClick();
		Dialog far = result();
		assertTrue(text(far, R.id.result_msg).startsWith("Sorry，你离老师太远了！"));
		// The refused dialog's button reads "try again" and only dismisses the dialog. The screen
		// stays open and the row's mark stays visible for another attempt.
		assertEquals("再试试", text(far, R.id.result_btn));
		far.findViewById(R.id.result_btn).performClick();
		assertFalse(far.isShowing());
		assertFalse(screen.isFinishing());
		assertEquals(View.VISIBLE, ClassesTest.rows(classes).get(0).findViewById(R.id.attendance_unreadcount).getVisibility());

		// Moving closer only replaces the last known fix; the same screen signs in on the next tap
		// without being rebuilt.
		standAt(50);
		screen.findViewById(R.id.anim_rela).performClick();
		assertEquals("Bingo！签到成功！", text(result(), R.id.result_msg));
	}

	@Test
	public void noOpenRollCallShowsHistory() {
		ClassesActivity classes = ClassesTest.openClasses(server, "student1", "pass1");
		// English Class 2023 has no open roll call, so the hub's sign-in entry goes straight to
		// the history and passes the class as a serializable extra.
		ClassDetailsActivity hub = ClassesTest.openHub(classes, "English Class 2023");
		hub.findViewById(R.id.sign_in).performClick();
		Intent intent = TestApp.nextStarted(AttendanceHisActivity.class, 10000);
		assertNotNull(intent.getSerializableExtra("class"));
		AttendanceHisActivity his = Robolectric.buildActivity(AttendanceHisActivity.class, intent).setup().get();
		// An empty history shows the no_his view once the fetch returns.
		TestApp.waitFor("the empty history", () -> his.findViewById(R.id.no_his).getVisibility() == View.VISIBLE, 10000);
		assertEquals("English Class 2023", ((TextView) his.findViewById(R.id.classname)).getText().toString());
	}
}
