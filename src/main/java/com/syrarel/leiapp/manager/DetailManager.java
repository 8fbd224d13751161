/*
 * Builds one in-memory list of a class's homework, resources and exams from server JSON, keeps a
 * copy in an ACache store for offline use, and records local file paths for spoken homework in a
 * per-user SQLite table. requestMyClassDetails runs three GET requests on a worker thread. Each
 * response goes to a list parser that hands every JSON object to a per-item parser, which removes
 * any entry with the same id, inserts a fresh one at the head of the shared details list and
 * creates the list first when it is null. sortDetails then orders the items newest first before
 * the cache write and the callback, and the single-item request methods reuse the same per-item
 * parsers to refresh one entry. handleResponse instead rebuilds the list from a different response
 * shape through toDetail and setDetail, while getFilePath and savekywork read and write the kywork
 * table that both homework paths consult.
 */
package com.syrarel.leiapp.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.model.Detail;
import com.syrarel.leiapp.model.ExamDetail;
import com.syrarel.leiapp.model.ResourceDetail;
import com.syrarel.leiapp.model.WorkDetail;
import com.syrarel.leiapp.util.DateUtil;
import com.syrarel.leiapp.util.JNIUtil;
import com.syrarel.leiapp.util.JsonUtil;
import com.syrarel.leiapp.util.LogUtil;
import com.syrarel.leiapp.util.MediaUtil;
import com.syrarel.leiapp.util.URLConnectionUtil;
import com.syrarel.leiapp.util.WebURLConstans;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.afinal.simplecache.ACache;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/****
 * 此类用于作业
 */
public class DetailManager{
	
	/**
	 * In the network path this is invoked on the worker thread started by requestMyClassDetails,
	 * not on the caller's thread; offline it runs synchronously on the caller's thread.
	 */
	public interface DetailCallback{
		void onSuccessed(List<Detail> list);
	}
	
	/**
	 * The %s takes the user id, so each account gets its own database file, e.g. user 42 gives
	 * detail_42.sqlite.
	 */
	private final String DATABASEFILENAME = "detail_%s.sqlite";
	/**
	 * kywork maps a homework id to a local file path; savekywork writes only id, filepath and
	 * userid, never the remark columns.
	 */
	private final String CREATE_KY_TABLE = "create table if not exists kywork(id integer, filepath " +
			"varchar, userid integer, remark varchar, remark1 varchar)";

	//存放该班级的所有作业和资源
	private ArrayList<Detail> details;
	/**
	 * Opened on demand by SQLiteOpenHelper; getFilePath and savekywork close the database after
	 * each use.
	 */
	private DetailDatabaseHelper dbHelper;
	
	public DetailManager(Context context)
	{
		// The user id is read once here, so the database file stays tied to the account that was
		// current when this manager was built.
		dbHelper = new DetailDatabaseHelper(
				context, String.format(DATABASEFILENAME, ManagerFactory.managerFactory().accountManager().getUserId()), null, LEIApplication.DBVERSION);
	}
	
	/**
	 * Returns the field itself, which is null before any load and is the same list the parsers
	 * mutate.
	 */
	public List<Detail> getDetails() {
		return details;
	}

	public void setDetails(ArrayList<Detail> details) {
		this.details = details;
	}
	
	/**
	 * Returns null for a null or empty list; otherwise i is not range-checked, so an out-of-range
	 * index throws IndexOutOfBoundsException.
	 */
	public Detail getDetail(int i)
	{
		if(details != null && details.size() > 0)
			return details.get(i);
		return null;
	}
	
