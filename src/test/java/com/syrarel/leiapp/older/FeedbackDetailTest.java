/*
 * Sends a feedback as student1 through FeedbackActivity, then fetches the user's thread through
 * the FeedsManager to learn the entry's stored time. FeedbackDetail is then opened in two ways.
 * With that time as the fankuiTime extra, the entry is loaded from the server. With pre and index
 * 0, it is read from the thread the manager already holds. The test starts the server and the
 * After method stops it.
 */
package com.syrarel.leiapp.older;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.activity.FeedbackActivity;
import com.syrarel.leiapp.activity.FeedbackDetail;
import com.syrarel.leiapp.manager.FeedsManager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.model.Feedback;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The feedback reply screen (nothing opens it): an entry of the user's thread, read back from the server by its time or from the fetched thread. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackDetailTest {
	private BackendServer server;

	@After
	public void stop() {
		// Stops the backend that the test started.
		server.stop();
	}

	private static String text(FeedbackDetail d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheSentFeedbackByTimeAndFromTheThread() {
		server = TestApp.startServer();
		TestApp.login(server, "student1", "pass1");
		FeedbackActivity send = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((EditText) send.findViewById(R.id.feedback_detail_edittext)).setText("a &lt;b&gt; night mode");
		send.findViewById(R.id.feedback_submit_button).performClick();
		TestApp.waitFor("the feedback sent", send::isFinishing, 5000);

		FeedsManager feeds = ManagerFactory.managerFactory().feedbackManager();
		// A one-slot array lets the anonymous callback hand back either the failure message or the
		// list; the wait only needs the slot to be non-null.
		Object[] thread = new Object[1];
		// Both outcomes fill the slot, so a failure also ends the wait and then shows up in the
		// size assertion instead of a timeout.
		feeds.requestFeedbackByUserIdAndTime(null, new FeedsManager.FeedsFeedbackCallback() {
			public void onFeedbackSucceed() {
			}

			public void onFeedbackFail(String msg) {
				thread[0] = msg;
			}

			@Override
			public void onFeedbackRequestJsonSucceed(List<Feedback> fds) {
				thread[0] = fds;
			}
		});
		TestApp.waitFor("the thread", () -> thread[0] != null, 5000);
		// Exactly one entry, the one just sent; its stored date-time is the key that the by-time
		// screen is opened with.
		assertEquals(1, feeds.getFeedbacks().size());
		String time = feeds.getFeedbacks().get(0).getDateTime();

		Intent byTime = new Intent(RuntimeEnvironment.getApplication(), FeedbackDetail.class).putExtra("fankuiTime", time);
		FeedbackDetail d = Robolectric.buildActivity(FeedbackDetail.class, byTime).setup().get();
		// The entry arrives asynchronously, so the wait is on the time field showing the value
		// fetched earlier.
		TestApp.waitFor("the entry", () -> text(d, R.id.fankui_time).equals(time), 5000);
		assertEquals("a <b> night mode", text(d, R.id.fankui_content));
		// No reply has been made, so the reply field shows the screen's placeholder text.
		assertEquals("暂无回复！", text(d, R.id.reply_content));

		Intent pre = new Intent(RuntimeEnvironment.getApplication(), FeedbackDetail.class).putExtra("pre", true).putExtra("index", 0);
		FeedbackDetail p = Robolectric.buildActivity(FeedbackDetail.class, pre).setup().get();
		// Taken from the thread the manager already holds, so this screen fills in during setup
		// and needs no wait.
		assertEquals(time, text(p, R.id.fankui_time));
	}
}
