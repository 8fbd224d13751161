/*
 * Robolectric tests of the messaging screens as student1, each with its own backend server,
 * driving the chat and push libraries through their entry points. receive hands a text to
 * ChatServer as if another account sent it, and push broadcasts the intent the push SDK sends, so
 * incoming traffic needs no second client. openMessages is the usual start: it logs in, waits for
 * the chat login and opens the conversation list from the drawer item. Each screen a tap starts is
 * read with TestApp.nextStarted and built by Robolectric, so a test creates every next activity
 * itself, and results between activities are handed back by the test.
 */
package com.syrarel.leiapp.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import backend.BackendServer;
import cn.jpush.android.api.JPushInterface;
import com.easemob.chat.ChatServer;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.syrarel.cordova.WebActivity;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.SessionTest;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.activity.MainActivity;
import com.syrarel.leiapp.attendance.ui.AttendanceActivity;
import com.syrarel.leiapp.attendance.ui.AttendanceHisActivity;
import com.syrarel.leiapp.classes.ClassesActivity;
import com.syrarel.leiapp.classtest.activity.ClassTestActivity;
import com.syrarel.leiapp.contact.model.ContactUser;
import com.syrarel.leiapp.group.ui.GroupInfoActivity;
import com.syrarel.leiapp.group.ui.GroupListActivity;
import com.syrarel.leiapp.message.activity.ChatActivity;
import com.syrarel.leiapp.message.activity.GroupDetailsActivity;
import com.syrarel.leiapp.message.activity.MessageActivity;
import com.syrarel.leiapp.message.activity.PersonInfoActivity;
import com.syrarel.leiapp.message.activity.SelectContactActivity;
import com.syrarel.leiapp.message.activity.SystemMessageActivity;
import com.syrarel.leiapp.util.WebURLConstans;
import com.syrarel.leiapp.vote.activity.VoteActivity;
import java.util.Arrays;
import java.util.HashSet;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * As student1 (chat account "1"): chats through the conversation list and the contact picker; notices that arrive as push
 * messages, listed under the notice conversations and opening the screen of their type; a class's study groups.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	/**
	 * Backend for the current test, replaced in start and stopped in stop.
	 */
	private BackendServer server;

	@Before
	public void start() {
		server = TestApp.startServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Logs in and opens the conversation list from the main screen's drawer item, with the chat logged in. */
	static MessageActivity openMessages(BackendServer server) {
		// The login intent starts the main screen, whose setup begins the chat login awaited next.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, TestApp.login(server, "student1", "pass1")).setup().get();
		// The conversation list is opened only after the chat account is logged in, so it reads a
		// live chat session.
		TestApp.waitFor("chat login", () -> EMChat.getInstance().isLoggedIn(), 5000);
		// Clicks the drawer item found by its text.
		SessionTest.click(main, main.getString(R.string.main_menu_message));
		return Robolectric.buildActivity(MessageActivity.class, TestApp.nextStarted(MessageActivity.class, 2000)).setup().get();
	}

	/** A text from another account to student1, sent on the chat service. */
	static void receive(String from, String text) {
		// Built as a send message, then given another account as sender and "1", student1's chat
		// account, as receiver, so ChatServer delivers it to student1 as an incoming text.
		EMMessage msg = EMMessage.createSendMessage(EMMessage.Type.TXT);
		msg.setFrom(from);
		msg.setReceipt("1");
		msg.addBody(new TextMessageBody(text));
		ChatServer.send(msg);
	}

	/** Taps the contacts of the given names in the picker's class and teacher lists. */
	private static void pick(SelectContactActivity picker, String... names) {
		// Each name is searched across every group and child of the adapter; found stops both
		// loops at the first match, so a name listed twice in the picker is picked only once.
		ExpandableListView list = picker.findViewById(R.id.lv_contact_list);
		for (String name : names) {
			boolean found = false;
			for (int g = 0; g < list.getExpandableListAdapter().getGroupCount() && !found; g++) {
				for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g) && !found; c++) {
					if (name.equals(((ContactUser) list.getExpandableListAdapter().getChild(g, c)).getName())) {
						// Expanding the group first gives the child a flat list position to click.
						list.expandGroup(g);
						// The clicked view is a placeholder; the list acts on the flat position of
						// the child.
						list.performItemClick(new View(picker), list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
						found = true;
					}
				}
			}
			// A name missing from every group fails the test.
			assertTrue("contact " + name, found);
		}
	}

	/**
	 * Builds the next started activity of this type, waiting up to 5 s for it.
	 */
	private static <T extends Activity> T open(Class<T> type) {
		return Robolectric.buildActivity(type, TestApp.nextStarted(type, 5000)).setup().get();
	}

	@Test
	public void oneToOneChatSendsAndReceivesText() {
		MessageActivity messages = openMessages(server);
		// The send-message button opens the contact picker.
		messages.findViewById(R.id.ll_sendmessage).performClick();
		SelectContactActivity picker = open(SelectContactActivity.class);
		pick(picker, "Student Two");
		picker.findViewById(R.id.tv_confirm).performClick();
		ChatActivity chat = open(ChatActivity.class);
		// With one contact picked, the chat's title is that contact's name.
		assertEquals("Student Two", ((TextView) chat.findViewById(R.id.tv_midtext)).getText().toString());

		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("hello two");
		chat.findViewById(R.id.btn_send).performClick();
		ListView list = chat.findViewById(R.id.list);
		// The sent text is the first item, and the reply from account "2" becomes the second.
		TestApp.waitFor("the sent text", () -> list.getAdapter().getCount() == 1, 3000);
		receive("2", "hello one");
		TestApp.waitFor("the reply", () -> list.getAdapter().getCount() == 2, 3000);
		assertEquals("hello one", ((TextView) list.getChildAt(1).findViewById(R.id.tv_chatcontent)).getText().toString());
		// The reply comes from "2" and the sent text went to "2", so both sides sit in one
		// conversation.
		assertEquals("2", ((EMMessage) list.getAdapter().getItem(1)).getFrom());
		assertEquals("2", ((EMMessage) list.getAdapter().getItem(0)).getTo());
		// The reply arrives while the chat is open, so the conversation keeps no unread count.
		assertEquals(0, EMChatManager.getInstance().getConversation("2").getUnreadMsgCount());
	}

	@Test
	public void forwardedTextIsSentOnceWhenTheChatIsMadeAgain() {
		// Received before login, so the conversation with "2" already holds the text when the list
		// opens.
		receive("2", "pass it on");
		openMessages(server);
		// The id of that message is what the forward extra names.
		String id = EMChatManager.getInstance().getConversation("2").getLastMessage().getMsgId();
		// as the contact picker opens it; turning the screen makes it again from the same intent
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra("userId", "3").putExtra("forward_msg_id", id)).setup().recreate().get();
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("that was all");
		chat.findViewById(R.id.btn_send).performClick();
		EMConversation to3 = EMChatManager.getInstance().getConversation("3");
		TestApp.waitFor("the sent text", () -> to3.getAllMsgCount() > 0
				&& "that was all".equals(((TextMessageBody) to3.getLastMessage().getBody()).getMessage()), 3000);
		// The forwarded text once plus the typed text make 2; forwarding again on recreate would
		// make 3.
		assertEquals("the forwarded text, then this one", 2, to3.getAllMsgCount());
	}

	@Test
	public void temporaryGroupIsCreatedAndGetsAMember() {
		MessageActivity messages = openMessages(server);
		messages.findViewById(R.id.ll_sendmessage).performClick();
		SelectContactActivity picker = open(SelectContactActivity.class);
		// Picking two contacts makes a group chat instead of a one-to-one chat, and its id comes
		// in the groupId extra.
		pick(picker, "Student Two", "Teacher Wang");
		picker.findViewById(R.id.tv_confirm).performClick();
		ChatActivity chat = open(ChatActivity.class);
		String groupId = chat.getIntent().getStringExtra("groupId");
		// Members are compared as sets, order aside; student1's own account "1" is one of them.
		assertEquals(new HashSet<>(Arrays.asList("1", "2", "3")), new HashSet<>(EMGroupManager.getInstance().getGroup(groupId).getMembers()));
		assertEquals("Student One、Student Two、Teacher Wang等3人", ((TextView) chat.findViewById(R.id.tv_midtext)).getText().toString());

		chat.findViewById(R.id.ib_rightview).performClick();
		GroupDetailsActivity details = open(GroupDetailsActivity.class);
		GridView grid = details.findViewById(R.id.gridview_icon);
		// Three members plus one cell for adding.
		assertEquals("three members and the add cell", 4, grid.getAdapter().getCount());
		// The last cell, index 3, starts the picker for a result.
		grid.performItemClick(grid.getChildAt(3), 3, 3);
		Intent addIntent = shadowOf(details).getNextStartedActivityForResult().intent;
		SelectContactActivity adder = Robolectric.buildActivity(SelectContactActivity.class, addIntent).setup().get();
		pick(adder, "Admin Li");
		adder.findViewById(R.id.tv_confirm).performClick();
		assertTrue(adder.isFinishing());
		// The picker was built on its own, so the test hands its result code and intent back to
		// the details screen itself.
		shadowOf(details).receiveResult(addIntent, shadowOf(adder).getResultCode(), shadowOf(adder).getResultIntent());
		// The grid grows to 5 cells once the member is added, and the chat service lists account
		// "4".
		TestApp.waitFor("the new member", () -> grid.getAdapter().getCount() == 5, 3000);
		assertTrue(EMGroupManager.getInstance().getGroup(groupId).getMembers().contains("4"));

		// a group that the chat service cannot give: its details close
		assertTrue(Robolectric.buildActivity(GroupDetailsActivity.class,
				new Intent(details, GroupDetailsActivity.class).putExtra("groupname", "gone")).setup().get().isFinishing());
	}

	@Test
	public void receivedMessageOpensChatAndSendersProfile() {
		receive("2", "look at this");
		MessageActivity messages = openMessages(server);
		ListView rows = messages.findViewById(R.id.lv_message);
		// The received conversation is the list's second row, so the wait is for two rows.
		TestApp.waitFor("the conversation row", () -> rows.getAdapter().getCount() == 2, 3000);
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		ChatActivity chat = open(ChatActivity.class);
		// The row opens a one-to-one chat with the sender's account.
		assertEquals("2", chat.getIntent().getStringExtra("userId"));
		ListView list = chat.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		// A tap on the sender's head in the message opens the sender's profile.
		list.getChildAt(0).findViewById(R.id.iv_userhead).performClick();
		PersonInfoActivity profile = open(PersonInfoActivity.class);
		// The profile loads from the server, so the wait is on its email field before the other
		// fields are checked.
		TestApp.waitFor("the profile", () -> ((TextView) profile.findViewById(R.id.tv_email1)).getText().toString().equals("student2@example.com"), 5000);
		assertEquals("Student Two", ((TextView) profile.findViewById(R.id.tv_realname1)).getText().toString());
		assertEquals("S002", ((TextView) profile.findViewById(R.id.tv_stunum1)).getText().toString());
		// The confirm button stays hidden on this profile.
		assertEquals(View.GONE, profile.findViewById(R.id.tv_confirm).getVisibility());
	}

	@Test
	public void swipeDeletesConversation() {
		receive("2", "see you");
		MessageActivity messages = openMessages(server);
		ListView list = messages.findViewById(R.id.lv_message);
		TestApp.waitFor("the conversation row", () -> list.getAdapter().getCount() == 2, 3000);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ViewGroup row = (ViewGroup) list.getChildAt(1);
		((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
		TestApp.waitFor("the empty list", () -> messages.findViewById(R.id.null_msg).getVisibility() == View.VISIBLE, 3000);
		// The conversation is removed from the chat library as well as from the list.
		assertFalse(EMChatManager.getInstance().getAllConversations().containsKey("2"));
		// One row is left in the adapter once the conversation is gone.
		assertEquals(1, list.getAdapter().getCount());
		// the deleted row is gone from the screen too
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, list.getChildCount());
	}

	/** A push message as the push SDK broadcasts it; its time orders the notices (newest first). */
	private static void push(int type, int operation, int id, String title, long time) throws JSONException {
		// Every notice carries classId 1, which the roll call, vote and test screens receive as
		// their class extra below.
		JSONObject extra = new JSONObject().put("content", "notice " + title).put("title", title).put("id", id).put("time", time)
				.put("type", type).put("operation", operation).put("classId", 1);
		// Only the web type gets an openUrl, which that notice passes to the web screen as weburl.
		if (type == 10000) {
			extra.put("openUrl", "http://127.0.0.1/notice.html");
		}
		// The broadcast uses the push SDK's received-message action with the JSON in its extra
		// field, as push delivers it.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
				.putExtra(JPushInterface.EXTRA_EXTRA, extra.toString()));
	}

	/** Opens the row of the given notice conversation in the conversation list. */
	private static SystemMessageActivity openNotices(MessageActivity messages, String user) {
		// The click happens inside the condition, so it runs once, on the first poll that finds
		// the row; a false return makes waitFor poll again for up to 3 s.
		ListView list = messages.findViewById(R.id.lv_message);
		TestApp.waitFor("the row of " + user, () -> {
			// The scan starts at position 1, skipping the list's first row.
			for (int i = 1; i < list.getAdapter().getCount(); i++) {
				if (user.equals(((EMConversation) list.getAdapter().getItem(i)).getUserName())) {
					list.performItemClick(list.getChildAt(i), i, i);
					return true;
				}
			}
			return false;
		}, 3000);
		Intent intent = TestApp.nextStarted(SystemMessageActivity.class, 2000);
		// The notice screen is told which notice conversation to show through fromKey.
		assertEquals(user, intent.getStringExtra("fromKey"));
		return Robolectric.buildActivity(SystemMessageActivity.class, intent).setup().get();
	}

	/**
	 * Row 0 of the notice list is not a notice, so notice number row sits at list position row +
	 * 1.
	 */
	private static Intent tap(SystemMessageActivity notices, int row, Class<?> expected) {
		ListView list = notices.findViewById(R.id.lv_sys_messagelist);
		list.performItemClick(list.getChildAt(row + 1), row + 1, row + 1);
		// asSubclass throws ClassCastException for a class that is not an Activity.
		Intent intent = TestApp.nextStarted(expected.asSubclass(android.app.Activity.class), 2000);
		return intent;
	}

	@Test
	public void eachNoticeTypeOpensItsScreen() throws JSONException {
		MessageActivity messages = openMessages(server);
		// Times 1 s apart fix the newest-first order; the homework notice at t goes to its own
		// conversation.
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
		// Refreshing makes the conversation list show the notice conversations that the broadcasts
		// just created.
		messages.refresh();

		SystemMessageActivity notices = openNotices(messages, "sys_notify_user");
		assertEquals("系统通知", ((TextView) notices.findViewById(R.id.tv_midtext)).getText().toString());
		ListView list = notices.findViewById(R.id.lv_sys_messagelist);
		// 8 system notices plus the leading row give 9; the homework notice is not among them.
		TestApp.waitFor("the notices", () -> list.getAdapter().getCount() == 9, 3000);
		// The newest notice, at t − 1000, is at list position 1.
		assertEquals("web", ((TextView) list.getChildAt(1).findViewById(R.id.tv_message_name)).getText().toString());

		assertEquals("http://127.0.0.1/notice.html", tap(notices, 0, WebActivity.class).getStringExtra("weburl"));
		tap(notices, 1, ClassesActivity.class);
		Intent group = tap(notices, 2, GroupInfoActivity.class);
		assertEquals(12, group.getIntExtra("groupID", -1));
		Intent started = tap(notices, 3, AttendanceActivity.class);
		assertEquals(91, started.getIntExtra("attendanceID", -1));
		assertEquals(1, started.getIntExtra("classID", -1));
		// The finished roll call opens the history screen with only the class.
		assertEquals(1, tap(notices, 4, AttendanceHisActivity.class).getIntExtra("classID", -1));
		Intent vote = tap(notices, 5, VoteActivity.class);
		assertEquals(51, vote.getIntExtra("voteId", -1));
		assertEquals(1, vote.getIntExtra("classId", -1));
		Intent test = tap(notices, 6, ClassTestActivity.class);
		assertEquals(61, test.getIntExtra("detailId", -1));
		assertEquals(1, test.getIntExtra("classId", -1));
		// The courses notice opens the main screen.
		tap(notices, 7, MainActivity.class);

		SystemMessageActivity homework = openNotices(messages, "sys_homework_user");
		assertEquals("作业通知", ((TextView) homework.findViewById(R.id.tv_midtext)).getText().toString());
		ListView hw = homework.findViewById(R.id.lv_sys_messagelist);
		// One homework notice plus the leading row give 2.
		TestApp.waitFor("the homework notice", () -> hw.getAdapter().getCount() == 2, 3000);
		// The homework page's address is built from the backend host constant, not taken from the
		// push.
		assertEquals(WebURLConstans.BACKEND_SERVICE_HOST + "/static/view/pagestu/homework.html",
				tap(homework, 0, WebActivity.class).getStringExtra("weburl"));
	}

	/**
	 * Text of the TextView with this id under a parent view.
	 */
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void classGroupsListAndDetail() {
		// Logging in is enough here; no main screen is built.
		TestApp.login(server, "student1", "pass1");
		// as the class hub opens it
		GroupListActivity groups = Robolectric.buildActivity(GroupListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), GroupListActivity.class).putExtra("classID", 1)).setup().get();
		ListView list = groups.findViewById(R.id.group_listview);
		TestApp.waitFor("the groups", () -> list.getAdapter().getCount() == 2, 5000);
		assertEquals(View.GONE, groups.findViewById(R.id.no_his).getVisibility());
		// The list shows the newest group first.
		View newest = list.getChildAt(0), older = list.getChildAt(1);
		assertEquals("Speaking club", text(newest, R.id.groupname));
		// The leader marker is hidden on the newest group's row and shown on the older one.
		assertEquals(View.INVISIBLE, newest.findViewById(R.id.leader).getVisibility());
		assertEquals("1组", text(older, R.id.groupindex));
		assertEquals(View.VISIBLE, older.findViewById(R.id.leader).getVisibility());

		list.performItemClick(older, 1, 1);
		// The older group's tap opens its detail with group id 11.
		Intent info = TestApp.nextStarted(GroupInfoActivity.class, 2000);
		assertEquals(11, info.getIntExtra("groupID", -1));
		GroupInfoActivity detail = Robolectric.buildActivity(GroupInfoActivity.class, info).setup().get();
		// The header title is set once the detail has loaded from the server, so the wait is on
		// it.
		TestApp.waitFor("the detail", () -> text(detail.getWindow().getDecorView(), R.id.header_title_textview).equals("Reading circle"), 5000);
		assertEquals("组数 2", text(detail.getWindow().getDecorView(), R.id.groupcount));
		assertEquals("S001 Student One", text(detail.getWindow().getDecorView(), R.id.leader));
		ListView members = detail.findViewById(R.id.listview);
		assertEquals(1, members.getAdapter().getCount());
		// The members adapter holds strings, each the member's number and name.
		assertEquals("S001 Student One", members.getAdapter().getItem(0));
	}
}
