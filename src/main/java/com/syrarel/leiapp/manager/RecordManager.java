/*
 * Holds study records as static, process-wide maps from course id to a Course, Lesson, Section and
 * Page tree. The maps are loaded lazily from an ACache store and written back on demand. One map
 * keeps the full record and the other the part still waiting to be synced. The init methods create
 * missing tree nodes, the query methods read completion and study time, and the sync methods
 * discard pending data once it is sent. Writes to disk go through the setters, update() and
 * onDestroy(); the last two write only when mUpdate is true.
 */
package com.syrarel.leiapp.manager;

import android.annotation.SuppressLint;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.record.model.Course;
import com.syrarel.leiapp.record.model.Lesson;
import com.syrarel.leiapp.record.model.Page;
import com.syrarel.leiapp.record.model.Section;
import com.syrarel.leiapp.util.LogUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.afinal.simplecache.ACache;

@SuppressLint("UseSparseArrays")
public class RecordManager {
	/**
	 * Full record tree per course id, cached under "record"; studyRecordCourse holds entries
	 * awaiting sync, cached under "syncRecord".
	 */
	public static HashMap<Integer, Course> recordCourse;
	public static HashMap<Integer, Course> studyRecordCourse;
	/**
	 * Set by other code to request persistence; update() and onDestroy() write both maps only when
	 * it is true, then reset it.
	 */
	public static boolean mUpdate = false;

	public static HashMap<Integer, Course> getRecordCourse() {
		if (recordCourse == null) {
			try {
				recordCourse = (HashMap<Integer, Course>) ACache
						.getCourseRecordsCache().getAsObject("record");
			} catch (Exception e) {
				// An unreadable cache entry removes the per-user "<userId>_recordtimestamp"
				// preference and the cached object. recordCourse stays null and is replaced by an
				// empty map below.
				String key = ManagerFactory.managerFactory().accountManager()
						.getUserId()
						+ "_recordtimestamp";
				LEIApplication.getInstance().getSharePref("record").edit()
						.remove(key).commit();
				ACache.getCourseRecordsCache().remove("record");
			}
		}
		// Also covers a missing cache entry, so the method never returns null; the same timestamp
		// and cache cleanup is repeated.
		if (recordCourse == null) {
			recordCourse = new HashMap<Integer, Course>();
			String key = ManagerFactory.managerFactory().accountManager()
					.getUserId()
					+ "_recordtimestamp";
			LEIApplication.getInstance().getSharePref("record").edit()
					.remove(key).commit();
			ACache.getCourseRecordsCache().remove("record");
		}
		return recordCourse;
	}

	public synchronized static void setRecordCourse(
			HashMap<Integer, Course> re) {
		// Remove then put replaces the cached object; the field then points at the map passed in.
		ACache.getCourseRecordsCache().remove("record");
		ACache.getCourseRecordsCache().put("record", re);
		recordCourse = re;
	}

	public static HashMap<Integer, Course> getStudyRecordCourse() {
		if (studyRecordCourse == null) {
			studyRecordCourse = (HashMap<Integer, Course>) ACache
					.getCourseRecordsCache().getAsObject("syncRecord");
		}
		if (studyRecordCourse == null) {
			studyRecordCourse = new HashMap<Integer, Course>();
			ACache.getCourseRecordsCache().remove("syncRecord");
		}
		return studyRecordCourse;
	}

	public synchronized static void setStudyRecordCourse(
			HashMap<Integer, Course> re) {
		// A null map is ignored, leaving both the cache and the field as they were.
		if (re != null) {
			ACache.getCourseRecordsCache().remove("syncRecord");
			ACache.getCourseRecordsCache().put("syncRecord", re);
			studyRecordCourse = re;
		}
	}

	/**
	 * Creates any missing Course, Lesson, Section and Page node along the path, so later get calls
	 * on that path cannot return null; existing nodes are kept. E.g. (1,2,3,4) on an empty map
	 * adds one node at each level.
	 */
	public static void initStudyPage(int courseID, int lessonID, int sectionID,
			int pageID) {
		if (!getRecordCourse().containsKey(courseID)) {
			getRecordCourse().put(courseID, new Course());
		}
		if (!getRecordCourse().get(courseID).getLessons().containsKey(lessonID)) {
			getRecordCourse().get(courseID).getLessons()
					.put(lessonID, new Lesson());
		}
		if (!getRecordCourse().get(courseID).getLessons().get(lessonID)
				.getSections().containsKey(sectionID)) {
			getRecordCourse().get(courseID).getLessons().get(lessonID)
					.getSections().put(sectionID, new Section());
		}
		if (!getRecordCourse().get(courseID).getLessons().get(lessonID)
				.getSections().get(sectionID).getPages().containsKey(pageID)) {
			getRecordCourse().get(courseID).getLessons().get(lessonID)
					.getSections().get(sectionID).getPages()
					.put(pageID, new Page());
		}
	}

	public static void initStudyLesson(int courseID, int lessonID) {
		if (!getRecordCourse().containsKey(courseID)) {
			getRecordCourse().put(courseID, new Course());
		}
		if (!getRecordCourse().get(courseID).getLessons().containsKey(lessonID)) {
			getRecordCourse().get(courseID).getLessons()
					.put(lessonID, new Lesson());
		}
	}

