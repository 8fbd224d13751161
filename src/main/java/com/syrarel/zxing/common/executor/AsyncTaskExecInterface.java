package com.syrarel.zxing.common.executor;

import android.os.AsyncTask;

/**
 * Executes an AsyncTask with the given arguments.
 */

public interface AsyncTaskExecInterface {

  <T> void execute(AsyncTask<T,?,?> task, T... args);

}
