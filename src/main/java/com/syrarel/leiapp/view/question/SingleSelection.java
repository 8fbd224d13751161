/*
 * Builds the answer area of a single-choice practice question as a vertical list of option rows,
 * then either lets the learner pick one option or shows the graded result. The setters for check
 * state, retake, answer display, question index, callback, practice view and course only store
 * values that createViews reads, so they must be called before setLessonLEIPracticeQuestion, which
 * stores the question and builds the rows at once. Options are numbered from 1. A tap replaces the
 * question's selection list with the single tapped number. In checked mode each row is compared
 * against the question's answer and selection lists to style it and to decide the overall result
 * shown in an optional panel below the rows.
 */
package com.syrarel.leiapp.view.question;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.CourseLearnLEIPracticeAnswerActivity;
import com.syrarel.leiapp.courseparse.LessonLEIPracticeQuestion;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.util.StyleUtil;
import com.syrarel.leiapp.view.CourseLearnPageLEIPracticeItemContentView;
import com.syrarel.leiapp.view.CourseLearnPageLEIPracticeItemContentView.CourseLearnPageLEIPracticeItemContentViewCallback;

import java.util.ArrayList;

/**
 * <p/>
 * ✪ 单选题
 */

public class SingleSelection extends LinearLayout implements IAnswerView {

    /**
     * Handed back to the audio callback together with the tapped button, so the receiver knows
     * which practice page the tap came from.
     */
    private CourseLearnPageLEIPracticeItemContentView mPracticeView;
    private LessonLEIPracticeQuestion mQuestion;
    private Context mContext;
    private CourseLearnPageLEIPracticeItemContentViewCallback mCourseLearnPageLEIPracticeItemContentViewCallback;
    /**
     * Chooses the mode of createViews: false builds tappable rows with an empty selection, true
     * grades the stored selection against the answers.
     */
    private boolean mAnswerChecked;
    /**
     * Read only when audio buttons are built, where it is stored as a tag, so it must be set
     * before the question is.
     */
    private int mQuestionIndex;
    /**
     * A null course is treated the same as one whose isShowAnswer returns true, so the colored
     * result and the answer line are shown.
     */
    private StoreCourse mStoreCourse;
    /**
     * In checked mode, keeps rows tappable and marks prior choices as selected instead of coloring
     * them right or wrong, unless the context is CourseLearnLEIPracticeAnswerActivity.
     */
    private boolean takeAgain;
    /**
     * Only decides whether the result panel is added after the rows; row styling in checked mode
     * does not depend on it.
     */
    private boolean showAnswer;

    public SingleSelection(Context context) {
        super(context);

        mContext = context;

        setOrientation(LinearLayout.VERTICAL);

        // The raw -1 and -2 are the values of MATCH_PARENT and WRAP_CONTENT, so this layout fills
        // its parent's width and wraps its height, with a 10 dip gap below it.
        LinearLayout.LayoutParams listLayoutLayoutParam = new LinearLayout.LayoutParams(-1, -2);
        listLayoutLayoutParam.bottomMargin = MetrisUtil.dip2Pixel(mContext, 10);

        setLayoutParams(listLayoutLayoutParam);
    }

    @Override
    public void commit() {

    }

    /**
     * Builds the views at once from the fields set so far; later setter calls do not rebuild, and
     * each call appends new rows to any children this layout already holds.
     */
    public void setLessonLEIPracticeQuestion(LessonLEIPracticeQuestion question) {
        mQuestion = question;
        createViews();

    }

