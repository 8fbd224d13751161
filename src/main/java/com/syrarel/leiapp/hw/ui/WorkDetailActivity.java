/*
 * Displays one homework, resource or exam entry on a header plus a vertical list of history rows,
 * and offers submit, withdraw or rewrite actions that depend on the entry's state. onCreate reads
 * the entry, and init() builds the whole screen from it. init() can run again after a withdrawal
 * or a result code 20, so it first clears every row after the fixed header child. For homework,
 * createView builds each row, and the mIsShowPlay flag limits the playable submission block to one
 * per build. The player field is shared by every click handler, and the back paths and action
 * buttons stop it when it is set.
 */
package com.syrarel.leiapp.hw.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.activity.MainActivity;
import com.syrarel.leiapp.activity.RecordVideoActivity;
import com.syrarel.leiapp.activity.VideoPlayActivity;
import com.syrarel.leiapp.hw.model.Detail;
import com.syrarel.leiapp.hw.model.ExamDetail;
import com.syrarel.leiapp.hw.model.ResourceDetail;
import com.syrarel.leiapp.hw.model.WorkDetail;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.DateUtil;
import com.syrarel.leiapp.util.FileUtil;
import com.syrarel.leiapp.util.HtmlHelper;
import com.syrarel.leiapp.util.LogUtil;
import com.syrarel.leiapp.util.MediaPlayerUtil;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.util.TimeUtil;
import com.syrarel.leiapp.util.URLConnectionUtil;
import com.syrarel.leiapp.util.ViewUtil;
import com.syrarel.leiapp.util.WebURLConstans;
import com.syrarel.leiapp.view.GenericHeaderView;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one Detail entry, passed whole as the Serializable "detail" extra. Type 1 is a
 * WorkDetail, type 2 a ResourceDetail and type 3 an ExamDetail. It lists its history rows below
 * the fixed first child of mWorkItemLayout.
 */
public class WorkDetailActivity extends BaseActivity{

