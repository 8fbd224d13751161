/*
 * Speech evaluator subclass that calls LogUtil.err on every audio write, then passes the same
 * bytes, offset and length unchanged to the base writeAudio.
 */
package com.iflytek.ise.manager;

import android.content.Context;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechEvaluator;
import com.syrarel.leiapp.util.LogUtil;

public class SpeechEvaluatorImp extends SpeechEvaluator{

	protected SpeechEvaluatorImp(Context ctx, InitListener initListener) {
		super(ctx, initListener);
	}
	@Override
	public boolean writeAudio(byte[] audio, int offset, int len){
		LogUtil.err("");
		return super.writeAudio(audio, offset, len);
	}
}
