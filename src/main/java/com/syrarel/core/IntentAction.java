/*
 * Holds the custom broadcast action strings the app sends and listens for; the class only carries
 * constants and is used by reference, e.g. NETWORK_CONNECTED from the connectivity receiver.
 */
package com.syrarel.core;

public final class IntentAction {

    /**
     * 网络连接恢复
     */
    public static final String NETWORK_CONNECTED = "com.syrarel.intent.network.connected";

    /**
     * 网络连接断开
     */
    public static final String NETWORK_DISCONNECTED = "com.syrarel.intent.network.disconnected";

    /**
     * 更新用户界面命令
     */
    public static final String UPDATE_USER = "com.syrarel.intent.updateuser";

    /**
     * App版本升级检查
     */
    public static final String APP_UPDATE = "com.syrarel.intent.app.checkupdate";

    public static final String LOGIN_WITH_OTHER_WHERE = "com.syrarel.intent.loginwithotherwhere";
}
