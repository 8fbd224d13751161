/*
 * Shows one sub-question's options through OptionsListViewAdapter and turns the learner's taps
 * into a saved answer. setData must run first. It adds "true" and "false" rows when the option
 * list is empty, then creatViews brings back earlier answers from stored records. Before
 * submission, creatViews installs a click listener that toggles letters in selectedLetters; after
 * submission, it shows the submitted and correct answers instead. For types other than 2, a tap
 * starts a one-second background wait that posts to handler, which asks RecordHelper to scroll to
 * the next sub-question. getData builds a ClassTestRecord from selectedLetters.
 */
package com.syrarel.leiapp.classtest.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.syrarel.leiapp.classtest.adapter.OptionsListViewAdapter;
import com.syrarel.leiapp.classtest.model.ClassTestDetail.DetailEntity.QuestionsEntity;
import com.syrarel.leiapp.classtest.model.ClassTestRecord;
import com.syrarel.leiapp.classtest.utils.RecordHelper;
import com.syrarel.leiapp.classtest.utils.SortAB;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one sub-question's options as a list. The current selection is kept in selectedLetters as option
 * letters, where position 0 is "A".
 */
public class ClassTestOptionsList extends ListView {

	private Context mContext;

	private int questionId;
	private int subQuestionId;

	private int type;
	private List<QuestionsEntity.SubQuestionsEntity.OptionsEntity> optionsEntityList;
	private QuestionsEntity.SubQuestionsEntity subQuestionsEntity;
	private List<String> selectedLetters = new ArrayList<String>();
	private OptionsListViewAdapter adapter;

	List<String> submitAnswerList = new ArrayList<String>();
	List<String> correctAnswerList = new ArrayList<String>();

	/**
	 * True when no delayed scroll is pending: a tap sets it false and the handler sets it back, so
	 * at most one waiting thread is started at a time.
	 */
	private boolean isThreadStop = true;
	private List<ClassTestRecord> recordDB;
	private String recordAnswer = null;

	public ClassTestOptionsList(Context context) {
		super(context);
	}

	public ClassTestOptionsList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(
			QuestionsEntity.SubQuestionsEntity subQuestionsEntity,
			Context mContext, int questionId, int subQuestionId,
			List<ClassTestRecord> recordDB) {
		this.questionId = questionId;
		this.subQuestionId = subQuestionId;
		// The two placeholder rows are added to the entity's own list, so a second setData on the
		// same entity finds two options and adds nothing more.
		if (subQuestionsEntity.getOptions().size() == 0) {
			QuestionsEntity.SubQuestionsEntity.OptionsEntity optionsEntity0 = new QuestionsEntity.SubQuestionsEntity.OptionsEntity();
			optionsEntity0.setTitle("true");
			QuestionsEntity.SubQuestionsEntity.OptionsEntity optionsEntity1 = new QuestionsEntity.SubQuestionsEntity.OptionsEntity();
			optionsEntity1.setTitle("false");
			subQuestionsEntity.getOptions().add(optionsEntity0);
			subQuestionsEntity.getOptions().add(optionsEntity1);
		}
		this.optionsEntityList = subQuestionsEntity.getOptions();
		this.subQuestionsEntity = subQuestionsEntity;
		this.recordDB = recordDB;
		this.type = subQuestionsEntity.getType();
		this.mContext = mContext;
		// creatViews reads type, mContext, recordDB and subQuestionsEntity, so it must come after
		// all of them are assigned.
		creatViews();
	}

