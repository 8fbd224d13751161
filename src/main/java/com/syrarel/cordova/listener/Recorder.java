/*
 * Connects Cordova plugin actions to a speech evaluator and an MP3 recorder, and reports progress
 * to the web side through named callback events. execute sends each action to evaluation, plain
 * recording or stop. The evaluation and recording paths first run an audio permission check, and
 * the real work starts in that check's callback, so they begin asynchronously. The object is also
 * the evaluator's listener. Each event goes to an optional second listener and to the web side,
 * and the final result is first encoded from the PCM capture to MP3 on a background thread.
 * mRecorder, isEvaluating, audioFile and outputFile hold the state these paths share, and
 * isRecording reports whether either kind of session is active.
 */
package com.syrarel.cordova.listener;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;
import com.iflytek.ise.result.Result;
import com.iflytek.ise.result.entity.Sentence;
import com.iflytek.ise.result.entity.Word;
import com.iflytek.ise.result.xml.XmlResultParser;
import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.ApplicationUtil;
import com.syrarel.leiapp.util.DateUtil;
import com.syrarel.leiapp.util.LogUtil;
import com.syrarel.leiapp.util.RecordAudioPermissionDetect;
import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.mp3decode.MP3Recorder;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recorder extends BaseCordovaListener implements EvaluatorListener {

    private MP3Recorder mRecorder;
    /**
     * audioFile is the raw PCM path the evaluator writes to; outputFile is the MP3 that onResult
     * encodes into, and it becomes null when encoding fails.
     */
    public String audioFile;
    public String outputFile;

    private final String START_EVALUATOR = "startEvaluator";
    private final String STOP_EVALUATOR = "stopEvaluator";
    private final String STARTRECORD = "startRecord";
    /**
     * Shared instance, created lazily by instance() on first use; later calls return the same
     * object.
     */
    public static Recorder recorder;

    public static Recorder instance() {
        if (recorder == null) recorder = new Recorder();
        return recorder;
    }

    /**
     * Secondary listener that gets each evaluator event before the web side does; only the
     * four-argument startEvaluate assigns it, so it stays set for later sessions too.
     */
    public EvaluatorListener evaluatorListener; // 调评分

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {

        // Each recognized action returns true at once, because the work starts later in the
        // permission callback; the web caller learns the outcome only from the callback events.
        if (START_EVALUATOR.equals(action)) {
            onStartEvaluator(args);
        } else if (STARTRECORD.equals(action)) {
            // Plain recording gets its own freshly named MP3 and does not touch outputFile, so it
            // doesn't change what a later evaluation result reports.
            startRecord(getOutputFile());
        } else if (STOP_EVALUATOR.equals(action)) {
            stopEvaluate();
        } else {
            // Only an unknown action goes to the base class, which reports it as invalid.
            return super.execute(action, args, callbackContext);
        }
        return true;
    }

    private void onStartEvaluator(CordovaArgs args) {
        // args = {<String category>, <String evastr>}
        this.audioFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.lei/ise.pcm";
        try {
            File leiDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.lei");
            if (!leiDir.exists())
                leiDir.mkdirs();

            // The course_record folder must exist before the finished capture is encoded into it
            // as an MP3.
            File courseRecordDir = new File(String.format("%s/course_record", ApplicationUtil.getSpaceDirectory(LEIApplication.getInstance())));
            if (!courseRecordDir.exists())
                courseRecordDir.mkdirs();

            int userId = ManagerFactory.managerFactory().accountManager().getUserId();
            // For user id 42 this gives ".../course_record/course_record_<temp name>_42.mp3"; the
            // path is set before evaluation starts so onResult can encode into it.
            this.outputFile = String.format("%s/course_record/course_record_%s_%d.mp3", ApplicationUtil.getSpaceDirectory(LEIApplication.getInstance()), DateUtil.getTempFileName(), userId);
            startEvaluate(args.getString(0), this.audioFile, args.getString(1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new name on each call, so each plain recording goes to its own file.
     */
    private String getOutputFile() {
        int userId = ManagerFactory.managerFactory().accountManager().getUserId();
        return String.format("%s/course_record/course_record_%s_%d.mp3", ApplicationUtil.getSpaceDirectory(LEIApplication.getInstance()), DateUtil.getTempFileName(), userId);
    }

    /**
     * Creates a new permission check; once it passes, a single evaluator is reused across
     * sessions, and any session still running is stopped before the parameters are replaced.
     */
    public void startEvaluate(final String category, final String audioFile, final String evastr) {
        recordAudioPermissionDetect = new RecordAudioPermissionDetect
                (LEIApplication.getInstance(), new RecordAudioPermissionDetect.OnPermitRecordListener() {

                    @Override
                    public void isPermit(boolean isPermit) {
                        if (isPermit) {
                            Recorder.this.audioFile = audioFile;
                            //1.创建SpeechEvaluator对象
                            if (mSpeechEvaluator == null) {
                                mSpeechEvaluator = SpeechEvaluator.createEvaluator(LEIApplication.getInstance(), null);
                            } else if (mSpeechEvaluator.isEvaluating()) {
                                mSpeechEvaluator.stopEvaluating();
                            }

                            //2.设置评测参数：设置语种、语音存储路径、评测类型、结果等级
                            mSpeechEvaluator.setParameter("language", "en_us");
                            mSpeechEvaluator.setParameter("text_encoding", "utf-8");
                            //设置评测类型
                            mSpeechEvaluator.setParameter("category", category);

                            String evaStr = evastr;
                            // For read_word the text gets the word-list format (see getWord);
                            // other categories pass the text through unchanged.
                            if ("read_word".equals(category)) {
                                evaStr = getWord(evastr);
                            }

                            // Trimming comes after getWord, so a trailing space turned into a
                            // newline is removed again.
                            evaStr = evaStr.trim();

                            // 设置静音截取
                            mSpeechEvaluator.setParameter("vad_bos", "5000");
                            mSpeechEvaluator.setParameter("vad_eos", "1800");
                            mSpeechEvaluator.setParameter("speech_timeout", "-1");
                            //设置结果等级
                            mSpeechEvaluator.setParameter("result_level", "complete");

                            //设置音频保存路径
                            mSpeechEvaluator.setParameter("audio_format", "pcm");
                            // The engine saves its audio here; onResult later reads this same path
                            // to encode the MP3.
                            mSpeechEvaluator.setParameter("ise_audio_path", audioFile);

                            //3.开始评测
                            mSpeechEvaluator.startEvaluating(evaStr, null, Recorder.this);
                            isEvaluating = true;
                        } else {
                            // On denial the code stops any session, reports a -2 error to the web
                            // side, notifies the secondary listener and then shows the permission
                            // help dialog.
                            stopEvaluate();

                            SpeechError error = new SpeechError(-2, "录音权限未开启");

                            if (error != null) {
                                JSONObject errorJson = new JSONObject();
                                try {
                                    errorJson.put("ErrorCode", error.getErrorCode());
                                    errorJson.put("ErrorDescription", error.getErrorDescription());
                                    callbackJsonObj(errorJson, "onError");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // The secondary listener receives null here, not a SpeechError, so its
                            // onError must accept null.
                            if (evaluatorListener != null) evaluatorListener.onError(null);

                            recordAudioPermissionDetect.showMissingPermissionDialog(
                                    LEIApplication.getInstance().getLastActivity(), R.string.permission_string_help_text);
                        }
                    }
                });
        // The flag is set before the check finishes, so isRecording is already true while
        // permission is pending.
        isEvaluating = true;
        recordAudioPermissionDetect.startCheckRecordPermission();
    }

    /**
     * Stores the listener and then starts exactly as the three-argument form does.
     */
    public void startEvaluate(final String category, final String audioFile, final String evastr, EvaluatorListener listener) {
        this.evaluatorListener = listener;
        startEvaluate(category, audioFile, evastr);
    }

    /**
     * Stops both the evaluator and the recorder and can be called when neither has started;
     * clearing mRecorder makes isRecording false once isEvaluating is false too.
     */
    public void stopEvaluate() {
        if (mSpeechEvaluator != null) mSpeechEvaluator.stopEvaluating();
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder = null;
        }
        isEvaluating = false;
    }

    /**
     * No permission check on this path. Any running recorder is stopped first, and the new one
     * samples at 44100. If start throws, the reference is cleared so isRecording does not report a
     * recorder that never ran.
     */
    public void startRecord(final String output, Handler handler) {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder = null;
        }
        mRecorder = new MP3Recorder(output, 44100);
        try {
            if (handler != null) {
                mRecorder.setHandle(handler);
                mRecorder.start();
            } else {
                // current is captured so a late message from a replaced recorder can't clear the
                // newer one.
                final MP3Recorder current = mRecorder;
                mRecorder.setHandle(new Handler() {
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            // what == 2 clears the reference, when it still holds this recorder,
                            // so isRecording() turns false. Other codes are ignored.
                            case 2:
                                if (mRecorder == current) mRecorder = null;
                                break;
                            case 5:
                                int data = msg.arg1;
                                break;
                            default:
                                break;
                        }
                    }
                });
                mRecorder.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            mRecorder = null;
        }
    }

    /**
     * Stops a running recorder right away, before permission is known, then defers the new start
     * to the check's callback.
     */
    public void startRecordAndPermisstionDetect(final String output, final Handler... handlers) {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder = null;
        }
        recordAudioPermissionDetect = new RecordAudioPermissionDetect
                (LEIApplication.getInstance(), new RecordAudioPermissionDetect.OnPermitRecordListener() {

                    @Override
                    public void isPermit(boolean isPermit) {
                        if (isPermit) {
                            // Only the first handler is used. With none, startRecord's default
                            // handler only clears mRecorder on what == 2.
                            if (handlers == null || handlers.length <= 0) {
                                startRecord(output, null);
                            } else {
                                startRecord(output, handlers[0]);
                            }
                        } else {
                            recordAudioPermissionDetect.showMissingPermissionDialog(
                                    LEIApplication.getInstance().getLastActivity(), R.string.permission_string_help_text);
                        }
                    }
                });
        recordAudioPermissionDetect.startCheckRecordPermission();
    }

    /**
     * Same default-handler recording as startRecord(output, null), but gated by the permission
     * check.
     */
    public void startRecord(final String output) {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder = null;
        }
        recordAudioPermissionDetect = new RecordAudioPermissionDetect
                (LEIApplication.getInstance(), new RecordAudioPermissionDetect.OnPermitRecordListener() {

                    @Override
                    public void isPermit(boolean isPermit) {
                        if (isPermit) {
                            // The chained assignment gives the handler a fixed reference to
                            // compare with mRecorder when the finish message arrives.
                            final MP3Recorder current = mRecorder = new MP3Recorder(output, 44100);
                            try {
                                mRecorder.setHandle(new Handler() {
                                    public void handleMessage(Message msg) {
                                        switch (msg.what) {
                                            case 2:
                                                if (mRecorder == current) mRecorder = null;
                                                break;
                                            case 5:
                                                int data = msg.arg1;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                                mRecorder.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                                mRecorder = null;
                            }
                        } else {
                            recordAudioPermissionDetect.showMissingPermissionDialog(
                                    LEIApplication.getInstance().getLastActivity(), R.string.permission_string_help_text);
                        }
                    }
                });
        recordAudioPermissionDetect.startCheckRecordPermission();
    }

    /**
     * Turns spaces into newlines under a "[word]" header: "apple banana" becomes
     * "[word]\napple\nbanana". Each space is replaced, so two spaces in a row give an empty line.
     */
    private String getWord(String evastr) {
        evastr = evastr.replaceAll(" ", "\n");
        evastr = "[word]\n" + evastr;
        return evastr;
    }

    /**
     * True while a recorder object is held or an evaluation is flagged, covering both paths.
     */
    public boolean isRecording() {
        return mRecorder != null || isEvaluating;
    }

    ////////////////////////////调评分/////////////////////////////////

    private SpeechEvaluator mSpeechEvaluator;
    public boolean isEvaluating;

    @Override
    public void onVolumeChanged(int volume, byte[] data) {
        if (null != evaluatorListener)
            evaluatorListener.onVolumeChanged(volume, data);
        LogUtil.err(volume + "onVolumeChanged");
        // The volume goes to the web side as a decimal string.
        callbackString("" + volume, "onVolumeChanged");
    }

    @Override
    public void onBeginOfSpeech() {
        if (null != evaluatorListener)
            evaluatorListener.onBeginOfSpeech();
        LogUtil.err("onBeginOfSpeech");
        // The web side gets onBeginOfSpeech with an empty payload.
        callbackString("", "onBeginOfSpeech");
    }

    @Override
    public void onEndOfSpeech() {
        if (null != evaluatorListener)
            evaluatorListener.onEndOfSpeech();
        // Nothing goes to the web side here; its onEndOfSpeech event is sent later from onResult
        // and carries the MP3 path.
        LogUtil.err("onEndOfSpeech");
    }

    /**
     * Set by the encoding thread in onResult while it is converting.
     */
    private boolean converting = false;

    @Override
    public void onResult(final EvaluatorResult evaluatorResult, final boolean isLast) {
        LogUtil.err("onResult");

        // Only the final result is handled; partial results are only logged.
        if (isLast) {

            // Handler() binds to the Looper of the thread running onResult, so this work runs
            // there after encoding sends its message.
            Handler handler = new Handler() {
                @Override
                public void dispatchMessage(Message msg) {
                    super.dispatchMessage(msg);
                    isEvaluating = false;

                    // The secondary listener gets the result before resultToJson runs, so for a
                    // rejected reading it sees onResult and then onError.
                    if (null != evaluatorListener) evaluatorListener.onResult(evaluatorResult, isLast);

                    String data = resultToJson(evaluatorResult);
                    // An empty string, from a rejected, unparsed or empty result, sends neither
                    // event. Otherwise the MP3 path goes first (null if encoding failed), then the
                    // score JSON.
                    if (StringUtil.valid(data)) {
                        callbackString(Recorder.this.outputFile, "onEndOfSpeech");
                        callbackString(data, "onResult");
                    }
                }
            };

            if (this.outputFile != null) {
                new Thread() {
                    public void run() {
                        if (!converting) {
                            converting = true;
                            MP3Recorder encoder = new MP3Recorder();
                            // An MP3 that can't be made is reported as no file: a null path, as with no outputFile.
                            if (!encoder.encodeFile(audioFile, outputFile)) {
                                outputFile = null;
                            }
                            // Both outcomes send the message, so the web side hears back whether
                            // or not encoding worked.
                            encoder.isWorking = false;
                            handler.sendEmptyMessage(0);
                            converting = false;
                        }
                    }

                    ;
                }.start();
            } else {
                // With no output path nothing is encoded, and the result is sent straight away.
                handler.sendEmptyMessage(0);
            }
        }
    }

    @Override
    public void onError(SpeechError error) {
        // error is used here without a null check, so callers must pass a real SpeechError.
        LogUtil.err("onError: " + error.getErrorDescription());
        if (null != evaluatorListener)
            evaluatorListener.onError(error);

        if (error.getErrorCode() == 20006) {

        }
        // Clearing the flag ends the session for isRecording, just as a final result does.
        isEvaluating = false;

        if (error != null) {
            JSONObject errorJson = new JSONObject();
            try {
                errorJson.put("ErrorCode", error.getErrorCode());
                errorJson.put("ErrorDescription",
                        error.getErrorDescription());

                // The web side gets {"ErrorCode": ..., "ErrorDescription": ...} under the event
                // name onError.
                callbackJsonObj(errorJson, "onError");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onEvent(int eventType, int isLast, int arg2, Bundle obj) {
        if (null != evaluatorListener)
            evaluatorListener.onEvent(eventType, isLast, arg2, obj);
    }

    /**
     * Parses the engine's XML result. A rejected reading goes to onError and gives "", which the
     * caller treats as nothing to send. A null parse or empty text also gives "".
     */
    private String resultToJson(EvaluatorResult evaluatorResult) {
        StringBuilder stringBuilder = new StringBuilder();
        String resultString = evaluatorResult.getResultString();
        stringBuilder.append(resultString);
        String resultJson = stringBuilder.toString();
        if (!TextUtils.isEmpty(resultJson)) {
            XmlResultParser xmlResultParser = new XmlResultParser();
            Result result = xmlResultParser.parse(evaluatorResult
                    .getResultString());

            if (result != null) {
                if (result.is_rejected) {
                    // This runs through onError, so the secondary listener and the web side both
                    // get a -1 error and isEvaluating is cleared again.
                    onError(new SpeechError(-1, "您乱读了，本次不评分，保留您上次的分数！"));
                } else {
                    try {
                        return wordsToJson(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "";
                    }
                }
            }
        }
        return "";
    }

    /**
     * Builds a JSON array with one object per word whose dp_message is 0, keyed by the word text
     * with its total score. For example, "hello" with 3.5 gives [{"hello":3.5}].
     */
    private String wordsToJson(Result result) throws JSONException {

        JSONArray jsonArray = new JSONArray();
        if ("read_sentence".equals(result.category)) {
            for (Sentence sentence : result.sentences)
                for (Word word : sentence.words) {
                    if (word.dp_message == 0) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put(word.content, word.total_score);
                        jsonArray.put(jsonObject);
                    }
                }

        } else {

            // For categories other than read_sentence, null sentences or word lists are skipped;
            // read_sentence iterates them directly.
            if (result.sentences != null) {
                for (Sentence sentence : result.sentences) {
                    if (sentence != null && sentence.words != null) {
                        for (Word word : sentence.words) {
                            if (word.dp_message == 0) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put(word.content, word.total_score);
                                jsonArray.put(jsonObject);
                            }
                        }
                    }
                }
            }
        }

        // Words are listed in sentence order; if no word qualifies the result is "[]", which is
        // still sent, unlike "".
        return jsonArray.toString();
    }

    ////////////////////////////end////////////////////////////////////

}
