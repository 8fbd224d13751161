package com.easemob.chat;

import java.io.File;

/**
 * Stand-in for the chat SDK 2.x (com.easemob): an image message's body.
 */
public class ImageMessageBody extends FileMessageBody {
    public ImageMessageBody(File image) {
        super(image.getAbsolutePath());
    }
}
