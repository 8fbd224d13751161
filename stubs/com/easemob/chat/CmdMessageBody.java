package com.easemob.chat;

/**
 * Stand-in for the chat SDK 2.x (com.easemob): a command message's body (not shown, not kept in conversations).
 */
public class CmdMessageBody extends MessageBody {
    public String action;

    public CmdMessageBody(String action) {
        this.action = action;
    }
}
