package com.easemob.chat;

import android.content.Context;

/**
 * Stand-in for the chat SDK 2.x (com.easemob): the SDK's entry point. init(Context) opens the stand-in's
 * store (ChatServer) as a new process would (listeners of before are gone); a previous login
 * is kept (auto-login). Until setAppInited() new messages are held, not told to listeners.
 */
public class EMChat {
    private static final EMChat instance = new EMChat();
    volatile boolean appInited;

    public static EMChat getInstance() {
        return instance;
    }

    public void init(Context context) {
        ChatServer.open(context);
        appInited = false;
        EMChatManager.instance = new EMChatManager();
        EMGroupManager.instance = new EMGroupManager();
    }

    /** The app is ready for events: new messages are told to the event listeners from now on (held ones first). */
    public void setAppInited() {
        appInited = true;
        ChatServer.worker.execute(() -> EMChatManager.getInstance().releaseHeld());
    }

    public boolean isLoggedIn() {
        return ChatServer.state.user != null;
    }
}
