package com.syrarel.leiapp;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

/**
 * Last-resort handler for exceptions that no thread caught: logs and reports the error, then
 * closes every activity and ends the process (LEIApplication.finishProgram). The exception is not
 * passed on to an earlier handler.
 */
public class UnCeHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "UnCeHandler";

	private Context mContext;

	private boolean mHandling;

	public UnCeHandler(Context context) {
		mContext = context;
	}

	@Override
	public synchronized void uncaughtException(Thread thread, Throwable ex) {
		// A failure while the first one is being handled ends the process at once.
		if (mHandling) {
			Process.killProcess(Process.myPid());
			return;
		}
		mHandling = true;
		try {
			Log.e(TAG, "uncaught exception in thread " + thread.getName(), ex);
			MobclickAgent.reportError(mContext, ex);
		} catch (Throwable t) {
		}
		LEIApplication app = LEIApplication.getInstance();
		if (app != null) {
			app.finishProgram();
		} else {
			Process.killProcess(Process.myPid());
		}
	}
}
