/*
 * Uploads a learner's study progress, notes and bookmarks to the backend and downloads study
 * records back into local storage. Each public entry point first records which kind of request it
 * is in mSyncLoaderSyncType, then sets the URL, token and body and runs the request. The
 * handleResponse, handleSucceed and handleFail overrides then branch on that stored type to check
 * the reply and call the matching callback. Because one field holds the mode, an instance handles
 * one request at a time. Downloaded records are parsed into note, bookmark and study-record rows
 * and saved through the DAOs opened for mUserName.
 */
package com.syrarel.leiapp.loader;

import android.annotation.SuppressLint;
import android.content.Context;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.course.bookmark.dao.BookmarkDao;
import com.syrarel.leiapp.course.bookmark.model.BookMarkModel;
import com.syrarel.leiapp.course.note.dao.NoteDao;
import com.syrarel.leiapp.course.note.model.NoteModel;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.courseparse.StoreCourseBookmark;
import com.syrarel.leiapp.courseparse.StoreCourseNote;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.record.dao.StudyRecordDao;
import com.syrarel.leiapp.record.manager.StudyRecordManager;
import com.syrarel.leiapp.record.model.Course;
import com.syrarel.leiapp.record.model.Lesson;
import com.syrarel.leiapp.record.model.Page;
import com.syrarel.leiapp.record.model.Section;
import com.syrarel.leiapp.record.table.StudyRecord;
import com.syrarel.leiapp.util.JsonUtil;
import com.syrarel.leiapp.util.LogUtil;
import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.table.UserInfo;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A loader whose request kind is fixed by whichever entry method was called last; the callbacks it
 * reports to are set separately before any request runs.
 */
public class SyncLoader extends BaseLoader
{
    /**
     * Sent as the version field of a record upload. It starts at 2 and becomes 1 after
     * overrideRecord or a recover-mode upload, and no shown code sets it back to 2.
     */
    private int version = 2;

    /**
     * When this is set, handleResponse, handleSucceed and handleFail consult only it and ignore
     * mRequestLoaderCallback, so download parsing and timestamp capture run only while it is null.
     */
    private SyncLoaderCallback mSyncLoaderCallback;
    private RequestLoaderCallback mRequestLoaderCallback;

    /**
     * Holds one of the five type constants below, chosen by the entry method that started the
     * current request.
     */
    private int mSyncLoaderSyncType;

    /**
     * Upload URL formats take the backend host first, then for notes and bookmarks the store
     * course id and the user id.
     */
    private final String SYNC_LOADER_NOTES_UPLOAD_FORMAT = "%s/course/notes/%s/%s?role=9";
    private final String SYNC_LOADER_BOOKMARKS_UPLOAD_FORMAT = "%s/course/bookmarks/%s/%s?role=9";
    private final String SYNC_LOADER_RECORDS_UPLOAD_FORMAT = "%s/studyrecord/update";
    private final String SYNC_LOADER_RECORDS_GETTIMESTAMP_FORMAT = "%s/studyrecord/timestamp?userID=%s&role=9";
    private final String SYNC_LOADER_RECORDS_GET_FORMAT = "%s/course/records/%s/%s?role=9";
    /**
     * Request kinds stored in mSyncLoaderSyncType; the first three report through
     * SyncLoaderCallback and the last two through RequestLoaderCallback.
     */
    private final int PACKAGE_LOADER_TYPE_RECORDS_UPLOAD = 1;
    private final int PACKAGE_LOADER_TYPE_NOTES_UPLOAD = 2;
    private final int PACKAGE_LOADER_TYPE_BOOKMARKS_UPLOAD = 3;
    private final int REQUEST_STUDYRECORD_TYPE = 4;
    private final int REQUEST_STUDYRECORD_TIMESTAMP_TYPE = 5;
    /**
     * Filled from the timestamp reply in handleResponse and passed to
     * onRequestRecordTimestampSuccess afterwards.
     */
    private String mTimestamp;
    private String mUserId;
    /**
     * When true, a record upload is sent with version 1 and the local notes, bookmarks and records
     * are not marked as synced after success.
     */
    public boolean mRecover;
    /**
     * Passed to every NoteDao, BookmarkDao, StudyRecordDao and StudyRecordManager this class
     * opens, so it must be set before uploading or parsing records.
     */
    private String mUserName;
    /**
     * Supplies the course id and the notes and bookmarks for the two package uploads, and receives
     * the size reported through handleContentLength.
     */
    private StoreCourse mStoreCourse;


    public SyncLoader(Context context)
    {
        super(context);
    }

