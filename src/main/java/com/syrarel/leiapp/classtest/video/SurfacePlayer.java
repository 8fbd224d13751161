package com.syrarel.leiapp.classtest.video;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrarel.leiapp.R;

/**
 * Plays one video link on a SurfaceView. While playing, the seek bar and the position label
 * follow every half second; the play overlay shows a play icon whenever the video is not playing.
 * Before the first playUrl and after the end, getCurrentPosition equals getDuration.
 */
public class SurfacePlayer implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {

    public interface GetDuration {
        void getDuration(int duration);
    }

    public MediaPlayer mediaPlayer;
    private SurfaceHolder mHolder;
    private SeekBar mSeekBar;
    private TextView mPosition;
    private TextView mDuration;
    private RelativeLayout mPlayLayout;
    private GetDuration mGetDuration;
    private Handler mHandler = new Handler();
    private Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            showPosition();
            if (mediaPlayer.isPlaying()) {
                mHandler.postDelayed(this, 500);
            }
        }
    };

    /**
     * position shows the played time, duration the length once known. options marks a video
     * inside a test option; it plays the same way.
     */
    public SurfacePlayer(SurfaceView surfaceView, SeekBar seekBar, Context context, TextView position,
                         TextView duration, RelativeLayout playLayout, boolean options) {
        mSeekBar = seekBar;
        mPosition = position;
        mDuration = duration;
        mPlayLayout = playLayout;
        surfaceView.getHolder().addCallback(this);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
    }

    public void setGetDuration(GetDuration getDuration) {
        mGetDuration = getDuration;
    }

    /**
     * Loads the link and starts it once prepared.
     */
    public void playUrl(String url, Context context) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context, Uri.parse(url));
            if (mHolder != null) {
                mediaPlayer.setDisplay(mHolder);
            }
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void play() {
        mediaPlayer.start();
        mPlayLayout.setBackgroundResource(0);
        mHandler.post(mTicker);
    }

    public void pause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        mPlayLayout.setBackgroundResource(R.drawable.content_play_default);
    }

    /**
     * Back to the state before playUrl, so the next click loads the link again.
     */
    public void stop() {
        mHandler.removeCallbacks(mTicker);
        mediaPlayer.reset();
        mPlayLayout.setBackgroundResource(R.drawable.content_play_default);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        int duration = mp.getDuration();
        mDuration.setText(formatTime(duration));
        if (mGetDuration != null) {
            mGetDuration.getDuration(duration);
        }
        play();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        showPosition();
        mPlayLayout.setBackgroundResource(R.drawable.content_play_default);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
        mediaPlayer.setDisplay(null);
    }

    private void showPosition() {
        int duration = mediaPlayer.getDuration();
        if (duration > 0) {
            mSeekBar.setProgress((int) ((long) mediaPlayer.getCurrentPosition() * mSeekBar.getMax() / duration));
        }
        mPosition.setText(formatTime(mediaPlayer.getCurrentPosition()));
    }

    /**
     * 125000 ms gives "02:05".
     */
    private static String formatTime(int ms) {
        return String.format("%02d:%02d", ms / 60000, ms / 1000 % 60);
    }
}
