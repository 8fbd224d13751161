/*
 * Keeps a per-user SQLite copy of the store catalogue (subjects and their courses) and refreshes
 * it from the network only when the server's store timestamp changes. requestStoreSubjects drives
 * one reused StoreLoader. It first asks for the timestamp and compares it with the one saved in
 * shared preferences. It then either reports the stored list or fetches the courses. Fetched
 * subjects are merged into the database by updateStoreSubjects, and the in-memory list is dropped
 * so the next getStoreSubjects call rereads it through queryStoreSubjects. Results go to whichever
 * callback was passed last.
 */
package com.syrarel.leiapp.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.loader.StoreLoader;
import com.syrarel.leiapp.model.StoreSubject;
import com.syrarel.leiapp.util.ApplicationSettings;

import java.util.ArrayList;

public class StoreManager
{
    /**
     * Receives the outcome of requestStoreSubjects; on success the list is either the stored
     * catalogue or the freshly fetched one, as the timestamp check decides.
     */
    public interface StoreManagerCallback
    {
        void onStoreSubjectsRequestSucceed(ArrayList<StoreSubject> storeSubjects);
        void onStoreSubjectsRequestFail(String message);
    }

    private Context mContext;
    /**
     * Cached result of queryStoreSubjects; null means the next getStoreSubjects call must read the
     * database.
     */
    private ArrayList<StoreSubject> mStoreSubjects;
    /**
     * Built on the first requestStoreSubjects call and reused afterwards, so its token is the one
     * the account had when the loader was built.
     */
    private StoreLoader mStoreLoader;
    /**
     * Replaced on every request, so loader results always reach the most recently supplied
     * callback.
     */
    private StoreManagerCallback mStoreManagerCallback;

    /**
     * Filled with the user id so each account gets its own database file, for example user id 42
     * gives store_42.sqlite.
     */
    private static final String STORE_DB_FILENAME = "store_%s.sqlite";
    private static final int STORE_DB_VERSION = 1;

    /**
     * The table has no primary key; subject_id stays unique only through the count-then-insert
     * check in updateStoreSubjects.
     */
    private static final String STORE_SUBJECT_TABLE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS StoreSubjects (subject_id TEXT, subject_category TEXT)";
    private static final String STORE_SUBJECT_TABLE_INDEX_CREATE_SQL = "CREATE INDEX IF NOT EXISTS StoreSubjectsIndex ON StoreSubjects (subject_id)";

    private static final String STORE_SUBJECT_QUERY_ALL_SQL = "SELECT subject_id, subject_category FROM StoreSubjects ORDER BY subject_id ASC";
    private static final String STORE_SUBJECT_QUERY_COUNT_SQL = "SELECT count(*) FROM StoreSubjects WHERE subject_id = ?";

    /**
     * course_extract and course_status are written when a course row is first inserted and are
     * left unchanged by later updates.
     */
    private static final String STORE_COURSE_TABLE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS StoreCourses (subject_id TEXT, course_id TEXT, course_title TEXT, course_code TEXT, course_introduction TEXT, course_objective TEXT, course_cover TEXT, course_link TEXT, course_price REAL, course_download TEXT, course_extract TEXT, course_status INTEGER, course_size INTEGER, course_progress INTEGER)";
    private static final String STORE_COURSE_TABLE_INDEX_CREATE_SQL = "CREATE INDEX IF NOT EXISTS StoreCoursesIndex ON StoreCourses (course_id, subject_id)";

    /**
     * The column order here fixes the cursor indexes 0 to 12 read in queryStoreSubjects, so both
     * must change together.
     */
    private static final String STORE_COURSE_QUERY_ALL_SQL = "SELECT course_id, course_title, course_code, course_introduction, course_objective, course_cover, course_link, course_price, course_download, course_extract, course_status, course_size, course_progress FROM StoreCourses WHERE subject_id = ? ORDER BY course_id ASC ";
    /**
     * Counts by course_id alone, across all subjects, so a course is matched whichever subject it
     * arrives under.
     */
    private static final String STORE_COURSE_QUERY_COUNT_SQL = "SELECT count(*) FROM StoreCourses WHERE course_id = ?";

    private class StoreDatabseHelper extends SQLiteOpenHelper
    {
        public StoreDatabseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Runs only when the database file is first created; the IF NOT EXISTS clauses keep
            // the statements harmless if the tables already exist.
            db.execSQL(STORE_SUBJECT_TABLE_CREATE_SQL);
            db.execSQL(STORE_SUBJECT_TABLE_INDEX_CREATE_SQL);

            db.execSQL(STORE_COURSE_TABLE_CREATE_SQL);
            db.execSQL(STORE_COURSE_TABLE_INDEX_CREATE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {

        }
    }

    private StoreDatabseHelper mDatabaseHelper;

    public StoreManager(Context context)
    {
        mContext = context.getApplicationContext();

        AccountManager accountManager = ManagerFactory.managerFactory().accountManager();

        // The file name is fixed here from the current user id, so a manager built for one account
        // keeps using that account's database.
        mDatabaseHelper = new StoreDatabseHelper(mContext, String.format(STORE_DB_FILENAME, accountManager.getUserId()), null, LEIApplication.DBVERSION);
    }

