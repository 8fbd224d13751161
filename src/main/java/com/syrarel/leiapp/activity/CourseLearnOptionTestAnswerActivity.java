/*
 * Shows the outcome of one multiple-choice test item in a course lesson. onCreate finds the item
 * from four positions passed in the intent. It compares the learner's selections with the stored
 * answers in order, colours the verdict, lists the correct answers as letters and shows the
 * feedback. A correct answer marks the item passed and adds the section position to that lesson's
 * page record on the store course. Every touch passes through dispatchTouchEvent into a gesture
 * detector, where a horizontal swipe finishes the screen and a left swipe also returns a forward
 * flag.
 */
package com.syrarel.leiapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.LessonOptionTestItem;
import com.syrarel.leiapp.courseparse.LessonSection;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.courseparse.StoreCourseRecord;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.StyleUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class CourseLearnOptionTestAnswerActivity extends BaseActivity {
    /**
     * Indexed by answer value minus one, so answer 1 shows as "A" and 3 as "C". An answer outside
     * 1 to 26 makes the lookup in onCreate throw.
     */
    private static final String[] answerNumberCharacters = new String[] { "A",
            "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
            "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
    private TextView mHeadTextView;
    private TextView mTitleTextView;
    private TextView mCourseLearnOptionTestResultTextView;
    private TextView mCourseLearnOptionTestAnswerTextView;
    private TextView mCourseLearnOptionTestDescriptionTextView;
    private LessonOptionTestItem mLessonOptionTestItem;
    private LessonSection mLessonSection;
    private ArrayList<LessonSection> mLessonSections;
    private StoreCourse mStoreCourse;
    private int mStoreCoursePosition;
    private int mLessonPosition;
    private int mSectionPostion;
    private int mItemPosition;

    private GestureDetector mGestureDetector;
    /**
     * Minimum horizontal travel, in touch coordinates, between the down event and the current
     * event before a drag counts as a swipe.
     */
    private static final int SWIPE_MIN_DISTANCE = 50;
    /**
     * Largest vertical drift a drag may have and still count as a horizontal swipe.
     */
    private static final int SWIPE_MAX_OFF_PATH = 250;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.courselearnoptiontestansweractivity);

        Intent intent = this.getIntent();
        // Each position falls back to -1 when its extra is missing, and nothing checks for that
        // before the lookups below, so the caller must supply all four.
        mStoreCoursePosition = intent.getIntExtra(
                "GenericActivityCoursePositionInt", -1);
        mLessonPosition = intent.getIntExtra(
                "GenericActivityCourseLessonPositionInt", -1);
        mSectionPostion = intent.getIntExtra(
                "GenericActivityCourseLessonSectionPositionInt", -1);
        mItemPosition = intent.getIntExtra(
                "GenericActivityCourseLessonSectionItemPositionInt", -1);
        mStoreCourse = ManagerFactory.managerFactory().courseManager()
                .getMyStoreCourse(mStoreCoursePosition);
        mLessonSections = mStoreCourse.getCourse().getLessons()
                .get(mLessonPosition).getSections();
        mLessonSection = mLessonSections.get(mSectionPostion);
        // The cast assumes the item at this position is an option test item; any other item type
        // throws ClassCastException here.
        mLessonOptionTestItem = (LessonOptionTestItem) mLessonSection
                .getItems().get(mItemPosition);
        mHeadTextView = (TextView) this.findViewById(R.id.course_head_textview);
        mTitleTextView = (TextView) this
                .findViewById(R.id.course_title_textview);
        mCourseLearnOptionTestResultTextView = (TextView) this
                .findViewById(R.id.course_option_test_result_textview);
        mCourseLearnOptionTestAnswerTextView = (TextView) this
                .findViewById(R.id.course_option_test_answer_textview);
        mCourseLearnOptionTestDescriptionTextView = (TextView) this
                .findViewById(R.id.course_option_test_description_textview);

        mHeadTextView.setText(mStoreCourse.getCourse().getTitle());
        mTitleTextView.setText(mLessonSection.getTitle());
        ArrayList<Integer> selections = mLessonOptionTestItem.getSelections();
        ArrayList<Integer> answers = mLessonOptionTestItem.getAnswers();
        // 输入的答案正确
        boolean correct = true;
        // The comparison depends on order and length. Selections [1,3] against answers [3,1] fail,
        // a different count fails at once, and two empty lists count as correct.
        if (selections.size() == answers.size()) {
            for (int index = 0; index < selections.size(); index++) {
                Integer seleciton = selections.get(index);
                Integer answer = answers.get(index);
                // Compares int values rather than Integer references, so equal numbers outside the
                // boxed-integer cache still match.
                if (seleciton.intValue() != answer.intValue()) {
                    correct = false;
                    break;
                }
            }
        } else {
            correct = false;
        }
        if (correct) {
            mLessonOptionTestItem.setPassed(true);
            mCourseLearnOptionTestResultTextView
                    .setText(R.string.course_learn_test_result_answer_correct);
            SpannableStringBuilder style = new SpannableStringBuilder(
                    mCourseLearnOptionTestResultTextView.getText());
            // Colours characters 6 and 7 (the end index is exclusive) of the resource text, so the
            // verdict word must sit at those positions in both result strings.
            style.setSpan(new ForegroundColorSpan(
                    StyleUtil.getLearnPageCorrectTextColor()), 6, 8,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mCourseLearnOptionTestResultTextView.setText(style);
        } else {
            mLessonOptionTestItem.setPassed(false);
            mCourseLearnOptionTestResultTextView
                    .setText(R.string.course_learn_test_result_answer_wrong);
            SpannableStringBuilder style = new SpannableStringBuilder(
                    mCourseLearnOptionTestResultTextView.getText());
            // Uses the same 6 to 8 range as the correct branch, so the wrong-answer string needs
            // the same layout.
            style.setSpan(new ForegroundColorSpan(
                    StyleUtil.getLearnPageWrongTextColor()), 6, 8,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mCourseLearnOptionTestResultTextView.setText(style);
        }
        StringBuffer answerString = new StringBuffer();

        // Joins the answers as letters separated by commas, for example answers [1,3] give "A,C".
        for (int index = 0; index < answers.size(); index++) {
            Integer answer = answers.get(index);
            if (answerString.length() > 0) {
                answerString.append(",");
            }
            answerString.append(answerNumberCharacters[answer.intValue() - 1]);
        }
        mCourseLearnOptionTestAnswerTextView.setText(this.getResources()
                .getString(R.string.course_learn_option_test_answer)
                + answerString);
        mCourseLearnOptionTestDescriptionTextView.setText(mLessonOptionTestItem
                .getFeedback());
        if (correct) {
            // Builds each missing level as needed: a records map keyed by lesson position, one
            // record per lesson, and a list of section positions inside it. The change is made
            // only on the in-memory store course.
            HashMap<Integer, StoreCourseRecord> storeCourseRecords = mStoreCourse
                    .getRecords();
            if (storeCourseRecords == null) {
                storeCourseRecords = new HashMap<Integer, StoreCourseRecord>();
                mStoreCourse.setRecords(storeCourseRecords);
            }
            StoreCourseRecord storeCourseRecord = storeCourseRecords
                    .get(mLessonPosition);
            if (storeCourseRecord == null) {
                storeCourseRecord = new StoreCourseRecord();
                storeCourseRecords.put(mLessonPosition, storeCourseRecord);
            }
            ArrayList<Integer> pages = storeCourseRecord.getPages();
            if (pages == null) {
                pages = new ArrayList<Integer>();
                storeCourseRecord.setPages(pages);
            }
            // Keeps each section at most once, so passing section 2 twice still leaves [2].
            if (!pages.contains(mSectionPostion)) {
                pages.add(mSectionPostion);
            }
        }

        // The detector only sees events that dispatchTouchEvent passes to it.
        mGestureDetector = new GestureDetector(new FlingGestureDetector());
    }

    /**
     * Turns horizontal drags into navigation: a left swipe finishes with a forward result and a
     * right swipe simply finishes.
     */
    class FlingGestureDetector extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true marks a tap as handled, so dispatchTouchEvent can consume it before the
         * views receive it.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        /**
         * onScroll is called repeatedly during a drag, with e1 always the down event. The first
         * call whose total displacement passes the thresholds ends the activity. For example, a
         * down at x=300 and a current x=240 give 60 > 50, which counts as a left swipe.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            // Any exception during the check is printed, and the default scroll handling is used
            // instead.
            try {
                // Swipe left moves forward, swipe right goes back
                if (Math.abs(e1.getY() - e2.getY()) <= SWIPE_MAX_OFF_PATH) {
                    if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
                        Intent intent = new Intent();
                        intent.putExtra(
                                "CourseLearnOptionTestAnswerActivityFowwardBool",
                                true);
                        // RESULT_OK with the forward flag tells the calling screen to move to the
                        // next item. The right-swipe branch sets no result, so the caller receives
                        // the default cancelled result.
                        CourseLearnOptionTestAnswerActivity.this.setResult(
                                Activity.RESULT_OK, intent);
                        CourseLearnOptionTestAnswerActivity.this.finish();
                        return true;
                    } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
                        CourseLearnOptionTestAnswerActivity.this.finish();
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

    }

    /**
     * These lifecycle overrides only call the superclass and add no behaviour.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Every touch goes to the gesture detector first. When the detector reports the event
        // handled, the event stops here and never reaches the child views.
        if (mGestureDetector.onTouchEvent(ev))
            return true;

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return super.onTouchEvent(event);
    }
}