    /**
     * Setting this routes all results to the upload callbacks, which take precedence over a
     * request callback.
     */
    public void setSyncLoaderCallback(SyncLoaderCallback mSyncLoaderCallback)
    {
        this.mSyncLoaderCallback = mSyncLoaderCallback;
    }

    public void setRequestLoaderCallback(RequestLoaderCallback mRequestLoaderCallback)
    {
        this.mRequestLoaderCallback = mRequestLoaderCallback;
    }

    /**
     * The id used in the upload and timestamp URLs and in the userID fields of a record upload.
     */
    public void setUserId(String mUserId)
    {
        this.mUserId = mUserId;
    }

    public String getUserId()
    {
        return mUserId;
    }

    @Override
    public void setStoreCourse(StoreCourse storeCourse)
    {
        this.mStoreCourse = storeCourse;
    }

    @Override
    public StoreCourse getStoreCourse()
    {
        return mStoreCourse;
    }

    /**
     * Fetches the server's latest study-record timestamp for mUserId and reports it, or a failure,
     * through the request callback.
     */
    public void requestStudyRecordTimestamp()
    {
        // Set before the request so handleResponse knows to read the timestamp field from the
        // reply.
        mSyncLoaderSyncType = REQUEST_STUDYRECORD_TIMESTAMP_TYPE;

        String requestUrl = String.format(SYNC_LOADER_RECORDS_GETTIMESTAMP_FORMAT, BACKEND_SERVICE_HOST, mUserId);
        setToken(ManagerFactory.managerFactory().accountManager().getToken());
        setUrl(requestUrl);

        // The outcome picks the callback path directly here, using the type stored above.
        boolean isSuccess = executeGetOnThread();

        if (isSuccess)
        {
            handleSucceed();
        }
        else
        {
            handleFail();
        }
    }

    /**
     * Downloads study records for the given user id, which is used in the URL and the preference
     * key in place of mUserId.
     */
    public void requestStudyRecord(int userId)
    {
        mSyncLoaderSyncType = REQUEST_STUDYRECORD_TYPE;

        setToken(ManagerFactory.managerFactory().accountManager().getToken());
        // For example, user 42 reads the preference key "42_recordtimestamp" from the "record"
        // preferences.
        String key = userId + "_recordtimestamp";
        String previousTimestamp = LEIApplication.getInstance()
                .getSharePref("record").getString(key, null);
        // When no timestamp is stored, String.format writes the literal text null into the
        // timestamp parameter.
        setUrl(String.format("%s/studyrecord/get?userID=%s&timestamp=%s", BACKEND_SERVICE_HOST, userId,
                previousTimestamp));
        boolean isSuccess = executeGetOnThread();

        if (isSuccess)
        {
            handleSucceed();
        }
        else
        {
            handleFail();
        }
    }

    /**
     * Forces the next record uploads from this instance to send version 1.
     */
    public void overrideRecord()
    {
        this.version = 1;
    }

