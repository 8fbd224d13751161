package com.easemob;

/**
 * Stand-in for the chat SDK 2.x (com.easemob): told of the events it registered for
 * (EMChatManager.registerEventListener), on the stand-in's worker thread.
 */
public interface EMEventListener {
    void onEvent(EMNotifierEvent event);
}
