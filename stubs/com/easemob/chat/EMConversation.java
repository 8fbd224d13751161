/*
 * Messages are kept as a transient list and serialized as EMMessage.fields() arrays, rebuilt
 * through EMMessage.of on reading; each change to unread flags or the list rewrites the whole
 * ChatServer store under its class lock.
 */
package com.easemob.chat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chat SDK 2.x (com.easemob): the messages with one user or in one group, oldest first.
 * The stand-in keeps them all in memory (and in its store file).
 */
public class EMConversation implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String userName;
    private final boolean group;
    transient List<EMMessage> messages = new ArrayList<EMMessage>();

    EMConversation(String userName, boolean group) {
        this.userName = userName;
        this.group = group;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        ArrayList<Object[]> fields = new ArrayList<Object[]>();
        for (EMMessage msg : messages) {
            fields.add(msg.fields());
        }
        out.writeObject(fields);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        messages = new ArrayList<EMMessage>();
        for (Object[] fields : (List<Object[]>) in.readObject()) {
            messages.add(EMMessage.of(fields));
        }
    }

    public List<EMMessage> getAllMessages() {
        return messages;
    }

    public int getAllMsgCount() {
        return messages.size();
    }

    public String getUserName() {
        return userName;
    }

    public boolean isGroup() {
        return group;
    }

    /** Loads from the store the messages before startMsgId that aren't in memory: here all are, so none. */
    public List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        return new ArrayList<EMMessage>();
    }

    public void removeMessage(String msgId) {
        synchronized (ChatServer.class) {
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).msgId.equals(msgId)) {
                    messages.remove(i);
                    break;
                }
            }
            ChatServer.save();
        }
    }

    public void resetUnreadMsgCount() {
        synchronized (ChatServer.class) {
            for (EMMessage msg : messages) {
                msg.unread = false;
            }
            ChatServer.save();
        }
    }

    public int getUnreadMsgCount() {
        int count = 0;
        synchronized (ChatServer.class) {
            for (EMMessage msg : messages) {
                if (msg.unread) {
                    count++;
                }
            }
        }
        return count;
    }

    public EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }
}
