package com.easemob;

/**
 * Stand-in for the chat SDK 2.x (com.easemob): result of an asynchronous call (login, logout, send).
 * The stand-in calls it on its own worker thread, like the SDK does; callers post to the UI themselves.
 */
public interface EMCallBack {
    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
