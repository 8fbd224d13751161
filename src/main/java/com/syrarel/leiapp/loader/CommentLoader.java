/*
 * Lists, counts, creates, replies to and deletes course comments on the backend, and reports each
 * outcome through a CommentLoaderCallback. Each request method records its kind in
 * mCommentLoaderRequestType, stores the ids it needs in fields and starts a GET, POST or DELETE.
 * handleResponse parses the reply with json-simple into mComments, mComment or mCount.
 * handleSucceed or handleFail then passes those to the matching callback method and clears the
 * fields for that kind. setUserId and setUserName must be called before the user-list, create and
 * reply requests, because their URLs and bodies read those fields; all state is held in instance
 * fields, so a loader serves one request at a time.
 */
package com.syrarel.leiapp.loader;

import android.content.Context;

import com.syrarel.leiapp.courseparse.Comment;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

public class CommentLoader extends BaseLoader {

	/**
	 * page is substituted as %d; for example, course "c1" and page 2 give
	 * ".../course/comments/c1/2?role=9".
	 */
	private static final String COMMENT_LOADER_LIST_FORMAT = "%s/course/comments/%s/%d?role=9";

	/**
	 * The comment id is followed by a slash before the query string.
	 */
	private static final String COMMENT_LOADER_REPLY_LIST_FORMAT = "%s/course/comments/replies/%s/?role=9";

	/**
	 * Filled with the course id, then mUserId, then the page number.
	 */
	private static final String COMMENT_LOADER_USER_LIST_FORMAT = "%s/course/comments/%s/%s/%d?role=9";

	/**
	 * Used for both top-level comments and replies; a reply differs only by the parentid field in
	 * the body.
	 */
	private static final String COMMENT_LOADER_CREATE_FORMAT = "%s/course/comments/%s/%s?role=9";

	/**
	 * The delete and count paths are identical; only the HTTP method (DELETE versus GET) separates
	 * the two requests.
	 */
	private static final String COMMENT_LOADER_DELETE_FORMAT = "%s/course/comments/%s?role=9";

	private static final String COMMENT_LOADER_COUNT_FORMAT = "%s/course/comments/%s?role=9";

	/**
	 * Request kinds stored in mCommentLoaderRequestType; handleResponse, handleSucceed and
	 * handleFail branch on them.
	 */
	private static final int COMMENT_LOADER_REQUEST_TYPE_LIST = 0;

	private static final int COMMENT_LOADER_REQUEST_TYPE_REPLY_LIST = 1;

	private static final int COMMENT_LOADER_REQUEST_TYPE_USER_LIST = 2;

	private static final int COMMENT_LOADER_REQUEST_TYPE_CREATE = 3;

	private static final int COMMENT_LOADER_REQUEST_TYPE_REPLY = 4;

	private static final int COMMENT_LOADER_REQUEST_TYPE_DELETE = 5;
	
	private static final int COMMENT_LOADER_REQUEST_TYPE_LIST_COUNT = 6;

	/**
	 * mCourseId is also copied into every Comment parsed by parseCommentData.
	 */
	private String mCourseId;

	private String mCommentId;
	
	private String mUserId;
	
	private String mUserName;

	private ArrayList<Comment> mComments;

	private Comment mComment;
	
	/**
	 * Holds the total from a list reply or the count from a count reply; it is reset to 0 only
	 * after a count request is reported.
	 */
	private int mCount;

	private int mCommentLoaderRequestType;

	private CommentLoaderCallback mCommentLoaderCallback;

	public CommentLoader(Context context) {
		super(context);
	}

	public void setCommentLoaderCallback(
			final CommentLoaderCallback commentLoaderCallback) {
		mCommentLoaderCallback = commentLoaderCallback;
	}
	
	public void setUserId(final String userId) {
		mUserId = userId;
	}
	
	public String getUserId() {
		return mUserId;
	}
	
	public void setUserName(final String userName) {
		mUserName = userName;
	}
	
	public String getUserName() {
		return mUserName;
	}

	/**
	 * Clearing mComments means a reply without a comments array is reported as a failure rather
	 * than handing over an earlier list.
	 */
	public void requestComments(final String courseId, final int page) {
		mCommentLoaderRequestType = COMMENT_LOADER_REQUEST_TYPE_LIST;
		mCourseId = courseId;
		mComments = null;

		setUrl(String.format(COMMENT_LOADER_LIST_FORMAT, BACKEND_SERVICE_HOST,
				courseId, page));

		executeGet();
	}

