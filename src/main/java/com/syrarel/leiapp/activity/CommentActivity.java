/*
 * Shows a course's comments page by page, either all of them or only the user's, and opens the
 * compose screen to write or reply. Every load goes through requestComments, which records the
 * page asked for and marks loading. The comment manager's callback hands the page to showComments,
 * which commits that page number, replaces or extends mComments and decides whether more pages
 * exist. Scrolling to the end asks for the next page only while more exist and nothing is loading.
 * Switching the filter, the refresh button and a returned compose result all reload from page 0.
 */
package com.syrarel.leiapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.Comment;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.CommentManager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.view.GenericHeaderView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

// 课程评论列表页：全部评论或我的评论，分页加载，发表和回复通过CommentComposeActivity
public class CommentActivity extends BaseActivity {
	/**
	 * Request code matched in onActivityResult; only results carrying it cause a reload.
	 */
	private static final int COMMENT_ACTIVITY_COMPOSE_REQUEST = 0;

	private GenericHeaderView mHeaderView;
	private ListView mCommentListView;
	private CommentListViewAdapter mCommentListViewAdapter;

	/**
	 * Index of the course in the course manager's list, read from the intent (-1 when absent) and
	 * passed unchanged to the compose screen.
	 */
	private int mStoreCoursePosition;
	private StoreCourse mStoreCourse;
	/**
	 * Backing list for the adapter; only showComments changes its contents.
	 */
	private ArrayList<Comment> mComments = new ArrayList<Comment>();
	// Pages count from 0. Another page is asked for when the list is scrolled to its end.
	private int mCommentPage;
	/**
	 * Page of the request in flight. It becomes mCommentPage only when that page arrives, so a
	 * failed request leaves the page count where it was.
	 */
	private int mRequestedPage;
	/**
	 * Total from the all-comments callback; the user's-comments callback carries no count, so in
	 * that mode the last value stays.
	 */
	private int mCommentTotal;
	private boolean mHasMoreComments;
	/**
	 * Set while a request is out, so onScroll, which fires many times, does not ask for the same
	 * page again.
	 */
	private boolean mCommentLoading;
	// false lists every comment of the course, true only the user's own.
	private boolean mMyComments;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commentactivity);

		mStoreCoursePosition = getIntent().getIntExtra("GenericActivityCoursePositionInt", -1);
		mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(mStoreCoursePosition);

		mHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		mHeaderView.showBackButton();

		mCommentListView = (ListView) findViewById(R.id.comment_listview);
		mCommentListViewAdapter = new CommentListViewAdapter();
		mCommentListView.setAdapter(mCommentListViewAdapter);
		// 点击评论进行回复
		mCommentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startCompose(mComments.get(position));
			}
		});
		mCommentListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// With 20 rows loaded and rows 12 to 19 visible, 12 + 8 >= 20 holds, so page
				// mCommentPage + 1 is asked for if more exist and none is loading. The
				// totalItemCount check keeps an empty list from triggering a request.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && mHasMoreComments && !mCommentLoading) {
					requestComments(mCommentPage + 1);
				}
			}
		});

		findViewById(R.id.comment_compose_view).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startCompose(null);
			}
		});
		findViewById(R.id.comment_my_compose_view).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flipping the filter restarts at page 0; showComments clears the old list only
				// when that page arrives.
				mMyComments = !mMyComments;
				findViewById(R.id.comment_my_compose_imageview).setSelected(mMyComments);
				requestComments(0);
			}
		});
		findViewById(R.id.comment_update_imageview).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestComments(0);
			}
		});

		requestComments(0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A new comment or reply was sent: the list is loaded again from the first page.
		if (requestCode == COMMENT_ACTIVITY_COMPOSE_REQUEST && resultCode == Activity.RESULT_OK) {
			requestComments(0);
		}
	}

	// comment为null时发表评论，否则回复该评论
	private void startCompose(Comment comment) {
		// The course position is passed on so the compose screen resolves the same course.
		Intent intent = new Intent(this, CommentComposeActivity.class);
		intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
		if (comment != null) {
			intent.putExtra("CommentComposeActivityCommentObject", comment);
		}
		startActivityForResult(intent, COMMENT_ACTIVITY_COMPOSE_REQUEST);
	}

	private void requestComments(int page) {
		mRequestedPage = page;
		mCommentLoading = true;
		// The title is updated here as well as on arrival, so it changes as soon as the filter is
		// switched.
		updateTitle();
		String courseId = mStoreCourse.getCourse().getId();
		if (mMyComments) {
			ManagerFactory.managerFactory().commentManager().requestUserComments(courseId, page, mCommentManagerCallback);
		} else {
			ManagerFactory.managerFactory().commentManager().requestComments(courseId, page, mCommentManagerCallback);
		}
	}

	private void updateTitle() {
		if (mMyComments) {
			mHeaderView.setTitle(R.string.comment_activity_title_my);
		} else {
			mHeaderView.setTitle(String.format(getResources().getString(R.string.comment_activity_title_with_count), mCommentTotal));
		}
	}

	// The first page replaces the list, later pages are appended. An empty page ends the paging.
	private void showComments(ArrayList<Comment> comments) {
		mCommentLoading = false;
		mCommentPage = mRequestedPage;
		if (mCommentPage == 0) {
			mComments.clear();
		}
		mComments.addAll(comments);
		// For all comments, paging stops once the list reaches the server's total, e.g. 45 loaded
		// of 45. For the user's own comments no total is known, so only an empty page stops it.
		mHasMoreComments = comments.size() > 0 && (mMyComments || mComments.size() < mCommentTotal);
		mCommentListViewAdapter.notifyDataSetChanged();
		updateTitle();
	}

	private void showFailure() {
		// Clearing the flag lets the next scroll to the end ask again for the same page, because
		// mCommentPage + 1 is still the page that failed. No toast is shown once the activity is
		// finishing.
		mCommentLoading = false;
		if (!isFinishing()) {
			Toast.makeText(getApplicationContext(), R.string.not_connect_to_server, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Only the all-comments and user's-comments results are used on this screen; the other
	 * callbacks do nothing.
	 */
	private CommentManager.CommentManagerCallback mCommentManagerCallback = new CommentManager.CommentManagerCallback() {

		@Override
		public void onCommentsCountRequestFinish(int count) {
		}

		@Override
		public void onCommentsCountRequestFail(String msg) {
		}

		@Override
		public void onCommentsRequestFinish(ArrayList<Comment> comments, int count) {
			// Stored before showComments, which uses it both for the more-pages test and for the
			// title.
			mCommentTotal = count;
			showComments(comments);
		}

		@Override
		public void onCommentsRequestFail(String msg) {
			showFailure();
		}

		@Override
		public void onCommentCreateRequestFinish(Comment comment) {
		}

		@Override
		public void onCommentCreateRequestFail(String msg) {
		}

		@Override
		public void onCommentDeleteRequestFinish(String commentId) {
		}

		@Override
		public void onCommentDeleteRequestFail(String msg) {
		}

		@Override
		public void onCommentsReplyRequestFinish(ArrayList<Comment> comments) {
		}

		@Override
		public void onCommentsReplyRequestFail(String msg) {
		}

		@Override
		public void onCommentReplyRequestFinish(Comment comment) {
		}

		@Override
		public void onCommentReplyRequestFail(String msg) {
		}

		@Override
		public void onCommentsUserRequestFinish(ArrayList<Comment> comments) {
			showComments(comments);
		}

		@Override
		public void onCommentsUserRequestFail(String msg) {
			showFailure();
		}
	};

	private class CommentListViewAdapter extends BaseAdapter {
		/**
		 * Formats in the device's default locale and time zone.
		 */
		private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		@Override
		public int getCount() {
			return mComments.size();
		}

		@Override
		public Object getItem(int position) {
			return mComments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, so every field is set on each call; the date is set to an empty
			// string when absent, so a recycled row keeps nothing of its earlier comment.
			if (convertView == null) {
				convertView = View.inflate(CommentActivity.this, R.layout.commentactivity_commentlistview_item, null);
			}
			Comment comment = mComments.get(position);
			((TextView) convertView.findViewById(R.id.listview_user_textview)).setText(comment.getUserName());
			((TextView) convertView.findViewById(R.id.listview_date_textview)).setText(comment.getDate() != null ? mDateFormat.format(comment.getDate()) : "");
			((TextView) convertView.findViewById(R.id.listview_detail_textview)).setText(comment.getContent());
			((TextView) convertView.findViewById(R.id.listview_reply_textview)).setText(String.format(getResources().getString(R.string.comment_activity_reply_count), comment.getReplyCount()));
			return convertView;
		}
	}
}
