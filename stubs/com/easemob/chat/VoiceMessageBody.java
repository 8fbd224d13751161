package com.easemob.chat;

import java.io.File;

/**
 * Stand-in for the chat SDK 2.x (com.easemob): a voice message's body (the recording and its length in seconds).
 */
public class VoiceMessageBody extends FileMessageBody {
    private final int length;

    public VoiceMessageBody(File voice, int length) {
        super(voice.getAbsolutePath());
        this.length = length;
    }

    public int getLength() {
        return length;
    }
}
