package com.syrarel.leiapp.widget;

import android.content.Context;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fill-in blanks written into a question's own text: each run of five or more underscores in the
 * TextView gets an EditText laid over it. The TextView is wrapped in a FrameLayout at its place to
 * hold them. The blanks are read-only until enabledEditTexts(); submit() reads them and locks them
 * again. fillBlankViewListener.onDraw() is called once the blanks exist.
 */
public class FillBlankView {

	public FillBlankViewListener fillBlankViewListener;

	private TextView mTextView;

	private ArrayList<String> mAnswers;

	private List<EditText> mEditTexts = new ArrayList<EditText>();

	public FillBlankView(TextView textView) {
		mTextView = textView;
	}

	/**
	 * The standard answers, one per blank.
	 */
	public void setAnswers(ArrayList<String> answers) {
		mAnswers = answers;
	}

	/**
	 * Puts the user's earlier answers into the blanks, in order; null leaves them as they are.
	 */
	public void setUserAnswers(ArrayList<String> userAnswers) {
		for (int i = 0; userAnswers != null && i < userAnswers.size() && i < mEditTexts.size(); i++) {
			mEditTexts.get(i).setText(userAnswers.get(i));
		}
	}

	public void setTargetViewAndText(final Context context, final TextView textView) {
		mTextView = textView;
		ViewGroup parent = (ViewGroup) textView.getParent();
		final FrameLayout frame = new FrameLayout(context);
		int index = parent.indexOfChild(textView);
		parent.removeViewAt(index);
		parent.addView(frame, index, textView.getLayoutParams());
		frame.addView(textView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Layout layout = textView.getLayout();
				if (layout == null) {
					return;
				}
				textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				Matcher matcher = Pattern.compile("_{5,}").matcher(textView.getText());
				while (matcher.find()) {
					int line = layout.getLineForOffset(matcher.start());
					float left = layout.getPrimaryHorizontal(matcher.start());
					float right = layout.getLineForOffset(matcher.end()) == line ? layout.getPrimaryHorizontal(matcher.end())
							: layout.getLineRight(line);
					EditText editText = new EditText(context);
					editText.setSingleLine();
					editText.setBackgroundDrawable(null);
					editText.setPadding(0, 0, 0, 0);
					editText.setGravity(Gravity.CENTER);
					editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize());
					editText.setEnabled(false);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (right - left),
							layout.getLineBottom(line) - layout.getLineTop(line));
					params.leftMargin = textView.getPaddingLeft() + (int) left;
					params.topMargin = textView.getPaddingTop() + layout.getLineTop(line);
					frame.addView(editText, params);
					mEditTexts.add(editText);
				}
				if (fillBlankViewListener != null) {
					fillBlankViewListener.onDraw();
				}
			}
		});
	}

	public void enabledEditTexts() {
		for (EditText editText : mEditTexts) {
			editText.setEnabled(true);
		}
	}

	/**
	 * The text of each blank, trimmed, in order; the blanks are locked afterwards.
	 */
	public ArrayList<String> submit() {
		ArrayList<String> answers = new ArrayList<String>();
		for (EditText editText : mEditTexts) {
			answers.add(editText.getText().toString().trim());
			editText.setEnabled(false);
		}
		return answers;
	}

	public interface FillBlankViewListener {
		void onDraw();
	}
}