	public static void initStudySection(int courseID, int lessonID,
			int sectionID) {
		if (!getRecordCourse().containsKey(courseID)) {
			getRecordCourse().put(courseID, new Course());
		}
		if (!getRecordCourse().get(courseID).getLessons().containsKey(lessonID)) {
			getRecordCourse().get(courseID).getLessons()
					.put(lessonID, new Lesson());
		}
		if (!getRecordCourse().get(courseID).getLessons().get(lessonID)
				.getSections().containsKey(sectionID)) {
			getRecordCourse().get(courseID).getLessons().get(lessonID)
					.getSections().put(sectionID, new Section());
		}
	}

	/**
	 * Same path creation, applied to the pending-sync map.
	 */
	private static void initRecordPage(int courseID, int lessonID,
			int sectionID, int pageID) {
		if (!getStudyRecordCourse().containsKey(courseID)) {
			getStudyRecordCourse().put(courseID, new Course());
		}
		if (!getStudyRecordCourse().get(courseID).getLessons()
				.containsKey(lessonID)) {
			getStudyRecordCourse().get(courseID).getLessons()
					.put(lessonID, new Lesson());
		}
		if (!getStudyRecordCourse().get(courseID).getLessons().get(lessonID)
				.getSections().containsKey(sectionID)) {
			getStudyRecordCourse().get(courseID).getLessons().get(lessonID)
					.getSections().put(sectionID, new Section());
		}
		if (!getStudyRecordCourse().get(courseID).getLessons().get(lessonID)
				.getSections().get(sectionID).getPages().containsKey(pageID)) {
			getStudyRecordCourse().get(courseID).getLessons().get(lessonID)
					.getSections().get(sectionID).getPages()
					.put(pageID, new Page());
		}
	}

	/**
	 * Ensures the page exists both in the full record and in the pending-sync record.
	 */
	public static void initPage(int courseID, int lessonID, int sectionID,
			int pageID) {
		initStudyPage(courseID, lessonID, sectionID, pageID);
		initRecordPage(courseID, lessonID, sectionID, pageID);
	}

	/**
	 * Drops all pending sync data from cache and memory; the next getStudyRecordCourse reloads
	 * from the cache or starts with an empty map.
	 */
	public static void syncSuccessed() {
		ACache.getCourseRecordsCache().remove("syncRecord");
		studyRecordCourse = null;
	}

	/**
	 * Acts only when the sync map is already in memory; it removes the one matching course id and
	 * saves the remaining map again.
	 */
	public static void syncOneCourseSuccessed(int storeCourseID) {
		if (studyRecordCourse != null) {
			Iterator<Integer> ite = studyRecordCourse.keySet().iterator();
			while (ite.hasNext()) {
				int courseID = ite.next();
				if (courseID == storeCourseID) {
					studyRecordCourse.remove(courseID);
					break;
				}
			}
			setStudyRecordCourse(studyRecordCourse);
		}
	}

	public static void update() {
		if (mUpdate) {
			setRecordCourse(recordCourse);
			setStudyRecordCourse(studyRecordCourse);
			LogUtil.err("record update...");
		}
		mUpdate = false;
	}

	public static boolean isPageComplete(int courseID, int lessonID,
			int sectionID, int pageID) {
		initStudyPage(courseID, lessonID, sectionID, pageID);
		// recordCourse is read directly because initStudyPage goes through getRecordCourse, which
		// loads or creates the map, and builds the page.
		int complete = recordCourse.get(courseID).getLessons().get(lessonID)
				.getSections().get(sectionID).getPages().get(pageID)
				.getComplete();
		// Only a value of 1 counts as complete.
		if (complete == 1)
			return true;
		else
			return false;
	}

	public static int sectionStudyTime(int courseID, int lessonID, int sectionID) {
		int time = 0;
		try {
			// Any missing node on the path throws inside the try, leaving time at 0.
			time = getRecordCourse().get(courseID).getLessons().get(lessonID)
					.getSections().get(sectionID).getStudyTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stored time divided by 60 with integer truncation, e.g. 150 gives 2.
		return time / 60;
	}

	public static int sectionScore() {
		return 0;
	}

	public synchronized static void onDestroy() {
		// Shallow clones are taken before the shared maps are cleared, so the clones still hold
		// the entries that are written below when mUpdate is set.
		HashMap<Integer, Course> _recordCourse = null, _studyRecordCourse = null;
		if (recordCourse == null)
			_recordCourse = null;
		else
			_recordCourse = (HashMap<Integer, Course>) recordCourse.clone();
		if (studyRecordCourse != null)
			_studyRecordCourse = (HashMap<Integer, Course>) studyRecordCourse
					.clone();

		if (studyRecordCourse != null) {
			studyRecordCourse.clear();
			studyRecordCourse = null;
		}

		if (recordCourse != null) {
			recordCourse.clear();
			recordCourse = null;
		}

		if (mUpdate) {
			setRecordCourse(_recordCourse);
			setStudyRecordCourse(_studyRecordCourse);
		}
		mUpdate = false;
	}
}
