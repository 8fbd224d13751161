/*
 * Pages through one question's sub-questions, with one inflated page for each. setData stores the
 * sub-questions, saved records, submission flag and title, then rebuilds every page with
 * createViews and registers this pager with RecordHelper. The constructors also call createViews,
 * but at that point no sub-questions are set, so only the scroller is configured. Each page shows
 * the titles, answer analysis, attached media in ClassTestQuestionsList, and options in either
 * ClassTestOptionsList or ClassTestGridView. getData collects the answer from whichever options
 * view is visible on each page.
 */
package com.syrarel.leiapp.classtest.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.classtest.activity.ClassTestActivity;
import com.syrarel.leiapp.classtest.adapter.ClassTestPagerAdapter;
import com.syrarel.leiapp.classtest.model.ClassTestDetail.DetailEntity.QuestionsEntity;
import com.syrarel.leiapp.classtest.model.ClassTestRecord;
import com.syrarel.leiapp.classtest.utils.MediaFile;
import com.syrarel.leiapp.classtest.utils.RecordHelper;
import com.syrarel.leiapp.classtest.utils.ViewPagerScroller;

import java.util.ArrayList;
import java.util.List;

public class ClassTestSecondViewPager extends ViewPager {

	/**
	 * Holds one page per sub-question, in the same order; the pager adapter and getData both walk
	 * it.
	 */
	private List<View> list;
	/**
	 * Set only in setData, and onPageScrolled reads it, so setData has to have run before pages
	 * scroll.
	 */
	private ClassTestActivity mActivity;
	
	private Context mContext;
	private List<QuestionsEntity.SubQuestionsEntity> subQuestionsEntityList;// 小题集合
	private int questionId;// 大题id
	private List<ClassTestRecord> recordDB;
	private String questionTitle;

	private boolean submitted;
	/**
	 * Shared by all pages while they are built, so it is reset to true for every sub-question.
	 */
	private boolean listOrGrid = true;
	private boolean tag = true;
	
	public ClassTestSecondViewPager(Context context) {
		super(context);
		// subQuestionsEntityList is still null here, so createViews only sets up the scroller and
		// an empty page list.
		createViews(context);
	}

