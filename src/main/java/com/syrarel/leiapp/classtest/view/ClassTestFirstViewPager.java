/*
 * Builds one page per question of a class test, each showing the question text, an optional links
 * list and a nested ClassTestSecondViewPager for the sub-questions, with a DragScaleView tying the
 * text area to that pager. setData must be called first; it stores the detail and saved records
 * and inflates all pages at once. getData gathers the answer records from every nested pager in
 * page order. While the user scrolls, RecordHelper.mediaPause is called and the header title shows
 * the test date and the current page number.
 */
package com.syrarel.leiapp.classtest.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.classtest.adapter.ClassTestPagerAdapter;
import com.syrarel.leiapp.classtest.model.ClassTestDetail;
import com.syrarel.leiapp.classtest.model.ClassTestRecord;
import com.syrarel.leiapp.classtest.utils.RecordHelper;
import com.syrarel.leiapp.classtest.utils.ViewPagerScroller;
import com.syrarel.leiapp.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class ClassTestFirstViewPager extends ViewPager {

	private TextView header_title_textview;
	private List<View> list;
	private List<ClassTestRecord> recordDB;
	private ClassTestDetail classTestDetail;
	private Context mContext;
	private List<ClassTestDetail.DetailEntity.QuestionsEntity> questions;

	public ClassTestFirstViewPager(Context context) {
		super(context);
	}

	public ClassTestFirstViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(Context context, TextView header_title_textview,
			ClassTestDetail classTestDetail, List<ClassTestRecord> recordDB) {
		this.recordDB = recordDB;
		this.classTestDetail = classTestDetail;
		questions = classTestDetail.getDetail().getQuestions();
		mContext = context;
		this.header_title_textview = header_title_textview;
		createViews(context);
	}

	/**
	 * Returns null when no pages were built, and an empty list when pages exist but none holds
	 * answers.
	 */
	public List<ClassTestRecord> getData() {
		List<ClassTestRecord> record = new ArrayList<ClassTestRecord>();
		if (list != null && list.size() > 0) {
			for (View view : list) {
				ClassTestSecondViewPager pager = (ClassTestSecondViewPager) view
						.findViewById(R.id.viewPager);
				if (pager.getData().size() > 0 && pager.getData() != null) {
					record.addAll(pager.getData());
				}
			}
		} else {
			record = null;
		}
		return record;
	}

	private void createViews(Context context) {
		// The scroller is installed on this pager before the adapter is set, so it applies to
		// every page change.
		ViewPagerScroller scroller = new ViewPagerScroller(context);
		scroller.setScrollDuration(500);
		scroller.initViewPagerScroll(this);
		mContext = context;
		list = new ArrayList<View>();
		for (int i = 0; i < questions.size(); i++) {
			View view = LayoutInflater.from(context).inflate(
					R.layout.activity_classtest_test, null);
			TextView test_content = (TextView) view
					.findViewById(R.id.test_content);
			RelativeLayout test_content_rela = (RelativeLayout) view
					.findViewById(R.id.test_content_rela);
			// &nbsp; entities are dropped outright, not turned into spaces, before the tags are
			// stripped.
			test_content.setText(htmlToText(questions.get(i).getDesc()
					.replaceAll("&nbsp;", "")));
			ClassTestQuestionsList questionsList = (ClassTestQuestionsList) view
					.findViewById(R.id.classtest_questions_list);
			// The links list is made visible only when the question has links; otherwise it keeps
			// its layout visibility.
			if (questions.get(i).getLinks() != null
					&& questions.get(i).getLinks().size() > 0) {
				questionsList.setVisibility(View.VISIBLE);
				questionsList.setData(mContext, questions.get(i).getLinks());
			}
			
			ClassTestSecondViewPager viewPager = (ClassTestSecondViewPager) view
					.findViewById(R.id.viewPager);
			// Each nested pager gets the full recordDB rather than a filtered part, along with the
			// submitted flag and this question's id and title.
			viewPager.setData(context, questions.get(i).getSubQuestions(),
					classTestDetail.getDetail().isSubmitted(), questions.get(i)
							.getId(), recordDB, questions.get(i).getTitle());
			
			DragScaleView touchView = (DragScaleView) view
					.findViewById(R.id.touchView);
			touchView.setViewPager(test_content_rela, viewPager, mContext);
			list.add(view);
		}
		setAdapter(new ClassTestPagerAdapter(list));
	}

	@Override
	protected void onPageScrolled(int position, float offset,
			int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
		// Called on every scroll callback, not only when the page changes.
		RecordHelper.getInstance().mediaPause();
		if (header_title_textview != null) {
			if (list != null) {
				if (classTestDetail.getDetail() != null) {
					String starDate = DateUtil.parseDateLong(classTestDetail
							.getDetail().getStartDate(), "yyyy年MM月dd日");
					// position is zero-based, so the third of five pages reads (3/5) after the
					// formatted start date.
					String str = starDate + "测验（" + (position + 1) + "/"
							+ list.size() + ")";
					header_title_textview.setText(str);
				}
			} else {
				// With no pages built only the plain title is shown; a null detail leaves the
				// title unchanged.
				header_title_textview.setText("测验");
			}
		}
	}
	
	// Turns <br> tags into line breaks and strips all other HTML tags
	public String htmlToText(String html) {
	    // Any br tag matches the first pattern, so "a<br />b", "a<br>b" and "a<br/>b" all
	    // become "a\nb"; other tags are removed through the second pattern.
	    String regxpForBrTag = "<\\s*br\\b([^>]*)\\s*>"; 
	    // [^>] stops each match at the first '>', so '<b>x</b>' loses both tags and keeps x.
	    String regxpForHtml = "<([^>])*>";
	    return html.replaceAll(regxpForBrTag, "\n").replaceAll(regxpForHtml, "");
	  }
}