	public void requestReplyComments(final String commentId) {
		mCommentLoaderRequestType = COMMENT_LOADER_REQUEST_TYPE_REPLY_LIST;
		mCommentId = commentId;
		mComments = null;

		setUrl(String.format(COMMENT_LOADER_REPLY_LIST_FORMAT,
				BACKEND_SERVICE_HOST, commentId));

		executeGet();
	}
	
	/**
	 * The result of this request goes into mCount, not into mComment or mComments.
	 */
	public void requestCommentsCount(final String courseId) {
		mCommentLoaderRequestType = COMMENT_LOADER_REQUEST_TYPE_LIST_COUNT;
		mCourseId = courseId;
		mComment = null;
		
		setUrl(String.format(COMMENT_LOADER_COUNT_FORMAT,
				BACKEND_SERVICE_HOST, courseId));
		
		executeGet();
	}

	public void requestUserComments(final String courseId, final int page) {
		mCommentLoaderRequestType = COMMENT_LOADER_REQUEST_TYPE_USER_LIST;
		mCourseId = courseId;
		mComments = null;

		// mUserId must be set first; String.format writes a null value as the text "null" in the
		// path.
		setUrl(String.format(COMMENT_LOADER_USER_LIST_FORMAT,
				BACKEND_SERVICE_HOST, courseId, mUserId, page));

		executeGet();
	}

	public void requestCreateComment(final String courseId,
			final String comment) {
		mCommentLoaderRequestType = COMMENT_LOADER_REQUEST_TYPE_CREATE;
		mCourseId = courseId;

		setUrl(String.format(COMMENT_LOADER_CREATE_FORMAT, BACKEND_SERVICE_HOST,
				mCourseId, mUserId));

		// The body is {"username": mUserName, "text": comment}, serialized by writeJSONString into
		// a StringWriter.
		JSONObject commentObj = new JSONObject();
		commentObj.put("username", mUserName);
		commentObj.put("text", comment);
		StringWriter commentObjOut = new StringWriter();
		try {
			commentObj.writeJSONString(commentObjOut);
		} catch (IOException e) {
			e.printStackTrace();
		}
		executePost(commentObjOut.toString());
	}

	public void requestReplyComment(final String courseId,
			final String commentId, final String comment) {
		mCommentLoaderRequestType = COMMENT_LOADER_REQUEST_TYPE_REPLY;
		mCourseId = courseId;
		mCommentId = commentId;

		setUrl(String.format(COMMENT_LOADER_CREATE_FORMAT, BACKEND_SERVICE_HOST,
				mCourseId, mUserId));

		JSONObject commentObj = new JSONObject();
		commentObj.put("username", mUserName);
		commentObj.put("text", comment);
		// parentid links the reply to commentId; apart from this field, the request matches
		// requestCreateComment.
		commentObj.put("parentid", commentId);
		StringWriter commentObjOut = new StringWriter();
		try {
			commentObj.writeJSONString(commentObjOut);
		} catch (IOException e) {
			e.printStackTrace();
		}
		executePost(commentObjOut.toString());
	}

	public void requestDeleteComment(final String commentId) {
		mCommentLoaderRequestType = COMMENT_LOADER_REQUEST_TYPE_DELETE;
		mCommentId = commentId;

		setUrl(String.format(COMMENT_LOADER_DELETE_FORMAT, BACKEND_SERVICE_HOST,
				mCommentId));

		// Sent as an HTTP DELETE; mCommentId is kept so that success can report which comment was
		// removed.
		executeDelete();
	}
	
