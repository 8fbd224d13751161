package com.syrarel.leiapp.model;

/**
 * One feedback entry the user sent and the reply to it (activity/FeedbackDetail); replyDate is null
 * while there is no reply.
 */
public class Feedback {

	private String dateTime;
	private String feedbackContent;
	private String replyDate;
	private String replyContent;

	public String getDateTime() {
		return dateTime;
	}

	public String getFeedbackContent() {
		return feedbackContent;
	}

	public String getReplyDate() {
		return replyDate;
	}

	public String getReplyContent() {
		return replyContent;
	}
}