    /**
     * Groups flat study records into a course, lesson, section and page tree, adds the course's
     * notes and bookmarks, posts it as one JSON body, and on success marks the sent items as
     * synced unless in recover mode.
     */
    @SuppressLint("UseSparseArrays")
    public void syncLearningRecord(List<StudyRecord> syncStudyRecords) throws Exception
    {
        // Stored so handleSucceed and handleFail report through the records-upload callbacks.
        mSyncLoaderSyncType = PACKAGE_LOADER_TYPE_RECORDS_UPLOAD;
        setUrl(String.format(SYNC_LOADER_RECORDS_UPLOAD_FORMAT, BACKEND_SERVICE_HOST));

        List<NoteModel> notes = null;
        List<BookMarkModel> bookmarks = null;
        List<NoteModel> syncNotes = new ArrayList<NoteModel>();
        List<BookMarkModel> syncBookmarks = new ArrayList<BookMarkModel>();

        setToken(ManagerFactory.managerFactory().accountManager().getToken());
        // Keyed by course id; each Course holds lessons by id, each Lesson sections by id and each
        // Section pages by id, so records for the same page merge into one Page.
        HashMap<Integer, Course> syncCourses = new HashMap<Integer, Course>();

        JSONArray ja = new JSONArray();
        Course course;
        Lesson lesson;
        Section section;
        Page page;
        JSONObject recordObj = new JSONObject();
        // Recover mode always uploads version 1, whatever version held before.
        if (mRecover)
        {
            this.version = 1;
        }
        recordObj.put("version", this.version);
        recordObj.put("userID", mUserId);
        // Both DAOs are opened once for mUserName and reused for every course below.
        NoteDao _noteDao = new NoteDao(mContext, mUserName);
        BookmarkDao mBookmarkDao = new BookmarkDao(mContext, mUserName);
        // Each record finds or creates its course, lesson, section and page node in turn, so a new
        // id at any level starts a fresh branch under the existing parents.
        for (StudyRecord studyRecord : syncStudyRecords)
        {
            if (syncCourses.containsKey(studyRecord.getCourseID()))
            {
                course = syncCourses.get(studyRecord.getCourseID());
            }
            else
            {
                course = new Course();
                syncCourses.put(studyRecord.getCourseID(), course);
            }

            if (course.getLessons().containsKey(studyRecord.getLessonID()))
            {
                lesson = course.getLessons().get(studyRecord.getLessonID());
            }
            else
            {
                lesson = new Lesson();
                course.getLessons().put(studyRecord.getLessonID(), lesson);
            }

            if (lesson.getSections().containsKey(studyRecord.getSectionID()))
            {
                section = lesson.getSections().get(studyRecord.getSectionID());
            }
            else
            {
                section = new Section();
                lesson.getSections().put(studyRecord.getSectionID(), section);
            }

            if (section.getPages().containsKey(studyRecord.getPageID()))
            {
                page = section.getPages().get(studyRecord.getPageID());
            }
            else
            {
                page = new Page();
                section.getPages().put(studyRecord.getPageID(), page);
            }
            // A later non-null answer record replaces an earlier one, and a null one leaves the
            // stored value.
            if (studyRecord.getAnswerRecord()!=null)
            {
				page.setAnswerRecord(studyRecord.getAnswerRecord());
            }
            page.setPageID(studyRecord.getPageID());
            // Study time accumulates across records for the same page; records of 30 and 45 add 75
            // to the page.
            page.setPageStudyTime(page.getPageStudyTime() + studyRecord.getStudyTime());
            // Completion is taken from records only while the page still reads 0, so records with
            // complete 0, 1, 0 leave the page at 1.
            if (page.getComplete() == 0)
            {
                page.setComplete(studyRecord.getComplete());
            }
            // The page keeps the highest score seen, so scores 60, 80 and 70 leave 80.
            if (page.getScore() < studyRecord.getScore())
            {
                page.setScore(studyRecord.getScore());
            }

            // The remark is overwritten each time, so the last record for a page wins.
            page.setRemark(studyRecord.getRecord());
        }

        // Notes and bookmarks are looked up only for courses that appear among the given records.
        for (int courseID : syncCourses.keySet())
        {
            // 课程对象
            JSONObject courseObj = new JSONObject();
            courseObj.put("courseID", courseID);
            courseObj.put("courseType", -1);

            // Note
            JSONArray noteArray = new JSONArray();
            // Every note found is kept in syncNotes so the same objects can be marked as synced
            // after a successful post.
            notes = _noteDao.findSyncNoteByCourseId(courseID);
            if (notes != null)
            {
                syncNotes.addAll(notes);
                for (NoteModel noteModel : notes)
                {
                    JSONObject noteObj = new JSONObject();
                    noteObj.put("lessonID", noteModel.getLessonId());
                    noteObj.put("sectionID", noteModel.getSectionId());
                    noteObj.put("pageID", noteModel.getPageId());
                    noteObj.put("text", noteModel.getNote());
                    // A missing date is set on the model object itself, so the date sent here is
                    // also the one the later syncNote call sees.
                    if (noteModel.getDate()==null)
                    {
						noteModel.setDate(Calendar.getInstance().getTime());
                    }
                    noteObj.put("date", noteModel.getDate().getTime());
                    noteArray.put(noteObj);
                }
            }
            courseObj.put("notes", noteArray);

            // Bookmark
            JSONArray bookmarkArray = new JSONArray();
            // Bookmarks follow the same pattern as notes: collected for marking after success and
            // sent with lesson, section and page ids.
            bookmarks = mBookmarkDao.findSyncBookmarkByCourseId(courseID);
            if (bookmarks != null)
            {
                syncBookmarks.addAll(bookmarks);
                for (BookMarkModel bookMarkModel : bookmarks)
                {
                    JSONObject bookmarkObj = new JSONObject();
                    bookmarkObj.put("lessonID", bookMarkModel.getLessonId());
                    bookmarkObj.put("sectionID", bookMarkModel.getSectionId());
                    bookmarkObj.put("pageID", bookMarkModel.getPageId());
                    // As with notes, a missing date is filled with the current time on the shared
                    // model before its milliseconds are sent.
                    if (bookMarkModel.getDate()==null)
                    {
                    	bookMarkModel.setDate(Calendar.getInstance().getTime());
                    }
                    bookmarkObj.put("date", bookMarkModel.getDate().getTime());
                    bookmarkArray.put(bookmarkObj);
                }
            }
            courseObj.put("bookmarks", bookmarkArray);

            // 章对象
            JSONArray lessonArray = new JSONArray();
            // The lesson, section and page loops walk the tree built from the records in HashMap
            // key order, so array order in the JSON is not tied to record order.
            HashMap<Integer, Lesson> lessons = syncCourses.get(courseID).getLessons();
            for (int lessonID : lessons.keySet())
            {
                JSONObject lessonObj = new JSONObject();
                lessonObj.put("lessonID", lessonID);

                // 节对象
                JSONArray sectionArray = new JSONArray();
                HashMap<Integer, Section> sections = lessons.get(lessonID).getSections();
                for (int sectionID : sections.keySet())
                {
                    JSONObject sectionObj = new JSONObject();
                    Section tempSection = sections.get(sectionID);
                    sectionObj.put("sectionID", sectionID);
                    // Section-level study time, score and completion status are read from the
                    // Section as it stands, since the grouping loop above fills in only the pages.
                    sectionObj.put("studyTime", tempSection.getStudyTime());
                    sectionObj.put("score", tempSection.getSectionScore());
                    sectionObj.put("completionstatus", tempSection.getCompletionstatus());

                    // 页对象
                    JSONArray pageArray = new JSONArray();

                    // Each page emits the merged study time, maximum score, completion, last
                    // remark and answer record computed in the grouping loop.
                    HashMap<Integer, Page> pages = tempSection.getPages();
                    for (int pageID : pages.keySet())
                    {
                        Page tempPage = pages.get(pageID);
                        JSONObject pageObj = new JSONObject();
                        pageObj.put("pageID", pageID);
                        pageObj.put("studyTime", tempPage.getPageStudyTime());
                        pageObj.put("score", tempPage.getScore());
                        pageObj.put("complete", tempPage.getComplete());
                        String remark = tempPage.getRemark();
                        pageObj.put("record", remark);
                        pageObj.put("answerRecord", tempPage.getAnswerRecord());
                        pageArray.put(pageObj);
                    }
                    sectionObj.put("pages", pageArray);
                    sectionArray.put(sectionObj);
                }
                lessonObj.put("sections", sectionArray);
                lessonArray.put(lessonObj);
            }
            courseObj.put("lessons", lessonArray);
            ja.put(courseObj);
        }
        recordObj.put("courses", ja);

        // The inherited parameter map is reused across requests, so it is emptied first to drop
        // fields from any earlier post.
        if (pMap == null)
        {
            pMap = new HashMap<String, String>();
        }
        else
        {
            pMap.clear();
        }
        // The whole JSON tree travels as one form field next to the user id and role.
        pMap.put("postBody", recordObj.toString());
        pMap.put("userID", mUserId);
        pMap.put("role", "9");

        boolean isSuccess = super.executePostOnThread(null);
        LogUtil.err(recordObj.toString());
        LogUtil.err("success=" + isSuccess);
        // In recover mode only the callback is fired, leaving local notes, bookmarks and records
        // unmarked.
        if(mRecover){
        	if (isSuccess)
            {
                handleSucceed();
            }
            else
            {
                handleFail();
            }
        }else{
        	// Marking happens only after a successful post, so a failed upload leaves every item
        	// to be picked up by a later sync.
        	if (isSuccess)
            {
        		// Fresh DAOs mark exactly the notes and bookmarks that were serialized, followed
        		// by the study records passed in.
        		NoteDao noteDao =new NoteDao(mContext, mUserName);
                noteDao.syncNote(syncNotes);
                BookmarkDao bookmarkDao =new BookmarkDao(mContext, mUserName);
                bookmarkDao.syncBookmark(syncBookmarks);
                new StudyRecordManager(mContext, mUserName).syncRecordSuccessed(syncStudyRecords);
                handleSucceed();
            }
            else
            {
                handleFail();
            }
        }
    }

