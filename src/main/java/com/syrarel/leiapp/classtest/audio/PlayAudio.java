/*
 * Wires a play button so that tapping it plays, pauses or resumes one audio URL through a lazily
 * created Player. Both constructors normalize the URL the same way and then install the click
 * listener, passing 1 when a seek bar and time label are given and 2 otherwise. On the first tap
 * the Player is built for that mode and registered with the shared RecordHelper, and later taps
 * reuse it. A tap loads the URL when the player's position equals its duration, and otherwise
 * toggles between pause and play.
 */
package com.syrarel.leiapp.classtest.audio;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrarel.leiapp.classtest.utils.RecordHelper;

/**
 * 播放音频的测试类
 */
public class PlayAudio
{

    /**
     * Created on the first tap and kept for the life of this object, so every later tap acts on
     * the same player.
     */
    private Player player;
    private String url;
    private ImageView test_audio_play;
    private SeekBar seekBar;
    private TextView test_audio_time;

    public PlayAudio(final ImageView test_audio_play, final String url)
    {
        if (url != null && !url.equals(""))
        {
            if (url.startsWith("http://") || url.startsWith("https://"))
            {
                this.url = url;
            } else
            {
                this.url = "http://media.example/" + url;
            }
        } else
        {
            this.url = null;
        }
        this.test_audio_play = test_audio_play;
        optionAudio(2);
    }

    public PlayAudio(final ImageView test_audio_play, final String url,
            final SeekBar seekBar, final TextView test_audio_time)
    {
        // Same normalization as the shorter constructor.
        if (url != null && !url.equals(""))
        {
            if (url.startsWith("http://") || url.startsWith("https://"))
            {
                this.url = url;
            } else
            {
                this.url = "http://media.example/" + url;
            }
        } else
        {
            this.url = null;
        }
        this.test_audio_play = test_audio_play;
        this.seekBar = seekBar;
        this.test_audio_time = test_audio_time;
        optionAudio(1);
    }

    private void optionAudio(final int type)
    {
        // 播放音频
        test_audio_play.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                // type is fixed by the constructor and picks which Player constructor is used; it
                // only matters on the first tap, while player is still null.
                switch (type)
                {
                case 1:
                    // 创建播放对象
                    if (player == null)
                    {
                        player = new Player(seekBar, test_audio_time,
                                test_audio_play);
                        // 添加播放对象
                        RecordHelper.getInstance().addPlayers(player);
                    }

                    break;
                case 2:
                    // 创建播放对象
                    if (player == null)
                    {
                        player = new Player(test_audio_time, test_audio_play);
                        // 添加播放对象
                        RecordHelper.getInstance().addPlayers(player);
                    }

                    break;
                default:
                    break;
                }

                // 判断播放状态,if true , 播放过后或者刚开始
                if (player.mediaPlayer.getCurrentPosition() == player.mediaPlayer
                        .getDuration())
                {
                    // 播放
                    if (url != null)
                    {
                        // RecordHelper's mediaPause runs before this player starts, and the player
                        // was already registered there on its first tap.
                        RecordHelper.getInstance().mediaPause();
                        // 播放网络地址
                        player.playUrl(url);
                        Log.i("result", "开始播放");
                    }
                } else
                {
                    // 播放状态
                    if (player.mediaPlayer.isPlaying())
                    {
                        Log.i("result", "player.pause();");
                        // 暂停播放
                        player.pause();
                    } else
                    {

                        // Resuming goes through the same mediaPause call as a fresh start.
                        RecordHelper.getInstance().mediaPause();
                        // 开始播放
                        player.play();
                    }
                }
            }
        });
    }

}
