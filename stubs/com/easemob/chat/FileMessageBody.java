package com.easemob.chat;

/**
 * Stand-in for the chat SDK 2.x (com.easemob): a body with a file (image, voice). Sending the message uploads
 * the file to the stand-in's file store, which gives the remote URL.
 */
public abstract class FileMessageBody extends MessageBody {
    final String localUrl;
    String remoteUrl;

    FileMessageBody(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }
}
