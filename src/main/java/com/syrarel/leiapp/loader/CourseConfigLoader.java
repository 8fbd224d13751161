/*
 * Fetches a course's answer plan for a user and passes it to an Android Handler. getCourseConfig
 * stores the handler and issues a GET. handleResponse parses the body with Gson into a
 * CourseConfig and prepares a message, which handleSucceed sends; handleFail sends an empty one.
 */
package com.syrarel.leiapp.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.syrarel.leiapp.model.CourseConfig;
import com.syrarel.leiapp.util.StringUtil;

public class CourseConfigLoader extends BaseLoader{
	
	private Handler mHandler;
	private Message mMessage;
	
	public CourseConfigLoader(Context context) {
		super(context);
	}

	public void getCourseConfig(int courseId, int userId, Handler handler) {
		mHandler = handler;
		String url = String.format("%s/course/mycourses/answerPlan/%d/%d",BACKEND_SERVICE_HOST, courseId, userId);
		setUrl(url);
		this.executeGet();
	}
	@Override
	public boolean handleResponse(String repsonse) {
		boolean succeed = false;
		if (StringUtil.valid(repsonse)) { 
			try {
				Gson gson = new Gson();
				CourseConfig config = gson.fromJson(repsonse, CourseConfig.class);
				if (mHandler != null) {
					// what is 0 here, and the empty message from handleFail also has what 0, so a
					// receiver tells success from failure by obj being a CourseConfig rather than
					// null.
					mMessage = mHandler.obtainMessage(0, config);
				}
				succeed = true;
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		return succeed;
	}

	@Override
	public void handleSucceed() {
		if (mHandler != null) {
			mHandler.sendMessage(mMessage);
		}
	}

	@Override
	public void handleCancel() {
		
	}

	@Override
	public void handleFail() {
		if (mHandler != null) {
			mHandler.sendMessage(mHandler.obtainMessage());
		}
	}

	@Override
	public void handleDestroy() {
		
	}

}
