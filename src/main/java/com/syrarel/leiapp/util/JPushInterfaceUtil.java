/*
 * Keeps one shared static set of push tags and registers it with the JPush service, using a user
 * or account id as the alias. The open and close methods change the set and then register it
 * again. initTagsAndAlias replaces the set, resumes push if it was stopped, and first registers
 * the alias with no tags. For students it then rebuilds the tags from the notification on/off
 * preferences before registering. Timeouts (code 6002) are retried through a static counter that
 * only clearTags resets.
 */
package com.syrarel.leiapp.util;

import android.content.SharedPreferences;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.manager.ManagerFactory;

import java.util.HashSet;
import java.util.Set;

public class JPushInterfaceUtil extends JPushInterface
{
    /**
     * Prefix joined with the current class id to form a class tag, e.g. "CLASS_ID_" + "7" gives
     * "CLASS_ID_7".
     */
    public static final String CLASS_KEY = "CLASS_ID_";
    /**
     * Tag set sent with every registration from setAliasAndTagsMethod. initTagsAndAlias assigns
     * the caller's set here without copying, so later changes go into that same object.
     */
    private static Set<String> tagsAlias = new HashSet<String>();
    /**
     * Shared timeout retry counter. Starting at 1, up to four retries are made before it reaches
     * 5, and those retries are spread over all calls until clearTags resets it.
     */
    public static int timeoutRetries = 1;

    /**
     * Adds both the bare tag and its "_MSG" variant, then registers the whole set again under the
     * current user id.
     */
    public static void openNotificationForTag(String idKey)
    {
        tagsAlias.add(idKey);
        tagsAlias.add(idKey + "_MSG");

        set("" + ManagerFactory.managerFactory().accountManager().getUserId());
    }

    /**
     * Removes only the bare key; a "_MSG" variant stays in the set. The set is registered again
     * only when the key was actually present.
     */
    public static void closeNotificationForTag(String idKey)
    {
        if (tagsAlias.contains(idKey))
        {
            tagsAlias.remove(idKey);
            set("" + ManagerFactory.managerFactory().accountManager().getUserId());
        }
    }

    private static void set(String userid)
    {
        setAliasAndTagsMethod(userid);
    }

    /**
     * Empties the tag set, resets the retry counter and stops the push service for the
     * application.
     */
    public static void clearTags(String alias)
    {
        tagsAlias.clear();
        timeoutRetries = 1;
        stopPush(LEIApplication.getInstance());
    }

    public static void initTagsAndAlias(final String alias, final Set<String> tags)
    {
        tagsAlias = tags;

        if (isPushStopped(LEIApplication.getInstance()))
            resumePush(LEIApplication.getInstance());

        // Registers the alias with an empty tag set and ignores the result. The tags are set later
        // under the user id.
        setAliasAndTags(LEIApplication.getInstance(), alias, new HashSet<String>(), new TagAliasCallback()
        {
            public void gotResult(int code, String alias, Set<String> tags)
            {
            }
        });

        final String userid = "" + ManagerFactory.managerFactory().accountManager().getUserId();

        // Only students get the preference-filtered tags. Other accounts have the caller's set
        // registered directly below.
        if (ManagerFactory.managerFactory().accountManager().isStu())
        {
            SharedPreferences notifySharePre = LEIApplication.getInstance()
                    .getSharedPreferences(NotificationSettings.SHARED_NOTIFICATION_PREFERNECE_NAME, 0);
         
            initNotification(String.format(NotificationSettings.JOIN_EXIT_CLASS_NOTIFICATION, userid), notifySharePre,
                    tagsAlias);
            initNotification(String.format(NotificationSettings.STUDY_REMIND_NOTIFICATION, userid), notifySharePre,
                    tagsAlias);
            initNotification(String.format(NotificationSettings.COURSE_NOTIFICATION, userid), notifySharePre, tagsAlias);
            initNotification(String.format(NotificationSettings.FEEDBACK_REPLY_NOTIFICATION, userid), notifySharePre,
                    tagsAlias);
            initNotification(String.format(NotificationSettings.FORUM_NOTIFICATION, userid), notifySharePre, tagsAlias);

            // The five initNotification calls above have already updated tagsAlias, so this
            // registers the filtered set.
            setAliasAndTagsMethod(userid);
        }
        else
        {
            // This callback only logs and never retries, unlike setAliasAndTagsMethod.
            setAliasAndTags(LEIApplication.getInstance(), userid, tags, new TagAliasCallback()
            {
                public void gotResult(int code, String alias, Set<String> tags)
                {
                    if (code == 0)
                        LogUtil.err("-------------ok--------------");
                    else if (6002 == code)
                    {
                        LogUtil.err("-------------超时--------------");
                    }
                }
            });
        }
    }

