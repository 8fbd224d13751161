/*
 * Keeps one shared instance that runs a daily repeating task from 20:00 and builds exam-reminder
 * notifications from Handler messages. startTask and killTask share the timer and task fields, and
 * killTask clears both so a later startTask creates a fresh Timer. notifyExam hands text to
 * notifyHandler, so the notification is built on the handler's thread.
 */
package com.syrarel.leiapp.util;

import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TimerTaskUtil {
	private static TimerTaskUtil timerUtil;
	private static final long oneDay = 86400 * 1000;// 一天一次

	private static final String EXAM_REMIND = "您明天有一场考试%s:%s,加油哦!";
	private TimerTask examTask;
	private Timer timer;
	private Context context;

	private TimerTaskUtil() {
	}

	public static TimerTaskUtil newInstance() {
		if (timerUtil == null) {
			timerUtil = new TimerTaskUtil();
		}
		return timerUtil;
	}

	/**
	 * 开始每日任务
	 */
	public void startTask(Context ctx) {
		// Only the first non-null Context is kept, and later calls reuse it.
		if (context == null) {
			context = ctx;
		}
		if (timer == null) {
			timer = new Timer();
		}
		Calendar calendar = Calendar.getInstance();
		// Milliseconds are not reset. If today's 20:00 has already passed, Timer runs the task at
		// once and then every 24 hours.
		calendar.set(Calendar.HOUR_OF_DAY, 20);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		examTask = new ExamTask();
		Date start = calendar.getTime();
		timer.schedule(examTask, start, oneDay);
	}

	/**
	 * 关闭所有任务
	 */
	public void killTask() {
		if (examTask != null) {
			this.examTask.cancel();
		}
		this.examTask = null;
		if (timer != null) {
			timer.cancel();
		}
		// A cancelled Timer throws when asked to schedule, so the field is cleared and startTask
		// builds a new one.
		this.timer = null;
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates this instance, so
	 * newInstance must first be called on a Looper thread such as the main thread.
	 */
	private Handler notifyHandler = new Handler() {

		@Override
		public void dispatchMessage(android.os.Message msg) {
			String content = "" + msg.obj;
			final int what = msg.what;
			Notification notification = new Notification(R.drawable.icon_status, content,
					System.currentTimeMillis());
			notification.when = System.currentTimeMillis();
			notification.icon = R.drawable.notify;
			notification.defaults = Notification.DEFAULT_ALL;
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.contentView = new RemoteViews(LEIApplication.getInstance().getPackageName(),
					R.layout.customer_notitfication_layout);
			notification.contentView.setTextViewText(R.id.time,
					DateUtil.formDate(Calendar.getInstance().getTime()));
			notification.contentView.setTextViewText(R.id.title, "考试提醒");
			notification.contentView.setTextViewText(R.id.text, content);
		};
	};

	/**
	 * 发送通知
	 * 
	 * @param content
	 */
	private void notifyExam(String content, int index) {
		Message msg = Message.obtain();
		msg.obj = content;
		msg.what = index;
		this.notifyHandler.sendMessage(msg);
	}

	class ExamTask extends TimerTask {

		@Override
		public void run() {
		}

	}
}
