/*
 * Keeps the app-wide set of active LessonManager downloads keyed by course id and lesson index,
 * caps how many may run at once and cancels each one on removal. getInstance lazily builds one
 * shared pool, and its plain HashMap is shared with callers without locking.
 */
package com.syrarel.leiapp.manager;

import android.content.Context;
import android.view.View;

import com.syrarel.leiapp.LEIApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class LessonManagerPool {

    private HashMap<String, LessonManager> mLessonManagersMap;
    private Context mContext;

    private static LessonManagerPool mInstance;

    public LessonManagerPool(Context context) {
        mLessonManagersMap = new HashMap<String, LessonManager>();
    }

    public static synchronized LessonManagerPool getInstance() {
        if (mInstance == null) {
            mInstance = new LessonManagerPool(LEIApplication.getInstance());
        }

        return mInstance;
    }

    /**
     * The key is the course id and the zero-based lesson index joined by a dash, e.g. "c7-0". The
     * lookup methods below need keys built the same way, and a second manager for the same lesson
     * replaces the first in the map without cancelling it.
     */
    public void addLessonManager(LessonManager lessonManager) {
        String key = String.format("%s-%s", lessonManager.getStoreCourse()
                .getId(), lessonManager.getLesson().getIndex());
        mLessonManagersMap.put(key, lessonManager);
    }

    /**
     * The key must be present, since the manager is fetched and cancelled before it is removed.
     */
    public void removeLessonManager(String courseLessonkey) {
        mLessonManagersMap.get(courseLessonkey).cancelPackageRequest();
        mLessonManagersMap.remove(courseLessonkey);
    }

    public boolean hasLessonManager(String courseLessonkey) {
        return mLessonManagersMap.containsKey(courseLessonkey);
    }

    public LessonManager getLessonManager(String courseLessonkey) {
        return mLessonManagersMap.get(courseLessonkey);
    }

    public HashMap<String, LessonManager> getLessonManagerMap() {
        return mLessonManagersMap;
    }

    private final int MAX_DOWNLOAD_COUNT = 3;

    /**
     * Allows at most three entries: with three managers pooled it returns false.
     */
    public boolean canAddDownload() {
        return mLessonManagersMap == null
                || mLessonManagersMap.size() < MAX_DOWNLOAD_COUNT;
    }

    public void pop(String msg, boolean isLong) {
    }

    public void cancelAll() {
        if (mLessonManagersMap != null) {
            // Iterates over a copy because removeLessonManager deletes from the live map, which
            // would break an iterator over it.
            HashMap<String, LessonManager> temLMMap = (HashMap<String, LessonManager>) mLessonManagersMap.clone();
            Iterator<String> its = temLMMap.keySet().iterator();
            while (its.hasNext()) {
                String key = its.next();
                removeLessonManager(key);
            }
        }

    }

    private static final HashMap<String, List<View>> sLessonRowsMap = new HashMap<String, List<View>>();

    /** The lesson rows of MyStoreCourseDetailActivity, per course id, kept with their downloads. */
    public static HashMap<String, List<View>> getMap() {
        return sLessonRowsMap;
    }

}
