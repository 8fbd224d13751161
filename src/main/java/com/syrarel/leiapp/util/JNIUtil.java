package com.syrarel.leiapp.util;

/**
 * @Description: 动态库获取链接
 *
 */
public class JNIUtil {
    
    static {
        // Runs once, when the class is first used. If the library cannot be loaded, class
        // initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("jniutil");
    }

    /**
     * Retrieve Web Host Url
     */
    public static native String getWebHost();
    
    /**
     * Retrieve Server Host Url
     */
    public static native String getServerHost();
    
    /**
     * Retrieve Host Url
     */
    public static native String getHost();

    /**
     * Retrieve AliYun Host Url
     */
    public static native String getAliHost();

    /**
     * Retrieve QiNiu Host Url
     */
    public static native String getQiNiuDomain();
    /**
     * type is passed unchanged to the native side, which builds the URL.
     */
    public static native String getUploadUrl(String type);

}
