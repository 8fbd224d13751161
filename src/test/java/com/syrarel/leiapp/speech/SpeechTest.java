/*
 * Drives the audio-response page of the sample course under Robolectric, with the microphone and
 * media player both scripted. openPage opens page (2, 3), hooks the media player so that every
 * source it is handed is appended to played, and waits for the first row's automatic sound to
 * finish. readAndStop feeds a reading to the microphone and clicks a row's mic twice around it.
 * The tests then check the score text, word colours, the stored study record and the MP3 that was
 * kept. Each test calls openPage first, which sets the shared item and played, and micOff clears
 * the microphone after each test.
 */
package com.syrarel.leiapp.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.activity.CourseLearnActivity;
import com.syrarel.leiapp.courseparse.LessonLEIAudioResponse;
import com.syrarel.leiapp.courseparse.LessonLEIAudioResponseItem;
import com.syrarel.leiapp.learn.LearnBase;
import com.syrarel.leiapp.view.CourseLearnPageLEIAudioResponseItemView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The audio-response page of the sample course (lesson 3): read a sentence, get it scored, hear it again. */
public class SpeechTest extends LearnBase {
	/**
	 * Each data source the media player is given, in order. Tests wait on its size and compare its
	 * entries to learn which sounds played and in what order.
	 */
	private final List<Object> played = new ArrayList<>();
	/**
	 * The page's first audio-response item view, set by openPage; row(i) and response(i) both read
	 * from it.
	 */
	private CourseLearnPageLEIAudioResponseItemView item;

	@After
	public void micOff() {
		// Removes the scripted source and the per-recording sample counts, so the next test's
		// recordings cannot read this test's reading.
		Microphone.off();
	}

