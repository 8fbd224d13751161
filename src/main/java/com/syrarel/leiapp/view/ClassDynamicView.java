/*
 * Builds one timeline card for a Detail. The constructor inflates worklayout into this view and
 * caches its header, item list and status row. It then branches on the detail type to set the
 * header background, icon and title, append dated rows through addItem and add status labels. Rows
 * are added newest first: graded, then submissions, then published. Only the first row added gets
 * line value 1. Tapping the card starts WorkDetailActivity for a result with request code 20,
 * passing the index and flags chosen from the detail.
 */
package com.syrarel.leiapp.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.WorkDetailActivity;
import com.syrarel.leiapp.model.Detail;
import com.syrarel.leiapp.model.ExamDetail;
import com.syrarel.leiapp.model.ResourceDetail;
import com.syrarel.leiapp.model.WorkDetail;
import com.syrarel.leiapp.util.DateUtil;
import com.syrarel.leiapp.util.ViewUtil;

import java.util.Calendar;
import java.util.Date;

public class ClassDynamicView extends RelativeLayout{
	private Context mContext;
	private Detail mDetail;
	private int mIndex;
	
	private RelativeLayout mHeaderView;
	
	private LinearLayout mDynamicItemLayout;
	
	private LinearLayout mWorkStatusLayout;
	
