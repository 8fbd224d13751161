/*
 * Test screen that reads a cached map of course records from a fixed external-storage cache
 * directory. It turns the map into a JSON string and stores that string back in the same cache
 * under another key. get(View) runs this, and buildRecordJson nests one JSON array per level:
 * courses, then each course's notes and bookmarks, then lessons, sections and pages. Failures
 * while building or storing are only printed.
 */
package com.syrarel.leiapp.test;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.courseparse.StoreCourseBookmark;
import com.syrarel.leiapp.courseparse.StoreCourseNote;
import com.syrarel.leiapp.record.model.Course;
import com.syrarel.leiapp.record.model.Lesson;
import com.syrarel.leiapp.record.model.Page;
import com.syrarel.leiapp.record.model.Section;
import com.syrarel.leiapp.util.LogUtil;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.afinal.simplecache.ACache;
import org.json.JSONArray;
import org.json.JSONObject;

public class TestGetRecordActivity extends BaseActivity {
	TextView content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_get_record);
		content = (TextView) findViewById(R.id.textView1);

	}

	public void get(View v) {
		content.setText("");
		// The cache root is a fixed path on external storage.
		ACache acache = ACache.get(new File("/sdcard/syrarel"));
		// FILE_NAME_FORMAT is assigned through the class, so this static setting changes for every
		// ACache use in the process, not just this instance.
		ACache.FILE_NAME_FORMAT = false;
		// The record map is read under a fixed key. The result is a plain Object and may be null.
		Object obj = acache.getAsObject("2060178124");
		// Unchecked cast done outside the try, so a cached object of another type throws here. A
		// null result only fails later inside buildRecordJson(), where the catch prints it.
		HashMap<Integer, Course> map = (HashMap<Integer, Course>) obj;
		try {
			// On success the JSON text is stored under "hello". Any exception skips the put.
			String recordJson = buildRecordJson(map);
			acache.put("hello", recordJson);
			LogUtil.err("1");
		} catch (Exception e) {
			e.printStackTrace();
		}

		LogUtil.err("1");

	}

	/**
	 * Builds {"courses":[...]}, where each course holds courseID, courseType -1, notes, bookmarks
	 * and lessons. For course 7 with lesson 1, section 2 and page 3 and no notes, the output is
	 * courses[0].lessons[0].sections[0].pages[0].pageID = 3. HashMap iteration decides the array
	 * order.
	 */
	private String buildRecordJson(HashMap<Integer, Course> map) throws Exception {
		HashMap<Integer, Course> syncCourses = map;
		Set<Integer> courseIDs = syncCourses.keySet();
		Iterator<Integer> courseIDIterator = courseIDs.iterator();
		JSONArray coursesJsonArray = new JSONArray();
		JSONObject recordJsonObject = new JSONObject();
		while (courseIDIterator.hasNext()) {
			// 获取课程的所有信息
			int courseID = courseIDIterator.next();
			JSONObject courseJsonObject = new JSONObject();
			courseJsonObject.put("courseID", courseID);
			// 课程类型
			courseJsonObject.put("courseType", -1);

			// 获取笔记信息
			JSONArray notesJsonArray = new JSONArray();
			// getNotes may return null. The empty branch then leaves notesJsonArray empty, so
			// "notes" is still written as [].
			HashMap<String, StoreCourseNote> tempNotesMap = syncCourses.get(
					courseID).getNotes();
			if (tempNotesMap == null) {
			} else {
				Set<String> keyNotes = tempNotesMap.keySet();
				Iterator<String> iteratorNotes = keyNotes.iterator();
				while (iteratorNotes.hasNext()) {
					String key = iteratorNotes.next();
					StoreCourseNote tempNote = tempNotesMap.get(key);
					JSONObject jsonNote = new JSONObject();
					// The map key itself is not written. Each note is placed only by its lesson,
					// section and page ids.
					jsonNote.put("lessonID", tempNote.getLesson());
					jsonNote.put("sectionID", tempNote.getSection());
					jsonNote.put("pageID", tempNote.getPage());
					jsonNote.put("text", tempNote.getText());
					// A stored date is written as epoch milliseconds. When the date is missing,
					// the current Calendar time is put instead, also as epoch milliseconds.
					jsonNote.put("date", tempNote.getDate() != null ? tempNote
							.getDate().getTime() : Calendar.getInstance()
							.getTimeInMillis());
					notesJsonArray.put(jsonNote);
				}
			}
			courseJsonObject.put("notes", notesJsonArray);

			// 获取书签信息
			JSONArray bookmarksJsonArray = new JSONArray();
			HashMap<String, StoreCourseBookmark> tempBmMap = syncCourses.get(
					courseID).getBookMarks();

			if (tempBmMap == null) {
			} else {
				Set<String> tempkeyBm = tempBmMap.keySet();
				Iterator<String> iteratorBm = tempkeyBm.iterator();
				while (iteratorBm.hasNext()) {
					String ket = iteratorBm.next();
					StoreCourseBookmark tempBm = tempBmMap.get(ket);
					JSONObject jsonBm = new JSONObject();
					jsonBm.put("lessonID", tempBm.getLesson());
					jsonBm.put("sectionID", tempBm.getSection());
					jsonBm.put("pageID", tempBm.getPage());
					jsonBm.put("text", tempBm.getText());
					// Uses the same date rule as notes: the stored time in milliseconds, or the
					// current time when the date is null.
					jsonBm.put("date", tempBm.getDate() != null ? tempBm
							.getDate().getTime() : Calendar.getInstance()
							.getTimeInMillis());
					bookmarksJsonArray.put(jsonBm);
				}
			}
			courseJsonObject.put("bookmarks", bookmarksJsonArray);

			// 获取lessons
			JSONArray lessonsJsonArray = new JSONArray();
			HashMap<Integer, com.syrarel.leiapp.record.model.Lesson> lessonsMap = syncCourses
					.get(courseID).getLessons();
			// Unlike notes and bookmarks, lessons, sections and pages have no null check. A null
			// map throws here, and get() catches it and prints it.
			Set<Integer> lessonIDs = lessonsMap.keySet();
			Iterator<Integer> lessonIDIterator = lessonIDs.iterator();
			while (lessonIDIterator.hasNext()) {
				int lessonID = lessonIDIterator.next();
				JSONObject lessonJsonObject = new JSONObject();
				lessonJsonObject.put("lessonID", lessonID);
				// 获取 sections
				JSONArray sectionsJsonArray = new JSONArray();
				HashMap<Integer, Section> sectionsMap = lessonsMap
						.get(lessonID).getSections();
				Set<Integer> sectionIDs = sectionsMap.keySet();
				Iterator<Integer> sectionIDIterator = sectionIDs.iterator();
				while (sectionIDIterator.hasNext()) {
					int sectionID = sectionIDIterator.next();
					JSONObject sectionJsonObject = new JSONObject();
					Section tempSection = sectionsMap.get(sectionID);
					sectionJsonObject.put("sectionID", sectionID);
					// Each section carries its study time, score and completion status next to its
					// id.
					sectionJsonObject.put("studyTime",
							tempSection.getStudyTime());
					sectionJsonObject.put("score",
							tempSection.getSectionScore());
					sectionJsonObject.put("completionstatus",
							tempSection.getCompletionstatus());
					// 获取 pages
					JSONArray pagesJsonArray = new JSONArray();
					HashMap<Integer, Page> pagesMap = tempSection.getPages();
					Set<Integer> pageIDs = pagesMap.keySet();
					Iterator<Integer> pageIDIterator = pageIDs.iterator();
					while (pageIDIterator.hasNext()) {
						int pageID = pageIDIterator.next();
						Page tempPage = tempSection.getPages().get(pageID);
						JSONObject pageJsonObject = new JSONObject();
						pageJsonObject.put("pageID", pageID);
						pageJsonObject.put("studyTime",
								tempPage.getPageStudyTime());
						pageJsonObject.put("score", tempPage.getScore());
						pageJsonObject.put("complete", tempPage.getComplete());
						String tempRemark = pagesMap.get(pageID).getRemark();
						// The page's remark is sent under the key "record".
						pageJsonObject.put("record", tempRemark);
						pagesJsonArray.put(pageJsonObject);
					}

					sectionJsonObject.put("pages", pagesJsonArray);
					sectionsJsonArray.put(sectionJsonObject);
				}
				lessonJsonObject.put("sections", sectionsJsonArray);
				lessonsJsonArray.put(lessonJsonObject);
			}
			courseJsonObject.put("lessons", lessonsJsonArray);

			coursesJsonArray.put(courseJsonObject);
		}
		// Courses are written only under the top-level "courses" key.
		recordJsonObject.put("courses", coursesJsonArray);

		return recordJsonObject.toString();
	}

}
