/*
 * Renders one class-feed entry as a card that list adapters reuse. setDetail clears the timeline
 * rows and the status row, then branches on the entry's type code. Each branch sets the header
 * icon and subject, appends timeline rows through addItem in the order graded, submitted,
 * published, and adds status labels through setWorkStatus or as direct TextViews. Tapping the card
 * opens WorkDetailActivity with the current entry as the "detail" extra.
 */
package com.syrarel.leiapp.hw.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.hw.model.Detail;
import com.syrarel.leiapp.hw.model.ExamDetail;
import com.syrarel.leiapp.hw.model.ResourceDetail;
import com.syrarel.leiapp.hw.model.WorkDetail;
import com.syrarel.leiapp.util.DateUtil;
import com.syrarel.leiapp.util.ViewUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ClassDynamicView extends RelativeLayout {

	private Context mContext;
	private RelativeLayout mHeaderView;
	private LinearLayout mDynamicItemLayout;
	private Detail mDetail;
	private LinearLayout mWorkStatusLayout;

	public ClassDynamicView(Context context) {
		super(context);
		mContext = context;
		createViews();
	}

	public Detail getDetail() {
		return mDetail;
	}
	
	private void createViews() {
		ViewUtil.inflate(mContext, this, R.layout.worklayout);
		mHeaderView = (RelativeLayout) findViewById(R.id.work_title_layout);
		mDynamicItemLayout = (LinearLayout) findViewById(R.id.dynamic_item_layout);
		mWorkStatusLayout = (LinearLayout) findViewById(R.id.work_status_layout);
		// FLAG_ACTIVITY_NEW_TASK is needed because the adapter builds this view with
		// getBaseContext(), which is not an Activity. mDetail is read at click time, so the entry
		// from the latest setDetail is sent.
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.startActivity(new Intent(mContext,
						WorkDetailActivity.class).putExtra("detail", mDetail)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		});
	}

	/**
	 * Adds a graded row marked final when a marking record exists. It then adds a submitted row,
	 * which is final only when nothing was graded and which in that case also shows the submitted
	 * status. The publish row uses the create time, or the start time when that is null. isFinal 0
	 * here and -1 in the work layout act the same, because addItem tests only for 1.
	 */
	private void initExamLayout() {
		ExamDetail examDetail = (ExamDetail) mDetail;
		setWorkType(Detail.workDetail);
		setWorkSubject(examDetail.getExamTitle());
		boolean haveItems = false;
		if (examDetail.getExamPiyue() != null) {
			addItem(examDetail.getExamPiyue().getPiyueDate(), getResources()
					.getString(R.string.detail_exam_piyue), true, examDetail
					.getExamPiyue().getScore(), 1);
			haveItems = true;
			TextView tv = new TextView(mContext);
			tv.setTextColor(getResources().getColor(R.color.detail_title_blue));
			tv.setText("已批阅");
			mWorkStatusLayout.addView(tv);
		}
		if (examDetail.getExamSubmit() != null) {
			addItem(examDetail.getExamSubmit().getSubmitedDate(), getResources()
					.getString(R.string.detail_exam_submited), false, 0, !haveItems ? 1 : 0);
			if (!haveItems) {
				setWorkStatus(1, false);
			}
			haveItems = true;
		}
		addItem(
				examDetail.getCreateTime() == null ? examDetail.getStartTime()
						: examDetail.getCreateTime(), getResources()
						.getString(R.string.detail_exam_public), false, 0,
				!haveItems ? 1 : 0);
		Date now = Calendar.getInstance().getTime();
		// This check runs after the rows are added, so an ended exam still shows its timeline.
		// Returning here skips the availability labels.
		if(examDetail.getEndTime().before(examDetail.getStartTime()) || now.after(examDetail.getEndTime())){
			TextView temp = new TextView(mContext);
			temp.setText("已结束");
			temp.setTextColor(getResources().getColor(R.color.detail_title_blue));
			mWorkStatusLayout.addView(temp);
			return;
		}
		
		// Availability labels are shown only with no graded or submitted record. The isAvailable
		// code "0", or a start time still ahead, is checked first, then "1" and "3". Any other
		// code adds no label.
		if (!haveItems) {
			if(examDetail.getIsAvailable().equals("0") || now.before(examDetail.getStartTime())){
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

	/**
	 * A resource gets a single publish row, always final, and no status labels.
	 */
	private void initResourceLayout() {
		ResourceDetail resourceDetail = (ResourceDetail) mDetail;
		setWorkType(Detail.resourceDetail);
		setWorkSubject(resourceDetail.getResourceTitle());
		addItem(resourceDetail.getPublicDate(), getResources().getString(
				R.string.detail_resource_public), false, 0, 1);
	}

	/**
	 * This must be called before the view is shown or clicked, because the click handler and the
	 * init methods read mDetail. Clearing both layouts first keeps a recycled view from showing
	 * the rows of its previous entry. A type code outside the three constants leaves both rows
	 * empty.
	 */
	public void setDetail(Detail detail) {
		mDetail = detail;
		mDynamicItemLayout.removeAllViews();
		mWorkStatusLayout.removeAllViews();
		if (mDetail.getDetailType() == Detail.workDetail) {
			initWorkDetailLayout();
		} else if (mDetail.getDetailType() == Detail.examDetail) {
			mHeaderView.setBackgroundResource(R.drawable.class_exam);
			initExamLayout();
		} else if (mDetail.getDetailType() == Detail.resourceDetail) {
			mHeaderView.setBackgroundResource(R.drawable.class_pictureresources);
			initResourceLayout();
		}
	}

	/**
	 * The work-type string picks the header background and the icon code -1, 0 or 3; an unmatched
	 * string leaves both as they were. Status 2 or 3 adds a graded row scored from the marking
	 * record, so that record must then be non-null. The release row is final only if no earlier
	 * row was. The status label is then set using the expiry of the end date.
	 */
	private void initWorkDetailLayout() {
		WorkDetail workDetail = (WorkDetail) mDetail;
		if (workDetail == null || workDetail.getWorkType() == null)
			return;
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
		int status = workDetail.getWorkStatus();
		boolean haveItems = false;
		if (status == 2 || status == 3) {
			haveItems = true;
			addItem(workDetail.getReadedWork().getReadedTime(), "老师批阅了你的作业",
					true, Float.valueOf(workDetail.getReadedWork().getScore()), 1);
		}
		ArrayList<WorkDetail.SubmitedWork> subWorks = workDetail.getSubmitWorks();
		if (subWorks.size() > 0) {
			for (int i = 0; i < workDetail.getSubmitWorks().size(); i++) {
				WorkDetail.SubmitedWork subWork = subWorks.get(i);
				boolean isFinal = false;
				// Only index 0 can be final, and only when nothing was graded. Three submits give
				// isFinal 1, -1, -1. After a graded row all three are -1. Submit statuses other
				// than 4, 1 and 5 add no row.
				if (!haveItems) {
					isFinal = (i == 0);
					haveItems = (i == 0);
				}
				if(subWork.getStatus() == 4){
					addItem(subWork.getSubmitDate(), "你撤回了已提交的作业", false, 0,
							isFinal ? 1 : -1);
				}else if(subWork.getStatus() == 1){
					addItem(subWork.getSubmitDate(), "你成功提交了作业", false, 0,
							isFinal ? 1 : -1);
				}else if(subWork.getStatus() == 5){
					addItem(subWork.getSubmitDate(), "系统批阅了你的作业", true,
							subWork.getScore(), isFinal ? 1 : -1);
				}

			}
		}
		addItem(workDetail.getNewWork().getReleaseDate(), "班级发布了新作业", false, 0,
				!haveItems ? 1 : -1);
		boolean isExpired = DateUtil.isExpired(workDetail.getNewWork().getEndDate());
		setWorkStatus(workDetail.getWorkStatus(), isExpired);
	}

	/**
	 * The codes 2 and 1 (the resource and work constants) and the work-only codes 3, 0 and -1 each
	 * choose an icon. Any other code leaves the icon unchanged.
	 */
	public void setWorkType(int type) {
		ImageView detailTypeImage = (ImageView) mHeaderView
				.findViewById(R.id.detail_type_ImageView1);
		switch (type) {
		case Detail.resourceDetail:
			detailTypeImage.setBackgroundResource(R.drawable.class_resources);
			break;
		case Detail.workDetail:
			detailTypeImage.setBackgroundResource(R.drawable.class_text);
			break;
		case 3:
			detailTypeImage.setBackgroundResource(R.drawable.class_homework3);
			break;
		case 0:
			detailTypeImage.setBackgroundResource(R.drawable.class_homework2);
			break;
		case -1:
			detailTypeImage.setBackgroundResource(R.drawable.class_homework1);
			break;
		default:
			break;
		}
	}

	public void setWorkSubject(String subject) {
		TextView tv = (TextView) mHeaderView.findViewById(R.id.work_title_textView);
		tv.setText(subject);
	}

	/**
	 * Inflates one timeline row and appends it to the item layout. isFinal 1 hides imageView1, and
	 * any other value keeps it. With hasScore the two score views are made visible and the score
	 * is printed with one decimal, so 92f shows as "92.0".
	 */
	public void addItem(Date date, String content, boolean hasScore,
			float score, int isFinal) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout item = (RelativeLayout) inflater.inflate(
				R.layout.test_layout, null);
		if (isFinal == 1) {
			item.findViewById(R.id.imageView1).setVisibility(View.GONE);
		}

		TextView dateText = (TextView) item
				.findViewById(R.id.textView1);
		dateText.setText(DateUtil.formDate(date));
		TextView contentText = (TextView) item.findViewById(R.id.textView2);
		contentText.setText(content);

		if (hasScore) {
			item.findViewById(R.id.textView3).setVisibility(View.VISIBLE);
			((TextView) item.findViewById(R.id.textView4))
					.setVisibility(View.VISIBLE);
			((TextView) item.findViewById(R.id.textView4)).setText(String.format(
					"%.1f", score));
		}

		mDynamicItemLayout.addView(item);
	}

	/**
	 * Statuses 0 and 1 add a label followed by an invisible spacer 20 pixels wide. Statuses 2 and
	 * 3 first recurse with 1 to add the submitted label and its spacer, then the graded label, so
	 * status 2 yields three views. Other codes add nothing. The expired label is appended only for
	 * ungraded statuses, with a 20-pixel left margin.
	 */
	public void setWorkStatus(int status, boolean isExpired) {
		TextView spacer = new TextView(mContext);
		spacer.setWidth(20);
		spacer.setVisibility(View.INVISIBLE);
		TextView tv = new TextView(mContext);
		tv.setTextColor(getResources().getColor(R.color.detail_title_blue));
		switch (status) {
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
		if(isExpired && status!= 2 && status!= 3){
			TextView expiredView = new TextView(mContext);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
			        LinearLayout.LayoutParams.WRAP_CONTENT,
			        LinearLayout.LayoutParams.WRAP_CONTENT);
			p.leftMargin = 20;
			expiredView.setLayoutParams(p);
			expiredView.setTextColor(getResources().getColor(R.color.detail_title_blue));
			expiredView.setText(getResources().getString(R.string.my_store_course_expired_label));
			mWorkStatusLayout.addView(expiredView);
		}
	}

}
