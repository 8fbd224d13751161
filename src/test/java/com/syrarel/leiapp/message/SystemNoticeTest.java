package com.syrarel.leiapp.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import cn.jpush.android.api.JPushInterface;

import com.easemob.chat.EMConversation;
import com.syrarel.cordova.WebActivity;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.activity.MainActivity;
import com.syrarel.leiapp.attendance.ui.AttendanceActivity;
import com.syrarel.leiapp.attendance.ui.AttendanceHisActivity;
import com.syrarel.leiapp.classes.ClassesActivity;
import com.syrarel.leiapp.classtest.activity.ClassTestActivity;
import com.syrarel.leiapp.group.ui.GroupInfoActivity;
import com.syrarel.leiapp.message.activity.MessageActivity;
import com.syrarel.leiapp.message.activity.SystemMessageActivity;
import com.syrarel.leiapp.util.WebURLConstans;
import com.syrarel.leiapp.vote.activity.VoteActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Notices arrive as push messages, are listed under the notice conversations and open the screen of their type. */
@RunWith(RobolectricTestRunner.class)
public class SystemNoticeTest {
	private BackendServer server;

	@Before
	public void start() {
		server = TestApp.startServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** A push message as the push SDK broadcasts it; its time orders the notices (newest first). */
	private static void push(int type, int operation, int id, String title, long time) throws JSONException {
		JSONObject extra = new JSONObject().put("content", "notice " + title).put("title", title).put("id", id).put("time", time)
				.put("type", type).put("operation", operation).put("classId", 1);
		if (type == 10000) {
			extra.put("openUrl", "http://127.0.0.1/notice.html");
		}
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
				.putExtra(JPushInterface.EXTRA_EXTRA, extra.toString()));
	}

	/** Opens the row of the given notice conversation in the conversation list. */
	private static SystemMessageActivity openNotices(MessageActivity messages, String user) {
		ListView list = messages.findViewById(R.id.lv_message);
		TestApp.waitFor("the row of " + user, () -> {
			for (int i = 1; i < list.getAdapter().getCount(); i++) {
				if (user.equals(((EMConversation) list.getAdapter().getItem(i)).getUserName())) {
					list.performItemClick(list.getChildAt(i), i, i);
					return true;
				}
			}
			return false;
		}, 3000);
		Intent intent = TestApp.nextStarted(SystemMessageActivity.class, 2000);
		assertEquals(user, intent.getStringExtra("fromKey"));
		return Robolectric.buildActivity(SystemMessageActivity.class, intent).setup().get();
	}

	private static Intent tap(SystemMessageActivity notices, int row, Class<?> expected) {
		ListView list = notices.findViewById(R.id.lv_sys_messagelist);
		list.performItemClick(list.getChildAt(row + 1), row + 1, row + 1);
		Intent intent = TestApp.nextStarted(expected.asSubclass(android.app.Activity.class), 2000);
		return intent;
	}

	@Test
	public void eachNoticeTypeOpensItsScreen() throws JSONException {
		MessageActivity messages = ChatTest.openMessages(server);
		long t = System.currentTimeMillis();
		// newest first: web, classes, study group, roll call started, roll call finished, vote, test, courses
		push(16, 0, 0, "courses", t - 8000);
		push(6, 0, 61, "test", t - 7000);
		push(5, 0, 51, "vote", t - 6000);
		push(9, 2, 92, "roll call finished", t - 5000);
		push(9, 1, 91, "roll call started", t - 4000);
		push(10, 0, 12, "study group", t - 3000);
		push(1, 0, 0, "classes", t - 2000);
		push(10000, 0, 0, "web", t - 1000);
		push(2, 0, 21, "homework", t);
		messages.refresh();

		SystemMessageActivity notices = openNotices(messages, "sys_notify_user");
		assertEquals("系统通知", ((TextView) notices.findViewById(R.id.tv_midtext)).getText().toString());
		ListView list = notices.findViewById(R.id.lv_sys_messagelist);
		TestApp.waitFor("the notices", () -> list.getAdapter().getCount() == 9, 3000);
		assertEquals("web", ((TextView) list.getChildAt(1).findViewById(R.id.tv_message_name)).getText().toString());

		assertEquals("http://127.0.0.1/notice.html", tap(notices, 0, WebActivity.class).getStringExtra("weburl"));
		tap(notices, 1, ClassesActivity.class);
		Intent group = tap(notices, 2, GroupInfoActivity.class);
		assertEquals(12, group.getIntExtra("groupID", -1));
		Intent started = tap(notices, 3, AttendanceActivity.class);
		assertEquals(91, started.getIntExtra("attendanceID", -1));
		assertEquals(1, started.getIntExtra("classID", -1));
		assertEquals(1, tap(notices, 4, AttendanceHisActivity.class).getIntExtra("classID", -1));
		Intent vote = tap(notices, 5, VoteActivity.class);
		assertEquals(51, vote.getIntExtra("voteId", -1));
		assertEquals(1, vote.getIntExtra("classId", -1));
		Intent test = tap(notices, 6, ClassTestActivity.class);
		assertEquals(61, test.getIntExtra("detailId", -1));
		assertEquals(1, test.getIntExtra("classId", -1));
		tap(notices, 7, MainActivity.class);

		SystemMessageActivity homework = openNotices(messages, "sys_homework_user");
		assertEquals("作业通知", ((TextView) homework.findViewById(R.id.tv_midtext)).getText().toString());
		ListView hw = homework.findViewById(R.id.lv_sys_messagelist);
		TestApp.waitFor("the homework notice", () -> hw.getAdapter().getCount() == 2, 3000);
		assertEquals(WebURLConstans.BACKEND_SERVICE_HOST + "/static/view/pagestu/homework.html",
				tap(homework, 0, WebActivity.class).getStringExtra("weburl"));
	}
}
