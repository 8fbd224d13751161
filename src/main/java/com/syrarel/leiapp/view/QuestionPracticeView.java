/*
 * Shows a full-size list whose first row picks a question scope and whose other rows are question
 * types. loadData asks the question manager for scopes and types, showing a loading dialog until a
 * callback arrives, and fills typeListData, which the adapter reads. Tapping row 0 opens a
 * single-choice dialog over the scope titles and rewrites row 0. Tapping any other row starts
 * QuestionPracticeSelectActivity with the chosen scope's id and the type's position.
 */
package com.syrarel.leiapp.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.QuestionPracticeSelectActivity;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.manager.QuestionManager;
import com.syrarel.leiapp.model.Question;
import com.syrarel.leiapp.model.QuestionTag;
import com.syrarel.leiapp.util.ViewUtil;
import com.syrarel.leiapp.widget.MyDialog;

import java.util.ArrayList;
import java.util.List;

public class QuestionPracticeView extends RelativeLayout {
	private Context mContext;
	/**
	 * Put before the selected scope title in row 0 so that row reads as a label rather than a
	 * plain item.
	 */
	private final String QUESTION_PREFIX = "题目范围: ";

	public QuestionPracticeView(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	public QuestionPracticeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();

	}

	private Dialog loadDialog;
	private List<QuestionTag> mQuestionScope;
	private List<QuestionTag> mQuestionType;

	private ListView mQuestionTypeListView;
	private QuestionTypeListAdapter mQuestionTypeListAdapter;
	/**
	 * Row 0 holds the scope label; row i holds the title of type i-1.
	 */
	private List<String> typeListData;

	/**
	 * Scope titles in the same order as mQuestionScope, so one index selects both a title and a
	 * tag.
	 */
	private String[] mLevelArray;
	/**
	 * Index of the current scope in mLevelArray and mQuestionScope; loadData resets it to 0.
	 */
	private int mCurrentSelected;
	/**
	 * Created once and kept, but its items and checked index are set again on every tap.
	 */
	private AlertDialog.Builder builder;
	/**
	 * Replaces row 0 with the prefixed title and refreshes the list; it does nothing while the
	 * list is empty, which is the case before data has loaded.
	 */
	private void onQuestionScopeChange(int selected){
		if(typeListData == null || typeListData.size() == 0){
			return;
		}
		typeListData.remove(0);
		typeListData.add(0, QUESTION_PREFIX
				+ mLevelArray[selected]);
		if (mQuestionTypeListAdapter != null) {
			mQuestionTypeListAdapter.notifyDataSetChanged();
		}
	}

	private void initView() {
		typeListData = new ArrayList<String>();
		if(loadDialog == null)
		{
			loadDialog = new MyDialog(mContext,
					R.style.myDialogTheme,
					ViewUtil.inflate(mContext, null,
							R.layout.commen_load_layout));
		}
		mQuestionTypeListView = new ListView(mContext);
		mQuestionTypeListView.setDrawingCacheEnabled(false);
		mQuestionTypeListView.setCacheColorHint(getResources().getColor(
				R.color.black));
		mQuestionTypeListView.setDivider(getResources().getDrawable(
				R.color.gray_line));
		mQuestionTypeListView.setDividerHeight(2);
		LayoutParams typeListParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mQuestionTypeListView.setLayoutParams(typeListParams);

		mQuestionTypeListAdapter = new QuestionTypeListAdapter();
		mQuestionTypeListView.setAdapter(mQuestionTypeListAdapter);
		mQuestionTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				 // Row 0 is the scope picker, not a question type.
				 if(position == 0){
					 if(builder == null){
						  builder = new AlertDialog.Builder(mContext);
						 builder.setTitle("请选择题目范围");
					 }
					
					    // Passing mCurrentSelected each time makes the dialog open with the
					    // current scope checked.
					    builder.setSingleChoiceItems(mLevelArray, mCurrentSelected, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Choosing the scope that is already selected only closes the
								// dialog, so row 0 is not rebuilt.
								if(mCurrentSelected != which){
								mCurrentSelected = which;
								
								onQuestionScopeChange(which);}
							}
						});
					    builder.create().show();
				 }else{
					 Intent i = new Intent(mContext, QuestionPracticeSelectActivity.class);
					 // Sends the scope's id, not its index. Rows after 0 only exist once loadData
					 // has filled mQuestionScope.
					 i.putExtra("level", mQuestionScope.get(mCurrentSelected).getId());
					
					 // Row 1 is the first type, so it sends 0; the value is a position in
					 // mQuestionType, not a tag id.
					 i.putExtra("type", position -1);
					 mContext.startActivity(i);
				 }
			}
		});
		addView(mQuestionTypeListView);
	}

	public void loadData() {
		// A request is made only while no scopes are held. Calls after a successful non-empty load
		// do nothing, and calls after a failed or empty load ask again.
		if (mQuestionScope == null || mQuestionScope.size() <= 0) {
			loadDialog.show();
			ManagerFactory.managerFactory().getQuestionManager()
					.queryQuestionScope(new QuestionManager.QuestionManagerCallback() {

						@Override
						public void onQuestionTypesSuccessed(
								List<QuestionTag> questionType) {
							loadDialog.dismiss();
						}

						@Override
						public void onQuestionTagsRequestSuccessed(
								List<QuestionTag> scope, List<QuestionTag> type) {
							// Example: scopes [A, B] and types [X, Y] give mLevelArray [A, B] and
							// typeListData [prefix+A, X, Y].
							mQuestionScope = scope;
							mQuestionType = type;
							mLevelArray = new String[mQuestionScope.size()];
							for(int i = 0; i < mQuestionScope.size(); i ++){
								mLevelArray[i] =  mQuestionScope.get(i).getTitle();
							}
							mCurrentSelected = 0;
							 // The plain title goes in first to reserve row 0;
							 // onQuestionScopeChange then swaps in the prefixed form.
							 if(mLevelArray.length > 0){
							   typeListData.add(mLevelArray[mCurrentSelected]);
							 }
							 for(int i = 0; i < mQuestionType.size();i  ++){
								 typeListData.add(mQuestionType.get(i).getTitle());
							 }
							 if(mLevelArray.length > 0){
								 onQuestionScopeChange(mCurrentSelected);
							 }else if (mQuestionTypeListAdapter != null) {
								 mQuestionTypeListAdapter.notifyDataSetChanged();
							 }
							loadDialog.dismiss();
						}

						// Each of the other callbacks only closes the loading dialog and leaves
						// the list unchanged.
						@Override
						public void onQuestionsRequestSucceed(
								ArrayList<Question> result) {
							loadDialog.dismiss();
						}

						@Override
						public void onQuestionsRequestFail(String errorMessage) {
							loadDialog.dismiss();
						}

					});
		}
	}

	class QuestionTypeListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return typeListData.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row text; click handling works from positions only.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call, and convertView is never reused.
			View v = ViewUtil.inflate(mContext, null,
					R.layout.question_type_item_layout);
			TextView t = (TextView) v.findViewById(R.id.textView1);
			t.setText(typeListData.get(position));
			if(position == 0){
				Drawable icon = getResources().getDrawable(R.drawable.arrow_down);
				// Makes the arrow's bounds 10 pixels larger than its minimum in each direction, so
				// it draws larger.
				icon.setBounds(0, 0, icon.getMinimumWidth() + 10, icon.getMinimumHeight()+10);
				t.setCompoundDrawables(null, null, icon, null);
			}else{
				// Only type rows get text size 18, given in scaled pixels by this overload.
				t.setTextSize(18);
			}
			return v;
		}

	}

}
