/*
 * Plain holder for one chat row, filled through setters and read through getters.
 */
package com.syrarel.leiapp.model;

/**
 * One row of the old class chat (activity.ChatActivity, manager.MessageManager). msgType true means
 * received from someone else; type 0 text, 1 voice; date as "yyyy-MM-dd HH:mm:ss".
 */
public class ChatMsgEntity {
	/**
	 * The id is an Integer and stays null until a stored id is set.
	 */
	private Integer msgid;
	private String name;
	private String date;
	private String text;
	private boolean msgType;
	private int type;
	private int sex;
	private int voicetime;
	private String voiceurl;
	/**
	 * Defaults to false until setNew is called.
	 */
	private boolean isNew;
	/**
	 * Starts true, so a row counts as a student's unless setStu(false) is called.
	 */
	private boolean isStu = true;

	public Integer getMsgid() {
		return msgid;
	}

	public void setMsgid(Integer msgid) {
		this.msgid = msgid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean getMsgType() {
		return msgType;
	}

	public void setMsgType(boolean msgType) {
		this.msgType = msgType;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSex() {
		return sex;
	}

	/**
	 * The Integer is unboxed into the int field, so passing null throws a NullPointerException.
	 */
	public void setSex(Integer sex) {
		this.sex = sex;
	}

	public void setVoicetime(int voicetime) {
		this.voicetime = voicetime;
	}

	public void setVoiceurl(String voiceurl) {
		this.voiceurl = voiceurl;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public boolean isStu() {
		return isStu;
	}

	public void setStu(boolean isStu) {
		this.isStu = isStu;
	}
}
