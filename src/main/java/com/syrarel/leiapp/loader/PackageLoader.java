/*
 * Drives one network request at a time for a single course and turns each answer into course
 * state. Each request method records its kind in mPackageLoaderRequestType, builds the URL from
 * the course id and user id, and starts a file download, a GET or a PUT through the inherited
 * executors. The overridden handle hooks then branch on that same kind. A finished package
 * download starts a worker thread that checks every zip entry stays inside the extract directory,
 * unpacks the archive, and posts the result back through a Handler that fires the finish or fail
 * callback. JSON answers for records, notes and bookmarks become maps or lists set on the
 * StoreCourse, and setStoreCourse and setUserId must be called before any request.
 */
package com.syrarel.leiapp.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.courseparse.StoreCourseBookmark;
import com.syrarel.leiapp.courseparse.StoreCourseNote;
import com.syrarel.leiapp.courseparse.StoreCourseRecord;
import com.syrarel.leiapp.util.ApplicationUtil;
import com.syrarel.leiapp.util.FileUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

public class PackageLoader extends BaseLoader
{
    /**
     * Request kinds kept in mPackageLoaderRequestType; every handle hook branches on these values,
     * so a new kind needs a branch in each hook.
     */
    private static final int PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_SELF_REQUEST = 1;
    private static final int PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_RECORDS_REQUEST = 2;
    private static final int PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_NOTES_REQUEST = 3;
    private static final int PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_BOOKMARKS_REQUEST = 4;
    private static final int PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_DOWNLOAD_COUNT_REQUEST = 5;

    /**
     * Each format takes the backend host, the course id and the user id, in that order; for host
     * H, course 12 and user u7 the records URL becomes H/course/records/12/u7?role=9.
     */
    private static final String PACKAGE_LEARNING_RECORDS_REQUEST_FORMAT = "%s/course/records/%s/%s?role=9";
    private static final String PACKAGE_LEARNING_NOTES_REQUEST_FORMAT = "%s/course/notes/%s/%s?role=9";
    private static final String PACKAGE_LEARNING_BOOKMARKS_REQUEST_FORMAT = "%s/course/bookmarks/%s/%s?role=9";
    private static final String PACKAGE_DOWNLOAD_COUNT_REQUEST_FORMAT = "%s/course/mycourses/%s/%s?role=9";

    /**
     * Callbacks fired by the loader, one finish and one fail per request kind plus download
     * progress; the download finish fires only after the archive has been unpacked, not when the
     * bytes stop arriving.
     */
    public interface PackageLoaderCallback
    {
        public void onPackageDownloadRequestProcess(long totalRead);

        public void onPackageDownloadRequestFinish();

        public void onPackageLearningRecordsRequestFinish();

        public void onPackageLearningNotesRequestFinish();

        public void onPackageLearningBookmarksRequestFinish();

        public void onPackageDownloadCountRequestFinish();

        public void onPackageDownloadRequestFail(String err_msg);

        /**
         * The learning-data and download-count fail callbacks are always given null; only the
         * package download fail passes a message.
         */
        public void onPackageLearningRecordsRequestFail(String err_msg);

        public void onPackageLearningNotesRequestFail(String err_msg);

        public void onPackageLearningBookmarksRequestFail(String err_msg);

        public void onPackageDownloadCountRequestFail(String err_msg);

    }

    private String mUserId;
    private StoreCourse mStoreCourse;
    private PackageLoaderCallback mPackageLoaderCallback;
    /**
     * Kind of the request last started; each request method overwrites it, so the hooks can only
     * tell apart one request in flight at a time.
     */
    private int mPackageLoaderRequestType;

    public PackageLoader(Context context)
    {
        super(context);
    }

    public void setPackageLoaderCallback(PackageLoaderCallback packageLoaderCallback)
    {
        mPackageLoaderCallback = packageLoaderCallback;
    }

    public void setUserId(String userId)
    {
        mUserId = userId;
    }

    public String getUserId()
    {
        return mUserId;
    }

    @Override
    public void setStoreCourse(StoreCourse storeCourse)
    {
        // Kept only in this class here; requestPackage hands the course to the base loader just
        // before the download starts.
        mStoreCourse = storeCourse;;
    }

