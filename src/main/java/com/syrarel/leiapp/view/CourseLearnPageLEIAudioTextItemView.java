/*
 * Builds one horizontal row per audio-text entry of the lesson section item, each with a speaker
 * icon and a highlightable text, and plays that entry's audio file when the row is tapped. A
 * single MediaPlayer is shared by all rows; mAudioPlayer and mAudioPlayerIndex record which row is
 * loaded. A tap on the loaded row pauses or resumes it, while a tap on the icon or text of another
 * row stops and releases the current player first. The icon of the loaded row animates while it
 * plays, and start and finish are reported through the callback.
 */
package com.syrarel.leiapp.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.LessonLEIAudioText;
import com.syrarel.leiapp.courseparse.LessonLEIAudioTextItem;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.util.StyleUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class CourseLearnPageLEIAudioTextItemView extends
        CourseLearnPageItemView {
    /**
     * Listener for playback events: the started event is sent from the player's prepared handler,
     * and the finished event is sent from stopAudioPlaying, which also runs when a file plays to
     * its end.
     */
    public interface CourseLearnPageLEIAudioTextItemViewCallback {
        public void onCourseLearnPageLEIAudioTextItemViewPlayStarted(
                CourseLearnPageLEIAudioTextItemView view);

        public void onCourseLearnPageLEIAudioTextItemViewPlayFinished(
                CourseLearnPageLEIAudioTextItemView view);
    }

    public CourseLearnPageLEIAudioTextItemView(Context context) {
        super(context);
    }

    public CourseLearnPageLEIAudioTextItemView(Context context,
            AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Icon size in pixels, set in onSectionItemLayout from 20 dp.
     */
    private int mIconImageViewItemWidth;
    private int mIconImageViewItemHeight;

    /**
     * Holds one icon per audio text in list order, so a view tag read as a position also picks the
     * matching icon.
     */
    private ArrayList<ImageView> mIconImageViews;
    private MediaPlayer mAudioPlayer;
    /**
     * Position of the row whose audio is loaded into mAudioPlayer, or -1 when none is loaded.
     */
    private int mAudioPlayerIndex;

    private CourseLearnPageLEIAudioTextItemViewCallback mCallback;

    /**
     * Builds every row from the lesson section item and resets the icon list and loaded index, so
     * it must run before any tap handler or renderAudioPlaying reads them.
     */
    @Override
    public void onSectionItemLayout() {
        setOrientation(LinearLayout.VERTICAL);

        mIconImageViewItemWidth = MetrisUtil.dip2Pixel(mContext, 20);
        mIconImageViewItemHeight = MetrisUtil.dip2Pixel(mContext, 20);
        mIconImageViews = new ArrayList<ImageView>();
        mAudioPlayerIndex = -1;

        final LessonLEIAudioTextItem lessonLEIAudioTextItem = (LessonLEIAudioTextItem) this
                .getLessonSectionItem();

        ArrayList<LessonLEIAudioText> lessonLEIAudioTexts = lessonLEIAudioTextItem
                .getAudioTexts();
        for (int i = 0; i < lessonLEIAudioTexts.size(); ++i) {
            final LessonLEIAudioText lessonLEIAudioText = lessonLEIAudioTexts
                    .get(i);
            LinearLayout lessonLEIAudioTextViewLayout = new LinearLayout(
                    mContext);
            lessonLEIAudioTextViewLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams lessonLEIAudioTextViewLayoutParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lessonLEIAudioTextViewLayoutParam.setMargins(0, 0, 0, 0);

            lessonLEIAudioTextViewLayout.setPadding(
                    StyleUtil.getLearnPageMargin(),
                    StyleUtil.getLearnPageSpacing() * 2, StyleUtil.getLearnPageMargin(),
                    StyleUtil.getLearnPageSpacing() * 2);
            lessonLEIAudioTextViewLayout
                    .setLayoutParams(lessonLEIAudioTextViewLayoutParam);
            // The row, icon and text each carry the entry's position as their tag, which lets the
            // shared listeners find their audio text and icon.
            lessonLEIAudioTextViewLayout.setTag(i);
            // Only even rows (0, 2, 4, ...) get the light grey background, giving alternate
            // stripes.
            if (i % 2 == 0) {
                lessonLEIAudioTextViewLayout.setBackgroundColor(Color.rgb(
                        243, 243, 243));
            }
            lessonLEIAudioTextViewLayout
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            Integer index = (Integer) view.getTag();
                            // startAudioPlaying returns without acting while any player exists, so
                            // a tap on the row background only starts audio when nothing is
                            // loaded.
                            startAudioPlaying(index);
                        }

                    });
            addView(lessonLEIAudioTextViewLayout);

            ImageView iconImageView = new ImageView(mContext);
            LinearLayout.LayoutParams iconImageViewlayoutParam = new LinearLayout.LayoutParams(
                    mIconImageViewItemWidth, mIconImageViewItemHeight);
            iconImageViewlayoutParam.setMargins(0, 0,
                    StyleUtil.getLearnPageMargin(), 0);
            iconImageView
                    .setImageResource(R.drawable.course_learn_pronunciation_voice_off);
            iconImageView.setLayoutParams(iconImageViewlayoutParam);
            iconImageView.setTag(i);
            lessonLEIAudioTextViewLayout.addView(iconImageView);
            iconImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Integer index = (Integer) view.getTag();
                    ImageView imageView = mIconImageViews.get(index);
                    // Clears the pressed look that the text's touch listener may have set on this
                    // icon.
                    imageView.setPressed(false);
                    // Same row and playing pauses it; same row loaded but not playing resumes it;
                    // any other case stops and releases whatever is loaded and then loads this
                    // row.
                    if (mAudioPlayerIndex == index && isAudioPlaying()) {
                        mAudioPlayer.pause();
                        renderAudioPlaying(mAudioPlayerIndex, false);
                    } else if (mAudioPlayer != null
                            && !mAudioPlayer.isPlaying()
                            && mAudioPlayerIndex == index) {
                        mAudioPlayer.start();
                        renderAudioPlaying(mAudioPlayerIndex, true);
                    } else {
                        stopAudioPlaying();
                        startAudioPlaying(index);
                    }
                }

            });
            mIconImageViews.add(iconImageView);

            // The text reports highlighted glossary terms, which are passed to the page callback
            // together with this view when that callback is set.
            HightlightTextView titleTextView = new HightlightTextView(mContext);
            titleTextView
                    .setHightlightTextViewCallback(new HightlightTextView.HightlightTextViewCallback() {

                        @Override
                        public void onGlossaryHighlighted(
                                HightlightTextView view, String glossaryTitle) {
                            if (mCourseLearnPageItemViewCallback != null) {
                                mCourseLearnPageItemViewCallback
                                        .onClickGlossary(
                                                CourseLearnPageLEIAudioTextItemView.this,
                                                glossaryTitle);
                            }
                        }

                    });
            titleTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0F);

            titleTextView.setText(lessonLEIAudioText.getText());
            titleTextView.setGravity(Gravity.CENTER_VERTICAL
                    | Gravity.LEFT);
            LinearLayout.LayoutParams titleTextViewlayoutParam = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Zero width with weight 1 lets the text take all width left beside the fixed-size
            // icon.
            titleTextViewlayoutParam.weight = 1.0F;
            titleTextView.setLayoutParams(titleTextViewlayoutParam);
            titleTextView.setTextColor(StyleUtil.getLearnPageTextColor());
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
            titleTextView.setTag(i);
            lessonLEIAudioTextViewLayout.addView(titleTextView);
            // Shows the icon as pressed while the finger is down on the text and applies the same
            // toggle as the icon on release; returning false leaves the event to the text view's
            // own handling.
            titleTextView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Integer index = (Integer) v.getTag();
                    ImageView imageView = mIconImageViews.get(index);

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        imageView.setPressed(true);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        imageView.setPressed(false);
                        if (mAudioPlayerIndex == index && isAudioPlaying()) {
                            mAudioPlayer.pause();
                            renderAudioPlaying(mAudioPlayerIndex, false);
                        } else if (mAudioPlayer != null
                                && !mAudioPlayer.isPlaying()
                                && mAudioPlayerIndex == index) {
                            mAudioPlayer.start();
                            renderAudioPlaying(mAudioPlayerIndex, true);
                        } else {
                            stopAudioPlaying();
                            startAudioPlaying(index);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // A cancelled gesture only clears the pressed look and changes no
                        // playback.
                        imageView.setPressed(false);
                    }
                    return false;
                }
            });

        }
    }

    /**
     * Switches the row's icon between the animated background (playing) and the static speaker
     * image (stopped).
     */
    private void renderAudioPlaying(int index, boolean playing) {
        ImageView imageView = mIconImageViews.get(index);
        if (playing) {
            imageView.setBackgroundResource(R.anim.pronunciation_voice);
            // The image is cleared so the animation set as the background is visible.
            imageView.setImageBitmap(null);
            AnimationDrawable animation;
            animation = (AnimationDrawable) imageView
                    .getBackground();
            animation.start();
        } else {
            AnimationDrawable animation;
            animation = (AnimationDrawable) imageView
                    .getBackground();
            // The background can be absent when this row never played, so the stop is guarded by a
            // null check.
            if (null != animation)
                animation.stop();
            imageView
                    .setImageResource(R.drawable.course_learn_pronunciation_voice_off);
            imageView.setBackgroundDrawable(null);
        }
    }

    /**
     * Loads and starts the audio for a row, only when no player exists; while one exists it does
     * nothing. On any failure while setting the data source, the new player is released and set
     * back to null, so the prepare step below is skipped.
     */
    private void startAudioPlaying(int index) {
        if (mAudioPlayer == null) {
            mAudioPlayer = new MediaPlayer();
            mAudioPlayerIndex = index;

            final LessonLEIAudioTextItem lessonLEIAudioTextItem = (LessonLEIAudioTextItem) this
                    .getLessonSectionItem();
            final LessonLEIAudioText lessonLEIAudioText = lessonLEIAudioTextItem
                    .getAudioTexts().get(index);

            FileInputStream fis = null;
            try {
                // Opens the entry's audio path as a local file and gives the player its
                // descriptor; the stream is closed in the finally block once the source is set or
                // has failed.
                fis = new FileInputStream(lessonLEIAudioText.getAudio());
                mAudioPlayer.setDataSource(fis.getFD());


            } catch (FileNotFoundException e) {
                mAudioPlayer.release();
                mAudioPlayer = null;
                // A lesson marked as downloaded should have the file, so its absence shows a
                // resource error and is logged with course title, unit and page; for example
                // lesson index 2 and section index 0 are recorded as unit 3, page 1.
                if (mLesson.isDownload()) {
                    Toast.makeText(mContext,
                            mContext.getResources().getString(R.string.course_resource_error_remind),
                            Toast.LENGTH_SHORT).show();
                    String recordMsg = String
                            .format("%s 第%d单元 第%d页 资源名称:%s", mStoreCourse.getTitle(),
                                    mLesson.getIndex() + 1,
                                    mLessonSection.getIndex() + 1,
                                    lessonLEIAudioText.getAudio());
                    LEIApplication.getInstance().recordToUM(
                            "LESSON_RESOURCE_ERROR", recordMsg);
                } else {
                    Toast.makeText(mContext,
                            mContext.getResources().getString(R.string.no_resource_remind),
                            Toast.LENGTH_LONG).show();
                }
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                mAudioPlayer.release();
                mAudioPlayer = null;
                e.printStackTrace();
            } catch (IllegalStateException e) {
                mAudioPlayer.release();
                mAudioPlayer = null;
                e.printStackTrace();
            } catch (IOException e) {
                mAudioPlayer.release();
                mAudioPlayer = null;
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (mAudioPlayer != null) {
                // Preparation runs asynchronously; when it is done, the prepared handler animates
                // the icon, starts playback and reports the start.
                mAudioPlayer.prepareAsync();
                mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        renderAudioPlaying(mAudioPlayerIndex, true);
                        mAudioPlayer.start();
                        if (mCallback != null) {
                            mCallback.onCourseLearnPageLEIAudioTextItemViewPlayStarted(CourseLearnPageLEIAudioTextItemView.this);
                        }
                    }

                });
                mAudioPlayer
                        .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // A finished file leads to a full stop and release, so tapping the
                                // same row again loads it afresh from the start.
                                stopAudioPlaying();
                            }

                        });
            }
        }
    }

    /**
     * Stops and releases the player, resets the loaded row's icon and reports the finish; does
     * nothing when no player exists.
     */
    public void stopAudioPlaying() {
        if (mAudioPlayer != null) {
            if (mAudioPlayer.isPlaying()) {
                mAudioPlayer.stop();
            }
            mAudioPlayer.release();
            mAudioPlayer = null;
            // The icon is reset before the index is cleared, because renderAudioPlaying looks the
            // icon up by that index and -1 would be out of range.
            renderAudioPlaying(mAudioPlayerIndex, false);
            mAudioPlayerIndex = -1;
            if (mCallback != null) {
                mCallback.onCourseLearnPageLEIAudioTextItemViewPlayFinished(this);
            }
        }
    }

    /**
     * False when no player exists and also while a loaded player is paused or still preparing.
     */
    public boolean isAudioPlaying() {
        return (mAudioPlayer != null ? mAudioPlayer.isPlaying() : false);
    }

    public void setCourseLearnPageLEIAudioTextItemViewCallback(
            CourseLearnPageLEIAudioTextItemViewCallback callback) {
        mCallback = callback;
    }

}
