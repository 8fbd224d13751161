/*
 * Builds the HTTP requests for a class's quiz list, one quiz's detail and answer submission, and
 * turns the replies into model objects handed to per-kind callbacks. A request method records its
 * kind in request_type, sets the URL from BACKEND_SERVICE_HOST and fields set earlier, then runs a
 * GET or POST. handleResponse, handleSucceed and handleFail all switch on that same request_type,
 * so one loader tracks one request kind at a time. handleResponse accepts a reply only if it
 * parses as JSON with a true "success" flag and the matching callback is set; paseClassTest then
 * stores the result in a field that handleSucceed passes on.
 */
package com.syrarel.leiapp.classtest.loader;

import android.content.Context;

import com.google.gson.Gson;
import com.syrarel.leiapp.classtest.model.ClassTestDetail;
import com.syrarel.leiapp.classtest.model.ClassTestList;
import com.syrarel.leiapp.loader.BaseLoader;
import com.syrarel.leiapp.util.StringUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassTestLoader extends BaseLoader
{

	/**
	 * Codes written to request_type; ClassTestManager's own copies of 1 and 3 must keep the same
	 * values.
	 */
	private final int REQUEST_CLASSTEST_LIST_TYPE = 1;
	private final int SUBMIT_ANSWER_TYPE = 2;
	private final int REQUEST_CLASSTEST_DETAIL_TYPE = 3;

	/**
	 * Filled in order with host, user id, classId, pageNumber and pageSize.
	 */
	private final String REQUEST_CLASSLIST_LIST_URL = "%s/quiz/list/userId/%s/classId/%s/pageNumber/%s/pageSize/%s";
	private final String REQUEST_CLASSTEST_DETAIL_URL = "%s/quiz/detail/userId/%s/classId/%s/quizId/%s";
	private final String SUBMIT_ANSWER_URL = "%s/quiz/submitAnswer";

	private String mUserId;
	private Map<String, Integer> map;
	private Gson gson;
	private ClassTestList mClassTestList;
	private ClassTestDetail mClassTestDetail;

	private JSONObject jsonObject;

	private ClassTestListLoaderCallBack mClassTestListLoaderCallBack;
	private ClassTestSubmitAnswerLoaderCallBack mClassTestSubmitAnswerLoaderCallBack;
	private ClassTestDetailLoaderCallBack mClassTestDetailLoaderCallBack;

	public ClassTestLoader(Context context)
	{
		super(context);
	}

	public void setUserId(String userId)
	{
		this.mUserId = userId;
	}

	public void setMap(Map<String, Integer> map)
	{
		this.map = map;
	}

	public void setClassTestListLoaderCallBack(
			ClassTestListLoaderCallBack mClassTestListLoaderCallBack)
	{
		this.mClassTestListLoaderCallBack = mClassTestListLoaderCallBack;
	}

	public void setClassTestDetailLoaderCallBack(
			ClassTestDetailLoaderCallBack mClassTestDetailLoaderCallBack)
	{
		this.mClassTestDetailLoaderCallBack = mClassTestDetailLoaderCallBack;
	}

	public void setClassTestSubmitAnswerLoaderCallBack(
			ClassTestSubmitAnswerLoaderCallBack mClassTestSubmitAnswerLoaderCallBack)
	{
		this.mClassTestSubmitAnswerLoaderCallBack = mClassTestSubmitAnswerLoaderCallBack;
	}

	/**
	 * setUserId and setMap must be called first; map must hold classId, pageNumber and pageSize
	 * for a list request, or classId and quizId for a detail request, and a missing key prints as
	 * "null" in the path. With user "7", classId 3, pageNumber 1 and pageSize 20 the list path is
	 * "<host>/quiz/list/userId/7/classId/3/pageNumber/1/pageSize/20". Any other type sets no URL
	 * here before the GET runs.
	 */
	public void requestClassTest(int requestType)
	{
		this.request_type = requestType;
		switch (requestType)
		{
		// 请求测验列表
		case REQUEST_CLASSTEST_LIST_TYPE:
			setUrl(String.format(REQUEST_CLASSLIST_LIST_URL,
					BACKEND_SERVICE_HOST,
					mUserId + "",
					String.valueOf(map.get("classId")) + "",
					String.valueOf(map.get("pageNumber")) + "",
					map.get("pageSize")));
			break;
		case REQUEST_CLASSTEST_DETAIL_TYPE:
			setUrl(String.format(REQUEST_CLASSTEST_DETAIL_URL,
					BACKEND_SERVICE_HOST,
					mUserId + "",
					String.valueOf(map.get("classId")) + "",
					String.valueOf(map.get("quizId")) + ""));
			break;
		default:
			break;
		}
		executeGet();
	}

	/**
	 * Sends answerRecord as the POST body; no map is needed for this request.
	 */
	public void submitAnswer(String answerRecord)
	{
		this.request_type = SUBMIT_ANSWER_TYPE;
		setUrl(String.format(SUBMIT_ANSWER_URL, BACKEND_SERVICE_HOST));
		executePost(answerRecord);
	}

	@Override
	public boolean handleResponse(String repsonse)
	{

		boolean result = false;

		// A response rejected by StringUtil.valid, unparseable JSON, a missing or false "success"
		// field, or an unset callback for the current kind all yield false and skip parsing.
		if (StringUtil.valid(repsonse))
		{
			try
			{
				if (!new JSONObject(repsonse).getBoolean("success"))
				{
					return result;
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
				return result;
			}
			// An unknown request_type passes this check and still reaches paseClassTest, which
			// stores nothing for it.
			switch (request_type)
			{
			case REQUEST_CLASSTEST_LIST_TYPE:
				if (mClassTestListLoaderCallBack == null)
				{
					return result;
				}
				break;
			case SUBMIT_ANSWER_TYPE:
				if (mClassTestSubmitAnswerLoaderCallBack == null)
				{
					return result;
				}
				break;
			case REQUEST_CLASSTEST_DETAIL_TYPE:
				if (mClassTestDetailLoaderCallBack == null)
				{
					return result;
				}
				break;
			default:
				break;
			}
			paseClassTest(repsonse);
			result = true;
		}
		return result;
	}

	@Override
	public void handleSucceed()
	{
		switch (request_type)
		{
		case REQUEST_CLASSTEST_LIST_TYPE:
			mClassTestListLoaderCallBack
					.onClassTestListRequestSucceed(mClassTestList);
			break;
		case SUBMIT_ANSWER_TYPE:
			// handleResponse only returns true after reading "success" as true, so on that path
			// this flag is true; a JSONException here is printed and no callback runs.
			try
			{
				mClassTestSubmitAnswerLoaderCallBack
						.onClassTestSubmitAnswerRequestSucceed(jsonObject
								.getBoolean("success"));

			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			break;
		case REQUEST_CLASSTEST_DETAIL_TYPE:
			mClassTestDetailLoaderCallBack
					.onClassTestDetailRequestSucceed(mClassTestDetail);

			break;
		default:
			break;
		}
	}

	@Override
	public void handleFail()
	{
		// The callback for the current kind must be set, as each branch calls it directly.
		switch (request_type)
		{
		case REQUEST_CLASSTEST_LIST_TYPE:
			mClassTestListLoaderCallBack.onClassTestListRequestFail("测验列表请求失败");
			break;
		case SUBMIT_ANSWER_TYPE:
			mClassTestSubmitAnswerLoaderCallBack.onClassTestSubmitAnswerRequestFail("提交结果失败");
			break;
		case REQUEST_CLASSTEST_DETAIL_TYPE:
			mClassTestDetailLoaderCallBack.onClassTestDetailRequestFail("答题卡请求失败");
			break;
		default:
			break;
		}
	}

	@Override
	public void handleCancel()
	{
		
	}

	@Override
	public void handleDestroy()
	{
		
	}

	/**
	 * A new Gson is made on each call; the result overwrites the field for the current kind, and a
	 * submit reply is kept only as a JSONObject for handleSucceed.
	 */
	public void paseClassTest(String response)
	{
		gson = new Gson();
		switch (request_type)
		{
		case REQUEST_CLASSTEST_LIST_TYPE:
			mClassTestList = gson.fromJson(response, ClassTestList.class);
			break;
		case REQUEST_CLASSTEST_DETAIL_TYPE:
			mClassTestDetail = gson.fromJson(response, ClassTestDetail.class);
			break;
		case SUBMIT_ANSWER_TYPE:
			try
			{
				jsonObject = new JSONObject(response);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			break;
		default:
			break;
		}

	}

	public interface ClassTestListLoaderCallBack
	{
		public void onClassTestListRequestSucceed(ClassTestList classTestList);

		public void onClassTestListRequestFail(String error);
	}

	public interface ClassTestDetailLoaderCallBack
	{
		public void onClassTestDetailRequestSucceed(
				ClassTestDetail classTestDetail);

		public void onClassTestDetailRequestFail(String error);
	}

	public interface ClassTestSubmitAnswerLoaderCallBack
	{
		public void onClassTestSubmitAnswerRequestSucceed(boolean falg);

		public void onClassTestSubmitAnswerRequestFail(String error);

	}
}
