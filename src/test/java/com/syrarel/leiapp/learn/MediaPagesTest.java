package com.syrarel.leiapp.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.CourseLearnActivity;
import com.syrarel.leiapp.activity.VideoPlayActivity;
import com.syrarel.leiapp.view.CourseLearnPageLEIAudioResponseItemView;
import com.syrarel.leiapp.view.CourseLearnPageLEIRolePlayItemView;
import com.syrarel.leiapp.view.CourseLearnPageLEIVideoItemView;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import com.syrarel.leiapp.TestApp;

/** Lesson 3 of the sample course: a video page and a role play. */
public class MediaPagesTest extends LearnBase {
	@Test
	public void videoFullScreenAndRolePlay() {
		CourseLearnActivity learnActivity = open(2, 1);
		View page = learnActivity.findViewById(R.id.course_learn_page_view);
		// the device plays the lesson's media files: a one-second clip each
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// played on the page, then full screen from where it is
		views(page, android.widget.ImageButton.class, v -> v.getVisibility() == View.VISIBLE).get(0).performClick();
		idle();
		views(page, android.widget.ImageButton.class, v -> true).get(1).performClick();
		VideoPlayActivity video = start(VideoPlayActivity.class, 2000);
		assertTrue(video.getIntent().getStringExtra("filePath").endsWith("lesson-03/video/dialogue.mp4"));
		back(video);

		// the role play: a speaker chosen, the lines to say offered
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
		learnActivity.findViewById(R.id.course_learn_toolbar_next).performClick();
		idle();
		((View) text(page, "Anna").getParent()).performClick();
		View panel = learnActivity.findViewById(R.id.course_learn_page_lei_role_play_view_layout);
		TestApp.waitFor("the role play's help choice", () -> panel.getVisibility() == View.VISIBLE, 5000);
		assertEquals("Hello, Ben!", ((TextView) learnActivity.findViewById(R.id.course_learn_page_lei_role_play_a_textview)).getText().toString());
		assertEquals("Hello, ___!", ((TextView) learnActivity.findViewById(R.id.course_learn_page_lei_role_play_b_textview)).getText().toString());
		learnActivity.findViewById(R.id.course_learn_page_lei_role_play_b_layout).performClick();
		learnActivity.findViewById(R.id.course_learn_page_lei_role_play_button).performClick();
		idle();
		assertEquals(1, ((com.syrarel.leiapp.courseparse.LessonLEIRolePlayItem) views(page, CourseLearnPageLEIRolePlayItemView.class, v -> true).get(0)
				.getLessonSectionItem()).getSelection());
		assertEquals(1, views(page, TextView.class, v -> v.getText().toString().endsWith("Hello, ___!")).size()); // the line to say

		// a tap on the toolbar only cancels the role play, and its recording stops: the speakers are offered again
		learnActivity.findViewById(R.id.course_learn_toolbar_note).performClick();
		assertTrue(text(page, "Anna").isShown());
	}
}
