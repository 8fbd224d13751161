package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.exceptions.EaseMobException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the chat SDK 2.x (com.easemob): login, accounts, messages and conversations of the logged-in
 * account, kept by ChatServer. Callbacks and listeners are called on the stand-in's worker thread.
 */
public class EMChatManager {
    static EMChatManager instance = new EMChatManager();
    final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();

    public static EMChatManager getInstance() {
        return instance;
    }

    /** Fails with -1005 when the account doesn't exist (callers then create it), -1006 on a wrong password. */
    public void login(final String user, final String password, final EMCallBack callback) {
        ChatServer.worker.execute(new Runnable() {
            @Override
            public void run() {
                int code = ChatServer.login(user, password);
                if (code == -1005) {
                    callback.onError(code, "user not found: " + user);
                } else if (code != 0) {
                    callback.onError(code, "invalid password");
                } else {
                    for (EMConnectionListener l : connectionListeners) {
                        l.onConnected();
                    }
                    callback.onSuccess();
                }
            }
        });
    }

    public void logout(final EMCallBack callback) {
        ChatServer.worker.execute(new Runnable() {
            @Override
            public void run() {
                ChatServer.logout();
                callback.onSuccess();
            }
        });
    }

    public void createAccountOnServer(String user, String password) throws EaseMobException {
        ChatServer.createAccount(user, password);
    }

    public void addConnectionListener(EMConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void updateCurrentUserNick(String nick) {
        ChatServer.setNick(nick);
    }
}
