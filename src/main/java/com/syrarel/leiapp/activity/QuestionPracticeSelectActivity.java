/*
 * Lets the user pick question types, difficulty levels and a question count for one category, then
 * fetches matching questions and opens the practice screen. On create it looks up the category
 * from the "type" extra and asks the question manager for its sub-types; that callback fills the
 * type names and their checked flags and hides the loading dialog. The type and level dialogs
 * share one lazily built AlertDialog.Builder and write checks straight into the boolean arrays.
 * The start handler turns those arrays into comma-separated ID strings, with "-1" for all or none.
 * On success it opens the practice activity unless the back key was pressed meanwhile.
 */
package com.syrarel.leiapp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.manager.QuestionManager;
import com.syrarel.leiapp.model.Question;
import com.syrarel.leiapp.model.QuestionTag;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.util.ViewUtil;
import com.syrarel.leiapp.view.GenericHeaderView;
import com.syrarel.leiapp.widget.MyDialog;
import com.syrarel.leiapp.widget.TosGallery;
import com.syrarel.leiapp.widget.WheelView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QuestionPracticeSelectActivity extends BaseActivity {

	/**
	 * Sub-type titles from the tag query; stays null until that query succeeds, and
	 * onStartAnswerClick does nothing while it is null.
	 */
	private String[] mQuestionTypes;

	private String[] mQuestionLevels;

	private AlertDialog.Builder builder;

	/**
	 * Checked flag per difficulty level, parallel to mQuestionLevels; index i stands for level i +
	 * 1 in the request.
	 */
	private boolean[] mLevels;

	private GenericHeaderView mHeaderView;

	/**
	 * Checked flag per sub-type, parallel to mQuestionTypes and mQuestionTags; all start checked
	 * when the tags arrive.
	 */
	private boolean[] mTypes;

	private int mQuestionScopeID;

	private int mTagTypeIndex;

	private TextView mQuestionTypeTextView;

	private TextView mQuestionLevelTextView;

	private TextView mQuestionCountTextView;

	private Dialog mQuestionCountDialog;

	private LinearLayout mQuestionTypeLayout, mQuestionLevelLayout, mQuestionCountLayout;

	private WheelView mWheel1;

	private Button mSelectNumberButton;

	private List<QuestionTag> mQuestionTags;

	/**
	 * Number of questions to request; starts at 5 and is replaced by the wheel choice.
	 */
	private int mQuestionCount = 5;

	private Dialog loadDialog;
	
	/**
	 * Set while a question request is in flight so repeated taps send no second request.
	 */
	private boolean loading;
	
	private LinearLayout mQuestionIntelligenceLayout;
	
	private QuestionTag questionTag;
	
	// 防止网络好时进入答题界面未按返回导致多打开一个答题界面
	private boolean finished;

	/**
	 * Message 1 is the only one handled and shows the fetch-failure toast; the handler is built
	 * during construction, so it runs on the main thread whichever thread posts to it.
	 */
	private Handler handler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			switch (msg.what) {
				case 1 :
					Toast.makeText(
							QuestionPracticeSelectActivity.this,
							"取题失败，请重试！",
							Toast.LENGTH_SHORT).show();
					break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question_practice_select_activity);
		
		mHeaderView = (GenericHeaderView) findViewById(R.id.genericHeaderView1);
		if (loadDialog == null) {
			loadDialog = new MyDialog(
					this,
					R.style.myDialogTheme,
					ViewUtil.inflate(QuestionPracticeSelectActivity.this, null,
							R.layout.commen_load_layout));
		}
		loadDialog.show();
		
		//获取传过来的参数
		mQuestionScopeID = getIntent().getIntExtra("level", -1);
		mTagTypeIndex = getIntent().getIntExtra("type", -1);
		
		questionTag = ManagerFactory.managerFactory().getQuestionManager().getQuestionType().get(mTagTypeIndex);
		
		mQuestionTypeTextView = (TextView) findViewById(R.id.question_type_textview);

		mQuestionLevelTextView = (TextView) findViewById(R.id.question_level_textview);

		mQuestionCountTextView = (TextView) findViewById(R.id.question_count_textview);
		
		mQuestionCountTextView.setText(getQuestionCount(mQuestionCount));

		mQuestionTypeLayout = (LinearLayout) findViewById(R.id.question_type_linearlayout);

		mQuestionLevelLayout = (LinearLayout) findViewById(R.id.question_level_linearlayout);

		mQuestionCountLayout = (LinearLayout) findViewById(R.id.question_count_linearlayout);
		
		mQuestionIntelligenceLayout = (LinearLayout) findViewById(R.id.question_intelligence_layout);

		mQuestionTypeLayout.setOnClickListener(this);

		mQuestionLevelLayout.setOnClickListener(this);

		mQuestionCountLayout.setOnClickListener(this);
		
		mQuestionIntelligenceLayout.setOnClickListener(this);

		// 获取题目分类
		ManagerFactory.managerFactory().getQuestionManager()
				.queryQuestionTags(questionTag.getId(), new QuestionManager.QuestionManagerCallback() {

					@Override
					public void onQuestionsRequestSucceed(ArrayList<Question> questions) {

					}

					@Override
					public void onQuestionsRequestFail(String error) {
						loadDialog.dismiss();
						handler.sendEmptyMessage(1);
					}

					@Override
					public void onQuestionTypesSuccessed(List<QuestionTag> tags) {
						mQuestionTags = tags;
						// Titles and flags are sized from the tag list so that index i in all
						// three refers to the same sub-type.
						mQuestionTypes = new String[mQuestionTags.size()];
						mTypes = new boolean[mQuestionTypes.length];

						for (int i = 0; i < mQuestionTags.size(); i++) {
							mQuestionTypes[i] = mQuestionTags.get(i).getTitle();
							mTypes[i] = true;
						}
						loadDialog.dismiss();
					}

					@Override
					public void onQuestionTagsRequestSuccessed(List<QuestionTag> chapterList,
							List<QuestionTag> knowledgePointList) {
						
					}
				});
		
		mQuestionLevels = getResources().getStringArray(R.array.question_level1);

		// Java fills new boolean arrays with false; init() later sets every level to checked.
		mLevels = new boolean[mQuestionLevels.length];

		// Both labels start as select-all, matching the all-checked state set for types and
		// levels.
		mQuestionTypeTextView.setText("全选");

		mQuestionLevelTextView.setText("全选");
		
		//设置HeaderView
		mHeaderView.setTitle(questionTag.getTitle()+"练习");

		mHeaderView.showBackButton();
		
		View view = ViewUtil.inflate(QuestionPracticeSelectActivity.this, null,
				R.layout.question_select_number_layout);
		mQuestionCountDialog = new MyDialog(QuestionPracticeSelectActivity.this,
				R.style.myDialogTheme, view);

		mWheel1 = (WheelView) view.findViewById(R.id.wheelView1);
		mSelectNumberButton = (Button) view.findViewById(R.id.select_number_button);
		mWheel1.setScrollCycle(true);
		mWheel1.setAdapter(new NumberAdapter());

		mSelectNumberButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The wheel position maps to a count through mData; position 4 gives mData[4] = 5
				// questions.
				int i = mWheel1.getSelectedItemPosition();

				mQuestionCount = mData[i];

				mQuestionCountTextView.setText(getQuestionCount(mQuestionCount));
				mQuestionCountDialog.cancel();
			}
		});
		
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		// The flag is written only from the OK button, so closing the tip any other way shows it
		// again on the next launch.
		boolean firstStartShown = pref.getBoolean("firstStartQuestion", false);
		if (!firstStartShown) {
			//初次启动显示提示
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("小提示：如何离线做题？");
			builder.setMessage("您进入题目后，本次选择的题目将被保存下来，下次进入该类题目时可直接离线做题。"
					+ "建议您在WIFI条件下，可选择多类别的题目保存至本地，这样您就可以离线做题啦！");
			builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					pref.edit().putBoolean("firstStartQuestion", true).commit();
					dialog.dismiss();
				}
			});
			Dialog dialog = builder.create();
			dialog.show();
		}

		init();

	}

	/**
	 * Runs after the wheel adapter is attached; the adapter reads mData when it draws, so the
	 * values 1 to 20 are in place by then.
	 */
	private void init() {
		for (int i = 0; i < mLevels.length; ++i) {
			mLevels[i] = true;
		}
		for (int i = 0; i < mData.length; ++i) {
			mData[i] = i + 1;
		}
	}

	private String getQuestionCount(int count) {
		return count + "道";
	}

	/**
	 * The shared builder is reset with this dialog's items and button on each call, so it must not
	 * be shown for types and levels at once.
	 */
	private void showQuestionTypeDialog() {
		builder.setTitle("");
		builder.setMultiChoiceItems(mQuestionTypes, mTypes,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						mTypes[which] = isChecked;
					}
				});
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// The label lists the checked titles separated by spaces; if every type is
				// checked, or none is, it shows select-all instead.
				boolean isAll = true;

				String temp = "";
				if (mTypes != null) {
					for (int i = 0; i < mTypes.length; ++i) {
						if (mTypes[i]) {
							temp += mQuestionTypes[i] + " ";
						} else {
							isAll = false;
						}
					}
				}
				if (isAll) {
					mQuestionTypeTextView.setText("全选");
				} else if(temp.equals("")){
					mQuestionTypeTextView.setText("全选");
				} else {
					mQuestionTypeTextView.setText(temp);
				}
			}
		});
		builder.create().show();
	}

	/**
	 * With levels {A, B, C} and only A and C checked, the label becomes "A C "; with all checked
	 * it shows select-all.
	 */
	private void showQuestionLevelDialog() {
		builder.setTitle("题目难度");
		builder.setMultiChoiceItems(mQuestionLevels, mLevels,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						mLevels[which] = isChecked;
					}
				});
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				boolean isAll = true;

				String temp = "";
				for (int i = 0; i < mLevels.length; ++i) {
					if (mLevels[i]) {
						temp += mQuestionLevels[i] + " ";
					} else {
						isAll = false;
					}
				}
				if (isAll) {
					mQuestionLevelTextView.setText("全选");
				} else {
					mQuestionLevelTextView.setText(temp);
				}
			}
		});
		builder.create().show();
	}

	public void onStartAnswerClick(View view) {

		if (mQuestionTypes != null && !loading) {
			// 设置开关，避免在分类数据请求的节点进入习题界面
			loading = true;

			// umeng 统计进入习题次数
			HashMap<String, String> eventData = new HashMap<String, String>();
			eventData.put("userId", ManagerFactory.managerFactory()
					.accountManager().getUserId()
					+ "");
			MobclickAgent.onEvent(this, "ON_ENTER_QUESTION_PRACTICE", eventData);

			if (loadDialog == null) {
				loadDialog = new MyDialog(
						this,
						R.style.myDialogTheme,
						ViewUtil.inflate(QuestionPracticeSelectActivity.this, null,
								R.layout.commen_load_layout));
			}
			loadDialog.show();

			// Tracks whether every box is checked; reset to true before the type pass.
			boolean temp = true;

			String level = "";

			for (int i = 0; i < mLevels.length; ++i) {
				if (mLevels[i]) {
					// Levels are sent 1-based; checks {true, false, true} build "1,3," and the
					// trailing comma is cut to "1,3".
					level += (i + 1) + ",";
				} else {
					temp = false;
				}
			}

			// Sending "-1" covers both all checked and none checked.
			if (level.equals("") || temp) {
				level = "-1";
			} else {
				level = level.substring(0, level.length() - 1);
			}

			temp = true;

			String typeIDs = "";

			if (mTypes != null) {
				for (int i = 0; i < mTypes.length; ++i) {
					if (mTypes[i]) {
						// Uses each checked tag's ID rather than its index, e.g. IDs 12 and 15
						// give "12,15".
						typeIDs += mQuestionTags.get(i).getId() + ",";
					} else {
						temp = false;
					}
				}
			}
			if (typeIDs.equals("") || temp) {
				typeIDs = "-1";
			} else {
				typeIDs = typeIDs.substring(0, typeIDs.length() - 1);
			}

			ManagerFactory.managerFactory().getQuestionManager()
					.queryQuestions(mQuestionScopeID,questionTag.getId(), typeIDs, level, mQuestionCount,
							new QuestionManager.QuestionManagerCallback() {

								@Override
								public void onQuestionsRequestSucceed(ArrayList<Question> questions) {
									loading = false;
									loadDialog.cancel();
									loadDialog = null;
									// Checks the manager's stored question list rather than the
									// callback argument, so an empty result shows the failure
									// toast.
									int count = ManagerFactory.managerFactory()
											.getQuestionManager().getQuestions().size();
									if (count <= 0) {
										handler.sendEmptyMessage(1);
									} else if(!finished){
										Intent intent = new Intent(
												QuestionPracticeSelectActivity.this,
												QuestionPracticeActivity.class);
										intent.putExtra("title",questionTag.getTitle()+"练习");
										startActivity(intent);
									}
								}

								@Override
								public void onQuestionsRequestFail(String error) {
									loading = false;
									loadDialog.cancel();
									loadDialog = null;
									handler.sendEmptyMessage(1);
								}

								@Override
								public void onQuestionTypesSuccessed(List<QuestionTag> tags) {

								}

								@Override
								public void onQuestionTagsRequestSuccessed(
										List<QuestionTag> chapterList,
										List<QuestionTag> knowledgePointList) {

								}
							});
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		// Built on first click and reused by both multi-choice dialogs.
		if (builder == null) {
			builder = new AlertDialog.Builder(this);
		}

		switch (id) {
			case R.id.question_type_linearlayout :
				showQuestionTypeDialog();
				break;
			case R.id.question_level_linearlayout :
				showQuestionLevelDialog();
				break;
			case R.id.question_count_linearlayout :
				mQuestionCountDialog.show();
				break;
		}
	}

	/**
	 * Wheel values, indexed by wheel position; init() sets mData[i] = i + 1, giving 1 to 20.
	 */
	private int[] mData = new int[20];

	private class NumberAdapter extends BaseAdapter {

		int mHeight = 50;

		public NumberAdapter() {
			// Row height is 60 dip converted to pixels; the initial 50 is always overwritten.
			mHeight = MetrisUtil.dip2Pixel(QuestionPracticeSelectActivity.this, 60);
		}

		public int getCount() {
			return mData != null ? mData.length : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView txtView = null;
			// Only new rows get size, colour and centring; a recycled convertView is assumed to be
			// a TextView set up earlier.
			if (convertView == null) {
				convertView = new TextView(QuestionPracticeSelectActivity.this);
				convertView.setLayoutParams(new TosGallery.LayoutParams(
						android.widget.AbsListView.LayoutParams.FILL_PARENT, mHeight));
				txtView = (TextView) convertView;

				txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
				txtView.setTextColor(0xFF000000);
				txtView.setGravity(android.view.Gravity.CENTER);
			}
			String text = mData[position] + "";
			if (txtView == null) {
				txtView = (TextView) convertView;
			}
			txtView.setText(text);
			return convertView;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Marks the screen as leaving so a late successful response does not open the practice
		// screen.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finished = true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

}
