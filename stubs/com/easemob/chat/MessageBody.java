package com.easemob.chat;

import java.io.Serializable;

/**
 * Stand-in for the chat SDK 2.x (com.easemob): the body of a message (text, image, voice or command).
 */
public abstract class MessageBody implements Serializable {
    private static final long serialVersionUID = 1L;
}