	/***
	 *  如果有网络的话,去请求数据.如果没有,从缓存里获取
	 * @param callback
	 */
	public void requestMyClassDetails(DetailCallback callback)
	{
		//校验网络问题 没网去缓存里面获取
		boolean isHaveNet = LEIApplication.getInstance().checkNetworkInfo() != -1;
		if(isHaveNet)
		{
			new Thread(){
				public void run() {
					// Ids are read when the thread runs, not when the request is made.
					String classID = ManagerFactory.managerFactory().accountManager().getmClassID();
					String userID = ManagerFactory.managerFactory().accountManager().getUserId();
					
					// Clearing keeps the same list object that earlier getDetails callers hold;
					// when the list is null, the first parser to run creates it.
					if(details!=null)
					{
						details.clear();
					}
					
					// With no class id the callback gets the list as it stands, without loading.
					if(classID != null && !classID.trim().equals("") )
					{
						//由classID取作业列表
						String url = String.format(WebURLConstans.HomeWorkConstsKey.HOMEWORK_LIST_REQUEST_URL,classID,userID);
						// A null or empty response skips parsing, so that category is simply
						// absent from the result.
						String jsonHomeWork = URLConnectionUtil.doGet(url);
						if(jsonHomeWork != null && !jsonHomeWork.equals(""))
							parseJson4HomeWork(jsonHomeWork);
						
						//由classID去资源列表
						String urlResource = String.format(WebURLConstans.HomeWorkConstsKey.RESOURCE_LIST_REQUEST_URL,classID);
						String jsonResource = URLConnectionUtil.doGet(urlResource);
						if(jsonResource != null && !jsonResource.equals(""))
							pareseJson4Resource(jsonResource);
						
						//获取考试列表数据
						String orgID= ManagerFactory.managerFactory().accountManager().getOrgID();
						String urlExam = String.format(WebURLConstans.HomeWorkConstsKey.EXAM_LIST_REQUEST_URL,classID,userID, orgID);
						String jsonExam = URLConnectionUtil.doGet(urlExam);
						if(jsonExam != null && !jsonExam.equals(""))
							pareseJson4Exam(jsonExam);
						
						// The parsers insert at index 0 in category order, so sorting after all
						// three is what puts the items into date order.
						sortDetails();
						
						// The cache is overwritten only when there is something to store, so an
						// empty load keeps the previous offline copy.
						if(details != null && details.size() > 0)
						{
							// Remove then put replaces the object stored under "detail" in the
							// "stu" cache.
							ACache.get(LEIApplication.getInstance(), "stu").remove("detail");
							ACache.get(LEIApplication.getInstance(), "stu").put("detail", details);
						}
						// details can still be null here when all three responses were empty.
						callback.onSuccessed(details);
					}else{
						callback.onSuccessed(details);
					}
				};
			}.start();
			
		}else{
			// A missing cache entry sets details to null; a failed read or cast is swallowed and
			// leaves the previous list in place.
			try{
				ArrayList<Detail> detail =  (ArrayList<Detail>) ACache.get(LEIApplication.getInstance(), "stu").getAsObject("detail");
				details = detail;
			}catch(Exception e){
				
			}
			callback.onSuccessed(details);
			return;
		}
	}

