package com.easemob;

/**
 * Stand-in for the chat SDK 2.x (com.easemob): connection state of the logged-in account.
 * onDisconnected(-1014) means the account logged in elsewhere (see com.easemob.chat.ChatServer.kick).
 */
public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int error);
}