    @Override
    public StoreCourse getStoreCourse()
    {
        return mStoreCourse;
    }

    /**
     * A null or empty download path means a fresh start: a path is built from the space directory,
     * user id and course id (user u7, course 12 gives <space>/course_download_u7_12.zip), any
     * leftover file there is deleted, and progress is reset to 0. A non-empty path is used as it
     * is, with its stored progress left untouched.
     */
    public void requestPackage()
    {
        mPackageLoaderRequestType = PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_SELF_REQUEST;
        String download = mStoreCourse.getLink();

        String file = mStoreCourse.getDownload();
        if ((file == null) || (file.equals("")))
        {
            file = String.format("%s/course_download_%s_%s.zip", ApplicationUtil.getSpaceDirectory(mContext), mUserId, mStoreCourse
                    .getId());
            File downloadFile = new File(file);
            if (downloadFile.exists())
            {
                downloadFile.delete();
            }

            mStoreCourse.setDownload(file);
            mStoreCourse.setProgress(0);
        }

        // The base loader receives the course only here, after the download path and progress have
        // been settled.
        super.setStoreCourse(mStoreCourse);
        setUrl(download);
        executeFile(file);
    }

    /**
     * Records, notes and bookmarks are fetched with GET; their bodies are parsed in
     * handleResponse.
     */
    public void requestLearningRecords()
    {
        mPackageLoaderRequestType = PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_RECORDS_REQUEST;

        setUrl(String.format(PACKAGE_LEARNING_RECORDS_REQUEST_FORMAT, BACKEND_SERVICE_HOST, mStoreCourse.getId(), mUserId));
        executeGet();
    }

    public void requestLearningNotes()
    {
        mPackageLoaderRequestType = PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_NOTES_REQUEST;

        setUrl(String.format(PACKAGE_LEARNING_NOTES_REQUEST_FORMAT, BACKEND_SERVICE_HOST, mStoreCourse.getId(), mUserId));
        executeGet();
    }

    public void requestLearningBookmarks()
    {
        mPackageLoaderRequestType = PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_BOOKMARKS_REQUEST;

        setUrl(String.format(PACKAGE_LEARNING_BOOKMARKS_REQUEST_FORMAT, BACKEND_SERVICE_HOST, mStoreCourse.getId(), mUserId));
        executeGet();
    }

    /**
     * Sent as a PUT with no body; the response is ignored and only the finish or fail callback
     * reports the outcome.
     */
    public void requestDownloadCount()
    {
        mPackageLoaderRequestType = PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_DOWNLOAD_COUNT_REQUEST;

        setUrl(String.format(PACKAGE_DOWNLOAD_COUNT_REQUEST_FORMAT, BACKEND_SERVICE_HOST, mStoreCourse.getId(), mUserId));
        executePut();
    }

