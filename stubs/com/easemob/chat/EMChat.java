package com.easemob.chat;

import android.content.Context;

/**
 * Stand-in for the chat SDK 2.x (com.easemob): the SDK's entry point. init(Context) opens the stand-in's
 * store (ChatServer) as a new process would; a previous login is kept (auto-login).
 */
public class EMChat {
    private static final EMChat instance = new EMChat();
    boolean appInited;

    public static EMChat getInstance() {
        return instance;
    }

    public void init(Context context) {
        ChatServer.open(context);
        appInited = false;
        EMChatManager.instance = new EMChatManager();
    }

    /** The app is ready for events. */
    public void setAppInited() {
        appInited = true;
    }

    public boolean isLoggedIn() {
        return ChatServer.state.user != null;
    }
}
