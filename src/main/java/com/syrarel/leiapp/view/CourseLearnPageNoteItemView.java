/*
 * Shows one editable note: an EditText filling a minimum-height box, with a delete icon pinned to
 * its bottom-right corner. The note text is written back into the LessonNoteTextItem on every text
 * change, on the Done action and on focus loss, and each write is followed by
 * onCourseLearnPageNoteConfirmed. Deleting empties the text, asking for confirmation first when it
 * is not blank, then reports onCourseLearnPageNoteDelete and hides the keyboard. Notes are capped
 * at 500 characters.
 */
package com.syrarel.leiapp.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.LessonNoteTextItem;
import com.syrarel.leiapp.util.EmojiconDecodeUtil;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.util.StyleUtil;

public class CourseLearnPageNoteItemView extends CourseLearnPageItemView {

	/**
	 * Minimum height of the note box in dip, converted to pixels with MetrisUtil; longer text can
	 * grow it.
	 */
	private static final int					LEARN_NOTE_ITEM_HEIGHT_DIP	= 80;
	/**
	 * Width and height of the square delete icon in dip.
	 */
	private static final int					LEARN_NOTE_DELETE_HEIGHT_DIP	= 32;

	private CourseLearnPageNoteItemViewCallback	mCourseLearnPageNoteItemViewCallback;

	private EditText							mNoteEditText;
	
	/**
	 * Set by any tap on delete and not cleared anywhere in this class. Once set, losing focus no
	 * longer saves the text.
	 */
	private boolean isDel = false;

	public CourseLearnPageNoteItemView(Context context) {
		super(context);
	}