    /**
     * Posts a prebuilt record body to the same upload URL and returns the result to the caller. It
     * changes neither mSyncLoaderSyncType nor calls handleSucceed or handleFail, and it takes user
     * id and role from the account manager instead of mUserId.
     */
    public boolean syncRecord(String postBody)
    {
        setUrl(String.format(SYNC_LOADER_RECORDS_UPLOAD_FORMAT, BACKEND_SERVICE_HOST));
        setToken(ManagerFactory.managerFactory().accountManager().getToken());
        if (pMap == null)
        {
            pMap = new HashMap<String, String>();
        }
        else
        {
            pMap.clear();
        }
        pMap.put("postBody", postBody);
        pMap.put("userID", "" + ManagerFactory.managerFactory().accountManager().getUserId());
        pMap.put("role", "" + UserInfo.ROLE_STU);

        return super.executePostOnThread(null);
    }

    /**
     * Uploads the store course's notes grouped by lesson index, building the array with
     * json-simple, and sends it through executePost instead of the threaded variant.
     */
    public void syncLearningNotes()
    {
        mSyncLoaderSyncType = PACKAGE_LOADER_TYPE_NOTES_UPLOAD;
        setUrl(String.format(SYNC_LOADER_NOTES_UPLOAD_FORMAT, BACKEND_SERVICE_HOST, mStoreCourse.getId(), mUserId));

        org.json.simple.JSONArray notesObjArray = new org.json.simple.JSONArray();

        // When the course has no lessons the array stays empty and the text [] is posted.
        ArrayList<com.syrarel.leiapp.courseparse.Lesson> lessons = mStoreCourse.getCourse().getLessons();
        HashMap<Integer, ArrayList<StoreCourseNote>> storeCourseNotes = mStoreCourse.getNotes();

        if (lessons != null)
        {
            org.json.simple.JSONObject notesInLessonObj;
            org.json.simple.JSONArray notesObj;
            org.json.simple.JSONObject noteObj;
            ArrayList<StoreCourseNote> storeCourseNoteArray;

            for (com.syrarel.leiapp.courseparse.Lesson lesson : lessons)
            {
                // Notes are looked up by the lesson's index, and lessons with no notes or an empty
                // list add nothing to the array.
                storeCourseNoteArray = storeCourseNotes.get(lesson.getIndex());
                if ((storeCourseNoteArray != null) && (storeCourseNoteArray.size() > 0))
                {
                    notesObj = new org.json.simple.JSONArray();

                    for (StoreCourseNote storeCourseNote : storeCourseNoteArray)
                    {
                        noteObj = new org.json.simple.JSONObject();

                        noteObj.put("text", storeCourseNote.getText());
                        // Page numbers are sent as decimal strings, and start and length are
                        // always the string 0.
                        noteObj.put("page", String.format("%d", storeCourseNote.getPage()));
                        noteObj.put("start", "0");
                        noteObj.put("length", "0");

                        notesObj.add(noteObj);
                    }

                    if (notesObj.size() > 0)
                    {
                        notesInLessonObj = new org.json.simple.JSONObject();

                        // Each lesson becomes a single-key object; lesson 3 with notes on pages 5
                        // and 7 gives {"3":[{...,"page":"5",...},{...,"page":"7",...}]}.
                        notesInLessonObj.put(String.format("%d", lesson.getIndex()), notesObj);
                        notesObjArray.add(notesInLessonObj);
                    }
                }
            }
        }

        // The array is written into memory as text; an IOException is only printed, and whatever
        // text was written is still posted.
        StringWriter notesOut = new StringWriter();

        try
        {
            notesObjArray.writeJSONString(notesOut);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        executePost(notesOut.toString());
    }

    /**
     * Uploads every bookmark of the store course as one flat array through executePost, with all
     * numeric fields sent as strings.
     */
    public void syncLearningBookmarks()
    {
        mSyncLoaderSyncType = PACKAGE_LOADER_TYPE_BOOKMARKS_UPLOAD;
        setUrl(String.format(SYNC_LOADER_BOOKMARKS_UPLOAD_FORMAT, BACKEND_SERVICE_HOST, mStoreCourse.getId(), mUserId));

        org.json.simple.JSONArray bookmarksObj = new org.json.simple.JSONArray();

        // The list is iterated directly, and each bookmark's date must be set because its
        // milliseconds are read without a null check.
        ArrayList<StoreCourseBookmark> storeCourseBookmarks = mStoreCourse.getBookmarks();

        for (StoreCourseBookmark storeCourseBookmark : storeCourseBookmarks)
        {
            org.json.simple.JSONObject bookmarkObj = new org.json.simple.JSONObject();

            bookmarkObj.put("date", String.format("%d", storeCourseBookmark.getDate().getTime()));
            // The key here is lowercase lessonid, unlike the lessonID used in the record-upload
            // body.
            bookmarkObj.put("lessonid", String.format("%d", storeCourseBookmark.getLesson()));
            bookmarkObj.put("page", String.format("%d", storeCourseBookmark.getPage()));
            bookmarkObj.put("text", storeCourseBookmark.getText());

            bookmarksObj.add(bookmarkObj);
        }

        StringWriter bookmarksOut = new StringWriter();

        try
        {
            bookmarksObj.writeJSONString(bookmarksOut);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        executePost(bookmarksOut.toString());
    }

    /**
     * Checks a reply according to the stored request type and returns false when it is unusable.
     * Types that match no branch, including both package uploads, return true whatever the body.
     */
    @Override
    public boolean handleResponse(String repsonse)
    {
        if (mSyncLoaderCallback != null)
        {
            if (mSyncLoaderSyncType == PACKAGE_LOADER_TYPE_RECORDS_UPLOAD)
            {
                // An empty or invalid body counts as failure for a record upload.
                if (StringUtil.valid(repsonse))
                {
                    try
                    {
                        JSONObject resultObj = new JSONObject(repsonse);
                        // A record upload succeeds only when the reply is a JSON object whose
                        // result field equals success; anything else, including a parse error,
                        // returns false.
                        if (!JsonUtil.getString(resultObj, "result").equals("success"))
                        {
                            LogUtil.err("同步失败~~~~~~~~~~");
                            new Exception("fail msg").printStackTrace();
                            return false;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        return false;
                    }
                }
                else
                {
                    LogUtil.err("同步失败~~~~~~~~~~");
                    new Exception("fail msg").printStackTrace();
                    return false;
                }
            }
            else if (mSyncLoaderSyncType == PACKAGE_LOADER_TYPE_NOTES_UPLOAD)
            {
            }
            else if (mSyncLoaderSyncType == PACKAGE_LOADER_TYPE_BOOKMARKS_UPLOAD)
            {
            }
        }
        else if (mRequestLoaderCallback != null)
        {
            // Parsing writes notes, bookmarks and study records into the local database before
            // handleSucceed runs.
            if (mSyncLoaderSyncType == REQUEST_STUDYRECORD_TYPE)
            {
                // parseStudyRecord rethrows parse errors unchecked, so a failed parse reports
                // false here.
                try
                {
                    parseStudyRecord(repsonse);
                }
                catch (RuntimeException e)
                {
                    return false;
                }
            }
            else if (mSyncLoaderSyncType == REQUEST_STUDYRECORD_TIMESTAMP_TYPE)
            {
                // An empty reply fails before parsing; otherwise the timestamp field is stored for
                // handleSucceed to pass on.
                try
                {
                    if (!StringUtil.valid(repsonse))
                    {
                        return false;
                    }
                    JSONObject resultObj = new JSONObject(repsonse);
                    mTimestamp = JsonUtil.getString(resultObj, "timestamp");
                }
                catch (Exception e)
                {
                	e.printStackTrace();
                    return false;
                }
            }
        }

        // Reached when no check failed, including the case where neither callback is set.
        return true;
    }

    /**
     * Tells the active callback that the request of the stored type finished; the upload callback
     * is chosen over the request callback when both are set.
     */
    @Override
    public void handleSucceed()
    {
        if (mSyncLoaderCallback != null)
        {
            if (mSyncLoaderSyncType == PACKAGE_LOADER_TYPE_RECORDS_UPLOAD)
            {
                mSyncLoaderCallback.onPackageLearningRecordsSyncFinish();
            }
            else if (mSyncLoaderSyncType == PACKAGE_LOADER_TYPE_NOTES_UPLOAD)
            {
                mSyncLoaderCallback.onPackageLearningNotesSyncFinish();
            }
            else if (mSyncLoaderSyncType == PACKAGE_LOADER_TYPE_BOOKMARKS_UPLOAD)
            {
                mSyncLoaderCallback.onPackageLearningBookmarksSyncFinish();
            }
        }
        else if (mRequestLoaderCallback != null)
        {
            // The timestamp handed over is the one stored by handleResponse.
            if (mSyncLoaderSyncType == REQUEST_STUDYRECORD_TIMESTAMP_TYPE)
            {
                mRequestLoaderCallback.onRequestRecordTimestampSuccess(mTimestamp);
            }
            else if (mSyncLoaderSyncType == REQUEST_STUDYRECORD_TYPE)
            {
                mRequestLoaderCallback.onRequestRecordSuccess();
            }
        }
    }

    @Override
    public void handleCancel()
    {

    }

    /**
     * Mirrors handleSucceed for failures, and the upload callbacks always receive null as the
     * failure message.
     */
    @Override
    public void handleFail()
    {
        if (mSyncLoaderCallback != null)
        {
            if (mSyncLoaderSyncType == PACKAGE_LOADER_TYPE_RECORDS_UPLOAD)
            {
                mSyncLoaderCallback.onPackageLearningRecordsSyncFail(null);
            }
            else if (mSyncLoaderSyncType == PACKAGE_LOADER_TYPE_NOTES_UPLOAD)
            {
                mSyncLoaderCallback.onPackageLearningNotesSyncFail(null);
            }
            else if (mSyncLoaderSyncType == PACKAGE_LOADER_TYPE_BOOKMARKS_UPLOAD)
            {
                mSyncLoaderCallback.onPackageLearningBookmarksSyncFail(null);
            }
        }
        else if (mRequestLoaderCallback != null)
        {
            if (mSyncLoaderSyncType == REQUEST_STUDYRECORD_TIMESTAMP_TYPE)
            {
                mRequestLoaderCallback.onRequestRecordTimestampFail();
            }
            else if (mSyncLoaderSyncType == REQUEST_STUDYRECORD_TYPE)
            {
                mRequestLoaderCallback.onRequestRecordFail();
            }
        }
    }

    @Override
    public void handleDestroy()
    {
    }

    /**
     * Requires mStoreCourse to be set, since the reported content length is stored on it as the
     * course size.
     */
    @Override
    public void handleContentLength(long contentLength)
    {
        this.mStoreCourse.setSize(contentLength);
    }

    /**
     * Reads a JSON array of course objects. Notes and bookmarks are saved per course as soon as
     * they are parsed, while page records are gathered across all courses and saved in one call at
     * the end, so a failure partway through can leave earlier courses' notes and bookmarks stored
     * without any study records.
     */
    private void parseStudyRecord(String response)
    {
        try
        {
        	ArrayList<StudyRecord> studyRecords = new ArrayList<StudyRecord>();
        	
            NoteDao _noteDao = new NoteDao(mContext,mUserName);
            BookmarkDao _bookmarkDao = new BookmarkDao(mContext,mUserName);
            // The reply must be a top-level JSON array; an object or empty text throws and is
            // rethrown below.
            JSONArray recordArray = new JSONArray(response);
            for (int i = 0;i<recordArray.length();i++)
            {
                JSONObject courseObj = recordArray.getJSONObject(i);
                JSONArray noteArray;
                JSONArray bookMarkArray;
                int courseID = JsonUtil.getInt(courseObj, "courseID");
                // Missing notes, bookmarks, lessons, sections or pages arrays are skipped rather
                // than treated as errors.
                if(courseObj.has("notes"))
                {
                    noteArray = courseObj.getJSONArray("notes");
                }
                else
                {
                    noteArray = null;
                }
                if (noteArray != null)
                {
                    List<NoteModel> notes = new ArrayList<NoteModel>();
                    for (int j=0;j<noteArray.length();j++)
                    {
                        JSONObject noteJson = noteArray.getJSONObject(j);
                        NoteModel note = new NoteModel();
                        note.setCourseId(courseID);
                        note.setLessonId(JsonUtil.getInt(noteJson, "lessonID"));
                        note.setSectionId(JsonUtil.getInt(noteJson, "sectionID"));
                        note.setPageId(JsonUtil.getInt(noteJson, "pageID"));
                        note.setDate(new Date(JsonUtil.getLong(noteJson, "date")));
                        note.setNote(JsonUtil.getString(noteJson, "text"));
                        // Rows built from the server are flagged as synced so a later upload does
                        // not send them back.
                        note.setSync(1);
                        notes.add(note);
                    }
                    // Notes for a course are saved in one call, before its bookmarks and lessons
                    // are read.
                    _noteDao.saveNoteModels(notes);
                }

                if(courseObj.has("bookmarks"))
                {
                    bookMarkArray = courseObj.getJSONArray("bookmarks");
                }
                else
                {
                    bookMarkArray = null;
                }
                if (bookMarkArray != null)
                {
                    List<BookMarkModel> bookmarks = new ArrayList<BookMarkModel>();
                    for (int j=0;j<bookMarkArray.length();j++)
                    {
                        JSONObject bookMarkJson = bookMarkArray.getJSONObject(j);
                        BookMarkModel mark = new BookMarkModel();
                        mark.setCourseId(courseID);
                        mark.setLessonId(JsonUtil.getInt(bookMarkJson, "lessonID"));
                        mark.setSectionId(JsonUtil.getInt(bookMarkJson, "sectionID"));
                        mark.setPageId(JsonUtil.getInt(bookMarkJson, "pageID"));
                        mark.setDate(new Date(JsonUtil.getLong(bookMarkJson, "date")));
                        mark.setSync(1);
                        bookmarks.add(mark);
                    }
                    _bookmarkDao.saveBookmarks(bookmarks);
                }

                // 章对象
                JSONArray lessonArray;
                if(courseObj.has("lessons"))
                {
                    lessonArray = courseObj.getJSONArray("lessons");
                }
                else
                {
                    lessonArray = null;
                }
                if (lessonArray != null)
                {
                    for (int j=0;j<lessonArray.length();j++)
                    {
                        JSONObject lessonObj = lessonArray.getJSONObject(j);
                        int lessonID = JsonUtil.getInt(lessonObj, "lessonID");
                        
                        // 节对象
                        JSONArray sectionArray;
                        if(lessonObj.has("sections"))
                        {
                            sectionArray = lessonObj.getJSONArray("sections");
                        }
                        else
                        {
                            sectionArray = null;
                        }
                        if (sectionArray != null)
                        {
                            for (int k=0;k<sectionArray.length();k++)
                            {
                                JSONObject sectionObj = sectionArray.getJSONObject(k);
                                int sectionID = JsonUtil.getInt(sectionObj, "sectionID");
                                
                                // 页对象
                                JSONArray pageArray;
                                if(sectionObj.has("pages"))
                                {
                                    pageArray = sectionObj.getJSONArray("pages");
                                }
                                else
                                {
                                    pageArray = null;
                                }
                                if (pageArray != null)
                                {
                                    // Each page object becomes one StudyRecord carrying the
                                    // course, lesson and section ids from the enclosing loops.
                                    for (int l=0;l<pageArray.length();l++) 
                                    {
                                        JSONObject pageObj = pageArray.getJSONObject(l);
                                        StudyRecord pageRecord = new StudyRecord();
                                        int pageID=JsonUtil.getInt(pageObj, "pageID");
                                        // Study time, completion and score are read with a
                                        // fallback of 0.
                                        int pageStudyTime=JsonUtil.getInt(pageObj, "studyTime", 0);
                                        int complete=JsonUtil.getInt(pageObj, "complete", 0);
                                        int score=JsonUtil.getInt(pageObj, "score", 0);
                                        String record=JsonUtil.getString(pageObj, "record");
                                        try
                                        {
                                        	// The record text is URL-decoded as UTF-8, so a%20b
                                        	// becomes a b; if decoding throws, the raw text is
                                        	// kept.
                                        	record =URLDecoder.decode(record,"utf-8");
                                        }
                                        catch (IllegalArgumentException e)
                                        {
                                            e.printStackTrace();
                                        }
                                        catch (UnsupportedEncodingException e)
                                        {
                                            e.printStackTrace();
                                        }
                                        pageRecord.setAnswerRecord(JsonUtil.getString(pageObj, "questions"));
                                        pageRecord.setComplete(complete);
                                        pageRecord.setCourseID(courseID);
                                        pageRecord.setLessonID(lessonID);
                                        pageRecord.setSectionID(sectionID);
                                        pageRecord.setPageID(pageID);
                                        pageRecord.setRecord(record);
                                        pageRecord.setScore(score);
                                        pageRecord.setStudyTime(pageStudyTime);
                                        // This replaces the value taken from questions above, so
                                        // the answerRecord field is the one saved.
                                        String answerRecord=JsonUtil.getString(pageObj, "answerRecord");
                                        pageRecord.setAnswerRecord(answerRecord);
                                        studyRecords.add(pageRecord);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // All page records from every course are written in a single saveOrUpdateStudyRecords
            // call.
            StudyRecordDao studyRecordDao = new StudyRecordDao(mContext,mUserName);
            studyRecordDao.saveOrUpdateStudyRecords(studyRecords);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Wrapping in RuntimeException lets handleResponse turn any parse or save error into a
            // false result.
            throw new RuntimeException(e);
        }
    }

    public String getUserName()
    {
        return mUserName;
    }

    /**
     * Must be called before any upload or parse, since every DAO here is opened with this name.
     */
    public void setUserName(String mUserName)
    {
        this.mUserName = mUserName;
    }
    
    /**
     * Results of the three upload kinds; this class passes null to each fail method.
     */
    public interface SyncLoaderCallback
    {
        void onPackageLearningRecordsSyncFinish();

        void onPackageLearningRecordsSyncFail(String failMessage);

        void onPackageLearningNotesSyncFinish();

        void onPackageLearningNotesSyncFail(String failMessage);

        void onPackageLearningBookmarksSyncFinish();

        void onPackageLearningBookmarksSyncFail(String failMessage);
    }

    /**
     * Results of the timestamp and record downloads; success is reported only after handleResponse
     * has accepted the reply.
     */
    public interface RequestLoaderCallback
    {
        void onRequestRecordTimestampSuccess(String timestamp);

        void onRequestRecordTimestampFail();

        void onRequestRecordSuccess();

        void onRequestRecordFail();
    }
}
