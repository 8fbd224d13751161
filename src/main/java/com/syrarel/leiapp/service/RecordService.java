/*
 * Runs RecordManager.update on the IntentService worker thread, logging at error level before and
 * after so the start and end of the call show in the log.
 */
package com.syrarel.leiapp.service;

import android.app.IntentService;
import android.content.Intent;

import com.syrarel.leiapp.manager.RecordManager;
import com.syrarel.leiapp.util.LogUtil;

public class RecordService extends IntentService {

    public RecordService() {
        super("RecordService");
    }

    public RecordService(String name) {
            super(name);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtil.err("before update");
        RecordManager.update();
        LogUtil.err("after update");
    }
}
