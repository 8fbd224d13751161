/*
 * Seeds the app's cache with a record tree of one course, lesson, section and page, keyed 101, 2,
 * 3 and 7. It then opens the record-dump screen, clicks its button and reads back the JSON that
 * the screen stored under "hello". The cache is written with ACache.FILE_NAME_FORMAT switched off.
 * The @After method turns it back on and removes the cache directory, so later tests see neither
 * the setting nor the files.
 */
package com.syrarel.leiapp.older;

import static org.junit.Assert.assertEquals;

import com.syrarel.leiapp.record.model.Course;
import com.syrarel.leiapp.record.model.Lesson;
import com.syrarel.leiapp.record.model.Page;
import com.syrarel.leiapp.record.model.Section;
import com.syrarel.leiapp.test.TestGetRecordActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;

import org.afinal.simplecache.ACache;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The record-dump test screen (nothing opens it): its button turns the cached course records into JSON under "hello". */
@RunWith(RobolectricTestRunner.class)
public class TestGetRecordTest {
	private static final File DIR = new File("/sdcard/syrarel");

	@After
	public void clean() throws Exception {
		ACache.FILE_NAME_FORMAT = true;
		// The walk is sorted in reverse order so that each directory's contents are deleted before
		// the directory itself, because File.delete does not remove a non-empty directory.
		if (DIR.exists()) Files.walk(DIR.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
	}

	@Test
	public void buttonWritesTheRecordsAsJson() throws Exception {
		Page page = new Page();
		page.setPageID(7);
		page.setScore(90);
		page.setComplete(1);
		page.setRemark("r");
		// The assertions below read 60 back as studyTime and 80 as score.
		Section section = new Section(3, 60, 80);
		section.getPages().put(7, page);
		Lesson lesson = new Lesson();
		lesson.getSections().put(3, section);
		Course course = new Course();
		course.getLessons().put(2, lesson);
		HashMap<Integer, Course> records = new HashMap<>();
		records.put(101, course);
		// Switched off before the put so the entry is written in this naming mode. clean()
		// restores true.
		ACache.FILE_NAME_FORMAT = false;
		ACache.get(DIR).put("2060178124", records);

		// The button has no id here. It is reached as the first child of textView1's parent.
		TestGetRecordActivity screen = Robolectric.buildActivity(TestGetRecordActivity.class).setup().get();
		((android.view.ViewGroup) screen.findViewById(com.syrarel.leiapp.R.id.textView1).getParent()).getChildAt(0).performClick();

		// Only the first element of each JSON array is read, since the seeded tree has exactly one
		// entry at each level.
		JSONObject c = new JSONObject(ACache.get(DIR).getAsString("hello")).getJSONArray("courses").getJSONObject(0);
		assertEquals(101, c.getInt("courseID"));
		JSONObject s = c.getJSONArray("lessons").getJSONObject(0).getJSONArray("sections").getJSONObject(0);
		assertEquals(2, c.getJSONArray("lessons").getJSONObject(0).getInt("lessonID"));
		assertEquals(80, s.getInt("score"));
		assertEquals(60, s.getInt("studyTime"));
		JSONObject p = s.getJSONArray("pages").getJSONObject(0);
		assertEquals(7, p.getInt("pageID"));
		// The page's remark is written out under the key "record".
		assertEquals("r", p.getString("record"));
	}
}