    /**
     * Reads the database on the first call and after each update, otherwise returns the same list.
     */
    public ArrayList<StoreSubject> getStoreSubjects()
    {
        if (mStoreSubjects == null)
        {
            mStoreSubjects = queryStoreSubjects();
        }
        
        return mStoreSubjects;
    }

    public void requestStoreSubjects(StoreManagerCallback managerCallback)
    {
        // Stored before the loader is touched so that a restarted request reports to this callback
        // rather than an earlier one.
        mStoreManagerCallback = managerCallback;

        if (mStoreLoader == null)
        {
            mStoreLoader = new StoreLoader(mContext);

            AccountManager accountManager = ManagerFactory.managerFactory().accountManager();

            mStoreLoader.setToken(accountManager.getToken());

            mStoreLoader.setStoreLoaderCallback(new StoreLoader.StoreLoaderCallback()
            {
                @Override
                public void onStoreTimestampSucceed(String timestamp)
                {
                    SharedPreferences preferences = mContext.getSharedPreferences(ApplicationSettings.SHARED_USER_PREFERNECE_NAME, Context.MODE_PRIVATE);

                    String sharedTimestamp = preferences.getString("BankAppSharedPreferenceKeyStoreTimestamp", "");

                    // A changed timestamp is saved before the courses are fetched;
                    // onStoreCoursesFail removes it again so the next request fetches again
                    // instead of treating the failed catalogue as current.
                    if (!sharedTimestamp.equals(timestamp))
                    {
                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putString("BankAppSharedPreferenceKeyStoreTimestamp", timestamp);
                        editor.commit();

                        mStoreLoader.requestCourses();
                    }
                    else
                    {
                        // Timestamps match, so no network fetch happens and the stored list is
                        // reported as is.
                        if (mStoreManagerCallback != null) mStoreManagerCallback.onStoreSubjectsRequestSucceed(getStoreSubjects());
                    }
                }

                @Override
                public void onStoreTimestampFail(String message)
                {
                    if (mStoreManagerCallback != null) mStoreManagerCallback.onStoreSubjectsRequestFail(message);
                }

                @Override
                public void onStoreCoursesSucceed(ArrayList<StoreSubject> storeSubjects)
                {
                    // The database is merged first and the cache cleared after, so a later
                    // getStoreSubjects call rereads the merged rows. The callback itself gets the
                    // list as fetched, which lacks rows that exist only in the database.
                    updateStoreSubjects(storeSubjects);
                    mStoreSubjects = null;

                    if (mStoreManagerCallback != null) mStoreManagerCallback.onStoreSubjectsRequestSucceed(storeSubjects);
                }

                @Override
                public void onStoreCoursesFail(String message)
                {
                    SharedPreferences preferences = mContext.getSharedPreferences(ApplicationSettings.SHARED_USER_PREFERNECE_NAME, Context.MODE_PRIVATE);
                    preferences.edit().remove("BankAppSharedPreferenceKeyStoreTimestamp").commit();

                    if (mStoreManagerCallback != null) mStoreManagerCallback.onStoreSubjectsRequestFail(message);
                }
            });
        }
        else
        {
            // An existing loader has its pending work cancelled before the timestamp request is
            // restarted below.
            mStoreLoader.cancel();
        }
        mStoreLoader.requestTimestamp();
    }

