/*
 * Builds one audio item of a course learn page and plays its audio file with a MediaPlayer.
 * onSectionItemLayout builds the view tree once: an optional direction header, an optional
 * downsampled cover image, an optional transcript button, and a control row where a play/pause
 * icon sits over a progress bar and a remaining-time label. It keeps the icon, bar and label in
 * fields for the playback code. Tapping the icon switches between startAudioPlaying and
 * stopAudioPlaying, chosen by isAudioPlaying. While audio plays, a Timer thread posts a message
 * each second to a Handler, which updates the bar and label on the thread that started playback.
 * Stopping a playing player saves its position so the next start resumes there, and the callback
 * hears of transcript clicks, play start and play end.
 */
package com.syrarel.leiapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.LessonLEIAudioItem;
import com.syrarel.leiapp.util.ImageUtil;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.util.StyleUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Relies on CourseLearnPageItemView for getLessonSectionItem and for the mContext, mLesson,
 * mLessonSection and mStoreCourse fields used below. The section item must be a
 * LessonLEIAudioItem, or the casts in onSectionItemLayout and startAudioPlaying throw
 * ClassCastException.
 */
public class CourseLearnPageLEIAudioItemView extends CourseLearnPageItemView {
    /**
     * @功能描述 CourseLearnPageLEIAudioItemView的回调接口
     **/
    public interface CourseLearnPageLEIAudioItemViewCallback {
        /**
         * Called when the transcript button is clicked; that button exists only when the item has
         * a non-null, non-empty transcript.
         */
        public void onCourseLearnPageLEIAudioItemViewTranscriptClicked(CourseLearnPageLEIAudioItemView view);

        /**
         * Called from onPrepared right after the player starts, with the icon already showing
         * pause, so once per successful start.
         */
        public void onCourseLearnPageLEIAudioItemViewPlayStarted(CourseLearnPageLEIAudioItemView view);

        /**
         * Called from stopAudioPlaying whenever a player existed, whether the user stopped it or
         * playback completed; it is not called when no player had been created.
         */
        public void onCourseLearnPageLEIAudioItemViewPlayFinished(CourseLearnPageLEIAudioItemView view);
    }


    /**
     * May be null; each call site checks it before use.
     */
    private CourseLearnPageLEIAudioItemViewCallback mCallback;
    /**
     * Set in onSectionItemLayout and used without a null check by onPrepared and stopAudioPlaying,
     * so the layout must be built before any playback call.
     */
    private ImageView mAudioPlayControlView;
    private ProgressBar mAudioPlayControlBar;
    private TextView mAudioPlayControlTextView;
    /**
     * Non-null from startAudioPlaying until stopAudioPlaying, or a data-source failure, releases
     * it. While asynchronous preparation runs it is non-null but not playing.
     */
    private MediaPlayer mAudioPlayer;
    /**
     * Background timer that ticks once a second while a player exists; stopAudioPlaying cancels it
     * and clears the field.
     */
    private Timer mAudioPlayerTimer;
    /**
     * Receives message 0 from the timer and refreshes the bar and label. It is bound to the looper
     * of the thread that called startAudioPlaying.
     */
    private Handler mAudioPlayerHandler;
    /**
     * Milliseconds to seek to on the next prepare, or -1 to start from the beginning; it is filled
     * only when a playing player is stopped.
     */
    private int mAudioPlayerPosition;

    public CourseLearnPageLEIAudioItemView(Context context) {
        super(context);
    }

    public CourseLearnPageLEIAudioItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the whole view tree from the LessonLEIAudioItem, assigns the icon, bar and label
     * fields, and ends by clearing the saved position.
     */
    @Override
    public void onSectionItemLayout() {
        setOrientation(LinearLayout.VERTICAL);

        LessonLEIAudioItem lessonLEIAudioItem = (LessonLEIAudioItem) getLessonSectionItem();

        // The header is added only for a non-null, non-empty direction, with double spacing below
        // it.
        if (lessonLEIAudioItem.getDirection() != null && lessonLEIAudioItem.getDirection().length() > 0) {
            HightlightTextView headTextView = new HightlightTextView(mContext);
            headTextView.setText(lessonLEIAudioItem.getDirection());
            headTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            headTextView.setPadding(0, StyleUtil.getLearnPageSpacing(), 0, StyleUtil.getLearnPageSpacing() * 2);
            headTextView.setTextColor(StyleUtil.getLearnPageTextColor());
            headTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
            LinearLayout.LayoutParams headTextViewParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            headTextViewParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
            headTextView.setLayoutParams(headTextViewParam);
            addView(headTextView);
        }

        LinearLayout lessonLEIAudioViewLayout = new LinearLayout(mContext);
        lessonLEIAudioViewLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lessonLEIAudioViewLayoutParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        lessonLEIAudioViewLayoutParam.setMargins(0, 0, 0, 0);
        lessonLEIAudioViewLayout.setBackgroundResource(R.drawable.lei_video_view_background);
        lessonLEIAudioViewLayout.setLayoutParams(lessonLEIAudioViewLayoutParam);
        addView(lessonLEIAudioViewLayout);

        Bitmap coverBitmap = null;

        // The cover is decoded only when a path is given. A first pass with inJustDecodeBounds
        // reads the size without allocating pixels.
        if (lessonLEIAudioItem.getCover() != null && lessonLEIAudioItem.getCover().length() > 0) {
            BitmapFactory.Options preOption = new BitmapFactory.Options();
            preOption.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(lessonLEIAudioItem.getCover(), preOption);
            // outHeight is not positive when the bounds could not be read, and then no cover is
            // shown.
            if (preOption.outHeight > 0) {
                int heightExpected = MetrisUtil.dip2Pixel(mContext, 180);
                int heightActual = preOption.outHeight;

                // Halves the height while half of it still reaches the target, doubling the sample
                // size each time. Example: target 360 px, height 1600: 800 gives scale 2, 400
                // gives scale 4, then 200 is below 360 and the loop stops, so the image decodes
                // about 400 px high, never below the target when the original reaches it.
                int scale = 1;
                while ((heightActual / 2) >= heightExpected) {
                    heightActual /= 2;
                    scale *= 2;
                }

                // A fresh Options object leaves inJustDecodeBounds false, so this pass decodes
                // real pixels at the chosen power-of-two sample size.
                BitmapFactory.Options postOption = new BitmapFactory.Options();
                postOption.inSampleSize = scale;
                Bitmap bitmap = BitmapFactory.decodeFile(lessonLEIAudioItem.getCover(), postOption);
                // The sampled bitmap gets a 1-pixel 0xffcecece outline and is recycled right
                // after, leaving coverBitmap as the only image used later.
                coverBitmap = ImageUtil.getOutlineBitmap(bitmap.getWidth(), bitmap.getHeight(), 1, 0xffcecece, bitmap);
                bitmap.recycle();
            }
        }

        LinearLayout audioViewLayout = new LinearLayout(mContext);
        audioViewLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams audioViewLayoutParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        audioViewLayout.setLayoutParams(audioViewLayoutParam);
        lessonLEIAudioViewLayout.addView(audioViewLayout);

        // Two weight-1 spacers around a WRAP_CONTENT column center the cover and transcript button
        // horizontally.
        TextView spacingLeftView = new TextView(mContext);
        LinearLayout.LayoutParams spacingLeftViewLayoutParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        spacingLeftViewLayoutParam.weight = 1;
        spacingLeftView.setLayoutParams(spacingLeftViewLayoutParam);
        audioViewLayout.addView(spacingLeftView);

        LinearLayout middleAudioViewLayout = new LinearLayout(mContext);
        middleAudioViewLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams middleAudioViewLayoutParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        middleAudioViewLayout.setLayoutParams(middleAudioViewLayoutParam);
        audioViewLayout.addView(middleAudioViewLayout);

        TextView spacingRightView = new TextView(mContext);
        LinearLayout.LayoutParams spacingRightViewLayoutParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        spacingRightViewLayoutParam.weight = 1;
        spacingRightView.setLayoutParams(spacingRightViewLayoutParam);
        audioViewLayout.addView(spacingRightView);

        if (coverBitmap != null) {
            // The frame is a fixed 200 by 160 dp. A background drawable fills it and the cover is
            // laid over it with small inset margins, the bottom one matching the frame's 5 dp
            // bottom padding plus 5 px.
            FrameLayout topAudioViewLayout = new FrameLayout(mContext);
            LinearLayout.LayoutParams topAudioViewLayoutParam = new LinearLayout.LayoutParams(
                    MetrisUtil.dip2Pixel(mContext, 200),
                    MetrisUtil.dip2Pixel(mContext, 160));
            topAudioViewLayout.setLayoutParams(topAudioViewLayoutParam);
            topAudioViewLayout.setPadding(0, MetrisUtil.dip2Pixel(mContext, 10), 0, MetrisUtil.dip2Pixel(mContext, 5));
            middleAudioViewLayout.addView(topAudioViewLayout);

            ImageView topAudioBackgroundImageView = new ImageView(mContext);
            FrameLayout.LayoutParams topAudioBackgroundImageViewParam = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            topAudioBackgroundImageView.setLayoutParams(topAudioBackgroundImageViewParam);
            topAudioBackgroundImageView.setBackgroundResource(R.drawable.course_learn_pronunciation_role_speaking_video_background);
            topAudioViewLayout.addView(topAudioBackgroundImageView);

            ImageView topAudioImageView = new ImageView(mContext);
            FrameLayout.LayoutParams topAudioImageViewParam = new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            topAudioImageViewParam.setMargins(3, 6, 3, MetrisUtil.dip2Pixel(mContext, 5) + 5);
            topAudioImageViewParam.gravity = Gravity.CENTER;
            topAudioImageView.setLayoutParams(topAudioImageViewParam);
            topAudioImageView.setBackgroundDrawable(new BitmapDrawable(coverBitmap));
            topAudioViewLayout.addView(topAudioImageView);
        }

        // The transcript button is shown only for a non-null, non-empty transcript and only
        // reports clicks through the callback.
        if (lessonLEIAudioItem.getTranscript() != null && lessonLEIAudioItem.getTranscript().length() > 0) {
            Button topAudioTranscriptButton = new Button(mContext);
            LinearLayout.LayoutParams topAudioTranscriptButtonParam = new LinearLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 200), MetrisUtil.dip2Pixel(mContext, 35));
            topAudioTranscriptButtonParam.gravity = Gravity.CENTER;
            topAudioTranscriptButtonParam.setMargins(0, 30, 0, MetrisUtil.dip2Pixel(mContext, 10));
            topAudioTranscriptButton.setLayoutParams(topAudioTranscriptButtonParam);
            topAudioTranscriptButton.setPadding(0, 0, 0, 0);
            topAudioTranscriptButton.setBackgroundResource(R.drawable.generic_transcript_button_background);
            topAudioTranscriptButton.setText(R.string.course_learn_page_pronunciation_video_transcript);
            topAudioTranscriptButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            topAudioTranscriptButton.setTextColor(Color.GRAY);
            middleAudioViewLayout.addView(topAudioTranscriptButton);

            topAudioTranscriptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mCallback != null) {
                        mCallback.onCourseLearnPageLEIAudioItemViewTranscriptClicked(CourseLearnPageLEIAudioItemView.this);
                    }
                }
            });
        }

        RelativeLayout lessonLEIAudioControlContainer = new RelativeLayout(mContext);
        LinearLayout.LayoutParams lessonLEIAudioControlContainerParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The top margin is 0 when a cover is shown and the page margin when it is not.
        lessonLEIAudioControlContainerParam.setMargins(
                StyleUtil.getLearnPageMargin(),
                coverBitmap != null ? 0 : StyleUtil.getLearnPageMargin(),
                StyleUtil.getLearnPageMargin(),
                StyleUtil.getLearnPageSpacing());
        lessonLEIAudioControlContainer.setLayoutParams(lessonLEIAudioControlContainerParam);
        lessonLEIAudioViewLayout.addView(lessonLEIAudioControlContainer);

        // The 40 dp play icon is pinned to the left edge of the control container.
        ImageView lessonLEIAudioPlayControlView = new ImageView(mContext);
        RelativeLayout.LayoutParams lessonLEIAudioPlayControlViewParam = new RelativeLayout.LayoutParams(
                MetrisUtil.dip2Pixel(mContext, 40),
                MetrisUtil.dip2Pixel(mContext, 40));
        lessonLEIAudioPlayControlView.setLayoutParams(lessonLEIAudioPlayControlViewParam);
        lessonLEIAudioPlayControlViewParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
        lessonLEIAudioPlayControlView.setImageResource(R.drawable.course_learn_lei_audio_control_play);
        lessonLEIAudioControlContainer.addView(lessonLEIAudioPlayControlView);

        // While the player is only preparing, isAudioPlaying is false, so a tap calls
        // startAudioPlaying, which returns without effect because a player already exists.
        lessonLEIAudioPlayControlView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAudioPlaying()) {
                    startAudioPlaying();
                } else {
                    stopAudioPlaying();
                }
            }
        });

        mAudioPlayControlView = lessonLEIAudioPlayControlView;

        LinearLayout lessonLEIAudioControlLayout = new LinearLayout(mContext);
        lessonLEIAudioControlLayout.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams lessonLEIAudioControlLayoutParam = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                MetrisUtil.dip2Pixel(mContext, 30));
        lessonLEIAudioControlLayoutParam.setMargins(0, 0, 0, 0);
        lessonLEIAudioControlLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL, 1);
        lessonLEIAudioControlLayout.setLayoutParams(lessonLEIAudioControlLayoutParam);
        lessonLEIAudioControlLayout.setBackgroundResource(R.drawable.course_learn_lei_audio_control_background);
        // The left padding equals the 40 dp icon width, so the bar and label begin right of the
        // icon that overlaps this row.
        lessonLEIAudioControlLayout.setPadding(MetrisUtil.dip2Pixel(mContext, 40), 0, 0, 0);
        lessonLEIAudioControlContainer.addView(lessonLEIAudioControlLayout);

        // The bar comes from a layout resource and takes all leftover width through weight 1,
        // leaving the label its own width.
        ProgressBar lessonLEIAudioPlayControlBar = (ProgressBar) View.inflate(mContext, R.layout.course_learn_lei_audio_control_bar, null);
        LinearLayout.LayoutParams lessonLEIAudioPlayControlBarParam = new LinearLayout.LayoutParams(0, MetrisUtil.dip2Pixel(mContext, 10));
        lessonLEIAudioPlayControlBarParam.gravity = Gravity.CENTER_VERTICAL;
        lessonLEIAudioPlayControlBarParam.weight = 1;
        lessonLEIAudioPlayControlBarParam.setMargins(StyleUtil.getLearnPageSpacing(), 0, StyleUtil.getLearnPageSpacing(), 0);
        lessonLEIAudioPlayControlBar.setLayoutParams(lessonLEIAudioPlayControlBarParam);
        lessonLEIAudioControlLayout.addView(lessonLEIAudioPlayControlBar);

        mAudioPlayControlBar = lessonLEIAudioPlayControlBar;

        TextView lessonLEIAudioPlayControlTextView = new TextView(mContext);
        LinearLayout.LayoutParams lessonLEIAudioPlayControlTextViewParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lessonLEIAudioPlayControlTextViewParam.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
        lessonLEIAudioPlayControlTextViewParam.setMargins(0, 0, StyleUtil.getLearnPageMargin(), 0);
        lessonLEIAudioPlayControlTextView.setLayoutParams(lessonLEIAudioPlayControlTextViewParam);
        lessonLEIAudioPlayControlTextView.setTextAppearance(mContext, R.style.GenericTinyDarkGrayTextView);
        // Starts at 00:00 and returns to 00:00 on completion; while playing it shows the remaining
        // time.
        lessonLEIAudioPlayControlTextView.setText("00:00");
        lessonLEIAudioControlLayout.addView(lessonLEIAudioPlayControlTextView);

        mAudioPlayControlTextView = lessonLEIAudioPlayControlTextView;

        // The icon was added before the bar row, which would be drawn over it; bringing it to
        // front keeps it visible and clickable.
        lessonLEIAudioControlContainer.bringChildToFront(lessonLEIAudioPlayControlView);

        // With no saved position, the first start plays from the beginning.
        mAudioPlayerPosition = -1;
    }

    /**
     * Replaces any earlier callback; passing null turns notifications off.
     */
    public void setCourseLearnPageLEIAudioItemViewCallback(CourseLearnPageLEIAudioItemViewCallback callback) {
        mCallback = callback;
    }

    /**
     * Does nothing while a player exists, so repeated calls or calls during preparation create no
     * second player. Otherwise it opens the audio file, gives its descriptor to a new MediaPlayer
     * and prepares asynchronously; the real start happens in onPrepared.
     */
    public void startAudioPlaying() {
        if (mAudioPlayer == null) {
            mAudioPlayer = new MediaPlayer();

            FileInputStream audioFile = null;
            LessonLEIAudioItem lessonLEIAudioItem = (LessonLEIAudioItem) getLessonSectionItem();

            try {
                audioFile = new FileInputStream(lessonLEIAudioItem.getAudio());
                mAudioPlayer.setDataSource(audioFile.getFD());
            } catch (FileNotFoundException e) {
                mAudioPlayer.release();
                mAudioPlayer = null;
                if(mLesson.isDownload()){
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.course_resource_error_remind),Toast.LENGTH_SHORT).show();
                    String logDesc = String.format("%s 第%d单元 第%d页 资源名称:%s",mStoreCourse.getTitle(),mLesson.getIndex()+1,mLessonSection.getIndex()+1,lessonLEIAudioItem.getAudio());
                    LEIApplication.getInstance().recordToUM("LESSON_RESOURCE_ERROR",logDesc);
                }else{
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.no_resource_remind),Toast.LENGTH_LONG).show();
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
                // The stream is closed whether setDataSource succeeded or failed.
                if (audioFile != null) {
                    try {
                        audioFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Listeners, timer and handler are set up only when setDataSource succeeded.
            if (mAudioPlayer != null) {
                mAudioPlayer.prepareAsync();
                mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Resumes from the position saved by an earlier stop, then clears it so
                        // later starts do not seek again.
                        if (mAudioPlayerPosition >= 0) {
                            mAudioPlayer.seekTo(mAudioPlayerPosition);
                            mAudioPlayerPosition = -1;
                        }

                        mAudioPlayer.start();
                        mAudioPlayControlView.setImageResource(R.drawable.course_learn_lei_audio_control_pause);
                        if (mCallback != null) {
                            mCallback.onCourseLearnPageLEIAudioItemViewPlayStarted(CourseLearnPageLEIAudioItemView.this);
                        }
                    }
                });

                // Completion calls stopAudioPlaying, which saves no position because the player is
                // no longer playing. The reset to -1, 00:00 and an empty bar makes the next start
                // begin from the top.
                mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stopAudioPlaying();

                        mAudioPlayerPosition = -1;
                        mAudioPlayControlTextView.setText("00:00");
                        mAudioPlayControlBar.setProgress(0);
                    }
                });

                // Ticks every 1000 ms from now on a background thread. It copies the fields into
                // locals and posts only when a playing player and a handler both exist, so the
                // first tick, which can run before the handler is assigned below, may be skipped.
                mAudioPlayerTimer = new Timer();
                mAudioPlayerTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        MediaPlayer player = mAudioPlayer;
                        Handler handler = mAudioPlayerHandler;
                        try {
                            if (player != null && player.isPlaying()
                                    && handler != null) {
                                handler.sendEmptyMessage(0);
                            }
                        } catch (IllegalStateException e) {
                            // the player was released on another thread; skip this tick
                        }
                    }
                }, 0, 1000);

                // Created with the calling thread's looper, so bar and label updates run there and
                // not on the timer thread.
                mAudioPlayerHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);

                        if (mAudioPlayer != null) {
                            int currentPosition = mAudioPlayer.getCurrentPosition();
                            int duration = mAudioPlayer.getDuration();

                            if (duration > 0) {
                                // Example: max 100, position 30000 ms and duration 120000 ms give
                                // 100 * 30000 / 120000 = 25. A duration of 0 or less skips the
                                // update.
                                long progress = (long) (mAudioPlayControlBar.getMax() * currentPosition / duration);
                                mAudioPlayControlBar.setProgress((int) progress);

                                // remaining time, shown as mm:ss
                                int passSeconds = (duration - currentPosition) / 1000;
                                // Example: duration 120000 and position 30000 leave 90 seconds,
                                // which becomes 1 minute and 30 seconds, shown as 01:30.
                                int passMinutes = passSeconds / 60;
                                passSeconds = passSeconds - passMinutes * 60;
                                mAudioPlayControlTextView.setText(String.format("%02d:%02d", passMinutes, passSeconds));
                            }
                        }
                    }
                };
            }
        }
    }

    /**
     * Tears down in the order timer, handler, player: cancelling the timer stops new posts, and
     * removing queued messages keeps any pending update from reading the player after its release.
     */
    public void stopAudioPlaying() {
        if (mAudioPlayerTimer != null) {
            mAudioPlayerTimer.cancel();
            mAudioPlayerTimer.purge();
            mAudioPlayerTimer = null;
        }

        if (mAudioPlayerHandler != null) {
            mAudioPlayerHandler.removeMessages(0);
            mAudioPlayerHandler = null;
        }

        if (mAudioPlayer != null) {
            // The position is saved only while playing, so the next startAudioPlaying resumes
            // there. Stopping during preparation or after completion keeps the old value.
            if (mAudioPlayer.isPlaying()) {
                mAudioPlayerPosition = mAudioPlayer.getCurrentPosition();
                mAudioPlayer.stop();
            }

            // The player is released and cleared in every case, so the next start builds a new one
            // and prepares the file again.
            mAudioPlayer.release();
            mAudioPlayer = null;

            if (mCallback != null) {
                mCallback.onCourseLearnPageLEIAudioItemViewPlayFinished(CourseLearnPageLEIAudioItemView.this);
            }
        }

        // The icon returns to play even when no player existed, which needs the layout to have
        // been built.
        mAudioPlayControlView.setImageResource(R.drawable.course_learn_lei_audio_control_play);
    }

    /**
     * False when no player exists and also while one is still preparing.
     */
    public boolean isAudioPlaying() {
        boolean ret = false;

        if (mAudioPlayer != null) {
            ret = mAudioPlayer.isPlaying();
        }

        return ret;
    }
    
}
