/*
 * Drives the account and settings screens of a logged-in student through Robolectric, against a
 * BackendServer started for each test. start() mounts shared storage, starts the server and logs
 * in as student1 to build MainActivity. Each test then clicks through the screens, and open()
 * builds whichever activity the app launched next from its recorded intent, so the click that
 * launches a screen must come before the matching open(). Results are checked on toasts, dialogs
 * and the account held by ManagerFactory. Several tests log in again so that the values the server
 * stored are read back. stop() shuts the current server after each test.
 */
package com.syrarel.leiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import backend.BackendServer;
import backend.SmsGateway;

import com.syrarel.leiapp.activity.AboutActivity;
import com.syrarel.leiapp.activity.ChangePwdActivity;
import com.syrarel.leiapp.activity.DownloadsClearActivity;
import com.syrarel.leiapp.activity.FeedbackActivity;
import com.syrarel.leiapp.activity.HelpActivity;
import com.syrarel.leiapp.activity.MainActivity;
import com.syrarel.leiapp.activity.NotificationManagerActivity;
import com.syrarel.leiapp.activity.SettingNotifyActivity;
import com.syrarel.leiapp.activity.SettingView1;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.courses.CoursesListItemView;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.message.activity.PersonInfoActivity;
import com.syrarel.leiapp.message.activity.PersonInfoSetActivity;
import com.syrarel.leiapp.message.activity.PersonTelActivity;
import com.syrarel.leiapp.message.activity.PersonTelChangeActivity;
import com.syrarel.leiapp.message.utils.CommonUtils;
import com.syrarel.leiapp.util.NotificationSettings;
import com.syrarel.table.UserInfo;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The account and settings screens reached from the drawer: password, profile, phone, downloads, update check, about, switches. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * The server the current test talks to. updateCheckFromSettingsWithANewerVersion replaces it
	 * with a seeded one, which is why stop() reads this field and not a value saved at start.
	 */
	private BackendServer server;
	private MainActivity main;

	@Before
	public void start() {
		// Starts the server with its default seed; start(BackendServer) does the rest, so one test
		// can repeat that part with a server of its own.
		start(TestApp.startServer());
	}

	private void start(BackendServer s) {
		// the device: shared storage mounted, with room for packages
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers free space for the ".lei" folder under external storage, as block count, free
		// blocks and available blocks, so the app's space checks before a download find room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory() + "/.lei", 100000, 100000, 100000);
		server = s;
		// TestApp.login returns the intent that the login started for MainActivity, and setup()
		// takes that screen through create, start and resume.
		main = Robolectric.buildActivity(MainActivity.class, TestApp.login(server, "student1", "pass1")).setup().get();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** The screen the app started next, created as the app would. */
	static <T extends Activity> T open(Class<T> screen) {
		// The intent comes from TestApp.nextStarted with a 1000 ms limit, so a screen opened this
		// way must already have been launched. Building it from that intent lets the extras the
		// app passed reach its onCreate.
		return Robolectric.buildActivity(screen, TestApp.nextStarted(screen, 1000)).setup().get();
	}

	private SettingView1 settings() {
		// Opens settings by clicking the drawer row that shows its text, then builds the screen
		// that click launched.
		SessionTest.click(main, main.getString(R.string.main_menu_setting));
		return open(SettingView1.class);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void waitForToast(String text) {
		// Polls for up to 5000 ms because these toasts follow a server reply that arrives on
		// another thread. Only the latest toast is compared.
		TestApp.waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
	}

	private static UserInfo me() {
		// The user the account manager holds now. After a test calls TestApp.login again, this is
		// the record the server returned.
		return ManagerFactory.managerFactory().accountManager().getAccount().getUser();
	}

	@Test
	public void changePasswordThenLogInWithTheNewOne() {
		settings().findViewById(R.id.pwd_change).performClick();
		ChangePwdActivity pwd = open(ChangePwdActivity.class);
		type(pwd, R.id.oldpass, "wrong1");
		type(pwd, R.id.newpass, "newpass1");
		type(pwd, R.id.twopass, "newpass1");
		pwd.findViewById(R.id.confirm1).performClick();
		waitForToast("原密码输入有误！");
		type(pwd, R.id.oldpass, "pass1");
		pwd.findViewById(R.id.confirm1).performClick();
		TestApp.waitFor("the change", pwd::isFinishing, 5000);
		assertEquals("密码修改成功!", ShadowToast.getTextOfLatestToast());

		// The old password must now be refused with the server's error dialog, and the new
		// password must log in.
		TestApp.typeLogin(server, "student1", "pass1");
		TestApp.waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		assertEquals("用户名或密码错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		TestApp.login(server, "student1", "newpass1");
	}

	@Test
	public void editTheNameFromTheProfile() {
		// The header image opens the profile, and its name row opens the edit screen, whose field
		// starts out holding the current name.
		main.findViewById(R.id.header_imageview).performClick();
		PersonInfoActivity info = open(PersonInfoActivity.class);
		info.findViewById(R.id.linear_name).performClick();
		PersonInfoSetActivity set = open(PersonInfoSetActivity.class);
		assertEquals("Student One", ((EditText) set.findViewById(R.id.editText)).getText().toString());
		type(set, R.id.editText, "LiMing");
		set.findViewById(R.id.tv_confirm).performClick();
		TestApp.waitFor("the save", set::isFinishing, 5000);
		// Robolectric does not hand a finished activity's result back on its own. The test
		// delivers the edit screen's result code and intent to the profile by hand, and the
		// profile then shows the new name.
		shadowOf(info).receiveResult(set.getIntent(), shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
		assertEquals("LiMing", ((TextView) info.findViewById(R.id.tv_realname1)).getText().toString());
		// Logging in again reloads the user from the server, which shows that the name was stored
		// there and not only on screen.
		TestApp.login(server, "student1", "pass1");
		assertEquals("LiMing", me().getName());
	}

	@Test
	public void changeThePhoneWithTheSmsCode() throws Exception {
		main.findViewById(R.id.header_imageview).performClick();
		// Kept as a controller, not only the activity, because the test later delivers a new
		// intent to this same profile instance.
		ActivityController<PersonInfoActivity> info = Robolectric.buildActivity(PersonInfoActivity.class,
				TestApp.nextStarted(PersonInfoActivity.class, 1000)).setup();
		info.get().findViewById(R.id.linear_phone).performClick();
		PersonTelActivity tel = open(PersonTelActivity.class);
		assertEquals("13800000001", ((TextView) tel.findViewById(R.id.telText)).getText().toString());
		SessionTest.click(tel, "更换手机号");
		PersonTelChangeActivity change = open(PersonTelChangeActivity.class);
		// a number bound to another account is refused
		type(change, R.id.phone_num, "13800000002");
		change.findViewById(R.id.check_num_btn).performClick();
		waitForToast("手机号不可用!");

		// A free number makes the server send a code through SmsGateway, which the test reads back
		// once it appears.
		type(change, R.id.phone_num, "13900000009");
		change.findViewById(R.id.check_num_btn).performClick();
		TestApp.waitFor("the SMS", () -> SmsGateway.lastCode("13900000009") != null, 5000);
		String code = SmsGateway.lastCode("13900000009");
		// The wrong code is built so it differs from the real one. If the sent code is 000000 the
		// test types 000001; otherwise it types 000000. Either way the refusal toast is certain.
		type(change, R.id.check_num, code.equals("000000") ? "000001" : "000000");
		change.findViewById(R.id.changeTel).performClick();
		waitForToast("验证码错误");
		type(change, R.id.check_num, code);
		change.findViewById(R.id.changeTel).performClick();
		// Polled on the account the app holds, because the save completes after a server reply.
		TestApp.waitFor("the number", () -> "13900000009".equals(me().getTelphone()), 5000);
		// the "done" notice stays a second, then the profile opens again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// One second later the profile is launched again, with the extra changed set to true.
		Intent back = TestApp.nextStarted(PersonInfoActivity.class, 1000);
		assertTrue(back.getBooleanExtra("changed", false));
		// the open profile takes that intent (single task) and shows the new number
		ActivityInfo declared = main.getPackageManager().getActivityInfo(new ComponentName(main, PersonInfoActivity.class), 0);
		// Checks that the manifest declares singleTask, so handing the intent to the open profile
		// through newIntent matches what Android would do.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, declared.launchMode);
		info.newIntent(back);
		assertEquals("13900000009", ((TextView) info.get().findViewById(R.id.tv_phonenum1)).getText().toString());
		// A fresh login confirms that the server kept the new number.
		TestApp.login(server, "student1", "pass1");
		assertEquals("13900000009", me().getTelphone());
	}

	private void checkUpdate() {
		SettingView1 settings = settings();
		// The dialog already held before the click is remembered, so that only a different dialog
		// that is showing ends the wait.
		Object before = CommonUtils.dialog;
		settings.findViewById(R.id.checkupdate).performClick();
		TestApp.waitFor("the answer", () -> CommonUtils.dialog != before && CommonUtils.dialog.isShowing(), 5000);
	}

	@Test
	public void updateCheckFromSettingsWithNoNewerVersion() {
		// The default seed's release is not newer, so the dialog shows the no-update message.
		checkUpdate();
		assertEquals(main.getString(R.string.main_menu_option_upgrade_none_message),
				((TextView) CommonUtils.dialog.findViewById(R.id.forward_name)).getText().toString());
	}

	@Test
	public void updateCheckFromSettingsWithANewerVersion() throws Exception {
		server.stop();
		// The seed raises the release's versionCode to 2 and gives it a description. The update
		// dialog then shows the new-version title and that text.
		start(TestApp.startServer(seed -> {
			seed.getAsJsonObject("release").addProperty("versionCode", 2);
			seed.getAsJsonObject("release").addProperty("Description", "Faster course downloads");
		}));
		checkUpdate();
		assertEquals("有新版本", ((TextView) CommonUtils.dialog.findViewById(R.id.forward_name)).getText().toString());
		assertEquals("Faster course downloads", ((TextView) CommonUtils.dialog.findViewById(R.id.content)).getText().toString());
	}

	private static StoreCourse course(String id) {
		// Looks a store course up by id in the manager's list. get() throws if the id is absent.
		return ManagerFactory.managerFactory().courseManager().getMyStoreCourses().stream().filter(c -> c.getId().equals(id))
				.findFirst().get();
	}

	@Test
	public void clearADownloadedCourse() {
		// downloaded first, from its row of the course list
		View row = SessionTest.find(main.getWindow().getDecorView(), "Everyday English");
		while (!(row instanceof CoursesListItemView)) row = (View) row.getParent();
		// The download button asks for confirmation first, and the positive button of that dialog
		// starts the download.
		row.findViewById(R.id.course_download_button).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits up to 10000 ms for course 101 to reach the ready-for-learning status. Its extract
		// folder must then exist, and its path is kept so the test can check later that it was
		// deleted.
		TestApp.waitFor("the download", () -> course("101").getStatus() == StoreCourse.COURSE_STATUS_READY_FOR_LEARN, 10000);
		File extract = new File(course("101").getExtract());
		assertTrue(extract.isDirectory());

		settings().findViewById(R.id.clean_course).performClick();
		DownloadsClearActivity clear = open(DownloadsClearActivity.class);
		ListView list = (ListView) clear.findViewById(R.id.downloads_clear_listview);
		// Only course 101 has been downloaded, so the clear list holds exactly one row.
		assertEquals(1, list.getCount());
		// Makes the ListView create its row views, so getChildAt(0) returns a row whose clear
		// button can be clicked.
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.listview_clear_button).performClick();
		// Confirming in the CommonUtils dialog deletes the extract folder. The course returns to
		// the ready-for-download status and the empty layout is shown.
		CommonUtils.dialog.findViewById(R.id.forward_confirm).performClick();
		assertFalse(extract.exists());
		assertEquals(StoreCourse.COURSE_STATUS_READY_FOR_DOWNLOAD, course("101").getStatus());
		assertEquals(View.VISIBLE, clear.findViewById(R.id.downloads_clear_empty_layout).getVisibility());
	}

	@Test
	public void feedbackFromAbout() {
		settings().findViewById(R.id.about_us).performClick();
		AboutActivity about = open(AboutActivity.class);
		about.findViewById(R.id.feedback_textview).performClick();
		FeedbackActivity feedback = open(FeedbackActivity.class);
		// An empty submit is refused with a toast checked at once, with no wait, so the check
		// happens in the app. The filled form is then sent and the screen finishes.
		feedback.findViewById(R.id.feedback_submit_button).performClick();
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.feedback_detail_edittext, "Please add a night mode");
		feedback.findViewById(R.id.feedback_submit_button).performClick();
		TestApp.waitFor("the feedback sent", feedback::isFinishing, 5000);
		assertEquals("反馈已提交，谢谢！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fontSizeAndNotificationSwitches() {
		SettingView1 settings = settings();
		assertEquals("中", ((TextView) settings.findViewById(R.id.textsize)).getText().toString());
		settings.findViewById(R.id.font_size).performClick();
		AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the dialog's third item (index 2). idle() then runs the work posted by the
		// positive button before the shown size is checked.
		shadowOf(sizes).clickOnItem(2);
		sizes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("大", ((TextView) settings.findViewById(R.id.textsize)).getText().toString());

		settings.findViewById(R.id.message_remind).performClick();
		SettingNotifyActivity notify = open(SettingNotifyActivity.class);
		assertEquals(View.VISIBLE, notify.findViewById(R.id.rl_switch_sound).getVisibility());
		// Turning the main notification switch off hides the sound row. Reading with a default of
		// true means the assertion passes only if false was actually written.
		notify.findViewById(R.id.notification_toggleButton).performClick();
		assertEquals(View.GONE, notify.findViewById(R.id.rl_switch_sound).getVisibility());
		assertFalse(notify.getSharedPreferences(NotificationSettings.SHARED_NOTIFICATION_PREFERNECE_NAME, 0)
				.getBoolean("LEI_1_COURSE_NOTIFICATION", true));
	}

	/** Screens nothing in the app opens, started with the extras their code reads (none). */
	@Test
	public void helpPagesAndNotificationToggles() {
		// Built with no intent.
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		ImageView page = help.findViewById(R.id.help_imageView1);
		// The first help page must show the tutorial1 drawable.
		assertEquals(R.drawable.tutorial1, shadowOf(page.getDrawable()).getCreatedFromResId());

		// the class message switch is kept under the user's current class, fetched at the start
		TestApp.waitFor("the classes", () -> ManagerFactory.managerFactory().accountManager().getmClassID() != null, 5000);
		NotificationManagerActivity toggles = Robolectric.buildActivity(NotificationManagerActivity.class).setup().get();
		ToggleButton course = toggles.findViewById(R.id.togglebutton_newcourse);
		// The new-course toggle starts checked. One click each on it and on the class message
		// toggle must store false under both keys; the default of true shows that values were
		// written.
		assertTrue(course.isChecked());
		course.performClick();
		toggles.findViewById(R.id.togglebutton_class_message).performClick();
		assertFalse(help.getSharedPreferences("NOFITICATIONSHAREPREFERNCE", 0).getBoolean("LEI_1_COURSE_NOTIFICATION", true));
		assertFalse(help.getSharedPreferences("NOFITICATIONSHAREPREFERNCE", 0).getBoolean("LEI_1_CM_NOTIFICATION", true));
	}
}