	public CourseLearnPageNoteItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onSectionItemLayout() {

		setOrientation(LinearLayout.VERTICAL);

		final LessonNoteTextItem lessonNoteTextItem = (LessonNoteTextItem) getLessonSectionItem();

		RelativeLayout lessonNoteLayout = new RelativeLayout(mContext);
		LinearLayout.LayoutParams lessonNoteLayoutLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lessonNoteLayoutLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
		lessonNoteLayout.setMinimumHeight(MetrisUtil.dip2Pixel(mContext, LEARN_NOTE_ITEM_HEIGHT_DIP));
		lessonNoteLayout.setLayoutParams(lessonNoteLayoutLayoutParam);
		addView(lessonNoteLayout);

		final EditText noteEditText = new EditText(mContext);
		
		// The text is set before the text watcher is attached, so loading a note does not trigger
		// a save or callback.
		noteEditText.setText(EmojiconDecodeUtil.decode(lessonNoteTextItem.getText()));
		noteEditText.setTextColor(StyleUtil.getLearnPageTextColor());
		noteEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
		noteEditText.setGravity(Gravity.LEFT | Gravity.TOP);
		// IME_ACTION_DONE makes the keyboard's action key reach the editor-action listener below.
		noteEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		noteEditText.setPadding(8, 20, 8, 8);
		noteEditText.setBackgroundResource(R.drawable.course_learn_note_background);
		RelativeLayout.LayoutParams noteEditTextLayoutParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		noteEditText.setLayoutParams(noteEditTextLayoutParam);
		lessonNoteLayout.addView(noteEditText);

		ImageView deleteView = new ImageView(mContext);
		deleteView.setImageResource(R.drawable.course_learn_note_delete);
		RelativeLayout.LayoutParams deleteViewLayoutParam = new RelativeLayout.LayoutParams(
				MetrisUtil.dip2Pixel(mContext, LEARN_NOTE_DELETE_HEIGHT_DIP), MetrisUtil.dip2Pixel(mContext, LEARN_NOTE_DELETE_HEIGHT_DIP));
		deleteViewLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		deleteViewLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		deleteView.setPadding(10, 10, 5, 5);
		deleteView.setLayoutParams(deleteViewLayoutParam);
		lessonNoteLayout.addView(deleteView);
		
		deleteView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isDel=true;
				String noteText = noteEditText.getText().toString().trim();
				// The length is checked after trimming, so a whitespace-only note is deleted
				// without a dialog.
				if (noteText.length() > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage(R.string.course_menu_notes_delete_dialog_message);
					builder.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the text fires the text watcher first, which saves the
							// empty text and sends onCourseLearnPageNoteConfirmed before the
							// delete callback runs.
							noteEditText.setText("");
							LessonNoteTextItem lessonNoteTextItem = (LessonNoteTextItem) getLessonSectionItem();
							// mNoteEditText is the same EditText as noteEditText, so this stores
							// the now-empty text.
							lessonNoteTextItem.setText(mNoteEditText.getText().toString().trim());
							if (mCourseLearnPageNoteItemViewCallback != null) {
								mCourseLearnPageNoteItemViewCallback.onCourseLearnPageNoteDelete(CourseLearnPageNoteItemView.this);
							}
							InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager.hideSoftInputFromWindow(noteEditText.getWindowToken(), 0);
						}
					});
					builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancel leaves the text as it is, but isDel was already set by the
							// tap.
							dialog.dismiss();
						}
					});
					builder.create().show();
				}else{
					noteEditText.setText("");
					LessonNoteTextItem lessonNoteTextItem = (LessonNoteTextItem) getLessonSectionItem();
					lessonNoteTextItem.setText(mNoteEditText.getText().toString().trim());
					if (mCourseLearnPageNoteItemViewCallback != null) {
						mCourseLearnPageNoteItemViewCallback.onCourseLearnPageNoteDelete(CourseLearnPageNoteItemView.this);
					}
					InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(noteEditText.getWindowToken(), 0);
				}
				
			}
		});

		// Handles the keyboard action. It saves the untrimmed text, notifies, drops focus and
		// hides the keyboard.
		noteEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				LessonNoteTextItem lessonNoteTextItem = (LessonNoteTextItem) getLessonSectionItem();
				lessonNoteTextItem.setText(mNoteEditText.getText().toString());
				if (mCourseLearnPageNoteItemViewCallback != null) {
					mCourseLearnPageNoteItemViewCallback.onCourseLearnPageNoteConfirmed(CourseLearnPageNoteItemView.this);
				}
				noteEditText.setPressed(false);
				noteEditText.setSelected(false);
				// Clearing focus also fires the focus listener, which saves and notifies a second
				// time unless isDel is set.
				stopNoteEdit();
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(noteEditText.getWindowToken(), 0);
				// Returning false leaves the action unconsumed, so the editor's default handling
				// still runs.
				return false;
			}
		});

		mNoteEditText = noteEditText;
		
		mNoteEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Saves only on focus loss, not on focus gain.
				if(!hasFocus){
					if(!isDel){
						LessonNoteTextItem lessonNoteTextItem = (LessonNoteTextItem) getLessonSectionItem();
						lessonNoteTextItem.setText(mNoteEditText.getText().toString());
						if (mCourseLearnPageNoteItemViewCallback != null) {
							mCourseLearnPageNoteItemViewCallback.onCourseLearnPageNoteConfirmed(CourseLearnPageNoteItemView.this);
						}
					}
				}
			}
		});
		mNoteEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Caps the note at 500 characters by dropping the overflow from the text just
				// inserted and resetting the text. setText re-enters this method, which saves
				// the result.
				if (s.toString().length() > 500) {
					// Worked example: typing 20 characters at index 100 into a 490-character note
					// gives length 510, start 100 and end 120. Then cut = max(100, 120 - 10) =
					// 110, and the first 110 characters plus substring(120) give 500 characters.
					int end = start + count;
					// The max with start keeps the cut inside the inserted range, so text that was
					// there before is never removed.
					int cut = Math.max(start, end - (s.toString().length() - 500));
					noteEditText.setText(EmojiconDecodeUtil.decode(s.toString().substring(0, cut) + s.toString().substring(end)));
					// The cursor is placed at the cut point, limited to the new length.
					noteEditText.setSelection(Math.min(cut, noteEditText.length()));
					return;
				}
				LessonNoteTextItem lessonNoteTextItem = (LessonNoteTextItem) getLessonSectionItem();
				lessonNoteTextItem.setText(mNoteEditText.getText().toString());
				if (mCourseLearnPageNoteItemViewCallback != null) {
					mCourseLearnPageNoteItemViewCallback.onCourseLearnPageNoteConfirmed(CourseLearnPageNoteItemView.this);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}

	/**
	 * These three methods use mNoteEditText, which is assigned only in onSectionItemLayout, so
	 * they must not be called before that has run.
	 */
	public void startNoteEdit() {
		mNoteEditText.requestFocus();
	}

	public void stopNoteEdit() {
		mNoteEditText.clearFocus();
	}

	/**
	 * The note counts as being edited exactly while its EditText holds focus.
	 */
	public boolean isNoteEditing() {
		return mNoteEditText.hasFocus();
	}

	public void setCourseLearnPageNoteItemViewCallback(CourseLearnPageNoteItemViewCallback callback) {
		mCourseLearnPageNoteItemViewCallback = callback;
	}

	/**
	 * Implemented by the host page. Confirmed can arrive several times for one edit, one for each
	 * change, Done action and focus loss.
	 */
	public interface CourseLearnPageNoteItemViewCallback {

		void onCourseLearnPageNoteConfirmed(CourseLearnPageNoteItemView view);

		void onCourseLearnPageNoteDelete(CourseLearnPageNoteItemView view);
	}
}