	@Override
	public boolean handleResponse(String repsonse) {
		// Without a callback the reply is not parsed at all.
		if (mCommentLoaderCallback == null) {
			return true;
		}

		if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_LIST) {
			try {
				// A null or empty reply returns true without setting mComments, so handleSucceed
				// then reports a failure for the list kinds.
				if (repsonse != null && !repsonse.equals("")) {
					JSONObject commentsJsonObject = (JSONObject) JSONValue
							.parseWithException(repsonse);
					// The list reply is an object with total and comments; for example,
					// {"total":25,"comments":[...]} gives mCount 25 and the parsed list. A missing
					// comments array leaves mComments null.
					mCount = Integer.valueOf(commentsJsonObject.get("total").toString());
					
					JSONArray commentsJsonArray = (JSONArray) commentsJsonObject.get("comments");
					
					if (commentsJsonArray != null) {
						mComments = parseCommentsData(commentsJsonArray);
					}
				}

				return true;
			} catch (ParseException e) {
				return false;
			}
		} else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_REPLY_LIST) {
			try {
				if (repsonse != null && !repsonse.equals("")) {
					// Reply and user lists arrive as bare arrays, not wrapped in an object with a
					// total.
					JSONArray commentsJsonArray = (JSONArray) JSONValue
							.parseWithException(repsonse);
					mComments = parseCommentsData(commentsJsonArray);
				}

				return true;
			} catch (ParseException e) {
				return false;
			}
		} else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_USER_LIST) {
			try {
				if (repsonse != null && !repsonse.equals("")) {
					JSONArray commentsJsonArray = (JSONArray) JSONValue
							.parseWithException(repsonse);
					mComments = parseCommentsData(commentsJsonArray);
				}

				return true;
			} catch (ParseException e) {
				return false;
			}
		} else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_CREATE) {
			try {
				if (repsonse != null && !repsonse.equals("")) {
					JSONObject commentJson = (JSONObject) JSONValue
							.parseWithException(repsonse);
					// The comment echoed back by the server becomes mComment; an empty reply
					// leaves it null, which leads to the create-fail callback.
					mComment = parseCommentData(commentJson);
				}

				return true;
			} catch (ParseException e) {
				return false;
			}
		} else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_REPLY) {
			try {
				if (repsonse != null && !repsonse.equals("")) {
					JSONObject commentJson = (JSONObject) JSONValue
							.parseWithException(repsonse);
					mComment = parseCommentData(commentJson);
				}

				return true;
			} catch (ParseException e) {
				return false;
			}
		} else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_DELETE) {
			// The delete reply body is not read; any reply counts as success.
			return true;
		} else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_LIST_COUNT) {
			try {
				if (repsonse != null && !repsonse.equals("")) {
					JSONObject commentJson = (JSONObject) JSONValue
							.parseWithException(repsonse);
					// For example, {"count":7} sets mCount to 7; an empty reply leaves mCount as
					// it was before this request.
					mCount = Integer.valueOf(commentJson.get("count").toString());
				}

				return true;
			} catch (ParseException e) {
				return false;
			}
		}
		// A request kind not matched above is accepted without parsing.
		return true;
	}

	@Override
	public void handleSucceed() {
		if (mCommentLoaderCallback == null) {
			return;
		}

		// A null list is reported through the fail callback with a null message; the kind's fields
		// are cleared after either callback.
		if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_LIST) {
			if (mComments != null) {
				mCommentLoaderCallback.onCommentsRequestFinish(mComments, mCount);
			} else {
				mCommentLoaderCallback.onCommentsRequestFail(null);
			}

			mCourseId = null;
			mComments = null;
		} else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_REPLY_LIST) {
			if (mComments != null) {
				mCommentLoaderCallback.onCommentsReplyRequestFinish(mComments);
			} else {
				mCommentLoaderCallback.onCommentsReplyRequestFail(null);
			}

			mCommentId = null;
			mComments = null;
		} else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_USER_LIST) {
			if (mComments != null) {
				mCommentLoaderCallback.onCommentsUserRequestFinish(mComments);
			} else {
				mCommentLoaderCallback.onCommentsUserRequestFail(null);
			}

			mCourseId = null;
			mComments = null;
		} else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_CREATE) {
			if (mComment != null) {
				mCommentLoaderCallback.onCommentCreateRequestFinish(mComment);
			} else {
				mCommentLoaderCallback.onCommentCreateRequestFail(null);
			}

			mCourseId = null;
			mComment = null;
		} else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_REPLY) {
			if (mComment != null) {
				mCommentLoaderCallback.onCommentReplyRequestFinish(mComment);
			} else {
				mCommentLoaderCallback.onCommentReplyRequestFail(null);
			}

			mCourseId = null;
			mCommentId = null;
			mComment = null;
		} else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_DELETE) {
			// mCommentId comes from requestDeleteComment, so the callback receives the requested
			// id, not anything from the server.
			if (mCommentId != null) {
				mCommentLoaderCallback.onCommentDeleteRequestFinish(mCommentId);
			} else {
				mCommentLoaderCallback.onCommentDeleteRequestFail(null);
			}

			mCommentId = null;
		} else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_LIST_COUNT) {
			// The count is reported even when the reply was empty, and then mCount is reset to 0.
			mCommentLoaderCallback.onCommentsCountRequestFinish(mCount);
			
			mCourseId = null;
			mCount = 0;
		}
	}

	@Override
	public void handleCancel() {

	}

	@Override
	public void handleFail() {
		// Every failure callback receives null as its message. Each branch clears the same fields
		// that the matching success branch clears.
		if (mCommentLoaderCallback == null) {
			return;
		}

		if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_LIST) {
			mCommentLoaderCallback.onCommentsRequestFail(null);

			mCourseId = null;
			mComments = null;
		} else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_REPLY_LIST) {
			mCommentLoaderCallback.onCommentsReplyRequestFail(null);

			mCommentId = null;
			mComments = null;
		} else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_USER_LIST) {
			mCommentLoaderCallback.onCommentsUserRequestFail(null);

			mCourseId = null;
			mComments = null;
		} else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_CREATE) {
			mCommentLoaderCallback.onCommentCreateRequestFail(null);

			mCourseId = null;
			mComment = null;
		} else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_REPLY) {
			mCommentLoaderCallback.onCommentReplyRequestFail(null);

			mCourseId = null;
			mComment = null;
			mCommentId = null;
		} else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_DELETE) {
			mCommentLoaderCallback.onCommentDeleteRequestFail(null);

			mCommentId = null;
		} else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_LIST_COUNT) {
			mCommentLoaderCallback.onCommentsCountRequestFail(null);
			
			mCourseId = null;
			mCount = 0;
		}
	}

	@Override
	public void handleDestroy() {

	}

	/**
	 * Keeps the server's order; every array element must be a JSON object.
	 */
	private ArrayList<Comment> parseCommentsData(final JSONArray commentsData) {
		ArrayList<Comment> comments = new ArrayList<Comment>();

		for (int commentIndex = 0; commentIndex < commentsData.size(); commentIndex++) {
			JSONObject commentData = (JSONObject) commentsData
					.get(commentIndex);

			Comment comment = parseCommentData(commentData);

			comments.add(comment);
		}

		return comments;
	}

	private Comment parseCommentData(final JSONObject commentData) {
		// id is read through toString, so numeric and string ids both become text.
		String id = commentData.get("id").toString();
		String content = (String) commentData.get("text");
		try {
			// getBytes uses the platform default charset and the bytes are decoded as UTF-8; where
			// the default is UTF-8, as on Android, the text comes out unchanged.
			content = new String(content.getBytes(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String userName = (String) commentData.get("username");
		String userId = (String) commentData.get("userid");
		String dateString = (String) commentData.get("date");
		int replyCount = 0;
		// sub_num is optional; without it the reply count stays 0.
		if (commentData.containsKey("sub_num")) {
			replyCount = Integer.valueOf(commentData.get("sub_num")
					.toString());
		}

		Comment comment = new Comment();
		comment.setId(id);
		comment.setContent(content);
		// The course id comes from the mCourseId field, not from the JSON.
		comment.setCourseId(mCourseId);
		comment.setReplyCount(replyCount);
		comment.setUserId(userId);
		comment.setUserName(userName);
		// Dates must match "yyyy-MM-dd HH:mm:ss"; a string that does not parse leaves the date
		// null, and the comment is still returned.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = dateFormat.parse(dateString);
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}
		comment.setDate(date);

		return comment;
	}

	/**
	 * This class calls every Fail method with null. The count passed to onCommentsRequestFinish is
	 * the server total, not the size of the list.
	 */
	public interface CommentLoaderCallback {
		public void onCommentsRequestFinish(final ArrayList<Comment> comments, int count);

		public void onCommentsRequestFail(final String errorMsg);

		public void onCommentsReplyRequestFinish(final ArrayList<Comment> comments);

		public void onCommentsReplyRequestFail(final String errorMsg);

		public void onCommentsUserRequestFinish(final ArrayList<Comment> comments);

		public void onCommentsUserRequestFail(final String errorMsg);

		public void onCommentCreateRequestFinish(final Comment comment);

		public void onCommentCreateRequestFail(final String errorMsg);

		public void onCommentReplyRequestFinish(final Comment comment);

		public void onCommentReplyRequestFail(final String errorMsg);

		public void onCommentDeleteRequestFinish(final String commentId);

		public void onCommentDeleteRequestFail(final String errorMsg);

		public void onCommentsCountRequestFinish(final int count);
		
		public void onCommentsCountRequestFail(final String errorMsg);
	}

}
