/*
 * Builds one answer-option row for a practice question from three strings given at construction:
 * the option text, an image file path and an audio reference. onSetLayout returns a new horizontal
 * row whose content depends on which strings are non-empty. The row holds text only, an image with
 * a caption, or a tappable audio button beside the text. The surrounding practice view supplies
 * the question index, the practice view and the callback through the IAnswerView setters. The
 * index must be set before onSetLayout, while the callback and practice view are read only when
 * the audio button is tapped.
 */
package com.syrarel.leiapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.LessonLEIPracticeQuestion;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.util.StyleUtil;
import com.syrarel.leiapp.view.question.IAnswerView;

public class CouseLearnPageLEIAudioTextImageItemView extends LinearLayout implements IAnswerView {

    /**
     * The branch tests in onSetLayout always call length() on optionText and optionImage, and on
     * optionAudio whenever the image is empty, so none of these may be null there; an empty string
     * means that kind of content is absent.
     */
    String optionText;
    String optionImage;
    String optionAudio;
    private Context mContext;
    /**
     * Receives audio-button taps together with mPracticeView; both are read at tap time, so they
     * may be set after onSetLayout.
     */
    private CourseLearnPageLEIPracticeItemContentView.CourseLearnPageLEIPracticeItemContentViewCallback mCourseLearnPageLEIPracticeItemContentViewCallback;
    private CourseLearnPageLEIPracticeItemContentView mPracticeView;
    /**
     * Copied into the audio button's tag when onSetLayout runs, so later changes do not reach rows
     * already built.
     */
    private int mQuestionIndex;

    /**
     * Only this constructor sets mContext and the option strings, and onSetLayout builds every
     * child with that context, so rows must come from an instance made here.
     */
    public CouseLearnPageLEIAudioTextImageItemView(String optionTexts, String optionImages, String optionAudios, Context context) {
        super(context);
        optionText = optionTexts;
        optionImage = optionImages;
        optionAudio = optionAudios;
        mContext = context;
    }

    public CouseLearnPageLEIAudioTextImageItemView(Context context) {
        super(context);
    }

    public CouseLearnPageLEIAudioTextImageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



    /**
     * Builds and returns a new row on each call; no field keeps it, so the caller must add the
     * result to a parent. Branches are tried in order: text-only needs an empty image and empty
     * audio, any non-empty image wins over audio, and audio is used when the image is empty. For
     * example, text "A", image "" and audio "a.mp3" fail the first test because audio is
     * non-empty, skip the image branch and build the audio row. With all three empty, the row has
     * only its background.
     */
    public LinearLayout onSetLayout() {

        LinearLayout listLayout = new LinearLayout(mContext);
        listLayout.setOrientation(LinearLayout.HORIZONTAL);
        listLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams listLayoutLayoutParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Side margins match the page margin, and the bottom margin leaves a gap of two spacing
        // units below each row.
        listLayoutLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0,
                StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing() * 2);
        listLayout.setBackgroundResource(R.drawable.course_learn_lei_practice_question_background);
        listLayout.setLayoutParams(listLayoutLayoutParam);