	/**
	 * Entry being shown. A withdrawal edits it in place, and the submit screens receive this same
	 * object as their "detail" extra.
	 */
	private Detail mDetail;
	private GenericHeaderView mGenericHeader;
	private ImageView mTypeImageView;
	private LinearLayout mWorkItemLayout;
	/**
	 * Path of the submission whose play block was built last. The upload-type click handler reads
	 * it when launching the video player.
	 */
	private String mVideoPath;
	/**
	 * Created for an audio resource or for a submission's play block. A later build replaces the
	 * earlier instance, and the back and submit paths stop it only when it is non-null.
	 */
	private MediaPlayerUtil player;
	/**
	 * When true, a submission row (createView type 1) gets no RelativeLayout body, so it shows
	 * only its label and time.
	 */
	private boolean isDetail = false;
	/**
	 * Overwritten in onCreate from the "fromMain" extra, which defaults to false. It picks between
	 * returning result 20 and reopening MainActivity on back.
	 */
	private boolean fromMain = true;
	//已显示过提交作业的播放项时为true
	private boolean mIsShowPlay = false;
	/**
	 * View id given to each row's label TextView in createView. It starts at 1 and goes up by one
	 * for every row that reaches the end of createView.
	 */
	private int id = 1;
    /**
     * Closes early when the "detail" extra is missing. Otherwise it hands over to init(), which
     * builds everything else.
     */
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.work_detail_layout);
    	fromMain = getIntent().getBooleanExtra("fromMain",false);
    	// The entry comes as hw/ui/ClassDynamicView and SubmitWorkActivity send it. Without it the
    	// screen closes before any view is touched.
    	mDetail = (Detail) getIntent().getSerializableExtra("detail");
    	if(mDetail == null){
    		finish();
    		return;
    	}
    	init();
    }
    
    /**
     * Builds the header, the type label and every history row from mDetail, then sets the header's
     * right button and the one-time tip. It is run again after a withdrawal and on result 20, so
     * each step either replaces earlier state or clears it first.
     */
    private void init(){
    	mGenericHeader = (GenericHeaderView)findViewById(R.id.genericHeaderView1);
    	mGenericHeader.setTitle(mDetail.getTitle());
    	// Stops any playback, then either returns result 20 to the caller or reopens MainActivity
    	// as a task root. onKeyDown follows the same path for the hardware back key.
    	mGenericHeader.setBackButtonListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(player!=null)
					player.stopPlay(); 
				//由消息进入，到此页面，再返回则返回到首页
				if(fromMain){
					// 20 is the same result code that this class's onActivityResult treats as a
					// request to rebuild.
					Intent data = new Intent();
	        		setResult(20, data);
	        		finish();
				}else{
					// NEW_TASK with RESET_TASK_IF_NEEDED brings MainActivity up at the front when
					// this screen was not opened from it.
					Intent intent = new Intent(WorkDetailActivity.this,MainActivity.class);
    				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
    				   | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    				startActivity(intent);
    				finish();
				}
        		
			}
		});
    	mTypeImageView = (ImageView)findViewById(R.id.imageView1);
    	mWorkItemLayout = (LinearLayout)findViewById(R.id.work_item_root_layout);
    	TextView typeTextView = (TextView) mWorkItemLayout.findViewById(R.id.type_textView1);
    	TextView titleTextView = (TextView) mWorkItemLayout.findViewById(R.id.title_textView2);
    	int type = mDetail.getDetailType();
    	// Sends a Umeng analytics event carrying the user id, the user name and the entry title
    	// each time the screen is built.
    	Map<String, String> event = new HashMap<String, String>();
		event.put("userId", "" + ManagerFactory.managerFactory().accountManager().getUserId());
		event.put("userName", ManagerFactory.managerFactory().accountManager().getUserName());
		event.put("detailTitle", mDetail.getTitle());
		MobclickAgent.onEvent(this, "LOOK_DETAIL", event);
    	// The homework label and title come from the WorkDetail. The icon is picked by exact match
    	// on the work-type string, and a type matching none of the three keeps the layout's own
    	// icon.
    	if(type == 1){
    		typeTextView.setText(((WorkDetail)mDetail).getWorkType());
    		titleTextView.setText(((WorkDetail)mDetail).getWorkTitle());
    		if(((WorkDetail)mDetail).getWorkType().equals("写作作业：")){
         		mTypeImageView.setBackgroundResource(R.drawable.class_writing);
         	}else if(((WorkDetail)mDetail).getWorkType().equals("口语作业：")){
         		mTypeImageView.setBackgroundResource(R.drawable.class_language);
         	}else if (((WorkDetail)mDetail).getWorkType().equals("上传作业：")){
         		mTypeImageView.setBackgroundResource(R.drawable.class_upload);
         	}
    	}else if(type == 2){
    		mTypeImageView.setBackgroundResource(R.drawable.class_pictureresources);
    		// Records a resource view through LogUtil with the current time and the resource id.
    		// The operation code and the keys are passed to it as they stand.
    		Map<String,Object> data = new HashMap<String, Object>();
    		String title = ((ResourceDetail)mDetail).getResourceTitle();
    		data.put("operationType", 28);
    		data.put("operationContent", "查看资源");
    		data.put("title",title);
    		data.put("operationDate", Calendar.getInstance().getTime());
    		data.put("id", ((ResourceDetail)mDetail).getId());
    		LogUtil.writeLog(data);
         	typeTextView.setText("资源：");
         	titleTextView.setText(title);
    	}else if(type == 3){
    		mTypeImageView.setBackgroundResource(R.drawable.class_exam);
    		typeTextView.setText("考试：");
    		titleTextView.setText(((ExamDetail)mDetail).getExamTitle());
    	}
    	
    	// Keeps child 0, the fixed item header, and deletes from index 1 until one child is left.
    	// For example, with 5 children it removes index 1 four times. Without this, each init()
    	// call would stack a second copy of the rows.
    	int i=mWorkItemLayout.getChildCount();
    	while(i>1){
    		mWorkItemLayout.removeViewAt(1);
    		i --;
    	}
    	// dividerParams is shared by every divider in this build: 2 px tall with a 15 px top
    	// margin, in raw pixels and not dip.
    	ImageView reviewDivider = new ImageView(this); 
		LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 2); 
		dividerParams.topMargin = 15;
		// Homework rows go top to bottom: the review, then the submissions in list order, then the
		// published assignment. The list therefore reads from newest to oldest.
		if(type == 1){
			if(((WorkDetail)mDetail).getReadedWork() != null){
				reviewDivider.setLayoutParams(dividerParams); 
				reviewDivider.setBackgroundColor(getResources().getColor(R.color.fenge_line));
				// Review row (createView type 2), added only when a review exists, followed by its
				// own divider.
				LinearLayout reviewRow = createView(2,null);
				mWorkItemLayout.addView(reviewRow);
				mWorkItemLayout.addView(reviewDivider);
			}
			// One row plus one divider for each submission. A null list adds none.
			List<WorkDetail.SubmitedWork> submitWorks = ((WorkDetail)mDetail).getSubmitWorks();
			if(submitWorks != null){
				for(int j=0;j<submitWorks.size();j++){
					ImageView divider = new ImageView(this); 
					divider.setLayoutParams(dividerParams); 
					divider.setBackgroundColor(getResources().getColor(R.color.fenge_line));
					LinearLayout submissionRow = createView(1,submitWorks.get(j));
					mWorkItemLayout.addView(submissionRow);
					mWorkItemLayout.addView(divider);
				}
			}
			// Published-assignment row (createView type 0), placed last and given no divider.
			if(((WorkDetail)mDetail).getNewWork() != null){
				LinearLayout publishedRow = createView(0,null);
				mWorkItemLayout.addView(publishedRow);
			}
    	}else if(type==2){
    		// A resource gets one inflated item with its date, name, play icon and HTML
    		// description.
    		ResourceDetail rd = (ResourceDetail)mDetail;

			LinearLayout ll = (LinearLayout) ViewUtil.inflate(this, null, R.layout.resource_detail_item);
    		String time = DateUtil.formDate(rd.getPublicDate());
			((TextView)ll.findViewById(R.id.textView2)).setText(time);
			LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			itemParams.topMargin = 15;
			((TextView)ll.findViewById(R.id.resource_name)).setText(rd.getResourceName());
			ImageView playView = (ImageView)ll.findViewById(R.id.imageView1);
			// Picks the item's behaviour from the remote path. A video opens VideoPlayActivity
			// with that path. Audio gets a MediaPlayerUtil that is toggled by clicks on
			// RelativeLayout1. Any other file shows a document icon and has no click action.
			if(FileUtil.isVideoFile(rd.getResourceRemotePath())){
				playView.setBackgroundResource(R.drawable.resources_vedio);
				playView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(WorkDetailActivity.this,VideoPlayActivity.class);
		 				String filePath = rd.getResourceRemotePath();
		 				intent.putExtra("filePath",filePath);
		 				startActivity(intent);
					}
				});
				
			}else if(FileUtil.isAudioFile(rd.getResourceRemotePath())){
				player = new MediaPlayerUtil(rd.getResourceRemotePath(),playView);
				ll.findViewById(R.id.RelativeLayout1).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The same click either starts or stops playback, depending on the
						// player's current state.
						if(!player.ismPlaying()){
							player.play();
						}else{
							player.stopPlay();
						}
					}
				});
			}else{
				playView.setBackgroundResource(R.drawable.resources_word);
			}
			TextView resourceDescTextView = ((TextView)ll.findViewById(R.id.resource_desc_textview));
			String desc = rd.getResourceDesc();
			//当描述非常长时,加入可以滚动的效果
			resourceDescTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
			resourceDescTextView.setText(HtmlHelper.fromHtml(desc));
			
			mWorkItemLayout.addView(ll, itemParams);
    	}else if(type==3){
    		// Exam rows go top to bottom: the review and score if present, then the submission if
    		// present, then the exam's own settings. Each of the first two is followed by a
    		// divider.
    		LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    		itemParams.topMargin = 15;
    		ExamDetail detail = ((ExamDetail)mDetail);
    		if(detail.getExamPiyue()!=null){
    			LinearLayout ll = (LinearLayout)ViewUtil.inflate(this, null, R.layout.detail_exam_item3);
    			((TextView)ll.findViewById(R.id.textView2)).setText(DateUtil.formDate(detail.getExamPiyue().getPiyueDate()));
    			((TextView)ll.findViewById(R.id.textView1)).setText(getResources().getString(R.string.detail_exam_piyue)+"  分数："+String.format("%.1f", detail.getExamPiyue().getScore()));
    			mWorkItemLayout.addView(ll,itemParams);
    			ImageView divider = new ImageView(this); 
    			divider.setLayoutParams(dividerParams); 
    			divider.setBackgroundColor(getResources().getColor(R.color.fenge_line));
    			mWorkItemLayout.addView(divider);
    		}
    		if(detail.getExamSubmit()!=null){
    			LinearLayout ll = (LinearLayout)ViewUtil.inflate(this, null, R.layout.detail_exam_item2);
    			((TextView)ll.findViewById(R.id.textView2)).setText(DateUtil.formDate(detail.getExamSubmit().getSubmitedDate()));
    			((TextView)ll.findViewById(R.id.exam_submit_date)).setText(DateUtil.toDateString1(detail.getExamSubmit().getSubmitedDate()));
    			// The submission's use time is turned into text by TimeUtil and shown in the
    			// exam_valid_date field of the submission layout.
    			String useTimeStr = TimeUtil.longTimeToString(detail.getExamSubmit().getUseTime());
    			((TextView)ll.findViewById(R.id.exam_valid_date)).setText(useTimeStr);
    			mWorkItemLayout.addView(ll,itemParams);
    			ImageView divider = new ImageView(this); 
    			divider.setLayoutParams(dividerParams); 
    			divider.setBackgroundColor(getResources().getColor(R.color.fenge_line));
    			mWorkItemLayout.addView(divider);
    		}
    		
			LinearLayout ll = (LinearLayout)ViewUtil.inflate(this, null, R.layout.detail_exam_item1);
			((TextView)ll.findViewById(R.id.textView2)).setText(DateUtil.formDate(detail.getCreateTime()));
			((TextView)ll.findViewById(R.id.exam_title)).setText(detail.getExamTitle());
			
			// Start and end times are joined into one range string, formatted by
			// DateUtil.toDateString1.
			String validDate = DateUtil.toDateString1(detail.getStartTime()) + " 至"  + DateUtil.toDateString1(detail.getEndTime());
			((TextView)ll.findViewById(R.id.exam_valid_date)).setText(validDate);
			((TextView)ll.findViewById(R.id.exam_time)).setText(detail.getExamTime()+"分钟");
			
			// An isLate value of "0" shows the late allowance as unlimited. Any other value shows
			// lateTime followed by minutes.
			if(detail.getIsLate().equals("0")){//不限制
				((TextView)ll.findViewById(R.id.exam_delay_time)).setText("无限制");
			}else{
				((TextView)ll.findViewById(R.id.exam_delay_time)).setText(detail.getLateTime()+"分钟");
			}
			
			// A limitTimes value of 0 marks both the attempt limit and the yuci field as
			// unlimited. Otherwise each shows its count followed by 次.
			if(detail.getLimitTimes() == 0){//无限制
				((TextView)ll.findViewById(R.id.exam_limit_times)).setText("无限制");
				((TextView)ll.findViewById(R.id.exam_yuci)).setText("无限制");
			}else{
				((TextView)ll.findViewById(R.id.exam_limit_times)).setText(detail.getLimitTimes()+"次");
				((TextView)ll.findViewById(R.id.exam_yuci)).setText(detail.getYuci()+"次");
			}
			
			mWorkItemLayout.addView(ll,itemParams);
    	}
    	
    	
    	// Only the 口语作业： and 上传作业： homework types get a right header button, and the work status
    	// picks it. Statuses 0 and 4 give submit, 1 and 5 give withdraw, and 3 gives rewrite. Any
    	// other status leaves the button as it was.
    	if(type == 1 && (((WorkDetail)mDetail).getWorkType().equals("口语作业：") || ((WorkDetail)mDetail).getWorkType().equals("上传作业："))){
    		int status = ((WorkDetail)mDetail).getWorkStatus();
    		if( status == 0 || 4 == status ){
    			mGenericHeader.setRightButtonText("提交作业");
    			mGenericHeader.setRightButtonListener(new OnClickListener() {

    				@Override
    				public void onClick(View v) {
    					// Playback is stopped before the expiry check, so it stops even when the
    					// homework has expired.
    					if(player!=null)
    						player.stopPlay(); 
    					
    					// Expiry is judged from the published assignment's end date. An expired
    					// homework only shows a toast.
    					if(DateUtil.isExpired(((WorkDetail)mDetail).getNewWork().getEndDate())){
    						Toast.makeText(WorkDetailActivity.this, "作业已过期！",Toast.LENGTH_LONG).show();
    					}else{
    						// Spoken homework opens SubmitWorkActivity and upload homework opens
    						// RecordVideoActivity. Both use request code 100, and onActivityResult
    						// rebuilds this screen when result 20 comes back.
    						if(((WorkDetail)mDetail).getWorkType().equals("口语作业：")){
        						Intent intent = new Intent(WorkDetailActivity.this,SubmitWorkActivity.class);
        						intent.putExtra("detail", mDetail);
        						startActivityForResult(intent,100);
        					}
    						if(((WorkDetail)mDetail).getWorkType().equals("上传作业：")){
        						Intent intent = new Intent(WorkDetailActivity.this,RecordVideoActivity.class);
        						intent.putExtra("detail", mDetail);
        						startActivityForResult(intent,100);
        					}
    					}
    					
    				}
    			});
    			
    		}else if( 1 == status || 5 == status ){
    			mGenericHeader.setRightButtonText("撤回作业");
    			mGenericHeader.setRightButtonListener(new OnClickListener() {

    				@Override
    				public void onClick(View v) {
    					// Network presence is checked before the confirm dialog is shown. With no
    					// network, only a toast appears.
    					if(isNetAvailable()){
    						AlertDialog.Builder mBuilder = new AlertDialog.Builder(WorkDetailActivity.this);
    				    	mBuilder.setMessage("您确定要撤回吗？");
    				    	mBuilder.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
    							
    							@Override
    							public void onClick(DialogInterface dialog, int which) {
    								// The withdraw URL is filled with the work id and the user id.
    								// Only a response body that equals "true" counts as success.
    								String requestUrl = String.format(WebURLConstans.HomeWorkConstsKey.HOMEWORK_BACK, ((WorkDetail)mDetail).getId(),ManagerFactory.managerFactory().accountManager().getUserId());
    								String str = URLConnectionUtil.doGet(requestUrl); 
    								if(str!= null && str.equals("true")){
    									// On success, a withdrawn row (status 4) is built by
    									// copying the newest submission's file fields with the
    									// current time, and is inserted at index 0 so it lists
    									// first. This relies on the submission list having at
    									// least one entry.
    									WorkDetail.SubmitedWork sw = ((WorkDetail)mDetail).getSubmitWorks().get(0);
    									WorkDetail.SubmitedWork submitWork = ((WorkDetail)mDetail).new SubmitedWork(Calendar.getInstance().getTime(),sw.getFileName(),sw.getRemoteFilePath(),sw.getFileUrl(),sw.getRecordTime(),4);
    									((WorkDetail)mDetail).getSubmitWorks().add(0, submitWork);
    									((WorkDetail)mDetail).setWorkStatus(4);
    									((WorkDetail)mDetail).setReadedWork(null);
        					    		// Tells the homework list to reload, then rebuilds this one.
        					    		// With status 4, the header offers submit again. With the
        					    		// review cleared, the review row is dropped.
        					    		Intent msgIntent = new Intent(HomeWorkActivity.HOMEWORKLIST_ACTION);
        								sendBroadcast(msgIntent);
    									mIsShowPlay = false;
    									init();
    								}else{
    									Toast.makeText(WorkDetailActivity.this, "撤回作业失败！", Toast.LENGTH_LONG).show();
    								}
    							}
    						});
    				    		
    				    		mBuilder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
    								
    								@Override
    								public void onClick(DialogInterface dialog, int which) {
    									dialog.dismiss();
    								}
    							});
    				    		
    				    		android.app.AlertDialog dialog = mBuilder.create();
    				    		dialog.show();
    						
    					}else{
    						Toast.makeText(WorkDetailActivity.this, "无网络链接！", Toast.LENGTH_LONG).show();
    					}
    				}
    			});
    		}
    		else if( 3 == status ){
    			// For rewrite, the same expiry check runs first. Then SubmitWorkActivity is
    			// opened, playback is stopped and this screen finishes itself.
    			mGenericHeader.setRightButtonText("重写作业");
    			mGenericHeader.setRightButtonListener(new OnClickListener() {

    				@Override
    				public void onClick(View v) {
    					if(DateUtil.isExpired(((WorkDetail)mDetail).getNewWork().getEndDate())){
    						Toast.makeText(WorkDetailActivity.this, "作业已过期！",Toast.LENGTH_SHORT).show();
    					}else{
    						Intent intent = new Intent(WorkDetailActivity.this,SubmitWorkActivity.class);
    						intent.putExtra("detail", mDetail);
    						startActivityForResult(intent,100);
    						if(player!=null)
    							player.stopPlay();
    						finish();
    					}
    				}
    			});
    		}
    	}
    	//每个用户每种类型只显示一次功能提示
    	int remindBackgroundID = -1;
    	SharedPreferences notificationPreferences = getSharedPreferences("NOFITICATIONSHAREPREFERNCE", Context.MODE_PRIVATE);
    	String worktype = "";
    	switch (type) {
    	case 1:
    		worktype = "spoken";
    		remindBackgroundID = R.drawable.work_remind_background;
    		break;
    	case 2:
    		worktype = "resource";
    		remindBackgroundID = R.drawable.resource_remind_background;
    		break;
    	case 3:
    		worktype = "exam";
    		remindBackgroundID = R.drawable.exam_remind_background;
    		break;
    	}
    	// Key per user and per type. For example, type 3 with user id 42 gives
    	// "not_exam_work_remind_42".
    	final String key = "not_"+worktype+"_work_remind_"+ManagerFactory.managerFactory().accountManager().getUserId();
    	// The flag is committed as soon as the tip is shown. A later init() call therefore skips
    	// this block and leaves the tip view with whatever visibility it already has.
    	if(!notificationPreferences.getBoolean(key, false)){
    		// All three types share one tip view, and only its background drawable changes.
    		final View remindView = findViewById(R.id.not_spoken_work_remind);
    		remindView.setVisibility(View.VISIBLE);
    		remindView.setBackgroundResource(remindBackgroundID);
    		ImageView delRemindView = (ImageView)findViewById(R.id.del_remind_imageView);
    		// Closing the tip only hides it for now. The stored flag is already set by then.
    		delRemindView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					remindView.setVisibility(View.GONE);
				}
			});
    		//保存用户已经阅读了该信息
    		notificationPreferences.edit().putBoolean(key, true).commit();
    	}
    }
    
	/**
	 * Builds one homework history row. Type 0 is the published assignment, 1 a submission and 2
	 * the review. Each row is a vertical container holding a header line (label and time) and,
	 * when rl survives, a RelativeLayout body. It casts mDetail to WorkDetail, so it only fits
	 * homework entries.
	 */
	private  LinearLayout createView(int type,WorkDetail.SubmitedWork submitWork){
    	LinearLayout itemView = new LinearLayout(this);
    	itemView.setOrientation(LinearLayout.VERTICAL);
    	LinearLayout.LayoutParams params1 = 
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
    	// The row's 15 top margin is converted from dip, unlike the raw-pixel divider margin in
    	// init().
    	params1.topMargin = MetrisUtil.dip2Pixel(this, 15);
    	itemView.setLayoutParams(params1);
    	//类型、时间
    	LinearLayout itemView1  = new LinearLayout(this);
    	itemView1.setOrientation(LinearLayout.HORIZONTAL);
    	LinearLayout.LayoutParams params2 = 
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
    	itemView1.setLayoutParams(params2);
    	itemView.addView(itemView1);
    	
    	//类型
    	LinearLayout.LayoutParams p = 
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
    	// Weight 1 lets the label fill the spare width, which pushes the time text to the right
    	// end.
    	p.weight = 1;
    	TextView tv = new TextView(this);
    	tv.setId(id);
    	tv.setLayoutParams(p);
    	
    	tv.setTextAppearance(this, R.style.GenericBigBlackTextView);
    	tv.setTextSize(16);
    	itemView1.addView(tv);
    	
    	//时间
    	TextView tv1 = new TextView(this);
    	LinearLayout.LayoutParams p1 = 
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
    	tv1.setLayoutParams(p1);
    	tv1.setTextAppearance(this, R.style.GenericNormalBlackTextView);
    	tv1.setTextColor(getResources().getColor(R.color.gray));
    	itemView1.addView(tv1);
    	RelativeLayout rl = null;
    	
    	// Both texts end up detail_title_blue, which overrides the gray set on the time text
    	// above.
    	tv.setTextColor(getResources().getColor(R.color.detail_title_blue));
    	tv1.setTextColor(getResources().getColor(R.color.detail_title_blue));
    	WorkDetail workDetail = (WorkDetail)mDetail;
    	if(isDetail && 1 == type){
    	}else {
    		rl = new RelativeLayout(this);
        	LinearLayout.LayoutParams p2 = 
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
        	rl.setLayoutParams(p2);
        	// Top padding is 5 dip, while the bottom padding of 10 is in raw pixels.
        	rl.setPadding(0, MetrisUtil.dip2Pixel(this, 5), 0, 10);
    	}
    	// The published row shows the title and the start and end dates. The requirements line is
    	// added only for a non-empty description, and the reading text only when auto-grading is
    	// on.
    	if(0 == type){
    		tv.setText(getResources().getString(R.string.detail_work_public));
    		tv1.setText(DateUtil.formDate(workDetail.getNewWork().getReleaseDate()));
    		LinearLayout ll = new LinearLayout(this);
    		ll.setOrientation(LinearLayout.VERTICAL);
    		
    		LinearLayout item = new LinearLayout(this);
    		item.setOrientation(LinearLayout.HORIZONTAL);
    		TextView tv2 = new TextView(this);
    		tv2.setText("标题：");
    		item.addView(tv2);
    		TextView tv21 = new TextView(this);
    		tv21.setText(workDetail.getNewWork().getTitle());
    		tv21.setTextColor(getResources().getColor(R.color.class_title_background_color));
    		item.addView(tv21);
    		ll.addView(item);
    		
    		
    		TextView tv22 = new TextView(this);
    		tv22.setText("开始时间：");
    		LinearLayout item1 = new LinearLayout(this);
    		item1.setOrientation(LinearLayout.HORIZONTAL);
    		item1.addView(tv22);
    		TextView tv23 = new TextView(this);
    		tv23.setTextColor(getResources().getColor(R.color.class_title_background_color));
    		tv23.setText(DateUtil.toDateString1(workDetail.getNewWork().getStartDate()));
    		item1.addView(tv23);
    		ll.addView(item1);
    		
    		
    		
    		TextView tv24 = new TextView(this);
    		tv24.setText("结束时间：");
    		LinearLayout item2 = new LinearLayout(this);
    		item2.setOrientation(LinearLayout.HORIZONTAL);
    		item2.addView(tv24);
    		TextView tv25 = new TextView(this);
    		tv25.setTextColor(getResources().getColor(R.color.class_title_background_color));
    		tv25.setText(DateUtil.toDateString1(workDetail.getNewWork().getEndDate()));
    		item2.addView(tv25);
    		ll.addView(item2);
    		
    		String desc = workDetail.getNewWork().getDesc();
    		if(desc != null && !desc.equals("")){
    			TextView tv26 = new TextView(this);
        		tv26.setText("作业要求：");
        		LinearLayout item3 = new LinearLayout(this);
        		item3.setOrientation(LinearLayout.HORIZONTAL);
        		item3.addView(tv26);
        		TextView tv27 = new TextView(this);
        		tv27.setTextColor(getResources().getColor(R.color.class_title_background_color));
        		tv27.setText(HtmlHelper.fromHtml(desc));
        		item3.addView(tv27);
        		ll.addView(item3);
    		}
    		if(workDetail.getNewWork().isAutoGrade()){
    			TextView tv26 = new TextView(this);
        		tv26.setText("朗读内容：");
        		LinearLayout item3 = new LinearLayout(this);
        		item3.setOrientation(LinearLayout.HORIZONTAL);
        		item3.addView(tv26);
        		TextView tv27 = new TextView(this);
        		tv27.setTextColor(getResources().getColor(R.color.class_title_background_color));
        		tv27.setText(HtmlHelper.fromHtml(workDetail.getNewWork().getSpokenModel()));
        		item3.addView(tv27);
        		ll.addView(item3);
    		}
    		
    		
    		rl.addView(ll);
    	}else if(1 == type){
    		tv.setId(id);
    		// The submission's date goes in the time slot for every status, including a withdrawn
    		// one.
    		tv1.setText(DateUtil.formDate(submitWork.getSubmitDate()));
    		// A withdrawn submission (status 4) returns here with only its label and time. It
    		// skips the body and the id increment at the end.
    		if(submitWork.getStatus() == 4){
    			tv.setText(getResources().getString(R.string.detail_work_back));
    			return itemView;
    		}else if(submitWork.getStatus() == 5){
    			// Status 5 shows the score with one decimal, after the label taken from the
    			// detail_work_xtpiyue string.
    			tv.setId(id);
    			tv.setText(getResources().getString(R.string.detail_work_xtpiyue)+"  分数："+String.format("%.1f", submitWork.getScore()));
    		}else {
    			tv.setText(getResources().getString(R.string.detail_work_submited));
    		}
    		// Writing homework has no body, so its submission rows show only the header line.
    		if(workDetail.getWorkType().equals("写作作业：")){
    			rl = null;
    		}
    		
    		// Only the first submission that reaches this point gets the play block. Submissions
    		// are added at index 0, so that is the newest one. onActivityResult and a withdrawal
    		// clear the flag before they rebuild.
    		if(rl !=null && !mIsShowPlay){
    			LinearLayout ll = new LinearLayout(this);
        		LinearLayout.LayoutParams params = 
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
        		ll.setLayoutParams(params);
        		ll.setOrientation(LinearLayout.VERTICAL);
        		
        		// The play block is inflated from upload_work_item. Its textView4 is set to a
        		// single space.
        		View v = ViewUtil.inflate(this, null, R.layout.upload_work_item);
        		ll.addView(v);
        		
        		
        		//播放
        		((TextView)v.findViewById(R.id.textView4)).setText(" ");
        		ImageView playViewImg = (ImageView) v.findViewById(R.id.imageView3);
        		// For upload homework, the icon follows the entry's file type, "video" or
        		// "documents". Any other value keeps the layout's icon.
        		if(((WorkDetail)mDetail).getWorkType().equals("上传作业：")){
        			String ft = ((WorkDetail)mDetail).getFileType();
             		if(ft.equals("video")){
             			playViewImg.setImageResource(R.drawable.resources_vedio);
             		}
             		if(ft.equals("documents")){
             			playViewImg.setImageResource(R.drawable.resources_word);
             		}
        		}
        		
        		TextView tv2 = (TextView)v.findViewById(R.id.uploadfilename);
        		tv2.setText(submitWork.getFileName());
        		
        		// The file URL is preferred, and the remote file path is used when the URL is null
        		// or empty.
        		String filepath = submitWork.getFileUrl();
        		if(filepath == null || filepath.equals("")){
        			filepath = submitWork.getRemoteFilePath();
        		}
        		mVideoPath = filepath;
        		// This player replaces any earlier one, so the back and submit paths stop this
        		// submission's playback.
        		player = new MediaPlayerUtil(filepath,playViewImg);
        		v.setOnClickListener(new OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				// Spoken homework toggles the player here, and any exception it throws is
        				// caught and dropped. Upload homework opens VideoPlayActivity with
        				// mVideoPath.
        				if(((WorkDetail)mDetail).getWorkType().equals("口语作业：")){
        					try{
        						if(player.ismPlaying()){
        							player.stopPlay();
        						}else{
        							player.play();
        						}
        					}catch(Exception e){
        						
        					}
        				}else if(((WorkDetail)mDetail).getWorkType().equals("上传作业：")){
        					Intent intent = new Intent(WorkDetailActivity.this,VideoPlayActivity.class);
                			Bundle mBundle = new Bundle();
                			mBundle.putString("filePath", mVideoPath);
                			intent.putExtras(mBundle);
                			startActivity(intent);
        				}
        			}
        		});
        		
        		String desc = submitWork.getDesc();
        		
        		TextView tv26 = new TextView(this);
        		tv26.setText("作业说明：");
        		
        		LinearLayout item = new LinearLayout(this);
        		item.setOrientation(LinearLayout.HORIZONTAL);
        		item.addView(tv26);
        		
        		TextView tv22 = new TextView(this);
        		tv22.setTextColor(getResources().getColor(R.color.class_title_background_color));
        		// A missing submission note is shown as 无.
        		if(desc == null){
        			desc = "无";
        		};
        		tv22.setText(HtmlHelper.fromHtml(desc));
        		item.addView(tv22);
        		
        		ll.addView(item);
        		
        		
        		rl.addView(ll);
        		// Set after the block is attached, so later submission rows in the same build get
        		// no play block.
        		mIsShowPlay = true;
    		}
    		
    	}else if(2 == type){
    		tv.setId(id);
    		// The review score is converted through Float.valueOf and is used for both the label
    		// and the score line.
    		float score = Float.valueOf(workDetail.getReadedWork().getScore());
    		tv.setText(getResources().getString(R.string.detail_work_piyue)+"  分数："+String.format("%.1f", score));
    		tv1.setText(DateUtil.formDate(workDetail.getReadedWork().getReadedTime()));
    		LinearLayout ll = new LinearLayout(this);
    		ll.setOrientation(LinearLayout.VERTICAL);
    		LinearLayout.LayoutParams params3 = 
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
    		ll.setLayoutParams(params3);
    		TextView tv2 = new TextView(this);
    		// The title line is fixed text and does not come from the entry.
    		tv2.setText("标题：作业版本1");
    		tv2.setTextColor(getResources().getColor(R.color.class_title_background_color));
    		ll.addView(tv2);
    		
    		TextView tv25 = new TextView(this);
    		int workStatus = workDetail.getWorkStatus();
    		// Work status 3 shows 需重写, and every other status shows 通过.
    		tv25.setText("状态："+(workStatus == 3 ?"需重写" : "通过"));
    		ll.addView(tv25);
    		
    		TextView tv23 = new TextView(this);
    		// One decimal is used, so a score of 92.5 is shown as 评分：92.5分.
    		tv23.setText(String.format("评分：%.1f分", score));
    		ll.addView(tv23);
    		
    		TextView tv24 = new TextView(this);
    		tv24.setText("批阅时间："+ DateUtil.toDateString1(workDetail.getReadedWork().getReadedTime()));
    		ll.addView(tv24);
    		
    		TextView tv26 = new TextView(this);
    		String comment = workDetail.getReadedWork().getOverallComment();
    		// A null comment is replaced by 暂无评论, and the whole line goes through HtmlHelper.
    		tv26.setText(HtmlHelper.fromHtml("评语："+(comment == null ? "暂无评论" : comment)));
    		ll.addView(tv26);
    		
    		rl.addView(ll);
    	}
    	if(rl != null)
    		itemView.addView(rl);
    	// Runs only for rows that reach this point, so a withdrawn row does not use up an id.
    	id++;
    	return itemView;
    }
    
    /**
     * Only the result code is checked, so a result of 20 rebuilds the screen whatever the request
     * code was.
     */
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
    	super.onActivityResult(reqCode, resultCode, data);
    	if(resultCode == 20){
    		mIsShowPlay = false;
    		// Result code 20 makes this screen rebuild its entry. mIsShowPlay is cleared first so
    		// the play block is built again.
    		init();
    	}
    }
    
	/**
	 * The back key follows the same path as the header back button. The key event still goes on to
	 * the superclass after finish().
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(player!=null)
				player.stopPlay();
			if(fromMain){
        		Intent data = new Intent();
        		setResult(20, data);
        		finish();
			}else{
				Intent intent = new Intent(WorkDetailActivity.this,MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
				   | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(intent);
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Returns true only when an active network exists and reports itself available. A missing
	 * active network counts as unavailable.
	 */
	public boolean isNetAvailable(){
		boolean available = false;
		
		ConnectivityManager connectivityManager=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info=connectivityManager.getActiveNetworkInfo();
		if (info != null && info.isAvailable()) {
			available = true;
		}
		return available;
	 }
	
	/**
	 * A horizontal tip row with text that takes the spare width and a delete icon centred next to
	 * it.
	 */
	class RemindLayout extends LinearLayout{
		
		public RemindLayout(Context context) {
			super(context);
			
			setOrientation(LinearLayout.HORIZONTAL);
			TextView tv = new TextView(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = 1;
			params.rightMargin = 0;
			tv.setLayoutParams(params);
			tv.setText("提示：手机版暂仅支持提交口语作业，请同学们前往网站上完成其他作业的提交");
			addView(tv);
			
			ImageView iv = new ImageView(context);
			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params1.gravity = Gravity.CENTER;
			iv.setLayoutParams(params1);
			iv.setBackgroundResource(R.drawable.tag_delete);
			addView(iv);
			
			//点击删除按钮时移除最后一项
			iv.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Removes whatever child of mWorkItemLayout is currently last, which need not
					// be this tip row.
					mWorkItemLayout.removeViewAt(mWorkItemLayout.getChildCount() - 1);
				}
			});
			
		}
		
	}
	
}
