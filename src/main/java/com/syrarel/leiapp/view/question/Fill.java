/*
 * Renders one fill-in-the-blank practice question as a vertical layout and writes the learner's
 * answers back into the question. setLessonLEIPracticeQuestion stores the question and builds the
 * views at once, so the index, take-again, show-answer and check flags must be set before it to
 * affect the layout. If the question text holds a run of five or more underscores, FillBlankView
 * handles the blanks; otherwise one numbered EditText per expected answer is stacked under the
 * text. commit reads whichever of the two was built and passes the strings to setNewSelections,
 * and checkFillAnswer grades by stripping punctuation and comparing case-insensitively.
 */
package com.syrarel.leiapp.view.question;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.CourseLearnLEIPracticeAnswerActivity;
import com.syrarel.leiapp.courseparse.LessonLEIPracticeQuestion;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.util.LogUtil;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.util.StyleUtil;
import com.syrarel.leiapp.util.ViewUtil;
import com.syrarel.leiapp.view.CourseLearnPageLEIPracticeItemContentView;
import com.syrarel.leiapp.widget.FillBlankView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Fill extends LinearLayout implements IAnswerView {

    private LessonLEIPracticeQuestion mQuestion;
    private int index;
    private StoreCourse mStoreCourse;
    private String question;
    private FillBlankView fillBlankView;
    /**
     * Positions of blanks graded wrong, plus one extra entry when hasWrong finds the whole set
     * wrong; a non-empty list is what opens the correct-answer panel.
     */
    private ArrayList<Integer> mWrongIndexs = new ArrayList<Integer>();
    private Context mContext;
    /**
     * True when answers are graded; createViews forces it on whenever saved selections exist.
     */
    private boolean mCheckAnswer;
    private boolean takeAgain;
    private boolean showAnswer;
    float w;
    /**
     * Built only in the plain-EditText path, in blank order; commit reads them in the same order.
     */
    List<EditText> editTextList = new ArrayList<EditText>();

    /**
     * Full width, wrap-content height and a 10dp bottom margin, so stacked questions are spaced
     * apart.
     */
    public Fill(Context context) {
        super(context);
        mContext = context;
        setOrientation(LinearLayout.VERTICAL);
        LayoutParams listLayoutLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        listLayoutLayoutParam.bottomMargin = MetrisUtil.dip2Pixel(mContext, 10);
        setLayoutParams(listLayoutLayoutParam);
    }

    public void setChecked(boolean checked) {
    	mCheckAnswer = checked;
    }
    
    /**
     * The branch follows createViews: fillBlankView is null only when the text had no underscore
     * run.
     */
    public void commit() {
       if (fillBlankView == null) {
            ArrayList<String> mMyAnswers = new ArrayList<String>();
            for (int i = 0; i < editTextList.size(); i++) {

                if (editTextList.get(i) instanceof EditText) {
                    EditText answerEditText = editTextList.get(i);
                    String myAnswer = answerEditText.getText().toString().trim();
                    String st1;
                    String st2;
                    // collapse runs of spaces into a single space
                    while (myAnswer.contains("  ")) {
                        // Each pass drops one space of the first pair, so "a   b" with three
                        // spaces becomes "a  b" and then "a b", and the loop ends once no pair is
                        // left.
                        st1 = myAnswer.substring(0, myAnswer.indexOf("  "));
                        st2 = myAnswer.substring(myAnswer.indexOf("  ") + 1, myAnswer.length());
                        myAnswer = st1 + st2;

                    }
                    mMyAnswers.add(myAnswer);
                }
            }
            // One string per EditText; trim runs before collapsing, so no leading or trailing
            // spaces remain.
            mQuestion.setNewSelections(mMyAnswers);
        } else {
            mQuestion.setNewSelections(fillBlankView.submit());
            // On a retake the inline fields are re-enabled after submitting, so the learner can
            // edit again.
            if (takeAgain) {
                fillBlankView.enabledEditTexts();
            }
        }
    }

    public void setLessonLEIPracticeQuestion(LessonLEIPracticeQuestion question) {
        this.mQuestion = question;
        createViews();
    }

    private void addLineLayout(String text) {
        LinearLayout linearLayout = addLinearLayout();
    }

    /**
     * Reads the expected answers (getNewAnswers) and any saved user answers (getNewSelections),
     * numbers the question, then builds either inline blanks or numbered EditTexts, grading them
     * when checking is on.
     */
    @Override
    public void createViews() {
        // Five or more underscores mark an inline blank, so "____" with four is plain text.
        String reg_charset = "\\_{5,}";
        Pattern pattern = Pattern.compile(reg_charset);

        ArrayList<String> myAnswers;
        // Holds the expected answers despite its name; if it is null only the empty framed
        // container is added.
        myAnswers = mQuestion.getNewAnswers();

        // The learner's saved answers, or null when none are stored.
        ArrayList<String> mTheAnswer = mQuestion.getNewSelections();
        question = mQuestion.getQuestion();

        // The number must be followed by a non-digit, non-blank mark; the class admits '|'. Text
        // without a leading number gets one from index: index 0 turns "What..." into "1. What...".
        Pattern pattern1 = Pattern.compile("^([0-9]+[^0-9 \t][ \t]+)");
        Matcher matcher1 = pattern1.matcher(question);
        if (!matcher1.find()) {
            // Only a newline at the very start is removed, so the prefixed number sits on the same
            // line as the text.
            if (question.indexOf("\n") == 0) {
                question = question.replaceFirst("\n", "");
            }
            question = String.format("%d. ", index + 1) + question;
        }

        LogUtil.err(question);

        LinearLayout linearLayout = addLinearLayout();
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams questionTextViewlayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        questionTextViewlayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), StyleUtil
                .getLearnPageSpacing() * 2);
        linearLayout.setLayoutParams(questionTextViewlayoutParam);
        linearLayout.setBackgroundResource(R.drawable.course_learn_lei_practice_question_background);

        addView(linearLayout);

        int i = MetrisUtil.screenWidthInPixels(mContext) - 20;
        int width = 0;
        // Saved answers override any earlier setCheckAnswer(false).
        if (mTheAnswer != null)
        	mCheckAnswer = true;

        if (myAnswers != null) {
            // Screen width minus 20 px; every EditText below gets this width.
            width = MetrisUtil.screenWidthInPixels(mContext) - 20;
            // ------------------------------题目-------------------------------

            TextView textView = new TextView(getContext());
            // Each tab becomes four spaces before the text is set.
            question = question.replaceAll("\\t", "    ");
            addTextViews(textView, question);
            textView.setLineSpacing(5, 1.5f);
            linearLayout.addView(textView);
            if (pattern.matcher(question).find()) {
                fillBlankView = new FillBlankView(textView);
                fillBlankView.setAnswers(myAnswers);

                fillBlankView.fillBlankViewListener = new FillBlankView.FillBlankViewListener() {
                    @Override
                    public void onDraw() {
                        fillBlankView.setUserAnswers(mTheAnswer);
                        // && binds tighter than ||, so this reads !mCheckAnswer || (takeAgain &&
                        // not the answer activity): unchecked questions are always editable,
                        // checked ones only on a retake outside that activity.
                        if ((!mCheckAnswer) || (takeAgain) && !(mContext instanceof CourseLearnLEIPracticeAnswerActivity)) {
                            fillBlankView.enabledEditTexts();
                        }
                    }
                };
                fillBlankView.setTargetViewAndText(getContext(), textView);
            } else {
                // Labels the rows (1), (2), ... in answer order.
                int blankNumber = 1;
                for (String Answer : myAnswers) {
                    String myAnswer = "";
                    // editTextList.size() counts the fields already built, so blank k reads saved
                    // answer k; a saved list of a different length leaves every field empty.
                    if ((mTheAnswer != null) && (mTheAnswer.size() == myAnswers.size()) && (mCheckAnswer) && (mTheAnswer.size() >= editTextList.size())) {
                        myAnswer = "" + mTheAnswer.get(editTextList.size());
                    }

                    LinearLayout linearLayout1 = addLinearLayout();
                    linearLayout.addView(linearLayout1);
                    //---------------------------------------数字序列-------------------------------------------
                    TextView numbText = new TextView(mContext);
                    addTextViews(numbText, "(" + blankNumber + ")");

                    //---------------------------------------EditText-----------------------------------------------

                    EditText editText = new EditText(mContext);
                    addEditTexts(editText);

                    int answerWidth = MetrisUtil.calcuContentWidth(getContext(), Answer);
                    // The field gets the full computed width rather than a width fitted to the
                    // answer.
                    int widthEdit = width;


                    // The cast holds because addEditTexts set LinearLayout.LayoutParams on this
                    // EditText.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) editText.getLayoutParams();
                    params.width = widthEdit;
                    editText.setLayoutParams(params);
                    if (myAnswer == null) myAnswer = "";
                    editText.setText(myAnswer);
                    linearLayout1.addView(editText);
                    editTextList.add(editText);
                    // Grades each field when checking is on and this is not a retake, or always in
                    // the answer activity; graded fields lose focus so they cannot be edited.
                    if ((mCheckAnswer) && ((!takeAgain) || (mContext instanceof CourseLearnLEIPracticeAnswerActivity))) {
                        if (myAnswer == null) myAnswer = "";
                        if (checkFillAnswer(Answer, myAnswer)) {
                            editText.setBackgroundResource(R.drawable.edittext_answer_right_bg);
                        } else {
                            editText.setBackgroundResource(R.drawable.edittext_answer_wrong_bg);
                            mWrongIndexs.add(editTextList.size() - 1);
                        }
                        ViewUtil.setViewFocus(editText, false);
                    }
                    blankNumber++;
                }

            }

            // Compares the whole answer set, which also covers the FillBlankView path where no
            // per-field index is recorded.
            boolean hasWrong = hasWrong(myAnswers, mTheAnswer);
            if (hasWrong) mWrongIndexs.add(1);
            // The correct-answer panel needs checking on, at least one wrong entry and showAnswer.
            if (mCheckAnswer && (mWrongIndexs.size() > 0) && showAnswer) {
                LinearLayout resultViewLayout = new LinearLayout(mContext);

                LayoutParams listLayoutLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                listLayoutLayoutParam.leftMargin = MetrisUtil.dip2Pixel(mContext, 10);
                listLayoutLayoutParam.rightMargin = MetrisUtil.dip2Pixel(mContext, 10);
                listLayoutLayoutParam.topMargin = MetrisUtil.dip2Pixel(mContext, 10);
                resultViewLayout.setLayoutParams(listLayoutLayoutParam);
                resultViewLayout.setOrientation(LinearLayout.VERTICAL);
                resultViewLayout.setBackgroundResource(R.drawable.course_learn_question_background);
                int padding = MetrisUtil.dip2Pixel(mContext, 5);
                resultViewLayout.setPadding(padding, padding, padding, padding);
                addView(resultViewLayout);

                String content;
                TextView resultTextView = new TextView(mContext);
                resultTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1);
                resultTextView.setText(R.string.course_learn_test_result_answer_wrong);
                LayoutParams resultTextViewLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                resultTextView.setLayoutParams(resultTextViewLayoutParam);
                resultTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
                resultTextView.setTextColor(getResources().getColor(R.color.color_666666));
                resultViewLayout.addView(resultTextView);

                SpannableStringBuilder style = new SpannableStringBuilder(resultTextView.getText());
                // Offsets 6 to 8 of the resource string take the wrong-answer colour; setSpan
                // throws if that string is shorter than 8 characters.
                style.setSpan(new ForegroundColorSpan(StyleUtil.getLearnPageWrongTextColor()), 6, 8,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                resultTextView.setText(style);

                // One line per expected answer, shown as stored, with any '|' alternatives
                // included.
                for (int answerIndex = 0; answerIndex < myAnswers.size(); answerIndex++) {
                    content = "正确答案: " + myAnswers.get(answerIndex);
                    resultTextView = new TextView(mContext);
                    resultTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1);
                    resultTextView.setText(content);
                    resultTextView.setLayoutParams(resultTextViewLayoutParam);
                    resultTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
                    resultTextView.setTextColor(getResources().getColor(R.color.color_666666));
                    resultViewLayout.addView(resultTextView);
                }
            }
        }
    }

    /**
     * True when either list is null, the sizes differ, or any pair fails checkFillAnswer, so an
     * unanswered question counts as wrong.
     */
    private boolean hasWrong(ArrayList<String> standrd, ArrayList<String> userAnswer) {
        if ((standrd == null) || (userAnswer == null)) return true;
        if (standrd.size() != userAnswer.size()) return true;
        for (int i = 0; i < standrd.size(); i++) {
            String standrdAnswer = standrd.get(i);
            String myAnswer = null;
            if (userAnswer.size() - 1 >= i) {
                myAnswer = userAnswer.get(i);
            }
            if ((myAnswer == null) || (!checkFillAnswer(standrdAnswer, myAnswer))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts the learner's answer if it equals any '|'-separated alternative once punctuation and
     * whitespace are removed from both sides. For example "new-york." and "New York|NY" both
     * reduce to "newyork" against "NewYork", which matches ignoring case. A null expected answer
     * always fails; myAnswer must not be null.
     */
    private boolean checkFillAnswer(String answer, String myAnswer) {
        if (answer != null) {
            String separater = "\\|";
            // Regex alternation of single characters and two-character sequences, including ASCII
            // punctuation, \s and a plain space, so all whitespace is ignored when comparing.
            String sign = ":|!|/|\\.|\"|\\(|\\)|\\*|\\+|,|-|;|<|>|=|\\?|\\[|\\]|\\^|_|\\{|\\}|~|`|\\s|\u2018|\u2019|\u3002|\u201c|\u201d|\uff0c|\uff07|\uff0c|\u3002|\uff1f|\uff01|\uff1a|\u3001|@|\u2026\u2026|\u201c|\u201d|\uff1b|\u2018|\u2019|\uff5e|" +
                    "\\.|-|\uff08|\uff09|\u300a|\u300b|\u3008|\u3009|\u3014|\u3015|\\*|\\&|\\\uff3b|\\\uff3d|\u3010|\u3011|\u2014\u2014|\uff40|#|\uffe5|\\%|\u02c7|\u2022|\\+|=|\\\uff5b|\\\uff5d|\u02c9|\u00a8|\uff0e|\uff5c|\u3003|\\\u2016|\u3005|\u300c|\u300d|\u300e|\u300f|\u3016|\u3017|\u2236|\uff07|\uff02|\uff0f|\uff0a|\uff06|\uff3c|\uff03|\uff04|\uff05|\ufe3f|\uff3f|\uff0b|\uff0d|\uff1d|\uff1c| ";
            myAnswer = myAnswer.replaceAll(sign, "");
            // Splits on a literal '|'; String.split drops trailing empty alternatives.
            String[] answer1 = answer.split(separater);
            for (int i = 0; i < answer1.length; i++) {
                String _answer = answer1[i].trim().replaceAll(sign, "");
                if (_answer.equalsIgnoreCase(myAnswer.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setCheckAnswer(boolean answerChecked) {
        mCheckAnswer = answerChecked;
    }

    /**
     * The callback is ignored by this view.
     */
    @Override
    public void setCallback(CourseLearnPageLEIPracticeItemContentView.CourseLearnPageLEIPracticeItemContentViewCallback courseLearnPageLEIPracticeItemContentViewCallback) {

    }

    @Override
    public void setQuestionIndex(int questionIndex) {
        index = questionIndex;
    }

    @Override
    public void setPracticeView(CourseLearnPageLEIPracticeItemContentView practiceView) {

    }

    @Override
    public void setStoreCourse(StoreCourse storeCourse) {
        mStoreCourse = storeCourse;
    }

    @Override
    public void setTakeAgain(boolean takeAgain) {
        this.takeAgain = takeAgain;
    }

    @Override
    public void setShowAnswer(boolean showAnswer) {
        this.showAnswer = showAnswer;
    }

    /**
     * Styles a label as wrap-content with weight 1, 16dip text, no padding and no background.
     */
    public void addTextViews(TextView textView, String subString) {
        textView.setText(subString);
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        LayoutParams questionTextViewlayoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        questionTextViewlayoutParam.weight = 1;
        questionTextViewlayoutParam.setMargins(0, 0, 0, 0);
        textView.setLayoutParams(questionTextViewlayoutParam);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(StyleUtil.getLearnPageTextColor());
        textView.setBackgroundResource(0);
        textView.setPadding(0, 0, 0, 0);
    }

    /**
     * Sets a 28dp-high single-line centred field; the plain-EditText path then overwrites its
     * width.
     */
    public void addEditTexts(EditText editText) {
        LayoutParams questionTextViewlayoutParam1 = new LayoutParams(LayoutParams.MATCH_PARENT, MetrisUtil.dip2Pixel(mContext, 28));
        questionTextViewlayoutParam1.weight = 1;
        questionTextViewlayoutParam1.width = MetrisUtil.dip2Pixel(mContext, MetrisUtil.dip2Pixel(mContext, 50));
        questionTextViewlayoutParam1.setMargins(0, 0, 0, 0);
        editText.setLayoutParams(questionTextViewlayoutParam1);
        editText.setGravity(Gravity.CENTER);
        editText.setBackgroundResource(R.drawable.onfocusno);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        editText.setPadding(0, 0, 0, 0);
        editText.setSingleLine();
    }

    /**
     * Builds a horizontal wrap-content row used as the question container and as each
     * numbered-answer row.
     */
    public LinearLayout addLinearLayout() {
        LinearLayout linearLayout = new LinearLayout(mContext);
        LayoutParams questionTextViewlayoutParamLinear = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        questionTextViewlayoutParamLinear.setMargins(0, 0, 0, 0);
        linearLayout.setLayoutParams(questionTextViewlayoutParamLinear);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        return linearLayout;
    }
}