	/**
	 * Returns null when nothing is selected. For type 4, "A" gives "true" and any other letter
	 * gives "false"; for other types, the letters are joined with ";", e.g. ["A","C"] gives "A;C".
	 */
	public ClassTestRecord getData() {
		ClassTestRecord classTestRecord = null;
		if (selectedLetters.size() > 0) {
			if (selectedLetters.size() > 1) {
				// selectedLetters itself is replaced by the returned list, so the field keeps that
				// order after this call.
				selectedLetters = SortAB.SortAb(selectedLetters);
			}
			classTestRecord = new ClassTestRecord();
			classTestRecord.setSubQuestionID(subQuestionId);
			classTestRecord.setQuestionID(questionId);
			classTestRecord.setType(subQuestionsEntity.getType());
			String answer = "";
			if (subQuestionsEntity.getType() == 4) {
				if (selectedLetters.get(0).equals("A")) {
					answer = "true";
				} else {
					answer = "false";
				}
			} else {
				for (int i = 0; i < selectedLetters.size(); i++) {
					if (i == selectedLetters.size() - 1) {
						answer = answer + selectedLetters.get(i);
					} else {
						answer = answer + selectedLetters.get(i) + ";";
					}
				}
			}
			classTestRecord.setAnswer(answer);
		}
		return classTestRecord;
	}

	private void creatViews() {
		adapter = new OptionsListViewAdapter(type, mContext, optionsEntityList);
		setAdapter(adapter);

		// Each stored record for this sub-question appends its answer to selectedLetters, so the earlier
		// selection is shown again.
		if (recordDB != null && recordDB.size() > 0) {
			for (ClassTestRecord classTestRecord : recordDB) {
				if (subQuestionId == classTestRecord.getSubQuestionID()) {
					recordAnswer = classTestRecord.getAnswer();
					splitStr(selectedLetters, recordAnswer);
					adapter.changeSelected(selectedLetters);
				}
			}
		}
		// Reads the submitted flag from the RecordHelper singleton, so the class test detail must
		// already be loaded there.
		boolean isSubmitted = RecordHelper.getInstance().getClassTestDetail()
				.getDetail().isSubmitted();
		if (!isSubmitted) {
			setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// option letter: 0 -> "A", 1 -> "B", ...
					String v = (char) (position + 65) + "";
					if (selectedLetters.contains(v)) {
						selectedLetters.remove(v);
					} else {
						// Type 2 keeps every tapped letter; all other types hold a single letter,
						// replacing the previous one.
						if (type == 2) {
							selectedLetters.add(v);
						} else {
							selectedLetters.clear();
							selectedLetters.add(v);
						}
					}
					adapter.changeSelected(selectedLetters);
					// Only single-answer types move on by themselves; repeated taps within the
					// second reuse the pending thread instead of starting another.
					if (type != 2) {
						if (isThreadStop) {
							isThreadStop = false;
							new Thread() {
								@Override
								public void run() {
									isThreadStop = false;
									try {
										sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									// The thread only posts a message; the scroll runs in
									// handleMessage on the Looper that the handler was bound to
									// when this view was constructed.
									handler.sendEmptyMessage(0);
								}
							}.start();
						}
					}
				}
			});
		} else {
			// After submission no click listener is set; both answer strings are parsed with the
			// same rules that are used to restore saved records.
			splitStr(submitAnswerList, subQuestionsEntity.getSubmitAnswer());
			splitStr(correctAnswerList, subQuestionsEntity.getCorrectAnswer());
			adapter.showAnswer(submitAnswerList, correctAnswerList);
		}
	}

	/**
	 * Appends to array without clearing it and adds nothing for null. For type 2, "A;C" adds "A"
	 * and "C"; for type 4, "true" adds "A", "false" adds "B" and any other text adds nothing; for
	 * other types, the whole string is added.
	 */
	public void splitStr(List<String> array, String str) {
		if (str != null) {
			if (type == 2) {
				String[] submit = str.split("[;]");
				for (int i = 0; i < submit.length; i++) {
					array.add(submit[i]);
				}
			} else if (type == 4) {
				if (str.equals("true")) {
					array.add("A");
				} else if (str.equals("false")) {
					array.add("B");
				}
			} else {
				array.add(str);
			}
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			RecordHelper.getInstance().scrollToNextBySubId(subQuestionId);
			isThreadStop = true;
		}
	};

	// measure at full content height so the list can sit inside a scrolling parent
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The top two bits of a MeasureSpec hold the mode, so the size is shifted right by two to
		// fit the remaining bits.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
