/*
 * Delivers push messages as the JPush broadcast the app's receiver gets, and checks what each
 * message type leads to: a broadcast action, a SyncService start, a stored notice or an activity
 * launch. start logs student1 into the test backend, drains the services already started, and logs
 * into the chat service as account "1", creating it if needed. push runs the main looper until
 * idle so the receivers have acted before the assertions. stop logs out and stops the server after
 * each test.
 */
package com.syrarel.leiapp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import backend.BackendServer;

import cn.jpush.android.api.JPushInterface;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;

import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.group.ui.GroupInfoActivity;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.message.manager.MessageManager;
import com.syrarel.leiapp.service.SyncService;
import com.syrarel.table.SysNotify;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Push messages as the push SDK delivers them to the app's receiver, and the network coming back. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private BackendServer server;
	private Application app;

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		server = TestApp.startServer();
		TestApp.login(server, "student1", "pass1");
		// Each call removes one queued start, so the loop empties the queue and tests see only
		// services started by their own pushes.
		while (shadowOf(app).getNextStartedService() != null) {
			// the login's own log service
		}
		// the main screen's chat login (notices are kept in the chat store), making the account at its first time
		try {
			// Account creation fails with an exception once the account exists, and that case is
			// ignored.
			EMChatManager.getInstance().createAccountOnServer("1", "YOUR_HX_PASSWORD");
		} catch (EaseMobException e) {
			// made by an earlier start
		}
		// A one-element array lets the anonymous callback set a flag that the wait below can read.
		boolean[] in = new boolean[1];
		// Errors are ignored here, so a failed chat login shows up as the 5 s wait below timing
		// out.
		EMChatManager.getInstance().login("1", "YOUR_HX_PASSWORD", new EMCallBack() {
			public void onSuccess() {
				in[0] = true;
			}

			public void onError(int code, String message) {
			}

			public void onProgress(int progress, String status) {
			}
		});
		TestApp.waitFor("the chat login", () -> in[0], 5000);
	}

	@After
	public void stop() {
		ManagerFactory.managerFactory().performLogout();
		server.stop();
	}

	/** The SDK's broadcast of a custom message with the server's extra. */
	private void push(JSONObject extra) throws Exception {
		// The app's package is added as the category, and the extra is sent as a JSON string. A
		// "content" of "x" is put into the caller's object when it has none.
		app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_EXTRA, extra.put("content", extra.optString("content", "x")).toString()));
		// Runs the queued receivers now, so their broadcasts and service starts exist before the
		// next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Fails with an index error if nothing has been broadcast yet.
		return sent.get(sent.size() - 1);
	}

	@Test
	public void eachTypeReachesItsPart() throws Exception {
		push(new JSONObject().put("type", 1).put("id", 1));
		assertEquals("class_changed_action", lastBroadcast().getAction());

		push(new JSONObject().put("type", 9).put("operation", 1).put("id", 7).put("classId", 1));
		assertEquals("attendance", lastBroadcast().getAction());
		// The id is put as an int but read back as the string "7".
		assertEquals("7", lastBroadcast().getStringExtra("attendanceID"));

		push(new JSONObject().put("type", 11).put("id", 101));
		assertEquals("LESSON_PLAN", lastBroadcast().getAction());
		assertEquals("101", lastBroadcast().getStringExtra("courseID"));

		push(new JSONObject().put("type", 1000));
		// Type 1000 starts SyncService with the action "recover"; the queue was drained in start,
		// so this is the push's own start.
		Intent recover = shadowOf(app).getNextStartedService();
		assertEquals(SyncService.class.getName(), recover.getComponent().getClassName());
		assertEquals("recover", recover.getAction());

		push(new JSONObject().put("type", 1001).put("content", "sync").put("id", 101));
		Intent sync = shadowOf(app).getNextStartedService();
		assertEquals("sync", sync.getAction());
		assertEquals("101", sync.getStringExtra("courseID"));

		// Type 13 is stored as a system notice; it is read back through MessageManager's callback,
		// which the test polls for up to 5 s.
		push(new JSONObject().put("type", 13).put("title", "Holiday").put("content", "No class on Friday").put("id", 5).put("time", 1717200000000L));
		List<SysNotify> notices = new ArrayList<SysNotify>();
		new MessageManager(app).getSysNotify(new MessageManager.SysNotifyCallback() {
			public void onGetSysNotifySuccessed(List<SysNotify> notifies) {
				notices.addAll(notifies);
			}

			public void onGetSysNotifyFailed() {
			}
		}, "sys_notify_user");
		TestApp.waitFor("the system notices", () -> notices.stream().anyMatch(n -> "Holiday".equals(n.getTitle())), 5000);
		// The type-11 push sent above must not appear among the stored notices.
		assertTrue("refresh-only types are not kept as notices", notices.stream().noneMatch(n -> n.getType() == 11));
	}

	@Test
	public void groupNoticeOpensTheGroup() throws Exception {
		push(new JSONObject().put("type", 10).put("id", 12).put("classId", 1));
		// Type 10 launches GroupInfoActivity with the id as an int extra; -1 would mean the extra
		// is missing.
		assertEquals(12, TestApp.nextStarted(GroupInfoActivity.class, 1000).getIntExtra("groupID", -1));
	}

	@Test
	public void nothingHappensWhenLoggedOut() throws Exception {
		ManagerFactory.managerFactory().performLogout();
		// Counting before the push lets the test prove the receiver broadcasts nothing further
		// when logged out.
		int before = shadowOf(app).getBroadcastIntents().size();
		push(new JSONObject().put("type", 1000));
		assertNull(shadowOf(app).getNextStartedService());
		// The one extra intent is the test's own push; no service start or further broadcast
		// follows.
		assertEquals(before + 1, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void networkUpAsksForSync() {
		// A connected Wi-Fi network, sent in the connectivity-change broadcast.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		shadowOf(Looper.getMainLooper()).idle();
		// Any broadcast recorded so far may match, not only the last one.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "sync_studyrecord_action".equals(i.getAction())));
	}
}
