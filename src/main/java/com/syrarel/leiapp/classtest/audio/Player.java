/*
 * Plays one audio URL through a single MediaPlayer and keeps a play/pause button, an optional seek
 * bar and an optional time label in step with it. playUrl resets and prepares asynchronously, and
 * onPrepared sizes the seek bar and calls play. play starts playback and posts the ticker, which
 * redraws the position every 500 ms and stops reposting once nothing plays. stop removes the
 * ticker and resets the player, so playing again needs a new playUrl.
 */
package com.syrarel.leiapp.classtest.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrarel.leiapp.R;

/**
 * Plays one audio link. The button shows play or pause, and while playing the seek bar and the
 * time label (both optional) follow the position every half second. Before the first playUrl and
 * after the end, getCurrentPosition equals getDuration.
 */
public class Player implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    public MediaPlayer mediaPlayer;
    private SeekBar seekBar;
    private TextView timeText;
    private ImageView playButton;
    /**
     * new Handler() binds to the constructing thread's Looper, so the Player must be built on a
     * thread that has one, normally the main thread.
     */
    private Handler handler = new Handler();
    private Runnable ticker = new Runnable() {
        @Override
        public void run() {
            showPosition();
            // The ticker ends itself once playback stops, so pause needs no removeCallbacks; play
            // posts it again.
            if (mediaPlayer.isPlaying()) {
                handler.postDelayed(this, 500);
            }
        }
    };

    public Player(SeekBar seekBar, TextView timeText, ImageView playButton) {
        // Runs first so mediaPlayer exists before the listener below can touch it; seekBar must be
        // non-null here.
        this(timeText, playButton);
        this.seekBar = seekBar;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // fromUser skips the setProgress calls made by showPosition, which would otherwise
                // seek to the current spot on every tick; duration > 0 skips seeks while no length
                // is known.
                if (fromUser && mediaPlayer.getDuration() > 0) {
                    // Progress is in milliseconds because onPrepared sets the bar's max to the
                    // duration.
                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    /**
     * timeText may be null, but playButton is used unconditionally by play, pause, stop and
     * onCompletion.
     */
    public Player(TextView timeText, ImageView playButton) {
        this.timeText = timeText;
        this.playButton = playButton;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
    }

    /**
     * Loads the link and starts it once prepared.
     */
    public void playUrl(String url) {
        try {
            // setDataSource is only allowed in the idle state, so reset comes first even when a
            // link is already loaded or playing.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            // Returns at once; playback begins from onPrepared. A failure here is only printed.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void play() {
        mediaPlayer.start();
        playButton.setImageResource(R.drawable.audio_pause);
        handler.post(ticker);
    }

    public void pause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        playButton.setImageResource(R.drawable.audio_play);
    }

    /**
     * Back to the state before playUrl, so the next click loads the link again.
     */
    public void stop() {
        // Removed before reset so no pending tick reads the reset player.
        handler.removeCallbacks(ticker);
        mediaPlayer.reset();
        playButton.setImageResource(R.drawable.audio_play);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (seekBar != null) {
            seekBar.setMax(mp.getDuration());
        }
        play();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // One last redraw, since the ticker stops once playback ends and may not have shown the
        // final position.
        showPosition();
        playButton.setImageResource(R.drawable.audio_play);
    }

    private void showPosition() {
        if (seekBar != null) {
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
        }
        if (timeText != null) {
            timeText.setText(formatTime(mediaPlayer.getCurrentPosition()) + "/"
                    + formatTime(mediaPlayer.getDuration()));
        }
    }

    /**
     * 125000 ms gives "02:05".
     */
    static String formatTime(int ms) {
        // Minutes are not wrapped into hours: 3725000 ms gives "62:05".
        return String.format("%02d:%02d", ms / 60000, ms / 1000 % 60);
    }
}
