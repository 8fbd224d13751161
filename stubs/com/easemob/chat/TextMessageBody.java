package com.easemob.chat;

/**
 * Stand-in for the chat SDK 2.x (com.easemob): a text message's body.
 */
public class TextMessageBody extends MessageBody {
    private final String message;

    public TextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
