/*
 * Shows the options of one sub-question as a grid and tracks the chosen letters, restoring any
 * saved answer from recordDB. Before submission a tap toggles a letter: type 2 allows several, any
 * other type keeps one and, a second later, asks RecordHelper through a handler to move on from
 * this sub-question. After submission no tap listener is set and the adapter shows the submitted
 * and correct answers instead. Answers are letters joined by ';', which splitStr and getData
 * convert to and from lists.
 */
package com.syrarel.leiapp.classtest.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.syrarel.leiapp.classtest.adapter.OptionsGridViewAdapter;
import com.syrarel.leiapp.classtest.model.ClassTestDetail;
import com.syrarel.leiapp.classtest.model.ClassTestRecord;
import com.syrarel.leiapp.classtest.utils.RecordHelper;
import com.syrarel.leiapp.classtest.utils.SortAB;

import java.util.ArrayList;
import java.util.List;

/**
 * Option grid for one sub-question. selectedLetters holds the selected option letters, and getData turns
 * them into a ClassTestRecord.
 */
public class ClassTestGridView extends GridView {

	private int subQuestionId;
	private int questionId;
	private int type;
	private Context mContext;

	private List<ClassTestDetail.DetailEntity.QuestionsEntity.SubQuestionsEntity.OptionsEntity> optionsEntityList;
	private List<String> selectedLetters = new ArrayList<String>();
	private OptionsGridViewAdapter adapter;
	/**
	 * Filled only in the submitted state, from the sub-question's submitted and correct answer
	 * strings.
	 */
	List<String> submitAnswerList = new ArrayList<String>();
	List<String> correctAnswerList = new ArrayList<String>();
	private List<ClassTestRecord> recordDB;
	private ClassTestDetail.DetailEntity.QuestionsEntity.SubQuestionsEntity subQuestionsEntity;
	private boolean isThreadStop = true;
	/**
	 * Built with the no-argument constructor, so messages run on the looper of the thread that
	 * creates the view; the worker posts here so the scroll runs on that thread, not on the
	 * worker.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			RecordHelper.getInstance().scrollToNextBySubId(subQuestionId);
			isThreadStop = true;
		}
	};

	public ClassTestGridView(Context context) {
		super(context);
	}

	public ClassTestGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClassTestGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setData(ClassTestDetail.DetailEntity.QuestionsEntity.SubQuestionsEntity subQuestionsEntity, Context context,
			int questionId, int subQuestionId, List<ClassTestRecord> recordDB) {
		this.questionId = questionId;
		this.subQuestionId = subQuestionId;
		this.optionsEntityList = subQuestionsEntity.getOptions();
		this.subQuestionsEntity = subQuestionsEntity;
		this.recordDB = recordDB;
		this.type = subQuestionsEntity.getType();
		mContext = context;
		creatViews();
	}

	/**
	 * Returns null when nothing is selected. Several letters are ordered with SortAB and joined
	 * with ';', so the list A, C becomes "A;C"; a single letter such as B stays "B".
	 */
	public ClassTestRecord getData() {
		ClassTestRecord record;
		if (selectedLetters.size() > 0) {
			if (selectedLetters.size() > 1) {
				selectedLetters = SortAB.SortAb(selectedLetters);
			}
			record = new ClassTestRecord();
			record.setSubQuestionID(subQuestionId);
			record.setQuestionID(questionId);
			record.setType(subQuestionsEntity.getType());
			String answer = "";
			for (int i = 0; i < selectedLetters.size(); i++) {
				if (i == selectedLetters.size() - 1) {
					answer = answer + selectedLetters.get(i);
				} else {
					answer = answer + selectedLetters.get(i) + ";";
				}
			}
			record.setAnswer(answer);
		} else {
			record = null;
		}
		return record;
	}

	private void creatViews() {
		// The adapter receives this grid; changeSelected and showAnswer push selection state to it
		// afterwards.
		adapter = new OptionsGridViewAdapter(type, mContext, optionsEntityList,
				this);
		setAdapter(adapter);

		// Restores an earlier answer for this sub-question. splitStr appends, so selectedLetters is added
		// to, not replaced.
		if (recordDB != null && recordDB.size() > 0) {
			for (ClassTestRecord r : recordDB) {
				// Every record with this sub-question id is applied, so duplicate records add
				// their letters again.
				if (subQuestionId == r.getSubQuestionID()) {
					String str = r.getAnswer();
					splitStr(selectedLetters, str);
					adapter.changeSelected(selectedLetters);
				}
			}
		}
		// The submitted state comes from RecordHelper's stored detail, not from the entity passed
		// to setData, so RecordHelper must hold the detail before this runs.
		boolean isSubmitted = RecordHelper.getInstance().getClassTestDetail()
				.getDetail().isSubmitted();
		if (!isSubmitted) {
			setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Maps the cell index to a letter: 0 gives A, 2 gives C.
					String value = (char) (position + 65) + "";
					// Tapping a chosen letter deselects it for every type; a new letter is added
					// for type 2 and replaces the selection otherwise.
					if (selectedLetters.contains(value)) {
						selectedLetters.remove(value);
					} else {
						if (type == 2) {
							selectedLetters.add(value);
						} else {
							selectedLetters.clear();
							selectedLetters.add(value);
						}
					}
					adapter.changeSelected(selectedLetters);

					// The delayed advance also runs after a deselecting tap, since only the type
					// is checked.
					if (type != 2) {
						// isThreadStop is cleared before the worker starts and set again by the handler, so
						// taps made while it is false schedule no further advance.
						if (isThreadStop) {
							isThreadStop = false;
							// 其实就是强制延迟1秒钟再切换题目
							new Thread() {
								@Override
								public void run() {
									isThreadStop = false;
									try {
										sleep(1 * 1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

									// After the one-second sleep the message hands over to the
									// handler, which scrolls and re-arms isThreadStop.
									handler.sendEmptyMessage(0);
								}
							}.start();
						}
					}
				}
			});
		} else {
			// Submitted and correct answers are split by the same type rule as saved answers.
			splitStr(submitAnswerList, subQuestionsEntity.getSubmitAnswer());
			splitStr(correctAnswerList, subQuestionsEntity.getCorrectAnswer());
			adapter.showAnswer(submitAnswerList, correctAnswerList);
		}
	}

	/**
	 * Appends to list rather than replacing it, and ignores null. For type 2, "A;C" adds A and C;
	 * for any other type the whole string is one entry.
	 */
	public void splitStr(List<String> list, String str) {
		if (str != null) {
			if (type == 2) {
				String[] strarray = str.split("[;]");
				for (int i = 0; i < strarray.length; i++) {
					list.add(strarray[i]);
				}
			} else {
				list.add(str);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Let the grid take its full height so it can sit inside a scrolling parent
		int expandSpec = MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