	public ClassTestSecondViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		createViews(context);
	}

	public void setData(Context mContext,
			List<QuestionsEntity.SubQuestionsEntity> subQuestionsEntityList,
			boolean isSubmitted, int questionId, List<ClassTestRecord> recordDB, String title) {
		this.questionTitle = title;
		this.recordDB = recordDB;
		this.subQuestionsEntityList = subQuestionsEntityList;
		this.questionId = questionId;
		this.submitted = isSubmitted;
		// The context has to be a ClassTestActivity, or this cast throws ClassCastException.
		this.mActivity = (ClassTestActivity) mContext;
		this.mContext = mContext;
		// Rebuilds the page list from scratch and sets a new adapter, so calling setData again
		// replaces all pages.
		createViews(mContext);
		RecordHelper.getInstance().addSecondViewPager(this);
	}

	/**
	 * Result follows page order and skips pages whose answer is null or empty. Each child getData
	 * call builds a fresh record, so a visible child is asked up to four times.
	 */
	public List<ClassTestRecord> getData() {
		List<ClassTestRecord> array = new ArrayList<ClassTestRecord>();
		for (View v : list) {

			ClassTestOptionsList classTestOptionsList = (ClassTestOptionsList) v
					.findViewById(R.id.options_list);
			ClassTestGridView classTestGridView = (ClassTestGridView) v
					.findViewById(R.id.options_gridview);

			if (classTestOptionsList.getVisibility() == View.VISIBLE) {
				if (classTestOptionsList.getData() != null
						&& classTestOptionsList.getData().getAnswer() != null
						&& !classTestOptionsList.getData().getAnswer()
								.equals(""))
					array.add(classTestOptionsList.getData());
			} else if (classTestGridView.getVisibility() == View.VISIBLE) {
				if (classTestGridView.getData() != null
						&& classTestGridView.getData().getAnswer() != null
						&& !classTestGridView.getData().getAnswer().equals(""))
					array.add(classTestGridView.getData());
			}
		}
		return array;
	}

	private void createViews(Context context) {
		mContext = context;
		list = new ArrayList<View>();
		ViewPagerScroller scroller = new ViewPagerScroller(context);
		// Page changes animate over 500 ms through ViewPagerScroller.
		scroller.setScrollDuration(500);
		scroller.initViewPagerScroll(this);
		if (subQuestionsEntityList != null) {
			for (int i = 0; i < subQuestionsEntityList.size(); i++) {
				QuestionsEntity.SubQuestionsEntity subQuestionsEntity = subQuestionsEntityList
						.get(i);
				View v = LayoutInflater.from(context).inflate(
						R.layout.activity_classtest_options, null);

				LinearLayout options_every_analysis = (LinearLayout) v.findViewById(R.id.options_every_analysis);
				// The analysis block is shown only after submission.
				if (submitted) {
					options_every_analysis.setVisibility(View.VISIBLE);
				} else {
					options_every_analysis.setVisibility(View.GONE);
				}
				
				TextView viewpager_pageNum = (TextView) v.findViewById(R.id.viewpager_pageNum);
				// Shows the page position, e.g. the second of five sub-questions reads "2/5".
				viewpager_pageNum.setText((i + 1) + "/"	+ subQuestionsEntityList.size());
				
				TextView big_title_text = (TextView) v.findViewById(R.id.big_title_text);
				// questionTitle must not be null here. "&nbsp;" is removed before the HTML is
				// rendered.
				big_title_text.setText(Html.fromHtml(questionTitle.replaceAll("&nbsp;", "").trim()));
				big_title_text.setFocusable(true);
				big_title_text.setFocusableInTouchMode(true);
				big_title_text.requestFocus();
				
				TextView little_title_text = (TextView) v.findViewById(R.id.little_title_text);
				little_title_text.setText((i + 1) + "."+ Html.fromHtml(subQuestionsEntity.getTitle().replace("&nbsp;", "").trim()));
				
				TextView test_correct_answer = (TextView) v.findViewById(R.id.test_correct_answer);
				TextView test_submit_answer = (TextView) v.findViewById(R.id.test_submit_answer);
				TextView test_answer_Analysis = (TextView) v.findViewById(R.id.test_answer_Analysis);
				// A null answer leaves the label with nothing after it.
				if (subQuestionsEntity.getCorrectAnswer() != null) {
					test_correct_answer.setText("正确答案:" + subQuestionsEntity.getCorrectAnswer());
				} else {
					test_correct_answer.setText("正确答案:");
				}
				if (subQuestionsEntity.getSubmitAnswer() != null) {
					test_submit_answer.setText("你的选择:"+ subQuestionsEntity.getSubmitAnswer());
				} else {
					test_submit_answer.setText("你的选择:");
				}
				if (subQuestionsEntity.getAnswerAnalysis() != null) {
					// htmlToText is used instead of Html.fromHtml, so "<br>" tags in the analysis
					// become real line breaks.
					test_answer_Analysis.setText(htmlToText(subQuestionsEntity.getAnswerAnalysis()
							.replace("&nbsp;", "").trim()));
				}
				
				ClassTestQuestionsList classTestQuestionsList = (ClassTestQuestionsList) v.findViewById(R.id.classtest_questions_list);
				// The media list is filled and shown only when the sub-question has at least one
				// link.
				if (subQuestionsEntity.getLinks() != null&&subQuestionsEntity.getLinks().size()>0) {
					classTestQuestionsList.setVisibility(View.VISIBLE);
					classTestQuestionsList.setData(mContext, subQuestionsEntity.getLinks());
				}
				
				// True/false questions always use the list. For other types, each option
				// overwrites listOrGrid, so the last option decides: grid when its link is an
				// image or video file. An empty option list uses the list.
				if (subQuestionsEntity.getType() == 4) {
					listOrGrid = true;
				} else {
					listOrGrid = true;
					for (int o = 0; o < subQuestionsEntity.getOptions().size(); o++) {
						String link = subQuestionsEntity.getOptions().get(o).getLink();
						if (link == null|| (!MediaFile.isImageFileType(link) && !MediaFile.isVideoFileType(link))) {
							listOrGrid = true;
						} else {
							listOrGrid = false;
						}
					}
				}
				if (listOrGrid) {
					ClassTestOptionsList classTestOptionsList = (ClassTestOptionsList) v.findViewById(R.id.options_list);
					classTestOptionsList.setVisibility(View.VISIBLE);
					// The sub-question id and saved records are passed on, so the options view can
					// restore this sub-question's earlier answer.
					classTestOptionsList.setData(subQuestionsEntityList.get(i), mContext, questionId, subQuestionsEntityList.get(i).getId(), recordDB);
				} else {
					ClassTestGridView classTestGridView = (ClassTestGridView) v.findViewById(R.id.options_gridview);
					classTestGridView.setVisibility(View.VISIBLE);
					classTestGridView.setData(
							subQuestionsEntityList.get(i), mContext,
							questionId, subQuestionsEntityList.get(i).getId(),recordDB);
				}
				list.add(v);
			}
			// The adapter is set only when sub-questions exist.
			setAdapter(new ClassTestPagerAdapter(list));
		}
	}
	
	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
		// Runs on every scroll callback, including intermediate offsets during a drag, so media
		// pauses as soon as a swipe starts.
		RecordHelper.getInstance().mediaPause();
		// The activity's first-use hint is hidden once the user scrolls, but only while its
		// firstTag is true.
		if (mActivity.test_first_remind.getVisibility()==View.VISIBLE&&mActivity.firstTag) {
			mActivity.test_first_remind.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Turns "<br>" tags, with or without attributes or "/", into newlines, then removes all other
	 * tags. For example, "a<br />b" and "a<br>b" both become "a\nb".
	 */
	public String htmlToText(String htmlStr) {
		String htmlStr2 = htmlStr;
		String regxpForBrTag = "<\\s*br\\b([^>]*)>";
		String regxpForHtml = "<([^>]*)>";
		htmlStr2 = htmlStr2.replaceAll(regxpForBrTag, "\n");
		// Runs after the "<br>" replacement, because this pattern matches every tag and would
		// otherwise delete the breaks too.
		htmlStr2 = htmlStr2.replaceAll(regxpForHtml, "");
		return htmlStr2;
	}

}
