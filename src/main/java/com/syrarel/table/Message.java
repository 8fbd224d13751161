/*
 * Data holder for one message row, mapped to the local table by xUtils annotations. It has only
 * fields, getters and setters, and does not check any values.
 */
package com.syrarel.table;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * Local table row of a class/conversation message (MessageLoader). status: 0 deleted, 1 sent by
 * this account, 2 from others, 3 new, 4 read.
 */
@Table(name = "m_message_tab")
public class Message {

	@Id(column = "id")
	private int id;

	/**
	 * The boxed fields stay null until they are set, while status defaults to 0, which the class
	 * comment lists as deleted.
	 */
	private Integer msgID;
	private Integer conversationID;
	private Integer senderID;
	private Integer receiverID;
	private Integer scope;
	private Integer type;
	private String content;
	private int status;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Integer getMsgID() {
		return msgID;
	}

	public void setMsgID(Integer msgID) {
		this.msgID = msgID;
	}

	public void setConversationID(Integer conversationID) {
		this.conversationID = conversationID;
	}

	public Integer getSenderID() {
		return senderID;
	}

	public void setSenderID(Integer senderID) {
		this.senderID = senderID;
	}

	public void setReceiverID(Integer receiverID) {
		this.receiverID = receiverID;
	}

	public Integer getScope() {
		return scope;
	}

	public void setScope(Integer scope) {
		this.scope = scope;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
