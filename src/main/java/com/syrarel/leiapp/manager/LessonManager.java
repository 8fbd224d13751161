/*
 * Downloads one lesson's zip archive over HTTP, extracts it into a per-user, per-course folder and
 * reports progress, extraction, success or failure to a LessonManagerCallback. requestLesson
 * stores the course, lesson and callback in fields and starts the download. Extraction then runs
 * on a new thread, which posts numbered messages to the handler field, so status changes,
 * CourseManager persistence and callback calls happen on the thread that built this object. Lesson
 * status is set to plain numbers along the way: 2 while downloading, 5 while extracting, 1 on
 * success, 0 on failure and 3 on pause. pause, resume and cancelPackageRequest all act on the
 * download started by the last requestLesson call.
 */
package com.syrarel.leiapp.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.syrarel.leiapp.courseparse.Lesson;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.util.ApplicationUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class LessonManager {

    private Lesson mLesson;
    private StoreCourse mStoreCourse;
    private LessonManagerCallback mLessonManagerCallback;

    private Context mContext;
    private HttpUtils mHttpUtils;
    /**
     * Handle of the running download; pause and cancelPackageRequest cancel through it, so
     * requestLesson must have run first.
     */
    private HttpHandler<File> mHandler;

    public LessonManager(Context context) {
        // Keeps only the application context, so a long download does not hold on to the caller's
        // activity context.
        this.mContext = context.getApplicationContext();
    }

    /**
     * Copies mLesson's status onto every lesson in the course list with the same index, so the
     * list agrees with mLesson even when they are separate objects; with no match nothing changes.
     */
    private void updateRealLessonStatus() {
        for (Lesson tmpLesson : mStoreCourse.getCourse().getLessons()) {
            if (tmpLesson.getIndex() == mLesson.getIndex()) {
                tmpLesson.setStatus(mLesson.getStatus());
            }
        }
    }

    /**
     * Overwrites the course, lesson and callback fields, so one manager tracks one lesson at a
     * time. When the storage check fails, the status goes from 2 back to 0, the callback gets a
     * failure text and an exception is thrown.
     */
    public void requestLesson(final StoreCourse course, Lesson lesson,
                              LessonManagerCallback callback) throws Exception {
        mLessonManagerCallback = callback;
        mStoreCourse = course;
        mLesson = lesson;

        mLesson.setStatus(2);
        if (!ApplicationUtil.checkSpaceAvailabilityNoMsg(mContext)) {
            lesson.setStatus(0);
            if (mLessonManagerCallback != null) {
                mLessonManagerCallback.onLessonRequestFail("\u624b\u673a\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4e0b\u8f7d\uff01");
            }
            throw new Exception();
        }

        // Folder name is the course id plus the one-based lesson number, two digits wide: course
        // "c7" with index 0 gives "c7/lesson-01", and index 11 gives "c7/lesson-12".
        final String dir = String.format("%s/lesson-%02d", mStoreCourse.getId(),
                mLesson.getIndex() + 1);
        // The extraction root sits under the app's space directory and is keyed by user id, e.g.
        // "<space>/course_extract_<userId>_c7/lesson-01"; the zip is saved inside that same
        // folder.
        final String fileBasePath = String.format("%s/course_extract_%s_%s",
                ApplicationUtil.getSpaceDirectory(mContext),
                ManagerFactory.managerFactory().accountManager().getUserId(), dir);
        final String zipPath = fileBasePath + "/lesson.zip";

        final String downloadUrl = lesson.downloadPath(mStoreCourse);

        mHttpUtils = new HttpUtils();
        // Starts the download to zipPath and keeps the returned handle for pause and cancel; both
        // onSuccess and the 416 case of onFailure go on to the same extraction steps.
        mHandler = mHttpUtils.download(downloadUrl, zipPath, null, true, false, new RequestCallBack<File>() {
            @Override
            public void onSuccess(final ResponseInfo<File> responseInfo) {
                // Extraction runs on its own thread, so results go back as handler messages: 2
                // before extracting, 1 after a successful extract, 0 or 3 on failure.
                new Thread() {
                    public void run() {
                        try {
                            handler.sendEmptyMessage(2);
                            extract(zipPath, fileBasePath);
                            // Set before message 1 because that handler case persists mLesson,
                            // path included.
                            mLesson.setPath(downloadUrl.toString());
                            handler.sendEmptyMessage(1);
                        } catch (ZipException e) {
                            File tempFile = new File(zipPath);
                            // If the saved file's size equals the reported content length, the zip
                            // is deleted and message 3 carries a fixed failure text to the
                            // callback. Otherwise a file larger than the content length is
                            // deleted, the error is reported and message 0 sends the generic
                            // extraction failure.
                            if (tempFile.exists() && responseInfo.contentLength == tempFile.length()) {
                                tempFile.delete();
                                Message message = Message.obtain();
                                message.what = 3;
                                message.obj = "\u624b\u673a\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff0c\u89e3\u538b\u5931\u8d25\uff01";
                                handler.sendMessage(message);
                            } else {
                                if (tempFile.exists() && responseInfo.contentLength < tempFile.length()) {
                                    tempFile.delete();
                                }

                                e.printStackTrace();
                                MobclickAgent.reportError(mContext, e);

                                handler.sendEmptyMessage(0);
                            }
                        } catch (Exception e) {
                            // Any other error is also reported to analytics and ends in message 0.
                            MobclickAgent.reportError(mContext, e);
                            e.printStackTrace();
                            handler.sendEmptyMessage(0);
                        }
                    }
                }.start();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // Every HTTP failure is reported first. The error code then picks the text: 404,
                // code 0 with a message containing "space left on", and any other code each get
                // their own text, while 416 skips the text and tries extraction.
                MobclickAgent.reportError(mContext, error);
                String failMsg = "";
                if (error.getExceptionCode() == 404) {
                    failMsg = "\u6ca1\u627e\u5230\u6587\u4ef6\uff01";
                } else if (error.getExceptionCode() == 0 && msg != null
                        && msg.indexOf("space left on") != -1) {
                    failMsg = "\u624b\u673a\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff0c\u4e0b\u8f7d\u5931\u8d25\uff01";
                } else if (error.getExceptionCode() == 416) {
                    // 416异常表明“所请求的范围无法满足”，出现这个问题时通常是断点续传时读出的断点文件已经下载完成.
                    // 因此在此处进行解压操作
                    new Thread() {
                        public void run() {
                            try {
                                handler.sendEmptyMessage(2);
                                extract(zipPath, fileBasePath);
                                mLesson.setPath(downloadUrl.toString());
                                handler.sendEmptyMessage(1);
                            } catch (ZipException e) {
                                File tempFile = new File(zipPath);
                                // With no response length to compare here, any existing zip that
                                // fails extraction is deleted and message 3 is sent.
                                if (tempFile.exists()) {
                                    tempFile.delete();
                                    Message message = Message.obtain();
                                    message.what = 3;
                                    message.obj = "\u624b\u673a\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff0c\u89e3\u538b\u5931\u8d25\uff01";
                                    handler.sendMessage(message);
                                } else {
                                    if (tempFile.exists()) {
                                        tempFile.delete();
                                    }
                                    e.printStackTrace();
                                    handler.sendEmptyMessage(0);
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                handler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                    // Returns so that the cleanup below does not delete the zip the new thread is
                    // extracting.
                    return;
                } else {
                    failMsg = "\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\uff01";
                }

                // For the other codes the partial zip is removed and status set to 0. Unlike the
                // handler's failure cases, the course list is not updated and nothing is persisted
                // through CourseManager.
                File tempFile = new File(zipPath);
                if (tempFile.exists()) {
                    tempFile.delete();
                }

                mLesson.setStatus(0);
                if (mLessonManagerCallback != null) {
                    mLessonManagerCallback.onLessonRequestFail(failMsg);
                }
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                // Each progress tick sets status 2 again and stores the byte counts on the lesson.
                mLesson.setStatus(2);
                mLesson.setLength(total);
                mLesson.setCurrent(current);

                // Float division: current 512 of total 2048 gives 25. A total of 0 gives NaN, cast
                // to 0, or Infinity when current is positive, cast to Integer.MAX_VALUE and
                // clamped to 100 below.
                int percentage = (int) (((float) current / (float) total) * 100);
                if (percentage > 100) {
                    percentage = 100;
                }
                mLesson.setProgress(percentage);
                if (mLessonManagerCallback != null) {
                    mLessonManagerCallback.onLessonRequestProcess(percentage);
                }
            }
        });
    }

    /**
     * Opens the downloaded zip and sets the built-in password when it is a valid encrypted
     * archive. It rejects entries that would land outside extractPath, extracts everything there
     * and then deletes the zip; zip4j failures propagate as ZipException to the extraction thread.
     */
    private void extract(String destPath, String extractPath) throws ZipException {
        ZipFile zipFile = new ZipFile(destPath);
        if (zipFile.isValidZipFile() && zipFile.isEncrypted()) {
            zipFile.setPassword("syrarel");
        }
        // Checked before extractAll, so nothing is written when any entry is rejected.
        checkEntries(zipFile, extractPath);
        zipFile.extractAll(extractPath);
        // The zip is only removed after a successful extractAll; a failed delete is printed and
        // ignored.
        File file = new File(destPath);
        if (file.exists()) {
            try {
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Resolves each entry name against the canonical extraction folder and throws ZipException if
     * the result is neither the folder nor inside it. With base /data/x, entry a/b.txt passes,
     * while ../y resolves to /data/y and fails; I/O errors while resolving are rethrown as
     * ZipException.
     */
    private void checkEntries(ZipFile zipFile, String extractPath) throws ZipException {
        try {
            String basePath = new File(extractPath).getCanonicalPath();
            List headers = zipFile.getFileHeaders();
            // A null header list leaves nothing to check.
            if (headers == null) {
                return;
            }
            for (Object header : headers) {
                String name = ((FileHeader) header).getFileName();
                String entryPath = new File(basePath, name).getCanonicalPath();
                if (!entryPath.equals(basePath)
                        && !entryPath.startsWith(basePath + File.separator)) {
                    throw new ZipException("invalid zip entry: " + name);
                }
            }
        } catch (IOException e) {
            throw new ZipException(e);
        }
    }

    @SuppressLint("NewApi")
    public void cancelPackageRequest() {
        mHandler.cancel();
        if (mLesson != null && mLesson.getStatus() != 1) {
            mLesson.setStatus(0);
        }
        mLessonManagerCallback = null;
    }

    /**
     * Built on the constructing thread, so that thread needs a Looper, and messages from
     * extraction threads are handled there. Cases 0 and 3 set status 0, sync the course list and
     * persist, differing only in the failure text. Case 1 does the same with status 1 and calls
     * onLessonRequestFinish; case 2 only sets status 5 and calls onExtracting, without persisting.
     */
    Handler handler = new Handler() {
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (mLessonManagerCallback != null) {
                        mLessonManagerCallback.onLessonRequestFail("\u89e3\u538b\u5931\u8d25\uff01");
                    }
                    mLesson.setStatus(0);
                    updateRealLessonStatus();
                    CourseManager courseManager = new CourseManager(mContext);
                    courseManager.updateLesson(mStoreCourse.getId(), mLesson);
                    break;
                case 1:
                    mLesson.setStatus(1);
                    // Also sets the list entry at position getIndex() directly, in addition to the
                    // index match done by updateRealLessonStatus.
                    mStoreCourse.getCourse().getLessons().get(mLesson.getIndex()).setStatus(1);
                    updateRealLessonStatus();
                    courseManager = new CourseManager(mContext);
                    courseManager.updateLesson(mStoreCourse.getId(), mLesson);
                    if (mLessonManagerCallback != null) {
                        mLessonManagerCallback.onLessonRequestFinish();
                    }
                    break;
                case 2:
                    mLesson.setStatus(5);
                    if (mLessonManagerCallback != null) {
                        mLessonManagerCallback.onExtracting();
                    }
                    break;
                case 3:
                    String msgString = (String) msg.obj;
                    if (mLessonManagerCallback != null) {
                        mLessonManagerCallback.onLessonRequestFail(msgString);
                    }
                    mLesson.setStatus(0);
                    updateRealLessonStatus();
                    CourseManager temCourseManager = new CourseManager(mContext);
                    temCourseManager.updateLesson(mStoreCourse.getId(), mLesson);
                    break;
            }
        }
    };

    public void setLessonManagerCallback(
            LessonManagerCallback lessonManagerCallback) {
        mLessonManagerCallback = lessonManagerCallback;
    }

    public Lesson getLesson() {
        return mLesson;
    }

    public void setLesson(Lesson mLesson) {
        this.mLesson = mLesson;
    }

    public StoreCourse getStoreCourse() {
        return mStoreCourse;
    }

    /**
     * Sets status 3 and persists it before cancelling; it uses mStoreCourse and mHandler, so
     * requestLesson must have run first.
     */
    public void pause() {
        mLesson.setStatus(3);
        CourseManager courseManager = new CourseManager(mContext);
        courseManager.updateLesson(mStoreCourse.getId(), mLesson);
        mHandler.cancel();
    }

    /**
     * Restarts with the stored course, lesson and callback. After cancelPackageRequest that
     * callback is null, so the new download reports to no one unless setLessonManagerCallback is
     * called first.
     */
    public void resume() throws Exception {
        requestLesson(mStoreCourse, mLesson, mLessonManagerCallback);
    }

    /**
     * Receives progress percentages, the start of extraction, completion, or a failure text.
     */
    public interface LessonManagerCallback {
        public void onLessonRequestFinish();

        public void onLessonRequestProcess(int percentage);

        public void onLessonRequestFail(String errMsg);
        public void onExtracting();
    }
}
