/*
 * Holds a message's text and type together with its sender's name and role. Only message and
 * msgType can be read back.
 */
package com.syrarel.leiapp.message.model;

/**
 * The newest class message from someone else, with its sender's name and role (MessageLoader).
 */
public class LastMessageModel {
    private String message;
    /**
     * This is an Integer, so it stays null until set.
     */
    private Integer msgType;
    private String sendUserName;
    private int userRole;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getMsgType() {
        return msgType;
    }

    public void setMsgType(Integer msgType) {
        this.msgType = msgType;
    }

    public void setSendUserName(String sendUserName) {
        this.sendUserName = sendUserName;
    }

    public void setUserRole(int userRole) {
        this.userRole = userRole;
    }
}
