/*
 * Keeps a message as plain fields that fields() flattens to an array and of() rebuilds; both the
 * Parcel transport and received() take that path, and of() copies the attribute map but shares the
 * same body object.
 */
package com.easemob.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.easemob.exceptions.EaseMobException;

import java.util.HashMap;
import java.util.UUID;

/**
 * Stand-in for the chat SDK 2.x (com.easemob): a chat message (one body, string/int attributes). Parcelable,
 * since callers pass it in Intents; not Serializable (Intent.putExtra would be ambiguous): fields() is what
 * the Parcel and the stand-in's store file hold.
 */
public class EMMessage implements Parcelable {

    public enum Type {
        TXT, IMAGE, VOICE, CMD
    }

    public enum ChatType {
        Chat, GroupChat
    }

    String msgId = UUID.randomUUID().toString();
    final Type type;
    ChatType chatType = ChatType.Chat;
    String from;
    String to;
    long msgTime = System.currentTimeMillis();
    boolean unread;
    MessageBody body;
    HashMap<String, Object> attributes = new HashMap<String, Object>();

    private EMMessage(Type type) {
        this.type = type;
    }

    /** A message to send, from the logged-in account. */
    public static EMMessage createSendMessage(Type type) {
        EMMessage msg = new EMMessage(type);
        msg.from = ChatServer.state.user;
        return msg;
    }

    /** A received message (unread), to the logged-in account. */
    public static EMMessage createReceiveMessage(Type type) {
        EMMessage msg = new EMMessage(type);
        msg.to = ChatServer.state.user;
        msg.unread = true;
        return msg;
    }

    Object[] fields() {
        return new Object[] {msgId, type, chatType, from, to, msgTime, unread, body, attributes};
    }

    @SuppressWarnings("unchecked")
    static EMMessage of(Object[] fields) {
        EMMessage msg = new EMMessage((Type) fields[1]);
        msg.msgId = (String) fields[0];
        msg.chatType = (ChatType) fields[2];
        msg.from = (String) fields[3];
        msg.to = (String) fields[4];
        msg.msgTime = (Long) fields[5];
        msg.unread = (Boolean) fields[6];
        msg.body = (MessageBody) fields[7];
        msg.attributes = new HashMap<String, Object>((HashMap<String, Object>) fields[8]);
        return msg;
    }

    /** The copy that reaches a recipient: same id, unread. */
    EMMessage received() {
        EMMessage msg = of(fields());
        msg.unread = true;
        return msg;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public Type getType() {
        return type;
    }

    public String getTo() {
        return to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /** The recipient: a user, or the group id for a group message. */
    public void setReceipt(String to) {
        this.to = to;
    }

    public String getMsgId() {
        return msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    public MessageBody getBody() {
        return body;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void setAttribute(String name, int value) {
        attributes.put(name, value);
    }

    /** An attribute set to null reads back as null; a missing one or an int throws. */
    public String getStringAttribute(String name) throws EaseMobException {
        Object value = attributes.get(name);
        if (!attributes.containsKey(name) || (value != null && !(value instanceof String))) {
            throw new EaseMobException("no string attribute " + name);
        }
        return (String) value;
    }

    public String getStringAttribute(String name, String defaultValue) {
        try {
            return getStringAttribute(name);
        } catch (EaseMobException e) {
            return defaultValue;
        }
    }

    public int getIntAttribute(String name) throws EaseMobException {
        Object value = attributes.get(name);
        if (!(value instanceof Integer)) {
            throw new EaseMobException("no int attribute " + name);
        }
        return (Integer) value;
    }

    public int getIntAttribute(String name, int defaultValue) {
        Object value = attributes.get(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeSerializable(fields());
    }

    public static final Parcelable.Creator<EMMessage> CREATOR = new Parcelable.Creator<EMMessage>() {
        @Override
        public EMMessage createFromParcel(Parcel in) {
            return of((Object[]) in.readSerializable());
        }

        @Override
        public EMMessage[] newArray(int size) {
            return new EMMessage[size];
        }
    };
}
