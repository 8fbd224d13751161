/*
 * Shows a report of the user's answered questions. On creation it binds the views, shows a loading
 * overlay and starts a chain of Handler messages: 0 starts a thread that posts 2, 2 asks the
 * question manager for the report, and its callback posts 1 carrying the report map. Message 1
 * passes the map to showData, which hides the overlay. It then shows an empty-report layout when
 * nothing was practiced, or fills in the counts, rankings and per-item list. The list adapter
 * reads the shared mData field, so showData replaces that list before notifying the adapter.
 */
package com.syrarel.leiapp.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.manager.QuestionManager;
import com.syrarel.leiapp.model.QuestionItem;
import com.syrarel.leiapp.util.ViewUtil;
import com.syrarel.leiapp.view.GenericHeaderView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuestionAnswerReportActivity extends BaseActivity {

	private GenericHeaderView mHeaderView;

	private LinearLayout mReportLayout;

	private RelativeLayout mNoReportLayout;

	private TextView mAnsweredQuestionCountTextView;

	private TextView mSchoolQuestionCountPaiMTextView;

	private TextView mSchoolQuestionCountPaiMTextView1;

	private TextView mSchoolMaxCountTextView;

	private TextView mRightAccuracyTextView;

	private TextView mSchoolRightAccuracyTextView;

	private TextView mPracticeCountTextView;

	private TextView mPracticeTimeTextView;

	private ListView mListView;

	private countAdapter mAdapter;

	/**
	 * Shared with countAdapter, whose getCount and getView read this field directly. It starts
	 * empty so the list has no rows until the report arrives.
	 */
	private List<QuestionItem> mData;

	private RelativeLayout mProgressLayout;

	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.questionanswerreportactivity);
		mHeaderView = (GenericHeaderView) findViewById(R.id.genericHeaderView1);
		mHeaderView.setTitle("答题报告");
		mHeaderView.showBackButton();
		initView();
	}

	private void initView() {
		mReportLayout = (LinearLayout) findViewById(R.id.report_layout);
		mNoReportLayout = (RelativeLayout) findViewById(R.id.no_report_layout);

		mAnsweredQuestionCountTextView = (TextView) findViewById(R.id.textView2);
		mSchoolQuestionCountPaiMTextView = (TextView) findViewById(R.id.textView4);
		mSchoolQuestionCountPaiMTextView1 = (TextView) findViewById(R.id.textView41);
		mSchoolMaxCountTextView = (TextView) findViewById(R.id.textView6);
		mRightAccuracyTextView = (TextView) findViewById(R.id.textView8);
		mSchoolRightAccuracyTextView = (TextView) findViewById(R.id.textView14);

		mPracticeCountTextView = (TextView) findViewById(R.id.textView11);
		mPracticeTimeTextView = (TextView) findViewById(R.id.textView12);

		mListView = (ListView) findViewById(R.id.listView1);

		mProgressLayout = (RelativeLayout) findViewById(R.id.loading_progress_bar_layout);
		mProgressBar = (ProgressBar) findViewById(R.id.loading_progress_bar);

		// The overlay stays visible until showData or the back key hides it, and onKeyDown checks
		// its visibility to decide what back does.
		mProgressLayout.setVisibility(View.VISIBLE);

		mData = new ArrayList<QuestionItem>();
		mAdapter = new countAdapter(this);
		mListView.setAdapter(mAdapter);

		// Starts the message chain on the main thread in the order 0, then 2, then 1.
		loadReportDataHandler.sendEmptyMessage(0);
	}

	/**
	 * Holds the worker started by message 0; message 1 interrupts it and clears the reference.
	 */
	private Thread thread;

	// 0: start the loading thread, 1: report loaded, 2: request the report
	private Handler loadReportDataHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);

			switch (msg.what) {
			case 0:
				// The thread only posts message 2, so answerReport itself is called from the
				// handler's thread, not from this one.
				thread = new Thread() {
					@Override
					public void run() {
						loadReportDataHandler.sendEmptyMessage(2);
					}
				};
				thread.start();
				break;
			case 1:
				if (thread != null) {
					thread.interrupt();
				}
				thread = null;
				showData((Map) msg.obj);
				break;
			case 2:
				// The callback wraps the map in message 1 and removes any queued message 0, so a
				// pending start cannot launch a second request thread.
				ManagerFactory.managerFactory().getQuestionManager()
						.answerReport(new QuestionManager.AnswerReportCallback() {

							@Override
							public void answerReport(Map<String, Object> reportMap) {
								Message msg = Message.obtain();
								msg.what = 1;
								msg.obj = reportMap;

								loadReportDataHandler.removeMessages(0);
								loadReportDataHandler.sendMessage(msg);
							}
						});
				break;
			default:
				break;
			}
		};
	};

	private void showData(Map<String, Object> reportMap) {
		// Drops any other queued report message so the screen is filled once from this map.
		loadReportDataHandler.removeMessages(1);
		mProgressBar.setVisibility(View.GONE);
		mProgressLayout.setVisibility(View.GONE);

		// Each cast here unboxes an Integer, so a missing key or a value of another type throws. A
		// count of 0 shows only the no-report layout; any other value, such as 12, shows the full
		// report.
		int temp = (Integer) reportMap.get("practicedQuestionCount");
		mAnsweredQuestionCountTextView.setText("" + temp);

		if (temp == 0) {
			mReportLayout.setVisibility(View.GONE);
			mNoReportLayout.setVisibility(View.VISIBLE);
		} else {
			mReportLayout.setVisibility(View.VISIBLE);
			mNoReportLayout.setVisibility(View.GONE);

			temp = (Integer) reportMap.get("paiM");
			int temp1 = (Integer) reportMap.get("paiMingAll");
			mSchoolQuestionCountPaiMTextView.setText("" + temp);
			// Rank and total go into two views, so paiM 3 and paiMingAll 120 display as "3" and
			// "/120".
			mSchoolQuestionCountPaiMTextView1.setText("/" + temp1);

			temp = (Integer) reportMap.get("rightAccuracy");
			mRightAccuracyTextView.setText("" + temp + "%");
			temp = (Integer) reportMap.get("accuracyPaiM");
			temp1 = (Integer) reportMap.get("accuracyPaiMingAll");
			// Accuracy rank and total share one view, so 5 and 120 display as "5/120".
			mSchoolRightAccuracyTextView.setText("" + temp + "/" + temp1);

			temp = (Integer) reportMap.get("practiceCount");
			mPracticeCountTextView.setText("" + temp);

			String practiceTime = (String) reportMap.get("practiceTime");
			mPracticeTimeTextView.setText(practiceTime);

			// The adapter reads mData, so it must be reassigned before notifyDataSetChanged for
			// the new rows to appear.
			mData = (List<QuestionItem>) reportMap.get("answeredQuestionCount");
			mAdapter.notifyDataSetChanged();
		}
	}

	private Spanned format(String source) {
		return Html.fromHtml(source);
	}

	/**
	 * Wraps the text's string form in bold tags for format to render, so 7 becomes "<b>7</b>".
	 */
	private String bold(Object text) {
		return new StringBuilder("<b>").append(text).append("</b>").toString();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While loading, back only hides the overlay, drops a pending start message and keeps
			// the activity open. A report that was already requested still arrives and fills the
			// screen.
			if (mProgressLayout.getVisibility() == View.VISIBLE) {
				mProgressBar.setVisibility(View.GONE);
				mProgressLayout.setVisibility(View.GONE);
				if (loadReportDataHandler != null) {
					loadReportDataHandler.removeMessages(0);
				}
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	class countAdapter extends BaseAdapter {
		private Context mContext;

		public countAdapter(Context ctx) {
			mContext = ctx;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the QuestionItem at that position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new row view on every call instead of reusing convertView.
			ItemView view = new ItemView(mContext);
			view.setTitle(mData.get(position).getItemText());
			view.setCount(mData.get(position).getIndex());
			return view;
		}
	}

	class ItemView extends LinearLayout {
		private Context mContext;

		private TextView mTitle;

		private TextView mCount;

		public ItemView(Context context) {
			super(context);

			mContext = context;
			initView();
		}

		private void initView() {
			// The row layout must be inflated into this view before the two lookups below can find
			// their TextViews.
			ViewUtil.inflate(mContext, this, R.layout.question_answered_report_count_item);

			mTitle = (TextView) findViewById(R.id.textView1);
			mCount = (TextView) findViewById(R.id.textView2);
		}

		public void setTitle(String title) {
			mTitle.setText(title);
		}

		public void setCount(int count) {
			// Concatenating with an empty string turns the int into text, because setText with a
			// bare int would treat it as a resource id.
			mCount.setText("" + count);
		}
	}
}
