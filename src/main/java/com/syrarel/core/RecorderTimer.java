/*
 * Counts seconds on a java.util.Timer and, after 300 ticks, cancels itself and reflectively calls
 * a named public method on a given object. It passes the one argument when a parameter type was
 * supplied. Ticks run on the timer thread, so the call goes through mHandler and runs on the
 * looper of the constructing thread.
 */
package com.syrarel.core;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class RecorderTimer extends Timer {

    private Object mInstance;
    private String mMethod;
    /**
     * Checked only when the message is handled, so setRun(false) at any point before then skips
     * the call, though the timer still stops.
     */
    private boolean isRunning;
    private Class<?> mParameterTypes;
    private Object parameter;
    private int mRecordTime;

    public RecorderTimer(Object pInstance, String pMethod, Class<?> pParameterType,
                         Object pParameter) {
        super();

        this.mInstance = pInstance;
        this.mMethod = pMethod;
        this.mParameterTypes = pParameterType;
        this.parameter = pParameter;
    }

    private Handler mHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            if (isRunning) {
                try {
                    if (mParameterTypes != null) {
                        mInstance.getClass()
                                .getMethod(mMethod, mParameterTypes)
                                .invoke(mInstance, parameter);
                    } else {
                        mInstance.getClass().getMethod(mMethod).invoke(mInstance);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public void start() {
        isRunning = true;
        // Delay and period are both 1000 ms, so 60 * 5 ticks take about five minutes. mRecordTime
        // is never reset, and a cancelled Timer cannot be scheduled again, so start works once per
        // instance.
        schedule(new TimerTask() {

            @Override
            public void run() {
                mRecordTime++;
                if (mRecordTime >= 60 * 5) {
                    // 停止计时任务
                    RecorderTimer.this.cancel();
                    mHandler.sendEmptyMessage(0);
                }
            }
        }, 1000, 1000);
    }

    public void setRun(boolean isRunning) {
        this.isRunning = isRunning;
    }

}
