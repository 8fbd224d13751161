/*
 * Keeps one status bar notification for incoming chat messages and counts them between resets.
 * onNewMsg raises the count and turns the message into a line of text. It builds the notification
 * on a channel where the platform needs one and posts it under a fixed id, so each new message
 * replaces the one shown. reset clears the count and removes the notification under that same id.
 * Both methods are synchronized, so the count and the posted notification stay in step when
 * messages arrive on several threads.
 */
package com.easemob.applib.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

/**
 * Status bar notification of new chat messages: onNewMsg shows (or updates) one notification with the
 * latest message and the count since the last reset(); tapping it opens the app. reset() removes it, when
 * the user looks at the messages.
 */
public class HXNotifier {
    /**
     * Fixed id shared by notify and cancel and used as the PendingIntent request code; reusing it
     * is what makes each message replace the one shown rather than add another.
     */
    private static final int NOTIFY_ID = 0x4858;
    private static final String CHANNEL_ID = "chat_message";
    private final Context appContext;
    private final NotificationManager manager;
    /**
     * Messages since the last reset(); the title shows it only once it passes 1.
     */
    private int count;

    public HXNotifier(Context context) {
        appContext = context.getApplicationContext();
        manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public synchronized void onNewMsg(EMMessage message) {
        count++;
        String content;
        // Only text messages show their body; images get one fixed label and every other type, not
        // only voice, gets the second label.
        if (message.getType() == EMMessage.Type.TXT) {
            content = ((TextMessageBody) message.getBody()).getMessage();
        } else if (message.getType() == EMMessage.Type.IMAGE) {
            content = "[图片]";
        } else {
            content = "[语音]";
        }
        CharSequence appName = appContext.getApplicationInfo().loadLabel(appContext.getPackageManager());
        String ticker = message.getFrom() + ": " + content;

        Notification.Builder builder;
        // From API 26 a notification needs a channel; repeating the call with the same id on each
        // message does not add a second channel.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "消息", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(appContext, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(appContext);
        }
        Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for the fixed request code; FLAG_IMMUTABLE
        // is added only from API 23, where the flag exists.
        PendingIntent pending = PendingIntent.getActivity(appContext, NOTIFY_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        // After three messages the title is the app name followed by the count in brackets;
        // auto-cancel removes the notification on a tap, but count keeps growing until reset() is
        // called.
        builder.setSmallIcon(appContext.getApplicationInfo().icon)
                .setContentTitle(count > 1 ? appName + " (" + count + "条新消息)" : appName)
                .setContentText(ticker)
                .setTicker(ticker)
                .setWhen(message.getMsgTime())
                .setAutoCancel(true)
                .setContentIntent(pending);
        manager.notify(NOTIFY_ID, builder.getNotification());
    }

    public synchronized void reset() {
        // Zeroing first means the next message after a reset shows the plain app name as title.
        count = 0;
        manager.cancel(NOTIFY_ID);
    }
}
