/*
 * Gives screens a callback-based entry point to quiz list, quiz detail and answer submission. Each
 * call builds a fresh ClassTestLoader on the application context, gives it the user id read once
 * in the constructor, stores the caller's callback in a field and registers an adapter that
 * forwards loader results to it. The adapters read the stored field when a result arrives, so a
 * second call of the same method with a new callback before the first request finishes sends the
 * first result to the new callback.
 */
package com.syrarel.leiapp.classtest.manager;

import android.content.Context;

import com.syrarel.leiapp.classtest.loader.ClassTestLoader;
import com.syrarel.leiapp.classtest.model.ClassTestDetail;
import com.syrarel.leiapp.classtest.model.ClassTestList;
import com.syrarel.leiapp.manager.ManagerFactory;

import java.util.Map;

public class ClassTestManager
{

	private Context mContext;
	private ClassTestLoader mClassTestLoader;
	/**
	 * Read from the account manager once at construction and sent as a string with each request.
	 */
	private int userId;

	/**
	 * Passed straight to ClassTestLoader.requestClassTest, which switches on its own private
	 * codes, so these must keep the same values.
	 */
	private final int REQUEST_CLASSTEST_LIST_TYPE = 1;
	private final int SUBMIT_ANSWER_TYPE = 2;
	private final int REQUEST_CLASSTEST_DETAIL_TYPE = 3;

	private ClassTestListManagerCallback mClassTestListManagerCallback;
	private ClassTestSubmitAnswerManagerCallback mClassTestSubmitAnswerManagerCallback;
	private ClassTestDetailManagerCallback mClassTestDetailManagerCallback;

	public ClassTestManager(Context context)
	{
		userId = ManagerFactory.managerFactory().accountManager().getUserId();
		// Only the application context is kept, so the context passed in is not held by this
		// manager or the loaders it creates.
		mContext = context.getApplicationContext();
	}

	/**
	 * map supplies classId, pageNumber and pageSize for the list URL and must not be null.
	 */
	public void requestClassTestList(Map<String, Integer> map, ClassTestListManagerCallback mClassTestListManagerCallback)
	{
		mClassTestLoader = new ClassTestLoader(mContext);
		this.mClassTestListManagerCallback = mClassTestListManagerCallback;
		mClassTestLoader.setUserId(userId + "");
		mClassTestLoader.setMap(map);
		mClassTestLoader.setClassTestListLoaderCallBack(new ClassTestLoader.ClassTestListLoaderCallBack()
				{

					@Override
					public void onClassTestListRequestSucceed(
							ClassTestList classTestList)
					{
						ClassTestManager.this.mClassTestListManagerCallback
								.onClassTestListRequestSucceed(classTestList);
					}

					@Override
					public void onClassTestListRequestFail(String error)
					{
						ClassTestManager.this.mClassTestListManagerCallback
								.onClassTestListRequestFail(error);
					}

				});

		mClassTestLoader.requestClassTest(REQUEST_CLASSTEST_LIST_TYPE);
	}

	/**
	 * map supplies classId and quizId for the detail URL and must not be null.
	 */
	public void requestClassTestDetail(Map<String, Integer> map,ClassTestDetailManagerCallback mClassTestDetailManagerCallback)
	{
		mClassTestLoader = new ClassTestLoader(mContext);
		this.mClassTestDetailManagerCallback = mClassTestDetailManagerCallback;
		mClassTestLoader.setUserId(userId + "");
		mClassTestLoader.setMap(map);
		mClassTestLoader.setClassTestDetailLoaderCallBack(new ClassTestLoader.ClassTestDetailLoaderCallBack()
				{
					@Override
					public void onClassTestDetailRequestSucceed(
							ClassTestDetail classTestDetail)
					{
						ClassTestManager.this.mClassTestDetailManagerCallback
								.onClassTestDetailRequestSucceed(classTestDetail);
					}

					@Override
					public void onClassTestDetailRequestFail(String error)
					{
						ClassTestManager.this.mClassTestDetailManagerCallback
								.onClassTestDetailRequestFail(error);
					}
				});
		mClassTestLoader.requestClassTest(REQUEST_CLASSTEST_DETAIL_TYPE);
	}

	/**
	 * No map is set because the submit URL carries only the host; answerRecord is passed on as the
	 * POST body.
	 */
	public void submitAnswer(String answerRecord, ClassTestSubmitAnswerManagerCallback mClassTestSubmitAnswerManagerCallback)
	{
		mClassTestLoader = new ClassTestLoader(mContext);
		this.mClassTestSubmitAnswerManagerCallback = mClassTestSubmitAnswerManagerCallback;
		mClassTestLoader.setUserId(userId + "");
		mClassTestLoader
				.setClassTestSubmitAnswerLoaderCallBack(new ClassTestLoader.ClassTestSubmitAnswerLoaderCallBack()
						{

							@Override
							public void onClassTestSubmitAnswerRequestSucceed(boolean falg)
							{
								// falg is the loader's reading of the reply's "success" field.
								ClassTestManager.this.mClassTestSubmitAnswerManagerCallback
										.onClassTestSubmitAnswerSucceed(falg);
							}

							@Override
							public void onClassTestSubmitAnswerRequestFail(
									String error)
							{
								ClassTestManager.this.mClassTestSubmitAnswerManagerCallback
										.onClassTestSubmitAnswerFail(error);
							}

						});

		mClassTestLoader.submitAnswer(answerRecord);
	}

	public interface ClassTestListManagerCallback
	{
		public void onClassTestListRequestSucceed(ClassTestList classTestList);

		public void onClassTestListRequestFail(String errr);
	}

	public interface ClassTestSubmitAnswerManagerCallback
	{
		/**
		 * success is the server's "success" flag.
		 */
		public void onClassTestSubmitAnswerSucceed(boolean success);

		public void onClassTestSubmitAnswerFail(String error);
	}

	public interface ClassTestDetailManagerCallback
	{

		public void onClassTestDetailRequestSucceed(ClassTestDetail detail);

		public void onClassTestDetailRequestFail(String errr);

	}

}
