/*
 * Drives the screen for submitting a spoken homework answer: the learner records an MP3, picks an
 * audio file from storage, or keeps an earlier submission, then adds a description and submits.
 * The WorkDetail passed in as the "detail" extra is shared state: showSubmitButton and
 * showSubmitedFileLayout read its submission list, and a successful submit adds a new SubmitedWork
 * at its front and hands the same object back to WorkDetailActivity. mFile holds the current
 * audio, either a local path from createFilePath or the file picker, or a remote http URL from an
 * earlier submission, and recording, playback and submission all read it. Submission runs on a
 * worker thread that uploads local files or reuses the remote path, posts to the server through
 * submit2Server, and reports back through a Handler with codes 0, 1 or 2. mIsDeleted decides
 * whether the file row shows the stored submission or mFile, so it is set before
 * showSubmitedFileLayout whenever a new file is chosen.
 */
package com.syrarel.leiapp.hw.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.core.RecorderTimer;
import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.activity.ExDialog;
import com.syrarel.leiapp.hw.model.WorkDetail;
import com.syrarel.leiapp.manager.AccountManager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.ApplicationUtil;
import com.syrarel.leiapp.util.FileUtil;
import com.syrarel.leiapp.util.HtmlHelper;
import com.syrarel.leiapp.util.LogUtil;
import com.syrarel.leiapp.util.MediaUtil;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.util.URLConnectionUtil;
import com.syrarel.leiapp.util.UploadUtil;
import com.syrarel.leiapp.util.WebURLConstans;
import com.syrarel.leiapp.view.GenericHeaderView;
import com.syrarel.leiapp.view.factory.ViewFactory;
import com.syrarel.leiapp.view.gif.GifView;
import com.syrarel.mp3decode.MP3Recorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 *  口语作业提交界面
 */
public class SubmitWorkActivity extends BaseActivity {

    /**
     * Distance in dp that a swiped file row slides open; it is converted to pixels with
     * MetrisUtil.dip2Pixel when the finger lifts.
     */
    private static final int MARGIN_RIGHT = 50;

    /**
     * Request code for the ExDialog file picker; onActivityResult acts only on results carrying
     * it.
     */
    private static final int REQUEST_EX = 1;

    private GenericHeaderView mHeaderView;

    private RelativeLayout mFromPhoneLayout;

    private ScrollView mScrollView;

    /**
     * Homework passed in as the "detail" extra; read for its submissions and grading mode, and
     * updated after a successful submit before being passed back to WorkDetailActivity.
     */
    private WorkDetail mDetail;

    /**
     * Non-null only while recording; StartRecordingListener uses this to choose between starting
     * and stopping.
     */
    private MP3Recorder recorder;

    /**
     * Single player shared by the activity's play button and every file row; null when idle, and
     * startAudioPlaying builds a new one only when it is null.
     */
    private MediaPlayer mAudioPlayer;

    // 是否已开始录音
    boolean isStart = false;

    /**
     * Play state of the activity's own play button, mPlayImg, kept separate from each row's
     * cIsPlay.
     */
    boolean isPlay = false;

    // 显示进度条
    private RelativeLayout mMainProgressBarLayout;

    private ProgressBar mMainProgressBar;

    // 语音播放按钮
    private ImageView mPlayImg;

    /**
     * Animated recording indicator, created on demand in StartRecordingListener and nulled by
     * stopRecord.
     */
    private GifView gifView;

    // 录音文件提交按钮
    private LinearLayout mSaveUploadLayout;

    // 上传文件
    private LinearLayout mUploadRecordLayout;

    // 重新录音
    private LinearLayout mReRecordLayout;

    private ImageView mRecordViewImg;

    /**
     * Created when recording starts; stopRecord stops, cancels and nulls it.
     */
    private RecorderTimer mRecorderTimer;

    private TextView mCanPlay;

    // 开始录音
    private RelativeLayout mRecordButtonLayout;

    // 已提交的文件容器
    private LinearLayout mUploadedRoot;

    // 提交界面
    private RelativeLayout mSubmitedFileLayout;

    // 输入作业说明
    private EditText mWorkDescEditText;

    private RelativeLayout mStartRecordingLayout;

    private final boolean SHOW = true;

    private final boolean HIDE = false;

    // 是否删除了已提交的文件
    private boolean mIsDeleted = false;

    // 删除提示
    private RelativeLayout mRemindDeleteFileLayout;

    /**
     * Preference key recording that the swipe-to-delete hint was dismissed.
     */
    private final String REMIND_KEY = "SUBMIT_WORK_DEL_UPLOADED_FILE";

    // 当前文件名称
    private String fileName;

    // 当前文件路径
    private String mFile;

    // 范文 
    private TextView mRecordModel;

    // 录音提示
    private TextView mRecordStatus;

