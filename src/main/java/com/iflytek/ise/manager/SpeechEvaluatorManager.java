/*
 * Keeps one shared evaluator in static state and configures it for English evaluation with a
 * category chosen by the caller. It starts runs either from live recording or from a byte array
 * read from a file. initSpeechEvaluator creates the evaluator on first use and reapplies all
 * parameters on each call. The start methods then begin a run and return that same instance.
 * stopEvaluating ends any run and drops the instance, so the next start builds a new one.
 * errCodeDescMap maps numeric error codes to Chinese descriptions.
 */
package com.iflytek.ise.manager;

import android.content.Context;
import android.os.Environment;

import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class SpeechEvaluatorManager{
	/**
	 * Shared by every call. It is null until the first init and becomes null again after
	 * stopEvaluating.
	 */
	private static SpeechEvaluator mSpeechEvaluator;
	/**
	 * Each init sets this to the path where the evaluator saves audio. It is public and static, so
	 * it can be read from outside after a run.
	 */
	public static String file;
	/**
	 * Codes missing from this map, such as 20018, make getErrDesc return null.
	 */
	public static HashMap<Integer, String> errCodeDescMap=new HashMap<Integer, String>();
	static{
		
		errCodeDescMap.put(10118, "您还没有说话哦...");
		errCodeDescMap.put(10114, "无法访问测评服务器，请检查网络");
		errCodeDescMap.put(11401, "无语音或音量太小");
		errCodeDescMap.put(11402, "噪音大或有效语音过短");
		errCodeDescMap.put(11403, "非试卷数据");
		errCodeDescMap.put(11404, "试卷内容有误");
		errCodeDescMap.put(11405, "录音格式有误");
		errCodeDescMap.put(11406, "其他评测数据异常，包括错读、漏读、恶意录入、试卷内容等错误");
		errCodeDescMap.put(11407, "试卷格式有误");
		errCodeDescMap.put(11408, "存在未登录词，即引擎中没有该词语的信息");
		errCodeDescMap.put(20001, "找不到网络哦");
		errCodeDescMap.put(20002, "网络不给力啊,测评失败");
		errCodeDescMap.put(20003, "网络出问题了");
		errCodeDescMap.put(20004, "无有效的结果");
		errCodeDescMap.put(20005, "无匹配结果");
		errCodeDescMap.put(20006, "未检测到语音，请查看录音权限是否开启");
		errCodeDescMap.put(20007, "未检测到语音，请查看录音权限是否开启");
		errCodeDescMap.put(20008, "音频输入超时");
		errCodeDescMap.put(20009, "无效的文本输入");
		errCodeDescMap.put(20010, "文件读写失败");
		errCodeDescMap.put(20011, "音频播放失败");
		errCodeDescMap.put(20012, "无效的参数");
		errCodeDescMap.put(20013, "文本溢出");
		errCodeDescMap.put(20014, "无效数据");
		errCodeDescMap.put(20015, "用户未登陆");
		errCodeDescMap.put(20016, "无效授权");
		errCodeDescMap.put(20017, "被异常打断");
		errCodeDescMap.put(20019, "无效的编码");
		errCodeDescMap.put(20020, "内存不足");
		errCodeDescMap.put(20999, "未知错误");
		errCodeDescMap.put(21001, "没有安装语音组件");
		errCodeDescMap.put(21002, "引擎不支持");
		errCodeDescMap.put(21003, "初始化失败");
		errCodeDescMap.put(21004, "调用失败");
		errCodeDescMap.put(21005, "引擎繁忙");
		errCodeDescMap.put(22001, "本地引擎未初始化");
		errCodeDescMap.put(22002, "本地引擎无资源");
		errCodeDescMap.put(22003, "本地引擎内部错误");
		errCodeDescMap.put(22004, "本地唤醒引擎被异常打断");
		errCodeDescMap.put(22005, "版本过低");
	}
	private static void initSpeechEvaluator(Context mContext,
			String evaluatorType) {
		// Only the first call, or the first call after stopEvaluating, creates an evaluator. Later
		// calls reuse it but still reapply every parameter below.
		if (null == mSpeechEvaluator){
			// 初始化对象
			mSpeechEvaluator = SpeechEvaluator.createEvaluator(mContext,
					null);
		}
		// 设置需要评测的语言
		mSpeechEvaluator.setParameter("language", "en_us");
		// 设置文本编码格式
		mSpeechEvaluator.setParameter("text_encoding", "utf-8");
		// 设置评测题型
		mSpeechEvaluator
				.setParameter("category", evaluatorType);
		// 设置前端点超时时间
		mSpeechEvaluator.setParameter("vad_bos", "5000");
		// Recording ends after 1800 ms of trailing silence. The vad_bos value above allows 5000 ms
		// of silence before speech begins.
		mSpeechEvaluator.setParameter("vad_eos", "1800");
		// 不限制录音时长
		mSpeechEvaluator.setParameter("speech_timeout", "-1");
		// 设置评测结果等级
		mSpeechEvaluator.setParameter("result_level",
				"complete");
		// Raw PCM, which matches the .pcm file name set below.
		mSpeechEvaluator.setParameter("audio_format", "pcm");
		// 设置音频的保存路径
		file = Environment
				.getExternalStorageDirectory().getAbsolutePath() + "/.lei/ise.pcm";
		mSpeechEvaluator.setParameter(
				"ise_audio_path", file);
		
	}

	public static SpeechEvaluator createSpeechEvaluatorAndStart(Context mContext,
			String evaluatorType, String ext,
			EvaluatorListener mEvaluatorListener) {
		// If a run is already in progress, it is returned untouched. The new type, ext and
		// listener are ignored and no second run starts.
		if (null != mSpeechEvaluator && mSpeechEvaluator.isEvaluating()) {
			return mSpeechEvaluator;
		}
		initSpeechEvaluator(mContext, evaluatorType);
		// 开始评测
		mSpeechEvaluator.startEvaluating(ext, null, mEvaluatorListener);
		return mSpeechEvaluator;
	}

	public static SpeechEvaluator createSpeechEvaluatorAndStart(Context mContext,
			String evaluatorType, String ext,byte[] data,
			EvaluatorListener mEvaluatorListener) {
		// Unlike the overload above, this one does not check for a run in progress. It resets the
		// parameters and issues a new start with the given bytes.
		initSpeechEvaluator(mContext, evaluatorType);
		mSpeechEvaluator.startEvaluating(data, ext, mEvaluatorListener);
		return mSpeechEvaluator;
	}
	
	/**
	 * Reads the whole file into memory. If the file is missing or unreadable, the error is
	 * printed and reported to the listener through onError.
	 */
	public static void speechEvaluator(Context mContext, String evaluatorType,
			EvaluatorListener mEvaluatorListener, File mp3File, String message) {
		ByteArrayOutputStream baos = null;
		FileInputStream fis = null;
		try {
			baos = new ByteArrayOutputStream();
			fis = new FileInputStream(mp3File);
			// The file is copied in 256-byte chunks. For example, a 1000-byte file takes four
			// reads (256, 256, 256, 232) before read returns -1.
			byte[] buf = new byte[256];
			int len = -1;
			while ((len = fis.read(buf, 0, buf.length)) != -1) {
				baos.write(buf, 0, len);
			}
			// The whole file is held in memory and passed on, with message as the ext argument.
			byte[] newbuf = baos.toByteArray();
			createSpeechEvaluatorAndStart(mContext, evaluatorType, message,
					newbuf, mEvaluatorListener);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Both a missing file and a read error are reported as 20010, with its description
			// taken from the map.
			if (null != mEvaluatorListener) {
				mEvaluatorListener.onError(new SpeechError(20010, getErrDesc(20010)));
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (null != mEvaluatorListener) {
				mEvaluatorListener.onError(new SpeechError(20010, getErrDesc(20010)));
			}
		} finally {
			if (null != baos) {
				try {
					baos.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Closing the stream here releases the file handle whether or not reading succeeded.
			if (null != fis) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}
	
	public static void stopEvaluating(){
		if(mSpeechEvaluator!=null&&mSpeechEvaluator.isEvaluating()){
		mSpeechEvaluator.stopEvaluating();
		}
		// The field is cleared even when no run was active, so isEvaluating then returns false and
		// the next start creates a fresh evaluator.
		mSpeechEvaluator=null;
		
	}
	public static boolean isEvaluating(){
		// Returns false when no evaluator exists, instead of failing on null.
		return mSpeechEvaluator!=null?mSpeechEvaluator.isEvaluating():false;
	}
	/**
	 * Adds the "[word]\n" prefix and puts each space-separated word on its own line. For example,
	 * "good morning" becomes "[word]\ngood\nmorning", and two spaces in a row give an empty line.
	 * A null ise throws NullPointerException.
	 */
	public static String getWord(String ise){
		return "[word]\n" + ise.replaceAll(" ", "\n");
	}
	/**
	 * Autoboxes the code for the lookup and returns null for any code not in the map.
	 */
	public static String getErrDesc(int code){
		return errCodeDescMap.get(code);
	}
}
