/*
 * Talks to the backend about a user's courses: it fetches a course-list timestamp, downloads and
 * parses the course list into StoreCourse objects, and deletes notes or bookmarks. Each request
 * method records a request kind in mCourseLoaderRequestType before executing, and handleResponse,
 * handleSucceed and handleFail all branch on that one field. A loader therefore carries one
 * request at a time, and starting another overwrites the kind that the earlier one's handlers
 * read. Parsed results wait in mTimestamp and mMyStoreCourses between handleResponse and
 * handleSucceed, and go out through CourseLoaderCallback.
 */
package com.syrarel.leiapp.loader;

import android.content.Context;

import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.ApplicationUtil;
import com.syrarel.leiapp.util.JsonUtil;
import com.syrarel.leiapp.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class CourseLoader extends BaseLoader {
	
	/**
	 * Receives the outcome of each request kind. The timestamp and course-list failures carry the
	 * loader's err_msg, and the delete callbacks carry no details.
	 */
	public static interface CourseLoaderCallback {
		
		public void onCoursesListTimestampRequestSucceed(String timestamp);
		public void onCoursesListTimestampRequestFail(String errMsg);
		
		public void onCoursesListRequestSucceed(ArrayList<StoreCourse> courses);
		public void onCoursesListRequestFail(String errMsg);
		
		public void updateCourseList(ArrayList<StoreCourse> courses);
		
		public void onDeleteNoteOrBookMarkSuccessed();
		public void onDeleteNoteOrBookMarkFailed();
	}
	
	/**
	 * May be null, in which case responses are still parsed but nothing is delivered.
	 */
	private CourseLoaderCallback mCourseLoaderCallback;
	private final String COURSE_LIST_STORE_KEY_FORMAT = "COURSE_LIST_STORE_%s";
	private final static String COURSE_TIMESTAMP_REQUEST_FORMAT = "%s/course/mycourses/timestamp/%s?role=9";
	private final static String COURSE_COURSES_REQUEST_FORMAT = "%s/course/mycourses/%s?role=9&version=%d";
	/**
	 * Request kind codes. The delete codes 3 and 4 below differ from these, so the dispatch in the
	 * handlers keeps the four kinds apart.
	 */
	private final static int COURSE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST = 1;
	private final static int COURSE_LOADER_REQUEST_TYPE_COURSES_REQUEST = 2;
	
	private final String DELETE_NOTES_REQUEST_FORMAT = "%s/studyrecord/notesdelete";
	private final String DELETE_BOOKMARKS_REQUEST_FORMAT = "%s/studyrecord/bookmarksdelete";
	private int DELETE_NOTES_REQUEST_TYPE = 3;
	private int DELETE_BOOKMARKS_REQUEST_TYPE = 4;
	
	private int mCourseLoaderRequestType;
	/**
	 * Filled by handleResponse only when the response has a timestamp key; handleSucceed treats
	 * null as a failed timestamp request.
	 */
	private String mTimestamp;
	/**
	 * Cleared at the start of requestCourses so a list from an earlier request is never reported
	 * for a new one.
	 */
	private ArrayList<StoreCourse> mMyStoreCourses;
	/**
	 * Used as a path segment in both the timestamp and course-list URLs, inserted as is.
	 */
	private String mUserId;
	
	public CourseLoader(Context context) {
		super(context);
	}
	
	public void setCourseLoaderCallback(CourseLoaderCallback courseLoaderCallback){
		this.mCourseLoaderCallback = courseLoaderCallback;
	}
	
	public void setUserId(String userId){
		this.mUserId = userId;
	}
	
	public String getUserId(){
		return this.mUserId;
	}

	/**
	 * Sends the timestamp GET with the current account's token. mTimestamp is cleared first so a
	 * response without a timestamp ends in the fail callback.
	 */
	public void requestTimestamp() {
		this.mTimestamp = null;
		// set request type
		this.mCourseLoaderRequestType = COURSE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST;
		
		// set url
		setUrl(String.format(COURSE_TIMESTAMP_REQUEST_FORMAT, BACKEND_SERVICE_HOST, this.mUserId));
		
		// set token
		String token = ManagerFactory.managerFactory().accountManager().getAccount().getToken();
		setToken(token);
		
		executeGet();
	}
	
	/**
	 * Downloads the course list, passing the app's versionCode as version, or 0 when package info
	 * is unavailable; e.g. with host H, user 7 and versionCode 12 the URL is
	 * H/course/mycourses/7?role=9&version=12.
	 */
	public void requestCourses() {
		this.mMyStoreCourses = null;
		// set request type
		this.mCourseLoaderRequestType = COURSE_LOADER_REQUEST_TYPE_COURSES_REQUEST;
		
		// set url
		setUrl(String.format(COURSE_COURSES_REQUEST_FORMAT, BACKEND_SERVICE_HOST, this.mUserId,(ApplicationUtil.getPackageInfo() != null ? ApplicationUtil.getPackageInfo().versionCode : 0)));
		
		executeGet();
	}
	
	/**
	 * POSTs the given array as the body; handleResponse judges the reply by its result field.
	 */
	public void deleteNotes(JSONArray notesForDeleteArray){
		this.mCourseLoaderRequestType = DELETE_NOTES_REQUEST_TYPE;
		// set url
		setUrl(String.format(DELETE_NOTES_REQUEST_FORMAT, BACKEND_SERVICE_HOST));
		
		executePost(notesForDeleteArray.toString());
	}
	
	/**
	 * Same flow as deleteNotes, but with the bookmarks endpoint and request kind 4.
	 */
	public void deleteBookMarks(JSONArray marksForDeleteArray){
		this.mCourseLoaderRequestType = DELETE_BOOKMARKS_REQUEST_TYPE;
		// set url
		setUrl(String.format(DELETE_BOOKMARKS_REQUEST_FORMAT, BACKEND_SERVICE_HOST));
		
		executePost(marksForDeleteArray.toString());
				
	}
	
	/**
	 * Parses the body according to the current request kind and returns whether it succeeded. Any
	 * exception, including parse errors and the casts thrown inside parseMyCoursesDownloadsData,
	 * lands in the catch and yields false. A request kind outside the four codes falls through to
	 * true.
	 */
	@Override
	public boolean handleResponse(String repsonse) {
		boolean succeed = false;
		
		try {
			if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST) {

				// A timestamp body that is JSON but not an object throws ClassCastException here
				// and fails, while an object lacking the key still returns true.
				JSONObject timestampRequestResponseObject = (JSONObject) JSONValue.parseWithException(repsonse);
				Object timestampObject = timestampRequestResponseObject.get("timestamp");
				if (timestampObject != null) {
					this.mTimestamp = timestampObject.toString();
				}
			} else if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_COURSES_REQUEST) {
				org.json.simple.JSONArray coursesDownloadsData = (org.json.simple.JSONArray) JSONValue.parseWithException(repsonse);
				this.mMyStoreCourses = parseMyCoursesDownloadsData(coursesDownloadsData);
				// The list is pushed through updateCourseList here during parsing, and
				// handleSucceed later delivers the same list again through
				// onCoursesListRequestSucceed.
				if(this.mCourseLoaderCallback != null){
					this.mCourseLoaderCallback.updateCourseList(this.mMyStoreCourses);
				}
			}else if(mCourseLoaderRequestType == DELETE_NOTES_REQUEST_TYPE){
				// For deletes, an invalid body or a result of "error" returns false, and any other
				// result counts as success.
				if (!StringUtil.valid(repsonse)){
					return succeed;
				}
				org.json.JSONObject resultJson = new org.json.JSONObject(repsonse);
				String result = JsonUtil.getString(resultJson, "result");
				if(result.equals("error")){
					return succeed;
				}
			}else if(mCourseLoaderRequestType == DELETE_BOOKMARKS_REQUEST_TYPE){
				if (!StringUtil.valid(repsonse)){
					return succeed;
				}
				org.json.JSONObject resultJson = new org.json.JSONObject(repsonse);
				String result = JsonUtil.getString(resultJson, "result");
				if(result.equals("error")){
					return succeed;
				}
			}
			succeed = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return succeed;
	}
	

	/**
	 * Converts each JSON object in the array into a StoreCourse whose index is its position.
	 * Missing cover, link and description become empty strings. A field of the wrong JSON type
	 * throws ClassCastException, and a missing id or price throws NullPointerException; either
	 * aborts the whole list in handleResponse.
	 */
	ArrayList<StoreCourse> parseMyCoursesDownloadsData(org.json.simple.JSONArray coursesData) {
		ArrayList<StoreCourse> storeCourses = new ArrayList<StoreCourse>();
		for (int i = 0; i < coursesData.size(); i++) {
			JSONObject courseData = (JSONObject) coursesData.get(i);
			String code = (String) courseData.get("code");
			String description = (String) courseData.get("description");
			String id = courseData.get("id").toString();
			// Price is read through its string form, so either a JSON number or a numeric string
			// is accepted.
			float price = Float.valueOf(courseData.get("price").toString());
			String title = (String) courseData.get("title");
			String link = (String) courseData.get("link");
			String cover = (String) courseData.get("androidCover");
			String limit = (String) courseData.get("limit");
			Object levelObject = courseData.get("level");
			// level may be any JSON number and is narrowed to int, while scoreLine must be a JSON
			// integer, which json-simple yields as Long.
			Integer level = levelObject != null ? ((Number) levelObject).intValue() : null;
			Long scoreline = (Long) courseData.get("scoreLine");
			Boolean showanswer = (Boolean) courseData.get("displayAnswer");
			Boolean reAnswer = (Boolean) courseData.get("reAnswer");
			String author = (String)courseData.get("author");
			String copyRight = (String)courseData.get("copyRight");
			String modifyDate = (String) courseData.get("modifyDate");

			StoreCourse storeCourse = new StoreCourse();
			if (cover == null) {
				cover = "";
			}
			if (link == null) {
				link = "";
			}
			if (description == null) {
				description = "";
			}
			Date limitDate;
			// limit is expected as yyyy-MM-dd, and a missing or unparsable value falls back to
			// thirty days from now.
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
			// without a valid limit the course is available for 30 days from now
			if (limit == null) {
				Calendar c = Calendar.getInstance();
				c.setTime(new Date());
				// Calendar's lenient default rolls an overflowing day into the next month; e.g.
				// day 15 of a 30-day month plus 30 is day 45, which becomes day 15 of the
				// following month.
				c.set(Calendar.DATE, c.get(Calendar.DATE) + 30);
				c.getTime();
				limitDate = c.getTime();
			} else {
				try {
					limitDate = sf.parse(limit);
				} catch (ParseException e) {
					e.printStackTrace();
					Calendar c = Calendar.getInstance();
					c.setTime(new Date());
					c.set(Calendar.DATE, c.get(Calendar.DATE) + 30);
					c.getTime();
					limitDate = c.getTime();
				}
			}
			String introduction = "";
			String objective = "";
			String introductionTitle = "课程介绍：";
			// The description is split at two markers. Text between the introduction marker and
			// the objective marker becomes the introduction, and everything after the objective
			// marker becomes the objective.
			int introductionOffset = description.indexOf(introductionTitle);
			int introductionTitleLength = introductionTitle.length();
			String objectiveTitle = "教学目标：";
			int objectiveOffset = description.indexOf(objectiveTitle);
			int objectiveTitleLength = objectiveTitle.length();
			if (introductionOffset != -1 && objectiveOffset != -1
					&& objectiveOffset >= introductionOffset + introductionTitleLength) {
				// The first end index reduces to objectiveOffset, and the second to
				// description.length(). E.g. for marker (5 chars) + "ABC" + marker (5 chars) +
				// "XY", the offsets are 0 and 8, giving "ABC" from 5 to 8 and "XY" from 13 to 15.
				introduction = description.substring(introductionOffset + introductionTitleLength,
						introductionOffset + introductionTitleLength + (objectiveOffset - introductionOffset - introductionTitleLength));
				objective = description.substring(objectiveOffset + objectiveTitleLength,
						objectiveOffset + objectiveTitleLength + (description.length() - objectiveOffset - objectiveTitleLength));
			} else {
				// If either marker is missing or the objective marker comes first, the whole description becomes the introduction and
				// the objective stays empty.
				introduction = description;
			}

			storeCourse.setIndex(i);
			storeCourse.setId(id);
			storeCourse.setTitle(title);
			storeCourse.setCode(code);
			storeCourse.setIntroduction(introduction);
			storeCourse.setObjective(objective);
			storeCourse.setLink(link);
			storeCourse.setPrice(price);
			storeCourse.setCover(cover);
			storeCourse.setModifyDate(modifyDate);
			if (limitDate != null) {
				storeCourse.setLimit(limitDate);
			}

			// no link: not purchased (0), otherwise purchased but not downloaded (1)
			if (link.equals("")) {
				storeCourse.setStatus(0);
			} else {
				storeCourse.setStatus(1);
			}
			// Download and extract paths start empty for every freshly listed course.
			storeCourse.setDownload("");
			storeCourse.setExtract("");
			if (scoreline!=null) 
				storeCourse.setScoreLine(scoreline.intValue());
			if(showanswer!=null)
				storeCourse.setShowAnswer(showanswer);
			if(level!=null)
				storeCourse.setLevel(level);
			storeCourse.setAuthor(author);
			storeCourse.setCopyright(copyRight);
			if(reAnswer != null)
				storeCourse.setReAnswer(reAnswer);
			storeCourses.add(storeCourse);
		}
		
		return storeCourses;
	}	

	/**
	 * Turns the stored result into a callback. For timestamp and list requests, a null result
	 * means the response lacked the data, so the fail callback is sent with err_msg instead.
	 */
	@Override
	public void handleSucceed() {
		if (mCourseLoaderCallback != null) {
			if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST) {
				if (this.mTimestamp != null) {
					this.mCourseLoaderCallback.onCoursesListTimestampRequestSucceed(this.mTimestamp);
				} else {
					this.mCourseLoaderCallback.onCoursesListTimestampRequestFail(this.err_msg);
				}
			} else if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_COURSES_REQUEST) {
				if (this.mMyStoreCourses != null) {
					this.mCourseLoaderCallback.onCoursesListRequestSucceed(this.mMyStoreCourses);
				} else {
					this.mCourseLoaderCallback.onCoursesListRequestFail(this.err_msg);
				}
			}else if(mCourseLoaderRequestType == DELETE_BOOKMARKS_REQUEST_TYPE ||
					mCourseLoaderRequestType == DELETE_NOTES_REQUEST_TYPE){
				// Both delete kinds share one success callback, so the caller cannot tell from it
				// which kind finished.
				this.mCourseLoaderCallback.onDeleteNoteOrBookMarkSuccessed();
			}
		}
		
	}

	@Override
	public void handleCancel() {
		
	}

	/**
	 * Mirrors handleSucceed's dispatch but reports failure, passing err_msg for timestamp and list
	 * requests.
	 */
	@Override
	public void handleFail() {
		if (mCourseLoaderCallback != null) {
			if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST) {
				this.mCourseLoaderCallback.onCoursesListTimestampRequestFail(this.err_msg);
			} else if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_COURSES_REQUEST) {
				this.mCourseLoaderCallback.onCoursesListRequestFail(this.err_msg);
			}else if(mCourseLoaderRequestType == DELETE_BOOKMARKS_REQUEST_TYPE ||
					mCourseLoaderRequestType == DELETE_NOTES_REQUEST_TYPE){
				this.mCourseLoaderCallback.onDeleteNoteOrBookMarkFailed();
			}
		}
	}

	/**
	 * Drops the cached results, while the callback, user id and request kind are kept.
	 */
	@Override
	public void handleDestroy() {
		this.mTimestamp = null;
		this.mMyStoreCourses = null;
	}

}
