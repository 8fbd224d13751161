/*
 * Loads a course store catalogue and its timestamp from the backend and reports them through
 * StoreLoaderCallback. requestTimestamp and requestCourses clear their result, record the request
 * type and call the base loader's executeGet. handleResponse then parses the body according to
 * that type, and handleSucceed or handleFail picks the callback. parseSubjectDownloadsData turns
 * the JSON array of subjects into StoreSubject objects, each holding StoreCourse entries whose
 * description is split into introduction and objective. The request type is a single field, so run
 * one request at a time.
 */
package com.syrarel.leiapp.loader;

import android.content.Context;

import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.model.StoreSubject;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class StoreLoader extends BaseLoader {

    private static final int STORE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST = 1;
    private static final int STORE_LOADER_REQUEST_TYPE_COURSES_REQUEST = 2;

    /**
     * Both formats take BACKEND_SERVICE_HOST as their %s; role=9 is fixed in the query.
     */
    private static final String STORE_TIMESTAMP_REQUEST_FORMAT = "%s/course/timestamp?role=9";
    private static final String STORE_COURSES_REQUEST_FORMAT = "%s/course/list?role=9";

    private StoreLoaderCallback mStoreLoaderCallback;
    /**
     * Set by each request method and read by handleResponse, handleSucceed and handleFail, so a
     * later request changes how an earlier, pending one is handled.
     */
    private int mStoreLoaderRequestType;
    private String mTimestamp;
    private ArrayList<StoreSubject> mStoreSubjects;

    public interface StoreLoaderCallback {
        public void onStoreTimestampSucceed(String timestamp);

        public void onStoreTimestampFail(String reason);

        public void onStoreCoursesSucceed(ArrayList<StoreSubject> storeSubjects);

        public void onStoreCoursesFail(String reason);
    }

    public StoreLoader(Context context) {
        super(context);
    }


    public void setStoreLoaderCallback(StoreLoaderCallback storeLoaderCallback) {
        mStoreLoaderCallback = storeLoaderCallback;
    }


    public void requestTimestamp() {
        // Cleared so that handleSucceed can tell a response with no timestamp field apart from a
        // real value.
        mTimestamp = null;
        mStoreLoaderRequestType = STORE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST;
        setUrl(String.format(STORE_TIMESTAMP_REQUEST_FORMAT,
                BACKEND_SERVICE_HOST));
        executeGet();
    }


    public void requestCourses() {
        // Cleared so an earlier request's subject list is not carried over if this response fails
        // to parse.
        mStoreSubjects = null;
        mStoreLoaderRequestType = STORE_LOADER_REQUEST_TYPE_COURSES_REQUEST;
        setUrl(String.format(STORE_COURSES_REQUEST_FORMAT,
                BACKEND_SERVICE_HOST));
        executeGet();
    }

    @Override
    public boolean handleResponse(String repsonse) {
        boolean result = true;
        try {
            if (mStoreLoaderRequestType == STORE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST) {
                JSONObject jsonObject = (JSONObject) JSONValue
                        .parseWithException(repsonse);
                Object object = jsonObject.get("timestamp");
                // A missing timestamp key leaves mTimestamp null, which handleSucceed reports as a
                // failure; a numeric timestamp is stored in its string form.
                if (object != null)
                    mTimestamp = object.toString();
            } else if (mStoreLoaderRequestType == STORE_LOADER_REQUEST_TYPE_COURSES_REQUEST) {
                JSONArray jsonArray = (JSONArray) JSONValue
                        .parseWithException(repsonse);
                mStoreSubjects = parseSubjectDownloadsData(jsonArray);
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Each subject must carry id, name and a courses array, and each course must carry id and
     * price; if any is missing, this throws.
     */
    ArrayList<StoreSubject> parseSubjectDownloadsData(JSONArray jsonArraySubjects) {
        ArrayList<StoreSubject> mySubjects = new ArrayList<>();

        for (int i = 0; i < jsonArraySubjects.size(); i++) {
            JSONObject subjectObject = (JSONObject) jsonArraySubjects.get(i);

            JSONArray jsonArrayCourses = (JSONArray) subjectObject.get("courses");
            String subjectId = subjectObject.get("id").toString();
            String subjectCategory = subjectObject.get("name").toString();

            ArrayList<StoreCourse> myCourses = new ArrayList<>();

            for (int j = 0; j < jsonArrayCourses.size(); j++) {
                JSONObject courseObject = (JSONObject) jsonArrayCourses.get(j);
                String courseCode = (String) courseObject.get("code");
                String courseDescription = (String) courseObject.get("description");
                String courseId = courseObject.get("id").toString();
                // The price is read through its string form, so both integer and decimal JSON
                // values work: 12 becomes 12.0f and 9.9 becomes 9.9f.
                float coursePrice = Float.valueOf(courseObject.get("price").toString()).floatValue();
                String courseTitle = (String) courseObject.get("title");
                String courseLink = (String) courseObject.get("link");
                String courseCover = (String) courseObject.get("androidCover");

                StoreCourse course = new StoreCourse();

                // Absent cover, link and description become empty strings, so the code below can
                // call methods on them.
                if (courseCover == null)
                    courseCover = "";
                if (courseLink == null)
                    courseLink = "";
                if (courseDescription == null)
                    courseDescription = "";

                String courseIntroduction = "";
                String courseObjective = "";


                String introductionTitle = "课程介绍：";
                // The description is split at two headings. With both present, the text between
                // them is the introduction and the text after the second is the objective: for "X"
                // + introduction heading + "ABC" + objective heading + "DEF", the offsets are 1
                // and 9, giving "ABC" and "DEF". If either heading is missing, the whole
                // description becomes the introduction and the objective stays empty. The
                // introduction heading must come first, or substring throws and the whole response
                // counts as failed.
                int introductionOffset = courseDescription.indexOf(introductionTitle);
                int introductionTitleLength = introductionTitle.length();


                String objectiveTitle = "教学目标：";
                int objectiveOffset = courseDescription.indexOf(objectiveTitle);
                int objectiveTitleLength = objectiveTitle.length();

                if (introductionOffset == -1 || objectiveOffset == -1) {
                    courseIntroduction = courseDescription;
                } else {
                    courseIntroduction = courseDescription.substring(introductionOffset + introductionTitleLength, objectiveOffset);
                    courseObjective = courseDescription.substring(objectiveOffset + objectiveTitleLength, courseDescription.length());
                }


                course.setIndex(j);
                course.setId(courseId);
                course.setTitle(courseTitle);
                course.setCode(courseCode);
                course.setIntroduction(courseIntroduction);
                course.setObjective(courseObjective);
                course.setLink(courseLink);
                course.setPrice(coursePrice);
                course.setCover(courseCover);

                // The status is 1 when the course has a link and 0 otherwise, including when the
                // link was absent.
                if (courseLink.equals("")) {
                    course.setStatus(0);
                } else {
                    course.setStatus(1);
                }

                // The download and extract fields start empty for every course.
                course.setDownload("");
                course.setExtract("");

                myCourses.add(course);
            }

            // Subjects with no courses are dropped, but kept subjects still use their position in
            // the JSON array as their index, so indices can have gaps: if subject 1 is empty, the
            // list holds indices 0 and 2.
            if (myCourses.size() > 0) {
                StoreSubject subject = new StoreSubject();
                subject.setCategory(subjectCategory);
                subject.setId(subjectId);
                subject.setIndex(i);
                subject.setCourses(myCourses);

                mySubjects.add(subject);
            }
        }

        return mySubjects;
    }

    @Override
    public void handleSucceed() {
        // Nothing is called when no callback is set. A null timestamp or subject list is reported
        // through the matching Fail method with a null reason.
        if (mStoreLoaderCallback != null) {
            if (mStoreLoaderRequestType == STORE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST) {
                if (mTimestamp != null)
                    mStoreLoaderCallback.onStoreTimestampSucceed(mTimestamp);
                else
                    mStoreLoaderCallback.onStoreTimestampFail(null);
            } else if (mStoreLoaderRequestType == STORE_LOADER_REQUEST_TYPE_COURSES_REQUEST) {
                if (mStoreSubjects != null)
                    mStoreLoaderCallback.onStoreCoursesSucceed(mStoreSubjects);
                else
                    mStoreLoaderCallback.onStoreCoursesFail(null);
            }
        }
    }


    @Override
    public void handleFail() {
        // Failures always pass a null reason, and they are dropped when no callback is set.
        if (mStoreLoaderCallback != null) {
            if (mStoreLoaderRequestType == STORE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST) {
                mStoreLoaderCallback.onStoreTimestampFail(null);
            } else if (mStoreLoaderRequestType == STORE_LOADER_REQUEST_TYPE_COURSES_REQUEST) {
                mStoreLoaderCallback.onStoreCoursesFail(null);
            }
        }
    }

    @Override
    public void handleCancel() {

    }

    @Override
    public void handleDestroy() {
        mTimestamp = null;
        mStoreSubjects = null;
    }
}
