/*
 * Models one system notification stored as a row of the s_sysnotify_tab table through xUtils
 * annotations. messageToNotify copies the attributes of an EaseMob chat message into a new
 * instance. The int constants are the values found in the type field, and 1000/1001 appear
 * alongside them. isWebActivity combines type and openUrl to decide whether the notification
 * carries a page to open.
 */
package com.syrarel.table;

import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.syrarel.leiapp.util.StringUtil;

import java.util.Date;

@Table(name = "s_sysnotify_tab")
public class SysNotify {

	public static final int COURSE_PRIGRESS = 16;

	public static final int NOTIF_DCTC = 13;
	/**
	 * LessonActivity的计划改变
	 */
	public static final int LESSONACTIVITY_PLAN = 12;

	/**
	 * 备课计划
	 */
	public static final int LESSON_PLAN = 11;

    //备课---小组分班
    public static final int DIVIDE_GROUP = 10;

	/**
	 * 作业发布
	 */
	public static final int HOMEWORKLIST = 2;

	public static final int VOTE_MESSAGE = 5;

	/**
	 * 成绩录入通知
	 */
	public static final int CLASS_TEST_MESSAGE = 6;

	/**
	 * 考勤通知
	 */
	public static final int ATTENDANCE_MESSAGE = 9;

	/**
	 * 课程数据发生改变，刷新列表
	 */
	public static final int COURSE_CHANGED = 0;
	/**
	 * 班级数据发生改变，刷新列表
	 */
	public static final int CLASS_CHANGED = 1;

	public static final int RESTORE_RECORD = 1000;
	public static final int SYNC_COURSEID = 1001;

	@Id(column = "id")
	private int id;

	private int type;
	private String title;
	private String content;
	private String contentID;
	private Date notifyDate;
	/**
	 * Starts at 0 for every new instance, since messageToNotify never sets it.
	 */
	private int status = 0;
	private int operation;

	public int getOperation() {
		return operation;
	}


	public void setOperation(int operation) {
		this.operation = operation;
	}

	/**
	 * 网页地址
	 */
	private String openUrl;

	public String getOpenUrl() {
		return openUrl;
	}


	public void setOpenUrl(String openUrl) {
		this.openUrl = openUrl;
	}


	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContentID() {
		return contentID;
	}

	public void setContentID(String contentID) {
		this.contentID = contentID;
	}

	public Date getNotifyDate() {
		return notifyDate;
	}

	public void setNotifyDate(Date notifyDate) {
		this.notifyDate = notifyDate;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isWebActivity(){
		// True only for type 2, 3, 4 or above 8, and only when openUrl passes StringUtil.valid.
		// For example, type 9 with a valid URL gives true, while type 5 gives false even with a
		// URL.
		if((this.type==2||this.type==3||this.type==4||this.type>8)&&StringUtil.valid(this.openUrl))
			return true;
		return false;
	}


	/**
	 * The one-argument attribute lookups below have no fallback value, unlike the two-argument
	 * forms, which use the default given.
	 */
	public static SysNotify messageToNotify(EMMessage msg)
			throws EaseMobException {

		SysNotify notify = new SysNotify();

		notify.setContentID(msg.getStringAttribute("id"));
		notify.setTitle(msg.getStringAttribute("title", ""));
		notify.setContent(msg.getStringAttribute("content", ""));
		notify.setType(msg.getIntAttribute("type"));
		notify.setOpenUrl(msg.getStringAttribute("openUrl"));
		// getMsgTime is in epoch milliseconds, so the message time maps directly onto Date.
		notify.setNotifyDate(new Date(msg.getMsgTime()));
		// The primary key comes from the message's exId attribute, not from the database.
		notify.setId(msg.getIntAttribute("exId"));
		// If the message has no operation attribute, the field keeps its current value, which is 0
		// on a fresh instance.
		notify.setOperation(msg.getIntAttribute("operation",notify.getOperation()));

		return notify;
	}

}
