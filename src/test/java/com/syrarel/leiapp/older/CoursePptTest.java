/*
 * Runs a slide lesson end to end under Robolectric. The server starts with its first seeded course
 * given the slides1 files. The learn menu then opens the lesson row, and the lesson screen is
 * checked slide by slide. Every video is made to last 1000 ms, so the idle time in playVideo lets
 * each video end and the screen move on; after the second video the activity must be finishing.
 * The empty TabHost shadows from OlderCourseFlowTest are needed because the menu is built on tabs.
 */
package com.syrarel.leiapp.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.activity.CourseLearnMenuActivity;
import com.syrarel.leiapp.activity.CourseLearnPPTActivity;
import com.syrarel.leiapp.learn.LearnBase;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** A course of slides (the seed's course 101 with the slides1 package): its lesson shows each slide and plays its video, then the next. */
@Config(shadows = { OlderCourseFlowTest.RealTabHost.class, OlderCourseFlowTest.RealTabSpec.class })
public class CoursePptTest extends LearnBase {
	@Override
	protected BackendServer startServer() throws IOException {
		// Edits the seed JSON before the server starts: the first entry of its courses array gets
		// a files property, so the course the app downloads carries the slide package.
		return TestApp.startServer(seed -> seed.getAsJsonArray("courses").get(0).getAsJsonObject().addProperty("files", "slides1"));
	}

	private static String slide(CourseLearnPPTActivity ppt) {
		ImageView image = (ImageView) ppt.findViewById(R.id.course_learn_page_ppt_imageview);
		// Reads the path that the shown bitmap was decoded from, through Robolectric's bitmap
		// shadow; the cast needs the ImageView to hold a BitmapDrawable.
		return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath();
	}

	/** A second after a slide shows, its video starts: the surface comes up, the video plays to its end. */
	private static void playVideo(CourseLearnPPTActivity ppt) {
		// 1100 ms passes the one-second delay after a slide shows, so the video view exists before
		// it is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		SurfaceView surface = LearnBase.views(ppt.findViewById(R.id.course_learn_page_video_layout), SurfaceView.class, v -> true).get(0);
		// The shadow SurfaceView never creates its surface on its own, so each registered callback
		// is called by hand; without this the player never gets a surface to play on.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		// 1500 ms covers the 1000 ms duration from the media info provider, so completion fires
		// and the next slide, or the finish, follows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
	}

	@Test
	public void aSlideLessonShowsEachSlideAndPlaysItsVideoThenCloses() {
		// Every media source reports a 1000 ms duration and no preparation delay, which keeps the
		// idle times in playVideo short and fixed.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		CourseLearnMenuActivity menu = OlderCourseFlowTest.menu(coursePosition);
		ListView sections = (ListView) menu.findViewById(R.id.course_sections_listview);
		// Row 2 is the first lesson: rows 0 and 1 hold the objective and the header, as the menu
		// rows in OlderCourseFlowTest show.
		sections.performItemClick(sections.getChildAt(2), 2, 2);
		CourseLearnPPTActivity ppt = Robolectric.buildActivity(CourseLearnPPTActivity.class,
				TestApp.nextStarted(CourseLearnPPTActivity.class, 2000)).setup().get();
		assertEquals("Saying hello", ((TextView) ppt.findViewById(R.id.header_title_textview)).getText().toString());
		assertTrue(slide(ppt), slide(ppt).endsWith("/image/hello.png"));
		playVideo(ppt);
		assertTrue(slide(ppt), slide(ppt).endsWith("/image/goodbye.png"));
		playVideo(ppt);
		assertTrue(ppt.isFinishing());
	}
}