    // 透明层 （点击完成之后）
    private RelativeLayout mTouMingCeng;

    // 透明层 （录音选择过程）
    private RelativeLayout mTouMingCeng1;

    /**
     * Name of the SharedPreferences file that holds REMIND_KEY.
     */
    private String mClassName = getClass().getSimpleName();

    private RelativeLayout mNoAutoLayout;

    private RelativeLayout mNoSubmitedWorkLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.submit_work_layout);

        // The intent must carry this extra; later methods dereference mDetail without null checks.
        mDetail = (WorkDetail) getIntent().getSerializableExtra("detail");

        mUploadedRoot = ((LinearLayout) findViewById(R.id.uploaded_layout));

        mSaveUploadLayout = (LinearLayout) findViewById(R.id.save_upload_layout);
        //保存文件
        mSaveUploadLayout.setOnClickListener(new SaveRecordedAudioFileListener());

        mCanPlay = (TextView) findViewById(R.id.textView3);

        mUploadRecordLayout = (LinearLayout) findViewById(R.id.uploadrecord_layout);
        mReRecordLayout = (LinearLayout) findViewById(R.id.rerecord_layout);

        mRecordViewImg = (ImageView) findViewById(R.id.record_imgview);

        // Same steps as SaveRecordedAudioFileListener: mIsDeleted makes the file panel show the
        // recorded mFile, and the header's right button is relabelled as submit.
        mUploadRecordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsDeleted = true;
                showSubmitedFileLayout(true);
                mHeaderView.setRightButtonText("  提 交  ");
            }
        });

        // Re-record hides the save/upload choices and shows the record button again; the next tap
        // on it creates a fresh mFile path.
        mReRecordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSaveUploadLayout.setVisibility(View.GONE);
                mRecordButtonLayout.setVisibility(View.VISIBLE);
                // 开始录音
                mRecordStatus.setText("开始录音");
            }
        });

        mRecordStatus = (TextView) findViewById(R.id.textView_recordstatus);
        mRecordButtonLayout = (RelativeLayout) findViewById(R.id.keyboard_img);
        mRecordButtonLayout.setOnClickListener(new StartRecordingListener());

        mScrollView = ((ScrollView) findViewById(R.id.scrollView1));
        mNoAutoLayout = (RelativeLayout) findViewById(R.id.no_auto_layout);
        mRecordModel = (TextView) findViewById(R.id.textView_recordmodel);

        // 显示删除文件提示的layout
        mRemindDeleteFileLayout = (RelativeLayout) findViewById(R.id.del_record_remind);
        // Tapping the hint stores REMIND_KEY as true in preferences named after this class, so
        // later calls to showSubmitedFileLayout skip it.
        mRemindDeleteFileLayout.findViewById(R.id.del_record_remind).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences notificationPreferences = getSharedPreferences(
                                mClassName, MODE_PRIVATE);
                        notificationPreferences.edit().putBoolean(REMIND_KEY, true).commit();
                        mRemindDeleteFileLayout.setVisibility(View.GONE);

                    }

                });

        mTouMingCeng = (RelativeLayout) findViewById(R.id.toumingceng);
        mTouMingCeng1 = (RelativeLayout) findViewById(R.id.toumingceng1);

        mStartRecordingLayout = ((RelativeLayout) findViewById(R.id.startRecordLayout));
        // Opens the recording panel; whether the spoken model text or mNoAutoLayout appears
        // depends on the homework's auto-grade flag.
        mStartRecordingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartRecordLayout(true);
            }
        });

        // 进度条
        mMainProgressBarLayout = (RelativeLayout) findViewById(R.id.main_progress_bar_layout);
        mMainProgressBar = (ProgressBar) findViewById(R.id.main_progress_bar);

        // 本地文件  -->   从手机中选择
        mFromPhoneLayout = (RelativeLayout) findViewById(R.id.fromPhoneLayout);
        mFromPhoneLayout.setOnClickListener(new FromPhoneListener());

        mHeaderView = (GenericHeaderView) findViewById(R.id.genericHeaderView1);
        mHeaderView.setTitle("提交口语作业");
        mHeaderView.setRightButtonListener(new SubmitWorkListener());

        // 返回
        mHeaderView.showBackButton(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The header back button repeats the back-key path by releasing recorder and
                // player before leaving, but unlike onKeyDown it does not check whether a submit
                // is in progress.
                stopRecord();
                stopPlay();
                startActivity(new Intent(getBaseContext(), WorkDetailActivity.class).putExtra(
                        "detail", mDetail).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                finish();
            }
        });

        mSubmitedFileLayout = ((RelativeLayout) findViewById(R.id.submited_file_layout));
        mWorkDescEditText = (EditText) findViewById(R.id.work_desc_edittext);

        // 录音文件
        File file = new File(ApplicationUtil.getSpaceDirectory(this) + "/work_recorder");
        // Recordings live in <space dir>/work_recorder/<userId>/; mkdir creates a single level, so
        // the parent folder is made first and the user folder second.
        if (!file.exists()) {
            file.mkdir();
        }
        File userDir = new File(ApplicationUtil.getSpaceDirectory(this) + "/work_recorder/"
                + ManagerFactory.managerFactory().accountManager().getUserId());
        if (!userDir.exists()) {
            userDir.mkdir();
        }

        mNoSubmitedWorkLayout = ((RelativeLayout) findViewById(R.id.no_submited_work_layout));
        // Chooses the initial panel from the stored submissions; it runs last because it uses
        // views bound above.
        showSubmitButton();

    }

    /**
     * Builds <space dir>/work_recorder/<userId>/<yyyyMMddHHmmss>_<userId>.mp3 inside the folder
     * onCreate made; for user id 42 the name ends in _42.mp3. Names differ only to the second, so
     * two recordings started within the same second get the same path.
     */
    private String createFilePath() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String name = sdf.format(new Date()) + "_"
                + ManagerFactory.managerFactory().accountManager().getUserId();
        String res = ApplicationUtil.getSpaceDirectory(this) + "/work_recorder/"
                + ManagerFactory.managerFactory().accountManager().getUserId() + "/" + name
                + ".mp3";
        return res;
    }

    private void showSubmitButton() {

        // The stored submission is offered for resubmission only when the entry at index 0 has
        // status 4 and is not marked deleted; otherwise the empty-state panel appears.
        if (mDetail.getSubmitWorks() != null && mDetail.getSubmitWorks().size() > 0
                && mDetail.getSubmitWorks().get(0).getStatus() == 4
                && !mDetail.getSubmitWorks().get(0).isDel()) {

            mHeaderView.setRightButtonText("   提 交   ");
            showSubmitedFileLayout(true);
        } else {
            mNoSubmitedWorkLayout.setVisibility(View.VISIBLE);
        }

    }

    // 开始录音layout
    private void showStartRecordLayout(boolean show) {
        // show=true hides the empty panel, turns off touch focus on the description and shows the
        // overlay and record button; auto-graded work shows its spoken model text parsed from
        // HTML, other work shows mNoAutoLayout. show=false only restores touch focus.
        if (show) {
            mNoSubmitedWorkLayout.setVisibility(View.GONE);
            mWorkDescEditText.setFocusableInTouchMode(false);
            mTouMingCeng.setVisibility(View.VISIBLE);
            mRecordButtonLayout.setVisibility(View.VISIBLE);
            mRecordStatus.setText("开始录音");
            mScrollView.setVisibility(View.VISIBLE);
            if (mDetail.getNewWork().isAutoGrade()) {
                mRecordModel.setVisibility(View.VISIBLE);
                mRecordModel.setText(HtmlHelper.fromHtml(mDetail.getNewWork().getSpokenModel()));
                mNoAutoLayout.setVisibility(View.GONE);
            } else {
                mRecordModel.setVisibility(View.GONE);
                mNoAutoLayout.setVisibility(View.VISIBLE);
            }
            showPlayLayout(false);
        } else {
            mWorkDescEditText.setFocusableInTouchMode(true);
        }

    }

    // 显示待提交的文件
    private void showSubmitedFileLayout(boolean show) {
        // Each call inserts a new UploadedWorkItem at index 0 of mUploadedRoot; this method
        // removes no earlier row, so repeated calls stack rows.
        if (show) {
            mNoSubmitedWorkLayout.setVisibility(View.GONE);
            showPlayLayout(false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = 10;
            UploadedWorkItem uploadItem = new UploadedWorkItem(this);
            // While the stored submission is in use, the row shows the name of the entry at index
            // 0 and mFile takes its file URL, or its remote path when the URL is null or empty, so
            // submitting reuses the server copy.
            if (mDetail.getSubmitWorks() != null && mDetail.getSubmitWorks().size() > 0
                    && !mIsDeleted) {
                WorkDetail.SubmitedWork work = mDetail.getSubmitWorks().get(
                        mDetail.getSubmitWorks().size() - 1);
                WorkDetail.SubmitedWork sw = mDetail.getSubmitWorks().get(0);
                fileName = sw.getFileName();
                mFile = sw.getFileUrl();
                if (mFile == null || mFile.equals("")) {
                    mFile = sw.getRemoteFilePath();
                }
            } else {
                // Otherwise the row names the file already in mFile, so mFile must hold a path
                // here: new File(null) throws NullPointerException.
                File file = new File(mFile);
                fileName = file.getName();
            }
            uploadItem.setFileName(fileName);
            mUploadedRoot.addView(uploadItem, 0, params);

            // 首先选择提示文件是否应该显示
            boolean remind = getSharedPreferences(mClassName, MODE_PRIVATE).getBoolean(REMIND_KEY,
                    false);
            // The hint keeps appearing until REMIND_KEY is stored, either by tapping the hint or
            // by confirming a delete while it is visible.
            if (!remind) {
                TextView remindText = (TextView) mRemindDeleteFileLayout
                        .findViewById(R.id.textView8);
                remindText.setText(String.format("提示：向左滑动可删除已上传的口语作业文件 %s", fileName));
                mRemindDeleteFileLayout.setVisibility(View.VISIBLE);
            }
            // Both overlays go away and the description gets focus; the start-record and pick-file
            // entries inside the file panel are hidden, leaving only the chosen file to submit.
            mTouMingCeng.setVisibility(View.GONE);
            mTouMingCeng1.setVisibility(View.GONE);
            mSubmitedFileLayout.setVisibility(View.VISIBLE);
            mWorkDescEditText.setVisibility(View.VISIBLE);
            mWorkDescEditText.setFocusable(true);
            mWorkDescEditText.requestFocus();
            mWorkDescEditText.setFocusableInTouchMode(true);

            // 隐藏开始录音
            mSubmitedFileLayout.findViewById(R.id.startRecordLayout).setVisibility(View.GONE);
            mSubmitedFileLayout.findViewById(R.id.fromPhoneLayout).setVisibility(View.GONE);
        } else {
            // show=false hides the file panel and restores the overlay; other panels keep their
            // state.
            mSubmitedFileLayout.setVisibility(View.GONE);
            mTouMingCeng.setVisibility(View.VISIBLE);
        }

    }

    @SuppressLint("NewApi")
    private void showPlayLayout(boolean show) {
        // show=true swaps the record button for the save/upload panel; show=false only hides that
        // panel.
        if (show) {

            mSaveUploadLayout.setVisibility(View.VISIBLE);
            mRecordButtonLayout.setVisibility(View.GONE);
        } else {
            mSaveUploadLayout.setVisibility(View.GONE);
        }
    }

    // 播放文件
    private void startAudioPlaying(String file, View... vs) {
        // Nothing happens while a player already exists, so a second call neither restarts nor
        // switches files; stopPlay or the completion listener must null mAudioPlayer first.
        if (mAudioPlayer == null) {
            mAudioPlayer = new MediaPlayer();
            FileInputStream fis = null;
            try {
                if (file.indexOf("http://") != -1) {
                    mAudioPlayer.setDataSource(file);
                } else {
                    fis = new FileInputStream(file);
                    mAudioPlayer.setDataSource(fis.getFD());
                    // MediaPlayer lets the caller close the descriptor once setDataSource returns,
                    // so the stream is closed at once and fis is nulled so the catch block does
                    // not close it again.
                    fis.close();
                    fis = null;

                }
            } catch (Exception e) {
                // vs[1] is cast to UploadedWorkItem because row callers pass (playImg, self);
                // PlayRecordAudioListener passes no views and skips this. The player is nulled so
                // a later call can try again.
                if (vs != null && vs.length > 0) ((UploadedWorkItem) vs[1]).onCompletion();
                if (isPlay) {
                    mPlayImg.setBackgroundResource(R.drawable.broadcast);
                    isPlay = false;
                }
                e.printStackTrace();
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
                mAudioPlayer = null;
            }

            // Reached only when setDataSource succeeded; preparation is asynchronous and playback
            // begins in onPrepared.
            if (mAudioPlayer != null) {
                mAudioPlayer.prepareAsync();
                mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mAudioPlayer.start();
                    }
                });

                // Completion releases and nulls the player so the next call builds a new one, and
                // resets both the row icon through vs[1] and the activity's play icon.
                mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (mAudioPlayer != null) {
                            if (mAudioPlayer.isPlaying()) mAudioPlayer.stop();
                            if (vs != null && vs.length > 0) ((UploadedWorkItem) vs[1])
                                    .onCompletion();
                            mAudioPlayer.release();
                            mAudioPlayer = null;
                        }

                        if (isPlay) {
                            mPlayImg.setBackgroundResource(R.drawable.broadcast);
                            isPlay = false;
                        }
                    }
                });

            }
        }
    }

    // 停止播放
    public void stopPlay() {

        // Releases any player and shows the play icon on mPlayImg; isPlay is cleared even when no
        // player exists.
        if (mAudioPlayer != null) {
            if (mAudioPlayer.isPlaying()) mAudioPlayer.stop();
            if (mPlayImg != null) {
                mPlayImg.setBackgroundResource(R.drawable.course_learn_lei_audio_control_play);
            }
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
        isPlay = false;

    }

    /**
     * 停止录音 
     */
    public void stopRecord() {
        // Back handling calls this unconditionally, so the guard makes it do nothing when no
        // recording is running.
        if (this.isStart && recorder != null) {
            if (this.mRecorderTimer != null) {
                mRecorderTimer.setRun(false);
                mRecorderTimer.cancel();
                mRecorderTimer = null;
            }

            // Nulling gifView makes the next StartRecordingListener tap build and insert a fresh
            // GIF view.
            gifView = null;
            if (gifView != null) gifView.clearAnimation();
            // The GIF view was inserted at index 0 of the record row's first child; that child is
            // removed only when the row holds more than two children.
            LinearLayout recordLayout = (LinearLayout) mRecordButtonLayout.getChildAt(0);
            if (recordLayout.getChildCount() > 2) {
                recordLayout.removeViewAt(0);
            }

            mRecordViewImg.setVisibility(View.VISIBLE);

            // Nulling the recorder is what makes the next tap on the record button start a new
            // recording instead of stopping.
            recorder.stop();
            recorder = null;

            // The save/upload panel replaces the record button so the learner can keep, submit or
            // redo the take.
            showPlayLayout(true);
        }
    }

    /**
     * 验证录音文件
     * 
     *@param file
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void validRecordFile(File file) {
        // FileUtil.validRecordFile judges the recorded file; when it fails, the dialog points at
        // the recording permission and its OK button opens settings through LEIApplication.
        if (!FileUtil.validRecordFile(file)) {
            AlertDialog.Builder dialog = ViewFactory.createDialogBuilder(this, 3,
                    "友情提醒", "您的录音权限可能未被允许，请检查设置录音权限！", -1);
            dialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LEIApplication.getInstance().openSetting();
                }
            });
            dialog.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialog.create().show();
        }
    }

    /**
     * Handles the header's right button. The Handler is created in onClick on the UI thread, so
     * its messages run there: 0 means submitted, 1 means the server did not accept, 2 means the
     * upload returned "error".
     */
    class SubmitWorkListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // While this overlay is visible, onKeyDown refuses the back key until the handler
            // hides it.
            showProgressView(true);
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    hideProgressView(true);
                    // Code 0 logs operation type 38 with the title and id, then reopens
                    // WorkDetailActivity with mDetail, which the worker has already updated.
                    if (msg.what == 0) {
                        Map<String, Object> data = new HashMap<String, Object>();
                        String title = mDetail.getTitle();
                        data.put("operationType", 38);
                        data.put("operationContent", "提交作业");
                        data.put("title", title);
                        data.put("operationDate", Calendar.getInstance().getTime());
                        data.put("id", mDetail.getId());
                        LogUtil.writeLog(data);
                        startActivity(new Intent(getBaseContext(), WorkDetailActivity.class)
                                .putExtra("detail", mDetail).addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK));
                        finish();

                    } else if (msg.what == 1 || msg.what == 2) {
                        Toast.makeText(SubmitWorkActivity.this, "提交失败，请重试", Toast.LENGTH_LONG)
                                .show();
                    }
                }

            };
            // Upload, server post and duration lookup run off the UI thread; results come back
            // only through handler messages.
            new Thread() {
                @Override
                public void run() {
                    Intent data = new Intent();

                    // mFile must be non-null here; for a remote URL the File is used only for its
                    // name.
                    File uploadFile = new File(mFile);
                    String desc = mWorkDescEditText.getText().toString();

                    // 如果文件已经存储到了服务器，则不再次上传  mFile -> "http://xxxxx"
                    String result;
                    // A path starting with http: is an earlier submission already stored, so it is
                    // not uploaded again and the server path is whatever follows the last ".com/";
                    // a URL ending in .com/hw/a.mp3 gives hw/a.mp3. Without ".com/", lastIndexOf
                    // returns -1 and the substring starts at index 4.
                    if (mFile.startsWith("http:")) {
                        result = mFile.substring(mFile.lastIndexOf(".com/") + ".com/".length(),
                                mFile.length());
                    } else {
                        // Local files are uploaded; the code treats the string "error" as failure
                        // and any other value as the stored path.
                        result = new UploadUtil().upload2Qiniu(uploadFile, 2, null);
                    }

                    if (result.equals("error")) {
                        handler.sendEmptyMessage(2);
                    } else {
                        // mDetail changes only after the server accepts, so a failed submit leaves
                        // the detail as it was.
                        boolean isOK = submit2Server(result, desc);
                        if (!isOK) {
                            handler.sendEmptyMessage(1);
                        } else {
                            // result --> 统一规定成保存在服务器上的文件路径
                            data.putExtra("result", "ok");
                            // Marks the homework as submitted in the shared detail (status 1).
                            mDetail.setWorkStatus(1);

                            // 将提交的文件添加到列表首位
                            Date submitDate = new Date(System.currentTimeMillis());

                            // 获取录音时间
                            String recordTime = null;
                            // Duration is read from the URL for remote files or from a stream on
                            // the local file; a missing local file leaves recordTime null and the
                            // entry is still added.
                            try {
                                if (mFile.startsWith("http:")) {
                                    recordTime = MediaUtil.getRemoteAudioDuration(mFile);
                                } else {
                                    recordTime = MediaUtil
                                            .getAudioDuration(new FileInputStream(uploadFile));
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }

                            // The entry carries the submit time, file name, server path, the mFile
                            // source and the duration; it goes to index 0 because showSubmitButton
                            // and the row delete handler treat index 0 as the latest submission.
                            WorkDetail.SubmitedWork submitedWork = mDetail.new SubmitedWork(
                                    submitDate, uploadFile.getName(), result, mFile, recordTime,
                                    1);
                            submitedWork.setDesc(desc);
                            mDetail.getSubmitWorks().add(0, submitedWork);
                            mDetail.setReadedWork(null);
                            handler.sendEmptyMessage(0);
                        }
                    }

                }
            }.start();
        }
    }

    // 开始录音监听器
    class StartRecordingListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            // The record button toggles: a live recorder is stopped, otherwise a new recording
            // starts.
            if (recorder != null) {
                stopRecord();
            } else {
                // 开始录音
                mRecordViewImg.setVisibility(View.GONE);

                // The GIF view is built only when gifView is null; since stopRecord nulls it, each
                // recording gets a new view at index 0 of the record row.
                if (gifView == null) {

                    // The GIF is a square sized to the current width of mRecordViewImg and takes
                    // weight 1 in its row.
                    int width = mRecordViewImg.getWidth();
                    gifView = ViewFactory.createGifView(SubmitWorkActivity.this);
                    ((LinearLayout) mRecordButtonLayout.getChildAt(0)).addView(gifView, 0);

                    LinearLayout.LayoutParams gifViewLayoutParams = new LinearLayout.LayoutParams(
                            width, width);
                    gifViewLayoutParams.gravity = 0x15;
                    gifViewLayoutParams.weight = 1.0F;

                    gifView.setBackgroundColor(getResources().getColor(R.color.black));
                    gifView.setLayoutParams(gifViewLayoutParams);
                    gifView.setShowDimension(width, width);
                    gifView.setGifImage(R.drawable.record_recording);

                }

                mRecordStatus.setText("停止录音");

                // Each recording gets a new timestamped path, replacing mFile, so a file chosen or
                // recorded earlier is no longer referenced.
                mFile = createFilePath();

                recorder = new MP3Recorder(mFile, 44100);

                try {
                    // The recorder reports through this Handler; message 2 runs validRecordFile on
                    // the file being written.
                    recorder.setHandle(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case 2:
                                    validRecordFile(new File(mFile));
                                    break;
                            }
                        }
                    });

                    recorder.start();
                    // 开启录音计时器
                    mRecorderTimer = new RecorderTimer(SubmitWorkActivity.this, "stopRecord", null,
                            null);

                    // The timer created above receives this activity and the name "stopRecord",
                    // the public method that ends recording; stopRecord cancels it in turn.
                    mRecorderTimer.start();

                    // 开启录音， 设置可停止录音为true
                    isStart = true;
                } catch (Exception e) {
                    // If setting up or starting fails, recorder is nulled so the next tap tries
                    // again, and the installed app details screen is opened.
                    e.printStackTrace();
                    recorder = null;
                    LEIApplication.getInstance().showInstalledAppDetails(SubmitWorkActivity.this);
                }
            }

        }
    }

    // 停止录音监听器
    class StopRecordingListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Only a running recording is stopped, the same guard stopRecord applies itself.
            if (isStart && recorder != null) {
                stopRecord();
            }
        }

    }

    // 播放当前录制的音频文件监听器
    class PlayRecordAudioListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Starting passes no views, so startAudioPlaying skips the row callback and resets
            // mPlayImg on completion or error.
            if (!isPlay) {
                mPlayImg.setBackgroundResource(R.drawable.course_learn_video_pause_normal);
                isPlay = true;
                startAudioPlaying(mFile);
                mCanPlay.setText("点击停止");
            } else {
                // Stopping releases the player here rather than through stopPlay, so mPlayImg gets
                // the broadcast icon instead of stopPlay's play icon.
                mCanPlay.setText("点击可播放");
                mPlayImg.setBackgroundResource(R.drawable.broadcast);
                if (mAudioPlayer != null) {
                    if (mAudioPlayer.isPlaying()) mAudioPlayer.stop();
                    mAudioPlayer.release();
                    mAudioPlayer = null;
                }
                isPlay = false;

            }
        }
    }

    // 保存录音文件
    private class SaveRecordedAudioFileListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Setting mIsDeleted first makes showSubmitedFileLayout show the freshly recorded
            // mFile instead of the stored submission.
            mIsDeleted = true;
            showSubmitedFileLayout(true);
            mHeaderView.setRightButtonText("  提 交  ");
        }
    }

    private class FromPhoneListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SubmitWorkActivity.this, ExDialog.class);
            intent.putExtra("explorer_title", "文件管理器");
            intent.setDataAndType(Uri.fromFile(new File("/sdcard")), "*/*");
            startActivityForResult(intent, REQUEST_EX);
        }
    }

    /**
     * One file row: a left swipe slides it open to reveal a delete button, and the play icon plays
     * mFile through the activity's shared player. cIsPlay is this row's own play flag.
     */
    private class UploadedWorkItem extends RelativeLayout {

        private boolean cIsPlay;

        /**
         * startAudioPlaying calls this on error or completion to reset the row icon and flag.
         */
        public void onCompletion() {
            if (playImg != null) {
                playImg.setBackgroundResource(R.drawable.course_learn_lei_audio_control_play);
            }
            cIsPlay = false;

        }

        private ImageView playImg;

        private RelativeLayout self;

        public UploadedWorkItem(Context context) {
            super(context);
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.upload_work_item, this);

            self = this;
            self.setFocusable(true);

            // 向左滑动显示删除按钮
            self.findViewById(R.id.RelativeLayout2).setOnTouchListener(new View.OnTouchListener() {
                private boolean move;

                private float startX;

                private float endX;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // The drag changes both margins of RelativeLayout2 in opposite directions, so
                    // it slides without resizing. Example: down at x=300 and a move to x=280 add
                    // 20 to rightMargin and subtract 20 from leftMargin.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) self
                            .findViewById(R.id.RelativeLayout2).getLayoutParams();

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        startX = event.getX();
                    }

                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        endX = event.getX();
                        params.rightMargin += (int) (startX - endX);
                        params.leftMargin += -(int) (startX - endX);
                        self.findViewById(R.id.RelativeLayout2).setLayoutParams(params);
                        move = true;
                    }

                    // On release after a drag, ending right of the start point closes the row with
                    // both margins 0; anything else snaps it open by MARGIN_RIGHT dp in pixels.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (move) {
                            if (endX > startX) {
                                params.rightMargin = 0;
                                params.leftMargin = 0;
                            } else {
                                params.rightMargin = MetrisUtil.dip2Pixel(SubmitWorkActivity.this,
                                        MARGIN_RIGHT);
                                params.leftMargin = -MetrisUtil.dip2Pixel(SubmitWorkActivity.this,
                                        MARGIN_RIGHT);
                            }

                            self.findViewById(R.id.RelativeLayout2).setLayoutParams(params);
                            move = false;
                        }
                    }

                    // Returning true consumes every touch on RelativeLayout2, which keeps the MOVE
                    // and UP events of the gesture coming here.
                    return true;
                }
            });

            // A confirmed delete removes this row, sets mIsDeleted so a later
            // showSubmitedFileLayout uses mFile, marks the entry at index 0 as deleted when the
            // list is not empty, clears the header button text, hides the description and shows
            // the empty panel.
            self.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SubmitWorkActivity.this);
                    builder.setMessage("您确定要删除吗？");
                    builder.setPositiveButton(R.string.dialog_delete,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 删除过一次后不再显示删除提示
                                    if (mRemindDeleteFileLayout.getVisibility() == View.VISIBLE) {
                                        // A delete made while the hint is visible also stores
                                        // REMIND_KEY, so the hint stays hidden afterwards.
                                        SharedPreferences notificationPreferences = getSharedPreferences(
                                                mClassName, MODE_PRIVATE);
                                        notificationPreferences.edit().putBoolean(REMIND_KEY, true)
                                                .commit();
                                        mRemindDeleteFileLayout.setVisibility(View.GONE);
                                    }

                                    mIsDeleted = true;
                                    mUploadedRoot.removeView((View) self);

                                    // 将当前列表第一个item的状态设定为已删除
                                    if (mDetail.getSubmitWorks().size() > 0)
                                        mDetail.getSubmitWorks().get(0).setDel(true);
                                    mHeaderView.setRightButtonText(null);

                                    // 隐藏编辑框
                                    mWorkDescEditText.setVisibility(View.GONE);
                                    mNoSubmitedWorkLayout.setVisibility(View.VISIBLE);
                                }
                            });
                    builder.setNegativeButton(R.string.dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            });

            playImg = (ImageView) self.findViewById(R.id.imageView3);
            playImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Play passes the icon and this row so completion can reset them; stop acts
                    // only when a player exists and releases it through stopPlay.
                    if (!cIsPlay) {
                        playImg.setBackgroundResource(R.drawable.course_learn_lei_audio_control_pause);
                        cIsPlay = true;
                        startAudioPlaying(mFile, playImg, self);
                    } else {
                        if (mAudioPlayer != null) {
                            cIsPlay = false;
                            playImg.setBackgroundResource(R.drawable.course_learn_lei_audio_control_play);
                            stopPlay();
                        }
                    }
                }
            });
        }

        public void setFileName(String filename) {
            ((TextView) self.findViewById(R.id.uploadfilename)).setText(filename);
        }

    }

    /**
     * 提交到服务器
     * 
     * @param filePath 服务器上的文件路径
     * @param content 作业说明
     * @return 服务器是否返回 "true"
     */
    private boolean submit2Server(String filePath, String content) {
        // The body carries user id, the static HomeWorkActivity.classID, homework id, description
        // and server file path as form fields.
        AccountManager am = ManagerFactory.managerFactory().accountManager();
        String requestBody = "userID=" + am.getUserId() + "&classID=" + HomeWorkActivity.classID
                + "&homeworkID=" + mDetail.getId() + "&content=" + content + "&filePath="
                + filePath;
        String result = URLConnectionUtil.doPost(WebURLConstans.HomeWorkConstsKey.HOMEWORK_SUBMIT,
                requestBody);
        // Success means the response is exactly "true"; null or any other text counts as failure.
        return (result != null && result.equals("true")) ? true : false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Result of the ExDialog picker started by FromPhoneListener; the chosen path arrives in
        // the "path" extra.
        if (resultCode == RESULT_OK && requestCode == REQUEST_EX) {
            String file = intent.getStringExtra("path");
            // Only files accepted by FileUtil.isAudioFile are used; mIsDeleted makes the file
            // panel show this path instead of the stored submission.
            if (FileUtil.isAudioFile(file)) {

                mFile = file;

                mIsDeleted = true;
                showSubmitedFileLayout(true);
                mHeaderView.setRightButtonText("  提 交  ");
            } else {
                Toast.makeText(this, "请您选择有效的音频文件！！", Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // An open selection overlay is closed first; this does not consume the key, so the
            // steps below still run.
            if (this.mTouMingCeng1.getVisibility() == View.VISIBLE) {
                mTouMingCeng.setVisibility(View.GONE);
                mTouMingCeng1.setVisibility(View.GONE);
                mWorkDescEditText.setFocusableInTouchMode(true);
            }

            // A visible progress overlay means a submit is running, so back is refused with a
            // toast and false is returned.
            if (mMainProgressBarLayout.getVisibility() == View.VISIBLE) {
                Toast.makeText(this, "作业正在提交，请耐心等待...", Toast.LENGTH_LONG).show();
                return false;
            }
            // Recorder and player are released before WorkDetailActivity is reopened with the
            // current detail.
            stopRecord();
            stopPlay();
            startActivity(new Intent(getBaseContext(), WorkDetailActivity.class).putExtra("detail",
                    mDetail).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        }
        // After finish the key is still passed to the superclass handler.
        return super.onKeyDown(keyCode, event);
    }

    // 显示进度条
    private void showProgressView(boolean animated) {

        // The animated show runs only from INVISIBLE, and its listener makes bar and layout
        // visible when the fade starts; a layout that is GONE is shown by neither branch.
        if (animated) {
            mMainProgressBarLayout.clearAnimation();
            if (mMainProgressBarLayout.getVisibility() == View.INVISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
                animation.setAnimationListener(new ProgressViewAnimationListener(true));
                mMainProgressBarLayout.startAnimation(animation);
            }
        } else {
            if (mMainProgressBarLayout.getVisibility() == View.INVISIBLE) {
                mMainProgressBarLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    // 隐藏进度条
    private void hideProgressView(boolean animated) {

        // The animated hide runs only from VISIBLE; the listener sets bar and layout INVISIBLE
        // when the fade ends, so onKeyDown keeps blocking back until then.
        if (animated) {
            mMainProgressBarLayout.clearAnimation();
            if (mMainProgressBarLayout.getVisibility() == View.VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
                animation.setAnimationListener(new ProgressViewAnimationListener(false));
                mMainProgressBarLayout.startAnimation(animation);
            }
        } else {
            if (mMainProgressBarLayout.getVisibility() == View.VISIBLE) {
                mMainProgressBarLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * mIsShow picks the timing: showing sets visibility at animation start so the fade-in is seen,
     * hiding sets it at animation end so the fade-out plays first.
     */
    private class ProgressViewAnimationListener implements Animation.AnimationListener {

        boolean mIsShow;

        ProgressViewAnimationListener(boolean show) {
            mIsShow = show;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (!mIsShow) {
                mMainProgressBar.setVisibility(View.INVISIBLE);
                mMainProgressBarLayout.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            if (mIsShow) {
                mMainProgressBar.setVisibility(View.VISIBLE);
                mMainProgressBarLayout.setVisibility(View.VISIBLE);
            }
        }
    }

}
