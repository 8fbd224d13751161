// Stand-in for the chat SDK 2.x (com.easemob): login, accounts, messages and conversations of the logged-in
// account, kept by ChatServer. Callbacks and listeners are called on the stand-in's worker thread.
package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.exceptions.EaseMobException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    static EMChatManager instance = new EMChatManager();
    final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
    private final ConcurrentHashMap<EMEventListener, List<EMNotifierEvent.Event>> eventListeners = new ConcurrentHashMap<EMEventListener, List<EMNotifierEvent.Event>>();
    /** New messages that arrived before EMChat.setAppInited() (worker thread only). */
    private final List<EMMessage> held = new ArrayList<EMMessage>();

    public static EMChatManager getInstance() {
        return instance;
    }

    /** Fails with -1005 when the account doesn't exist (callers then create it), -1006 on a wrong password. */
    public void login(final String user, final String password, final EMCallBack callback) {
        ChatServer.worker.execute(() -> {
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
        });
    }

    public void logout(final EMCallBack callback) {
        ChatServer.worker.execute(() -> {
            ChatServer.logout();
            callback.onSuccess();
        });
    }

    public void createAccountOnServer(String user, String password) throws EaseMobException {
        ChatServer.createAccount(user, password);
    }

    public void addConnectionListener(EMConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public void updateCurrentUserNick(String nick) {
        ChatServer.setNick(nick);
    }

    public void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
        eventListeners.put(listener, Arrays.asList(events));
    }

    public void unregisterEventListener(EMEventListener listener) {
        eventListeners.remove(listener);
    }

    /** On the worker: tells the listeners registered for it of a message that reached the logged-in account. */
    void onNewMessage(EMMessage msg) {
        if (!EMChat.getInstance().appInited) {
            held.add(msg);
            return;
        }
        EMNotifierEvent.Event event = msg.type == EMMessage.Type.CMD
                ? EMNotifierEvent.Event.EventNewCMDMessage : EMNotifierEvent.Event.EventNewMessage;
        eventListeners.forEach((listener, events) -> {
            if (events.contains(event)) {
                listener.onEvent(new EMNotifierEvent(event, msg));
            }
        });
    }

    void releaseHeld() {
        List<EMMessage> messages = new ArrayList<EMMessage>(held);
        held.clear();
        messages.forEach(this::onNewMessage);
    }

    /** Sends from the logged-in account (uploading an image's or voice's file first); fails with -1. */
    public void sendMessage(final EMMessage msg, final EMCallBack callback) {
        ChatServer.worker.execute(() -> {
            if (ChatServer.state.user == null) {
                callback.onError(-1, "not logged in");
                return;
            }
            msg.from = ChatServer.state.user;
            try {
                if (msg.body instanceof FileMessageBody) {
                    ChatServer.upload((FileMessageBody) msg.body);
                    callback.onProgress(100, "uploaded");
                }
                ChatServer.deliver(msg);
            } catch (EaseMobException | IOException e) {
                callback.onError(-1, e.toString());
                return;
            }
            callback.onSuccess();
        });
    }

    /** The logged-in account's conversations by user name or group id. */
    public Hashtable<String, EMConversation> getAllConversations() {
        String user = ChatServer.state.user;
        return user == null ? new Hashtable<String, EMConversation>() : ChatServer.conversations(user);
    }

    /** The conversation with a user or group, new and empty if there was none. */
    public EMConversation getConversation(String username) {
        return ChatServer.conversation(ChatServer.state.user, username, ChatServer.state.groups.containsKey(username));
    }

    public boolean deleteConversation(String username, boolean isGroup, boolean deleteMessages) {
        synchronized (ChatServer.class) {
            boolean deleted = getAllConversations().remove(username) != null;
            ChatServer.save();
            return deleted;
        }
    }

    public EMMessage getMessage(String msgId) {
        synchronized (ChatServer.class) {
            for (EMConversation conversation : getAllConversations().values()) {
                for (EMMessage msg : conversation.messages) {
                    if (msg.msgId.equals(msgId)) {
                        return msg;
                    }
                }
            }
            return null;
        }
    }

    /** Puts a message (e.g. a notice made in the app) into the logged-in account's conversations; kept in memory either way. */
    public void importMessage(EMMessage msg, boolean addToConversation) {
        synchronized (ChatServer.class) {
            ChatServer.store(ChatServer.state.user, msg);
            ChatServer.save();
        }
    }
}
