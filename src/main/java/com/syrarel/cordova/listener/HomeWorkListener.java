/*
 * Connects a Cordova web page to native audio work: recording an MP3 spoken file, picking one from
 * the phone, playing it, uploading it and deleting it. execute routes each action string to a
 * helper. Results go back to the page as javascript: URLs posted to the webView, with string
 * values passed through escapeJs first. mSpokenFile and mFromRecord are shared state: the current
 * file path and whether the recorder made it or the picker chose it, which decides whether delete
 * and a new recording may remove it. Recording, playback and upload each run on their own
 * recorder, player or thread, and the recorder reports back through a Handler.
 */
package com.syrarel.cordova.listener;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.syrarel.core.RecorderTimer;
import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.ExDialog;
import com.syrarel.leiapp.service.AppService;
import com.syrarel.leiapp.util.DateUtil;
import com.syrarel.leiapp.util.FileUtil;
import com.syrarel.leiapp.util.LogUtil;
import com.syrarel.leiapp.util.RecordAudioPermissionDetect;
import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.leiapp.util.ToastUtil;
import com.syrarel.leiapp.util.UploadUtil;
import com.syrarel.mp3decode.MP3Recorder;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below hold state across calls, so a recording, a playback and an upload can each be
 * in progress at the same time.
 */
public class HomeWorkListener extends BaseCordovaListener {
    private RecorderTimer mRecorderTimer;
    private Thread mMediaThread;
    private Thread mUploadThread;
    /**
     * The only player in use. While it is non-null, playAudioFile ignores new requests, so it must
     * be cleared by stop, completion, an I/O failure or onDestroy.
     */
    private MediaPlayer mPlayer;

    /**
     * True when startRecord made mSpokenFile, false after a file is picked in onActivityResult. It
     * starts false.
     */
    private boolean mFromRecord;
    /**
     * Absolute path of the current spoken file. It is null before any recording or after a
     * rejected pick.
     */
    private String mSpokenFile;

    /**
     * Uploader for the running upload. cancelUpload sets it to null, and the upload thread checks
     * it once upload2Qiniu returns.
     */
    private UploadUtil uploadUtil;
    /**
     * Recording length in milliseconds, computed by the stop action from mStartRecordTime. The
     * start time is set only once record permission is granted.
     */
    private long mRecordTime;
    private long mStartRecordTime = 0;

    /**
     * Action names the page sends to execute. Each one maps to one branch there.
     */
    private final String ACTION_SELECT_FILE = "selecteSpokenFile";
    private final String ACTION_DEL_FILE = "deleteFile";
    private final String ACTION_UPLOAD_SPOKEN_FILE = "uploadSpokenFile";
    private final String ACTION_CANCEL_UPLOAD_SPOKEN_FILE = "cancelUploadSpokenFile";
    private final String ACTION_START_RECORD = "startRecord";
    private final String ACTION_STOP_RECORD = "stopRecord";
    private final String ACTION_PLAY_RECORD = "playRecord";
    private final String ACTION_STOP_PLAY_RECORD = "stopPlayRecord";

    /**
     * Codes passed as the first argument of the page's clientError function.
     */
    private final int ERROR_START_RECORD = 100;
    private final int ERROR_FILE_UPLOAD = 102;

    /**
     * Scripts loaded into the webView to call page functions. Values that fill the quoted %s slots
     * must go through escapeJs first.
     */
    private final String VOLUME_SCRIPT_FORMAT = "javascript:volume(%d)";
    private final String START_RECORD_FORMAT = "javascript:startRecord()";
    private final String STOP_RECORD_FORMAT = "javascript:stopRecord()";
    private final String SEND_RECORD_FILE_FORMAT = "javascript:recordFile('%s')";
    private final String SEND_UPLOADED_RECORD_FILE_FORMAT = "javascript:uploadedRecordFile('%s')";
    private final String ERROR_FORMAT = "javascript:clientError(%d, '%s')";
    private final String UPLOAD_PROGRESS_FORMAT = "javascript:uploadFileProgress('%s', %d)";
    private MP3Recorder mRecorder;

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        String params = "";
        // Only the first argument is read. When it is missing or null, params stays the empty
        // string.
        if (args != null && !args.isNull(0)) {
            params = args.getString(0);
        }