	/**
	 * Only exams whose examModel has a non-null startTime reach parese2Exam, and a failure in one
	 * exam is printed and skipped so the rest still load. A bad array, or an element without
	 * examModel, ends the whole loop through the outer catch.
	 */
	private void pareseJson4Exam(String jsonExam) {
		JSONArray ja;
		try {
			ja = new JSONArray(jsonExam);
			LogUtil.debug("exam.size:"+ja.length());
			//解析分为两种，
			//1 只包含startTime的为普通zaixian
			for (int i = 0; i < ja.length(); i++) {
				JSONObject tempJson = ja.getJSONObject(i);
				JSONObject temp = null;
					if(!tempJson.getJSONObject("examModel").isNull("startTime")){
						try {
							temp = tempJson;
							parese2Exam(temp);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						//2 不含startTime的为发布之后的，只有再包含了startTime的才显示
						//可以从relation获取startTime
					}
			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Rejects null, the literal "error" and an empty object "{}"; any other text, even text that
	 * is not JSON, passes and is left to the JSON parser.
	 */
	private boolean validResult(String result)
	{
		if(result == null || result.equals("error") || result.equals("{}") )
			return false;
		return true;
	}
	
	/***
	 * 重新加载作业信息
	 */
	public int requestWorkDetail(String homeWorkID)
	{
		// -1 means failure: a rejected response, a JSON error, or a remark5 that parese2HomeWork
		// skips; 0 means the entry was rebuilt.
		int result = -1;
		String userid = ManagerFactory.managerFactory().accountManager().getUserId();
		String url = String.format(WebURLConstans.HomeWorkConstsKey.HOMEWORK_REQUEST_URL,homeWorkID,userid);
		String response = URLConnectionUtil.doGet(url);//获取左右的作业信息
		if(validResult(response))
		{
			try{
				JSONObject job = new JSONObject(response);
				result = parese2HomeWork(job);
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/*PS.不仅新增,也用来判断更新
	 * 1：把原来的删除
	 * 2：新增 更新
	 */
	private int parese2HomeWork(JSONObject job)
	{
		// Returns 0 after rebuilding the entry, or -1 when a required field is missing or remark5
		// is not 1 or 4. With a null list it creates one and recurses once, and the second call
		// always takes the non-null branch.
		int flag = -1;
		if(details != null)
		{
			//新增
			try{
				boolean isExit = false;
				WorkDetail tempWorkDetail =null;
				// activityHomework is the assignment itself; evaluationList, when present, holds
				// this student's submissions in server order.
				JSONObject activityHomeWork = job.getJSONObject("activityHomework");
				JSONArray studentHomeWork = null;
				if(!job.isNull("evaluationList"))
					studentHomeWork = job.getJSONArray("evaluationList");
				//单独拿出来，以便后面排序方便
				for(int j=0; j<details.size(); j++)
				{
					Detail dTemp = details.get(j);
					if(dTemp instanceof WorkDetail)
					{
						WorkDetail wd = (WorkDetail) dTemp;
						if(wd.getId() == activityHomeWork.getInt("id"))
						{
							tempWorkDetail = wd;
							details.remove(dTemp);
							tempWorkDetail = null;
							break;
						}
					}
				}
				//从服务器请求回来的安卓remark5，写：1，口语:4，上传:2
				String workType = activityHomeWork.getString("remark5");
				String fileType = null;
				if(!activityHomeWork.isNull("remark2"))
				{
					fileType = activityHomeWork.getString("remark2");
				}
				// Any remark5 other than 1 or 4 returns -1 here, after an old entry with that id
				// has already been removed.
				if(!workType.equals("1")&&!workType.equals("4"))
					return flag;
				//不存在就新增
				if(!isExit)
				{
					//创建一个对象
					if(workType.equals("1")||workType.equals("4")||workType.equals("2"))
					{
						tempWorkDetail = new WorkDetail(1);
						// Inserted at the head; the later sort decides its final position.
						details.add(0, tempWorkDetail);
					}
				}
				WorkDetail.NewWork tempNewWork;
				if(workType.equals("1")||workType.equals("4")||workType.equals("2"))
				{
					tempWorkDetail.setId(activityHomeWork.getInt("id"));
					tempWorkDetail.setWorkTitle(activityHomeWork.getString("homeworkTitle"));
					
					Date releaseDate = DateUtil.parseLong(activityHomeWork.getString("updatetime"));
					Date startDate = DateUtil.parseLong(activityHomeWork.getString("startTime"));
					Date endDate = DateUtil.parseLong(activityHomeWork.getString("endTime"));
					String workDesc = activityHomeWork.getString("homeworkRequest");
					// NewWork is an inner class, so it is created through the WorkDetail instance
					// it belongs to.
					tempNewWork = tempWorkDetail.new NewWork(releaseDate,startDate,endDate,workDesc);
					if(workType.equals("4")){
						// For spoken work, an autoRemark of 1 turns on automatic grading, and
						// homeworkContent supplies the spoken model text.
						int autoRemark = JsonUtil.getInt(activityHomeWork,"autoRemark");
						tempNewWork.setAutoGrade(autoRemark==1);
						tempNewWork.setSpokenModel(JsonUtil.getString(activityHomeWork, "homeworkContent"));
					}
					tempWorkDetail.setNewWork(tempNewWork);
					int workstatus = -1;
					if(studentHomeWork != null && studentHomeWork.length() > 0)
					{
						// The last evaluation is taken as the latest one; its evaluationTime,
						// grade and overallComment feed the ReadedWork built below.
						JSONObject temp = studentHomeWork.getJSONObject(studentHomeWork.length()-1);
						// Every evaluation becomes a SubmitedWork appended in server order, and
						// workstatus ends up as the status of the last one. Example: statuses "4"
						// then "1" give submissions with 2 and 4 and a final workstatus of 4.
						for(int k=0; k<studentHomeWork.length(); k++)
						{
							JSONObject tempJson = studentHomeWork.getJSONObject(k);
							// Server status to local status: 4→2, 2→1, 5→3, 1→4, 3→5, and anything
							// else →-1. A missing status counts as anything else.
							String status = getJsonValue(tempJson, "status");
							if(status == null)
								status = "";
							// status:1 等待评阅；2 无需评阅；4 提交；5重新提交；3已重批
							int s = -1;
							if(status.equals("4"))
							{
								s = 2; //已提交
							}else if(status.equals("2"))
							{
								s = 1;  //能提交
							}else if(status.equals("5"))
							{
								//重新提交
								s = 3;
							}
							else if(status.equals("1")){
								s =4;
							}else if(status.equals("3")){
								s =5;
							}
							Date submitDate = DateUtil.parseLong(tempJson.getString("updatetime"));
							//里面的我的内容
							String fileName = null;
							String remoteFileURL = null;
							String fileUrl = null;
							String recordTime = "";
							// For written work (1) no file fields are filled, so fileName and both
							// paths stay null.
							if(workType.equals("4")||workType.equals("2"))
							{
								fileName = getJsonValue(tempJson, "fileName");//对应的是教师上传的文件
								//获取我提交的口语
								if(!tempJson.isNull("filePath"))
									remoteFileURL = JNIUtil.getQiNiuDomain()+tempJson.getString("filePath");
								// Local path saved for this homework in kywork, or null when none
								// was saved.
								fileUrl = getFilePath(tempWorkDetail.getId());
								// The name falls back from the server's fileName, to the last
								// segment of the remote URL, to the last segment of the local
								// path. A remote URL ending in /b/rec.mp3 gives rec.mp3.
								if(((fileName == null || fileName.equals("")) && remoteFileURL != null))
								{
									fileName = remoteFileURL.substring(remoteFileURL.lastIndexOf("/")+1, remoteFileURL.length());
								}else if(((fileName == null || fileName.equals("")) && remoteFileURL == null ) && fileUrl != null)
								{
									fileName = fileUrl.substring(fileUrl.lastIndexOf("/")+1, fileUrl.length());
								}
							}
							WorkDetail.SubmitedWork sw ;
							sw = tempWorkDetail.new SubmitedWork(submitDate, fileName, remoteFileURL, fileUrl, recordTime, s);
							
							sw.setDesc(getJsonValue(tempJson, "evaluationContent"));
							workstatus = s;
							// Only local status 5 (server status 3) reads a score from grade.
							if(s == 5){
								// 有评分
                                sw.setScore(JsonUtil.getFloat(tempJson,"grade"));
							}
							tempWorkDetail.getSubmitWorks().add(sw);
						}
						// Local 3 and 2 (server 5 and 4) attach a ReadedWork from the last
						// evaluation. A missing evaluationTime or grade throws, and the outer
						// catch then returns -1 with the new entry already in the list.
						if(workstatus == 3 || workstatus == 2)
						{
							tempWorkDetail.setReadedWork(tempWorkDetail.new ReadedWork(DateUtil.parseLong(temp.getString("evaluationTime")), temp.getString("grade")));
							if(!temp.isNull("overallComment"))
								tempWorkDetail.getReadedWork().setOverallComment(temp.getString("overallComment"));
						}
						// With no evaluations this call is not reached, so the status keeps
						// whatever value WorkDetail starts with.
						tempWorkDetail.setWorkStatus(workstatus);
					}
				}
				// Display labels are set by type and end in a full-width colon.
				if(workType.equals("1")){
					tempWorkDetail.setWorkType("写作作业：");
				}else if(workType.equals("4")){
					tempWorkDetail.setWorkType("口语作业：");
				}else if(workType.equals("2")){
					//上传作业 **.gif;**.jpg;**.png;**.jpeg;**.bmp--图片
                    //*.mp4;*.avi;*.mov;*.flv;*.rmvb;*.mpg			--视频

					if(fileType != null){
						// Video is chosen only when remark2 contains that exact extension list,
						// trailing semicolon included; any other text, such as the image list,
						// counts as documents.
						if(fileType.indexOf("*.mp4;*.avi;*.mov;*.flv;*.rmvb;*.mpg;")!=-1){
							//视频
							tempWorkDetail.setFileType("video");
						}else{
							//文档
							tempWorkDetail.setFileType("documents");
						}
					}
					tempWorkDetail.setWorkType("上传作业：");
				}
				// Reached only when every field above parsed without an exception.
				flag = 0;
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}else{
			details = new ArrayList<Detail>();
			flag = parese2HomeWork(job);
		}
		return flag;
	}

	/**
	 * Returns null for a missing key or a JSON null, and otherwise the value's string form, so
	 * numbers come back as text.
	 */
	private String getJsonValue(JSONObject tempJson, String name) {
		if(tempJson.isNull(name))
			return null;
		else
			try {
				return tempJson.getString(name);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		return null;
	}
	
	/***
	 * 重新加载考试信息
	 */
	public int requestExamDetail(String examID)
	{
		// -1 for a rejected response, a JSON error, or when neither examModel nor examRelation has
		// a startTime; 0 after the exam entry is rebuilt.
		int result = -1;
		String userid = ManagerFactory.managerFactory().accountManager().getUserId();
		String classid = ManagerFactory.managerFactory().accountManager().getmClassID();
		String url = String.format(WebURLConstans.HomeWorkConstsKey.EXAM_REQUEST_URL,examID,userid,classid);
		String response = URLConnectionUtil.doGet(url);
		if(validResult(response))
		{
			try{
				JSONObject job = new JSONObject(response);
				// Unlike the list parser, this also accepts an exam whose start time is only in
				// examRelation, which is read only when examModel's startTime is null. A missing
				// examModel throws and is caught below.
				if(!job.getJSONObject("examModel").isNull("startTime")
						|| !job.getJSONObject("examRelation").isNull("startTime")){
					result = parese2Exam(job);
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}
	
	private int parese2Exam(JSONObject job) throws Exception
	{
		// With a null list it creates one and recurses once. A missing examModel leaves -1, and
		// any other parse error propagates to the caller as an exception, possibly after a new
		// entry has already been added.
		int flag = -1;
		if(details != null)
		{
			ExamDetail tempExamDetail = null;
			if(!job.isNull("examModel"))
			{
				JSONObject examBaseModel = job.getJSONObject("examModel");
				JSONArray examSubmitModel = null;
				if(!job.isNull("examUserList"))
					examSubmitModel = job.getJSONArray("examUserList");
				//查找算法：不论重原则，直接删除，后面重新解析为考试
				boolean isExists = false;
                // The scan does not stop at the first hit; every ExamDetail it meets with this
                // examID is removed before a fresh one is made.
                for (int j = 0; j < details.size(); j++)
                {
                    Detail d = details.get(j);
                    if(d instanceof ExamDetail)
                    {
                        ExamDetail ed = (ExamDetail) d;
                        if(ed.getId() == examBaseModel.getInt("examID"))
                        {
                            tempExamDetail = ed;
                            details.remove(tempExamDetail);
                            tempExamDetail = null;
                        }
                    }
                }
				//不存在，新建
				if(!isExists)
				{
					// Type 3 marks an exam; sortDetails uses this to pick getStartTime as the sort
					// date.
					tempExamDetail = new ExamDetail(3);
					details.add(0, tempExamDetail);
				}
				tempExamDetail.setId(examBaseModel.getInt("examID"));
				tempExamDetail.setExamTitle(examBaseModel.getString("title"));
				//有createTime就用createTime，没有的就用startTime做创建时间，-------一，createTime和startTime都没有只发布了
				if(!examBaseModel.isNull("createTime"))
				{
					tempExamDetail.setCreateTime(new Date(examBaseModel.getJSONObject("createTime").getLong("time")));
				}else if(!examBaseModel.isNull("startTime")){
					tempExamDetail.setCreateTime(new Date(examBaseModel.getJSONObject("startTime").getLong("time")));
				}else {
					//startTime和createTime 后来发现createtime和其他一样，也空了，需要从relation里面获取starttime
					tempExamDetail.setCreateTime(new Date(job.getJSONObject("examRelation").getJSONObject("startTime").getLong("time")));

				}
								
				tempExamDetail.setExamTime(examBaseModel.getInt("examTime"));
				tempExamDetail.setLateTime(examBaseModel.getInt("lateTime"));
				tempExamDetail.setIsLate(examBaseModel.getString("isLate"));
				tempExamDetail.setLimitTimes(examBaseModel.getInt("limitTimes"));
				
				// Start and end fall back to examRelation in the same way; if both sources are
				// null, the getJSONObject call throws.
				if(!examBaseModel.isNull("startTime"))
					tempExamDetail.setStartTime(new Date(examBaseModel.getJSONObject("startTime").getLong("time")));
				else {
					tempExamDetail.setStartTime(new Date(job.getJSONObject("examRelation").getJSONObject("startTime").getLong("time")));
				}
				if(!examBaseModel.isNull("endTime"))
					tempExamDetail.setEndTime(new Date(examBaseModel.getJSONObject("endTime").getLong("time")));
				else {
					tempExamDetail.setEndTime(new Date(job.getJSONObject("examRelation").getJSONObject("endTime").getLong("time")));
				}
				//后台备注3代表预习
				tempExamDetail.setYuci(Integer.valueOf(examBaseModel.getString("remark3").equals("")?"0":examBaseModel.getString("remark3")));
				tempExamDetail.setIsAvailable(examBaseModel.getString("isAvailable"));
				// 如果有考试的提交
				if(examSubmitModel != null && examSubmitModel.length() > 0)
				{
					//examStatus状态,4已完成
					 ExamDetail.ExamSubmit es = tempExamDetail.new ExamSubmit();
					 // Only the first examUserList entry is used.
					 JSONObject tempSubmitJson = examSubmitModel.getJSONObject(0);
					 es.setSubmitedDate(new Date(tempSubmitJson.getJSONObject("endtime").getLong("time")));
					 // Used time is endtime minus starttime in milliseconds, e.g. 90000 for a
					 // 90-second attempt. A span above Integer.MAX_VALUE ms (about 24.8 days)
					 // wraps when cast to int.
					 int useTime = (int) (tempSubmitJson.getJSONObject("endtime").getLong("time")-tempSubmitJson.getJSONObject("starttime").getLong("time"));
					 es.setUseTime(useTime);
					 tempExamDetail.setExamSubmit(es);
					 // Status "4" adds a grade record, with endtime reused as the grading date.
					 if(tempSubmitJson.getString("status").equals("4"))
					 {
						 ExamDetail.ExamPiyue ep = tempExamDetail.new ExamPiyue();
						 ep.setScore((float)tempSubmitJson.getDouble("grade"));
						 ep.setPiyueDate(new Date(tempSubmitJson.getJSONObject("endtime").getLong("time")));
						 tempExamDetail.setExamPiyue(ep);
					 }
				}
				flag = 0;
			}
		}else{
			details = new ArrayList<Detail>();
			flag = parese2Exam(job);
		}
		return flag;
	}
	
	/***
	 * 重新加载资源信息
	 */
	public int requestResourceDetail(String resourceID)
	{
		String classID = ManagerFactory.managerFactory().accountManager().getmClassID();
		String url = String.format(WebURLConstans.HomeWorkConstsKey.RESOURCE_REQUEST_URL,classID,resourceID);
		String response = URLConnectionUtil.doGet(url);
		// The null response becomes placeholder text, which passes validResult but then fails as
		// JSON, so the method still returns -1.
		if (response == null) {
			response = "null值";
		}
		if(validResult(response))
		{
			try{
				JSONObject job = new JSONObject(response);
				// In this response the item sits under contentModel, while the list response
				// passes each array element directly.
				return parese2Resource(job.getJSONObject("contentModel"));
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return -1;
	}
	
	private int parese2Resource(JSONObject job) throws Exception
	{
		// Starts at 0 because failures here surface as exceptions thrown to the caller, not as a
		// -1 flag.
		int flag = 0;
		if(details != null)
		{
			// Removes the first ResourceDetail with the same contentID; the rebuilt entry then
			// goes to the head.
			for(int i=0; i<details.size(); i++)
			{
				Detail temp = details.get(i);
				if(temp instanceof ResourceDetail)
				{
					ResourceDetail rdTemp = (ResourceDetail) temp;
					if(rdTemp.getId() == job.getInt("contentID"))
					{
						details.remove(rdTemp);
						break;
					}
				}
			}
			// The entry is added before its fields are set, so a throw from a later getString
			// leaves a partly filled item in the list.
			ResourceDetail rdTemp = new ResourceDetail(2);
			details.add(0, rdTemp);
			rdTemp.setResourceTitle(job.getString("title"));
			rdTemp.setId(job.getInt("contentID"));
			rdTemp.setPublicDate(new Date(job.getJSONObject("createDate").getLong("time")));
			
			String desc = getJsonValue(job, "contentClob");
			// A missing or null contentClob is shown as "无".
			if(desc == null)
				desc = "无";
			rdTemp.setResourceDesc(desc);
			
			rdTemp.setResourceName(job.getString("remark1"));
			
			// The remote path is the JNIUtil domain joined with the relative location.
			rdTemp.setResourceRemotePath(JNIUtil.getQiNiuDomain()+job.getString("location"));
			
		}else{
			details = new ArrayList<Detail>();
			flag = parese2Resource(job);
		}
		return flag;
	}
	
	/***
	 * 按时间降序(即由新到旧)
	 * @return 返回详细信息 已排序
	 */
	public List<Detail> sortDetails()
	{
		// Sorts in place and returns the same list; a null or empty list is returned unchanged.
		if(details != null && details.size() > 0)
		{
			Collections.sort(details, new Comparator<Detail>() {
				@Override
				public int compare(Detail d1, Detail d2) {
					Date date1 = null;
					Date date2 = null;
					// A work item uses its latest event: the read time if graded, else the last
					// submission's date, else the release date. Resources use their publish date
					// and exams their start time. Any other type gets a null date.
					if(d1.getDetailType() == 1)
					{
						WorkDetail wd = (WorkDetail) d1;
						if(wd.getReadedWork() != null)
							date1 = wd.getReadedWork().getReadedTime();
						else if(wd.getSubmitWorks() != null && wd.getSubmitWorks().size() > 0)
							date1 = wd.getSubmitWorks().get(wd.getSubmitWorks().size()-1).getSubmitDate();
						else
							date1 = wd.getNewWork().getReleaseDate();
					}
					else if(d1.getDetailType() == 2)
						{
							date1 = ((ResourceDetail)d1).getPublicDate();
						}
					else if(d1.getDetailType() == 3){
							date1 = ((ExamDetail)d1).getStartTime();
					}
					if(d2.getDetailType() == 1)
					{
						WorkDetail wd = (WorkDetail) d2;
						if(wd.getReadedWork() != null)
							date2 = wd.getReadedWork().getReadedTime();
						else if(wd.getSubmitWorks() != null && wd.getSubmitWorks().size() > 0)
							date2 = wd.getSubmitWorks().get(wd.getSubmitWorks().size()-1).getSubmitDate();
						else
							date2 = wd.getNewWork().getReleaseDate();
					}
					else if(d2.getDetailType() == 2)
					{
						date2 = ((ResourceDetail)d2).getPublicDate();
					}else if(d2.getDetailType() == 3){
						date2= ((ExamDetail)d2).getStartTime();
					}
					// Null dates sort to the end, and two nulls compare equal.
					if(date1 == null || date2 == null)
						return date1 == date2 ? 0 : (date1 == null ? 1 : -1);
					
					// Arguments are reversed so a later date comes before an earlier one.
					return date2.compareTo(date1);
				}
			});
			
		}
		return details;
	}
	
	/*PS.通过JSON转化Details(资源)
	 * 1：可代用*/
	public void pareseJson4Resource(String jsonResource) {
		try {
			// A non-array response throws here, so nothing is added; a throw from one item stops
			// the items after it.
			JSONArray resource1 = new JSONArray(jsonResource);
			if(resource1 != null && resource1.length() > 0)
			{
				int count = resource1.length();
				for(int i=0; i<count; i++)
				{
					JSONObject job = resource1.getJSONObject(i);
					parese2Resource(job);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * parese2HomeWork catches its own errors, so each element is tried in turn; only a bad array
	 * or a non-object element ends the loop, and that exception is dropped silently.
	 */
	private void parseJson4HomeWork(String json) {
		try {
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jobj = jsonArray.getJSONObject(i);
				parese2HomeWork(jobj);
			}
		} catch (Exception e) {
		}
	}
	



	/*PS.重新加载数据，用于跳转回刷新*/
	public boolean handleResponse(String response) {
		// The list is replaced outright, and the method returns false on JSON errors.
		details = new ArrayList<Detail>();
		
		boolean flag = true;
			try {
				JSONObject jsonObj = new JSONObject(response);
				// Both keys are required; a missing one throws JSONException, so the method
				// returns false and details stays as the new empty list.
				JSONArray jsonArray = jsonObj.getJSONArray("activityHomeworkList");
				JSONArray submitArray = jsonObj.getJSONArray("studentHomeworkList");
				if (jsonArray != null && submitArray != null && jsonArray.length() > 0)
                {
					for (int i = 0; i < jsonArray.length(); i++)
                    {
						JSONObject json = jsonArray.getJSONObject(i);

						Detail temp;
						// Each assignment is matched against the full submission array inside
						// setDetail.
						temp = toDetail(json, 1,submitArray);
						if (temp != null) {
							details.add(temp);
						}
					}
				}
				
			} catch (JSONException e)
		{
				e.printStackTrace();
				flag = false;
			}
		return flag;
	}

	
	
	/**
	 * Only detailType 1 is filled in. remark5 of 2 or 3, or an exception part way through, returns
	 * null and the caller skips it. An unknown remark5 returns a partly filled WorkDetail that
	 * is still added.
	 */
	private Detail toDetail(JSONObject json, int detailType,JSONArray submitArray) {
		
	    //detail type   1 - work, 2 - resource, 3 - exam
	    WorkDetail workDetail = new WorkDetail(detailType);
		
	    switch (detailType) {
		case 1:
			
			try {
				
				workDetail.setId(json.getInt("id"));
				JSONObject submitedJson = null;

				// A non-numeric remark5 makes Integer.valueOf throw, which the catch turns into
				// null.
				int workType = Integer.valueOf(json.getString("remark5"));
				
				switch (workType) {
				case 1:
					workDetail.setWorkType("写作作业：");
					setDetail(workDetail, json,submitArray, submitedJson);
					break;
				case 4:
					workDetail.setWorkType("口语作业：");
					setDetail(workDetail, json,submitArray, submitedJson);
					break;
				case 2:
				case 3:
					workDetail = null; //这两种类型的作业暂不显示
					break;
				default:
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
				workDetail = null;
			}
			
			break;
		default:
			break;
		}
		return workDetail;
	}

	/**
	 * submitedJson arrives as null and is reassigned only locally, so the matched submission is
	 * not passed back to the caller.
	 */
	private void setDetail(WorkDetail workDetail, JSONObject json,JSONArray submitArray, JSONObject submitedJson) throws Exception {
		workDetail.setWorkTitle(json.getString("homeworkTitle"));
		// Takes the first submission whose acthomeworkId equals this homework's id; with no match,
		// workStatus is set to 0 at the end.
		for(int i=0;i<submitArray.length();i++){
			JSONObject jsonno = submitArray.getJSONObject(i);
			if(jsonno.getInt("acthomeworkId") == json.getInt("id")){
				submitedJson = jsonno;
				break;
			}
		}
		JSONObject timeJson = (JSONObject) json.get("startTime");
		Date startDate = new Date(
				timeJson.getLong("time"));
		
		timeJson = (JSONObject) json.get("endTime");
		Date endDate = new Date(
				timeJson.getLong("time"));
		
		String desc = json.getString("homeworkRequest");
		// The NewWork release date here comes from updatetime.
		Date readDate = new Date(json.getJSONObject("updatetime")
				.getLong("time"));
		workDetail.setNewWork(workDetail.new NewWork(readDate, startDate,
				endDate, desc));
		if (submitedJson != null) {
			
			int workStatus = -1;
			// status:1 等待评阅；2 无需评阅；4 提交
			String status = submitedJson.getString("state");
			
			if(status.equals("4"))
			{
				workStatus = 2; //已提交
			}else if(status.equals("2"))
			{
				workStatus = 1;  //能提交
			}else if(status.equals("5"))
			{
				//重新提交
				workStatus = 3;
			}
			else if(status.equals("1")){
                workStatus = 4;
            }

			timeJson = (JSONObject) submitedJson.get("achieveTime");
			Date submitDate = new Date(
					timeJson.getLong("time"));
			// The local path comes from the kywork table, reached through the factory's manager.
			String clientFilePath = ManagerFactory.managerFactory().detailMananger().getFilePath(workDetail.getId());
			
			String fileUrl = clientFilePath;
			String fileName = "";
			String recordTime = "00:00";
			// 从缓存中获取口语作业提交，语音文件路径，如没有则再次请求回来
			if(fileUrl != null && !fileUrl.equals(""))
			{
				File audioFile = new File(fileUrl);
				if(audioFile.exists())
				{
					fileName = audioFile.getName();
					//获取文件的时间 
					InputStream is = new FileInputStream(audioFile);
					recordTime = MediaUtil.getAudioDuration(is);
				}
			}else{
				fileUrl = JNIUtil.getQiNiuDomain()+submitedJson.getJSONObject("lastHomeworkEvaluation").get("filePath");
				fileName = fileUrl.substring(fileUrl.lastIndexOf("/")+1, fileUrl.length());
			}
			
		    // For status 4 (server "1"), the submit date comes from updatetime instead of
		    // achieveTime.
		    if(workStatus == 4 )
		    {
		    	timeJson = (JSONObject) submitedJson.get("updatetime");
		    	submitDate = new Date(timeJson.getLong("time"));
			}
			workDetail.setSubmitedWork(workDetail.new SubmitedWork(submitDate,fileName, fileUrl,clientFilePath, recordTime,workStatus));
			
			timeJson = (JSONObject) submitedJson.get("updatetime");
			// Statuses 3 and 2 also build a ReadedWork from updatetime and the "average" field.
			if (workStatus == 3 || workStatus == 2) {
				workDetail.setReadedWork(workDetail.new ReadedWork(new Date(
						timeJson.getLong("time")), submitedJson
						.getString("average")));
			}
			workDetail.setWorkStatus(workStatus);
		} else {
			// 0 marks an assignment with no matching submission.
			workDetail.setWorkStatus(0);
		}
	}
	
	/**
	 * onCreate creates kywork on first open; onUpgrade is empty, so a version change leaves the
	 * existing table as it is.
	 */
	private class DetailDatabaseHelper extends SQLiteOpenHelper
	{

		public DetailDatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			db.execSQL(CREATE_KY_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
		}
	}
	
	/**
	 * Stores the first submission's fileUrl under this homework id and closes the database
	 * afterwards; an empty submission list throws IndexOutOfBoundsException.
	 */
	public void savekywork(WorkDetail wd)
	{
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("id", wd.getId());
		values.put("filepath", wd.getSubmitWorks().get(0).getFileUrl());
		values.put("userid", ManagerFactory.managerFactory().accountManager().getUserId());
		// The table has no unique key, so deleting before inserting is what keeps one row per id.
		database.delete("kywork", "id = ?", new String[]{wd.getId()+""});
		database.insert("kywork", null, values);
		database.close();
	}
	
	public String getFilePath(int id)
	{
		String filePath = null;
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		// id is an int, so only a number is concatenated into the SQL; the method returns the
		// first matching filepath, or null.
		Cursor kyworkcursor = database.rawQuery("select filepath from kywork where id = "+id, null);
		if(kyworkcursor.moveToNext())
		{
			filePath = kyworkcursor.getString(0);
		}
		kyworkcursor.close();
		// Closing after each read means the helper reopens the database on the next call.
		database.close();
		return filePath;
	}

}