    public void createViews() {
        // An unanswered render empties the question's stored selections so no option starts
        // chosen; in checked mode they are kept because grading below reads them.
        if (!mAnswerChecked) {
            if (mQuestion.getSelections() != null) {
                mQuestion.getSelections().clear();
            }
        }
        ArrayList<Integer> answers = mQuestion.getAnswers();
        ArrayList<Integer> selections = mQuestion.getSelections();
        ArrayList<String> optionsList = mQuestion.getOptions();
        ArrayList<String> imagesList = mQuestion.getImages();
        ArrayList<String> audiosList = mQuestion.getAudios();
        // Starts true and is cleared by any mismatch between answers and selections, so it stays
        // true only if every correct option was chosen and no wrong one was.
        boolean answerResult = true;

        // With a null or empty option list nothing is added, not even the result panel.
        if (optionsList != null && optionsList.size() > 0) {
            for (int optionsIndex = 0; optionsIndex < optionsList.size(); optionsIndex++) {

                LinearLayout listLayout = new LinearLayout(mContext);
                listLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams listLayoutLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // The first row has no top margin and each later row is separated by twice the
                // page spacing.
                if (optionsIndex == 0) {
                    listLayoutLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
                } else {
                    listLayoutLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing() * 2, StyleUtil.getLearnPageMargin(), 0);
                }
                listLayout.setLayoutParams(listLayoutLayoutParam);
                addView(listLayout);
                String optionText = optionsList.get(optionsIndex);
                // The image and audio lists must be non-null and hold a non-null entry for each
                // option, since entries are read by the same index and their lengths are tested
                // below.
                String optionImage = imagesList.get(optionsIndex);
                String optionAudio = audiosList.get(optionsIndex);

                // Text-only layout needs non-empty text and no image or audio. An image wins over
                // audio. An option with all three empty gets a row with only its icon.
                if (optionText.length() > 0 && optionImage.length() <= 0 && optionAudio.length() <= 0) {

                    TextView listTextView = new TextView(mContext);

                    listTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1);
                    // The label is looked up by 0-based position, so the option count must not
                    // exceed the length of optionNumberCharacters.
                    listTextView.setText(String.format("%s.  %s", CourseLearnPageLEIPracticeItemContentView.optionNumberCharacters[optionsIndex], optionText));

                    // Pressed, focused and selected states all map to the selected text color; the
                    // last entry's state set of 0 matches any state and gives the normal color.
                    // The selected state is set on the row by a tap or in retake mode and reaches
                    // this text view from there.
                    ColorStateList colors = new ColorStateList(new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{android.R.attr.state_focused}, new int[]{android.R.attr.state_selected},
                            new int[]{0}}, new int[]{StyleUtil.getLearnPageSelectedTextColor(), StyleUtil.getLearnPageSelectedTextColor(), StyleUtil.getLearnPageSelectedTextColor(),
                            StyleUtil.getLearnPageTextColor()});
                    listTextView.setTextColor(colors);
                    listTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());

                    listTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                    LinearLayout.LayoutParams listTextViewLayoutParam = new LinearLayout.LayoutParams(-1, -2);

                    listTextView.setLayoutParams(listTextViewLayoutParam);
                    listTextView.setPadding(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());