        if (action.equals(ACTION_DEL_FILE)) {
            deleteFile(params);
        } else if (action.equals(ACTION_UPLOAD_SPOKEN_FILE)) {
            uploadSpokenFile(params);
        } else if (action.equals(ACTION_START_RECORD)) {
            // Cleared on every start request, even one refused because a recording is already
            // running.
            mRecordTime = 0;
            // A second start during a recording only shows a toast, and the current recorder keeps
            // going.
            if (mRecorder != null && mRecorder.isRecording()) {
                ToastUtil.showToast(cordova.getActivity(), "正在录音...");
            } else {
                // The permission check is asynchronous. If permission is granted, isPermit stamps
                // the start time and records. If it is refused, the page is told to leave its
                // recording state and the missing-permission dialog is shown.
                recordAudioPermissionDetect = new RecordAudioPermissionDetect(cordova.getActivity(), new RecordAudioPermissionDetect.OnPermitRecordListener() {
                    @Override
                    public void isPermit(boolean permitted) {
                        if (permitted) {
                            mStartRecordTime = Calendar.getInstance().getTimeInMillis();
                            startRecord();
                        } else {  //无录音权限
                            webView.post(new Runnable() {
                                public void run() {
                                    // 回调 JS 停止录音方法
                                    webView.loadUrl(STOP_RECORD_FORMAT);
                                }
                            });
                            recordAudioPermissionDetect.showMissingPermissionDialog(cordova.getActivity(), R.string.permission_string_help_text);
                        }
                    }
                });
                recordAudioPermissionDetect.startCheckRecordPermission();
            }
        } else if (action.equals(ACTION_STOP_RECORD)) {
            // Example: a start stamped at 5000 ms and a stop at 5600 ms gives 600, which is below
            // 1000. The recorder then keeps running and only a toast appears, so the page must
            // send stop again.
            mRecordTime = Calendar.getInstance().getTimeInMillis() - mStartRecordTime;
            if (mRecordTime < 1000) {
                ToastUtil.showToast(cordova.getActivity(), "录音时间太短，请稍后停止");
            } else {
                stopRecord();
            }
        } else if (action.equals(ACTION_PLAY_RECORD)) {
            playAudioFile(params);
        } else if (action.equals(ACTION_STOP_PLAY_RECORD)) {
            // Stop ends and releases any player that is still set.
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mPlayer.release();
                mPlayer = null;
            }
        } else if (action.equals(ACTION_SELECT_FILE)) {
            // Opens the ExDialog picker with request code 10, which onActivityResult matches.
            // setActivityResultCallback sends that result to this listener.
            Intent intent = new Intent(webView.getContext(), ExDialog.class);
            cordova.setActivityResultCallback(this);
            cordova.getActivity().startActivityForResult(intent, 10);
        } else if (action.equals(ACTION_CANCEL_UPLOAD_SPOKEN_FILE)) {
            cancelUpload();
        } else {
            // Only an unknown action goes to the parent, which reports it as invalid.
            return super.execute(action, args, callbackContext);
        }
        // Every known action reports true at once. Outcomes reach the page later through the
        // javascript: scripts, not through callbackContext.
        return true;
    }


    /**
     * Does nothing when no recorder is set. It is also called on recorder codes -3 and -4 and from
     * onDestroy.
     */
    private void stopRecord() {
        if (mRecorder != null) {
            if (mRecorder.isRecording()) {
                mRecorder.stop();
            }
            mRecorder = null;
        }
    }

    private void startRecord() {
        // Recordings go in the spokenFile folder under appBaseDir, the same folder that
        // isSpokenFile accepts for delete and upload.
        File spokenDir = new File(LEIApplication.appBaseDir, "spokenFile");
        if (!spokenDir.exists()) {
            spokenDir.mkdirs();
        }

        // A previously recorded file is deleted before the new name replaces it. A picked file is kept.
        if (mFromRecord && StringUtil.valid(mSpokenFile)) {
            FileUtil.deleteFile(mSpokenFile);
        }
        // The flag is set before the recorder is built. If the start fails, mSpokenFile still
        // names a recorded path, and the next startRecord deletes it.
        mFromRecord = true;
        // The file name comes from DateUtil.getTempFileName with an .mp3 extension.
        mSpokenFile = String.format("%s/%s.mp3", spokenDir.getAbsolutePath(), DateUtil.getTempFileName());

        try {
            mRecorder = new MP3Recorder(mSpokenFile, 44100);
            // The no-argument Handler binds to the Looper of the thread running startRecord, so
            // messages are handled there. Each page update is still posted to the webView.
            mRecorder.setHandle(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1: // recording started
                            webView.post(new Runnable() {
                                public void run() {
                                    webView.loadUrl(START_RECORD_FORMAT);
                                }
                            });
                            break;
                        case 2: // recording stopped
                            webView.post(new Runnable() {
                                public void run() {
                                    // If the stop came from codes -3 or -4, mRecordTime can still
                                    // be 0 from the start request. In that case only the toast
                                    // shows and no file is sent to the page.
                                    if (mRecordTime < 1000) {
                                        ToastUtil.showToast(cordova.getActivity(), cordova.getActivity().getResources().getString(R.string.The_recording_time_is_too_short));
                                    } else {
                                        webView.loadUrl(STOP_RECORD_FORMAT);
                                        webView.loadUrl(String.format(SEND_RECORD_FILE_FORMAT, escapeJs(mSpokenFile)));
                                    }
                                }
                            });

                            // Clearing the field here means later isRecording checks find no
                            // recorder, and a new start can build one.
                            mRecorder = null;
                            break;
                        case -1: // recorder error
                            LogUtil.err("111");
                            break;
                        case 5: // volume update, level in arg1
                            // arg1 is copied into a final local because the Runnable runs later
                            // and can only capture effectively final values.
                            final int volumeSize = msg.arg1;
                            webView.post(new Runnable() {
                                public void run() {
                                    webView.loadUrl(String.format(VOLUME_SCRIPT_FORMAT, volumeSize));
                                }
                            });
                            break;
                        case -3:
                        case -4:
                            // 无法录音
                            webView.post(new Runnable() {
                                public void run() {
                                    // 回调 JS 停止录音方法
                                    webView.loadUrl(STOP_RECORD_FORMAT);
                                }
                            });
                            // Drops the recorder so that a later start request can create a new
                            // one.
                            stopRecord();
                            break;
                    }
                }
            });

            mRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            sendError(ERROR_START_RECORD, e.getMessage());
        }
    }

    private void uploadSpokenFile(final String file) {
        // Before uploading, an intent to AppService records whether the file was recorded or
        // picked, based on mFromRecord.
        Intent umIntnet = new Intent(cordova.getActivity(), AppService.class);
        umIntnet.setAction("ACTION_MobclickAgent");
        String action;
        if (mFromRecord) {
            action = "SPOKEN_WORK_RECORD";
        } else {
            action = "SPOKEN_WORK_FROM_PHONE";
        }
        umIntnet.putExtra("action", action);
        AppService.mob(umIntnet);

        // The upload blocks, so it runs on its own thread. Each call replaces mUploadThread, and
        // its thread replaces uploadUtil.
        mUploadThread = new Thread() {
            public void run() {
                // Only non-empty paths that isSpokenFile accepts are uploaded. Any other path ends
                // the thread with nothing sent to the page.
                if (StringUtil.valid(file) && isSpokenFile(file)) {
                    final UploadUtil util = new UploadUtil();
                    uploadUtil = util;
                    // percent is a fraction, and the int cast truncates it. For example, 0.42
                    // becomes 42 and 0.999 becomes 99.
                    final String result = util.upload2Qiniu(new File(file), 2, new UploadUtil.UploaderProgressInteger() {
                        @Override
                        public void onUploading(String key, double percent) {
                            onUploadProgress(key, (int) (percent * 100));
                        }
                    });
                    // After cancelUpload, uploadUtil is null, so a cancelled upload sends neither
                    // an error nor a result. A result equal to "error" sends code 102 with the
                    // file path.
                    if (uploadUtil != null) {
                        if ("error".equals(result)) {
                            sendError(ERROR_FILE_UPLOAD, file);
                        } else {
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl(String.format(SEND_UPLOADED_RECORD_FILE_FORMAT, escapeJs(result)));
                                }
                            });
                        }
                    }
                }
            }
        };
        mUploadThread.start();
    }

    private void cancelUpload() {
        if (uploadUtil != null) {
            // The cancel flag goes to the uploader, and nulling the field silences the result in
            // the upload thread. interrupt only affects the thread while it is still alive.
            uploadUtil.cancel = true;
            uploadUtil = null;
        }

        if (mUploadThread != null) {
            if (mUploadThread.isAlive()) {
                mUploadThread.interrupt();
            }
            mUploadThread = null;
        }
    }

    /**
     * Posts clientError(code, message) to the page. The message is escaped because it sits in
     * single quotes, while the int code needs no escaping.
     */
    private void sendError(final int code, final String msg) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(String.format(ERROR_FORMAT, code, escapeJs(msg)));
            }
        });
    }

    /**
     * Called from the upload thread, so the script is posted to run on the webView's thread.
     */
    private void onUploadProgress(final String key, final int progress) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(String.format(UPLOAD_PROGRESS_FORMAT, escapeJs(key), progress));
            }
        });
    }

    /**
     * Escapes a value for use inside a single-quoted JavaScript string literal.
     */
    private static String escapeJs(String value) {
        // A null value passes through, and String.format then writes the text null into the
        // script.
        if (value == null) {
            return null;
        }
        // Backslashes are replaced first, because replacing them after the quotes would double the
        // backslash added before each quote. For example, it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * 删除文件
     */
    private void deleteFile(String key) {
        // Remote http URLs are never deleted, and local paths only when isSpokenFile accepts them.
        // A file picked from the phone is kept.
        if (StringUtil.valid(key) && !key.startsWith("http://") && isSpokenFile(key) && (mFromRecord || !key.equals(mSpokenFile))) {
            FileUtil.deleteFile(key);
        }
    }

    /**
     * 判断路径是否为当前语音文件或位于 spokenFile 目录中
     */
    private boolean isSpokenFile(String path) {
        try {
            // Canonical paths resolve dot segments and symbolic links, so a path like
            // spokenFile/../x is judged by where it actually points.
            File target = new File(path).getCanonicalFile();
            String current = mSpokenFile;
            // The current spoken file is accepted wherever it lives, which is how a picked file
            // passes the check for upload.
            if (current != null && target.equals(new File(current).getCanonicalFile())) {
                return true;
            }
            // The trailing separator keeps a sibling folder such as spokenFileX from matching the
            // prefix.
            String base = new File(LEIApplication.appBaseDir, "spokenFile").getCanonicalPath() + File.separator;
            return target.getPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved is rejected.
            return false;
        }
    }


    /**
     * 播放语音文件
     */
    private void playAudioFile(final String audioFile) {
        if (StringUtil.valid(audioFile)) {
            // Player setup runs on a new thread. If mPlayer is already set, the thread does
            // nothing, so a play request during playback is ignored.
            mMediaThread = new Thread() {
                public void run() {
                    if (mPlayer == null) {
                        mPlayer = new MediaPlayer();
                        try {
                            // http and https URLs are streamed. Anything else is treated as a
                            // local file path.
                            if (audioFile.startsWith("http://") || audioFile.startsWith("https://")) {
                                mPlayer.setDataSource(cordova.getActivity(), Uri.parse(audioFile));
                            } else {
                                mPlayer.setDataSource(cordova.getActivity(), Uri.fromFile(new File(audioFile)));
                            }
                            // Preparation is asynchronous. onPrepared starts playback only if
                            // mPlayer is still set when it fires.
                            mPlayer.prepareAsync();
                            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    // The finished player is always released, but mPlayer is
                                    // cleared only if it still refers to this one, so a newer
                                    // player is not dropped.
                                    mp.release();
                                    if (mPlayer == mp) {
                                        mPlayer = null;
                                    }
                                }
                            });

                            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    if (mPlayer != null) {
                                        mPlayer.start();
                                    }
                                }
                            });
                        } catch (IOException e) {
                            // On an I/O failure the half-built player is released and cleared so
                            // the next play request can create a new one.
                            if (mPlayer != null) {
                                mPlayer.release();
                                mPlayer = null;
                            }
                        } catch (IllegalStateException e) {
                        }
                    }
                }
            };
            mMediaThread.start();
        }
    }


    @Override
    public void onDestroy() {
        LogUtil.err("onDestroy");
        // Teardown stops any recording and releases any player before the parent's onDestroy runs.
        stopRecord();
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (intent != null) {
            // Handles only request code 10, the picker started in execute, and only with RESULT_OK
            // and a returned intent.
            if (resultCode == Activity.RESULT_OK && requestCode == 10) {
                // The picked path replaces mSpokenFile before it is checked. A non-audio file sets
                // it to null, so the previous file is forgotten either way.
                mSpokenFile = intent.getStringExtra("path");
                LogUtil.err(mSpokenFile);
                if (!FileUtil.isAudioFile(mSpokenFile)) {
                    Toast.makeText(cordova.getActivity(), "不是一个有效的音频文件！", Toast.LENGTH_SHORT).show();
                    mSpokenFile = null;
                } else {
                    // Setting mFromRecord to false marks the file as the user's own, so deleteFile
                    // and the next startRecord leave it on disk.
                    mFromRecord = false;
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(String.format(SEND_RECORD_FILE_FORMAT, escapeJs(mSpokenFile)));
                        }
                    });
                }
            }
        }
    }

    /**
     * Sends a fixed JSON object through callbackJsonObj with the status success, from a background
     * thread.
     */
    private void testCallback() {
        new Thread() {
            public void run() {
                try {
                    callbackJsonObj(new JSONObject("{\"he\":123}"), "success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
