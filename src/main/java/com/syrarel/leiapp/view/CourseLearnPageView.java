/*
 * Draws one lesson page as a vertical list and passes the user's taps on to the page callback.
 * setStoreCourse must come before setLessonSection, because every item view gets the course,
 * lesson and section through bindItemView. The callback must be set before any tap, since no
 * listener checks it. setLessonSection clears the page and walks the items in order. Test items
 * keep their selections inside the item objects, so a redrawn page shows the earlier choices and
 * submitting only hands the item over. Note editing is forwarded to the note view of the page
 * shown, if there is one.
 */
package com.syrarel.leiapp.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.Lesson;
import com.syrarel.leiapp.courseparse.LessonDidYouKnowTextItem;
import com.syrarel.leiapp.courseparse.LessonExampleTextItem;
import com.syrarel.leiapp.courseparse.LessonImageItem;
import com.syrarel.leiapp.courseparse.LessonImportantTextItem;
import com.syrarel.leiapp.courseparse.LessonLEIAudioItem;
import com.syrarel.leiapp.courseparse.LessonLEIPlainImageItem;
import com.syrarel.leiapp.courseparse.LessonLEIPlainTextItem;
import com.syrarel.leiapp.courseparse.LessonLEIPracticeItem;
import com.syrarel.leiapp.courseparse.LessonLEIRolePlayItem;
import com.syrarel.leiapp.courseparse.LessonLEIVideoItem;
import com.syrarel.leiapp.courseparse.LessonNoteTextItem;
import com.syrarel.leiapp.courseparse.LessonOptionTestItem;
import com.syrarel.leiapp.courseparse.LessonPPTItem;
import com.syrarel.leiapp.courseparse.LessonPlainTextItem;
import com.syrarel.leiapp.courseparse.LessonRememberTextItem;
import com.syrarel.leiapp.courseparse.LessonSection;
import com.syrarel.leiapp.courseparse.LessonSectionItem;
import com.syrarel.leiapp.courseparse.LessonStatementTestItem;
import com.syrarel.leiapp.courseparse.LessonThinkTextItem;
import com.syrarel.leiapp.courseparse.LessonVideoItem;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.util.StyleUtil;

import java.util.ArrayList;
import java.util.Collections;

/**
 * One lesson page. setLessonSection rebuilds the page from the section's items: the LEI items,
 * notes and reading blocks get their item views, the plain texts, images, videos and tests are
 * drawn here. Everything the user does that concerns the activity goes to the page callback.
 */
public class CourseLearnPageView extends LinearLayout {

	/**
	 * Option labels. The index wraps, so an eleventh option (index 10) is labelled A again, since
	 * 10 % 10 = 0.
	 */
	private static final String[] OPTION_LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J" };

	/**
	 * Set by the owner; every listener on this page calls it directly.
	 */
	private CourseLearnPageViewCallback mCourseLearnPageViewCallback;
	private StoreCourse mStoreCourse;
	private Lesson mLesson;
	private LessonSection mLessonSection;
	/**
	 * The note view of the page shown, or null. It is cleared whenever the page is rebuilt.
	 */
	private CourseLearnPageNoteItemView mNoteItemView;
	/**
	 * Set by setLessonSection and never cleared here, so a page stays inited through later
	 * redraws.
	 */
	private boolean mInited;

