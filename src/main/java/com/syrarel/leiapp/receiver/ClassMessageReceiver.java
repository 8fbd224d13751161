/*
 * BroadcastReceiver built with a context and a view, both kept in fields. Its onReceive has an
 * empty body, so it ignores every intent.
 */
package com.syrarel.leiapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

public class ClassMessageReceiver extends BroadcastReceiver {

	private Context mContext;
	private View mRenderView;

	public ClassMessageReceiver(Context mContext,View mRenderView) {
		this.mContext = mContext;
		this.mRenderView = mRenderView;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