	/** The page, its first row's sound played (each sound lasts 0.2 s on this device). */
	private void openPage() {
		// Identifies a descriptor-backed source by its file's size as a string, so sound(file)
		// builds an equal DataSource from a File. The sounds compared in a test must therefore
		// differ in size.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				return String.valueOf(new FileInputStream(fd).getChannel().size());
			} catch (IOException e) {
				// The lambda cannot throw a checked IOException, so it is rethrown as an assertion
				// failure.
				throw new AssertionError(e);
			}
		});
		// Records every source and reports each one as 200 ms long with no preparation delay, so
		// playback ends quickly under the paused clock.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(200, 0);
		});
		View page = open(2, 3).findViewById(R.id.course_learn_page_view);
		item = views(page, CourseLearnPageLEIAudioResponseItemView.class, v -> true).get(0);
		// Waits for exactly one play that has finished, then empties the list so each test counts
		// only the sounds it triggers itself.
		TestApp.waitFor("the first sound played", () -> played.size() == 1 && !item.isAudioPlaying(), 5000);
		played.clear();
	}

	/** A sound file as the player was handed it: the row opens each file and passes its descriptor, told apart by size. */
	private static DataSource sound(File file) {
		return DataSource.toDataSource(String.valueOf(file.length()));
	}

	private View row(int i) {
		// Rows are offset by one child, so row(0) is child 1; the bracket test's three children
		// fit one leading child plus two rows.
		return item.getChildAt(i + 1);
	}

	/**
	 * The reading is set, and the counts cleared, before the first click, so the new recording's
	 * count starts at zero. The stop click waits until the whole reading plus the silence has been
	 * read: HELLO_BEN is 50 frames × 320 = 16000 samples, plus 0.1 s × 16000 = 1600, so 17600
	 * samples.
	 */
	private void readAndStop(int row, String reading, double silence) {
		Microphone.hear(reading);
		View mic = row(row).findViewById(R.id.course_learn_pronunciation_start_record_image);
		mic.performClick();
		TestApp.waitFor("the reading heard", () -> Microphone.heardAll(silence), 10000);
		mic.performClick();
	}

	private LessonLEIAudioResponse response(int i) {
		// The parsed response behind row i; its getRecord and setRecord read or replace the path
		// of the learner's stored recording.
		return ((LessonLEIAudioResponseItem) item.getLessonSectionItem()).getResponses().get(i);
	}

	@Test
	public void scoreAReadingThenHearIt() throws Exception {
		openPage();
		readAndStop(0, Microphone.HELLO_BEN, 0.1);
		TextView score = (TextView) row(0).findViewById(R.id.record_score_textview);
		// Scoring finishes later than the stop click, so the test polls until the text appears.
		// The expected 77 is 3.875 / 5 = 77.5 % with the fraction dropped.
		TestApp.waitFor("the score", () -> score.getText().length() > 0, 10000);
		// "Hello" fully voiced scores 5 of 5, "Ben" half voiced 2.75: the reading 3.875 of 5
		assertEquals("77", score.getText().toString());
		assertEquals("1/1", ((TextView) row(0).findViewById(R.id.finish_count_textview)).getText().toString());
		Spanned text = (Spanned) ((TextView) row(0).findViewById(R.id.record_content)).getText();
		assertEquals(Color.GREEN, colourOf(text, "hello"));
		assertEquals(Color.RED, colourOf(text, "Ben"));
		// The activity's study record is a JSON array; its first entry carries the same score,
		// plus the per-word detail behind it.
		JSONObject record = new JSONArray(((CourseLearnActivity) learn.get()).studyRecord().getRecord()).getJSONObject(0);
		assertEquals(77, record.getInt("score"));
		assertEquals("[{\"Hello\":5},{\"Ben\":2.75}]", record.getString("detail"));
		// the reading kept as MP3: the second heard, and the silence until the stop
		File mp3 = new File(response(0).getRecord());
		assertEquals(mp3.getPath(), record.getString("filepath"));
		double seconds = Microphone.mp3Seconds(mp3);
		// The reading lasts 1.0 s and 0.1 s of silence follows it, so a length between 1.0 s and
		// 2.5 s allows for the silence that is read before the stop click takes effect.
		assertTrue(seconds + " s", seconds > 1.0 && seconds < 2.5);

		// played back: the original, then the learner's reading
		row(0).findViewById(R.id.course_learn_pronunciation_play_dialog_image).performClick();
		TestApp.waitFor("both sounds played", () -> played.size() == 2 && !item.isAudioPlaying(), 5000);

		// a reading known only from its stored record (the lesson read anew) also comes after the original
		response(0).setRecord(null);
		// Cleared so that the replay below counts only its own two sounds.
		played.clear();
		row(0).findViewById(R.id.course_learn_pronunciation_play_dialog_image).performClick();
		TestApp.waitFor("both sounds played again", () -> played.size() == 2 && !item.isAudioPlaying(), 5000);
		// The original audio plays first and the learner's MP3 second, each matched by file size
		// through sound().
		assertEquals(sound(new File(response(0).getAudio())), played.get(0));
		assertEquals(sound(mp3), played.get(1));
	}

	@Test
	public void noSpeechIsNotScored() {
		openPage();
		// An empty reading is silence from the start; 0.5 s of it is read before the stop click.
		readAndStop(0, "", 0.5);
		TestApp.waitFor("the notice", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, t -> t.getText().toString().equals("录音失败")).size() == 1, 10000);
		// A failed recording leaves no stored path, hides the status background and ends
		// recording.
		assertNull(response(0).getRecord());
		assertEquals(View.GONE, row(0).findViewById(R.id.record_status_background).getVisibility());
		assertFalse(item.isAudioRecording());
	}

	@Test
	public void recordAnMp3AndHearIt() throws Exception {
		openPage();
		row(1).findViewById(R.id.record_content).performClick();
		readAndStop(1, Microphone.HELLO_BEN, 0.5);
		TextView count = (TextView) row(1).findViewById(R.id.finish_count_textview);
		TestApp.waitFor("the recording counted", () -> count.getText().toString().equals("1/1"), 10000);
		// Row 1 shows 100 for the same reading that scores 77 on row 0.
		assertEquals("100", ((TextView) row(1).findViewById(R.id.record_score_textview)).getText().toString());
		double seconds = Microphone.mp3Seconds(new File(response(1).getRecord()));
		// Only a lower bound here, because 0.5 s of silence is read after the 1.0 s reading.
		assertTrue(seconds + " s", seconds > 0.5);

		row(1).findViewById(R.id.course_learn_pronunciation_play_dialog_image).performClick();
		// Only the learner's recording plays for this row: one source, not two.
		TestApp.waitFor("the recording played", () -> played.size() == 1 && !item.isAudioPlaying(), 5000);
	}

	@Test
	public void modelSentenceWithABracketIsShown() {
		openPage();
		// the lesson opened again, its second sentence with a smiley in the model
		response(1).setPrototype("Nice to meet you :)");
		View page = open(2, 3).findViewById(R.id.course_learn_page_view);
		// Three children means the leading child and both rows, so the model sentence containing a
		// bracket still produced its row.
		assertEquals(3, views(page, CourseLearnPageLEIAudioResponseItemView.class, v -> true).get(0).getChildCount());
	}

	private static int colourOf(Spanned text, String word) {
		int at = text.toString().indexOf(word);
		// Looks up the first occurrence of the word, so the word must be in the text. When several
		// spans cover it, the last one returned decides the colour.
		TextAppearanceSpan[] spans = text.getSpans(at, at + word.length(), TextAppearanceSpan.class);
		return spans[spans.length - 1].getTextColor().getDefaultColor();
	}
}
