package com.easemob.applib;

import android.content.Context;

import com.easemob.EMCallBack;
import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.applib.model.HXNotifier;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;

/**
 * The app's chat SDK helper, created once by LEIApplication: initialises the SDK when the app starts
 * and logs the account out of the chat service.
 */
public class DemoHXSDKHelper extends HXSDKHelper {

    public void onInit(Context context) {
        EMChat.getInstance().init(context);
        notifier = new HXNotifier(context);
    }

    /** Logs out of the chat service; the notification of new messages goes with the account. */
    public void logout(final EMCallBack callback) {
        notifier.reset();
        EMChatManager.getInstance().logout(callback);
    }
}
