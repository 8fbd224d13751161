package com.syrarel.leiapp.message;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.group.ui.GroupInfoActivity;
import com.syrarel.leiapp.group.ui.GroupListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A class's study groups, listed newest first, and one group's detail. */
@RunWith(RobolectricTestRunner.class)
public class StudyGroupTest {
	private BackendServer server;

	@Before
	public void start() {
		server = TestApp.startServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void classGroupsListAndDetail() {
		TestApp.login(server, "student1", "pass1");
		// as the class hub opens it
		GroupListActivity groups = Robolectric.buildActivity(GroupListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), GroupListActivity.class).putExtra("classID", 1)).setup().get();
		ListView list = groups.findViewById(R.id.group_listview);
		TestApp.waitFor("the groups", () -> list.getAdapter().getCount() == 2, 5000);
		assertEquals(View.GONE, groups.findViewById(R.id.no_his).getVisibility());
		View newest = list.getChildAt(0), older = list.getChildAt(1);
		assertEquals("Speaking club", text(newest, R.id.groupname));
		assertEquals(View.INVISIBLE, newest.findViewById(R.id.leader).getVisibility());
		assertEquals("1组", text(older, R.id.groupindex));
		assertEquals(View.VISIBLE, older.findViewById(R.id.leader).getVisibility());

		list.performItemClick(older, 1, 1);
		Intent info = TestApp.nextStarted(GroupInfoActivity.class, 2000);
		assertEquals(11, info.getIntExtra("groupID", -1));
		GroupInfoActivity detail = Robolectric.buildActivity(GroupInfoActivity.class, info).setup().get();
		TestApp.waitFor("the detail", () -> text(detail.getWindow().getDecorView(), R.id.header_title_textview).equals("Reading circle"), 5000);
		assertEquals("组数 2", text(detail.getWindow().getDecorView(), R.id.groupcount));
		assertEquals("S001 Student One", text(detail.getWindow().getDecorView(), R.id.leader));
		ListView members = detail.findViewById(R.id.listview);
		assertEquals(1, members.getAdapter().getCount());
		assertEquals("S001 Student One", members.getAdapter().getItem(0));
	}
}
