/*
 * Lists the user's stored question groups and opens practice on one of them. Each group is a map
 * read by the keys "typeID", "count" and "typeTitle". onResume reloads the list from the question
 * manager on every return, switches between the list and the empty-state layout, and refreshes the
 * adapter. Tapping a row first has the manager load that group's stored questions, then starts the
 * practice activity with the count and title.
 */
package com.syrarel.leiapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.ViewUtil;
import com.syrarel.leiapp.view.GenericHeaderView;

import java.util.List;
import java.util.Map;

public class QuestionStoreActivity extends BaseActivity {
	
	private GenericHeaderView mHeaderView;
	
	private ListView mListView;
	
	private List<Map<String,Object>> mStoreQuestions;
	
	private StoreQuestionItemAdapter mQuestionListAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.questionstoreactivity);
		
		mHeaderView = (GenericHeaderView) findViewById(R.id.genericHeaderView1);
		
		mHeaderView.setTitle("收藏的题");
		
		mHeaderView.showBackButton();
		
		mListView = (ListView) findViewById(R.id.listView1);
		
		mQuestionListAdapter = new StoreQuestionItemAdapter(this);
		
		mListView.setAdapter(mQuestionListAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// Loads the chosen group into the question manager before the practice activity
				// starts, so the activity finds the questions already there.
				int questionTypeID = (Integer) mStoreQuestions.get(position).get("typeID");
				ManagerFactory.managerFactory().getQuestionManager().queryQuestionsFromStore(questionTypeID);
				Intent intent = new Intent(QuestionStoreActivity.this, QuestionPracticeActivity.class);
				intent.putExtra("count", (Integer) mStoreQuestions.get(position).get("count"));
				intent.putExtra("title", mStoreQuestions.get(position).get("typeTitle")+"练习");
				startActivity(intent);
				
			}
		});
		
		// mStoreQuestions is still null here, so the empty layout shows until onResume loads the
		// data.
		if(mStoreQuestions == null || mStoreQuestions.size() == 0){
			mListView.setVisibility(View.GONE);
			findViewById(R.id.no_store_question_layout).setVisibility(View.VISIBLE);
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reloaded each time the screen returns, so groups stored or removed elsewhere appear
		// without recreating the activity.
		mStoreQuestions = ManagerFactory.managerFactory().getQuestionManager().queryQuestionStore();
		if(mStoreQuestions == null || mStoreQuestions.size() == 0){
			mListView.setVisibility(View.GONE);
			findViewById(R.id.no_store_question_layout).setVisibility(View.VISIBLE);
		}else{
			mListView.setVisibility(View.VISIBLE);
			findViewById(R.id.no_store_question_layout).setVisibility(View.GONE);
		}
		
		mQuestionListAdapter.notifyDataSetChanged();
	}
	
	class StoreQuestionItemAdapter extends BaseAdapter {

		private Context mContext;

		public StoreQuestionItemAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {

			return mStoreQuestions == null ? 0 : mStoreQuestions.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated for every call; convertView is never reused.
			StoreItemView view = new StoreItemView(mContext);
			view.setCount((Integer) mStoreQuestions.get(position).get("count"));
			// A String argument selects StoreItemView's setTag(String) overload, which sets the
			// title text instead of View's tag object.
			view.setTag("" + mStoreQuestions.get(position).get("typeTitle"));

			return view;
		}

	}
	
	class StoreItemView extends LinearLayout {

		private Context mContext;

		private TextView mCountView, mTagView;

		public StoreItemView(Context context) {
			super(context);
			mContext = context;
			initView();
		}

		private void initView() {
			ViewUtil.inflate(mContext, this, R.layout.questionstoreitem);

			mTagView = (TextView) findViewById(R.id.question_tag_textview);

			mCountView = (TextView) findViewById(R.id.question_count_textview);
		}

		public void setCount(int count) {
			mCountView.setText(count + "道");
		}

		/**
		 * Overloads View.setTag(Object); only calls with a static String type reach this method
		 * and set the label.
		 */
		public void setTag(String tag) {
			mTagView.setText(tag);
		}
	}

}
