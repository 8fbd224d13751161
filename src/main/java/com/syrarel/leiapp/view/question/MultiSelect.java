/*
 * Renders a multiple-choice question as a vertical list of option rows and records which options
 * the user toggles. setLessonLEIPracticeQuestion stores the question and immediately calls
 * createViews, so the mode flags, question index, callback, practice view and store course must be
 * set before it. In answering mode, tapping a row adds or removes its 1-based option number in the
 * question's selections list, which is shared with whatever code later grades the question. In
 * checked mode, createViews compares selections with answers to mark each row and, when showAnswer
 * is set, appends a result panel.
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
import android.view.ViewGroup;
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
 * Child view for questions where several options may be chosen; it keeps no selection state of its
 * own and reads and writes the question's selections list directly.
 */
public class MultiSelect extends LinearLayout implements IAnswerView {

    /**
     * Kept for building child views; also tested against CourseLearnLEIPracticeAnswerActivity to
     * decide whether rows stay clickable in checked mode.
     */
    private Context mContext;
    private LessonLEIPracticeQuestion mQuestion;

    /**
     * False means answering mode with clickable rows; true means grading mode. Only read inside
     * createViews, so changing it has no visible effect until the views are built.
     */
    private boolean mAnswerChecked;
    /**
     * Written into the audio button tags so the audio callback can tell which question the tapped
     * audio belongs to.
     */
    private int mQuestionIndex;

    /**
     * May be null; audio clicks are then ignored.
     */
    private CourseLearnPageLEIPracticeItemContentViewCallback mCourseLearnPageLEIPracticeItemContentViewCallback;
    /**
     * Passed back unchanged to the audio callback as the source view.
     */
    private CourseLearnPageLEIPracticeItemContentView mPracticeView;
    /**
     * When null, the result panel still shows the correct answers, the same as when the course
     * allows them.
     */
    private StoreCourse mStoreCourse;
    /**
     * In checked mode, keeps rows clickable and shows chosen options as selected instead of right
     * or wrong, except inside CourseLearnLEIPracticeAnswerActivity.
     */
    private boolean takeAgain;
    /**
     * Turns on the result panel and the extra marks for missed and unchosen options in checked
     * mode.
     */
    private boolean showAnswer;

    /**
     * Rows are stacked vertically, full width, with a 10dp bottom margin separating this view from
     * whatever follows.
     */
    public MultiSelect(Context context) {
        super(context);
        this.mContext = context;
        setOrientation(VERTICAL);
        LinearLayout.LayoutParams listLayoutLayoutParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        listLayoutLayoutParam.bottomMargin = MetrisUtil.dip2Pixel(mContext, 10);
        setLayoutParams(listLayoutLayoutParam);
    }

    @Override
    public void commit() {

    }

    @Override
    public void setLessonLEIPracticeQuestion(LessonLEIPracticeQuestion question) {
        this.mQuestion = question;
        createViews();
    }

