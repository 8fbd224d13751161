/*
 * BroadcastReceiver whose onReceive has an empty body. Any intent delivered to it is taken in and
 * no state changes.
 */
package com.syrarel.leiapp.receiver;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

public class AccountReceiver extends BroadcastReceiver {
	private String loginName;
	private String password;
	private Handler mHandler;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
