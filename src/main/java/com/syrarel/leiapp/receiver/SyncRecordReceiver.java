/*
 * Forwards a sync result: on success it broadcasts a store-course update, then passes the result
 * to syncResult when the receiving context is a CourseLearnActivity.
 */
package com.syrarel.leiapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syrarel.leiapp.activity.CourseLearnActivity;

public class SyncRecordReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing success extra counts as failure.
		boolean result = intent.getBooleanExtra("success", false);
		if (result) {
			context.sendBroadcast(new Intent("com.syrarel.leiapp.action.mystorecourseupdate"));
		}
		// Runs for success and failure alike; any other context gets only the update broadcast.
		if (context instanceof CourseLearnActivity) {
			((CourseLearnActivity) context).syncResult(result);
		}
	}

}