    @Override
    public void createViews() {

        // In answering mode, earlier selections are dropped so the user starts with nothing
        // chosen. In checked mode they are kept because grading reads them.
        if (!mAnswerChecked && mQuestion.getSelections() != null) {
            mQuestion.getSelections().clear();
        }
        ArrayList<Integer> answers = mQuestion.getAnswers();
        ArrayList<Integer> selections = mQuestion.getSelections();
        ArrayList<String> optionsList = mQuestion.getOptions();
        ArrayList<String> imagesList = mQuestion.getImages();
        ArrayList<String> audiosList = mQuestion.getAudios();
        // Starts as correct and becomes false on null selections, any missed correct option or any
        // chosen wrong option. It is only shown when the result panel is built.
        boolean answerResult = true;
        // A null or empty options list produces no rows and no result panel.
        if (optionsList != null && optionsList.size() > 0) {
            for (int optionsIndex = 0; optionsIndex < optionsList.size(); optionsIndex++) {
                LinearLayout listLayout = new LinearLayout(mContext);
                listLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams listLayoutLayoutParam = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // The first row has no top margin; later rows get twice the page spacing above
                // them.
                if (optionsIndex == 0) {
                    listLayoutLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
                } else {
                    listLayoutLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing() * 2, StyleUtil.getLearnPageMargin(), 0);
                }
                listLayout.setLayoutParams(listLayoutLayoutParam);
                addView(listLayout);

                // The image and audio lists are read at the same index as the options. Each must
                // have at least as many entries as there are options, and an empty string means
                // the option has no such media.
                String optionText = optionsList.get(optionsIndex);
                String optionImage = imagesList.get(optionsIndex);
                String optionAudio = audiosList.get(optionsIndex);
                // Text-only layout applies only when both media strings are empty. If an image
                // exists it wins over audio. If text, image and audio are all empty, the row gets
                // only the icon. For example, text "x", image "" and audio "a.mp3" takes the audio
                // branch.
                if (optionText.length() > 0 && optionImage.length() <= 0 && optionAudio.length() <= 0) {
                    TextView listTextView = new TextView(mContext);
                    listTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
                    // The letter comes from optionNumberCharacters at the option's 0-based index,
                    // so that array must be at least as long as the options list.
                    listTextView.setText(String.format("%s.  %s", CourseLearnPageLEIPracticeItemContentView.optionNumberCharacters[optionsIndex], optionText));
                    // Pressed, focused and selected states use the selected text colour. The
                    // trailing {0} entry matches any state, so it acts as the default, and order
                    // matters because the first matching entry wins.
                    ColorStateList colors = new ColorStateList(
                            new int[][]{
                                    new int[]{android.R.attr.state_pressed},
                                    new int[]{android.R.attr.state_focused},
                                    new int[]{android.R.attr.state_selected},
                                    new int[]{0}
                            },
                            new int[]{
                                    StyleUtil.getLearnPageSelectedTextColor(),
                                    StyleUtil.getLearnPageSelectedTextColor(),
                                    StyleUtil.getLearnPageSelectedTextColor(),
                                    StyleUtil.getLearnPageTextColor()
                            }
                    );
                    listTextView.setTextColor(colors);
                    listTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
                    listTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    LinearLayout.LayoutParams listTextViewLayoutParam = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    listTextView.setLayoutParams(listTextViewLayoutParam);
                    listTextView.setPadding(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
                    // Selecting the row in the option click listener also selects this child,
                    // because selected state is passed down to children, and that switches the
                    // text colour.
                    listLayout.addView(listTextView);
                } else if (optionImage.length() > 0) {
                    // With zero width and weight 1, this container takes whatever width remains
                    // after the icon.
                    LinearLayout optionImageLayout = new LinearLayout(mContext);
                    optionImageLayout.setOrientation(LinearLayout.HORIZONTAL);
                    optionImageLayout.setGravity(Gravity.CENTER_VERTICAL);
                    LinearLayout.LayoutParams optionImageLayoutParam = new LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    optionImageLayoutParam.setMargins(0, 0, StyleUtil.getLearnPageSpacing(), 0);
                    optionImageLayoutParam.weight = 1;
                    optionImageLayout.setLayoutParams(optionImageLayoutParam);

                    TextView listTextView = new TextView(mContext);
                    LinearLayout.LayoutParams listTextViewLayoutParam = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    listTextViewLayoutParam.setMargins(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), 0, 0);
                    listTextViewLayoutParam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                    listTextView.setLayoutParams(listTextViewLayoutParam);
                    // In the image layout the letter sits above-left on its own, and the option
                    // text follows the picture.
                    listTextView.setText(String.format("%s.", CourseLearnPageLEIPracticeItemContentView.optionNumberCharacters[optionsIndex]));
                    ColorStateList colors = new ColorStateList(
                            new int[][]{
                                    new int[]{android.R.attr.state_pressed},
                                    new int[]{android.R.attr.state_focused},
                                    new int[]{android.R.attr.state_selected},
                                    new int[]{0}
                            },
                            new int[]{
                                    StyleUtil.getLearnPageSelectedTextColor(),
                                    StyleUtil.getLearnPageSelectedTextColor(),
                                    StyleUtil.getLearnPageSelectedTextColor(),
                                    StyleUtil.getLearnPageTextColor()
                            }
                    );
                    listTextView.setTextColor(colors);
                    listTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
                    listTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    optionImageLayout.addView(listTextView);

                    RelativeLayout listImageViewLayout = new RelativeLayout(mContext);
                    LinearLayout.LayoutParams listImageViewLayoutParam = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    listImageViewLayoutParam.setMargins(0, StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
                    listImageViewLayout.setLayoutParams(listImageViewLayoutParam);
                    optionImageLayout.addView(listImageViewLayout);

                    ImageView listImageView = new ImageView(mContext);
                    RelativeLayout.LayoutParams listImageViewParam = new RelativeLayout.LayoutParams(
                            MetrisUtil.dip2Pixel(mContext, 150),
                            MetrisUtil.dip2Pixel(mContext, 105));
                    listImageView.setLayoutParams(listImageViewParam);
                    // The image is decoded synchronously from a file path on the UI thread. If the
                    // file cannot be decoded the result is null and no picture is shown, but the
                    // 150x105dp space is still reserved.
                    listImageView.setImageBitmap(BitmapFactory.decodeFile(optionImage));
                    listImageViewLayout.addView(listImageView);

                    TextView listTextViews = new TextView(mContext);
                    listTextViews.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
                    listTextViews.setText(optionText);
                    ColorStateList color = new ColorStateList(
                            new int[][]{
                                    new int[]{android.R.attr.state_pressed},
                                    new int[]{android.R.attr.state_focused},
                                    new int[]{android.R.attr.state_selected},
                                    new int[]{0}
                            },
                            new int[]{
                                    StyleUtil.getLearnPageSelectedTextColor(),
                                    StyleUtil.getLearnPageSelectedTextColor(),
                                    StyleUtil.getLearnPageSelectedTextColor(),
                                    StyleUtil.getLearnPageTextColor()
                            }
                    );
                    listTextViews.setTextColor(color);
                    listTextViews.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
                    listTextViews.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams listTextViewLayoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    listTextViews.setLayoutParams(listTextViewLayoutParams);
                    listTextViews.setPadding(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
                    optionImageLayout.addView(listTextViews);

                    listLayout.addView(optionImageLayout);
                } else if (optionAudio.length() > 0) {
                    TextView listTextView = new TextView(mContext);
                    LinearLayout.LayoutParams listTextViewLayoutParam = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            MetrisUtil.dip2Pixel(mContext, 45));
                    listTextViewLayoutParam.setMargins(StyleUtil.getLearnPageSpacing(), 0, 0, 0);
                    listTextView.setLayoutParams(listTextViewLayoutParam);
                    listTextView.setText(String.format("%s.", CourseLearnPageLEIPracticeItemContentView.optionNumberCharacters[optionsIndex]));
                    ColorStateList colors = new ColorStateList(
                            new int[][]{
                                    new int[]{android.R.attr.state_pressed},
                                    new int[]{android.R.attr.state_focused},
                                    new int[]{android.R.attr.state_selected},
                                    new int[]{0}
                            },
                            new int[]{
                                    StyleUtil.getLearnPageSelectedTextColor(),
                                    StyleUtil.getLearnPageSelectedTextColor(),
                                    StyleUtil.getLearnPageSelectedTextColor(),
                                    StyleUtil.getLearnPageTextColor()
                            }
                    );
                    listTextView.setTextColor(colors);
                    listTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
                    listTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    listLayout.addView(listTextView);

                    RelativeLayout listImageLayout = new RelativeLayout(mContext);
                    LinearLayout.LayoutParams listImageLayoutParam = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    listImageLayoutParam.setMargins(0, StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
                    listImageLayoutParam.gravity = Gravity.CENTER;
                    listImageLayout.setLayoutParams(listImageLayoutParam);
                    // Being clickable, the play button takes its own taps, so tapping it plays
                    // audio through the callback instead of toggling the option.
                    listImageLayout.setClickable(true);
                    listImageLayout.setBackgroundResource(R.drawable.course_lei_practice_audio_background);
                    // The question and 0-based option indexes stored as tags identify which audio
                    // the callback should handle.
                    listImageLayout.setTag(R.id.lei_practice_audio_tag_question, mQuestionIndex);
                    listImageLayout.setTag(R.id.lei_practice_audio_tag_option, optionsIndex);
                    listImageLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mCourseLearnPageLEIPracticeItemContentViewCallback != null) {
                                // The clicked view is passed along so the callback can read its
                                // tags, including the play icon stored below.
                                mCourseLearnPageLEIPracticeItemContentViewCallback.onCourseLearnPageLEIPracticeAudioClicked(mPracticeView, view);
                            }
                        }
                    });
                    listLayout.addView(listImageLayout);

                    TextView listTextViews = new TextView(mContext);
                    listTextViews.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
                    listTextViews.setText(optionText);
                    ColorStateList color = new ColorStateList(
                            new int[][]{
                                    new int[]{android.R.attr.state_pressed},
                                    new int[]{android.R.attr.state_focused},
                                    new int[]{android.R.attr.state_selected},
                                    new int[]{0}
                            },
                            new int[]{
                                    StyleUtil.getLearnPageSelectedTextColor(),
                                    StyleUtil.getLearnPageSelectedTextColor(),
                                    StyleUtil.getLearnPageSelectedTextColor(),
                                    StyleUtil.getLearnPageTextColor()
                            }
                    );
                    listTextViews.setTextColor(color);
                    listTextViews.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
                    listTextViews.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    LinearLayout.LayoutParams listTextViewLayoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    listTextViews.setLayoutParams(listTextViewLayoutParams);
                    listTextViews.setPadding(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
                    listLayout.addView(listTextViews);

                    ImageView listImageView = new ImageView(mContext);
                    RelativeLayout.LayoutParams listImageViewLayoutParam = new RelativeLayout.LayoutParams(
                            MetrisUtil.dip2Pixel(mContext, 30),
                            MetrisUtil.dip2Pixel(mContext, 30));
                    // Centres the 30dp play icon inside the round button background.
                    listImageViewLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                    listImageView.setLayoutParams(listImageViewLayoutParam);
                    listImageView.setImageResource(R.drawable.course_lei_practice_audio_play);
                    listImageView.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
                    listImageLayout.addView(listImageView);
                    // Stored so the callback can reach the play icon, for example to change its
                    // image, without searching the view tree.
                    listImageLayout.setTag(R.id.lei_practice_audio_tag_imageview, listImageView);
                }

                // Default row background. In checked mode it may be replaced with the correct or
                // wrong background below.
                listLayout.setBackgroundResource(R.drawable.course_learn_option_background);
                // The checkbox icon is created after the content but inserted at index 0, so it
                // appears to the left. Its image depends on the grading outcome below.
                ImageView icon = new ImageView(mContext);
                LinearLayout.LayoutParams iconLayoutParam = new LinearLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 36), ViewGroup.LayoutParams.WRAP_CONTENT);
                iconLayoutParam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                icon.setLayoutParams(iconLayoutParam);
                icon.setScaleType(ImageView.ScaleType.CENTER);
                icon.setImageResource(R.drawable.selector_question_multi_checkbox);

                if (mAnswerChecked) {
                    // 检查答案
                    if (takeAgain && !(mContext instanceof CourseLearnLEIPracticeAnswerActivity)) {
                        // Rows stay toggleable for another attempt. The -1 question index is just
                        // stored by the listener.
                        listLayout.setOnClickListener(new OnOptionClickListener(optionsIndex + 1, -1));
                    } else {
                        listLayout.setClickable(false);
                    }
                    // For example, optionsIndex 2 becomes optionNumber 3, which is compared with the
                    // 1-based entries in selections and answers.
                    int optionNumber = optionsIndex + 1; // 选项的显示Index（从1开始）
                    // With no selections the answer counts as wrong and no row gets a right or
                    // wrong mark.
                    if (selections == null) {
                        answerResult = false;
                    } else if (selections.indexOf(optionNumber) != -1
                            && answers.indexOf(optionNumber) != -1) {
                        // 正确答案 且被选中
                        if (takeAgain && !(mContext instanceof CourseLearnLEIPracticeAnswerActivity)) {
                            // Take-again mode shows the earlier choice as a checked row, with no
                            // right or wrong mark.
                            icon.setSelected(true);
                            listLayout.setSelected(true);
                        } else {
                            icon.setImageResource(R.drawable.question_answer_right);
                            listLayout.setBackgroundResource(R.drawable.question_multi_answer_correct_bg);
                        }
                    } else if (answers.indexOf(optionNumber) != -1
                            && selections.indexOf(optionNumber) == -1) {
                        // 正确答案 但没被选中
                        if (showAnswer) {
                            // Missed correct options are marked only when answers are revealed;
                            // the result still becomes wrong either way. For example, answers
                            // [1,3] with selections [1] leaves option 3 here and makes
                            // answerResult false.
                            icon.setImageResource(R.drawable.question_answer_unselected);
                        }
                        answerResult = false;
                    } else if (selections.indexOf(optionNumber) != -1
                            && answers.indexOf(optionNumber) == -1) {
                        // 被选中 但错误的答案
                        if (takeAgain && !(mContext instanceof CourseLearnLEIPracticeAnswerActivity)) {
                            icon.setSelected(true);
                            listLayout.setSelected(true);
                        } else {
                            // For example, answers [1,3] with selections [1,2] puts option 2 here,
                            // giving it the wrong background and icon.
                            listLayout.setBackgroundResource(R.drawable.question_multi_answer_wrong_bg);
                            icon.setImageResource(R.drawable.question_answer_wrong);
                        }
                        answerResult = false;
                    } else {
                        // Neither chosen nor correct. When answers are shown, the checkbox image
                        // is replaced by a plain black colour drawable.
                        if (showAnswer) {
                            icon.setImageResource(R.color.black);
                        }
                    }
                } else {
                    // Answering mode: every row toggles its 1-based option number.
                    listLayout.setClickable(true);
                    listLayout.setOnClickListener(new OnOptionClickListener(optionsIndex + 1, -1));
                }

                listLayout.addView(icon, 0);
            }
            // The result panel appears only after checking and only when showAnswer is on. It is
            // added after all rows, so it sits at the bottom.
            if (mAnswerChecked && showAnswer) {
                LinearLayout resultViewLayout = new LinearLayout(mContext);
                LinearLayout.LayoutParams listLayoutLayoutParam = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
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
                resultTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
                // Relies on answerResult having been computed over all rows in the loop above.
                if (answerResult) {
                    resultTextView.setText(R.string.course_learn_test_result_answer_correct);
                } else {
                    resultTextView.setText(R.string.course_learn_test_result_answer_wrong);
                }
                LinearLayout.LayoutParams resultTextViewLayoutParam = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                resultTextView.setLayoutParams(resultTextViewLayoutParam);
                resultTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
                resultTextView.setTextColor(getResources().getColor(R.color.color_666666));
                resultViewLayout.addView(resultTextView);

                // Colouring the verdict and listing correct answers depend on the course allowing
                // answers to be shown; a missing store course counts as allowed.
                if (mStoreCourse == null || mStoreCourse.isShowAnswer()) {
                    SpannableStringBuilder style = new SpannableStringBuilder(resultTextView.getText());
                    if (answerResult) {
                        // Colours characters 6 and 7, since the end index is exclusive. The
                        // verdict string resource must be at least 8 characters long, or setSpan
                        // throws IndexOutOfBoundsException.
                        style.setSpan(new ForegroundColorSpan(StyleUtil.getLearnPageCorrectTextColor()), 6, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        style.setSpan(new ForegroundColorSpan(StyleUtil.getLearnPageWrongTextColor()), 6, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    resultTextView.setText(style);

                    // Answers are 1-based, so 1 is subtracted to index the letter array. For
                    // example, answers [1,3] append the letters at indexes 0 and 2 with no
                    // separator between them.
                    StringBuffer ans = new StringBuffer("正确答案: ");
                    for (int i = 0; i < answers.size(); i++) {
                        ans.append(CourseLearnPageLEIPracticeItemContentView.optionNumberCharacters[answers.get(i) - 1]);
                    }
                    TextView resultTextView1 = new TextView(mContext);
                    resultTextView1.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
                    resultTextView1.setText(ans.toString());
                    // Reuses the verdict's layout params object; both lines are full width and
                    // wrap their height.
                    resultTextView1.setLayoutParams(resultTextViewLayoutParam);
                    resultTextView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
                    resultTextView1.setTextColor(getResources().getColor(R.color.color_666666));
                    resultViewLayout.addView(resultTextView1);
                }
            }
        }
    }

    /**
     * Toggles one option's 1-based number in the question's shared selections list and mirrors it
     * in the row's selected state.
     */
    private class OnOptionClickListener implements OnClickListener {
        /**
         * 1-based option number, matching the values stored in selections and answers.
         */
        private int mOptionIndex;
        /**
         * Stored only. The row's position in the question comes from mOptionIndex, and the
         * question itself is the enclosing view's mQuestion.
         */
        private int mQuestionIndex;

        public OnOptionClickListener(int optionIndex, int questionIndex) {
            mOptionIndex = optionIndex;
            mQuestionIndex = questionIndex;
        }

        @Override
        public void onClick(View view) {
            // Created lazily, because createViews only clears an existing list and never creates
            // one.
            if (mQuestion.getSelections() == null) {
                mQuestion.setSelections(new ArrayList<Integer>());
            }
            // The contains check keeps each option number in the list at most once.
            if (!mQuestion.getSelections().contains(mOptionIndex)) {
                mQuestion.getSelections().add(mOptionIndex);
                // Selecting the row also selects its children, so the text colour and icon switch
                // to their selected look.
                view.setSelected(true);
            } else {
                // Integer.valueOf forces removal by value. remove(int) would remove by position
                // instead, so for option 2 it would delete whatever element sits at index 2.
                mQuestion.getSelections().remove(Integer.valueOf(mOptionIndex));
                view.setSelected(false);
            }
        }
    }

    @Override
    public void setCheckAnswer(boolean answerChecked) {
        mAnswerChecked = answerChecked;
    }

    @Override
    public void setCallback(CourseLearnPageLEIPracticeItemContentViewCallback courseLearnPageLEIPracticeItemContentViewCallback) {
        this.mCourseLearnPageLEIPracticeItemContentViewCallback = courseLearnPageLEIPracticeItemContentViewCallback;
    }

    @Override
    public void setQuestionIndex(int questionIndex) {
        this.mQuestionIndex = questionIndex;
    }

    @Override
    public void setPracticeView(CourseLearnPageLEIPracticeItemContentView practiceView) {
        this.mPracticeView = practiceView;
    }

    @Override
    public void setStoreCourse(StoreCourse storeCourse) {
        this.mStoreCourse = storeCourse;
    }

    @Override
    public void setTakeAgain(boolean takeAgain) {
        this.takeAgain = takeAgain;
    }

    @Override
    public void setShowAnswer(boolean showAnswer) {
        this.showAnswer = showAnswer;
    }
}
