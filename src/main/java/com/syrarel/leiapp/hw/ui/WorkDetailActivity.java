package com.syrarel.leiapp.hw.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.activity.VideoPlayActivity;
import com.syrarel.leiapp.hw.model.Detail;
import com.syrarel.leiapp.hw.model.ExamDetail;
import com.syrarel.leiapp.hw.model.ResourceDetail;
import com.syrarel.leiapp.hw.model.WorkDetail;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.DateUtil;
import com.syrarel.leiapp.util.FileUtil;
import com.syrarel.leiapp.util.HtmlHelper;
import com.syrarel.leiapp.util.MediaPlayerUtil;
import com.syrarel.leiapp.util.URLConnectionUtil;
import com.syrarel.leiapp.util.WebURLConstans;
import com.syrarel.leiapp.view.GenericHeaderView;

import java.util.Calendar;
import java.util.Date;

/**
 * One homework, resource or exam, passed whole as the Serializable extra "detail": its history
 * rows, newest first (review, submissions, the published work last). For spoken homework the
 * header offers submit (status 0 or 4, before the end date), withdraw (1 or 5) or rewrite (3);
 * submit and rewrite open SubmitWorkActivity with the same detail. Tapping the newest submission
 * plays its recording, tapping a resource plays it.
 */
public class WorkDetailActivity extends BaseActivity {
	private static final String SPOKEN = "口语作业：";
	private Detail mDetail;
	private GenericHeaderView mHeader;
	private LinearLayout mItemLayout;
	private MediaPlayerUtil mPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.work_detail_layout);
		mDetail = (Detail) getIntent().getSerializableExtra("detail");
		mHeader = (GenericHeaderView) findViewById(R.id.genericHeaderView1);
		mHeader.setTitle(mDetail.getTitle());
		mHeader.showBackButton();
		mItemLayout = (LinearLayout) findViewById(R.id.work_item_root_layout);
		init();
	}

	private void init() {
		while (mItemLayout.getChildCount() > 1)
			mItemLayout.removeViewAt(1);
		TextView typeView = (TextView) mItemLayout.findViewById(R.id.type_textView1);
		TextView titleView = (TextView) mItemLayout.findViewById(R.id.title_textView2);
		ImageView typeImage = (ImageView) findViewById(R.id.imageView1);
		if (mDetail instanceof WorkDetail) {
			final WorkDetail work = (WorkDetail) mDetail;
			typeView.setText(work.getWorkType());
			titleView.setText(work.getWorkTitle());
			typeImage.setBackgroundResource(SPOKEN.equals(work.getWorkType()) ? R.drawable.class_language : R.drawable.class_writing);
			if (work.getReadedWork() != null) {
				String comment = work.getReadedWork().getOverallComment();
				addRow("老师批阅了你的作业  分数：" + work.getReadedWork().getScore(), work.getReadedWork().getReadedTime(),
						HtmlHelper.fromHtml("状态：" + (work.getWorkStatus() == 3 ? "需重写" : "通过") + "<br>评语：" + (comment == null ? "暂无评论" : comment)));
			}
			for (int i = 0; i < work.getSubmitWorks().size(); i++) {
				final WorkDetail.SubmitedWork sw = work.getSubmitWorks().get(i);
				String label = sw.getStatus() == 4 ? "你撤回了已提交的作业" : sw.getStatus() == 5
						? "系统批阅了你的作业  分数：" + sw.getScore() : "你成功提交了作业";
				View row = addRow(label, sw.getSubmitDate(), sw.getStatus() == 4 ? null : HtmlHelper.fromHtml("作业说明：" + (sw.getDesc() == null ? "无" : sw.getDesc())));
				final String file = sw.getFileUrl() != null && !sw.getFileUrl().equals("") ? sw.getFileUrl() : sw.getRemoteFilePath();
				if (i == 0 && SPOKEN.equals(work.getWorkType()) && file != null) {
					row.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mPlayer == null)
								mPlayer = new MediaPlayerUtil(file, v);
							if (mPlayer.ismPlaying())
								mPlayer.stopPlay();
							else
								mPlayer.play();
						}
					});
				}
			}
			WorkDetail.NewWork newWork = work.getNewWork();
			addRow("班级发布了新作业", newWork.getReleaseDate(), HtmlHelper.fromHtml("标题：" + newWork.getTitle() + "<br>开始时间："
					+ DateUtil.toDateString1(newWork.getStartDate()) + "<br>结束时间：" + DateUtil.toDateString1(newWork.getEndDate())
					+ (newWork.getDesc() == null || newWork.getDesc().equals("") ? "" : "<br>作业要求：" + newWork.getDesc())
					+ (newWork.isAutoGrade() ? "<br>朗读内容：" + newWork.getSpokenModel() : "")));
			if (SPOKEN.equals(work.getWorkType()))
				setHeaderButton(work);
		} else if (mDetail instanceof ResourceDetail) {
			final ResourceDetail rd = (ResourceDetail) mDetail;
			typeImage.setBackgroundResource(R.drawable.class_pictureresources);
			typeView.setText("资源：");
			titleView.setText(rd.getResourceTitle());
			View row = addRow(rd.getResourceName(), rd.getPublicDate(), HtmlHelper.fromHtml(rd.getResourceDesc() == null ? "" : rd.getResourceDesc()));
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (FileUtil.isVideoFile(rd.getResourceRemotePath())) {
						startActivity(new Intent(WorkDetailActivity.this, VideoPlayActivity.class).putExtra("filePath", rd.getResourceRemotePath()));
					} else if (FileUtil.isAudioFile(rd.getResourceRemotePath())) {
						if (mPlayer == null)
							mPlayer = new MediaPlayerUtil(rd.getResourceRemotePath(), v);
						if (mPlayer.ismPlaying())
							mPlayer.stopPlay();
						else
							mPlayer.play();
					}
				}
			});
		} else if (mDetail instanceof ExamDetail) {
			ExamDetail exam = (ExamDetail) mDetail;
			typeImage.setBackgroundResource(R.drawable.class_exam);
			typeView.setText("考试：");
			titleView.setText(exam.getExamTitle());
			if (exam.getExamPiyue() != null)
				addRow(getString(R.string.detail_exam_piyue) + "  分数：" + String.format("%.1f", exam.getExamPiyue().getScore()), exam.getExamPiyue().getPiyueDate(), null);
			if (exam.getExamSubmit() != null)
				addRow(getString(R.string.detail_exam_submited), exam.getExamSubmit().getSubmitedDate(), null);
			addRow(getString(R.string.detail_exam_public), exam.getCreateTime(), HtmlHelper.fromHtml("考试时间：" + DateUtil.toDateString1(exam.getStartTime())
					+ " 至" + DateUtil.toDateString1(exam.getEndTime()) + "<br>考试时长：" + exam.getExamTime() + "分钟<br>迟到时间："
					+ ("0".equals(exam.getIsLate()) ? "无限制" : exam.getLateTime() + "分钟") + "<br>考试次数："
					+ (exam.getLimitTimes() == 0 ? "无限制" : exam.getLimitTimes() + "次，剩余" + exam.getYuci() + "次")));
		}
	}

	private View addRow(String label, Date date, CharSequence body) {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setPadding(0, 15, 0, 10);
		LinearLayout line = new LinearLayout(this);
		TextView labelView = new TextView(this);
		labelView.setText(label);
		labelView.setTextColor(getResources().getColor(R.color.detail_title_blue));
		line.addView(labelView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		TextView dateView = new TextView(this);
		dateView.setText(DateUtil.formDate(date));
		dateView.setTextColor(getResources().getColor(R.color.detail_title_blue));
		line.addView(dateView);
		row.addView(line);
		if (body != null) {
			TextView bodyView = new TextView(this);
			bodyView.setText(body);
			bodyView.setTextColor(getResources().getColor(R.color.class_title_background_color));
			row.addView(bodyView);
		}
		mItemLayout.addView(row);
		View divider = new View(this);
		divider.setBackgroundColor(getResources().getColor(R.color.fenge_line));
		mItemLayout.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
		return row;
	}

	private void setHeaderButton(final WorkDetail work) {
		int status = work.getWorkStatus();
		if (status == 0 || status == 4 || status == 3) {
			mHeader.setRightButtonText(status == 3 ? "重写作业" : "提交作业");
			mHeader.setRightButtonListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (DateUtil.isExpired(work.getNewWork().getEndDate())) {
						Toast.makeText(WorkDetailActivity.this, "作业已过期！", Toast.LENGTH_LONG).show();
					} else {
						stopPlay();
						startActivity(new Intent(WorkDetailActivity.this, SubmitWorkActivity.class).putExtra("detail", work));
						finish();
					}
				}
			});
		} else if (status == 1 || status == 5) {
			mHeader.setRightButtonText("撤回作业");
			mHeader.setRightButtonListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String result = URLConnectionUtil.doGet(String.format(WebURLConstans.HomeWorkConstsKey.HOMEWORK_BACK, work.getId(),
							ManagerFactory.managerFactory().accountManager().getUserId()));
					if ("true".equals(result)) {
						// The withdrawal shows as a copy of the newest submission with status 4.
						WorkDetail.SubmitedWork sw = work.getSubmitWorks().get(0);
						work.getSubmitWorks().add(0, work.new SubmitedWork(Calendar.getInstance().getTime(), sw.getFileName(),
								sw.getRemoteFilePath(), sw.getFileUrl(), sw.getRecordTime(), 4));
						work.setWorkStatus(4);
						work.setReadedWork(null);
						sendBroadcast(new Intent(HomeWorkActivity.HOMEWORKLIST_ACTION));
						init();
						setHeaderButton(work);
					} else {
						Toast.makeText(WorkDetailActivity.this, "撤回作业失败！", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	private void stopPlay() {
		if (mPlayer != null && mPlayer.ismPlaying())
			mPlayer.stopPlay();
	}

	@Override
	protected void onPause() {
		stopPlay();
		super.onPause();
	}
}
