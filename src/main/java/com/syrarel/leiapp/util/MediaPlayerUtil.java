/*
 * Plays media in two separate modes. Audio mode: play() builds a separate inner MediaPlayer from
 * an http URL or a file path, and swaps a view's background between music and stop drawables.
 * Video mode: the three-argument constructor with isShowVideo makes this instance, itself a
 * MediaPlayer, attach a SurfaceView and a hidden play button to a layout in the activity. It loads
 * the file once the surface is created. A one-second Timer posts to a Handler that refreshes a
 * SeekBar and a remaining-time label. mPlaying is shared by both modes, the timer, the handler and
 * the public accessors.
 */
package com.syrarel.leiapp.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrarel.leiapp.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MediaPlayerUtil extends MediaPlayer
{
    private String mFile;
    /**
     * Inner player used only by play() and stopPlay(), separate from this instance.
     */
    private MediaPlayer mAudioPalyer;
    /**
     * True from the start of playback until it is stopped or completes. It gates the timer ticks,
     * startPlayVideo and the audio completion handling.
     */
    private boolean mPlaying;
    /**
     * Stream opened only to hand its file descriptor to the inner player; it is closed right
     * after.
     */
    private FileInputStream mFis;
    private Context mContext;
    private RelativeLayout mViewLayout;
    private View mPlayView;
    private SurfaceView mVideoSurfaceView;
    /**
     * Position in milliseconds to seek to once the video is prepared; -1 means there is nothing to
     * restore.
     */
    private int mVideoPlayerLastPosition = -1;
    /**
     * Set while the user drags the seek bar, so timer refreshes don't move the thumb under the
     * finger.
     */
    private boolean mVideoPlayerSeeking;
    private Handler mVideoPlayerHandler;
    private Timer mVideoPlayerTimer;
    private SeekBar mCourseVideoControlProgressBar;
    private TextView mCourseVideoControlProgressTextView;
    
    public MediaPlayerUtil()
    {
    }

    /**
     * Audio-only instance with no view to update.
     */
    public MediaPlayerUtil(String file, Context context)
    {
        mFile = file;
        mContext = context;
    }
    
    /**
     * When isShowVideo is true, the context must be an Activity holding the video layout, because
     * playVideo casts it and looks up views.
     */
    public MediaPlayerUtil(String file, Context context, boolean isShowVideo)
    {
        mFile = file;
        mContext = context;
        
        if (isShowVideo)
            playVideo();
    }
    
    /**
     * Audio instance whose view background shows the play or stop state.
     */
    public MediaPlayerUtil(String file, View playView)
    {
        mFile = file;
        mPlayView = playView;
    }

    /**
     * Drops the timer and handler and resets the views. The audio player, if any, is stopped when
     * playing and then released. Exceptions from the player are swallowed.
     */
    public void stopPlay() throws IllegalStateException
    {
        if (mVideoPlayerTimer != null)
            mVideoPlayerTimer.cancel();
        
        // The handler is dropped along with the timer; playVideo creates both again.
        mVideoPlayerTimer = null;
        mVideoPlayerHandler = null;
        
        if (mPlayView != null)
        {
            mPlayView.setBackgroundResource(R.drawable.resources_music);
        }
        
        if (mVideoSurfaceView != null)
        {
            mVideoSurfaceView.setVisibility(View.INVISIBLE);
        }

        mPlaying = false;

        // Exceptions from stop or release are swallowed. If release throws, mAudioPalyer keeps its
        // old reference.
        try
        {
            if (mAudioPalyer != null)
            {
                if (mAudioPalyer.isPlaying())
                    mAudioPalyer.stop();
                mAudioPalyer.release();
                mAudioPalyer = null;
            }
        }
        catch (Exception e)
        {
        }
    }

    public void play()
    {
        // Stopping first normally leaves mAudioPalyer null, so each call starts from a fresh
        // player.
        stopPlay();
        
        if (mAudioPalyer == null)
        {
            mAudioPalyer = new MediaPlayer();

            try
            {           	
            	mAudioPalyer.reset();
            	
                if (mPlayView != null)
                    mPlayView.setBackgroundResource(R.drawable.resources_stop);

                // A source starting with "http" (including https) is streamed. Anything else is
                // opened as a local file path.
                if (mFile.indexOf("http") == 0)
                    mAudioPalyer.setDataSource(mFile);
                else
                {
                    mFis = new FileInputStream(mFile);
                    try
                    {
                        // The player takes the descriptor, so the stream can be closed in the
                        // finally block right after.
                        mAudioPalyer.setDataSource(mFis.getFD());
                    }
                    finally
                    {
                        mFis.close();
                    }
                }

                // Preparation runs in the background, and playback starts from the prepared
                // callback below.
                mAudioPalyer.prepareAsync();
                
                mAudioPalyer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                {
                    public void onPrepared(MediaPlayer mp)
                    {
                        mAudioPalyer.start();
                        mPlaying = true;
                    }
                });
                
                mAudioPalyer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    // Restores the music icon and releases the player on natural end. Nulling the
                    // field lets the next play() create a new player.
                    public void onCompletion(MediaPlayer mp)
                    {
                        if (mPlaying)
                        {
                            mAudioPalyer.stop();
                            mPlaying = false;
                        }
                        if (mPlayView != null)
                            mPlayView.setBackgroundResource(R.drawable.resources_music);

                        mAudioPalyer.release();
                        mAudioPalyer = null;
                    }
                });
            }
            catch (Exception e)
            {
                // On any setup failure the icon goes back to the music drawable.
                if (mPlayView != null)
                    mPlayView.setBackgroundResource(R.drawable.resources_music);
                
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Does nothing while playing. Otherwise it shows the video layout and starts this player,
     * which must already be prepared.
     */
    public void startPlayVideo()
    {
        if (!mPlaying)
        {
            mViewLayout.setVisibility(View.VISIBLE);
            mPlaying = true;
            start();
        }
    }

    /**
     * reset() returns this player to the idle state, so the later setDataSource call is allowed.
     */
    private void playVideo()
    {
        reset();
        
        mViewLayout = (RelativeLayout) ((Activity) mContext).findViewById(R.id.course_learn_page_video_view_layout);
        mCourseVideoControlProgressBar = (SeekBar) mViewLayout
                .findViewById(R.id.course_learn_page_video_control_seekbar);
        mCourseVideoControlProgressTextView = (TextView) mViewLayout
                .findViewById(R.id.course_learn_page_video_control_textview);

        mCourseVideoControlProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                int progress = seekBar.getProgress();
                int duration = getDuration();
                // Maps the thumb position to milliseconds, using long so the product cannot
                // overflow. Example: progress 500 of max 1000 on a 120000 ms video seeks to 60000
                // ms.
                int value = (int) ((long) progress * duration / mCourseVideoControlProgressBar.getMax());

                seekTo(value);
                mVideoPlayerSeeking = false;
                // Refreshes the bar and label right away instead of waiting for the next tick.
                mVideoPlayerHandler.sendEmptyMessage(0);
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
                mVideoPlayerSeeking = true;
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {

            }
        });

        setAudioStreamType(AudioManager.STREAM_MUSIC);
        setOnCompletionListener(new OnCompletionListener()
        {
            public void onCompletion(MediaPlayer player)
            {
                stop();
            }
        });

        // Ticks on a background thread every 1000 ms with no initial delay. Each tick only posts a
        // message, so the view updates happen on the handler's thread.
        mVideoPlayerTimer = new Timer();
        mVideoPlayerTimer.schedule(new TimerTask()
        {
            public void run()
            {
                if (mPlaying)
                    mVideoPlayerHandler.sendEmptyMessage(0);
            }
        }, 0, 1000);

        // Handler() binds to the Looper of the thread that runs playVideo.
        mVideoPlayerHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);

                if (!mVideoPlayerSeeking && mPlaying)
                {
                    int currentPosition = getCurrentPosition();
                    int duration = getDuration();

                    // A duration of 0 or less (not yet known) skips the update, which avoids
                    // dividing by zero.
                    if (duration > 0)
                    {
                        // Example: max 1000, position 30000 ms, duration 120000 ms gives progress
                        // 250.
                        long pos = (long) mCourseVideoControlProgressBar.getMax() * currentPosition / (duration);
                        mCourseVideoControlProgressBar.setProgress((int) pos);

                        // Remaining whole seconds, split into minutes and seconds. (120000 −
                        // 30000) / 1000 = 90 shows as "01:30".
                        int delta = (duration - currentPosition) / 1000;
                        int minutes = delta / 60;
                        int seconds = delta - minutes * 60;
                        mCourseVideoControlProgressTextView.setText(String.format("%02d:%02d", minutes, seconds));
                    }
                }
            }
        };

        // Surface centred in the layout, wrap-content until the prepared callback sizes it.
        mVideoSurfaceView = new SurfaceView(mContext);

        RelativeLayout.LayoutParams videoSufaceViewLayoutParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        videoSufaceViewLayoutParam.setMargins(0, 0, 0, 0);
        videoSufaceViewLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        mVideoSurfaceView.setLayoutParams(videoSufaceViewLayoutParam);

        mVideoSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mVideoSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback()
        {
            public void surfaceDestroyed(SurfaceHolder holder)
            {
            }

            // The player is bound to the holder and loaded only once the surface exists. prepare()
            // runs synchronously on this callback's thread.
            public void surfaceCreated(SurfaceHolder holder)
            {
                setDisplay(mVideoSurfaceView.getHolder());

                try
                {
                    setDataSource(mFile);
                    prepare();

                    setOnPreparedListener(new OnPreparedListener()
                    {
                        public void onPrepared(MediaPlayer mp)
                        {
                            // Example: a 640×360 video on a 1080-pixel-wide window gets a height
                            // of 360/640 × 1080 = 607.5, truncated to 607.
                            int videoWidth = getVideoWidth();
                            int videoHeight = getVideoHeight();
                            int windowWidth = ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth();

                            // Scale the video to the full screen width, keeping its aspect ratio
                            videoHeight = (int) (((float) videoHeight / videoWidth) * windowWidth);
                            videoWidth = windowWidth;

                            RelativeLayout.LayoutParams videoSufaceViewLayoutParam = (RelativeLayout.LayoutParams) mVideoSurfaceView
                                    .getLayoutParams();

                            videoSufaceViewLayoutParam.width = videoWidth;
                            videoSufaceViewLayoutParam.height = videoHeight;

                            mVideoSurfaceView.setLayoutParams(videoSufaceViewLayoutParam);

                            // A saved position is applied once and then cleared back to -1.
                            if (mVideoPlayerLastPosition >= 0)
                            {
                                seekTo(mVideoPlayerLastPosition);
                                mVideoPlayerLastPosition = -1;
                            }

                            mVideoPlayerHandler.sendEmptyMessage(0);

                            start();
                            mPlaying = true;
                        }
                    });
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
            {

            }
        });

        // Adding the surface to the layout lets its surface be created, and that drives the
        // callback above.
        mViewLayout.addView(mVideoSurfaceView);

        // Play button centred over the video, added invisible. Clicking it calls startPlayVideo.
        ImageButton courseVideoControlButton = new ImageButton(mContext);

        RelativeLayout.LayoutParams courseVideoControlButtonParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        courseVideoControlButtonParam.setMargins(0, 0, 0, 0);
        courseVideoControlButtonParam.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        courseVideoControlButton.setLayoutParams(courseVideoControlButtonParam);
        courseVideoControlButton.setImageResource(R.drawable.course_learn_video_play);
        courseVideoControlButton.setBackgroundColor(Color.TRANSPARENT);
        courseVideoControlButton.setVisibility(View.INVISIBLE);

        mViewLayout.addView(courseVideoControlButton);

        courseVideoControlButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                startPlayVideo();
            }
        });
    }

    /**
     * Accessors for the shared playing flag. Setting it from outside changes whether timer ticks
     * refresh the controls and whether startPlayVideo starts playback.
     */
    public boolean ismPlaying()
    {
        return mPlaying;
    }

    public void setmPlaying(boolean mPlaying)
    {
        this.mPlaying = mPlaying;
    }
}
