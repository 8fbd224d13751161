package com.syrarel.leiapp.manager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Two shared thread pools: a short one for quick work (database writes) and a long one for slow
 * work (network). cancelAll drops both with their queued tasks; the next create makes new ones.
 */
public class ThreadManager {

    private static ThreadManager sInstance = new ThreadManager();

    private ThreadPoolExecutor mShortPool;
    private ThreadPoolExecutor mLongPool;

    private ThreadManager() {
    }

    public static ThreadManager getInstance() {
        return sInstance;
    }

    public synchronized ThreadPoolExecutor createShortPool() {
        if (mShortPool == null) {
            mShortPool = newPool(2);
        }
        return mShortPool;
    }

    public synchronized ThreadPoolExecutor createLongPool() {
        if (mLongPool == null) {
            mLongPool = newPool(4);
        }
        return mLongPool;
    }

    public synchronized void cancelAll() {
        if (mShortPool != null) {
            mShortPool.shutdownNow();
            mShortPool = null;
        }
        if (mLongPool != null) {
            mLongPool.shutdownNow();
            mLongPool = null;
        }
    }

    private ThreadPoolExecutor newPool(int size) {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(size, size, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}
