/*
 * Names the SharedPreferences files and the keys stored in them for account data, user settings,
 * class membership, course sync timestamps and one-time hints. Stored values are looked up by
 * these exact strings, so changing any character makes the next read find nothing under the new
 * key. The user and application preference-file names hold the same string, so both resolve to one
 * file, and most keys share a common leading word.
 */
package com.syrarel.leiapp.util;

/**
 * @Description: SharePreference保存的key值
 *
 */
public class ApplicationSettings {

    /**
     * Unlike every other field here this one is not final, so it can be reassigned at runtime; any
     * reassignment changes which file later lookups through this field open.
     */
    public static String SHARED_USER_PREFERNECE_NAME  = "BankAppSharedPreference";
    public static final String SHARED_APPLICATION_PREFERNECE_NAME = "BankAppSharedPreference";
    public static final String SHARED_APPLICATION_PREFERNECE_CHAT_FIRSTREMIND = "BankAppSharedPreferenceChatFirstRemind";
    public static final String SHARED_APPLICATION_PREFERNECE_CLASSTEST_FIRSTREMIND = "BankAppSharedPreferenceClassTestFirstRemind";
    public static final String SHARED_APPLICATION_PREFERNECE_KEY_ACCOUNT_LOGIN_NAME = "BankAppSharedPreferenceKeyAccountLoginName";
    public static final String SHARED_APPLICATION_PREFERNECE_KEY_ACCOUNT_PASSWORD = "BankAppSharedPreferenceKeyAccountPassword";
    public static final String SHARED_APPLICATION_PREFERNECE_KEY_ACCOUNT_TOKEN = "BankAppSharedPreferenceKeyAccountToken";
    public static final String SHARED_APPLICATION_PREFERNECE_KEY_ACCOUNT_USER_ID = "BankAppSharedPreferenceKeyAccountUserId";
    public static final String SHARED_APPLICATION_PREFERNECE_KEY_ACCOUNT_USER_NAME = "BankAppSharedPreferenceKeyAccountUserName";
    /**
     * The key string itself ends in a version-like suffix, so raising that suffix starts from an
     * empty entry and leaves a value stored under the old key unread.
     */
    public static final String SHARED_APPLICATION_PREFERNECE_KEY_TUTORIAL_VERSION = "BankAppSharedPreferenceKeyTurorialVersion2.0.3";
    public static final String SHARED_APPLICATION_PREFERNECE_KEY_SETTING_VOICE = "BankAppSharedPreferenceKeySettingVoice";
    public static final String SHARED_APPLICATION_PREFERNECE_KEY_SETTING_NOTIFICATION = "BankAppSharedPreferenceKeySettingNotification";
    /**
     * This key and AUTO_SYNC_ON_WIFI at the end are different strings, so they store two separate
     * values.
     */
    public static final String SHARED_APPLICATION_PREFERNECE_KEY_SETTING_WIFI = "BankAppSharedPreferenceKeySettingWifi";
    public static final String SHARED_APPLICATION_PREFERNECE_KEY_SETTING_FONT = "BankAppSharedPreferenceKeySettingFont";
    public static final String SHARED_APPLICATION_PREFERNECE_KEY_UPDATE = "BankAppSharedPreferenceKeyUpdate";
    public static final String SHARED_APPLICATION_PREFERNECE_KEY_FIRST_LOGIN = "BankAppSharedPreferenceKeyFirstLogin";
    public static final String SHARED_APPLICATION_PREFERNECE_KEY_USER_CLASS_ID = "BankAppSharedPreferenceKeyClassID";
    public static final String SHARED_APPLICATION_PREFERNECE_KEY_USER_CLASS_NAME = "BankAppSharedPreferenceKeyClassName";
    public static final String SHARED_APPLICATION_PREFERNECE_KEY_USER_CLASS_STATUS = "BankAppSharedPreferenceKeyClassStatus";
    public static final String SHARED_APPLICATION_PREFERNECE_KEY_DEVICE_TOKEN = "BankAppSharedPreferenceKeyDeviceToken";
    public static final String SHARED_APPLICATION_PREFERNECE_KEY_USER_STU = "BankAppSharedPreferenceKeyStu";
    public static final String SHARED_APPLICATION_PREFERNECE_KEY_USER_STU_NUMBER = "BankAppSharedPreferenceKeyStuNumber";
    public static final String SHARED_APPLICATION_PREFERNECE_KEY_USER_PWD = "BankAppSharedPreferenceKeyPWD";
    public static final String SHARED_APPLICATION_PREFERNECE_KEY_USER_SCHOOL = "BankAppSharedPreferenceKeySchool";
    public static final String SHARED_USER_PREFERNECE_KEY_COURSE_LEARNING = "BankAppSharedPreferenceKeyCourseLearning";
    public static final String SHARED_USER_PREFERNECE_KEY_MY_STORE_TIMESTAMP = "BankAppSharedPreferenceKeyMyStoreTimestamp";         //我的课程更新时间
    public static final String SHARED_USER_PREFERNECE_KEY_STORE_TIMESTAMP = "BankAppSharedPreferenceKeyStoreTimestamp";       //全部课程更新时间
    public static final String SHARED_USER_PREFERNECE_KEY_COURSE_SYNC_DATE = "BankAppSharedPreferenceKeySettingSyncDate";       //更新时间

    /**
     * These four values end in an underscore, so a caller that appends an identifier gets a
     * separate key per identifier rather than one shared key.
     */
    public static final String HINT_MORE = "hint_more_";                //"更多"模块
    public static final String HINT_SETTING = "hint_setting_";      //"设置"模块
    public static final String LESSON_DOWNLOAD_FIRST_REMIND = "LessonDownloadRemind_";      //课程离线缓存第一次提示
    public static final String NEW_FEATURE = "hint_new_";      //新版本主页提示

    /**
     * Unlike the keys above, these two drop the common leading word; AUTO_SYNC_ON_WIFI's value
     * equals its own name.
     */
    public static final String SHARED_NEW_FEATURE_1 = "SharedPreferenceKeyNewFeature1";
    public static final String AUTO_SYNC_ON_WIFI = "AUTO_SYNC_ON_WIFI";
}