                    listLayout.addView(listTextView);
                } else if (optionImage.length() > 0) {

                    // Zero width with weight 1 makes this box take all row width left over after
                    // the icon that is inserted later at position 0.
                    LinearLayout optionImageLayout = new LinearLayout(mContext);
                    optionImageLayout.setOrientation(LinearLayout.HORIZONTAL);
                    optionImageLayout.setGravity(Gravity.CENTER_VERTICAL);
                    LinearLayout.LayoutParams optionImageLayoutParam = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
                    optionImageLayoutParam.setMargins(0, 0, StyleUtil.getLearnPageSpacing(), 0);
                    optionImageLayoutParam.weight = 1;
                    optionImageLayout.setLayoutParams(optionImageLayoutParam);


                    TextView listTextView = new TextView(mContext);

                    LinearLayout.LayoutParams listTextViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    listTextViewLayoutParam.setMargins(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), 0, 0);
                    listTextViewLayoutParam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

                    listTextView.setLayoutParams(listTextViewLayoutParam);
                    // In this layout the label holds only the option letter and a dot; the option
                    // text goes in a separate view after the image.
                    listTextView.setText(String.format("%s.", CourseLearnPageLEIPracticeItemContentView.optionNumberCharacters[optionsIndex]));

                    ColorStateList colors = new ColorStateList(new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{android.R.attr.state_focused}, new int[]{android.R.attr.state_selected},
                            new int[]{0}}, new int[]{StyleUtil.getLearnPageSelectedTextColor(), StyleUtil.getLearnPageSelectedTextColor(), StyleUtil.getLearnPageSelectedTextColor(),
                            StyleUtil.getLearnPageTextColor()});
                    listTextView.setTextColor(colors);
                    listTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());

                    listTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                    optionImageLayout.addView(listTextView);


                    RelativeLayout listImageViewLayout = new RelativeLayout(mContext);
                    LinearLayout.LayoutParams listImageViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    listImageViewLayoutParam.setMargins(0, StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());

                    listImageViewLayout.setLayoutParams(listImageViewLayoutParam);

                    optionImageLayout.addView(listImageViewLayout);

                    ImageView listImageView = new ImageView(mContext);

                    RelativeLayout.LayoutParams listImageViewParam = new RelativeLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 150), MetrisUtil.dip2Pixel(mContext, 105));
                    listImageView.setLayoutParams(listImageViewParam);
                    // The image string is used as a file path; if it cannot be decoded, decodeFile
                    // returns null and the image view stays empty at its fixed 150 by 105 dip
                    // size.
                    listImageView.setImageBitmap(BitmapFactory.decodeFile(optionImage));

                    listImageViewLayout.addView(listImageView);

                    TextView listTextViews = new TextView(mContext);
                    listTextViews.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1);
                    listTextViews.setText(optionText);
                    ColorStateList color = new ColorStateList(new int[][]{
                            new int[]{android.R.attr.state_pressed}, new int[]{android.R.attr.state_focused}, new int[]{android.R.attr.state_selected},
                            new int[]{0}}, new int[]{StyleUtil.getLearnPageSelectedTextColor(), StyleUtil.getLearnPageSelectedTextColor(), StyleUtil.getLearnPageSelectedTextColor(),
                            StyleUtil.getLearnPageTextColor()});
                    listTextViews.setTextColor(color);
                    listTextViews.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());

                    listTextViews.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                    LinearLayout.LayoutParams listTextViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                    listTextViews.setLayoutParams(listTextViewLayoutParams);
                    listTextViews.setPadding(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());

                    optionImageLayout.addView(listTextViews);
                    listLayout.addView(optionImageLayout);

                } else if (optionAudio.length() > 0) {

                    TextView listTextView = new TextView(mContext);

                    // A fixed 45 dip height keeps the label vertically aligned with the play
                    // button next to it.
                    LinearLayout.LayoutParams listTextViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, MetrisUtil.dip2Pixel(mContext, 45));
                    listTextViewLayoutParam.setMargins(StyleUtil.getLearnPageSpacing(), 0, 0, 0);

                    listTextView.setLayoutParams(listTextViewLayoutParam);

                    listTextView.setText(String.format("%s.", CourseLearnPageLEIPracticeItemContentView.optionNumberCharacters[optionsIndex]));

                    ColorStateList colors = new ColorStateList(new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{android.R.attr.state_focused}, new int[]{android.R.attr.state_selected},
                            new int[]{0}}, new int[]{StyleUtil.getLearnPageSelectedTextColor(), StyleUtil.getLearnPageSelectedTextColor(), StyleUtil.getLearnPageSelectedTextColor(),
                            StyleUtil.getLearnPageTextColor()});
                    listTextView.setTextColor(colors);
                    listTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());

                    listTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                    listLayout.addView(listTextView);


                    RelativeLayout listImageLayout = new RelativeLayout(mContext);

                    LinearLayout.LayoutParams listImageLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    listImageLayoutParam.setMargins(0, StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
                    listImageLayoutParam.gravity = Gravity.CENTER;

                    listImageLayout.setLayoutParams(listImageLayoutParam);
                    // The button gets its own click listener, so tapping it plays audio through
                    // the callback instead of selecting the row.
                    listImageLayout.setClickable(true);
                    listImageLayout.setBackgroundResource(R.drawable.course_lei_practice_audio_background);
                    // Question index, option index and, further down, the play icon are attached
                    // as tags so the callback receiver can read them from the tapped view.
                    listImageLayout.setTag(R.id.lei_practice_audio_tag_question, mQuestionIndex);
                    listImageLayout.setTag(R.id.lei_practice_audio_tag_option, optionsIndex);
                    listImageLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With no callback set the tap is ignored.
                            if (mCourseLearnPageLEIPracticeItemContentViewCallback != null) {
                                mCourseLearnPageLEIPracticeItemContentViewCallback.onCourseLearnPageLEIPracticeAudioClicked(mPracticeView, v);
                            }
                        }
                    });

                    listLayout.addView(listImageLayout);

                    TextView listTextViews = new TextView(mContext);
                    listTextViews.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1);
                    listTextViews.setText(optionText);
                    ColorStateList color = new ColorStateList(new int[][]{
                            new int[]{android.R.attr.state_pressed}, new int[]{android.R.attr.state_focused}, new int[]{android.R.attr.state_selected},
                            new int[]{0}}, new int[]{StyleUtil.getLearnPageSelectedTextColor(), StyleUtil.getLearnPageSelectedTextColor(), StyleUtil.getLearnPageSelectedTextColor(),
                            StyleUtil.getLearnPageTextColor()});
                    listTextViews.setTextColor(color);
                    listTextViews.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());

                    listTextViews.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                    LinearLayout.LayoutParams listTextViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                    listTextViews.setLayoutParams(listTextViewLayoutParams);
                    listTextViews.setPadding(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());

                    listLayout.addView(listTextViews);


                    ImageView listImageView = new ImageView(mContext);

                    // The play icon is 30 by 30 dip and centered inside the clickable button.
                    RelativeLayout.LayoutParams listImageViewLayoutParam = new RelativeLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 30), MetrisUtil.dip2Pixel(mContext, 30));
                    listImageViewLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                    listImageView.setLayoutParams(listImageViewLayoutParam);
                    listImageView.setImageResource(R.drawable.course_lei_practice_audio_play);
                    listImageView.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());

                    listImageLayout.addView(listImageView);
                    // Stored after the icon is created so the callback can reach the exact
                    // ImageView inside the tapped button.
                    listImageLayout.setTag(R.id.lei_practice_audio_tag_imageview, listImageView);
                }

                // Set here, after the content branch, so checked mode below can replace it with
                // the correct or wrong background.
                listLayout.setBackgroundResource(R.drawable.course_learn_option_background);
                ImageView icon = new ImageView(mContext);
                LinearLayout.LayoutParams iconLayoutParam = new LinearLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 36), LayoutParams.WRAP_CONTENT);
                iconLayoutParam.gravity = Gravity.CENTER;
                icon.setLayoutParams(iconLayoutParam);
                icon.setScaleType(ImageView.ScaleType.CENTER);
                icon.setImageResource(R.drawable.selector_question_multi_checkbox);
                // Inserted at position 0 so the icon sits left of the content even though it is
                // created last; every row gets one, including rows whose option has no text, image
                // or audio.
                listLayout.addView(icon, 0);
                if (mAnswerChecked) {
                    // Retake mode on a page that is not the answer activity re-arms the row with
                    // the same listener as unanswered mode; otherwise the row ignores taps.
                    if (takeAgain && !(mContext instanceof CourseLearnLEIPracticeAnswerActivity)) {
                        listLayout.setOnClickListener(new OnOptionClickListener(optionsIndex + 1, -1));
                    } else {
                        listLayout.setClickable(false);
                    }
                    // Answers and selections hold 1-based option numbers. Example: answers [2],
                    // selections [3] with four options gives option 1 a black icon, option 2 the
                    // unselected icon, option 3 the wrong background and icon, and a wrong overall
                    // result.
                    int optionNumber = optionsIndex + 1;
                    // With no selection list at all the question counts as wrong, and the row
                    // keeps its default background and checkbox icon.
                    if (selections == null) {
                        answerResult = false;
                    } else if (selections.indexOf(optionNumber) != -1
                            && answers.indexOf(optionNumber) != -1) {
                        // A correct choice is shown only as selected in retake mode, so the
                        // earlier pick stays visible without revealing it was right.
                        if (takeAgain && !(mContext instanceof CourseLearnLEIPracticeAnswerActivity)) {
                            listLayout.setSelected(true);
                        } else {
                            icon.setImageResource(R.drawable.question_answer_right);
                            listLayout.setBackgroundResource(R.drawable.question_multi_answer_correct_bg);
                        }

                    } else if (answers.indexOf(optionNumber) != -1
                            && selections.indexOf(optionNumber) == -1) {
                        // A correct option that was not chosen is marked the same way whether or
                        // not it is a retake, and it makes the result wrong.
                        icon.setImageResource(R.drawable.question_answer_unselected);
                        answerResult = false;
                    } else if (selections.indexOf(optionNumber) != -1
                            && answers.indexOf(optionNumber) == -1) {
                        // In retake mode a wrong choice is only shown as selected, but the result
                        // is still marked wrong below.
                        if (takeAgain && !(mContext instanceof CourseLearnLEIPracticeAnswerActivity)) {
                            listLayout.setSelected(true);
                        } else {
                            listLayout.setBackgroundResource(R.drawable.question_multi_answer_wrong_bg);
                            icon.setImageResource(R.drawable.question_answer_wrong);
                        }

                        answerResult = false;
                    } else {
                        // Neither chosen nor correct: the icon is replaced with a plain color
                        // resource instead of the checkbox drawable.
                        icon.setImageResource(R.color.black);
                    }

                } else {
                    listLayout.setClickable(true);
                    listLayout.setOnClickListener(new OnOptionClickListener(optionsIndex + 1, -1));
                }

            }
            // The panel is added after all option rows, so it is the last child of this layout.
            if (mAnswerChecked && showAnswer) {
                LinearLayout resultViewLayout = new LinearLayout(mContext);
                LinearLayout.LayoutParams listLayoutLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                listLayoutLayoutParam.leftMargin = MetrisUtil.dip2Pixel(mContext, 10);
                listLayoutLayoutParam.rightMargin = MetrisUtil.dip2Pixel(mContext, 10);
                listLayoutLayoutParam.topMargin = MetrisUtil.dip2Pixel(mContext, 10);
                resultViewLayout.setLayoutParams(listLayoutLayoutParam);
                resultViewLayout.setOrientation(LinearLayout.VERTICAL);
                resultViewLayout.setBackgroundResource(R.drawable.course_learn_question_background);
                int padding = MetrisUtil.dip2Pixel(mContext, 5);
                resultViewLayout.setPadding(padding, padding, padding, padding);

                addView(resultViewLayout);
                TextView resultTextView = new TextView(mContext);
                resultTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1);
                if (answerResult) {
                    resultTextView.setText(R.string.course_learn_test_result_answer_correct);
                } else {
                    resultTextView.setText(R.string.course_learn_test_result_answer_wrong);
                }
                LinearLayout.LayoutParams resultTextViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
                resultTextView.setLayoutParams(resultTextViewLayoutParam);
                resultTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
                resultTextView.setTextColor(getResources().getColor(R.color.color_666666));
                resultViewLayout.addView(resultTextView);
                // When the course hides answers, only the plain correct or wrong text is shown,
                // without the colored span or the correct-answer line.
                if (mStoreCourse == null || mStoreCourse.isShowAnswer()) {
                    SpannableStringBuilder style = new SpannableStringBuilder(resultTextView.getText());
                    if (answerResult) {
                        // Colors characters at positions 6 and 7 of the result string, so both
                        // result strings must be at least 8 characters long or setSpan throws.
                        style.setSpan(new ForegroundColorSpan(StyleUtil.getLearnPageCorrectTextColor()), 6, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        style.setSpan(new ForegroundColorSpan(StyleUtil.getLearnPageWrongTextColor()), 6, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    resultTextView.setText(style);
                    // The prefix reads "correct answer: ".
                    StringBuffer ans = new StringBuffer("正确答案: ");
                    // Each answer number is turned back into a 0-based index for its label.
                    // Example: answers [2] appends optionNumberCharacters[1]; several answers are
                    // appended with no separator.
                    for (int i = 0; i < answers.size(); i++) {
                        ans.append(CourseLearnPageLEIPracticeItemContentView.optionNumberCharacters[answers.get(i) - 1]);
                    }
                    TextView resultTextView1 = new TextView(mContext);
                    resultTextView1.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1);
                    resultTextView1.setText(ans.toString());
                    resultTextView1.setLayoutParams(resultTextViewLayoutParam);
                    resultTextView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
                    resultTextView1.setTextColor(getResources().getColor(R.color.color_666666));
                    resultViewLayout.addView(resultTextView1);
                }
            }
        }

    }

    /**
     * Records the tapped option as the question's only selection and moves the selected state to
     * the tapped row.
     */
    private class OnOptionClickListener implements View.OnClickListener {

        private int mOptionIndex;
        /**
         * Shadows the outer question index field; callers in this class pass -1.
         */
        private int mQuestionIndex;

        public OnOptionClickListener(int optionIndex, int questionIndex) {
            mOptionIndex = optionIndex;
            mQuestionIndex = questionIndex;
        }

        @Override
        public void onClick(View v) {
            // setSelected on a row also sets its child views selected, which switches their text
            // to the selected color.
            v.setSelected(true);
            if (mQuestion.getSelections() == null) {
                mQuestion.setSelections(new ArrayList<Integer>());
            }
            // Clearing before adding keeps at most one option number in the list, which is what
            // makes the question single-choice.
            mQuestion.getSelections().clear();
            mQuestion.getSelections().add(mOptionIndex);
            // Relies on child i of this layout being the row for option i + 1. Example: tapping
            // option 3 deselects children 0, 1 and 3 onward while leaving child 2 selected.
            for (int i = 0; i < getChildCount(); i++) {
                if (i + 1 != mOptionIndex) {
                    getChildAt(i).setSelected(false);
                }
            }
        }
    }

    @Override
    public void setCheckAnswer(boolean answerChecked) {
        // Takes effect only at the next createViews, which runs when a question is set.
        mAnswerChecked = answerChecked;
    }

    @Override
    public void setCallback(CourseLearnPageLEIPracticeItemContentViewCallback mCourseLearnPageLEIPracticeItemContentViewCallback) {
        this.mCourseLearnPageLEIPracticeItemContentViewCallback = mCourseLearnPageLEIPracticeItemContentViewCallback;
    }

    @Override
    public void setQuestionIndex(int mQuestionIndex) {
        // Must be set before the question, because the audio button tags copy this value when the
        // rows are built.
        this.mQuestionIndex = mQuestionIndex;
    }

    @Override
    public void setPracticeView(CourseLearnPageLEIPracticeItemContentView mPraticeView) {
        this.mPracticeView = mPraticeView;
    }

    @Override
    public void setStoreCourse(StoreCourse mStoreCourse) {
        this.mStoreCourse = mStoreCourse;
    }

    @Override
    public void setTakeAgain(boolean takeAgain) {
        // Checked by createViews together with the context type, so it has no effect unless answer
        // checking is also on.
        this.takeAgain = takeAgain;
    }

    @Override
    public void setShowAnswer(boolean showAnswer) {
        // Read only in checked mode; without answer checking the result panel is never built.
        this.showAnswer = showAnswer;
    }
}
