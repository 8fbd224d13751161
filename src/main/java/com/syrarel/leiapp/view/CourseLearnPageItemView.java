package com.syrarel.leiapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.syrarel.leiapp.courseparse.Lesson;
import com.syrarel.leiapp.courseparse.LessonSection;
import com.syrarel.leiapp.courseparse.LessonSectionItem;
import com.syrarel.leiapp.courseparse.StoreCourse;

/**
 * Base of the views that show one item of a lesson page. setLessonSectionItem binds the item
 * together with its course, lesson and page, and then lets the subclass build its views in
 * onSectionItemLayout.
 */
public abstract class CourseLearnPageItemView extends LinearLayout {

	protected Context mContext;

	protected StoreCourse mStoreCourse;

	protected Lesson mLesson;

	protected LessonSection mLessonSection;

	protected CourseLearnPageItemViewCallback mCourseLearnPageItemViewCallback;

	private LessonSectionItem mLessonSectionItem;

	public CourseLearnPageItemView(Context context) {
		super(context);
		mContext = context;
	}

	public CourseLearnPageItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public void setLessonSectionItem(StoreCourse storeCourse, Lesson lesson, LessonSection lessonSection, LessonSectionItem lessonSectionItem) {
		mStoreCourse = storeCourse;
		mLesson = lesson;
		mLessonSection = lessonSection;
		mLessonSectionItem = lessonSectionItem;
		onSectionItemLayout();
	}

	public LessonSectionItem getLessonSectionItem() {
		return mLessonSectionItem;
	}

	public StoreCourse getmStoreCourse() {
		return mStoreCourse;
	}

	public void setCourseLearnPageItemViewCallback(CourseLearnPageItemViewCallback callback) {
		mCourseLearnPageItemViewCallback = callback;
	}

	/**
	 * Builds the item's views. The item and its course, lesson and page are set when it runs.
	 */
	protected abstract void onSectionItemLayout();

	public interface CourseLearnPageItemViewCallback {
		void onClickGlossary(CourseLearnPageItemView view, String glossary);
	}
}
