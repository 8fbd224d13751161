/*
 * Runs a class group chat screen that lists messages from the message manager, sends text and
 * voice messages, records voice clips and plays them back. Sending goes from a click or a recorder
 * release into mSendMsgHandler, which starts a worker thread for sendMsg or sendVoiceMsg; send
 * posts to the backend and hands the outcome to resultHandler on the UI thread. Pulling down at
 * the top of the list runs loadDataHandler, which fetches an older page on a worker thread and
 * then refreshes the list on the UI thread. The list, the row cache mCacheViewMap, the single
 * player and recorder, and the second counter mRecorderTime are shared by all of these paths.
 */
package com.syrarel.leiapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.manager.AccountManager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.model.ChatMsgEntity;
import com.syrarel.leiapp.util.ActivityFocusUtil;
import com.syrarel.leiapp.util.ApplicationUtil;
import com.syrarel.leiapp.util.DateUtil;
import com.syrarel.leiapp.util.JPushInterfaceUtil;
import com.syrarel.leiapp.util.URLConnectionUtil;
import com.syrarel.leiapp.util.UploadUtil;
import com.syrarel.leiapp.util.ViewUtil;
import com.syrarel.leiapp.util.WebURLConstans;
import com.syrarel.leiapp.view.GenericHeaderView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ChatActivity extends BaseActivity {

    /**
     * These two values serve both as the message codes sent to mSendMsgHandler and as the values
     * compared with ChatMsgEntity.getType() when a row is built.
     */
    private final int TEXT_MSG = 0;
    private final int VOICE_MSG = 1;
    /**
     * Non-null only while a recording is under way; the long-click listener starts a new one only
     * when this is null, and the release path and onDestroy release it and set it back to null.
     */
    private MediaRecorder mAudioRecorder;
    /**
     * At most one player exists at a time; null means nothing is playing, and
     * playRecordAudioListener uses that to decide between stopping and starting.
     */
    private MediaPlayer mAudioPlayer;
    /**
     * Callback of the clip that mAudioPlayer currently holds, so a tap on any voice row can reset
     * that clip's animation before the player is stopped.
     */
    private PlayCallBack mPlayingCallBack;

    /**
     * msgid of the last entry after loadMsgData, sent together with page when older messages are
     * requested; it stays -1 while the list is empty.
     */
    private int maxMsgID = -1;

    private GenericHeaderView mHeaderView;

    private List<ChatMsgEntity> mMsgEntitys;
    private Button mSendButton;
    private EditText mContentET;
    private int sex;
    private MsgReceiver mMsgReceiver;

    private ListView mMsgListView;

    private MsgViewAdapter mMsgViewAdapter;

    /**
     * Notification tag for this class; its notifications are closed while the chat is open and
     * opened again on leaving if the stored preference allows it.
     */
    private String messageTag;

    //语音发送
    private ImageView mToSayLayout;
    private ImageView mToEditLayout;
    private LinearLayout mEditLayout;
    private LinearLayout mSayLayout;
    private Button mRecorderButton;
    private MyClickListener mRecorderListener;
    private ImageView mRecordingImageView;
    /**
     * Path of the most recent recording, written on the UI thread by the long click and read on a
     * worker thread by sendVoiceMsg.
     */
    private String mFile;
    private ImageView mCurrentPlayImageView;
    private AnimationDrawable mSoundAnimation;
    private Timer mRecorderTimer;
    /**
     * Seconds counted by mRecorderTimer; it becomes the clip length, and a value of 0 at release
     * means no recording was started.
     */
    private int mRecorderTime;
    /**
     * Created on the UI thread when a recording starts, so the timer thread can post the automatic
     * release back to that thread.
     */
    private Handler mHandler;

    /**
     * Number of the last history page loaded, starting at 1; it only grows when a fetch actually
     * brings in more entries.
     */
    private int page = 1;
    /**
     * True while a worker thread is fetching older messages, so the list's touch listener does not
     * start a second fetch.
     */
    private boolean loading = false;
    /**
     * Code 0 fetches the next older page on a new thread, and code 1 refreshes the views on the UI
     * thread. tempSize is read before the thread starts so the worker can tell whether the fetch
     * added anything.
     */
    private Handler loadDataHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            final int tempSize = mMsgEntitys.size();
            switch (msg.what) {
                case 0:
                    new Thread() {
                        @Override
                        public void run() {
                            loading = true;
                            // page is raised before the call and lowered again when the size does
                            // not change, so an empty fetch requests the same page next time; for
                            // example, page 1 with 20 entries asks for page 2, and if there are
                            // still 20 entries page returns to 1.
                            ManagerFactory.managerFactory().getMessageManager().initChatMsgList(new int[]{++page, maxMsgID});
                            mMsgEntitys = ManagerFactory.managerFactory().getMessageManager().getChatMsgList();
                            if (tempSize == mMsgEntitys.size()) {
                                page--;
                            } else {
                                // The refresh is posted as code 1 because the adapter and the list
                                // view may only be touched on the UI thread.
                                loadDataHandler.sendEmptyMessage(1);
                            }
                            loading = false;
                        }
                    }.start();

                    break;
                case 1:
                    // cacheSize is the number of rows built before the refresh; with 40 entries
                    // and 20 cached rows the list selects index 20. The cache is cleared because
                    // it is keyed by position, and stale views would otherwise be shown at shifted
                    // positions.
                    int cacheSize = mCacheViewMap.size();
                    int size = mMsgEntitys.size();
                    mCacheViewMap.clear();
                    mMsgViewAdapter.notifyDataSetChanged();
                    mMsgListView.setSelection(size - cacheSize);
                    // Reset so getView records the lowest rendered position again; the pull-down
                    // check needs it to reach 0 before another page can load.
                    firstPosition = -1;
                    break;
            }

        }
    };

    /**
     * Lowest position getView has been asked for since the last reset; 0 tells the touch listener
     * that the top row has been rendered.
     */
    private int firstPosition = -1;
    private boolean mShowDate = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);
        // Keeps the soft keyboard from opening when the screen appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // mkdir creates only one level, so msg_audio and the per-user folder under it are made in
        // two steps; the recorder writes its output into that per-user folder.
        File file = new File(ApplicationUtil.getSpaceDirectory(this) + "/msg_audio");
        if (!file.exists()) {
            file.mkdir();
        }
        file = new File(ApplicationUtil.getSpaceDirectory(this) + "/msg_audio/" + ManagerFactory.managerFactory().accountManager().getUserId());
        if (!file.exists()) {
            file.mkdir();
        }
        file = new File(ApplicationUtil.getSpaceDirectory(this) + "/msg_audio/" + ManagerFactory.managerFactory().accountManager().getUserId() + "/20140211013733_443505.amr");

        messageTag = String.format("LEI_%s_CM_NOTIFICATION", ManagerFactory.managerFactory().accountManager().getmClassID());
        // Turns off push notifications for this class while the chat is showing; onResume does
        // this again when the screen returns.
        JPushInterfaceUtil.closeNotificationForTag(messageTag);

        mRecordingImageView = (ImageView) findViewById(R.id.imageView3);

        // Sends an analytics event with the user and class ids each time the screen is opened.
        HashMap<String, String> eventData = new HashMap<String, String>();
        eventData.put("userId", ManagerFactory.managerFactory().accountManager().getUserId());
        eventData.put("userName", ManagerFactory.managerFactory().accountManager().getUserName());
        eventData.put("classId", ManagerFactory.managerFactory().accountManager().getmClassID());
        MobclickAgent.onEvent(this, "LOOK_CLASS_MESSAGE", eventData);

        mHeaderView = (GenericHeaderView) findViewById(R.id.genericHeaderView1);
        mHeaderView.setTitle("群消息");
        // The header's back button releases the player, marks everything as read, reloads the
        // manager's list and clears the row cache. It then reopens notifications if the preference
        // for this tag is set, with true as the default, and closes the screen.
        mHeaderView.setBackButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAudioPlayer != null) {
                    if (mAudioPlayer.isPlaying()) {
                        mAudioPlayer.stop();
                    }
                    mAudioPlayer.release();
                    mAudioPlayer = null;
                }
                ManagerFactory.managerFactory().getMessageManager().setReadedAll();
                ManagerFactory.managerFactory().getMessageManager().initList();
                mCacheViewMap.clear();
                SharedPreferences mSharedPreferences = LEIApplication.getInstance().getSharedPreferences("NOFITICATIONSHAREPREFERNCE", Context.MODE_PRIVATE);
                boolean isSetNofication = mSharedPreferences.getBoolean(messageTag, true);
                if (isSetNofication) {
                    JPushInterfaceUtil.openNotificationForTag(messageTag);
                }
                finish();
            }
        });
        // The current user's sex picks the avatar on the user's own rows and is sent with every
        // outgoing message.
        sex = ManagerFactory.managerFactory().accountManager().getSex();
        initView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key does the same cleanup as the header button; finish is left to
        // super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mAudioPlayer != null) {
                if (mAudioPlayer.isPlaying()) {
                    mAudioPlayer.stop();
                }
                mAudioPlayer.release();
                mAudioPlayer = null;
            }
            ManagerFactory.managerFactory().getMessageManager().setReadedAll();
            ManagerFactory.managerFactory().getMessageManager().initList();
            mCacheViewMap.clear();
            SharedPreferences mSharedPreferences = LEIApplication.getInstance().getSharedPreferences("NOFITICATIONSHAREPREFERNCE", Context.MODE_PRIVATE);
            boolean isSetNofication = mSharedPreferences.getBoolean(messageTag, true);
            if (isSetNofication) {
                JPushInterfaceUtil.openNotificationForTag(messageTag);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private void initView() {
        mSendButton = (Button) findViewById(R.id.send_msg);
        // The activity itself is the click listener, and onClick tells the views apart by id.
        mSendButton.setOnClickListener(this);
        mContentET = ((EditText) findViewById(R.id.msg_editText));
        mContentET.setOnClickListener(this);
        mMsgListView = (ListView) findViewById(R.id.listview);

        mEditLayout = (LinearLayout) findViewById(R.id.edit_layout);
        mSayLayout = (LinearLayout) findViewById(R.id.say_layout);
        mToSayLayout = (ImageView) findViewById(R.id.ImageView1);
        mToSayLayout.setOnClickListener(this);
        mToEditLayout = (ImageView) findViewById(R.id.keyboard_img);
        mToEditLayout.setOnClickListener(this);


        // Must run before the adapter is created, because getCount reads mMsgEntitys.size().
        loadMsgData();

        mMsgReceiver = new MsgReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(1000);
        filter.addAction("com.syrarel.leiapp.action.myclassrecvmsg");
        registerReceiver(mMsgReceiver, filter);

        mMsgViewAdapter = new MsgViewAdapter(this);
        mMsgListView.setAdapter(mMsgViewAdapter);
        // Implements pull-down loading. y holds the first Y position of a gesture, with 0 meaning
        // not yet set. On release, a fetch starts only if none is running, the top row has been
        // rendered, the finger moved down more than 100 pixels and at least 20 entries are loaded;
        // for example, a press at y=50 released at y=180 moves 130. Returning false lets the list
        // keep scrolling normally.
        mMsgListView.setOnTouchListener(new View.OnTouchListener() {


            float y;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (y == 0) {
                    y = event.getY();
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!loading && firstPosition == 0 && event.getY() - y > 100 && mMsgEntitys != null && mMsgEntitys.size() >= 20) {
                        loadDataHandler.sendEmptyMessage(0);
                    }
                    // Cleared so the next gesture records its own starting point.
                    y = 0;
                    ViewUtil.hideKeyBoard(ChatActivity.this);
                }
                return false;
            }
        });

        mRecorderButton = (Button) findViewById(R.id.recorder_button);
        mRecorderListener = new MyClickListener();
        // A long press starts the recording and the touch listener below handles the release; the
        // null check keeps a second recorder from starting.
        mRecorderButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (mAudioRecorder == null) {
                    // Stops any clip that is playing, so the player slot is free before the
                    // microphone is used.
                    if (mAudioPlayer != null) {
                        if (mAudioPlayer.isPlaying()) {
                            mAudioPlayer.stop();
                        }
                        mAudioPlayer.release();
                        mAudioPlayer = null;
                    }

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    String formatStr = simpleDateFormat.format(new Date());
                    // The file name is a timestamp followed by the user id, and the file is stored
                    // as .amr in the per-user folder created in onCreate.
                    String filename = formatStr + "_" + ManagerFactory.managerFactory().accountManager().getUserId();

                    mFile = ApplicationUtil.getSpaceDirectory(ChatActivity.this) + "/msg_audio/" + ManagerFactory.managerFactory().accountManager().getUserId() + "/" + filename + ".amr";

                    try {
                        mAudioRecorder = new MediaRecorder();
                        mAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        mAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                        mAudioRecorder.setOutputFile(mFile);
                        mAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

                    } catch (Exception e) {
                        LEIApplication.getInstance().showInstalledAppDetails(ChatActivity.this);
                        return false;
                    }

                    try {
                        mAudioRecorder.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        mAudioRecorder.release();
                        mAudioRecorder = null;
                        return false;
                    }
                    mRecordingImageView.setVisibility(View.VISIBLE);
                    AnimationDrawable animationDrawable = (AnimationDrawable) mRecordingImageView.getBackground();
                    animationDrawable.start();
                    mAudioRecorder.start();


                    // Simulates releasing the button once the recording limit is reached
                    mHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            ChatActivity.this.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                                    SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 240, 400, 0));
                            super.handleMessage(msg);
                        }
                    };

                    // The timer's first task runs with no delay, so mRecorderTime reaches 1 right
                    // away and a release after a real start never sees 0. The 60th tick comes
                    // about 59 seconds later and posts the automatic release.
                    mRecorderTime = 0;
                    mRecorderTimer = new Timer();
                    mRecorderTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mRecorderTime++;
                            if (mRecorderTime == 60) {
                                mHandler.sendEmptyMessage(0);
                            }
                        }
                    }, 0, 1000);
                }
                return true;
            }
        });
        // Only the release is handled here; the press that starts recording is detected by the
        // long-click listener.
        mRecorderButton.setOnTouchListener(mRecorderListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Keeps the soft keyboard hidden whenever a touch reaches the activity itself.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return super.onTouchEvent(event);
    }

    public void onListViewClick(View v) {
        hideInputSoft();
    }

    /**
     * Takes a fresh list from the message manager and moves maxMsgID to the last entry's msgid; a
     * null or empty list leaves maxMsgID unchanged.
     */
    private void loadMsgData() {
        mMsgEntitys = ManagerFactory.managerFactory().getMessageManager().getChatMsgList();
        if (mMsgEntitys != null && mMsgEntitys.size() > 0) {
            maxMsgID = mMsgEntitys.get(mMsgEntitys.size() - 1).getMsgid();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in initView, clears the focus flag set in onResume,
        // and stops the timer, recorder and player.
        unregisterReceiver(mMsgReceiver);
        ActivityFocusUtil.ChatActivityFocus = false;
        if (mRecorderTimer != null) {
            mRecorderTimer.cancel();
            mRecorderTimer = null;
        }
        if (mAudioRecorder != null) {
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
        if (mAudioPlayer != null) {
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
        super.onDestroy();
    }


    class MsgReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast with this action reloads the list and scrolls to the newest message.
            if (intent.getAction().equals("com.syrarel.leiapp.action.myclassrecvmsg")) {
                onRecvMSG();
            }
        }

    }


    /**
     * Each position's row is inflated once and stored in mCacheViewMap, and later calls for that
     * position return the stored view, so convertView is never reused. Any change that shifts
     * positions must clear the cache first.
     */
    class MsgViewAdapter extends BaseAdapter {
        private LayoutInflater mInflater;


        public MsgViewAdapter(Context context) {
            mInflater = LayoutInflater.from(context);

        }

        public int getCount() {
            return mMsgEntitys.size();
        }

        /**
         * Returns the position itself, not the entity.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }


        public View getView(final int _position, View convertView, ViewGroup parent) {
            int position = _position;
            // Keeps the lowest position seen since firstPosition was last set to -1.
            if (firstPosition == -1) {
                firstPosition = position;
            } else if (firstPosition > position) {
                firstPosition = position;
            }
            // A position past the end of the list is moved to 0.
            if (position > mMsgEntitys.size() - 1) {
                position = 0;
            }
            ChatMsgEntity preE;
            if (position == 0) {
                preE = null;
            } else {
                try {
                    preE = mMsgEntitys.get(position - 1);
                } catch (Exception e) {
                    // If the previous entry cannot be read, the first entry is used in its place.
                    preE = mMsgEntitys.get(0);
                }

            }

            final ChatMsgEntity entity = mMsgEntitys.get(position);
            ChatMsgEntity afterE;
            // For the last row, the row itself stands in as the following entry.
            if (position + 1 == mMsgEntitys.size()) {
                afterE = entity;
            } else {
                afterE = mMsgEntitys.get(position + 1);
            }
            // true marks a message from someone else, shown in the left layout; sendMsg sets false
            // for the user's own messages, which use the right layout.
            final boolean isComMsg = entity.getMsgType();
            View tempView = mCacheViewMap.get(position);
            if (tempView == null) {
                if (isComMsg) {
                    convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
                    // Sex 2 gets the neutral avatar. Otherwise students and teachers get different
                    // images for 1 and 0, and any other value keeps the layout's default avatar.
                    if (entity.getSex() == 2) {
                        convertView.findViewById(R.id.iv_userhead).setBackgroundResource(R.drawable.message_middle_sex);
                    } else {
                        if (entity.isStu()) {
                            if (entity.getSex() == 1) {
                                convertView.findViewById(R.id.iv_userhead).setBackgroundResource(R.drawable.message_boy);
                            } else if (entity.getSex() == 0) {
                                convertView.findViewById(R.id.iv_userhead).setBackgroundResource(R.drawable.message_girl);
                            }
                        } else {
                            if (entity.getSex() == 1) {
                                convertView.findViewById(R.id.iv_userhead).setBackgroundResource(R.drawable.navigation_teacher_man);
                            } else if (entity.getSex() == 0) {
                                convertView.findViewById(R.id.iv_userhead).setBackgroundResource(R.drawable.navigation_teacher_women);
                            }
                        }
                    }
                } else {
                    convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
                    // The user's own rows use the current user's sex: 2 is neutral, 0 is the girl
                    // image, and any other value is the boy image.
                    if (sex == 2) {
                        convertView.findViewById(R.id.iv_userhead).setBackgroundResource(R.drawable.message_middle_sex);
                    } else {
                        if (sex == 0) {
                            convertView.findViewById(R.id.iv_userhead).setBackgroundResource(R.drawable.message_girl);
                        } else {
                            convertView.findViewById(R.id.iv_userhead).setBackgroundResource(R.drawable.message_boy);
                        }
                    }
                }

                // Voice rows hide the text view, show the voice block with the length in seconds
                // followed by a quote mark, and show the unread dot when the manager reports the
                // clip as new.
                if (VOICE_MSG == entity.getType()) {
                    final ImageView mSoundImageView = (ImageView) convertView.findViewById(R.id.imageView1);
                    convertView.findViewById(R.id.tv_chatcontent).setVisibility(View.INVISIBLE);
                    convertView.findViewById(R.id.voice_layout).setVisibility(View.VISIBLE);
                    ((TextView) convertView.findViewById(R.id.voice_time_textview)).setText(entity.getVoicetime() + "\"");
                    final ImageView noReadImageView = (ImageView) convertView.findViewById(R.id.no_read_imageView2);
                    boolean isNotNew = ManagerFactory.managerFactory().getMessageManager().isNotNew(entity.getMsgid() + "");
                    if (!isNotNew) {
                        noReadImageView.setVisibility(View.VISIBLE);
                    }
                    // Tapping the voice block toggles playback. When playback is ready, the clip
                    // is marked as read, the dot is hidden and the icon becomes the animated
                    // drawable; on completion the animation stops and the still icon is restored.
                    convertView.findViewById(R.id.voice_layout).setOnClickListener(new playRecordAudioListener(entity.getVoiceurl(), new PlayCallBack() {
                        @Override
                        public void onPrepared() {
                            ManagerFactory.managerFactory().getMessageManager().setVoiceReaded(entity.getMsgid() + "");
                            noReadImageView.setVisibility(View.GONE);
                            // The row view and its animation are kept in activity fields, so only
                            // one row animates at a time and the completion callback can reset it.
                            mCurrentPlayImageView = mSoundImageView;
                            if (isComMsg) {
                                mCurrentPlayImageView.setBackgroundResource(R.anim.chat_sound_play_left);
                            } else {
                                mCurrentPlayImageView.setBackgroundResource(R.anim.chat_sound_play_right);
                            }
                            mSoundAnimation = (AnimationDrawable) mSoundImageView.getBackground();
                            mSoundAnimation.start();
                        }

                        @Override
                        public void onCompletion() {
                            if (mSoundAnimation != null) {
                                mSoundAnimation.stop();
                                mSoundAnimation = null;
                            }
                            if (mCurrentPlayImageView != null) {
                                if (isComMsg) {
                                    mCurrentPlayImageView.setBackgroundResource(R.drawable.group_message_blue);
                                } else {
                                    mCurrentPlayImageView.setBackgroundResource(R.drawable.group_message_gray);
                                }
                            }
                        }
                    }));

                }
                TextView tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
                TextView tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
                TextView tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
                // The first 19 characters of the date hold the year through the seconds, which is
                // exactly the length of the string getSendTime builds.
                String sendtime = DateUtil.chatFormDate(DateUtil.parseLong(entity.getDate().substring(0, 19)));
                // The first row always shows its time; other rows show it only when showDate
                // reports a gap of at least five minutes from the previous message.
                if (preE == null) {
                    tvSendTime.setText(sendtime);
                } else {
                    if (showDate(preE.getDate().substring(0, 19), entity.getDate().substring(0, 19), afterE.getDate().substring(0, 19))) {
                        tvSendTime.setText(sendtime);
                    } else {
                        tvSendTime.setVisibility(View.GONE);
                    }
                }
                if (isComMsg) {
                    tvUserName.setText(entity.getName());
                }
                tvContent.setText(entity.getText());
                // The view is cached under the position actually used, after any move to 0.
                mCacheViewMap.put(position, convertView);
                tempView = convertView;
            }
            return tempView;
        }


    }

    /**
     * Both times are reduced to whole minutes before they are compared, so 10:00:59 and 10:05:00
     * are four minutes and one second apart but count as 5 and return true, while 10:00:00 and
     * 10:04:59 count as 4 and return false.
     */
    private boolean showDate(String preString, String currentString, String afterString) {
        Date preDate = DateUtil.parseLong(preString);
        Date currentDate = DateUtil.parseLong(currentString);
        DateUtil.parseLong(afterString);
        long pre = preDate.getTime() / 1000 / 60;
        long current = currentDate.getTime() / 1000 / 60;
        if ((current - pre) >= 5) {
            return true;
        }
        return false;
    }

    class MyClickListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // A count of 0 means the press ended before the long click started a
                    // recording, so only a short-press toast is shown.
                    if (mRecorderTime > 0) {
                        mRecordingImageView.setVisibility(View.GONE);
                        // The timer is set to null here, so a second release for the same
                        // recording does nothing.
                        if (mRecorderTimer != null) {
                            mRecorderTimer.cancel();
                            mRecorderTimer = null;

                            boolean recorded = true;
                            try {
                                // stop throws a RuntimeException when no usable audio was
                                // captured; in that case nothing is sent and the counter is
                                // cleared.
                                mAudioRecorder.stop();
                            } catch (RuntimeException e) {
                                recorded = false;
                            }
                            mAudioRecorder.release();
                            mAudioRecorder = null;
                            mHandler = null;
                            if (recorded) {
                                // After a good stop mRecorderTime is not reset here. sendVoiceMsg still reads it as the
                                // clip length, and resultHandler clears it after a successful send.
                                mSendMsgHandler.sendEmptyMessage(VOICE_MSG);
                            } else {
                                mRecorderTime = 0;
                            }
                        }
                    } else {
                        Toast.makeText(ChatActivity.this, "按键时间太短！", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            return false;
        }
    }


    private void startAudioPlaying(String uri, final PlayCallBack callback) {
        if (mAudioPlayer == null) {
            mAudioPlayer = new MediaPlayer();
            mPlayingCallBack = callback;

            try {
                mAudioPlayer.reset();
                mAudioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                if (uri.indexOf("http://") != -1) {
                    mAudioPlayer.setDataSource(uri);
                } else {
                    FileInputStream fis = new FileInputStream(uri);
                    try {
                        mAudioPlayer.setDataSource(fis.getFD());
                    } finally {
                        fis.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                mAudioPlayer = null;
            }

            if (mAudioPlayer != null) {

                // Once prepared, the row's onPrepared runs first and then playback starts.
                mAudioPlayer.prepareAsync();
                mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        callback.onPrepared();
                        mAudioPlayer.start();
                    }
                });
                // On completion the row is reset and the player is released and cleared, so the
                // next tap creates a new one.
                mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        callback.onCompletion();
                        if (mAudioPlayer != null) {
                            if (mAudioPlayer.isPlaying()) {
                                mAudioPlayer.stop();
                            }
                            mAudioPlayer.release();
                            mAudioPlayer = null;
                        }
                    }
                });
            }
        }
    }

    /**
     * Hooks a voice row gives the player so it can start and stop its own animation and unread
     * marker.
     */
    interface PlayCallBack {
        public void onPrepared();

        public void onCompletion();
    }


    /**
     * Tapping while any clip plays only stops it and resets that clip's row, even if the tap was
     * on another row; the clip for the tapped row starts only when nothing is playing.
     */
    class playRecordAudioListener implements View.OnClickListener {

        private String playUrl;
        private PlayCallBack mCallBack;
        public playRecordAudioListener(String url, PlayCallBack callBack) {
            playUrl = url;
            mCallBack = callBack;
        }

        @Override
        public void onClick(View v) {
            if (mAudioPlayer != null) {
                mPlayingCallBack.onCompletion();
                if (mAudioPlayer.isPlaying()) {
                    mAudioPlayer.stop();
                }
                mAudioPlayer.release();
                mAudioPlayer = null;
            } else {
                startAudioPlaying(playUrl, mCallBack);
            }
        }
    }

    /**
     * Row views by list position. It is cleared on leaving the screen and before older messages
     * are added; resultHandler adds new entries at the end, which leaves earlier positions
     * unchanged.
     */
    private Map<Integer, View> mCacheViewMap = new HashMap<Integer, View>();

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send_msg) {
            mSendMsgHandler.sendEmptyMessage(TEXT_MSG);
        } else if (v.getId() == R.id.ImageView1) {
            mContentET.setText("");
            mEditLayout.setVisibility(View.GONE);
            mSayLayout.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.keyboard_img) {
            mEditLayout.setVisibility(View.VISIBLE);
            mSayLayout.setVisibility(View.GONE);
        } else if (v.getId() == R.id.msg_editText) {
            // A tap on the input field scrolls the list to the last message after 500 ms.
            new Handler() {
                @Override
                public void dispatchMessage(Message msg) {
                    mMsgListView.setSelection(mMsgEntitys.size() - 1);
                }
            }.sendEmptyMessageDelayed(0, 500);
        }
    }

    /**
     * Runs on the UI thread and starts a new worker thread for each send, because the network
     * calls must not run on the UI thread.
     */
    private Handler mSendMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TEXT_MSG:
                    new Thread() {
                        @Override
                        public void run() {
                            sendMsg();
                        }
                    }.start();

                    break;
                case VOICE_MSG:
                    new Thread() {
                        @Override
                        public void run() {
                            sendVoiceMsg();
                        }
                    }.start();

                    break;
            }
        }
    };

    /**
     * Runs on a worker thread and does nothing when the input is empty. The entity is marked as
     * not a student only for non-student accounts, otherwise it keeps ChatMsgEntity's default. The
     * body is key=value pairs joined with &, and msgtype is 0 for text.
     */
    private void sendMsg() {
        final ChatMsgEntity entity = new ChatMsgEntity();

        String contString = mContentET.getText().toString();
        if (!contString.equals("")) {

            hideInputSoft();
            if (!ManagerFactory.managerFactory().accountManager().isStu()) {
                entity.setStu(false);
            }
            entity.setSex(sex);
            entity.setText(contString);
            entity.setDate(getSendTime());
            entity.setMsgType(false);
            entity.setName("我");
            entity.setType(0);

            StringBuffer stringBuffer = new StringBuffer();
            AccountManager accountManager = ManagerFactory.managerFactory().accountManager();
            stringBuffer.append("userid=" + accountManager.getUserId());
            stringBuffer.append("&username=" + accountManager.getUserName());
            stringBuffer.append("&classid=" + accountManager.getmClassID());
            stringBuffer.append("&sendtime=" + entity.getDate());
            stringBuffer.append("&content=" + contString);
            stringBuffer.append("&msgtype=0");
            stringBuffer.append("&sex=" + sex);
            stringBuffer.append("&isstu=" + (entity.isStu() ? "1" : "0"));

            send(entity, stringBuffer.toString());
        }
    }

    /**
     * Posts the body to the backend's sendmsg endpoint, and only the exact reply success counts as
     * sent. A success logs an analytics event and passes the entity to resultHandler as code 1;
     * anything else, including null, becomes code 0.
     */
    private void send(final ChatMsgEntity entity, String body) {
        String result = URLConnectionUtil.doPost(WebURLConstans.BACKEND_SERVICE_HOST + "/message/sendmsg", body);
        if (result != null && result.equals("success")) {
            HashMap<String, String> eventData = new HashMap<String, String>();
            eventData.put("userId", ManagerFactory.managerFactory().accountManager().getUserId());
            eventData.put("userName", ManagerFactory.managerFactory().accountManager().getUserName());
            eventData.put("classId", ManagerFactory.managerFactory().accountManager().getmClassID());
            eventData.put("msgType", entity.getType() == 1 ? "语音消息" : "文本消息");
            MobclickAgent.onEvent(this, "SEND_CLASS_MESSAGE", eventData);

            entity.setNew(false);
            resultHandler.obtainMessage(1, entity).sendToTarget();
        } else {
            resultHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Code 0 shows a failure toast. Code 1 appends the sent entity, refreshes the list, clears the
     * input and selects the last row now and again one second later.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(ChatActivity.this, "消息发送失败！", Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    mMsgEntitys.add((ChatMsgEntity) msg.obj);
                    mMsgViewAdapter.notifyDataSetChanged();
                    mContentET.setText("");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mMsgListView.setSelection(mMsgEntitys.size() - 1);
                        }
                    }, 1000);
                    mMsgListView.setSelection(mMsgEntitys.size() - 1);
                    mRecorderTime = 0;
                    break;
            }
        }
    };


    /**
     * Runs on a worker thread. It uploads the recorded file and uses the returned value as
     * voice_url; null, error or null as text count as failure. The entity keeps the local path as
     * its voiceurl, so the user's own clip plays from the file, and mRecorderTime supplies the
     * length in seconds.
     */
    public void sendVoiceMsg() {
        File file = new File(mFile);
        String fileHead = UploadUtil.upload2Qiniu(file, 0);
        if (fileHead != null && !fileHead.equals("error") && !fileHead.equals("null")) {
            final ChatMsgEntity entity = new ChatMsgEntity();
            entity.setType(1);
            entity.setNew(false);
            entity.setText("");
            entity.setVoicetime(mRecorderTime);
            entity.setVoiceurl(mFile);
            if (!ManagerFactory.managerFactory().accountManager().isStu()) {
                entity.setStu(false);
            }

            entity.setSex(sex);
            entity.setDate(getSendTime());

            StringBuffer stringBuffer = new StringBuffer();
            AccountManager accountManager = ManagerFactory.managerFactory().accountManager();
            stringBuffer.append("userid=" + accountManager.getUserId());
            stringBuffer.append("&username=" + accountManager.getUserName());
            stringBuffer.append("&classid=" + accountManager.getmClassID());
            stringBuffer.append("&sendtime=" + entity.getDate());
            stringBuffer.append("&msgtype=1");
            stringBuffer.append("&voice_url=" + fileHead);
            stringBuffer.append("&voice_time=" + entity.getVoicetime());
            stringBuffer.append("&sex=" + sex);
            stringBuffer.append("&isstu=" + (entity.isStu() ? "1" : "0"));
            send(entity, stringBuffer.toString());
        } else {
            // Runs on a worker thread, so the toast is posted to the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ChatActivity.this, "发送失败！", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private String getSendTime() {
        Calendar calendar = Calendar.getInstance();
        String monthStr;
        String dayStr;
        String hourStr;
        String minuteStr;
        String secondStr;
        // Calendar.MONTH counts from 0, so one is added; each part below 10 gets a leading zero,
        // so month 3 becomes 03 while 12 stays 12, giving a 19-character yyyy-MM-dd HH:mm:ss
        // string.
        int temp = calendar.get(Calendar.MONTH) + 1;
        if (temp > 9) {
            monthStr = "" + temp;
        } else {
            monthStr = "0" + temp;
        }
        temp = calendar.get(Calendar.DATE);
        if (temp > 9) {
            dayStr = "" + temp;
        } else {
            dayStr = "0" + temp;
        }
        temp = calendar.get(Calendar.HOUR_OF_DAY);
        if (temp > 9) {
            hourStr = "" + temp;
        } else {
            hourStr = "0" + temp;
        }
        temp = calendar.get(Calendar.MINUTE);
        if (temp > 9) {
            minuteStr = "" + temp;
        } else {
            minuteStr = "0" + temp;
        }
        temp = calendar.get(Calendar.SECOND);
        if (temp > 9) {
            secondStr = "" + temp;
        } else {
            secondStr = "0" + temp;
        }
        String dateStr = calendar.get(Calendar.YEAR) + "-" + monthStr + "-" + dayStr + " " + hourStr + ":" + minuteStr + ":" + secondStr;
        return dateStr;
    }

    public void showUserInfo(View view) {

    }

    /**
     * Called from MsgReceiver: it replaces the list with the manager's current one, redraws and
     * jumps to the newest message.
     */
    private void onRecvMSG() {
        loadMsgData();
        mMsgViewAdapter.notifyDataSetChanged();
        mMsgListView.setSelection(mMsgEntitys.size() - 1);
    }


    private void hideInputSoft() {
        ViewUtil.hideKeyBoard(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes this class's notifications again and sets the focus flag, which onDestroy clears.
        JPushInterfaceUtil.closeNotificationForTag(messageTag);
        ActivityFocusUtil.ChatActivityFocus = true;
    }
}