    /**
     * The alias and the current tagsAlias are sent asynchronously. On timeout the callback calls
     * this method again with the same id, which sends whatever tagsAlias holds at that moment.
     */
    private static void setAliasAndTagsMethod(final String userID)
    {
        setAliasAndTags(LEIApplication.getInstance(), userID, tagsAlias, new TagAliasCallback()
        {
            public void gotResult(int code, String alias, Set<String> tags)
            {
                if (code == 0)
                    LogUtil.err("-------------ok--------------");
                else if (6002 == code)
                {
                    // The call comes before the increment. The counter goes 1→2→3→4→5 across four
                    // retries, then stops.
                    if (timeoutRetries < 5)
                    {
                        setAliasAndTagsMethod(userID);
                        timeoutRetries += 1;
                    }
                }
                else if (6008 == code)
                {
                    LogUtil.err("别名超长。");
                }
            }
        });
    }

    /**
     * Removes a tag together with its "_MSG" variant.
     */
    private static void removeKey(String key)
    {
        tagsAlias.remove(key);
        tagsAlias.remove(key + "_MSG");
    }

    /**
     * Clears the chat message list, then drops the class tags (keyed by class id) and the exam,
     * resource, schedule and work tags (keyed by account id). The remaining set is registered with
     * accountId as the alias.
     */
    public static void closeMyClassNotification(String accountId)
    {
        ManagerFactory.managerFactory().getMessageManager().getChatMsgList().clear();
        String myClassId = ManagerFactory.managerFactory().accountManager().getmClassID();

        removeKey(CLASS_KEY + myClassId);
        removeKey(String.format(NotificationSettings.CLASS_MESSAGE_NOTIFICATION, myClassId));
        removeKey(String.format(NotificationSettings.EXAM_NOTIFICATION, accountId));
        removeKey(String.format(NotificationSettings.RESOURCE_NOTIFICATION, accountId));
        removeKey(String.format(NotificationSettings.TEACHING_SCHEDULE_NOTIFICATION, accountId));
        removeKey(String.format(NotificationSettings.WORK_NOTIFICATION, accountId));

        set(accountId);
    }

    /**
     * Mirror of closeMyClassNotification. Each tag is added back through initNotification, so tags
     * whose preference is off stay removed.
     */
    public static void openMyClassNotification(String accountId)
    {
        SharedPreferences notifySharePre = LEIApplication.getInstance()
                .getSharedPreferences(NotificationSettings.SHARED_NOTIFICATION_PREFERNECE_NAME, 0);
        String myClassId = ManagerFactory.managerFactory().accountManager().getmClassID();

        initNotification(CLASS_KEY + myClassId, notifySharePre, tagsAlias);
        initNotification(String.format(NotificationSettings.CLASS_MESSAGE_NOTIFICATION, myClassId), notifySharePre,
                tagsAlias);
        initNotification(String.format(NotificationSettings.EXAM_NOTIFICATION, accountId), notifySharePre, tagsAlias);
        initNotification(String.format(NotificationSettings.RESOURCE_NOTIFICATION, accountId), notifySharePre,
                tagsAlias);
        initNotification(String.format(NotificationSettings.TEACHING_SCHEDULE_NOTIFICATION, accountId), notifySharePre,
                tagsAlias);
        initNotification(String.format(NotificationSettings.WORK_NOTIFICATION, accountId), notifySharePre, tagsAlias);

        set(accountId);
    }

    /**
     * A switched-off key removes both the bare key and its "_MSG" variant. Otherwise the bare key
     * is added back only when it contains "COURSE_NOTIFICATION"; the "_MSG" variant is always
     * added. For user 42, "LEI_42_COURSE_NOTIFICATION" yields both tags.
     * "LEI_42_FORUM_NOTIFICATION" yields only "LEI_42_FORUM_NOTIFICATION_MSG".
     */
    private static void initNotification(String notifyKey, SharedPreferences sharePre, Set<String> alias)
    {
        // A missing preference counts as switched on.
        boolean switchFlg = sharePre.getBoolean(notifyKey, true);
        
        if (!switchFlg)
        {
            removeKey(notifyKey);
            return;
        }
        else
        {
            // Removing the bare key first means only course keys keep it after the check below.
            if (tagsAlias.contains(notifyKey))
                tagsAlias.remove(notifyKey);
        }
        
        if (notifyKey.lastIndexOf("COURSE_NOTIFICATION") != -1)
        {
            tagsAlias.add(notifyKey);
        }
        
        tagsAlias.add(notifyKey + "_MSG");
    }
}
