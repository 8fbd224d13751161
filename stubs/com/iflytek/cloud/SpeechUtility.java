// Stand-in for the iFlytek MSC speech SDK: the entry point that registers the app id with the
// cloud; the local stand-in has nothing to register.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
	public static SpeechUtility createUtility(Context context, String params) {
		return new SpeechUtility();
	}
}