    /**
     * Upserts each subject and its courses, with a count query choosing between insert and update.
     * For example, a subject id with count 0 is inserted with its category, while a count of 1 or
     * more updates the category of every matching row. Rows missing from the new list are kept.
     * The database is closed at the end and the result is always true.
     */
    private boolean updateStoreSubjects(ArrayList<StoreSubject> storeSubjects)
    {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        
        for (int index = 0; index < storeSubjects.size(); index++)
        {
            StoreSubject storeSubject = storeSubjects.get(index);

            int count = 0;

            Cursor cursor = db.rawQuery(STORE_SUBJECT_QUERY_COUNT_SQL, new String[] {storeSubject.getId()});

            if (cursor.moveToNext())
            {
                count = cursor.getInt(0);
            }

            cursor.close();

            if (count == 0)
            {
                ContentValues contentValues = new ContentValues();

                contentValues.put("subject_id", storeSubject.getId());
                contentValues.put("subject_category", storeSubject.getCategory());

                db.insert("StoreSubjects", null, contentValues);

            }
            else
            {
                ContentValues contentValues = new ContentValues();

                contentValues.put("subject_category", storeSubject.getCategory());

                db.update("StoreSubjects", contentValues, "subject_id = ?", new String[] {storeSubject.getId()});
            }

            ArrayList<StoreCourse> storeCourses = storeSubject.getCourses();

            for (int i = 0; i < storeCourses.size(); i++)
            {
                StoreCourse storeCourse = storeCourses.get(i);

                // Reset for each course, so when the count cursor yields no row the value stays 0
                // and the course is inserted.
                count = 0;

                cursor = db.rawQuery(STORE_COURSE_QUERY_COUNT_SQL, new String[] {storeCourse.getId()});

                if (cursor.moveToNext())
                {
                    count = cursor.getInt(0);
                }

                cursor.close();

                if (count == 0)
                {
                    ContentValues contentValues = new ContentValues();

                    contentValues.put("subject_id", storeSubject.getId());
                    contentValues.put("course_id", storeCourse.getId());
                    contentValues.put("course_title", storeCourse.getTitle());
                    contentValues.put("course_code", storeCourse.getCode());
                    contentValues.put("course_introduction", storeCourse.getIntroduction());
                    contentValues.put("course_objective", storeCourse.getObjective());
                    contentValues.put("course_cover", storeCourse.getCover());
                    contentValues.put("course_link", storeCourse.getLink());
                    contentValues.put("course_price", storeCourse.getPrice());
                    contentValues.put("course_download", storeCourse.getDownload());
                    contentValues.put("course_extract", storeCourse.getExtract());
                    contentValues.put("course_status", storeCourse.getStatus());
                    contentValues.put("course_size", storeCourse.getSize());
                    contentValues.put("course_progress", storeCourse.getProgress());

                    db.insert("StoreCourses", null, contentValues);

                }
                else
                {
                    ContentValues contentValues = new ContentValues();

                    // subject_id is rewritten on update, so a course that arrives under another
                    // subject is moved to it.
                    contentValues.put("subject_id", storeSubject.getId());
                    contentValues.put("course_title", storeCourse.getTitle());
                    contentValues.put("course_code", storeCourse.getCode());
                    contentValues.put("course_introduction", storeCourse.getIntroduction());
                    contentValues.put("course_objective", storeCourse.getObjective());
                    contentValues.put("course_cover", storeCourse.getCover());
                    contentValues.put("course_link", storeCourse.getLink());
                    contentValues.put("course_price", storeCourse.getPrice());
                    contentValues.put("course_download", storeCourse.getDownload());
                    contentValues.put("course_size", storeCourse.getSize());
                    contentValues.put("course_progress", storeCourse.getProgress());

                    db.update("StoreCourses", contentValues, "course_id = ?", new String[] {storeCourse.getId()});
                }
            }
        }

        db.close();

        return true;
    }

    /**
     * Rebuilds the whole catalogue: subjects first, ordered by subject_id as text (so "10" sorts
     * before "9"), then one course query per subject, ordered by course_id. Empty tables give an
     * empty list, not null.
     */
    private ArrayList<StoreSubject> queryStoreSubjects()
    {
        ArrayList<StoreSubject> storeSubjects = new ArrayList<StoreSubject>();

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery(STORE_SUBJECT_QUERY_ALL_SQL, null);

        while ((cursor.moveToNext()))
        {
            String subjectId = cursor.getString(0);
            String subjectCategory = cursor.getString(1);

            StoreSubject storeSubject = new StoreSubject();

            storeSubject.setId(subjectId);
            storeSubject.setCategory(subjectCategory);

            storeSubjects.add(storeSubject);
        }

        cursor.close();

        for (int index = 0; index < storeSubjects.size(); index++)
        {
            StoreSubject storeSubject = storeSubjects.get(index);

            cursor = db.rawQuery(STORE_COURSE_QUERY_ALL_SQL, new String[] {storeSubject.getId()});

            ArrayList<StoreCourse> storeCourses = new ArrayList<StoreCourse>();

            while ((cursor.moveToNext()))
            {
                String courseId = cursor.getString(0);
                String courseTitle = cursor.getString(1);
                String courseCode = cursor.getString(2);
                String courseIntroduction = cursor.getString(3);
                String courseObjective = cursor.getString(4);
                String courseCover = cursor.getString(5);
                String courseLink = cursor.getString(6);
                // course_price is stored as REAL but read back as a float.
                float coursePrice = cursor.getFloat(7);
                String courseDownload = cursor.getString(8);
                String courseExtract = cursor.getString(9);
                int courseStatus = cursor.getInt(10);
                int courseSize = cursor.getInt(11);
                int progress = cursor.getInt(12);

                StoreCourse storeCourse = new StoreCourse();

                storeCourse.setId(courseId);
                storeCourse.setTitle(courseTitle);
                storeCourse.setCode(courseCode);
                storeCourse.setIntroduction(courseIntroduction);
                storeCourse.setObjective(courseObjective);
                storeCourse.setCover(courseCover);
                storeCourse.setLink(courseLink);
                storeCourse.setPrice(coursePrice);
                storeCourse.setDownload(courseDownload);
                storeCourse.setExtract(courseExtract);
                storeCourse.setStatus(courseStatus);
                storeCourse.setSize(courseSize);
                storeCourse.setProgress(progress);

                storeCourses.add(storeCourse);
            }

            // Each subject gets a list, which is empty when it has no courses.
            storeSubject.setCourses(storeCourses);

            cursor.close();
        }

        db.close();

        return storeSubjects;
    }
}
