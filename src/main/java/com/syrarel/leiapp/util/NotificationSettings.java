/*
 * Defines the shared-preferences file name and the format strings for notification keys. Each key,
 * once formatted with an id, serves both as a preference key holding an on/off switch and as a
 * push tag name.
 */
package com.syrarel.leiapp.util;

public class NotificationSettings
{
    /**
     * Name of the preference file that holds each notification's on/off flag; JPushInterfaceUtil
     * reads it.
     */
    public static final String SHARED_NOTIFICATION_PREFERNECE_NAME = "NOFITICATIONSHAREPREFERNCE";

    /**
     * The %s takes a user, account or class id, e.g. "LEI_42_" for id 42.
     */
    private static final String NOTIFICATION_KEY_PREFIX = "LEI_%s_";

    /**
     * The only key kind whose bare tag is kept by initNotification, because the key contains
     * "COURSE_NOTIFICATION".
     */
    public static final String COURSE_NOTIFICATION = NOTIFICATION_KEY_PREFIX + "COURSE_NOTIFICATION";

    public static final String STUDY_REMIND_NOTIFICATION = NOTIFICATION_KEY_PREFIX + "SR_NOTIFICATION";

    public static final String JOIN_EXIT_CLASS_NOTIFICATION = NOTIFICATION_KEY_PREFIX + "CLASS_NOTIFICATION";

    public static final String FEEDBACK_REPLY_NOTIFICATION = NOTIFICATION_KEY_PREFIX + "FR_NOTIFICATION";

    public static final String FORUM_NOTIFICATION = NOTIFICATION_KEY_PREFIX + "FORUM_NOTIFICATION";

    public static final String CLASS_MESSAGE_NOTIFICATION = NOTIFICATION_KEY_PREFIX + "CM_NOTIFICATION";

    public static final String EXAM_NOTIFICATION = NOTIFICATION_KEY_PREFIX + "EXAM_NOTIFICATION";

    public static final String RESOURCE_NOTIFICATION = NOTIFICATION_KEY_PREFIX + "RESOURCE_NOTIFICATION";

    public static final String TEACHING_SCHEDULE_NOTIFICATION = NOTIFICATION_KEY_PREFIX + "TS_NOTIFICATION";

    public static final String WORK_NOTIFICATION = NOTIFICATION_KEY_PREFIX + "WORK_NOTIFICATION";

}