	/**
	 * The isDetail extra is left out only for the two work types compared here when the status is
	 * not 2. For example, an upload work with status 0 opens without it. Every other work type,
	 * and every exam or resource, gets isDetail true.
	 */
	private OnClickListener itemClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, WorkDetailActivity.class);
			intent.putExtra("index", mIndex);
			intent.putExtra("fromMain", true);
			
			if(mDetail.getDetailType() == Detail.workDetail){
				int status = ((WorkDetail)mDetail).getWorkStatus();
				if (((WorkDetail) mDetail).getWorkType().equals("口语作业：")||((WorkDetail) mDetail).getWorkType().equals("上传作业：")) {
					if (status==2){
						intent.putExtra("isDetail", true);
					}
				}else {
					intent.putExtra("isDetail", true);
				}
				
			}else {
				intent.putExtra("isDetail", true);
			}
			
			((Activity)mContext).startActivityForResult(intent,20);
		}
	};

	/**
	 * createViews runs inside the constructor, so detail must be non-null and of the subclass that
	 * matches its detail type, or a cast fails.
	 */
	public ClassDynamicView(Context context, Detail detail, int index) {
		super(context);
		mContext = context;
		mDetail = detail;
		mIndex = index;
		createViews();
	}
	
	public Detail getDetail() {
		return mDetail;
	}

	private void createViews() {
		// The three findViewById calls search this view's own tree, so they only succeed after
		// this inflate. All later methods rely on these cached fields.
		View v = ViewUtil.inflate(mContext, this, R.layout.worklayout);
		mHeaderView = (RelativeLayout)findViewById(R.id.work_title_layout);
		mDynamicItemLayout = (LinearLayout)findViewById(R.id.dynamic_item_layout);
		mWorkStatusLayout = (LinearLayout)findViewById(R.id.work_status_layout);
		
		v.setOnClickListener(itemClickListener);
		
		// Work details get their header background inside initWorkDetailLayout, chosen by work
		// type. A detail type matching none of these branches gets only the click listener.
		if(mDetail.getDetailType() == Detail.workDetail){
			initWorkDetailLayout();
		}else if(mDetail.getDetailType() == Detail.examDetail){
			mHeaderView.setBackgroundResource(R.drawable.class_exam);
			initExamLayout();
		}else if(mDetail.getDetailType() == Detail.resourceDetail){
			mHeaderView.setBackgroundResource(R.drawable.class_pictureresources);
			initResourceLayout();
		}
		
	}

	/**
	 * The last argument to addItem is 1 only for the first row added. Graded plus submitted gives
	 * the graded row 1 and the other two rows 0. With neither, the published row gets 1.
	 */
	private void initExamLayout() {
		ExamDetail examDetail = (ExamDetail) mDetail;
		setWorkType(1);
		setWorkSubject(examDetail.getExamTitle());
		boolean pub = false;
		if(examDetail.getExamPiyue()!=null){
			addItem(examDetail.getExamPiyue().getPiyueDate(),getResources().getString(R.string.detail_exam_piyue), true,examDetail.getExamPiyue().getScore(),1);
			pub = true;
			TextView tv = new TextView(mContext);
			tv.setTextColor(getResources().getColor(R.color.detail_title_blue));
			tv.setText("已批阅");
			mWorkStatusLayout.addView(tv);
		}
		
		if(examDetail.getExamSubmit()!=null){
			addItem(examDetail.getExamSubmit().getSubmitedDate(),getResources().getString(R.string.detail_exam_submited),false,0,pub?0:1);
			
			if(!pub){
				// A submission with no grading shows the submitted label through setWorkStatus(1,
				// false).
				setWorkStatus(1, false);
			}
			pub = true;
			
		}
		
		// When the create time is null, the start time is used as the publish date.
		Date pubDate = examDetail.getCreateTime()==null?examDetail.getStartTime():examDetail.getCreateTime();
		
		addItem(pubDate,getResources().getString(R.string.detail_exam_public),false,0,pub?0:1);
		
		// An end time before the start, or a current time past the end, marks the exam as ended.
		// Otherwise an availability label appears only when nothing was graded or submitted.
		// isAvailable values other than "0", "1" and "3" add no label there, unless the current
		// time is before the start.
		if(examDetail.getEndTime().before(examDetail.getStartTime()) || Calendar.getInstance().getTime().after(examDetail.getEndTime())){
			TextView endedTextView = new TextView(mContext);
			endedTextView.setText("已结束");
			endedTextView.setTextColor(getResources().getColor(R.color.detail_title_blue));
			mWorkStatusLayout.addView(endedTextView);
		}else{
			if(!pub){
				if(examDetail.getIsAvailable().equals("0")||Calendar.getInstance().getTime().before(examDetail.getStartTime())){
					TextView tv = new TextView(mContext);
					tv.setTextColor(getResources().getColor(R.color.detail_title_blue));
					tv.setText("未开启");
					mWorkStatusLayout.addView(tv);
				}else if(examDetail.getIsAvailable().equals("1")){
					TextView tv = new TextView(mContext);
					tv.setTextColor(getResources().getColor(R.color.detail_title_blue));
					tv.setText("进行中");
					mWorkStatusLayout.addView(tv);
				}else if(examDetail.getIsAvailable().equals("3")){
					TextView tv = new TextView(mContext);
					tv.setTextColor(getResources().getColor(R.color.detail_title_blue));
					tv.setText("已结束");
					mWorkStatusLayout.addView(tv);
				}
			}
		}
		
		
	}

	private void initResourceLayout() {
		ResourceDetail resourceDetail = (ResourceDetail) mDetail;
		setWorkType(2);
		setWorkSubject(resourceDetail.getResourceTitle());
		addItem(resourceDetail.getPublicDate(),getResources().getString(R.string.detail_resource_public),false,0,1);
		
	}

	/**
	 * On the early return the header keeps no title, rows or status.
	 */
	private void initWorkDetailLayout() {
		
		WorkDetail workDetail = (WorkDetail) mDetail;
		if(workDetail == null||workDetail.getWorkType()==null){
			return;
		}
		
		if(workDetail.getWorkType().equals("写作作业：")){
			mHeaderView.setBackgroundResource(R.drawable.class_writing);
			setWorkType(-1);
		}else if(workDetail.getWorkType().equals("口语作业：")){
			mHeaderView.setBackgroundResource(R.drawable.class_language);
			setWorkType(0);

		}else if(workDetail.getWorkType().equals("上传作业：")){
			mHeaderView.setBackgroundResource(R.drawable.class_upload);
			setWorkType(3);

		}

		
		setWorkSubject(workDetail.getWorkTitle());
		
		boolean pub = false;
		// Status 2 or 3 reads getReadedWork and adds the graded row with its score.
		if(workDetail.getWorkStatus() == 2||workDetail.getWorkStatus()==3){
			pub = true;
			addItem(workDetail.getReadedWork().getReadedTime(), getResources().getString(R.string.detail_work_piyue), true, Float.valueOf(workDetail.getReadedWork().getScore()), 1);
			
		}
		
		// When no graded row exists, pub is set at i == 0, so isFirst is true only for the first
		// submission. Statuses other than 4, 1 and 5 add no row.
		if(workDetail.getSubmitWorks().size()>0){
			for(int i=0; i<workDetail.getSubmitWorks().size(); i++){
				WorkDetail.SubmitedWork sw = (WorkDetail.SubmitedWork) workDetail.getSubmitWorks().get(i);
				
				boolean isFirst = false;
				if(!pub){
					if(i==0)pub = true;
					else pub = false;
					isFirst = pub;
				}
					
				
				if(sw.getStatus() == 4 ){
					addItem(sw.getSubmitDate(),getResources().getString(R.string.detail_work_back),false,0,isFirst?1:-1);
				}else if(sw.getStatus() == 1 ){
					addItem(sw.getSubmitDate(),getResources().getString(R.string.detail_work_submited),false,0,isFirst?1:-1);
				}else if(sw.getStatus() == 5 ){
					addItem(sw.getSubmitDate(),getResources().getString(R.string.detail_work_xtpiyue),true,sw.getScore(),isFirst?1:-1);
				}
			}
		}
		
		
		addItem(workDetail.getNewWork().getReleaseDate(),getResources().getString(R.string.detail_work_public),false,0,pub?-1:1);
		
		boolean isExpire = DateUtil.isExpired(workDetail.getNewWork().getEndDate());
		
		// The expiry flag from the new work's end date is passed on. setWorkStatus ignores it for
		// statuses 2 and 3.
		setWorkStatus(workDetail.getWorkStatus(), isExpire);
		
		
		
	}

	/**
	 * -1：写作， 0：口语 1：考试 2:资源 3:上传作业
	 */
	public void setWorkType(int type){
		// The header icon is looked up under mHeaderView. Types outside -1 to 3 leave the icon
		// unchanged.
		ImageView detailTypeImage = (ImageView) mHeaderView
				.findViewById(R.id.detail_type_ImageView1);
		switch (type) {
		case -1:
			detailTypeImage.setBackgroundResource(R.drawable.class_homework1);
			break;
		case 0:
			detailTypeImage.setBackgroundResource(R.drawable.class_homework2);
			break;
		case 1:
			detailTypeImage.setBackgroundResource(R.drawable.class_text);
			break;
		case 2:
			detailTypeImage.setBackgroundResource(R.drawable.class_resources);
			break;
		case 3:
			detailTypeImage.setBackgroundResource(R.drawable.class_homework3);
			break;
		default:
			break;
		}
	}
	
	public void setWorkSubject(String subject){
		TextView tv = (TextView) mHeaderView.findViewById(R.id.work_title_textView);
		tv.setText(subject);
	}
	
	/**
	 * Each call inflates a fresh test_layout row with no parent and appends it below the earlier
	 * rows. Only line == 1 hides imageView1. The values -1 and 0 both keep it visible.
	 */
	public void addItem(Date happendDate, String content, boolean score,float number, int line){
		RelativeLayout itemLayout = (RelativeLayout) ((LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.test_layout, null);
		//-1 头 1尾 0中
		if(line==1){
			itemLayout.findViewById(R.id.imageView1).setVisibility(View.GONE);
		}
		
		((TextView) itemLayout.findViewById(R.id.textView1))
				.setText(DateUtil.formDate(happendDate));
		((TextView) itemLayout.findViewById(R.id.textView2)).setText(content);
		// Score rows show textView3 and textView4, with the number formatted to one decimal place.
		// For example, 4.0f shows "4.0".
		if (score) {
			itemLayout.findViewById(R.id.textView3).setVisibility(View.VISIBLE);
			itemLayout.findViewById(R.id.textView4).setVisibility(View.VISIBLE);
			((TextView) itemLayout.findViewById(R.id.textView4)).setText(String.format("%.1f", number));
		}
		mDynamicItemLayout.addView(itemLayout);
	}
	
	/**
	 * 1 已提交 2已批阅通过 3 已批阅 需修改 0暂未提交
	 * finish true 代表结束
	 * @param workStatus
	 */
	public void setWorkStatus(int workStatus, boolean finish){
		
		// A 20-pixel invisible spacer follows the label for statuses 0 and 1 only.
		TextView spacer = new TextView(mContext);
		spacer.setWidth(20);
		spacer.setVisibility(View.INVISIBLE);
		
		TextView tv = new TextView(mContext);
		tv.setTextColor(getResources().getColor(R.color.detail_title_blue));
				
		switch (workStatus) {
		case 0:
			tv.setText("暂未提交");
			mWorkStatusLayout.addView(tv);
			mWorkStatusLayout.addView(spacer);
			break;
		case 1:
			tv.setText("已提交");
			mWorkStatusLayout.addView(tv);
			mWorkStatusLayout.addView(spacer);
			break;
		case 2:
			// Graded work shows no expired label, so the recursive call passes false.
			setWorkStatus(1, false);
			tv.setText("已批阅：通过");
			mWorkStatusLayout.addView(tv);
			break;
		case 3:
			setWorkStatus(1, false);
			tv.setText("已批阅：需重写");
			mWorkStatusLayout.addView(tv);
			break;
		default:
			break;
		}
		
		// Status 0 with finish true gives the not-submitted label, the spacer, and then the
		// expired label with a 20-pixel left margin. Statuses other than 0 to 3 add just the
		// expired label when finish is true.
		if(finish && workStatus != 2 && workStatus != 3){
			TextView tv2 = new TextView(mContext);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			p.leftMargin = 20;
			tv2.setLayoutParams(p);
			tv2.setTextColor(getResources().getColor(R.color.detail_title_blue));
			tv2.setText(getResources().getString(R.string.my_store_course_expired_label));
			mWorkStatusLayout.addView(tv2);
		}
	}
	

}
