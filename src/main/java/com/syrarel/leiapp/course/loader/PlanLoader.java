/*
 * Fetches a course plan from the backend and reduces it to the set of unit or section ids marked
 * hidden. Each request method stores a URL, replays any response cached under that URL through
 * handleResponse and handleSucceed, then starts the network GET. handleResponse caches every valid
 * response under the current URL and rebuilds mIndexs, which handleSucceed hands to the callback.
 * The cached result is delivered inside the request call, so the callback must be set before it.
 */
package com.syrarel.leiapp.course.loader;

import android.content.Context;

import com.syrarel.leiapp.loader.BaseLoader;
import com.syrarel.leiapp.util.StringUtil;

import java.util.HashSet;
import java.util.Set;

import org.afinal.simplecache.ACache;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanLoader extends BaseLoader {

	/**
	 * Request types pick the parsing branch in handleResponse; both are parsed the same way.
	 */
	private final int LESSON = 1;
	private final int ACTIVITY = 2;
	
	public interface IPlanCallback {
		public void onRequestSuccessed(Set<Integer> hiddenIds);

		public void onRequestFailed(String errorMessage);
	}
	
	private Set<Integer> mIndexs;
	private IPlanCallback mIPlanCallback;
	
	public PlanLoader(Context context) {
		super(context);
	}
	
	public void requestCourseLesson(int userId,int courseId,int classId){
		request_type = LESSON;
		// Path order is course, user, class, not the parameter order: course 5, user 9, class 3
		// gives ".../coursePlan/5/9/3".
		setUrl(String.format("%s/course/mycourses/coursePlan/%d/%d/%d", BACKEND_SERVICE_HOST,courseId,userId,classId));
		// serve the cached plan first, then refresh from the network
		String cache = ACache.get(mContext).getAsString(getUrl());
		if(handleResponse(cache)){
			handleSucceed();
		}
		executeGet();
	}
	
	public void requestCourseActivity(int userId,int courseId,int lessonId,int classId){
		request_type = LESSON;
		// Lesson id follows the course id: course 5, lesson 2, user 9, class 3 gives
		// ".../coursePlan/5/2/9/3".
		setUrl(String.format("%s/course/mycourses/coursePlan/%d/%d/%d/%d", BACKEND_SERVICE_HOST,courseId,lessonId,userId,classId));
		String cache = ACache.get(mContext).getAsString(getUrl());
		if(handleResponse(cache)){
			handleSucceed();
		}
		executeGet();
	}

	@Override
	public boolean handleResponse(String repsonse) {
		// True only for a string StringUtil accepts that also parses as a JSON array; a null cache
		// hit or a parse error gives false.
		boolean result = false;
		if (StringUtil.valid(repsonse)) {
			// Stored before parsing, so the cache holds whatever text passed the validity check.
			ACache.get(mContext).put(getUrl(), repsonse);
			switch (request_type) {
			case LESSON:
			case ACTIVITY:
				try {
					JSONArray jsonArray = new JSONArray(repsonse);
					// Each response, cached or from the network, starts a new set.
					mIndexs = new HashSet<Integer>();
				     JSONObject jsonObject;
				     // collect the ids of hidden units and sections
				     for(int i=0;i<jsonArray.length();i++){
				    	 jsonObject = jsonArray.getJSONObject(i);
				    	 // A missing "isHide" throws and ends the whole parse; when both ids are
				    	 // present unitID wins, so {"isHide":true,"unitID":4,"sectionID":7} adds
				    	 // 4.
				    	 if(jsonObject.getBoolean("isHide")){
				    		  if(jsonObject.has("unitID")){
				    			  mIndexs.add(jsonObject.getInt("unitID"));
				    		  }else if(jsonObject.has("sectionID")){
				    			  mIndexs.add(jsonObject.getInt("sectionID"));
				    		  }
				    	 }
				    	
				     }
				} catch (JSONException e) {
					e.printStackTrace();
					// mIndexs keeps the ids read before the error, since it was replaced before
					// the loop.
					return result;
				}
				break;
			}
			result = true;
		}
		return result;
	}

	@Override
	public void handleSucceed() {
		// mIndexs is null if no response has been parsed yet.
		if (mIPlanCallback != null) {
			mIPlanCallback.onRequestSuccessed(mIndexs);
		}
	}

	@Override
	public void handleCancel() {

	}

	@Override
	public void handleFail() {
		if (mIPlanCallback != null) {
			mIPlanCallback.onRequestFailed(err_msg);
		}
	}

	@Override
	public void handleDestroy() {

	}
	
	public void setIPlanCallback(IPlanCallback mIPlanCallback) {
		this.mIPlanCallback = mIPlanCallback;
	}

}
