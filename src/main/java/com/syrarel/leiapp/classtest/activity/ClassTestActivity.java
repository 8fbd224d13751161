/*
 * Runs one class quiz. It takes the quiz detail from the launching intent or requests it, shows
 * the sub-questions in a pager, keeps answers in a local store, counts down to the quiz end date
 * and submits all answers as JSON. RecordHelper is a singleton shared with the pager and other
 * screens: this activity registers itself, the pager and the detail there, and clears it in
 * onDestroy. isSubmitted switches between answer mode and read-only mode, and it decides whether
 * saved answers are restored, the countdown runs, the answer card opens and back saves. A
 * successful submission deletes the local records and opens the report screen.
 */
package com.syrarel.leiapp.classtest.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.classtest.adapter.GridViewAdapter;
import com.syrarel.leiapp.classtest.manager.ClassTestManager;
import com.syrarel.leiapp.classtest.model.ClassTestDetail;
import com.syrarel.leiapp.classtest.model.ClassTestRecord;
import com.syrarel.leiapp.classtest.utils.ClassTestDao;
import com.syrarel.leiapp.classtest.utils.RecordHelper;
import com.syrarel.leiapp.classtest.view.ClassTestFirstViewPager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.message.utils.CommonUtils;
import com.syrarel.leiapp.util.LogUtil;
import com.syrarel.leiapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassTestActivity extends BaseActivity {

	private TextView header_title_textview;
	private ClassTestFirstViewPager viewPager;
	/**
	 * These come from the "classId" and "detailId" extras, with -1 when an extra is absent.
	 */
	public int classId, quizId;
	private List<ClassTestRecord> studyRecords;
	private ClassTestDetail mClassTestDetail;
	private int fromTestReport;
	private RelativeLayout not_loaded_test_detail;
	private ImageView test_what_foget;

	private PopupWindow popupWindow;
	/**
	 * The value stored in preferences once the first-use overlay has been shown. Any other stored
	 * value, including the default -1, shows the overlay again.
	 */
	private int STARTCODE = 88;
	private List<ClassTestRecord> record = new ArrayList<ClassTestRecord>();
	private Dialog dialog;
	private boolean isSubmitted = false;
	/**
	 * Filled by showPopupWindow with sub-question IDs in question order, so a grid position can be
	 * mapped back to an ID.
	 */
	private List<Integer> idList = new ArrayList<Integer>();
	public RelativeLayout test_first_remind;
	public ImageView test_first_remind_image;
	public boolean isFirst = false;
	public boolean firstTag = false;
	private Timer mTimer = new Timer();
	/**
	 * Seconds left until the end date. The timer thread counts it down, and the timeout submission
	 * fires when a tick finds it at 0.
	 */
	private int myTime;
	private boolean isTimeOut;
	/**
	 * Set while the pager settles onto a page. If a drag reaches idle without settling, the user
	 * tried to swipe past the last page.
	 */
	private boolean misScrolled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_classtest);
		CommonUtils.showLoadingDialog(this);
		classId = getIntent().getIntExtra("classId", -1);
		quizId = getIntent().getIntExtra("detailId", -1);
		fromTestReport = getIntent().getIntExtra("TestReport", -1);
		RecordHelper.getInstance().setClassTestActivity(this);
		mClassTestDetail = (ClassTestDetail) getIntent().getSerializableExtra(
				"classTestDetail");
		initView();

		if (mClassTestDetail == null) {
			loadData();
		} else {
			RecordHelper.getInstance().setClassTestDetail(mClassTestDetail);
			// The end date is compared with the current epoch milliseconds. A quiz past its end,
			// or already submitted, opens read-only.
			if (new Date().getTime() > mClassTestDetail.getDetail().getEndDate()
					|| mClassTestDetail.getDetail().isSubmitted()) {
				isSubmitted = true;
				mClassTestDetail.getDetail().setSubmitted(true);
			}
			initData();
		}
	}

	private void initData() {
		not_loaded_test_detail.setVisibility(View.GONE);
		test_what_foget.setClickable(true);
		// The loading dialog shown in onCreate or on reload is closed here and in every failure
		// path.
		CommonUtils.dialog.dismiss();
		studyRecords = new ArrayList<ClassTestRecord>();
		if (isSubmitted == false) {
			studyRecords = ClassTestDao.getInstance(this)
					.getStudyRecordsByDetailID(quizId);
		} else {
			test_what_foget.setVisibility(View.GONE);
		}
		viewPager.setData(this, header_title_textview, mClassTestDetail,
				studyRecords);

		// When the TestReport extra is 1, or the quiz is read-only, no countdown runs and no
		// automatic submission happens.
		if (fromTestReport != 1 && !isSubmitted) {
			Date date = new Date();
			// Integer division truncates the result. For example, an end 90,500 ms away gives 90
			// seconds.
			myTime = (int) ((mClassTestDetail.getDetail().getEndDate()
					- date.getTime()) / 1000);
			// When no time is left, the answers are submitted at once and the report is told the
			// quiz timed out.
			if (myTime <= 0) {
				isTimeOut = true;
				postData();
			} else {
				// The first tick runs immediately. With myTime 90, the tick that finds 0 comes
				// about 90 seconds later.
				mTimer.schedule(timerTask, 0, 1 * 1000);

			}
		}
		// 从解析返回时跳转到指定题目

		int subQuestion = -1;
		// A sub-question ID passed back from the analysis screen scrolls the pager to that
		// question.
		subQuestion = getIntent().getIntExtra("subQuestionId", -1);

		if (subQuestion != -1) {
			RecordHelper.getInstance().viewScrollTo(subQuestion);
		}

		viewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {

				// On the last page, a drag that ends without settling opens the answer card.
				// Setting misScrolled afterwards stops further idle events from opening it again.
				switch (state) {
				case ViewPager.SCROLL_STATE_DRAGGING:
					misScrolled = false;
					break;

				case ViewPager.SCROLL_STATE_SETTLING:
					misScrolled = true;
					break;

				case ViewPager.SCROLL_STATE_IDLE:
					if (isSubmitted == false) {
						if (viewPager.getCurrentItem() == viewPager.getAdapter()
								.getCount() - 1 && !misScrolled) {
							Intent intent = new Intent(ClassTestActivity.this,
									TestCardActivity.class);
							// The current answers go through RecordHelper because the answer card
							// reads them from there, not from the intent.
							List<ClassTestRecord> l = viewPager.getData();
							RecordHelper.getInstance().setClassTestRecordList(l);

							intent.putExtra("classId", classId);
							intent.putExtra("quizId", quizId);
							startActivityForResult(intent, 1);
						}
						misScrolled = true;
					}
					break;
				}
			}
		});
		showFirstRemind();
	}

	/**
	 * Shows the first-use overlay once per install, or again whenever STARTCODE changes, and sets
	 * isFirst for the views that check it.
	 */
	private void showFirstRemind() {
		SharedPreferences mSharedPreferences = this.getSharedPreferences(
				"BankAppSharedPreferenceClassTestFirstRemind", Context.MODE_PRIVATE);
		int _startCode = mSharedPreferences.getInt("classteststartcode", -1);
		if (_startCode != STARTCODE) {
			mSharedPreferences.edit().putInt("classteststartcode", STARTCODE)
					.commit();
			Editor editor = mSharedPreferences.edit();
			editor.commit();
			isFirst = true;
			test_first_remind.setVisibility(View.VISIBLE);
		}
	}

	public void initView() {
		header_title_textview = (TextView) findViewById(R.id.header_title_textview);
		viewPager = (ClassTestFirstViewPager) this.findViewById(R.id.viewPager);
		RecordHelper.getInstance().setFirstViewPager(viewPager);
		not_loaded_test_detail = (RelativeLayout) findViewById(R.id.not_loaded_test_detail);
		test_what_foget = (ImageView) findViewById(R.id.test_what_foget);
		test_first_remind = (RelativeLayout) findViewById(R.id.test_first_remind);
		test_first_remind_image = (ImageView) findViewById(R.id.test_first_remind_image);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_left_button:
			if (isSubmitted) {
				finish();
			} else {
				saveOrUpdateStudyRecords();
			}
			break;
		case R.id.test_what_foget:
			showPopupWindow();
			break;
		case R.id.reload_test_detail:
			loadData();
			CommonUtils.showLoadingDialog(this);
			CommonUtils.dialog.setCanceledOnTouchOutside(false);
			break;
		case R.id.ok:
			// The number of answered records is compared with RecordHelper's list of IDs. Fewer
			// answers ask for confirmation (dialog 2); otherwise the answers are submitted
			// directly.
			if (viewPager.getData().size() < RecordHelper.getInstance()
					.getIdList().size()) {
				showMessageDialog(2);
			} else {
				postData();
			}
			break;
		default:
			break;
		}
	}

	// 本地答案存储
	public void saveOrUpdateStudyRecords() {
		// Each record is tagged with quizId so that getStudyRecordsByDetailID(quizId) restores it
		// on the next visit. Saving happens before the dialog, so answers stay stored even if the
		// user cancels.
		record = viewPager.getData();
		if (record != null) {
			for (ClassTestRecord c : record) {
				c.setDetailID(quizId);
				LogUtil.err("answer" + c.getAnswer());
			}
			ClassTestDao.getInstance(this).saveOrUpdateStudyRecords(record);
		}
		showMessageDialog(1);
	}

	public void loadData() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put("type", 3);
		map.put("classId", classId);
		map.put("quizId", quizId);
		// On success, a detail past its end date is marked submitted before isSubmitted is copied.
		// A reply that isn't successful shows the reload view, whose button calls this method
		// again.
		new ClassTestManager(this).requestClassTestDetail(map,
				new ClassTestManager.ClassTestDetailManagerCallback() {

					@Override
					public void onClassTestDetailRequestSucceed(
							ClassTestDetail classTestDetail) {

						if (new Date().getTime() > classTestDetail.getDetail()
								.getEndDate()) {
							classTestDetail.getDetail().setSubmitted(true);
						}
						mClassTestDetail = classTestDetail;
						isSubmitted = classTestDetail.getDetail().isSubmitted();
						RecordHelper.getInstance().setClassTestDetail(
								classTestDetail);
						if (classTestDetail.isSuccess()) {
							initData();
						} else {
							not_loaded_test_detail.setVisibility(View.VISIBLE);
							test_what_foget.setClickable(false);
							CommonUtils.dialog.dismiss();
							ToastUtil.showToast(ClassTestActivity.this, "请求失败");
						}
					}

					@Override
					public void onClassTestDetailRequestFail(String error) {
						not_loaded_test_detail.setVisibility(View.VISIBLE);
						test_what_foget.setClickable(false);
						CommonUtils.dialog.dismiss();
						ToastUtil.showToast(ClassTestActivity.this,
								"断网了,请检查手机网络噻~");
					}
				});
	}

	private void postData() {
		CommonUtils.showLoadingDialog(this);
		// Failure or a false result keeps the activity and the local records, so the user can
		// retry.
		new ClassTestManager(this).submitAnswer(changeArrayDateToJson(),
				new ClassTestManager.ClassTestSubmitAnswerManagerCallback() {

					@Override
					public void onClassTestSubmitAnswerSucceed(boolean succeed) {
						if (succeed) {
							ClassTestDao.getInstance(ClassTestActivity.this)
									.deleteStudyRecord(quizId);
							Intent intent = new Intent(ClassTestActivity.this,
									TestReportActivity.class);
							// The timeout flag is added only when set, so the report can tell a
							// timed-out submission from a manual one.
							if (isTimeOut) {
								intent.putExtra("isTimeOut", isTimeOut);
							}
							intent.putExtra("classId", classId);
							intent.putExtra("quizId", quizId);
							CommonUtils.dialog.dismiss();
							startActivity(intent);
							finish();
						} else {
							CommonUtils.dialog.dismiss();
							ToastUtil.showToast(ClassTestActivity.this, "提交未成功");
						}
					}

					@Override
					public void onClassTestSubmitAnswerFail(String error) {
						CommonUtils.dialog.dismiss();
						ToastUtil.showToast(ClassTestActivity.this,
								"断网了,请检查手机网络噻~");
					}
				});
	}

	/**
	 * Builds {"classId", "userId", "quizId", "answers"} with one entry for each sub-question in
	 * detail order. For example, sub-questions 11 and 12 with a record only for 12 answered "B"
	 * give [{11, ""}, {12, "B"}]. If several records share a sub-question, the last one wins.
	 * Returns null when JSON building throws.
	 */
	public String changeArrayDateToJson() {
		String s = null;
		List<ClassTestRecord> l = viewPager.getData();
		try {
			JSONArray answers = new JSONArray();
			JSONObject object = new JSONObject();
			for (int i = 0; i < mClassTestDetail.getDetail().getQuestions()
					.size(); i++) {
				for (int j = 0; j < mClassTestDetail.getDetail()
						.getQuestions().get(i).getSubQuestions().size(); j++) {
					JSONObject obj = new JSONObject();
					boolean flag = false;
					int num = 0;
					for (int k = 0; k < l.size(); k++) {
						if (l.get(k).getSubQuestionID() == mClassTestDetail
								.getDetail().getQuestions().get(i)
								.getSubQuestions().get(j).getId()) {
							flag = true;
							num = k;
						}
					}
					obj.put(
							"questionId",
							mClassTestDetail.getDetail().getQuestions().get(i)
									.getSubQuestions().get(j).getId());
					if (flag) {
						obj.put("answer", l.get(num).getAnswer());
					} else {
						obj.put("answer", "");
					}
					answers.put(obj);
				}
			}
			object.put("classId", classId);
			object.put(
					"userId",
					ManagerFactory.managerFactory().accountManager()
							.getUserId());
			object.put("quizId", quizId);
			object.put("answers", answers);
			s = object.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return s;
	}

	public void showPopupWindow() {
		for (int i = 0; i < mClassTestDetail.getDetail()
				.getQuestions().size(); i++) {
			for (int j = 0; j < mClassTestDetail.getDetail()
					.getQuestions().get(i).getSubQuestions()
					.size(); j++) {
				idList.add(mClassTestDetail.getDetail()
						.getQuestions().get(i).getSubQuestions()
						.get(j).getId());
			}
		}
		View view = LayoutInflater.from(this).inflate(
				R.layout.classtest_check_pop, null);
		ImageButton cancel = (ImageButton) view
				.findViewById(R.id.header_cancel_button);
		GridView check_gridview = (GridView) view
				.findViewById(R.id.check_gridview);
		RelativeLayout rela = (RelativeLayout) view.findViewById(R.id.rela);
		cancel.setImageResource(R.drawable.icon_close);
		rela.setFocusable(true);
		rela.setFocusableInTouchMode(true);
		rela.requestFocus();

		if (mClassTestDetail != null) {
			record = viewPager.getData();
			check_gridview.setAdapter(new GridViewAdapter(this, record,
					mClassTestDetail));
			check_gridview.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The grid position indexes idList directly, so the grid must list
					// sub-questions in the same order as the detail.
					RecordHelper.getInstance().viewScrollTo(
							idList.get(position));
					popupWindow.dismiss();
				}
			});
		}

		// The popup takes the current size of the quiz layout and is anchored to its bottom
		// centre.
		popupWindow = new PopupWindow(view, findViewById(R.id.classtest_rela)
				.getWidth(), findViewById(R.id.classtest_rela).getHeight());
		popupWindow.setAnimationStyle(R.style.classtest_popwindow_style);
		popupWindow.showAtLocation((View) findViewById(R.id.classtest_rela),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
	}

	/**
	 * Flag 1 asks before leaving, after answers have been saved. Any other flag asks before
	 * submitting with unanswered questions. Cancel only closes the dialog.
	 */
	public void showMessageDialog(final int flag) {
		dialog = CommonUtils.getDialog(this, R.layout.classtest_dialog);
		LinearLayout test_dialog_back_linear = (LinearLayout) dialog
				.findViewById(R.id.test_dialog_back_linear);
		test_dialog_back_linear.setVisibility(View.VISIBLE);
		TextView titleMessage = (TextView) dialog
				.findViewById(R.id.titleMessage);
		TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
		TextView confirm = (TextView) dialog.findViewById(R.id.confirm);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		if (flag == 1) {
			titleMessage.setText("还未完成答题，确定退出吗？");
			confirm.setText("退出");
			dialog.show();
			confirm.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					ToastUtil.showToast(ClassTestActivity.this, "已为你保存答题记录");
					finish();
				}
			});
		} else {
			titleMessage.setText("还有未完成的题目，确定提交吗？");
			confirm.setText("确定");
			dialog.show();
			confirm.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					postData();
				}
			});
		}

	}

	@Override
	protected void onPause() {
		// Stops audio playback held by the shared helper while the screen is hidden.
		RecordHelper.getInstance().mediaPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cancelling the task and the timer stops a timeout submission from firing after the
		// activity is gone. The helper is then cleared, because it outlives this activity.
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		mTimer.cancel();
		RecordHelper.getInstance().mediaStop();
		RecordHelper.getInstance().clearData();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The switch is on the result code, not the request code. Any child returning result 1
		// must include the "subQuestionId" extra.
		switch (resultCode) {
		case 1:
			int subQuestion = -1;
			subQuestion = data.getIntExtra("subQuestionId", -1);
			RecordHelper.getInstance().viewScrollTo(subQuestion);
			break;
		default:
			break;
		}


	}

	/**
	 * Created on the main thread during construction, so the timer thread's message makes postData
	 * run on the UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			isTimeOut = true;
			postData();
		};
	};

	TimerTask timerTask = new TimerTask() {

		@Override
		public void run() {
			// The check comes before the decrement, so the message is sent once. Later ticks find
			// negative values and send nothing.
			if (myTime == 0) {
				handler.sendEmptyMessage(0);
			}
			myTime--;
		}
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press closes an open popup. In answer mode with a loaded detail, back
		// saves and asks before leaving, and the event is consumed. Long-press repeats and all
		// other keys fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
				&& popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			popupWindow = null;
			return true;
		} else {
			if (mClassTestDetail != null && keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0 && !isSubmitted) {
				saveOrUpdateStudyRecords();
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
		return true;
	}
}