    @Override
    public void handleProcess(long length)
    {
        if (mPackageLoaderCallback != null)
        {
            if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_SELF_REQUEST)
            {
                mPackageLoaderCallback.onPackageDownloadRequestProcess(length);
            }
        }
    }

    @Override
    public void handleContentLength(long length)
    {
        mStoreCourse.setSize(length);
    }

    @Override
    public boolean handleResponse(String content)
    {
        if (mPackageLoaderCallback != null)
        {
            if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_SELF_REQUEST)
            {

            }
            else if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_RECORDS_REQUEST)
            {
                try
                {
                    // A null or empty body yields an empty map, which still replaces the course's
                    // records.
                    HashMap<Integer, StoreCourseRecord> records = new HashMap<Integer, StoreCourseRecord>();

                    if ((content != null) && (content.length() > 0))
                    {
                        JSONArray array = (JSONArray)JSONValue.parseWithException(content);

                        for (int i = 0; i < array.size(); i++)
                        {
                            JSONObject record = (JSONObject)array.get(i);

                            // lasttime must arrive as a JSON string of milliseconds, while the
                            // other numeric fields may be numbers or strings because they go
                            // through toString.
                            long lastTime = Long.valueOf((String)record.get("lasttime"));
                            String pagesString = (String)record.get("pages");
                            int lastPage = Integer.valueOf(record.get("lastpage").toString());
                            int totalTime = Integer.valueOf(record.get("totaltimes").toString());
                            int score = Integer.valueOf(record.get("score").toString());
                            int lessonId = Integer.valueOf(record.get("lessonid").toString());

                            StoreCourseRecord storeCourseRecord = new StoreCourseRecord();
                            storeCourseRecord.setLastPage(lastPage);
                            // pages is comma-separated and empty pieces are skipped, so "1,,3,"
                            // gives [1, 3] and "" gives an empty list.
                            String[] pageStrings = pagesString.split(",");
                            ArrayList<Integer> pages = new ArrayList<Integer>();
                            for (int j = 0; j < pageStrings.length; j++)
                            {
                                if (pageStrings[j].length() > 0)
                                {
                                    pages.add(Integer.valueOf(pageStrings[j]));
                                }
                            }
                            storeCourseRecord.setPages(pages);
                            // A lasttime of 0 leaves the last time unset instead of becoming the
                            // 1970 epoch date.
                            if (lastTime != 0)
                            {
                                storeCourseRecord.setLastTime(new Date(lastTime));
                            }
                            storeCourseRecord.setTotalTime(totalTime);
                            storeCourseRecord.setScore(score);

                            // Keyed by lesson id, so a later record for the same lesson replaces
                            // an earlier one.
                            records.put(lessonId, storeCourseRecord);
                        }
                    }

                    mStoreCourse.setRecords(records);
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                    return false;
                }
            }
            else if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_NOTES_REQUEST)
            {
                try
                {
                    // Notes are grouped by lesson id, keeping server order inside each lesson's
                    // list.
                    HashMap<Integer, ArrayList<StoreCourseNote>> notes = new HashMap<Integer, ArrayList<StoreCourseNote>>();

                    if ((content != null) && (content.length() > 0))
                    {
                        JSONArray array = (JSONArray)JSONValue.parseWithException(content);

                        for (int i = 0; i < array.size(); i++)
                        {
                            JSONObject note = (JSONObject)array.get(i);

                            String text = (String)note.get("text");
                            int page = Integer.valueOf(note.get("page").toString());
                            // The body carries no offsets, so every parsed note has start and
                            // length 0.
                            int start = 0;
                            int length = 0;
                            int lessonId = Integer.valueOf(note.get("lessonid").toString());

                            StoreCourseNote storeCourseNote = new StoreCourseNote();
                            storeCourseNote.setText(text);
                            storeCourseNote.setLesson(lessonId);
                            storeCourseNote.setPage(page);
                            storeCourseNote.setStart(start);
                            storeCourseNote.setLength(length);

                            // The first note of a lesson creates its list; later ones append to
                            // it.
                            ArrayList<StoreCourseNote> storeCourseNotes = notes.get(lessonId);
                            if (storeCourseNotes == null)
                            {
                                storeCourseNotes = new ArrayList<StoreCourseNote>();
                                storeCourseNotes.add(storeCourseNote);
                                notes.put(lessonId, storeCourseNotes);
                            }
                            else
                            {
                                storeCourseNotes.add(storeCourseNote);
                            }
                        }
                    }

                    mStoreCourse.setNotes(notes);
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                    return false;
                }
            }
            else if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_BOOKMARKS_REQUEST)
            {
                try
                {
                    // Bookmarks stay a flat list in server order, each tagged with its lesson id.
                    ArrayList<StoreCourseBookmark> bookmarks = new ArrayList<StoreCourseBookmark>();

                    if ((content != null) && (content.length() > 0))
                    {
                        JSONArray array = (JSONArray)JSONValue.parseWithException(content);

                        for (int i = 0; i < array.size(); i++)
                        {
                            JSONObject bookmark = (JSONObject)array.get(i);

                            String text = (String)bookmark.get("text");
                            // date is read as epoch milliseconds and always converted, so 0
                            // becomes the epoch date rather than being left unset.
                            long date = Long.valueOf(bookmark.get("date").toString());
                            int page = Integer.valueOf(bookmark.get("page").toString());
                            int lesson = Integer.valueOf(bookmark.get("lessonid").toString());

                            StoreCourseBookmark storeCourseBookmark = new StoreCourseBookmark();
                            storeCourseBookmark.setText(text);
                            storeCourseBookmark.setPage(page);
                            storeCourseBookmark.setDate(new Date(date));
                            storeCourseBookmark.setLesson(lesson);

                            bookmarks.add(storeCourseBookmark);
                        }
                    }

                    mStoreCourse.setBookmarks(bookmarks);
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                    return false;
                }
            }
            else if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_DOWNLOAD_COUNT_REQUEST)
            {

            }
        }
        return true;
    }

    @Override
    public void handleSucceed()
    {
        if (mPackageLoaderCallback != null)
        {
            if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_SELF_REQUEST)
            {
                // Created here with no looper argument, so it binds to the looper of the thread
                // running handleSucceed and the extract result is delivered there, not on the
                // worker thread.
                mExtractHandler = new Handler()
                {

                    public void handleMessage(Message msg)
                    {
                        super.handleMessage(msg);
                        if (msg.what == EXTRACT_HANDLER_MESSAGE_SUCCEED)
                        {
                            handleExtractSucceed();
                        }
                        else if (msg.what == EXTRACT_HANDLER_MESSAGE_FAIL)
                        {
                            handleExtractFail();
                        }
                    }
                };
                // Extracts the downloaded package in the background and reports the result through mExtractHandler
                mExtractThread = new Thread()
                {
                    public synchronized void run()
                    {
                        boolean isSuccess = true;
                        try
                        {
                            String extract = mStoreCourse.getExtract();

                            // The extract directory is built from space directory, user id and
                            // course id (user u7, course 12 gives <space>/course_extract_u7_12)
                            // and created before unpacking.
                            extract = String.format("%s/course_extract_%s_%s", ApplicationUtil.getSpaceDirectory(mContext), mUserId, mStoreCourse
                                    .getId());
                            FileUtil.makeDir(new File(extract));
                            mStoreCourse.setExtract(extract);

                            ZipFile zipFile = new ZipFile(mStoreCourse.getDownload());
                            // Encrypted archives are opened with a fixed password; plain ones
                            // without one.
                            if (zipFile.isEncrypted())
                            {
                                zipFile.setPassword("ZIP_PASSWORD_PLACEHOLDER");
                            }

                            File extractDirectory = new File(mStoreCourse.getExtract());
                            // Every entry name is checked before anything is written, so a single
                            // entry resolving outside the extract directory, such as ../x, aborts
                            // the whole extraction with no files unpacked.
                            List<?> fileHeaders = zipFile.getFileHeaders();
                            if (fileHeaders != null)
                            {
                                for (Object header : fileHeaders)
                                {
                                    String entryName = ((FileHeader)header).getFileName();
                                    if (!isInsideDirectory(extractDirectory, entryName))
                                    {
                                        throw new IOException("Invalid zip entry: " + entryName);
                                    }
                                }
                            }

                            zipFile.extractAll(mStoreCourse.getExtract());

                            // The archive is removed once its contents are unpacked.
                            File downloadFile = new File(mStoreCourse.getDownload());
                            if (downloadFile.exists())
                            {
                                downloadFile.delete();
                            }
                        }
                        catch (Exception e)
                        {
                            // Any failure removes the archive and the partly filled extract
                            // directory, reports the link, extract path and message to the
                            // analytics agent, and resets the course to status 1 and progress 0.
                            e.printStackTrace();
                            MobclickAgent.reportError(mContext, mStoreCourse.getLink() + "\n" + mStoreCourse.getExtract() + "\n"
                                    + e.getMessage());
                            isSuccess = false;

                            File downloadFile = new File(mStoreCourse.getDownload());
                            if (downloadFile.exists())
                            {
                                downloadFile.delete();
                            }

                            File extractFile = new File(mStoreCourse.getExtract());
                            if (extractFile.exists())
                            {
                                deleteRecursive(extractFile);
                            }

                            mStoreCourse.setStatus(1);
                            mStoreCourse.setProgress(0);
                        }

                        // The outcome is posted to the handler so the callbacks run on the
                        // handler's thread, not on this worker.
                        if (isSuccess)
                        {
                            mExtractHandler.sendEmptyMessage(EXTRACT_HANDLER_MESSAGE_SUCCEED);
                        }
                        else
                        {
                            mExtractHandler.sendEmptyMessage(EXTRACT_HANDLER_MESSAGE_FAIL);
                        }
                    }
                };
                mExtractThread.start();
            }
            else if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_RECORDS_REQUEST)
            {
                mPackageLoaderCallback.onPackageLearningRecordsRequestFinish();
            }
            else if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_NOTES_REQUEST)
            {
                mPackageLoaderCallback.onPackageLearningNotesRequestFinish();
            }
            else if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_BOOKMARKS_REQUEST)
            {
                mPackageLoaderCallback.onPackageLearningBookmarksRequestFinish();
            }
            else if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_DOWNLOAD_COUNT_REQUEST)
            {
                mPackageLoaderCallback.onPackageDownloadCountRequestFinish();
            }
        }
    }

    /**
     * Runs on the handler's thread; this is the only place the package download finish callback
     * fires.
     */
    private void handleExtractSucceed()
    {
        if (mPackageLoaderCallback != null)
        {
            mPackageLoaderCallback.onPackageDownloadRequestFinish();
        }
    }

    /**
     * Overwrites the inherited err_msg, so the fail callback gets the extract failure code rather
     * than any message left by the download; an exception thrown inside the callback is caught and
     * dropped.
     */
    private void handleExtractFail()
    {
        err_msg = "2";

        try{
            if (mPackageLoaderCallback != null)
            {
                mPackageLoaderCallback.onPackageDownloadRequestFail(err_msg);
            }
        }catch(Exception e){}
    }

    /**
     * Message codes posted by the extract thread and matched in the extract handler.
     */
    private static final int EXTRACT_HANDLER_MESSAGE_SUCCEED = 0;
    private static final int EXTRACT_HANDLER_MESSAGE_FAIL = 1;

    private Handler mExtractHandler;

    private Thread mExtractThread;

    /**
     * Resolves the entry against the directory canonically, which folds .. segments and links,
     * then requires the result to be the directory itself or below it. Comparing with base plus
     * the separator keeps a sibling such as /d/x2 from passing as inside /d/x; with base /d/x,
     * "a/b" gives /d/x/a/b and passes, "../y" gives /d/y and fails.
     */
    private static boolean isInsideDirectory(File directory, String entryName) throws IOException
    {
        String base = directory.getCanonicalPath();
        String target = new File(directory, entryName).getCanonicalPath();
        return target.equals(base) || target.startsWith(base + File.separator);
    }

    /**
     * Deletes a directory tree depth-first, children before their parent, since a non-empty
     * directory cannot be removed; a plain file passed in is left alone.
     */
    private void deleteRecursive(File fileOrDirectory)
    {
        if (fileOrDirectory.isDirectory())
        {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++)
            {
                File temp = new File(fileOrDirectory, children[i]);
                if (temp.isDirectory())
                {
                    deleteRecursive(temp);
                }
                else
                {
                    temp.delete();
                }
            }
            fileOrDirectory.delete();
        }
    }

    @Override
    public void handleCancel()
    {

    }

    @Override
    public void handleFail()
    {
        if (mPackageLoaderCallback != null)
        {
            if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_SELF_REQUEST)
            {
                File downloadFile = new File(mStoreCourse.getDownload());
                if (downloadFile.exists())
                {
                    downloadFile.delete();
                }

                mStoreCourse.setStatus(1);
                mStoreCourse.setProgress(0);

                mPackageLoaderCallback.onPackageDownloadRequestFail(err_msg);

            }
            else if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_RECORDS_REQUEST)
            {
                mPackageLoaderCallback.onPackageLearningRecordsRequestFail(null);
            }
            else if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_NOTES_REQUEST)
            {
                mPackageLoaderCallback.onPackageLearningNotesRequestFail(null);
            }
            else if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_LEARNING_BOOKMARKS_REQUEST)
            {
                mPackageLoaderCallback.onPackageLearningBookmarksRequestFail(null);
            }
            else if (mPackageLoaderRequestType == PACKAGE_LOADER_REQUEST_TYPE_PACKAGE_DOWNLOAD_COUNT_REQUEST)
            {
                mPackageLoaderCallback.onPackageDownloadCountRequestFail(null);
            }
        }
    }

    @Override
    public void handleDestroy()
    {

    }
}
