/*
 * Builds, in one vertical layout, the screen for a single practice item: a top spacer, then for
 * each question a numbered prompt, an answer widget chosen from the question type and answer
 * count, and dividers between questions, then an optional one-attempt notice and a submit button.
 * In practice mode the item's saved answers are read as JSON from the hosting
 * CourseLearnActivity's study record. toMap turns them into per-question string lists, which are
 * written back into the questions so earlier answers reappear. The course config, taken from
 * whichever of two activities hosts the view, decides whether correct answers show and whether
 * retakes are allowed; with no config, both are allowed. Submitting commits every answer widget
 * among the children and then notifies the callback, which should be set before the item, because
 * each answer widget receives it while being built.
 */
package com.syrarel.leiapp.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.CourseLearnActivity;
import com.syrarel.leiapp.activity.CourseLearnLEIPracticeAnswerActivity;
import com.syrarel.leiapp.courseparse.LessonLEIPracticeItem;
import com.syrarel.leiapp.courseparse.LessonLEIPracticeQuestion;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.model.CourseConfig;
import com.syrarel.leiapp.record.table.StudyRecord;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.leiapp.util.StyleUtil;
import com.syrarel.leiapp.view.question.Answer;
import com.syrarel.leiapp.view.question.Fill;
import com.syrarel.leiapp.view.question.IAnswerView;
import com.syrarel.leiapp.view.question.Judge;
import com.syrarel.leiapp.view.question.MultiSelect;
import com.syrarel.leiapp.view.question.SingleSelection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseLearnPageLEIPracticeItemContentView extends LinearLayout {

    /**
     * Receives clicks from the built content; the same callback object is handed to every answer
     * widget, and this view's own submit button fires the submit event.
     */
    public interface CourseLearnPageLEIPracticeItemContentViewCallback {
        public void onCourseLearnPageLEIPracticeAudioClicked(CourseLearnPageLEIPracticeItemContentView view, View audioView);

        public void onCourseLearnPageLEIPracticeSubmitClicked(CourseLearnPageLEIPracticeItemContentView view);
    }

    /**
     * Twenty-six uppercase letter labels, with A at index 0 through Z at index 25.
     */
    public static final String[] optionNumberCharacters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private LessonLEIPracticeItem mLessonLEIPracticeItem;

    /**
     * Created on the first setLessonLEIPracticeItem call and emptied on each later call.
     */
    private ArrayList<ArrayList<View>> mCourseLearnPageLEIPracticeOptionItemViews;

    private CourseLearnPageLEIPracticeItemContentViewCallback mCourseLearnPageLEIPracticeItemContentViewCallback;
    /**
     * Cast to CourseLearnActivity or CourseLearnLEIPracticeAnswerActivity when an item is set; in
     * practice mode it must be a CourseLearnActivity, or the cast throws ClassCastException.
     */
    private Context mContext;
    /**
     * Filled from the parent view only in practice mode; in review mode it keeps its previous
     * value.
     */
    private StoreCourse mStoreCourse;

    /**
     * Vertical orientation makes the children added by setLessonLEIPracticeItem stack top to
     * bottom in the order they are added.
     */
    public CourseLearnPageLEIPracticeItemContentView(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        mContext = context;
    }

    public CourseLearnPageLEIPracticeItemContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        mContext = context;
    }

    /**
     * Must be called before setLessonLEIPracticeItem for the answer widgets to get the callback; a
     * later call only affects the submit button.
     */
    public void setCourseLearnPageLEIPracticeItemContentViewCallback(CourseLearnPageLEIPracticeItemContentViewCallback callback) {
        mCourseLearnPageLEIPracticeItemContentViewCallback = callback;
    }

    /**
     * Returns null until setLessonLEIPracticeItem has run; the submit click handler reads
     * getMinutimes() through it.
     */
    public LessonLEIPracticeItem getLessonLEIPracticeItem() {
        return mLessonLEIPracticeItem;
    }

    /**
     * Stays null when the context is neither activity type; showCorrect and takeAgain are then
     * treated as true.
     */
    private CourseConfig mCourseConfig;
    /**
     * checkAnswer true is review mode: no study record is read, and no background, top divider or
     * submit button is added. Only the first vararg course is used. Children are appended without
     * removing earlier ones.
     */
    public void setLessonLEIPracticeItem(LessonLEIPracticeItem lessonLEIPracticeItem, boolean checkAnswer, StoreCourse... storeCourse) {
        StudyRecord studyRecord = null;
        if (!checkAnswer) {
            // Needs this view to be attached already, because the parent is cast to
            // CourseLearnPageLEIPracticeItemView to obtain the course.
            studyRecord = ((CourseLearnActivity) mContext).studyRecord();
            mStoreCourse = ((CourseLearnPageLEIPracticeItemView) this.getParent()).getmStoreCourse();
        }
        mLessonLEIPracticeItem = lessonLEIPracticeItem;

        if (mContext instanceof CourseLearnActivity) {
            mCourseConfig = ((CourseLearnActivity) mContext).mCourseConfig;
        } else if (mContext instanceof CourseLearnLEIPracticeAnswerActivity) {
            mCourseConfig = ((CourseLearnLEIPracticeAnswerActivity) mContext).mCourseConfig;
        }

        if (!checkAnswer)
            setBackgroundColor(Color.rgb(240, 240, 240));

        if (mCourseLearnPageLEIPracticeOptionItemViews == null) {
            mCourseLearnPageLEIPracticeOptionItemViews = new ArrayList<ArrayList<View>>();
        } else {
            mCourseLearnPageLEIPracticeOptionItemViews.clear();
        }

        // Must not be null; an empty list yields only the top spacing and the footer views.
        ArrayList<LessonLEIPracticeQuestion> lessonLEIPracticeQuestions = lessonLEIPracticeItem.getQuestions();

        if (!checkAnswer) {
            TextView dividerView = new TextView(mContext);
            LinearLayout.LayoutParams dividerViewParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2);
            dividerView.setLayoutParams(dividerViewParam);
            dividerView.setBackgroundResource(R.drawable.course_learn_lei_practice_divier);
            addView(dividerView);
        }

        TextView spacingTextView = new TextView(mContext);
        LinearLayout.LayoutParams spacingTextViewParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, StyleUtil.getLearnPageMargin());
        spacingTextView.setLayoutParams(spacingTextViewParam);
        addView(spacingTextView);

        for (int questionIndex = 0; questionIndex < lessonLEIPracticeQuestions.size(); questionIndex++) {
            LessonLEIPracticeQuestion lessonLEIPracticeQuestion = lessonLEIPracticeQuestions.get(questionIndex);

            TextView questionTextView = new TextView(mContext);
            questionTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
            int questionType = lessonLEIPracticeQuestion.getType();
            String audio = lessonLEIPracticeQuestion.getmAudio();
            String image = lessonLEIPracticeQuestion.getmImage();
            String question;
            if (lessonLEIPracticeQuestion.getQuestion() == null) question = "";
            else {
                question = lessonLEIPracticeQuestion.getQuestion();
            }
            // Any non-digit, non-blank character may follow the number and the class also admits
            // '|', so "1. ", "1) " and "1.\t" all count as already numbered.
            Pattern costumPattern = Pattern.compile("^([0-9]+[^0-9 \t][ \t]+)");
            // For example, "2. Name it" matches and is kept, while "2.Name it" has no blank after
            // the dot, so it becomes "1. 2.Name it" for the first question.
            Matcher costumMatch = costumPattern.matcher(question);

            // Prefix the question with its number unless it already starts with one
            if (!costumMatch.find()) {
                // A leading newline is dropped so the number and the text share a line: "\nWhat is
                // X" at index 0 becomes "1. What is X".
                if (question.indexOf("\n") == 0) {
                    question = question.replaceFirst("\n", "");
                }
                question = String.format("%d. ", questionIndex + 1) + question;
            }
            // Type 3 gets a Fill widget below and no prompt view here. If building the prompt
            // throws IllegalStateException, the error is printed and the question continues
            // without a prompt.
            if (lessonLEIPracticeQuestion.getType() != 3) {
                try {
                    CouseLearnPageLEIAudioTextImageItemView audioTextImageItemView = new CouseLearnPageLEIAudioTextImageItemView(question, image, audio, mContext);
                    addView(audioTextImageItemView.onSetLayout());
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            StoreCourse _storeCourse = null;
            if (storeCourse != null && storeCourse.length != 0)
                _storeCourse = storeCourse[0];

            IAnswerView answerView = null;
            // The order of these checks matters: types 3 and 5 are fixed, but otherwise more than
            // one answer forces MultiSelect and exactly one forces SingleSelection whatever the
            // type. For example, type 4 with one answer gets SingleSelection. Judge is reached
            // only for type 4 with null or empty answers, and other types with no answers get no
            // widget.
            if (questionType == 3) {
                answerView = new Fill(mContext);
            } else if (questionType == 5) {
                answerView = new Answer(mContext);
            } else if (questionType == 2 || (lessonLEIPracticeQuestion.getAnswers() != null && lessonLEIPracticeQuestion.getAnswers().size() > 1)) {
                answerView = new MultiSelect(mContext);
            } else if (questionType == 1 || (lessonLEIPracticeQuestion.getAnswers() != null && lessonLEIPracticeQuestion.getAnswers().size() == 1)) {
                answerView = new SingleSelection(mContext);
            } else if (questionType == 4) {
                answerView = new Judge(mContext);
            }

            if (answerView != null) {
                answerView.setQuestionIndex(questionIndex);
                answerView.setStoreCourse(_storeCourse);
                answerView.setCallback(mCourseLearnPageLEIPracticeItemContentViewCallback);

                // Defaults to showing correct answers when there is no config.
                boolean showCorrect = mCourseConfig == null ? true : mCourseConfig.showCorrect;
                // Only question 0's new selections are tested, for every question. This branch
                // runs in practice mode when getMinutimes() is 0 or question 0 has no new
                // selections. studyRecord is non-null here because checkAnswer is false.
                if ((getLessonLEIPracticeItem().getMinutimes() == 0 || lessonLEIPracticeQuestions.get(0).getNewSelections() == null) && !checkAnswer) {
                    if (StringUtil.valid(studyRecord.getAnswerRecord()) && getLessonLEIPracticeItem().getMinutimes() != 0) {
                        answerView.setCheckAnswer(true);
                        answerView.setShowAnswer(showCorrect);
                        // Keys are question indexes as strings, such as "0" and "1". If the record
                        // fails to parse, the map stays empty and nothing is restored.
                        HashMap hashMap = new HashMap();
                        try {
                            hashMap = toMap(new JSONObject(studyRecord.getAnswerRecord()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // True only when the type is neither 1 nor 2 and the answer list is null
                        // or empty, since "size ≤ 1" together with "size ≠ 1" leaves only 0. Those
                        // questions take the saved strings as they are; all others have them
                        // parsed to integers.
                        if (questionType != 2 && (lessonLEIPracticeQuestion.getAnswers() == null || lessonLEIPracticeQuestion.getAnswers().size() <= 1)
                                && questionType != 1 && (lessonLEIPracticeQuestion.getAnswers() == null || lessonLEIPracticeQuestion.getAnswers().size() != 1)) {
                            ArrayList<String> selects = null;
                            // The unchecked cast holds because toMap stores an ArrayList of
                            // strings for each key.
                            selects = (ArrayList<String>) hashMap.get(questionIndex + "");
                            if (selects != null)
                                lessonLEIPracticeQuestion.setNewSelections(selects);
                        } else {
                            ArrayList<String> selections = null;
                            selections = (ArrayList<String>) hashMap.get(questionIndex + "");
                            // For example, a saved list ["0", "2"] becomes [0, 2].
                            ArrayList<Integer> answerSelects = new ArrayList<Integer>();
                            if (selections != null) {
                                for (Object selection : selections) {
                                    // A non-numeric entry is skipped, as in the matching loop in
                                    // the next branch.
                                    try {
                                        answerSelects.add(Integer.valueOf(selection + ""));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // answerSelects is never null, so the selections are always replaced,
                            // with an empty list when nothing was saved for this index.
                            if (answerSelects != null)
                                lessonLEIPracticeQuestion.setSelections(answerSelects);
                        }
                    } else if (StringUtil.valid(studyRecord.getAnswerRecord()) && (getLessonLEIPracticeItem().getMinutimes() == 0 || mCourseConfig != null && !mCourseConfig.showCorrect)) {
                        answerView.setCheckAnswer(true);
                        answerView.setShowAnswer(false);
                        HashMap hashMap = new HashMap();
                        try {
                            hashMap = toMap(new JSONObject(studyRecord.getAnswerRecord()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (questionType != 2 && (lessonLEIPracticeQuestion.getAnswers() == null || lessonLEIPracticeQuestion.getAnswers().size() <= 1)
                                && questionType != 1 && (lessonLEIPracticeQuestion.getAnswers() == null || lessonLEIPracticeQuestion.getAnswers().size() != 1)) {
                            ArrayList<String> selects = null;
                            selects = (ArrayList<String>) hashMap.get(questionIndex + "");
                            if (selects != null)
                                lessonLEIPracticeQuestion.setNewSelections(selects);
                        } else {
                            ArrayList<String> selections = null;
                            selections = (ArrayList<String>) hashMap.get(questionIndex + "");
                            ArrayList<Integer> answerSelects = new ArrayList<Integer>();
                            if (selections != null) {
                                for (Object selection : selections) {
                                    try {
                                        answerSelects.add(Integer.valueOf(selection + ""));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (answerSelects != null)
                                lessonLEIPracticeQuestion.setSelections(answerSelects);
                        }
                    }
                } else {
                    // Runs in review mode, or in practice mode when the count is non-zero and
                    // question 0 already holds new selections.
                    answerView.setCheckAnswer(checkAnswer);
                    answerView.setShowAnswer(showCorrect);
                }

                // For example, with no config, a valid record and getMinutimes() of 1, takeAgain
                // ends up false. With no record, it stays true. In review mode, the config value
                // is passed on unchanged.
                boolean takeAgain = true;
                if (mCourseConfig == null) {
                    takeAgain = true;
                } else {
                    takeAgain = mCourseConfig.takeAgain;
                }
                if (takeAgain && studyRecord != null) {
                    if (StringUtil.valid(studyRecord.getAnswerRecord()) && getLessonLEIPracticeItem().getMinutimes() != 0) {
                        takeAgain = false;
                    } else {
                        takeAgain = true;
                    }
                    answerView.setTakeAgain(takeAgain);
                } else {
                    answerView.setTakeAgain(takeAgain);
                }
                // The question is set after all the flags, and then the widget is added right
                // below its prompt.
                answerView.setLessonLEIPracticeQuestion(lessonLEIPracticeQuestion);
                addView((View) answerView);
            }
            // Dividers and double spacing go only between questions, never after the last one.
            if (questionIndex < lessonLEIPracticeQuestions.size() - 1) {
                TextView dividerView = new TextView(mContext);
                LinearLayout.LayoutParams dividerViewParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2);
                dividerView.setLayoutParams(dividerViewParam);
                dividerView.setBackgroundResource(R.drawable.course_learn_lei_practice_divier);
                addView(dividerView);

                TextView spacingTextView2 = new TextView(mContext);
                LinearLayout.LayoutParams spacingTextViewParam2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, StyleUtil.getLearnPageSpacing() * 2);
                spacingTextView2.setLayoutParams(spacingTextViewParam2);
                addView(spacingTextView2);
            }
        }

        // The notice text says the test may be taken only once. It is shown for a non-zero count
        // or a config that forbids retakes, in review mode as well.
        if (getLessonLEIPracticeItem().getMinutimes() != 0 || mCourseConfig != null && !mCourseConfig.takeAgain) {
            TextView submitTimes = new TextView(mContext);
            LinearLayout.LayoutParams submitTextViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            submitTextViewLayoutParam.gravity = Gravity.CENTER;
            submitTimes.setLayoutParams(submitTextViewLayoutParam);
            submitTimes.setTextColor(Color.rgb(150, 150, 150));
            submitTimes.setText("该测试只允许做1次");
            submitTimes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
            submitTimes.setPadding(0, 0, 0, 0);
            addView(submitTimes);
            TextView spacingTextView2 = new TextView(mContext);
            LinearLayout.LayoutParams spacingTextViewParam2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, StyleUtil.getLearnPageSpacing() * 2);
            spacingTextView2.setLayoutParams(spacingTextViewParam2);
            addView(spacingTextView2);
        }
        // studyRecord is read only when checkAnswer is false, the only case in which it was
        // loaded. No button appears in review mode or when saved answers meet a config with
        // takeAgain false.
        if ((!checkAnswer && StringUtil.valid(studyRecord.getAnswerRecord()) && mCourseConfig != null && !mCourseConfig.takeAgain) || checkAnswer) {

        } else {
            // The button is also left out when saved answers exist and getMinutimes() is non-zero,
            // even if retakes are allowed.
            if (!checkAnswer && (!StringUtil.valid(studyRecord.getAnswerRecord()) || getLessonLEIPracticeItem().getMinutimes() == 0)) {
                Button submitButton = new Button(mContext);
                LinearLayout.LayoutParams submitButtonLayoutParam = new LinearLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 200), MetrisUtil.dip2Pixel(mContext, 35));
                submitButtonLayoutParam.gravity = Gravity.CENTER;
                submitButton.setLayoutParams(submitButtonLayoutParam);
                submitButton.setBackgroundResource(R.drawable.generic_button_background);
                submitButton.setText(R.string.course_learn_page_option_submit);
                submitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
                submitButton.setTextColor(Color.WHITE);
                submitButton.setPadding(0, 0, 0, 0);
                submitButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button stays only when the count is 0 and retakes are allowed, with
                        // a missing config counting as allowed; otherwise it is hidden after one
                        // submit.
                        boolean hideSubmitButton = true;
                        if (getLessonLEIPracticeItem().getMinutimes() == 0 && (mCourseConfig == null || mCourseConfig.takeAgain)) {
                            hideSubmitButton = false;
                        }
                        if (hideSubmitButton) {
                            view.setVisibility(View.GONE);
                        }
                        // Only direct children are scanned. Fill widgets are told to allow retakes
                        // exactly when the button stays, and every answer widget commits before
                        // the callback fires.
                        for (int i = 0; i < getChildCount(); i++) {
                            View childView = getChildAt(i);
                            if (childView instanceof Fill) {
                                ((Fill) childView).setTakeAgain(!hideSubmitButton);
                            }
                            if (childView instanceof IAnswerView) {
                                ((IAnswerView) childView).commit();
                            }
                        }
                        if (mCourseLearnPageLEIPracticeItemContentViewCallback != null) {
                            mCourseLearnPageLEIPracticeItemContentViewCallback.onCourseLearnPageLEIPracticeSubmitClicked(CourseLearnPageLEIPracticeItemContentView.this);
                        }
                    }
                });
                addView(submitButton);
                TextView spacingTextView2 = new TextView(mContext);
                LinearLayout.LayoutParams spacingTextViewParam2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, StyleUtil.getLearnPageSpacing() * 2);
                spacingTextView2.setLayoutParams(spacingTextViewParam2);
                addView(spacingTextView2);
            }
        }
    }

    // Converts each key of the saved answer record into a list of string values
    private static HashMap toMap(JSONObject jsonobj) {
        // Each value is read as a JSON array. If it is not one, its string form is parsed as an
        // array, so the string "[1,2]" yields ["1","2"]. A value that still fails throws
        // JSONException, is caught below, and its key is left out of the map.
        HashMap map = new HashMap();
        Iterator iterator = jsonobj.keys();
        String key = null;
        String value = null;

        while (iterator.hasNext()) {
            try {
                key = String.valueOf(iterator.next());
                List list = new ArrayList();
                Object obj = jsonobj.get(key);
                JSONArray array = null;
                try {
                    array = jsonobj.getJSONArray(key);
                } catch (JSONException e) {
                    if (obj == null) {
                        array = null;
                    } else {
                        array = new JSONArray(obj + "");
                    }
                }
                if (array != null) {
                    int len = array.length();
                    for (int i = 0; i < len; i++) {
                        // Null elements become "", and booleans and numbers become their text, so
                        // [0, true, null] yields ["0", "true", ""].
                        Object vObj = array.isNull(i) ? "" : array.get(i);
                        if (vObj instanceof Boolean) {
                            value = vObj + "";
                        } else {
                            value = vObj + "";
                        }
                        list.add(value);
                    }
                }
                map.put(key, list);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }


}
