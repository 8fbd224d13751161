/*
 * Drives the class vote screens under Robolectric against a local backend. Before each test,
 * student1 opens the vote list from the class hub, and the test waits until the list holds the
 * class's three votes. The tests open single votes from that list with open(), cast votes, and
 * read the counts back. row() and open() add the list's header count to the position, so callers
 * pass 0-based vote indexes. Rows are built again through the adapter on each read, so each one
 * shows the adapter's current data.
 */
package com.syrarel.leiapp.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.classes.ClassesTest;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.message.activity.ClassDetailsActivity;
import com.syrarel.leiapp.vote.activity.VoteActivity;
import com.syrarel.leiapp.vote.activity.VoteAllActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A class's votes (class 1: a trip, single choice, student2 voted Park; two songs of three; an ended one student1 voted in). */
@RunWith(RobolectricTestRunner.class)
public class VoteTest {
	private BackendServer server;
	/**
	 * Kept as a controller rather than the bare activity, so a test can pause and resume the list
	 * to make it load again.
	 */
	private ActivityController<VoteAllActivity> all;
	private ListView list;

	@Before
	public void start() {
		server = TestApp.startServer();
		// from the class hub
		ClassDetailsActivity hub = ClassesTest.openHub(ClassesTest.openClasses(server, "student1", "pass1"), "English Class A");
		hub.findViewById(R.id.vote).performClick();
		// The vote button only records a started intent. nextStarted waits up to 2000 ms for it,
		// and the test builds the activity from that intent itself.
		all = Robolectric.buildActivity(VoteAllActivity.class, TestApp.nextStarted(VoteAllActivity.class, 2000)).setup();
		list = (ListView) all.get().findViewById(R.id.vote_all_list);
		// The list fills asynchronously. With one header row, the wait passes once the adapter
		// count is 4.
		TestApp.waitFor("the votes", () -> list.getAdapter().getCount() == 3 + list.getHeaderViewsCount(), 5000);
	}

	@After
	public void stop() {
		// Logs out before the server stops, so no session outlives the test.
		ManagerFactory.managerFactory().performLogout();
		server.stop();
	}

	@Test
	public void castVoteCountsItAndShutsTheVote() {
		// Row 0 is the trip vote: one of its two voters has voted, and the not-voted marker shows
		// for student1.
		assertEquals("Where shall we go for the class trip?", text(row(0), R.id.voteTitle));
		assertEquals("1/2", text(row(0), R.id.votedCount));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.un_vote_text).getVisibility());

		VoteActivity vote = open(0);
		ListView options = (ListView) vote.findViewById(R.id.choiceOption);
		assertEquals("1/2", text(vote.getWindow().getDecorView(), R.id.votedCount));
		assertEquals("单选", text(vote.getWindow().getDecorView(), R.id.selectableCount));
		// single choice: a second option replaces the first
		options.performItemClick(null, 2, 0);
		options.performItemClick(null, 0, 0);
		vote.findViewById(R.id.voteOk).performClick();
		// The counts come back from the server after submitting. 2/2 means student1's vote has
		// joined student2's.
		TestApp.waitFor("the counts", () -> "2/2".equals(text(vote.getWindow().getDecorView(), R.id.votedCount)), 5000);
		assertEquals("已投:Museum(不可修改)", text(vote.getWindow().getDecorView(), R.id.endDateAndVoted));
		// One vote for Museum (student1) and one for Park (student2); the third option has none.
		assertEquals(List.of("1票", "1票", "0票"), counts(options));
		// voted: no second vote
		assertEquals(View.GONE, vote.findViewById(R.id.voteOk).getVisibility());
		assertFalse(options.isEnabled());

		// back on the list: voted by everyone, the vote folds away
		all.pause().resume();
		TestApp.waitFor("the list again", () -> list.getAdapter().getCount() == 3 + list.getHeaderViewsCount(), 5000);
		assertEquals(View.GONE, row(0).findViewById(R.id.un_vote_text).getVisibility());
		assertEquals(View.GONE, row(0).findViewById(R.id.choiceOption).getVisibility());
	}

	@Test
	public void multipleChoiceKeepsToItsLimitAndAnEndedVoteShowsTheResult() {
		// Row 1 is the song vote, which allows at most two choices.
		VoteActivity vote = open(1);
		ListView options = (ListView) vote.findViewById(R.id.choiceOption);
		assertEquals("最多2个选项", text(vote.getWindow().getDecorView(), R.id.selectableCount));
		options.performItemClick(null, 0, 0);
		options.performItemClick(null, 2, 0);
		// The third pick would exceed the limit of two, so it is refused with a toast. Options 0
		// and 2 stay picked, and the result line names them Hello and Imagine.
		options.performItemClick(null, 1, 0);
		assertEquals("最多投2项", ShadowToast.getTextOfLatestToast());
		vote.findViewById(R.id.voteOk).performClick();
		// Stays 1/2 because only student1 has voted in this one.
		TestApp.waitFor("the counts", () -> "1/2".equals(text(vote.getWindow().getDecorView(), R.id.votedCount)), 5000);
		assertEquals("已投:Hello、Imagine(不可修改)", text(vote.getWindow().getDecorView(), R.id.endDateAndVoted));
		assertEquals(List.of("1票", "0票", "1票"), counts(options));
		vote.finish();

		// the ended vote (student1 voted Student Two) shows only its result
		VoteActivity ended = open(2);
		assertEquals("已投:Student Two(不可修改)", text(ended.getWindow().getDecorView(), R.id.endDateAndVoted));
		assertEquals(View.GONE, ended.findViewById(R.id.voteOk).getVisibility());
		ListView endedOptions = (ListView) ended.findViewById(R.id.choiceOption);
		// Both votes of the ended vote went to its second option.
		assertEquals(List.of("0票", "2票"), counts(endedOptions));
		// the bar of the votes is drawn (the layout it is has no background)
		assertFalse(endedOptions.getAdapter().getView(1, null, endedOptions).findViewById(R.id.progressView).willNotDraw());
	}

	/**
	 * Clicks the vote row, builds VoteActivity from the intent it started, and waits until the
	 * option list has an adapter, that is, until the vote's details have loaded.
	 */
	private VoteActivity open(int row) {
		list.performItemClick(null, row + list.getHeaderViewsCount(), 0);
		VoteActivity vote = Robolectric.buildActivity(VoteActivity.class, TestApp.nextStarted(VoteActivity.class, 2000)).setup().get();
		TestApp.waitFor("the vote", () -> ((ListView) vote.findViewById(R.id.choiceOption)).getAdapter() != null, 5000);
		return vote;
	}

	private View row(int index) {
		return list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
	}

	/**
	 * Idles the main looper first so that updates posted after a vote reach the adapter. Then it
	 * reads each option row's count text in order.
	 */
	private static List<String> counts(ListView options) {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> counts = new ArrayList<>();
		for (int i = 0; i < options.getAdapter().getCount(); i++) {
			counts.add(text(options.getAdapter().getView(i, null, options), R.id.checkNum));
		}
		return counts;
	}

	/**
	 * The id must name a TextView in v; any other view fails the cast.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
