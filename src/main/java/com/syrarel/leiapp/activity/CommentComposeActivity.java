/*
 * Lets the user write a new comment on a course, or a reply to an existing comment when the
 * launching Intent carries a Comment. onCreate reads the course position and the optional Comment
 * from the Intent, loads the course from the course manager, and sets the page title to match the
 * mode. Tapping send trims the text, shows the progress overlay and sends a create or reply
 * request through the comment manager; the reply path also starts the logging service. Both
 * requests report to mCommentManagerCallback, which on success returns the new Comment as
 * RESULT_OK and closes the screen, or on failure shows a toast and hides the overlay.
 */
package com.syrarel.leiapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.Comment;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.CommentManager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.service.LogService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

// 课程评论创建/回复页
public class CommentComposeActivity extends BaseActivity {
	private TextView mHeadTextView;
	private TextView mTitleTextView;
	private EditText  mCommentComposeEditText;
	private TextView mCommentSendTextView;
		
	private RelativeLayout mMainProgressBarLayout;
	private ProgressBar mMainProgressBar;
	
	private StoreCourse mStoreCourse;
	/**
	 * Null means create mode and non-null means reply mode; the same test picks both the title
	 * text in onCreate and the request sent in the send handler.
	 */
	private Comment mComment;
	/**
	 * Filled from the Intent with -1 as the default and passed straight to getMyStoreCourse, so
	 * the caller must supply a valid position.
	 */
	private int mStoreCoursePosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before any content is set, so it comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commentcomposeactivity);
		
		/********** 获取布局中的各个控件  **********/
		mHeadTextView = (TextView) findViewById(R.id.course_head_textview);
		mTitleTextView = (TextView) findViewById(R.id.course_title_textview);
		mCommentComposeEditText = (EditText) findViewById(R.id.comment_compose_edittext);
		// Caps the comment at 500 characters. Once the text passes 500, it is replaced with its
		// first 500 characters. setText fires this watcher again once, which then finds exactly
		// 500 characters and leaves them.
		mCommentComposeEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 超过500字时截取前500个字符
				if(s.toString().length()>500){
					mCommentComposeEditText.setText(s.toString().substring(0, 500));
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		mMainProgressBarLayout = (RelativeLayout) findViewById(R.id.main_progress_bar_layout);
		mMainProgressBar = (ProgressBar) findViewById(R.id.main_progress_bar);
		
		mCommentSendTextView = (TextView) findViewById(R.id.comment_send_textview);
		
		
		/********** 绑定点击事件  **********/
		mCommentSendTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 获取输入的评论
				String comment = mCommentComposeEditText.getText().toString();
				// The trimmed text is what gets sent, so whitespace-only input has length 0 and
				// the tap does nothing, with no message to the user.
				comment = comment.trim();
				if(comment.length() > 0) {
					// The overlay shown here is hidden again by the callback's create or reply
					// finish and fail methods.
					showProgressView();
					
					//　课程评论创建
					if(mComment == null) {
						// New comments are keyed by the id of the course object inside
						// mStoreCourse.
						ManagerFactory.managerFactory().commentManager().requestCreateComment(mStoreCourse.getCourse().getId(), comment, mCommentManagerCallback);
					}
					// 课程评论回复
					else {
						/********** 埋点统计代码：评论行为　 **********/
						HashMap<String,Object> map=new HashMap<String,Object>();
						// Only the reply path builds this log record. The map goes into the Intent
						// as a Serializable extra under "map", and the same code 17 is used both
						// as operationType and as the Intent action.
						String addCourseTitle = mStoreCourse.getTitle();
						map.put("operationType", 17);
						map.put("operationContent", "发布课程评论");
						map.put("title", addCourseTitle);
						map.put("courseID", mStoreCourse.getId());
						map.put("operationDate", Calendar.getInstance().getTime());
						map.put("comment", comment);	// 评论的内容
						Intent intent=new Intent(getBaseContext(),LogService.class);
						intent.setAction("17");
						intent.putExtra("map", map);
						startService(intent);
						
						// A reply carries both the course id and the id of the comment being
						// answered, together with the trimmed text.
						ManagerFactory.managerFactory().commentManager().requestReplyComment(mStoreCourse.getCourse().getId(), mComment.getId(), comment, mCommentManagerCallback);
					}
					
				}
			}
		});
		
		Intent intent = getIntent();					
		mStoreCoursePosition = intent.getIntExtra("GenericActivityCoursePositionInt", -1);		// 获取课程在课程列表中的索引
		mComment = intent.getParcelableExtra("CommentComposeActivityCommentObject");
		// The course comes from the shared course list by index, so the title and both request
		// paths rely on this lookup succeeding.
		mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(mStoreCoursePosition);	// 获取课程 
		mHeadTextView.setText(mStoreCourse.getCourse().getTitle()); // 设置课程头部 

		// 用于课程评论创建的Activity
		if(mComment == null) {	
			mTitleTextView.setText(R.string.comment_compose_create_activity_title);
		}
		// 用于课程评论回复的Activity
		else {
			mTitleTextView.setText(R.string.comment_compose_reply_activity_title);
		}
		
		
		// 模拟点击输入框
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// After 200 ms, a synthetic down and up touch at (0,0) is sent to the input box,
				// as if the user had tapped it, so the box takes focus without a real tap.
				mCommentComposeEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
				mCommentComposeEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
			}
		}, 200);
		
		

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
	}
	
	/**************** 私有函数  ****************/
	// 显示进度条
	private void showProgressView() { 
		// 清楚当前的动画
		mMainProgressBarLayout.clearAnimation();
		// Fades in only from INVISIBLE. Visibility becomes VISIBLE when the fade-in starts, so a
		// second call during or after a fade-in skips this block.
		if(mMainProgressBarLayout.getVisibility() == View.INVISIBLE) {
			Animation alphaAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			alphaAnim.setAnimationListener(new ProgressViewAnimationListener(true));
			mMainProgressBarLayout.startAnimation(alphaAnim);
		}
	}
	
	// 隐藏进度条
	private void hideProgressView() {
		// 清楚当前的动画
		mMainProgressBarLayout.clearAnimation();
		// Fades out only from VISIBLE. The listener sets INVISIBLE when the fade-out ends, so the
		// overlay stays visible while it fades.
		if(mMainProgressBarLayout.getVisibility() == View.VISIBLE) {
			Animation alphaAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			alphaAnim.setAnimationListener(new ProgressViewAnimationListener(false));
			mMainProgressBarLayout.startAnimation(alphaAnim);
		}
	}
	
	
	/**************** 私有监听器  ****************/
	// 进度条动画监听类
	private class ProgressViewAnimationListener implements Animation.AnimationListener {
		/**
		 * True for a fade-in, which sets visibility when it starts. False for a fade-out, which
		 * clears visibility when it ends.
		 */
		boolean mIsShow;
		
		ProgressViewAnimationListener(boolean isShow) {
			mIsShow = isShow;
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			if(mIsShow == false) {
				mMainProgressBar.setVisibility(View.INVISIBLE);
				mMainProgressBarLayout.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			if(mIsShow) {
				mMainProgressBar.setVisibility(View.VISIBLE);
				mMainProgressBarLayout.setVisibility(View.VISIBLE);
			}
		}		
	}	
	
	/****************  回调函数  ****************/
	// 评论管理结果回调函数
	private CommentManager.CommentManagerCallback mCommentManagerCallback = new CommentManager.CommentManagerCallback() {
		@Override
		public void onCommentsCountRequestFinish(int totalCommentsCount) {
		}
		
		@Override
		public void onCommentsCountRequestFail(String errorString) {
		}
		
		@Override
		public void onCommentsRequestFinish(
				ArrayList<Comment> comments, int totalCommentsCount) {
		}
		
		@Override
		public void onCommentsRequestFail(String errorString) {
		}
		
		@Override
		public void onCommentCreateRequestFinish(Comment comment) {
			Intent intent = new Intent();
			// The result uses the same extra key the screen reads its incoming Comment from, so
			// the caller reads the returned comment with one key in both modes.
			intent.putExtra("CommentComposeActivityCommentObject", comment);
			setResult(RESULT_OK, intent);
			hideProgressView();
			finish();
		}
		
		@Override
		public void onCommentCreateRequestFail(String errorString) {
			// Every failure shows the same connection message whatever errorString says. The
			// screen stays open with the text still in the box, so the user can tap send again.
			Toast.makeText(CommentComposeActivity.this, R.string.not_connect_to_server, Toast.LENGTH_SHORT).show();
			hideProgressView();
		}
		
		@Override
		public void onCommentDeleteRequestFinish(String commentId) {
		}
		
		@Override
		public void onCommentDeleteRequestFail(String errorString) {
		}

		@Override
		public void onCommentsReplyRequestFinish(ArrayList<Comment> comments) {
		}

		@Override
		public void onCommentsReplyRequestFail(String errorString) {
		}

		@Override
		public void onCommentReplyRequestFinish(Comment comment) {
			Intent intent = new Intent();
			intent.putExtra("CommentComposeActivityCommentObject", comment);
			setResult(RESULT_OK, intent);
			hideProgressView();
			finish();
		}

		@Override
		public void onCommentReplyRequestFail(String errorString) {
			Toast.makeText(CommentComposeActivity.this, R.string.not_connect_to_server, Toast.LENGTH_SHORT).show();
			hideProgressView();
		}

		@Override
		public void onCommentsUserRequestFinish(ArrayList<Comment> comments) {
		}

		@Override
		public void onCommentsUserRequestFail(String errorString) {
		}

	};
	
}
