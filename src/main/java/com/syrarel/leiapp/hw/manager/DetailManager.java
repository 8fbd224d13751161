/*
 * Keeps the current user's homework feed as a shared list of Detail items (work, resource and exam
 * entries), builds it from server JSON, sorts it newest first, caches it per user and hands it out
 * five items per page. requestMyClassDetails runs on a worker thread: it loads the cached list and
 * posts it to the callback, then, when online, clears the list, fetches the class homework JSON,
 * parses the entries into the list, sorts, caches and posts again. The parse helpers all write
 * into the shared details field. They create the field when it is null and put each new item at
 * the front after removing an older item with the same id. Paging state advances only through
 * getDetails, so resetPage must be called before reading from the top again.
 */
package com.syrarel.leiapp.hw.manager;

import android.content.Context;
import android.os.Handler;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.hw.model.Detail;
import com.syrarel.leiapp.hw.model.ExamDetail;
import com.syrarel.leiapp.hw.model.ResourceDetail;
import com.syrarel.leiapp.hw.model.WorkDetail;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.DateUtil;
import com.syrarel.leiapp.util.JNIUtil;
import com.syrarel.leiapp.util.JsonUtil;
import com.syrarel.leiapp.util.LogUtil;
import com.syrarel.leiapp.util.URLConnectionUtil;
import com.syrarel.leiapp.util.WebURLConstans;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.afinal.simplecache.ACache;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailManager
{
	/**
	 * Null until it is filled from the cache, a parse or setDetails. The worker thread in
	 * requestMyClassDetails reassigns and mutates it, and callers on the handler's thread read it.
	 */
	private ArrayList<Detail> details;
	/**
	 * 1-based number of the page that the next getDetails call returns.
	 */
	private int mPage = 1;
	private final int mPageSize = 5;
	private Context mContext;
	/**
	 * Built on the thread that constructs the manager, so every callback posted through it runs on
	 * that thread's looper; that thread must have a looper or the constructor throws.
	 */
	private Handler mHandler = new Handler();

	public DetailManager(Context context)
	{
		mContext = context;
	}

	public void resetPage()
	{
		mPage = 1;
	}

	public boolean hasMore()
	{
		// True while the next page has at least one item. With 12 items: at mPage 3, start is 10
		// and 12 > 10 gives true; at mPage 4, start is 15 and the result is false.
		int start = (mPage - 1) * mPageSize;
		return details != null && details.size() > start;
	}

	public List<Detail> getAllDetails()
	{
		return details;
	}

	/**
	 * Returns the next slice of up to five items and moves to the following page; indices past the
	 * end are skipped, so the last page can be short. With 12 items and mPage 3 it tries indices
	 * 10 to 14, returns items 10 and 11, and sets mPage to 4. When the list is null it returns an
	 * empty list and the page does not move.
	 */
	public synchronized List<Detail> getDetails()
	{
		List<Detail> _details = new ArrayList<Detail>();
		if (details != null)
		{
			LogUtil.err("page=" + mPage);
			for (int i = (mPage - 1) * mPageSize; i < mPage * mPageSize; i++)
			{
				if (i < details.size())
				{
					_details.add(details.get(i));
				}
			}
			mPage++;
		}
		return _details;
	}

	public void setDetails(ArrayList<Detail> details)
	{
		this.details = details;
	}

	public Detail getDetail(int index)
	{
		// Gives null only for a null or empty list; otherwise the index must be in range or get
		// throws IndexOutOfBoundsException.
		return details != null && details.size() > 0 ? details.get(index) : null;
	}

	/**
	 * Stores the list under the key "<userId>_hw" so each account has its own entry; nothing is
	 * stored while the list is null.
	 */
	private void cache()
	{
		if (details != null)
		{
			int userID = ManagerFactory.managerFactory().accountManager().getUserId();
			ACache.getCache().put(userID + "_hw", details);
		}
	}

	/**
	 * Overwrites the details field with the current user's cached list. On any exception the error
	 * is reported to analytics and the field keeps its previous value, which is returned.
	 */
	private ArrayList<Detail> getFromCache()
	{
		try
		{
			int userID = ManagerFactory.managerFactory().accountManager().getUserId();
			details = (ArrayList<Detail>) ACache.getCache().getAsObject(userID + "_hw");
		}
		catch (Exception e)
		{
			MobclickAgent.reportError(mContext, e);
		}
		return details;
	}

	/**
	 * Results arrive asynchronously, and the callback can fire twice. Offline it gets the cached
	 * list once with result 1. Online it first gets a copy of the cache with no results, then the
	 * refreshed list with result 1. With a blank classID only the first callback fires, and the
	 * list stays cleared.
	 */
	public void requestMyClassDetails(final String classID, final DetailCallback callback)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				// A value of -1 from checkNetworkInfo is treated as no connection.
				if (LEIApplication.getInstance().checkNetworkInfo() == -1)
				{
					details = getFromCache();
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							callback.onSuccessed(details, 1);
						}
					});

				}
				else
				{
					details = getFromCache();
					// A copy: the worker clears and refills details below while the list shows it.
					final ArrayList<Detail> cached = details == null ? null : new ArrayList<Detail>(details);
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							callback.onSuccessed(cached);
						}
					});

					String userID = ManagerFactory.managerFactory().accountManager().getUserId() + "";
					if (details != null)
					{
						// Clearing makes the download rebuild the list from empty rather than
						// merge into cached items; the copy already posted is not affected.
						details.clear();
					}
					if (classID == null || classID.trim().equals(""))
					{
						return;
					}
					// The format string takes the class id first, then the user id.
					String requestUrl = String.format(WebURLConstans.HomeWorkConstsKey.HOMEWORK_LIST_REQUEST_URL, classID, userID);
					String json = URLConnectionUtil.doGet(requestUrl);
					if (json != null && !json.equals(""))
					{
						parseJson4HomeWork(json);
					}
					else
					{
						// A null or empty response restores the cached items, so the second
						// callback does not show an empty list.
						details = cached == null ? null : new ArrayList<Detail>(cached);
					}
					sortDetails();
					cache();
					// A separate copy is handed over, so the list the callback holds is not the
					// one that later requests clear and refill.
					final ArrayList<Detail> loaded = details == null ? null : new ArrayList<Detail>(details);
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							callback.onSuccessed(loaded, 1);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Each object in the array is inserted at the front by parese2Resource, so the last one in the
	 * array ends up first. Any exception ends the loop and keeps the items parsed before it.
	 */
	public void pareseJson4Resource(String json)
	{
		try
		{
			JSONArray resourceArray = new JSONArray(json);
			if (resourceArray != null && resourceArray.length() > 0)
			{
				for (int i = 0, length = resourceArray.length(); i < length; i++)
				{
					JSONObject resourceJson = resourceArray.getJSONObject(i);
					parese2Resource(resourceJson);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Removes the first ResourceDetail whose id equals contentID, then inserts a new one at index
	 * 0 and fills it, so a repeated id replaces the old entry instead of adding a duplicate. With
	 * a null list it creates one and recurses once. It returns 0 or throws.
	 */
	private int parese2Resource(JSONObject resourceJson) throws Exception
	{
		// 动态
		int result = 0;
		if (details != null)
		{
			for (int index = 0; index < details.size(); index++)
			{
				Detail temp = details.get(index);
				if (!(temp instanceof ResourceDetail))
				{
					continue;
				}

				ResourceDetail rdTemp = (ResourceDetail) temp;
				if (rdTemp.getId() != resourceJson.getInt("contentID"))
				{
					continue;
				}
				else
				{
					details.remove(rdTemp);
					// Stops after one removal because remove shifts the later indices.
					break;
				}
			}
			ResourceDetail rdTemp = new ResourceDetail(2);
			details.add(0, rdTemp);

			rdTemp.setResourceTitle(resourceJson.getString("title"));
			rdTemp.setId(resourceJson.getInt("contentID"));
			// Server dates arrive as objects whose "time" field holds epoch milliseconds.
			rdTemp.setPublicDate(new Date(resourceJson.getJSONObject("createDate").getLong("time")));
			String desc = getJsonValue(resourceJson, "contentClob");
			if (desc == null)
			{
				desc = "无";
			}
			rdTemp.setResourceDesc(desc);
			rdTemp.setResourceName(resourceJson.getString("remark1"));
			// The stored path is the domain returned by JNIUtil with the relative location
			// appended.
			rdTemp.setResourceRemotePath(JNIUtil.getQiNiuDomain() + resourceJson.getString("location"));
		}
		else
		{
			details = new ArrayList<Detail>();
			result = parese2Resource(resourceJson);
		}
		return result;
	}

	/**
	 * Failures in one exam are caught so the next exam is still parsed. The examModel lookup runs
	 * outside that inner try, so an entry without examModel ends the whole loop.
	 */
	private void pareseJson4Exam(String json)
	{
		try
		{
			JSONArray ja = new JSONArray(json);
			LogUtil.debug("exam.size:" + ja.length());

			for (int i = 0; i < ja.length(); i++)
			{
				JSONObject examJson = ja.getJSONObject(i);
				// 没有startTime的考试跳过
				if (examJson.getJSONObject("examModel").isNull("startTime"))
				{
					continue;
				}
				try
				{
					parese2Exam(examJson);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Removes ExamDetail entries whose id matches examID, then adds a new ExamDetail at the front
	 * and fills it from examModel, falling back to examRelation for dates. Returns -1 when
	 * examModel is null and 0 otherwise, unless it throws. With a null list it creates one and
	 * recurses once.
	 */
	private int parese2Exam(JSONObject examJson) throws Exception
	{
		// 考试
		int result = 0;
		if (details != null)
		{
			boolean found = false;
			ExamDetail tempExamDetail = null;
			if (examJson.isNull("examModel"))
			{
				return -1;
			}

			JSONObject examBaseModel = examJson.getJSONObject("examModel");
			JSONArray submitExams = null;
			if (!examJson.isNull("examUserList"))
			{
				submitExams = examJson.getJSONArray("examUserList");
			}
			for (int index = 0; index < details.size(); index++)
			{
				Detail d = details.get(index);
				if (d instanceof ExamDetail)
				{
					if (((ExamDetail) d).getId() == examBaseModel.getInt("examID"))
					{
						tempExamDetail = (ExamDetail) d;
						details.remove(tempExamDetail);
						found = false;
						tempExamDetail = null;
					}
				}
			}
			if (!found)
			{
				tempExamDetail = new ExamDetail(3);
				details.add(0, tempExamDetail);
			}

			tempExamDetail.setId(examBaseModel.getInt("examID"));
			tempExamDetail.setExamTitle(examBaseModel.getString("title"));
			// 优先取examModel中的时间，否则取examRelation中的
			if (!examBaseModel.isNull("createTime"))
			{
				// Order of choice: examModel.createTime, then examModel.startTime, then
				// examRelation.startTime.
				tempExamDetail.setCreateTime(new Date(examBaseModel.getJSONObject("createTime").getLong("time")));
			}
			else if (!examBaseModel.isNull("startTime"))
			{
				tempExamDetail.setCreateTime(new Date(examBaseModel.getJSONObject("startTime").getLong("time")));
			}
			else
			{
				tempExamDetail.setCreateTime(new Date(examJson.getJSONObject("examRelation").getJSONObject("startTime").getLong("time")));
			}
			tempExamDetail.setExamTime(examBaseModel.getInt("examTime"));
			tempExamDetail.setLateTime(examBaseModel.getInt("lateTime"));
			tempExamDetail.setIsLate(examBaseModel.getString("isLate"));
			tempExamDetail.setLimitTimes(examBaseModel.getInt("limitTimes"));
			if (!examBaseModel.isNull("startTime"))
			{
				tempExamDetail.setStartTime(new Date(examBaseModel.getJSONObject("startTime").getLong("time")));
			}
			else
			{
				tempExamDetail.setStartTime(new Date(examJson.getJSONObject("examRelation").getJSONObject("startTime").getLong("time")));
			}
			if (!examBaseModel.isNull("endTime"))
			{
				tempExamDetail.setEndTime(new Date(examBaseModel.getJSONObject("endTime").getLong("time")));
			}
			else
			{
				tempExamDetail.setEndTime(new Date(examJson.getJSONObject("examRelation").getJSONObject("endTime").getLong("time")));
			}
			// An empty remark3 becomes 0; any other text must parse as an integer, or
			// NumberFormatException escapes to the caller.
			tempExamDetail.setYuci(Integer.valueOf(examBaseModel.getString("remark3").equals("") ? "0" : examBaseModel.getString("remark3")));
			tempExamDetail.setIsAvailable(examBaseModel.getString("isAvailable"));

			if (submitExams != null && submitExams.length() > 0)
			{
				// Only the first entry of examUserList is read.
				ExamDetail.ExamSubmit es = tempExamDetail.new ExamSubmit();
				JSONObject submitJson = submitExams.getJSONObject(0);
				es.setSubmitedDate(new Date(submitJson.getJSONObject("endtime").getLong("time")));
				// Time used is the end minus the start in milliseconds, cast to int. For example,
				// 60000 minus 0 gives 60000, one minute.
				int useTime = (int) (submitJson.getJSONObject("endtime").getLong("time") - submitJson.getJSONObject("starttime").getLong("time"));
				es.setUseTime(useTime);
				tempExamDetail.setExamSubmit(es);

				// A status of "4" adds a score from grade, dated at endtime.
				if (submitJson.getString("status").equals("4"))
				{
					ExamDetail.ExamPiyue ep = tempExamDetail.new ExamPiyue();
					ep.setScore((float) submitJson.getDouble("grade"));
					ep.setPiyueDate(new Date(submitJson.getJSONObject("endtime").getLong("time")));
					tempExamDetail.setExamPiyue(ep);
				}
			}
		}
		else
		{
			// 第一条数据
			details = new ArrayList<Detail>();
			result = parese2Exam(examJson);
		}
		return result;
	}

	private boolean validResult(String result)
	{
		// Null, the literal "error" and an empty JSON object all count as a failed response.
		return result != null && !result.equals("error") && !result.equals("{}");
	}

	/**
	 * Fetches one homework for the current user and merges it into the list. Returns 0 on success.
	 * Returns -1 for a rejected response, a JSON error, an unsupported work type or a parse
	 * failure.
	 */
	public int requestWorkDetail(String homeWorkID)
	{
		String userid = ManagerFactory.managerFactory().accountManager().getUserId() + "";
		String requestUrl = String.format(WebURLConstans.HomeWorkConstsKey.HOMEWORK_REQUEST_URL, homeWorkID, userid);
		String result = URLConnectionUtil.doGet(requestUrl);
		if (validResult(result))
		{
			JSONObject homeWorkJson;
			try
			{
				homeWorkJson = new JSONObject(result);
				return parese2HomeWork(homeWorkJson);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * Removes the first WorkDetail with the same id, then returns -1 for work types other than "1"
	 * and "4". The earlier entry is already gone by then. Otherwise it builds a new WorkDetail at
	 * the front. Any exception gives -1 and can leave a partly filled item in the list. A null
	 * list is created, followed by one recursive call.
	 */
	private int parese2HomeWork(JSONObject homeWorkJson)
	{
		// 作业
		int result = 0;
		if (details != null)
		{
			try
			{
				boolean found = false;
				WorkDetail workDetail = null;
				JSONObject activityHomeWork = homeWorkJson.getJSONObject("activityHomework");
				JSONArray evaluationList = null;
				if (!homeWorkJson.isNull("evaluationList"))
				{
					evaluationList = homeWorkJson.getJSONArray("evaluationList");
				}
				for (int index = 0; index < details.size(); index++)
				{
					Detail detail = details.get(index);
					if (detail instanceof WorkDetail)
					{
						if (((WorkDetail) detail).getId() == activityHomeWork.getInt("id"))
						{
							workDetail = (WorkDetail) detail;
							details.remove(workDetail);
							workDetail = null;
							found = false;
							break;
						}
					}
				}

				String workType = activityHomeWork.getString("remark5");// 1:正常;2:文件上传;3:电子答疑;4:口语评测作业
				String fileType = null;
				if (!activityHomeWork.isNull("remark2"))
				{
					fileType = activityHomeWork.getString("remark2");
				}

				// 只处理写作和口语作业
				if (!workType.equals("1") && !workType.equals("4"))
				{
					return -1;
				}

				if (!found && (workType.equals("1") || workType.equals("4") || workType.equals("2")))
				{
					workDetail = new WorkDetail(1);
					details.add(0, workDetail);
				}

				if (workType.equals("1") || workType.equals("4") || workType.equals("2"))
				{
					workDetail.setId(activityHomeWork.getInt("id"));
					workDetail.setWorkTitle(activityHomeWork.getString("homeworkTitle"));
					// DateUtil.parseLong converts the string time fields to Date.
					Date releaseDate = DateUtil.parseLong(activityHomeWork.getString("updatetime"));

					Date startDate = DateUtil.parseLong(activityHomeWork.getString("startTime"));
					Date endDate = DateUtil.parseLong(activityHomeWork.getString("endTime"));
					String desc = activityHomeWork.getString("homeworkRequest");
					WorkDetail.NewWork newWork = workDetail.new NewWork(releaseDate, startDate, endDate, desc);
					
					if (workType.equals("4"))
					{// 口语作业
						// An autoRemark of 1 turns on automatic grading.
						int auto = JsonUtil.getInt(activityHomeWork, "autoRemark");
						newWork.setAutoGrade(auto == 1);
						newWork.setSpokenModel(JsonUtil.getString(activityHomeWork, "homeworkContent"));
					}
					
					workDetail.setNewWork(newWork);
					// Server codes map to local codes as follows: 4 to 2 (submitted), 2 to 1
					// (saved), 5 to 3 (returned), 1 to 4 (reviewed), 3 to 5 (redo). Any other code
					// gives -1.
					int workstatus = -1;// 1暂存 2提交 3退回 4评阅 5重做
					if (evaluationList != null && evaluationList.length() > 0)
					{
						// The last evaluation is taken as the latest and supplies the reviewed
						// result below.
						JSONObject lastEvaluation = evaluationList.getJSONObject(evaluationList.length() - 1);

						for (int index = 0; index < evaluationList.length(); index++)
						{
							JSONObject submitWorkJson = evaluationList.getJSONObject(index);
							String workState = getJsonValue(submitWorkJson, "status");
							// Reset on every pass, so after the loop it holds the status of the
							// last evaluation only.
							workstatus = -1;
							if (workState.equals("4"))
							{// 提交状态
								workstatus = 2;
							}
							else if (workState.equals("2"))
							{// 暂存状态
								workstatus = 1;
							}
							else if (workState.equals("5"))
							{// 退回状态
								workstatus = 3;
							}
							else if (workState.equals("1"))
							{// 评阅
								workstatus = 4;
							}
							else if (workState.equals("3"))
							{// 重做
								workstatus = 5;
							}
							Date submitDate = DateUtil.parseLong(submitWorkJson.getString("updatetime"));
							String fileName = null;
							String remoteFileURL = null, filePath = null;
							String recordTime = "";
							if (workType.equals("4") || workType.equals("2"))
							{// 口语和上传作业带有文件
								fileName = getJsonValue(submitWorkJson, "fileName");
								if (!submitWorkJson.isNull("filePath"))
								{
									remoteFileURL = JNIUtil.getQiNiuDomain() + submitWorkJson.getString("filePath");
								}

								if (fileName == null)
								{
									fileName = remoteFileURL.substring(remoteFileURL.lastIndexOf("/") + 1, remoteFileURL.length());
								}
							}
							WorkDetail.SubmitedWork sw = workDetail.new SubmitedWork(submitDate, fileName, remoteFileURL, filePath, recordTime, workstatus);
							sw.setDesc(getJsonValue(submitWorkJson, "evaluationContent"));
							if (workstatus == 5)
							{
								// A grade is stored only on submissions in the redo state.
								sw.setScore(JsonUtil.getFloat(submitWorkJson, "grade"));
							}
							workDetail.getSubmitWorks().add(sw);
						}
						// A reviewed result is attached only when the last evaluation is submitted
						// or returned.
						if (workstatus == 3 || workstatus == 2)
						{
							workDetail.setReadedWork(workDetail.new ReadedWork(DateUtil.parseLong(lastEvaluation.getString("evaluationTime")), lastEvaluation
									.getString("grade")));
							if (!lastEvaluation.isNull("overallComment"))
							{// 总体评价
								workDetail.getReadedWork().setOverallComment(lastEvaluation.getString("overallComment"));
							}
						}
						// Set only when there is at least one evaluation; otherwise the WorkDetail
						// keeps its default status.
						workDetail.setWorkStatus(workstatus);
					}
				}

				if (workType.equals("1"))
				{
					workDetail.setWorkType("写作作业：");
				}
				else if (workType.equals("4"))
				{
					workDetail.setWorkType("口语作业：");
				}
				else if (workType.equals("2"))// 文件上传=电子作业
				{
					if (fileType != null)
					{
						// The whole video extension list must appear in fileType as one substring.
						if (fileType.indexOf("*.mp4;*.avi;*.mov;*.flv;*.rmvb;*.mpg;") != -1)
						{// 视频
							workDetail.setFileType("video");
						}
						else
						{// 不然写死为文档
							workDetail.setFileType("documents");
						}
					}
					workDetail.setWorkType("上传作业：");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				result = -1;
			}
		}
		else
		{
			details = new ArrayList<Detail>();
			result = parese2HomeWork(homeWorkJson);
		}
		return result;
	}

	private String getJsonValue(JSONObject json, String key)
	{
		// Returns null for a missing key or a JSON null; a JSONException is printed and also gives
		// null.
		if (!json.isNull(key))
		{
			try
			{
				return json.getString(key);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Sorts the shared list in place, newest first, and returns it, or null. A work item uses its
	 * read time, then its last submission date, then its release date. Resources use the publish
	 * date and exams the start time. Other types have no date.
	 */
	public List<Detail> sortDetails()
	{
		// 对动态列表进行排序
		if (details != null && details.size() > 0)
		{
			Collections.sort(details, new Comparator<Detail>()
			{
				@Override
				public int compare(Detail lhs, Detail rhs)
				{
					// 注意，对于作业的动态，要以最后修改时间排序
					Date d1 = null, d2 = null;
					if (lhs.getDetailType() == 1)
					{
						WorkDetail wd = ((WorkDetail) lhs);
						if (wd.getReadedWork() != null)
						{
							d1 = wd.getReadedWork().getReadedTime();
						}
						else if (wd.getSubmitWorks() != null && wd.getSubmitWorks().size() > 0)
						{
							d1 = ((WorkDetail.SubmitedWork) wd.getSubmitWorks().get(wd.getSubmitWorks().size() - 1)).getSubmitDate();
						}
						else
						{
							d1 = wd.getNewWork().getReleaseDate();
						}
					}
					else if (lhs.getDetailType() == 2)
					{
						d1 = ((ResourceDetail) lhs).getPublicDate();
					}
					else if (lhs.getDetailType() == 3)
					{
						d1 = ((ExamDetail) lhs).getStartTime();
					}

					if (rhs.getDetailType() == 1)
					{
						WorkDetail wd = ((WorkDetail) rhs);
						if (wd.getReadedWork() != null)
						{
							d2 = wd.getReadedWork().getReadedTime();
						}
						else if (wd.getSubmitWorks() != null && wd.getSubmitWorks().size() > 0)
						{
							d2 = ((WorkDetail.SubmitedWork) wd.getSubmitWorks().get(wd.getSubmitWorks().size() - 1)).getSubmitDate();
						}
						else
						{
							d2 = wd.getNewWork().getReleaseDate();
						}
					}
					else if (rhs.getDetailType() == 2)
					{
						d2 = ((ResourceDetail) rhs).getPublicDate();
					}
					else if (rhs.getDetailType() == 3)
					{
						d2 = ((ExamDetail) rhs).getStartTime();
					}
					// Items with a null date sort after those with a date; two null dates compare
					// as equal.
					if (d1 == null || d2 == null)
					{
						return d1 == d2 ? 0 : (d1 == null ? 1 : -1);
					}
					// Reversed comparison puts later dates first: an item dated later than another
					// gets a negative result and moves ahead.
					return d2.compareTo(d1);
				}
			});
		}
		return details;
	}

	/**
	 * Any exception silently ends the loop, and the items parsed before it stay in the list.
	 */
	private void parseJson4HomeWork(String json)
	{
		try
		{
			JSONArray homeWorkArray = new JSONArray(json);
			for (int i = 0; i < homeWorkArray.length(); i++)
			{
				JSONObject homeWorkJson = homeWorkArray.getJSONObject(i);
				parese2HomeWork(homeWorkJson);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Replaces the list with works from activityHomeworkList, matched with answers in
	 * studentHomeworkList; works of type 2 or 3 are left out. Always returns true, even after a
	 * JSON error, which can leave the list partial or empty.
	 */
	public boolean handleResponse(String repsonse)
	{
		details = new ArrayList<Detail>();
		try
		{
			JSONObject jsonObj = new JSONObject(repsonse);
			JSONArray workList = jsonObj.getJSONArray("activityHomeworkList");
			JSONArray answerList = jsonObj.getJSONArray("studentHomeworkList");
			for (int i = 0; i < workList.length(); i++)
			{
				JSONObject work = workList.getJSONObject(i);
				// 1:作业动态
				int detailType = 1;
				// 动态详细对象
				Detail detail = toDetail(work, detailType, answerList);
				// 把动态对象添加到动态列表中
				if (detail != null)
				{
					details.add(detail);
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return true;
	}

	private Detail toDetail(JSONObject jsonObj, int detailType, JSONArray answerList)
	{
		// Only detailType 1 is filled. Types 2 and 3 give null. Other numeric remark5 values give
		// a WorkDetail with only its id set. After an exception the partly filled item is still
		// returned.
		WorkDetail workDetail = new WorkDetail(detailType);
		switch (detailType)
		{
			case 1:
				try
				{
					workDetail.setId(jsonObj.getInt("id"));
					JSONObject submitedJson = null;
					int type = Integer.valueOf(jsonObj.getString("remark5"));// 1:正常;2:文件上传;3:电子答疑;4:口语评测作业
					if (type == 1)
					{
						workDetail.setWorkType("写作作业：");
						setDetail(workDetail, jsonObj, answerList, submitedJson);
					}
					else if (type == 4)
					{
						workDetail.setWorkType("口语作业：");
						setDetail(workDetail, jsonObj, answerList, submitedJson);
					}
					else if (type == 3)
					{
						workDetail = null;
					}
					else if (type == 2)// 文件上传
					{
						workDetail = null;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			default:
				break;
		}
		return workDetail;
	}

	/**
	 * The submitedJson argument is overwritten by the first answer whose acthomeworkId equals the
	 * work id; a work with no answer gets status 0.
	 */
	private void setDetail(WorkDetail workDetail, JSONObject jsonObj, JSONArray answerList, JSONObject submitedJson) throws Exception
	{
		workDetail.setWorkTitle(jsonObj.getString("homeworkTitle"));
		for (int i = 0; i < answerList.length(); i++)
		{
			JSONObject temp = answerList.getJSONObject(i);
			if (temp.getInt("acthomeworkId") == jsonObj.getInt("id"))
			{
				submitedJson = temp;
				break;
			}
		}
		JSONObject timeJson = (JSONObject) jsonObj.get("startTime");
		Date startDate = new Date(timeJson.getLong("time"));

		JSONObject timeJson1 = (JSONObject) jsonObj.get("endTime");
		String desc = jsonObj.getString("homeworkRequest");

		Date releaseDate = new Date(jsonObj.getJSONObject("updatetime").getLong("time"));
		workDetail.setNewWork(workDetail.new NewWork(releaseDate, startDate, new Date(timeJson1.getLong("time")), desc));
		if (submitedJson != null)
		{
			int workstatus = -1;// 1暂存 2提交 3退回 4评阅
			// 暂存status:2;提交status:4
			String state = submitedJson.getString("state");
			// Same code mapping as parese2HomeWork, except that 3 (redo) is absent and is left as
			// -1.
			if (state.equals("4"))
			{
				workstatus = 2;
			}
			else if (state.equals("2"))
			{
				workstatus = 1;
			}
			else if (state.equals("5"))
			{
				workstatus = 3;
			}
			else if (state.equals("1"))
			{
				workstatus = 4;
			}
			JSONObject timeJson2 = (JSONObject) submitedJson.get("achieveTime");
			String filename = null, filepath = null, clientFilePath = null, recordTime = "00:00";
			// The path comes from lastHomeworkEvaluation.filePath with the domain prefix. The file
			// name is the text after the last "/": a path ending in "/audio/a1.mp3" gives
			// "a1.mp3".
			filepath = JNIUtil.getQiNiuDomain() + submitedJson.getJSONObject("lastHomeworkEvaluation").get("filePath");
			filename = filepath.substring(filepath.lastIndexOf("/") + 1, filepath.length());
			// The submission date is achieveTime, replaced by updatetime for reviewed work.
			Date d = new Date(timeJson2.getLong("time"));
			// 评阅状态以更新时间为准
			if (workstatus == 4)
			{
				JSONObject timeJson3 = (JSONObject) submitedJson.get("updatetime");
				d = new Date(timeJson3.getLong("time"));
			}
			workDetail.setSubmitedWork(workDetail.new SubmitedWork(d, filename, filepath, clientFilePath, recordTime, workstatus));
			JSONObject timeJson3 = (JSONObject) submitedJson.get("updatetime");

			if (workstatus == 3 || workstatus == 2)
			{// 退回和已完成有分数
				// Returned and submitted work carries the average as its score text, dated at
				// updatetime.
				workDetail.setReadedWork(workDetail.new ReadedWork(new Date(timeJson3.getLong("time")), submitedJson.getString("average")));
			}
			workDetail.setWorkStatus(workstatus);

		}
		else
		{
			workDetail.setWorkStatus(0);// 还没有提交作业
		}
	}

	/**
	 * Called on the handler's thread. The results are empty for the cached delivery made before a
	 * refresh and hold 1 otherwise.
	 */
	public interface DetailCallback
	{
		void onSuccessed(List<Detail> details, int... results);
	}
}
