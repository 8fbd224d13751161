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

import com.easemob.chat.ChatServer;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.SessionTest;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.activity.MainActivity;
import com.syrarel.leiapp.contact.model.ContactUser;
import com.syrarel.leiapp.message.activity.ChatActivity;
import com.syrarel.leiapp.message.activity.GroupDetailsActivity;
import com.syrarel.leiapp.message.activity.MessageActivity;
import com.syrarel.leiapp.message.activity.SelectContactActivity;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Chats through the conversation list and the contact picker, as student1 (chat account "1"). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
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
		MainActivity main = Robolectric.buildActivity(MainActivity.class, TestApp.login(server, "student1", "pass1")).setup().get();
		TestApp.waitFor("chat login", () -> EMChat.getInstance().isLoggedIn(), 5000);
		SessionTest.click(main, main.getString(R.string.main_menu_message));
		return Robolectric.buildActivity(MessageActivity.class, TestApp.nextStarted(MessageActivity.class, 2000)).setup().get();
	}

	/** A text from another account to student1, sent on the chat service. */
	static void receive(String from, String text) {
		EMMessage msg = EMMessage.createSendMessage(EMMessage.Type.TXT);
		msg.setFrom(from);
		msg.setReceipt("1");
		msg.addBody(new TextMessageBody(text));
		ChatServer.send(msg);
	}

	/** Taps the contacts of the given names in the picker's class and teacher lists. */
	private static void pick(SelectContactActivity picker, String... names) {
		ExpandableListView list = picker.findViewById(R.id.lv_contact_list);
		for (String name : names) {
			boolean found = false;
			for (int g = 0; g < list.getExpandableListAdapter().getGroupCount() && !found; g++) {
				for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g) && !found; c++) {
					if (name.equals(((ContactUser) list.getExpandableListAdapter().getChild(g, c)).getName())) {
						list.expandGroup(g);
						list.performItemClick(new View(picker), list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
						found = true;
					}
				}
			}
			assertTrue("contact " + name, found);
		}
	}

	private static <T extends Activity> T open(Class<T> type) {
		return Robolectric.buildActivity(type, TestApp.nextStarted(type, 5000)).setup().get();
	}

	@Test
	public void oneToOneChatSendsAndReceivesText() {
		MessageActivity messages = openMessages(server);
		messages.findViewById(R.id.ll_sendmessage).performClick();
		SelectContactActivity picker = open(SelectContactActivity.class);
		pick(picker, "Student Two");
		picker.findViewById(R.id.tv_confirm).performClick();
		ChatActivity chat = open(ChatActivity.class);
		assertEquals("Student Two", ((TextView) chat.findViewById(R.id.tv_midtext)).getText().toString());

		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("hello two");
		chat.findViewById(R.id.btn_send).performClick();
		ListView list = chat.findViewById(R.id.list);
		TestApp.waitFor("the sent text", () -> list.getAdapter().getCount() == 1, 3000);
		receive("2", "hello one");
		TestApp.waitFor("the reply", () -> list.getAdapter().getCount() == 2, 3000);
		assertEquals("hello one", ((TextView) list.getChildAt(1).findViewById(R.id.tv_chatcontent)).getText().toString());
		assertEquals("2", ((EMMessage) list.getAdapter().getItem(1)).getFrom());
		assertEquals("2", ((EMMessage) list.getAdapter().getItem(0)).getTo());
		assertEquals(0, EMChatManager.getInstance().getConversation("2").getUnreadMsgCount());
	}

	@Test
	public void temporaryGroupIsCreatedAndGetsAMember() {
		MessageActivity messages = openMessages(server);
		messages.findViewById(R.id.ll_sendmessage).performClick();
		SelectContactActivity picker = open(SelectContactActivity.class);
		pick(picker, "Student Two", "Teacher Wang");
		picker.findViewById(R.id.tv_confirm).performClick();
		ChatActivity chat = open(ChatActivity.class);
		String groupId = chat.getIntent().getStringExtra("groupId");
		assertEquals(new HashSet<>(Arrays.asList("1", "2", "3")), new HashSet<>(EMGroupManager.getInstance().getGroup(groupId).getMembers()));

		chat.findViewById(R.id.ib_rightview).performClick();
		GroupDetailsActivity details = open(GroupDetailsActivity.class);
		GridView grid = details.findViewById(R.id.gridview_icon);
		assertEquals("three members and the add cell", 4, grid.getAdapter().getCount());
		grid.performItemClick(grid.getChildAt(3), 3, 3);
		Intent addIntent = shadowOf(details).getNextStartedActivityForResult().intent;
		SelectContactActivity adder = Robolectric.buildActivity(SelectContactActivity.class, addIntent).setup().get();
		pick(adder, "Admin Li");
		adder.findViewById(R.id.tv_confirm).performClick();
		assertTrue(adder.isFinishing());
		shadowOf(details).receiveResult(addIntent, shadowOf(adder).getResultCode(), shadowOf(adder).getResultIntent());
		TestApp.waitFor("the new member", () -> grid.getAdapter().getCount() == 5, 3000);
		assertTrue(EMGroupManager.getInstance().getGroup(groupId).getMembers().contains("4"));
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
		assertFalse(EMChatManager.getInstance().getAllConversations().containsKey("2"));
		assertEquals(1, list.getAdapter().getCount());
	}
}
