/*
 * Handles JPush broadcasts, but only while the stored account has a valid token. A custom
 * message's extra JSON is parsed into a SysNotify, and its type then decides the action: send an
 * in-app broadcast, start an activity, start SyncService, or only fill in classId. Unless a branch
 * returns early, the notify is then stored through MessageManager. mContext and mExtraJson are
 * overwritten on each onReceive and read only within that call.
 */
package com.syrarel.leiapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.syrarel.leiapp.group.ui.GroupInfoActivity;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.message.manager.MessageManager;
import com.syrarel.leiapp.service.SyncService;
import com.syrarel.leiapp.util.JsonUtil;
import com.syrarel.leiapp.util.LogUtil;
import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.table.SysNotify;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationReceiver extends BroadcastReceiver {

    private Context mContext;
    private JSONObject mExtraJson;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        // Runs before the token check, which reads the account through ManagerFactory.
        ManagerFactory.checkManagerFactory(context);
        if (StringUtil.valid(ManagerFactory.managerFactory().accountManager().getAccount().getToken())) {
            Bundle bundle = intent.getExtras();
            // A registration id is only logged, nothing is stored.
            if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
                String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
                LogUtil.debug("接收Registration Id : " + regId);
            } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
                String extraString = bundle.getString(JPushInterface.EXTRA_EXTRA);
                // A missing or invalid extra string skips the message with no broadcast and no
                // storage.
                if (StringUtil.valid(extraString)) {
                    try {
                        mExtraJson = new JSONObject(extraString);
                        String content = JsonUtil.getString(mExtraJson, "content");
                        // A payload without content is dropped entirely, even for types that would
                        // otherwise only broadcast.
                        if (StringUtil.valid(content)) {
                            SysNotify notify = new SysNotify();
                            notify.setTitle(JsonUtil.getString(mExtraJson, "title"));
                            notify.setContentID(JsonUtil.getInt(mExtraJson, "id") + "");
                            long time = JsonUtil.getLong(mExtraJson, "time");
                            // When getLong yields -1 for time, the current time is used.
                            if (time == -1)
                                time = Calendar.getInstance().getTimeInMillis();
                            notify.setNotifyDate(new Date(time));
                            notify.setContent(content);
                            notify.setOpenUrl(JsonUtil.getString(mExtraJson, "openUrl"));
                            notify.setType(JsonUtil.getInt(mExtraJson, "type"));
                            notify.setOperation(JsonUtil.getInt(mExtraJson, "operation"));
                            // The first matching type wins; types matched by no branch, and those
                            // that do not return, still reach addSysNotify at the end.
                            if (notify.getType() == SysNotify.CLASS_CHANGED) {
                                mContext.sendBroadcast(new Intent("class_changed_action"));
                            } else if (notify.getType() == SysNotify.HOMEWORKLIST) {
                                mContext.sendBroadcast(new Intent("HOMEWORKLIST_ACTION"));
                            } else if (notify.getType() == SysNotify.COURSE_CHANGED) {
                                mContext.sendBroadcast(new Intent("course_changed_action"));
                            } else if (notify.getType() == SysNotify.VOTE_MESSAGE || notify.getType() == SysNotify.CLASS_TEST_MESSAGE) {
                                // Types 5, 6, 9 and 10 reuse the notify's own id field for the
                                // payload's classId.
                                notify.setId(JsonUtil.getInt(mExtraJson, "classId"));
                            } else if (notify.getType() == SysNotify.ATTENDANCE_MESSAGE && notify.getOperation() == 1) { // attendance started
                                // Both attendance operations store classId and broadcast the
                                // string contentID as attendanceID; other operations of this type
                                // match no branch and are only stored.
                                notify.setId(JsonUtil.getInt(mExtraJson, "classId"));
                                Intent attendanceIntent = new Intent("attendance");
                                attendanceIntent.putExtra("attendanceID", notify.getContentID());
                                mContext.sendBroadcast(attendanceIntent);
                            } else if (notify.getType() == SysNotify.ATTENDANCE_MESSAGE && notify.getOperation() == 2) { // attendance finished
                                notify.setId(JsonUtil.getInt(mExtraJson, "classId"));
                                Intent attendanceIntent = new Intent("attendance_finish");
                                attendanceIntent.putExtra("attendanceID", notify.getContentID());
                                mContext.sendBroadcast(attendanceIntent);
                            } else if (notify.getType() == SysNotify.DIVIDE_GROUP) {
                                Intent intentGroup = new Intent(mContext, GroupInfoActivity.class);
                                // Stays -1 when contentID does not parse after trimming, e.g. " 12
                                // " gives 12 but "abc" gives -1; the activity still starts with
                                // -1.
                                int groupID = -1;
                                try {
                                    groupID = Integer.valueOf(notify.getContentID().trim());
                                } catch (Exception e) {
                                }
                                notify.setId(JsonUtil.getInt(mExtraJson, "classId"));
                                intentGroup.putExtra("groupID", groupID);
                                // Required because the activity is started from a receiver context
                                // rather than an activity.
                                intentGroup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intentGroup);
                            } else if (notify.getType() == SysNotify.LESSON_PLAN) {
                                // 通知课程页面
                                mContext.sendBroadcast(new Intent("LESSON_PLAN").putExtra("courseID", notify.getContentID()));
                                // Returns before addSysNotify, so this type and the three below
                                // are never stored.
                                return;
                            } else if (notify.getType() == SysNotify.LESSONACTIVITY_PLAN) {
                                try {
                                    // The lesson index comes from content, not contentID; if it
                                    // fails to parse, no broadcast is sent and the method still
                                    // returns.
                                    int lessonIndex = Integer.valueOf(notify.getContent().trim());
                                    // 通知活动页面
                                    mContext.sendBroadcast(new Intent("LESSONACTIVITY_PLAN")
                                            .putExtra("courseID", notify.getContentID())
                                            .putExtra("lessonIndex", lessonIndex)
                                    );
                                } catch (Exception e) {
                                }
                                return;
                            } else if (notify.getType() == SysNotify.RESTORE_RECORD) {
                                mContext.startService(new Intent(mContext, SyncService.class).setAction("recover"));
                                return;
                            } else if (notify.getType() == SysNotify.SYNC_COURSEID) {
                                // The payload's content becomes the service action, and contentID
                                // is passed as courseID.
                                mContext.startService(new Intent(mContext, SyncService.class)
                                        .setAction(notify.getContent())
                                        .putExtra("courseID", notify.getContentID()));
                                return;
                            } else if (notify.getType() == SysNotify.NOTIF_DCTC) {
                            }
                            // Reached by every stored type; a new MessageManager is built for each
                            // message.
                            new MessageManager(mContext).addSysNotify(notify);
                        }
                    } catch (JSONException e) {
                        // A malformed extra string only logs its stack trace; nothing is broadcast
                        // or stored.
                        e.printStackTrace();
                    }
                }
            } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {

            } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {

            }
        }
    }
}
