/*
 * Gives the app plan lookups by creating a new PlanLoader for each call and adapting its callback
 * to IPlanManagerCallback. Each method installs the adapter before starting the request, so the
 * cached result delivered during the request call reaches the caller too. A null callback is
 * accepted and the results are dropped.
 */
package com.syrarel.leiapp.course.manager;

import android.content.Context;

import com.syrarel.leiapp.course.loader.PlanLoader;
import com.syrarel.leiapp.manager.BaseManager;

import java.util.Set;

public class PlanManager extends BaseManager {

	public interface IPlanManagerCallback {
		public void onGetSuccessed(Set<Integer> hiddenIds);

		public void onGetFailed(String errorMessage);
	}

	public PlanManager(Context context) {
		super(context);
	}
	
	/**
	 * Arguments pass straight to PlanLoader.requestCourseLesson; the loader is kept only by its
	 * own request.
	 */
	public void getCourseLesson(int userId,int courseId,int classId,final IPlanManagerCallback callback){
		PlanLoader planLoader = new PlanLoader(mContext);
		planLoader.setIPlanCallback(new PlanLoader.IPlanCallback() {
			@Override
			public void onRequestSuccessed(Set<Integer> indexs) {
				if(callback != null){
					callback.onGetSuccessed(indexs);
				}
			}
			@Override
			public void onRequestFailed(String msg) {
				if(callback != null){
					callback.onGetFailed(msg);
				}
			}
		});
		planLoader.requestCourseLesson(userId, courseId, classId);
	}
	
	/**
	 * Same wiring as getCourseLesson, adding the lesson id to the request.
	 */
	public void getCourseActivity(int userId,int courseId,int lessonId,int classId,final IPlanManagerCallback callback){
		PlanLoader planLoader = new PlanLoader(mContext);
		planLoader.setIPlanCallback(new PlanLoader.IPlanCallback() {
			@Override
			public void onRequestSuccessed(Set<Integer> indexs) {
				if(callback != null){
					callback.onGetSuccessed(indexs);
				}
			}
			@Override
			public void onRequestFailed(String msg) {
				if(callback != null){
					callback.onGetFailed(msg);
				}
			}
		});
		planLoader.requestCourseActivity(userId, courseId, lessonId, classId);
	}
	
	@Override
	public void onDestroy() {
		
	}

}
