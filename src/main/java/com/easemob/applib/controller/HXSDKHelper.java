package com.easemob.applib.controller;

import com.easemob.applib.model.HXNotifier;

/**
 * Base of the chat SDK helper: the one helper the app creates (DemoHXSDKHelper) becomes the instance
 * that getInstance() returns; it holds the notifier for new messages, made when the SDK is initialised.
 */
public abstract class HXSDKHelper {
    private static HXSDKHelper me;
    protected HXNotifier notifier;

    protected HXSDKHelper() {
        me = this;
    }

    public static HXSDKHelper getInstance() {
        return me;
    }

    public HXNotifier getNotifier() {
        return notifier;
    }
}