        if (optionText.length() > 0 && optionImage.length() <= 0 &&  optionAudio.length() <= 0) {
            TextView listTextView = new TextView(mContext);
            listTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1);
            listTextView.setText(optionText);
            // State rows are matched in order and the first match wins, so pressed, focused or
            // selected text takes the selected color and the last row gives the normal color as
            // the fallback.
            ColorStateList colors = new ColorStateList(new int[][]{
                    new int[]{
                          android.R.attr.state_pressed

                    }, new int[]{
                    android.R.attr.state_focused

            }, new int[]{
                    android.R.attr.state_selected

            },new int[]{0}},
                    new int[]{
                            StyleUtil.getLearnPageSelectedTextColor(),
                            StyleUtil.getLearnPageSelectedTextColor(),
                            StyleUtil.getLearnPageSelectedTextColor(),
                            StyleUtil.getLearnPageTextColor()
                    });
            listTextView.setTextColor(colors);
            listTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    StyleUtil.getLearnPageTextSize());
            listTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams listTextViewLayoutParam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            listTextView.setLayoutParams(listTextViewLayoutParam);
            listTextView.setPadding(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing(),
                    StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
            listLayout.addView(listTextView);

        } else if (optionImage.length() > 0) {
            // Reached whenever the image path is non-empty, whatever the text and audio hold; the
            // caption is added even when it is empty.
            LinearLayout optionImageLayout = new LinearLayout(mContext);
            optionImageLayout.setOrientation(LinearLayout.HORIZONTAL);
            optionImageLayout.setGravity(Gravity.CENTER_VERTICAL);
            // Zero width with weight 1 makes this column take all the width left in the horizontal
            // row.
            LinearLayout.LayoutParams optionImageLayoutParam = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT);
            optionImageLayoutParam.setMargins(0, 0, StyleUtil.getLearnPageSpacing(), 0);
            optionImageLayoutParam.weight = 1;
            optionImageLayout.setLayoutParams(optionImageLayoutParam);

            RelativeLayout listImageViewLayout = new RelativeLayout(mContext);
            LinearLayout.LayoutParams listImageViewLayoutParam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            listImageViewLayoutParam.setMargins(0, StyleUtil.getLearnPageSpacing(),
                    StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
            listImageViewLayout.setLayoutParams(listImageViewLayoutParam);
            optionImageLayout.addView(listImageViewLayout);


            ImageView listImageView = new ImageView(mContext);
            RelativeLayout.LayoutParams listImageViewParam = new RelativeLayout.LayoutParams(
                    MetrisUtil.dip2Pixel(mContext, 150), MetrisUtil.dip2Pixel(mContext, 105));
            listImageView.setLayoutParams(listImageViewParam);
            // decodeFile reads the file on the calling thread and returns null when the file
            // cannot be decoded, which leaves the image empty.
            listImageView.setImageBitmap(BitmapFactory.decodeFile(optionImage));
            listImageViewLayout.addView(listImageView);


            TextView listTextViews = new TextView(mContext);
            listTextViews.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1);
            listTextViews.setText(optionText);
            ColorStateList color = new ColorStateList(new int[][]{
                    new int[]{
                            android.R.attr.state_pressed

                    }, new int[]{
                    android.R.attr.state_focused

            }, new int[]{
                    android.R.attr.state_selected

            },new int[]{0}},
                    new int[]{
                            StyleUtil.getLearnPageSelectedTextColor(),
                            StyleUtil.getLearnPageSelectedTextColor(),
                            StyleUtil.getLearnPageSelectedTextColor(),
                            StyleUtil.getLearnPageTextColor()
                    });
            listTextViews.setTextColor(color);
            listTextViews.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    StyleUtil.getLearnPageTextSize());
            listTextViews.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams listTextViewLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            listTextViews.setLayoutParams(listTextViewLayoutParams);
            listTextViews.setPadding(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing(),
                    StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
            optionImageLayout.addView(listTextViews);


            listLayout.addView(optionImageLayout);

        } else if (optionAudio.length() > 0) {


            RelativeLayout listImageLayout = new RelativeLayout(mContext);
            LinearLayout.LayoutParams listImageLayoutParam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            listImageLayoutParam.setMargins(0, StyleUtil.getLearnPageSpacing(),
                    StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
            listImageLayoutParam.gravity =  (Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL);
            listImageLayout.setLayoutParams(listImageLayoutParam);
            // The clickable RelativeLayout, not the play icon, is the tap target; it is the view
            // passed to the callback, and its tags carry the question index and the icon.
            listImageLayout.setClickable(true);
            listImageLayout.setBackgroundResource(R.drawable.course_lei_practice_audio_background);
            listImageLayout.setTag(R.id.lei_practice_audio_tag_question, mQuestionIndex);
            listImageLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Taps do nothing while no callback has been set.
                    if (mCourseLearnPageLEIPracticeItemContentViewCallback != null) {
                        mCourseLearnPageLEIPracticeItemContentViewCallback
                                .onCourseLearnPageLEIPracticeAudioClicked(mPracticeView, v);
                    }
                }
            });
            // The order of the addView calls sets the left-to-right order: the audio button first,
            // then the text.
            listLayout.addView(listImageLayout);


            TextView listTextViews = new TextView(mContext);
            listTextViews.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1);
            listTextViews.setText(optionText);
            ColorStateList color = new ColorStateList(new int[][]{
                    new int[]{
                            android.R.attr.state_pressed

                    }, new int[]{
                    android.R.attr.state_focused

            }, new int[]{
                    android.R.attr.state_selected

            },new int[]{0}},
                    new int[]{
                            StyleUtil.getLearnPageSelectedTextColor(),
                            StyleUtil.getLearnPageSelectedTextColor(),
                            StyleUtil.getLearnPageSelectedTextColor(),
                            StyleUtil.getLearnPageTextColor()
                    });
            listTextViews.setTextColor(color);
            listTextViews.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    StyleUtil.getLearnPageTextSize());
            listTextViews.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams listTextViewLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            listTextViews.setLayoutParams(listTextViewLayoutParams);
            listTextViews.setPadding(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing(),
                    StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
            listLayout.addView(listTextViews);


            // The 30 dp play icon is centered in the button and stored as a tag on it, so the
            // callback can reach the icon from the clicked view.
            ImageView listImageView = new ImageView(mContext);
            RelativeLayout.LayoutParams listImageViewLayoutParam =
                    new RelativeLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 30),
                            MetrisUtil.dip2Pixel(mContext, 30));
            listImageViewLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT,1);
            listImageView.setLayoutParams(listImageViewLayoutParam);
            listImageView.setImageResource(R.drawable.course_lei_practice_audio_play);
            listImageView.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(),
                    StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
            listImageLayout.addView(listImageView);
            listImageLayout.setTag(R.id.lei_practice_audio_tag_imageview, listImageView);

        }


        listLayout.setBackgroundResource(R.drawable.course_learn_lei_practice_question_background);
        ImageView icon = new ImageView(mContext);
        LinearLayout.LayoutParams iconLayoutParam = new LinearLayout.LayoutParams(
                MetrisUtil.dip2Pixel(mContext, 36), ViewGroup.LayoutParams.WRAP_CONTENT);
        iconLayoutParam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        icon.setLayoutParams(iconLayoutParam);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        icon.setImageResource(R.drawable.selector_question_multi_checkbox);
        return listLayout;

    }


    // textview choose

    private class OnOptionClickListener implements OnClickListener {

        /**
         * Option number counted from 1: child i of this row is the option numbered i + 1.
         */
        private int mOptionIndex;

        private int mQuestionIndex;


        public OnOptionClickListener(int optionIndex, int questionIndex) {

            mOptionIndex = optionIndex;

            mQuestionIndex = questionIndex;

        }


        /**
         * Marks the clicked view selected, then clears selection on every child of this row except
         * the child at index mOptionIndex - 1. For example, with mOptionIndex 2, child 1 keeps its
         * state.
         */
        @Override

        public void onClick(View v) {

            v.setSelected(true);

            for (int i = 0; i < getChildCount(); i++) {
                if (i + 1 == mOptionIndex) {
                    continue;
                }

                getChildAt(i).setSelected(false);

            }

        }

    }

    @Override
    public void setLessonLEIPracticeQuestion(
            LessonLEIPracticeQuestion lessonLEIPracticeQuestion) {

    }

    @Override
    public void createViews() {

    }



    @Override
    public void setCheckAnswer(boolean hasCheckAnswer) {

    }

    @Override
    public void commit() {

    }

    /**
     * Used only for audio taps; a null callback makes those taps do nothing.
     */
    @Override
    public void setCallback(
            CourseLearnPageLEIPracticeItemContentView.CourseLearnPageLEIPracticeItemContentViewCallback courseLearnpageLeiPracticeItemContentViewCallback) {
        mCourseLearnPageLEIPracticeItemContentViewCallback = courseLearnpageLeiPracticeItemContentViewCallback;
    }

    /**
     * Must be called before onSetLayout, because the index is copied into the audio tag there.
     */
    @Override
    public void setQuestionIndex(int index) {
        mQuestionIndex = index;
    }

    @Override
    public void setPracticeView(CourseLearnPageLEIPracticeItemContentView courseLearnpageLeiPracticeItemContentView) {
        mPracticeView = courseLearnpageLeiPracticeItemContentView;
    }

    @Override
    public void setStoreCourse(StoreCourse storeCourse) {

    }
    @Override
    public void setTakeAgain(boolean takeAgain) {
    }

    @Override
    public void setShowAnswer(boolean showAnswer) {
    }
}
