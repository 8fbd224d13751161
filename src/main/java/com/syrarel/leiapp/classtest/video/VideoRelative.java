/*
 * Wraps an inflated video layout: setData normalizes the URL, binds the child views and builds a
 * SurfacePlayer over the surface, seek bar and time labels, which it registers with RecordHelper.
 * Touches on the surface are either taps, which toggle the controller bar, or vertical swipes on
 * the right half, which change the music-stream volume in proportion to the swipe. Clicks on the
 * play area replay, pause or resume, and the full-screen button hands the URL and current position
 * to VideoPlayActivity. setData must run before any interaction, because every listener, the
 * player, the audio manager and the swipe threshold are created there.
 */
package com.syrarel.leiapp.classtest.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.VideoPlayActivity;
import com.syrarel.leiapp.classtest.utils.RecordHelper;
import com.syrarel.leiapp.util.LogUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoRelative extends RelativeLayout {
    private SurfaceView surfaceView;
    private Button btnPlayUrl;
    private Button btnStop;
    private Button btnPause;
    private Button btnFullScreen;
    private SurfacePlayer player;

    private String url;
    private RelativeLayout video_play_rela;
    private TextView test_video_time;

    /**
     * Read once when the view is constructed; the full-screen intent is started from this activity
     * rather than from mContext.
     */
    private Activity activity = LEIApplication.getInstance().getLastActivity();
    /**
     * True between gestures; ACTION_UP clears it when the finger ended more than threshold pixels
     * from where it went down, then sets it back.
     */
    private boolean isClick = true;
    /**
     * Last position that counted as a move; it only advances when a move passes threshold, so
     * small moves add up until one does.
     */
    private float mLastMotionX;
    private float mLastMotionY;
    private int startX;
    private int startY;
    /**
     * Size of the touched view, captured on ACTION_DOWN and used to find the right half and to
     * scale swipe distance to volume.
     */
    int width;
    int height;
    /**
     * Minimum movement in pixels that counts as a swipe, set from DensityUtils.dip2px(mContext,
     * 18) in creatViews; until then it is 0.
     */
    private int threshold;
    private Context mContext;
    private AudioManager mAudioManager;
    private static final int HIDE_TIME = 5 * 1000;
    private LinearLayout playerController;
    private TextView timeAll;
    private TextView timePosition;
    private boolean options;
    private SeekBar skbProgress;

    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent ev) {
            final float x = ev.getX();
            final float y = ev.getY();
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.e("result", x + "======ACTION_DOWN======" + y);
                    width = v.getWidth();
                    height = v.getHeight();
                    mLastMotionX = x;
                    mLastMotionY = y;
                    startX = (int) x;
                    startY = (int) y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.e("result", x + "======ACTION_MOVE======" + y);
                    final float deltaX = x - mLastMotionX;
                    final float deltaY = y - mLastMotionY;
                    final float absDeltaX = Math.abs(deltaX);
                    final float absDeltaY = Math.abs(deltaY);
                    boolean isVol = false;
                    // If both axes pass threshold the larger one wins, and vertical needs
                    // absDeltaY strictly greater; a single axis past threshold decides alone. A
                    // move below threshold on both axes, or exactly at threshold on either axis,
                    // breaks out before the last position is updated.
                    if (absDeltaX > threshold && absDeltaY > threshold) {
                        if (absDeltaX < absDeltaY) {
                            isVol = true;
                        }
                    } else if (absDeltaX < threshold && absDeltaY > threshold) {
                        isVol = true;
                    } else if (absDeltaX > threshold && absDeltaY < threshold) {
                        isVol = false;
                    } else {
                        break;
                    }
                    // Vertical swipes on the right half adjust the volume
                    if (isVol && !(x < width / 2)) {
                        if (deltaY > 0) {
                            volumeDown(absDeltaY);
                        } else if (deltaY < 0) {
                            volumeUp(absDeltaY);
                        }
                    }
                    // Horizontal and left-half moves also reach here, so the reference point
                    // follows them even though they change nothing.
                    mLastMotionX = x;
                    mLastMotionY = y;
                    break;
                case MotionEvent.ACTION_UP:
                    Log.e("result", x + "======ACTION_UP======" + y);
                    // Distance is measured from the ACTION_DOWN point, not the last move point, so
                    // a swipe that returns near its start still counts as a tap.
                    if (Math.abs(x - startX) > threshold || Math.abs(y - startY) > threshold) {
                        isClick = false;
                    }
                    mLastMotionX = 0;
                    mLastMotionY = 0;
                    startX = 0;
                    if (isClick) {
                        Log.i("result", "isClick");
                        if (playerController.getVisibility() == VISIBLE) {
                            playerController.setVisibility(View.GONE);
                        } else {
                            playerController.setVisibility(View.VISIBLE);
                        }
                    }
                    // Re-armed for the next gesture; the case then falls through into
                    // ACTION_OUTSIDE, whose only statement is break.
                    isClick = true;
                case MotionEvent.ACTION_OUTSIDE:
                    break;
                default:
                    break;
            }
            // Consuming every event keeps the move and up events of the gesture coming to this
            // listener.
            return true;
        }


    };

    public VideoRelative(Context context) {
        super(context);
    }

    public VideoRelative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null or empty url stores null, which later disables replay and full screen; a value
     * without an http or https scheme is prefixed with a fixed base address. The layout children
     * must already exist, since creatViews looks them up with findViewById.
     */
    public void setData(String url, Context context) {
        if (url != null && !url.equals("")) {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                this.url = url;
            } else {
                this.url = "http://cdn.example/" + url;
            }
        } else {
            this.url = null;
        }
        mContext = context;
        creatViews();
    }

    /**
     * Same as the two-argument form, but also stores options before creatViews, because the
     * SurfacePlayer is built with it there.
     */
    public void setData(String url, boolean options, Context context) {
        if (url != null && !url.equals("")) {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                this.url = url;
            } else {
                this.url = "http://cdn.example/" + url;
            }
        } else {
            this.url = null;

        }
        this.options = options;
        mContext = context;
        creatViews();
    }

    private void creatViews() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.err("onClick");
            }
        });
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView1);
        surfaceView.setOnTouchListener(mTouchListener);
        btnPlayUrl = (Button) findViewById(R.id.btnPlayUrl);
        btnPlayUrl.setOnClickListener(new ClickEvent());
        playerController = (LinearLayout) findViewById(R.id.ll_PlayerController);
        btnFullScreen = (Button) findViewById(R.id.btnQuanPing);
        btnFullScreen.setOnClickListener(new ClickEvent());
        timeAll = (TextView) findViewById(R.id.tvTotalTime);
        timePosition = (TextView) findViewById(R.id.tvPlayTime);
        test_video_time = (TextView) findViewById(R.id.test_video_time);
        video_play_rela = (RelativeLayout) findViewById(R.id.video_play_rela);
        video_play_rela.setOnClickListener(new ClickEvent());
        skbProgress = (SeekBar) findViewById(R.id.skbProgress);
        skbProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());

        // Registered with RecordHelper, whose mediaPause this view calls before it starts or
        // replays playback.
        player = new SurfacePlayer(surfaceView, skbProgress, mContext, timePosition, test_video_time, video_play_rela, options);
        RecordHelper.getInstance().addSurfacePlayers(player);

        // mAudioManager and threshold are set last; the touch handlers rely on both.
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        threshold = DensityUtils.dip2px(mContext, 18);
    }

    /**
     * Converts bar units to milliseconds on every change and seeks only when the drag ends, using
     * the last converted value. With a bar max of 100 and a 200000 ms clip, progress 25 gives 25 *
     * 200000 / 100 = 50000 ms.
     */
    class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
        int progress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            if (player.mediaPlayer != null) {
                this.progress = progress * player.mediaPlayer.getDuration()
                        / seekBar.getMax();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (player.mediaPlayer != null) {
                // seekTo()的参数是相对与影片时间的数字，而不是与seekBar.getMax()相对的数字
                player.mediaPlayer.seekTo(progress);
            }
        }

    }

    class ClickEvent implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == surfaceView) {
                if (playerController.getVisibility() == View.VISIBLE) {
                    playerController.setVisibility(INVISIBLE);
                } else {
                    playerController.setVisibility(View.VISIBLE);
                }
            } else if (v == btnPlayUrl) {
                if (player.mediaPlayer.isPlaying()) {
                    Log.i("result", "player.pause();");
                    player.pause();
                }
            } else if (v == video_play_rela) {
                // The total-time callback is replaced on every click; formatTime turns the
                // reported duration into mm:ss.
                player.setGetDuration(new SurfacePlayer.GetDuration() {

                    @Override
                    public void getDuration(int duration) {
                        timeAll.setText(formatTime(duration));
                    }
                });
                // A position equal to the duration means playback reached the end, so the clip is
                // reloaded from url instead of resumed, after RecordHelper.mediaPause is called.
                if (player.mediaPlayer.getCurrentPosition() == player.mediaPlayer.getDuration()) {
                    if (url != null) {
                        RecordHelper.getInstance().mediaPause();
                        player.playUrl(url, mContext);
                        Log.i("result", "player.mediaPlayer == null");
                    }
                } else if (player.mediaPlayer.isPlaying()) {// 暂停
                    Log.i("result", "player.pause();");
                    player.pause();
                } else {
                    RecordHelper.getInstance().mediaPause();
                    player.play();
                }
            } else if (v == btnStop) {// 停止
                player.stop();
            } else if (v == btnFullScreen) {//全屏播放
                // The start position is passed only while playing, so a paused clip sends no
                // position. The local player is stopped before the activity starts.
                if (url != null) {
                    Intent intent = new Intent(activity, VideoPlayActivity.class);
                    intent.putExtra("filePath", url);
                    if(player.mediaPlayer != null && player.mediaPlayer.isPlaying()){
                        intent.putExtra("position",player.mediaPlayer.getCurrentPosition());
                    }
                    player.stop();
                    activity.startActivity(intent);
                }
            }
        }

    }

    private void volumeDown(float delatY) {
        final int maxVol = mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int currVol = mAudioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        // Scales the swipe to the volume range with a factor of 3, so a third of the view height
        // sweeps the whole range. With height 600, maxVol 15 and a 40 px swipe, 40 / 600 * 15 * 3
        // = 3 steps; a 10 px swipe gives 0.75, truncated to 0.
        int volDelta = (int) (delatY / height * maxVol * 3);
        int newVol = currVol - volDelta;
        if (newVol < 0) {
            newVol = 0;
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0);
    }

    private void volumeUp(float delatY) {
        final int maxVol = mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int currVol = mAudioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        // Same scaling as volumeDown, clamped at maxVol instead of 0.
        int volDelta = (int) (delatY / height * maxVol * 3);
        int newVol = currVol + volDelta;
        if (newVol > maxVol) {
            newVol = maxVol;
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0);
    }

    /**
     * Converts milliseconds to mm:ss; minutes are not wrapped at 60, so 3725000 ms gives 62:05.
     */
    private String formatTime(long time) {
        return String.format("%02d:%02d", time / 60000, (time / 1000) % 60);
    }


}