	public CourseLearnPageView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
	}

	public CourseLearnPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
	}

	public void setCourseLearnPageViewCallback(CourseLearnPageViewCallback callback) {
		mCourseLearnPageViewCallback = callback;
	}

	/**
	 * The page is at least this high, so a short page still fills the screen.
	 */
	public void setPageHeight(int pageHeight) {
		// Works through setMinimumHeight, so longer content still makes the page grow.
		setMinimumHeight(pageHeight);
	}

	/**
	 * lessonPosition indexes the course's lessons. The lesson found here is what each item view is
	 * bound to.
	 */
	public void setStoreCourse(StoreCourse storeCourse, int lessonPosition) {
		mStoreCourse = storeCourse;
		mLesson = storeCourse.getCourse().getLessons().get(lessonPosition);
	}

	/**
	 * True once a page has been drawn.
	 */
	public boolean inited() {
		return mInited;
	}

	public void setLessonSection(String lessonTitle, LessonSection lessonSection) {
		// Everything from the previous section goes first, including the note view reference, so
		// the note methods never reach a removed view.
		mInited = true;
		mLessonSection = lessonSection;
		mNoteItemView = null;
		removeAllViews();

		TextView titleTextView = new TextView(getContext());
		titleTextView.setText(lessonTitle);
		titleTextView.setTextAppearance(getContext(), R.style.GenericTinyDarkGrayTextView);
		titleTextView.setPadding(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing());
		addView(titleTextView);

		// Without items the page holds only the title.
		if (lessonSection.getItems() == null) {
			return;
		}
		// Views are added in item order, so the page reads as the section does. A type handled in
		// this switch never reaches addLEIItemView.
		for (LessonSectionItem item : lessonSection.getItems()) {
			switch (item.getType()) {
			// A note goes through addNoteItemView, which also keeps the view for note editing.
			case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_NOTE_TEXT:
				addNoteItemView((LessonNoteTextItem) item);
				break;
			case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_PLAIN_TEXT: {
				// The main text comes first, then each list entry as a block of its own.
				LessonPlainTextItem plainTextItem = (LessonPlainTextItem) item;
				addTextView(plainTextItem.getText(), 0);
				if (plainTextItem.getList() != null) {
					for (String text : plainTextItem.getList()) {
						addTextView(text, 0);
					}
				}
			} break;
			case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_THINK_TEXT:
				addThinkTextView((LessonThinkTextItem) item);
				break;
			case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_EXAMPLE_TEXT:
				addTextView(((LessonExampleTextItem) item).getText(), R.drawable.course_learn_example);
				break;
			case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_DIDYOUKNOW_TEXT:
				addTextView(((LessonDidYouKnowTextItem) item).getText(), R.drawable.course_learn_didyouknow);
				break;
			case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_REMEMBER_TEXT:
				addTextView(((LessonRememberTextItem) item).getText(), R.drawable.course_learn_remember);
				break;
			case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_IMPORTANT_TEXT:
				addTextView(((LessonImportantTextItem) item).getText(), R.drawable.course_learn_important);
				break;
			case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_PLAIN_TEXT:
				addTextView(((LessonLEIPlainTextItem) item).getText(), 0);
				break;
			case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_IMAGE:
				addImageView(((LessonImageItem) item).getImage(), null);
				break;
			case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_PLAIN_IMAGE:
				addImageView(((LessonLEIPlainImageItem) item).getImage(), null);
				break;
			case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_VIDEO:
				// Videos and slides show their image and keep the video path for the tap. Plain
				// images pass null, so a tap opens the image instead.
				addImageView(((LessonVideoItem) item).getCover(), ((LessonVideoItem) item).getVideo());
				break;
			case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_PPT:
				addImageView(((LessonPPTItem) item).getImage(), ((LessonPPTItem) item).getVideo());
				break;
			case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_TEST_OPTION:
				addOptionTestView((LessonOptionTestItem) item);
				break;
			case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_TEST_STATEMENT:
				addStatementTestView((LessonStatementTestItem) item);
				break;
			// Every other type goes to addLEIItemView, which skips the types it has no view for.
			default:
				addLEIItemView(item);
				break;
			}
		}
	}

	/**
	 * False on a page that has no note.
	 */
	public boolean isNoteEditing() {
		return mNoteItemView != null && mNoteItemView.isNoteEditing();
	}

	public void startNoteEdit() {
		if (mNoteItemView != null) {
			mNoteItemView.startNoteEdit();
		}
	}

	public void stopNoteEdit() {
		if (mNoteItemView != null) {
			mNoteItemView.stopNoteEdit();
		}
	}

	/**
	 * If a section has several notes, only the last one stays in mNoteItemView, so the edit
	 * methods reach that note alone.
	 */
	private void addNoteItemView(LessonNoteTextItem item) {
		mNoteItemView = new CourseLearnPageNoteItemView(getContext());
		mNoteItemView.setCourseLearnPageNoteItemViewCallback(new CourseLearnPageNoteItemView.CourseLearnPageNoteItemViewCallback() {

			@Override
			public void onCourseLearnPageNoteConfirmed(CourseLearnPageNoteItemView view) {
				// The item comes back from the view, which has held it since bindItemView.
				mCourseLearnPageViewCallback.onConfirmCourseNote(CourseLearnPageView.this, (LessonNoteTextItem) view.getLessonSectionItem());
			}

			@Override
			public void onCourseLearnPageNoteDelete(CourseLearnPageNoteItemView view) {
				mCourseLearnPageViewCallback.onDeleteCourseNote(CourseLearnPageView.this, (LessonNoteTextItem) view.getLessonSectionItem());
			}
		});
		bindItemView(mNoteItemView, item);
	}

	/**
	 * The LEI items and the reading block. Item types without a view are skipped.
	 */
	private void addLEIItemView(final LessonSectionItem item) {
		// Each case either sets itemView or returns, so bindItemView never gets an unset view.
		CourseLearnPageItemView itemView;
		switch (item.getType()) {
		case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_RESPONSE: {
			CourseLearnPageLEIAudioResponseItemView view = new CourseLearnPageLEIAudioResponseItemView(getContext());
			view.setCourseLearnPageLEIAudioResponseItemViewCallback(new CourseLearnPageLEIAudioResponseItemView.CourseLearnPageLEIAudioResponseItemViewCallback() {

				// The touch notices are not forwarded; only play and record changes reach the page
				// callback.
				@Override
				public void onCourseLearnPageLEIAudioResponseItemViewTouchPageStarted(CourseLearnPageLEIAudioResponseItemView view) {
				}

				@Override
				public void onCourseLearnPageLEIAudioResponseItemViewTouchPageFinished(CourseLearnPageLEIAudioResponseItemView view) {
				}

				@Override
				public void onCourseLearnPageLEIAudioResponseItemViewTouchStarted(CourseLearnPageLEIAudioResponseItemView view) {
				}

				@Override
				public void onCourseLearnPageLEIAudioResponseItemViewTouchFinished(CourseLearnPageLEIAudioResponseItemView view) {
				}

				@Override
				public void onCourseLearnPageLEIAudioResponseItemViewPlayStarted(CourseLearnPageLEIAudioResponseItemView view) {
					// The start and end of the item's audio go to the page callback as true and
					// false.
					mCourseLearnPageViewCallback.onPlayCourseLEIAudio(view, true);
				}

				@Override
				public void onCourseLearnPageLEIAudioResponseItemViewPlayFinished(CourseLearnPageLEIAudioResponseItemView view) {
					mCourseLearnPageViewCallback.onPlayCourseLEIAudio(view, false);
				}

				@Override
				public void onCourseLearnPageLEIAudioResponseItemViewRecordStarted(CourseLearnPageLEIAudioResponseItemView view) {
					mCourseLearnPageViewCallback.onRecordCourseLEIAudio(view, true);
				}

				@Override
				public void onCourseLearnPageLEIAudioResponseItemViewRecordFinished(CourseLearnPageLEIAudioResponseItemView view) {
					mCourseLearnPageViewCallback.onRecordCourseLEIAudio(view, false);
				}
			});
			itemView = view;
		} break;
		case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_AUDIO: {
			CourseLearnPageLEIAudioItemView view = new CourseLearnPageLEIAudioItemView(getContext());
			view.setCourseLearnPageLEIAudioItemViewCallback(new CourseLearnPageLEIAudioItemView.CourseLearnPageLEIAudioItemViewCallback() {

				@Override
				public void onCourseLearnPageLEIAudioItemViewTranscriptClicked(CourseLearnPageLEIAudioItemView view) {
					// The transcript is read from the captured item, not from the view.
					mCourseLearnPageViewCallback.onShowCourseTranscript(CourseLearnPageView.this, ((LessonLEIAudioItem) item).getTranscript());
				}

				@Override
				public void onCourseLearnPageLEIAudioItemViewPlayStarted(CourseLearnPageLEIAudioItemView view) {
					mCourseLearnPageViewCallback.onPlayCourseLEIAudio(view, true);
				}

				@Override
				public void onCourseLearnPageLEIAudioItemViewPlayFinished(CourseLearnPageLEIAudioItemView view) {
					mCourseLearnPageViewCallback.onPlayCourseLEIAudio(view, false);
				}
			});
			itemView = view;
		} break;
		case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_VIDEO: {
			CourseLearnPageLEIVideoItemView view = new CourseLearnPageLEIVideoItemView(getContext());
			view.setCourseLearnPageLEIVideoItemViewCallback(new CourseLearnPageLEIVideoItemView.CourseLearnPageLEIVideoItemViewCallback() {

				@Override
				public void onCourseLearnPageLEIVideoItemViewPlayStarted(CourseLearnPageLEIVideoItemView view) {
					mCourseLearnPageViewCallback.onPlayCourseLEIVideo(view, true);
				}

				@Override
				public void onCourseLearnPageLEIVideoItemViewPlayFinished(CourseLearnPageLEIVideoItemView view) {
					mCourseLearnPageViewCallback.onPlayCourseLEIVideo(view, false);
				}

				@Override
				public void onCourseLearnPageLEIVideoItemViewTranscriptClicked(CourseLearnPageLEIVideoItemView view) {
					mCourseLearnPageViewCallback.onShowCourseTranscript(CourseLearnPageView.this, ((LessonLEIVideoItem) item).getTranscript());
				}

				@Override
				public void onCourseLearnPageLEIVideoItemViewPlayRequested(CourseLearnPageLEIVideoItemView view, int position) {
					// The item's video path and the position from the view go to the page
					// callback, which does the playing.
					mCourseLearnPageViewCallback.onPlayCourseVideo(view, ((LessonLEIVideoItem) item).getVideo(), position);
				}
			});
			itemView = view;
		} break;
		case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_PRACTICE: {
			CourseLearnPageLEIPracticeItemView view = new CourseLearnPageLEIPracticeItemView(getContext());
			view.setCourseLearnPageLEIPracticeItemViewCallback(new CourseLearnPageLEIPracticeItemView.CourseLearnPageLEIPracticeItemViewCallback() {

				@Override
				public void onCourseLearnPageLEIPracticeItemViewSubmitClicked(CourseLearnPageLEIPracticeItemView view) {
					mCourseLearnPageViewCallback.onSubmitCourseLEIPractice(CourseLearnPageView.this, (LessonLEIPracticeItem) item);
				}

				@Override
				public void onCourseLearnPageLEIPracticeItemViewPlayStarted(CourseLearnPageLEIPracticeItemView view) {
					mCourseLearnPageViewCallback.onPlayCourseLEIAudio(view, true);
				}

				@Override
				public void onCourseLearnPageLEIPracticeItemViewPlayFinished(CourseLearnPageLEIPracticeItemView view) {
					mCourseLearnPageViewCallback.onPlayCourseLEIAudio(view, false);
				}
			});
			itemView = view;
		} break;
		case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_ROLE_PLAY: {
			CourseLearnPageLEIRolePlayItemView view = new CourseLearnPageLEIRolePlayItemView(getContext());
			// The role-play view gets the page callback itself rather than a relay, because its
			// stage changes and results go straight to it.
			view.setCourseLearnPageViewCallback(mCourseLearnPageViewCallback);
			itemView = view;
		} break;
		case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_TEXT: {
			CourseLearnPageLEIAudioTextItemView view = new CourseLearnPageLEIAudioTextItemView(getContext());
			view.setCourseLearnPageLEIAudioTextItemViewCallback(new CourseLearnPageLEIAudioTextItemView.CourseLearnPageLEIAudioTextItemViewCallback() {

				@Override
				public void onCourseLearnPageLEIAudioTextItemViewPlayStarted(CourseLearnPageLEIAudioTextItemView view) {
					mCourseLearnPageViewCallback.onPlayCourseLEIAudio(view, true);
				}

				@Override
				public void onCourseLearnPageLEIAudioTextItemViewPlayFinished(CourseLearnPageLEIAudioTextItemView view) {
					mCourseLearnPageViewCallback.onPlayCourseLEIAudio(view, false);
				}
			});
			itemView = view;
		} break;
		case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_READING:
			// The reading block needs no callback of its own beyond the glossary relay that
			// bindItemView adds.
			itemView = new CourseLearnPageLEIReadingItemView(getContext());
			break;
		default:
			return;
		}
		bindItemView(itemView, item);
	}

	private void bindItemView(CourseLearnPageItemView itemView, LessonSectionItem item) {
		// The glossary relay is set before setLessonSectionItem builds the item's views, so any
		// glossary link made there already has somewhere to report.
		itemView.setCourseLearnPageItemViewCallback(new CourseLearnPageItemView.CourseLearnPageItemViewCallback() {

			@Override
			public void onClickGlossary(CourseLearnPageItemView view, String glossary) {
				mCourseLearnPageViewCallback.onClickCourseGlossary(CourseLearnPageView.this, glossary);
			}
		});
		itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The view is added to the page before setLessonSectionItem, so the item builds its views
		// while already attached. That call also runs onSectionItemLayout, so it has to come last.
		addView(itemView);
		itemView.setLessonSectionItem(mStoreCourse, mLesson, mLessonSection, item);
	}

	/**
	 * A text block in the page style, with an optional icon above it. Glossary terms in the text go
	 * to the callback.
	 */
	private HightlightTextView addTextView(String text, int iconId) {
		// 0 means no icon. The icon sits above the text with the same side margins.
		if (iconId != 0) {
			ImageView iconView = new ImageView(getContext());
			iconView.setImageResource(iconId);
			LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			iconParam.setMargins(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageMargin(), 0);
			iconView.setLayoutParams(iconParam);
			addView(iconView);
		}
		HightlightTextView textView = new HightlightTextView(getContext());
		textView.setHightlightTextViewCallback(new HightlightTextView.HightlightTextViewCallback() {

			@Override
			public void onGlossaryHighlighted(HightlightTextView view, String glossary) {
				mCourseLearnPageViewCallback.onClickCourseGlossary(CourseLearnPageView.this, glossary);
			}
		});
		// A null text is shown as an empty block.
		textView.setText(text != null ? text : "");
		textView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.f);
		textView.setTextColor(StyleUtil.getLearnPageTextColor());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
		LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing());
		textView.setLayoutParams(textParam);
		addView(textView);
		return textView;
	}

	/**
	 * The question, and its answer behind a button that shows and hides it.
	 */
	private void addThinkTextView(LessonThinkTextItem item) {
		addTextView(item.getText(), R.drawable.course_learn_think);
		// Without an answer only the question is shown, with no button.
		if (item.getAnswer() == null) {
			return;
		}
		final ImageView answerButton = new ImageView(getContext());
		answerButton.setImageResource(R.drawable.course_learn_answer);
		LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing());
		answerButton.setLayoutParams(buttonParam);
		addView(answerButton);
		// The answer is added hidden, right below the button.
		final HightlightTextView answerView = addTextView(item.getAnswer(), 0);
		answerView.setVisibility(View.GONE);
		answerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap flips the answer's visibility, and the button's selected state follows
				// it, so the button can show an open or closed look.
				answerView.setVisibility(answerView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				answerButton.setSelected(answerView.getVisibility() == View.VISIBLE);
			}
		});
	}

	/**
	 * An image fitted to the page width. A tap plays the video when there is one, otherwise it
	 * opens the image.
	 */
	private void addImageView(final String image, final String video) {
		ImageView imageView = new ImageView(getContext());
		imageView.setAdjustViewBounds(true);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at half the width and height, a quarter of the pixels, so a 1600 x 1200 image
		// becomes 800 x 600. An unreadable file decodes to null and leaves the view empty.
		options.inSampleSize = 2;
		imageView.setImageBitmap(BitmapFactory.decodeFile(image, options));
		// A video gets the video background to mark the image as playable.
		if (video != null) {
			imageView.setBackgroundResource(R.drawable.course_learn_video_background);
		}
		LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		imageParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing());
		imageView.setLayoutParams(imageParam);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (video != null) {
					// No item view is involved, so null is passed, with position 0 to play from
					// the start.
					mCourseLearnPageViewCallback.onPlayCourseVideo(null, video, 0);
				} else {
					mCourseLearnPageViewCallback.onSelectCourseImage(CourseLearnPageView.this, image);
				}
			}
		});
		addView(imageView);
	}

	/**
	 * Ticks or unticks option number (only one stays ticked unless multiple; the selections stay in
	 * ascending order) and marks the option views by the selections.
	 */
	static View.OnClickListener optionToggle(final ArrayList<Integer> selections, final Integer number,
			final boolean multiple, final ArrayList<TextView> optionViews) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// number is an Integer, so remove drops that value, not the element at that index.
				// Single choice: [2] and then a tap on 3 gives [3]. Multiple: [1, 3] and a tap on
				// 2 gives [1, 2, 3]; a tap on 3 then gives [1, 2].
				if (selections.contains(number)) {
					selections.remove(number);
				} else {
					if (!multiple) {
						selections.clear();
					}
					selections.add(number);
					Collections.sort(selections);
				}
				for (int j = 0; j < optionViews.size(); j++) {
					// View j shows option number j + 1.
					optionViews.get(j).setSelected(selections.contains(j + 1));
				}
			}
		};
	}

	/**
	 * The question and its options. With more than one answer any number of options can be
	 * chosen, otherwise one. Selections are 1-based option numbers in ascending order, as the
	 * answers are.
	 */
	private void addOptionTestView(final LessonOptionTestItem item) {
		// No answers or a single answer means single choice; two or more answers allow several.
		final boolean multiple = item.getAnswers() != null && item.getAnswers().size() > 1;
		addTextView(getContext().getString(multiple ? R.string.course_learn_page_multiple_option_title : R.string.course_learn_page_single_option_title), 0);
		addTextView(item.getQuestion(), 0).setBackgroundResource(R.drawable.course_learn_question_background);
		// The selections live in the item, so choices survive a redraw and the submit callback
		// reads them from there.
		if (item.getSelections() == null) {
			item.setSelections(new ArrayList<Integer>());
		}
		final ArrayList<TextView> optionViews = new ArrayList<TextView>();
		// With no options the test shows only the title, the question and the submit button.
		ArrayList<String> options = item.getOptions() != null ? item.getOptions() : new ArrayList<String>();
		for (int i = 0; i < options.size(); i++) {
			final Integer number = i + 1;
			TextView optionView = addTextView(OPTION_LETTERS[i % OPTION_LETTERS.length] + ". " + options.get(i), 0);
			optionView.setBackgroundResource(R.drawable.course_learn_option_background);
			// Earlier choices are shown again.
			optionView.setSelected(item.getSelections().contains(number));
			// optionViews is still being filled. Each listener reads it only on a tap, and by then
			// every option has been added.
			optionView.setOnClickListener(optionToggle(item.getSelections(), number, multiple, optionViews));
			optionViews.add(optionView);
		}
		addSubmitButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Submitting hands over the item, whose selections already hold the choices.
				mCourseLearnPageViewCallback.onSubmitCourseOptionTest(CourseLearnPageView.this, item);
			}
		});
	}

	/**
	 * Each statement is judged right (1) or wrong (0); the selections hold one judgement per
	 * statement, -1 while it is open.
	 */
	private void addStatementTestView(final LessonStatementTestItem item) {
		// The title comes first, then the optional note, then each numbered statement with its
		// pair of choices.
		addTextView(getContext().getString(R.string.course_learn_page_statement_title), 0);
		if (item.getNote() != null) {
			addTextView(item.getNote(), 0);
		}
		ArrayList<String> statements = item.getStatements() != null ? item.getStatements() : new ArrayList<String>();
		// A missing list, or one of another length, is reset to -1 for every statement; three
		// statements give [-1, -1, -1].
		if (item.getSelections() == null || item.getSelections().size() != statements.size()) {
			item.setSelections(new ArrayList<Integer>(Collections.nCopies(statements.size(), -1)));
		}
		for (int i = 0; i < statements.size(); i++) {
			final int index = i;
			// Statements are numbered from 1, while their selections are indexed from 0.
			addTextView((i + 1) + ". " + statements.get(i), 0);
			LinearLayout choiceLayout = new LinearLayout(getContext());
			choiceLayout.setOrientation(LinearLayout.HORIZONTAL);
			choiceLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			addView(choiceLayout);
			final TextView rightView = addChoiceView(choiceLayout, R.string.course_learn_page_statement_right);
			final TextView wrongView = addChoiceView(choiceLayout, R.string.course_learn_page_statement_wrong);
			// Stored judgements are shown again; -1 selects neither view.
			rightView.setSelected(item.getSelections().get(i) == 1);
			wrongView.setSelected(item.getSelections().get(i) == 0);
			View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// One listener serves both views and tells them apart by v. A tap overwrites
					// the earlier judgement and selects only the tapped view.
					item.getSelections().set(index, v == rightView ? 1 : 0);
					rightView.setSelected(v == rightView);
					wrongView.setSelected(v == wrongView);
				}
			};
			rightView.setOnClickListener(listener);
			wrongView.setOnClickListener(listener);
		}
		addSubmitButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCourseLearnPageViewCallback.onSubmitCourseStatementTest(CourseLearnPageView.this, item);
			}
		});
	}

	private TextView addChoiceView(LinearLayout layout, int textId) {
		TextView choiceView = new TextView(getContext());
		choiceView.setText(textId);
		choiceView.setGravity(Gravity.CENTER);
		choiceView.setTextColor(StyleUtil.getLearnPageTextColor());
		choiceView.setBackgroundResource(R.drawable.course_learn_option_background);
		// Choices are 100 x 35 dp, placed side by side and centred.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(MetrisUtil.dip2Pixel(getContext(), 100), MetrisUtil.dip2Pixel(getContext(), 35));
		param.setMargins(StyleUtil.getLearnPageSpacing(), 0, StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
		choiceView.setLayoutParams(param);
		layout.addView(choiceView);
		return choiceView;
	}

	/**
	 * Shared by both kinds of test; only the listener passed in differs.
	 */
	private void addSubmitButton(View.OnClickListener listener) {
		Button submitButton = new Button(getContext());
		submitButton.setText(R.string.course_learn_page_option_submit);
		submitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageButtonTextSize());
		submitButton.setBackgroundResource(R.drawable.generic_transcript_button_background);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(MetrisUtil.dip2Pixel(getContext(), 200), MetrisUtil.dip2Pixel(getContext(), 35));
		param.gravity = Gravity.CENTER_HORIZONTAL;
		// The button is 200 x 35 dp and centred, with twice the usual space below it to set it off
		// from the next block.
		param.setMargins(0, StyleUtil.getLearnPageSpacing(), 0, StyleUtil.getLearnPageSpacing() * 2);
		submitButton.setLayoutParams(param);
		submitButton.setOnClickListener(listener);
		addView(submitButton);
	}

	/**
	 * Set through setCourseLearnPageViewCallback. The page, its item views and the role-play view
	 * all report through this one object.
	 */
	public interface CourseLearnPageViewCallback {

		/**
		 * itemView is null when a page image or slide asks for its video; in that case position is
		 * 0.
		 */
		void onPlayCourseVideo(CourseLearnPageItemView itemView, String videoPath, int position);

		void onSubmitCourseOptionTest(CourseLearnPageView page, LessonOptionTestItem item);

		/**
		 * imageName is the path the image view was decoded from.
		 */
		void onSelectCourseImage(CourseLearnPageView page, String imageName);

		void onDeleteCourseNote(CourseLearnPageView page, LessonNoteTextItem item);

		void onConfirmCourseNote(CourseLearnPageView page, LessonNoteTextItem item);

		void onSubmitCourseStatementTest(CourseLearnPageView page, LessonStatementTestItem item);

		void onClickCourseGlossary(CourseLearnPageView page, String glossaryName);

		/**
		 * Sent for the transcript of an LEI audio or video item.
		 */
		void onShowCourseTranscript(CourseLearnPageView page, String transcript);

		void onSubmitCourseLEIPractice(CourseLearnPageView page, LessonLEIPracticeItem item);

		/**
		 * True when an item's audio starts and false when it ends. The audio-response view reports
		 * its recording separately, through onRecordCourseLEIAudio.
		 */
		void onPlayCourseLEIAudio(CourseLearnPageItemView itemView, boolean playing);

		/**
		 * The role-play view also uses this for its whole dialog video: true on start, and false
		 * when the video is stopped or ends.
		 */
		void onPlayCourseLEIVideo(CourseLearnPageItemView itemView, boolean playing);

		void onRequestCourseTurnPage(CourseLearnPageItemView itemView, boolean next);

		void onRecordCourseLEIAudio(CourseLearnPageItemView itemView, boolean recording);

		void onShowCourseLEIRolePlayTranscript(CourseLearnPageLEIRolePlayItemView page, LessonLEIRolePlayItem item);

		/**
		 * speaker is the position of the tapped name in the item's speaker list, counted from 0.
		 */
		void onSelectCourseLEIRolePlaySpeaker(CourseLearnPageLEIRolePlayItemView page, LessonLEIRolePlayItem item, int speaker);

		/**
		 * Sent when the recording stage passes its last dialog, or when the item has no dialogs.
		 */
		void onFinishCourseLEIRolePlayRecording(CourseLearnPageLEIRolePlayItemView page, LessonLEIRolePlayItem item);

		void onCheckCourseLEIRolePlayRecording(CourseLearnPageLEIRolePlayItemView page, LessonLEIRolePlayItem item);

		/**
		 * Sent by the redo button in every stage but selecting, and when the recorder sends
		 * message -3 or -4.
		 */
		void onRedoCourseLEIRolePlayRecording(CourseLearnPageLEIRolePlayItemView page, LessonLEIRolePlayItem item);

		/**
		 * Sent when a stage other than recording, such as playing, passes its last dialog.
		 */
		void onFinishCourseLEIRolePlayChecking(CourseLearnPageLEIRolePlayItemView page, LessonLEIRolePlayItem item);
	}
}
