package com.easemob.exceptions;

/**
 * Stand-in for the chat SDK 2.x (com.easemob): error of a synchronous call to the chat service.
 */
public class EaseMobException extends Exception {
    public EaseMobException(String message) {
        super(message);
    }
}
