/*
 * Shows up to two live attendance sessions as cards, each with a per-second countdown and a
 * pulsing indicator, and keeps the screen on while open. Attendance IDs arrive from the launching
 * intent and from the newattendance broadcast. getNewAttendance fetches each one, stores it in
 * mAttendances along with its seconds in mUserTime or mUserTime1, then calls start(), which fills
 * the cards and restarts two self-rescheduling handlers. mHandler updates the timers every second
 * and closes the screen once the shown timers read 00:00, while mAnimHandler cycles the oval
 * images. onDestroy stops both handlers and the receiver.
 */
package com.syrarel.leiapp.attendance.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.applib.controller.HXSDKHelper;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.attendance.manager.AttendanceManager;
import com.syrarel.leiapp.attendance.model.Attendance;
import com.syrarel.leiapp.attendance.model.AttendanceHis;
import com.syrarel.leiapp.attendance.util.AttendanceUtil;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

public class NewAttendanceActivity extends BaseActivity{

	private LinearLayout mNewAttendance, mNewAttendance1;
	private TextView time, username, classname, time1, username1, classname1;
	private ImageView headImg, headImg1, mAtt1Oval1, mAtt1Oval2, mAtt2Oval1,
			mAtt2Oval2;
	/**
	 * Index 0 drives the first card and its fields, and index 1 drives the second. No more than
	 * two sessions are ever added.
	 */
	private Vector<Attendance> mAttendances = new Vector<Attendance>();
	private Attendance mAttendance;
	/**
	 * Seconds left for cards 0 and 1, seeded from getTime() * 60. A value of 0 means not yet
	 * seeded. They count down only once mIsCalc is set.
	 */
	private long mUserTime, mUserTime1;
	private AttendanceManager mAttendanceManager = new AttendanceManager(this);
	private BroadcastReceiver mReceiver;
	/**
	 * A single animation instance is shared by all four ovals. Its listener reveals whichever oval
	 * comes next in each visible card.
	 */
	private AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
	/**
	 * Once true, every card uses the local countdown instead of the clock-based remaining time for
	 * the rest of the activity's life.
	 */
	private boolean mIsCalc;
	/**
	 * Set in onDestroy so that start() ignores fetch results arriving after the activity is gone.
	 */
	private boolean mDestroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_attendance);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		alphaAnimation.setDuration(300);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Runs after each 300 ms fade. The first still-invisible oval of each visible card
				// is made visible, and when both ovals already are, both are hidden so the pulse
				// starts again from empty.
				if (mNewAttendance.getVisibility() == View.VISIBLE) {
					if (mAtt1Oval1.getVisibility() == View.INVISIBLE)
						mAtt1Oval1.setVisibility(View.VISIBLE);
					else if (mAtt1Oval2.getVisibility() == View.INVISIBLE)
						mAtt1Oval2.setVisibility(View.VISIBLE);
					else {
						mAtt1Oval1.setVisibility(View.INVISIBLE);
						mAtt1Oval2.setVisibility(View.INVISIBLE);
					}
				}
				if (mNewAttendance1.getVisibility() == View.VISIBLE) {
					if (mAtt2Oval1.getVisibility() == View.INVISIBLE)
						mAtt2Oval1.setVisibility(View.VISIBLE);
					else if (mAtt2Oval2.getVisibility() == View.INVISIBLE)
						mAtt2Oval2.setVisibility(View.VISIBLE);
					else {
						mAtt2Oval1.setVisibility(View.INVISIBLE);
						mAtt2Oval2.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
		mNewAttendance = (LinearLayout) findViewById(R.id.new_attendance);
		time = (TextView) findViewById(R.id.time);
		username = (TextView) findViewById(R.id.username);
		classname = (TextView) findViewById(R.id.classname);
		headImg = (ImageView) findViewById(R.id.imageView4);

		mNewAttendance1 = (LinearLayout) findViewById(R.id.new_attendance1);
		time1 = (TextView) findViewById(R.id.time1);
		username1 = (TextView) findViewById(R.id.username1);
		classname1 = (TextView) findViewById(R.id.classname1);
		headImg1 = (ImageView) findViewById(R.id.imageView14);

		mAtt1Oval1 = (ImageView) findViewById(R.id.imageView16);
		mAtt1Oval2 = (ImageView) findViewById(R.id.imageView17);
		mAtt2Oval1 = (ImageView) findViewById(R.id.imageView19);
		mAtt2Oval2 = (ImageView) findViewById(R.id.imageView18);

		// The ID is -1 when the intent carries none. The fetch is still made, and if it fails
		// while no card has been filled, the screen closes.
		int attendanceID = getIntent().getIntExtra("attendanceID", -1);
		getNewAttendance(attendanceID);

		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// newattendance adds a session, attendance_finish removes one by ID, and finish
				// closes the screen. The filter below registers exactly these three actions.
				if (intent.getAction().equals("newattendance")) {
					int attendanceID = intent.getIntExtra("attendanceID", -1);
					getNewAttendance(attendanceID);
				} else if (intent.getAction().equals("attendance_finish")) {
					int attendanceID = intent.getIntExtra("attendanceID", -1);
					onFinish(attendanceID);
				} else if (intent.getAction().equals("finish")) {
					finish();
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter("newattendance");
		intentFilter.addAction("finish");
		intentFilter.addAction("attendance_finish");
		registerReceiver(mReceiver, intentFilter);
	}

	private synchronized void getNewAttendance(int attendanceID) {
		mAttendanceManager.getAttendaceByID(attendanceID, mAccount.getUserID(),
				new AttendanceManager.AttendanceCallback() {

					@Override
					public void onSubmitSuccess(int status) {
					}

					@Override
					public void onSubmitFail(String msg) {
					}

					@Override
					public void onGetOneSuccess(Attendance attendance) {
						// AttendanceUtil is updated and ACTION_CLASS is sent for every fetched
						// session, including a third one that never gets a card.
						if (attendance != null) {
							AttendanceUtil.set(attendance);
							sendBroadcast(new Intent("ACTION_CLASS"));
							if (mAttendances.size() < 2) {
								mAttendances.add(attendance);
								// Only seeds still at 0 are set, so re-running this loop after the
								// second add leaves card 0's running countdown alone. For example,
								// getTime() 5 seeds 300 seconds.
								for (int i = 0; i < mAttendances.size(); i++) {
									int _time = mAttendances.get(i).getTime() * 60;
									if (i == 0 && mUserTime == 0) {
										mUserTime = _time;
									} else if (i == 1 && mUserTime1 == 0) {
										mUserTime1 = _time;
									}
								}
							}
							start();
						}
					}

					@Override
					public void onGetOneFail(String msg) {
						// A failed fetch closes the screen only if no card has been filled yet.
						if (mAttendances.size() == 0)
							finish();
					}

					@Override
					public void onGetListSuccess(List<AttendanceHis> hisList) {
					}

					@Override
					public void onGetListFail(String msg) {
					}

					@Override
					public void onGetAttendancingClasses(
							HashSet<Integer> classIDs) {
					}
				});

	}

	/**
	 * Finds the index of the finished session: the last match wins, and it is -1 if none matches.
	 * With one session and the first card showing, the screen closes. With both cards showing,
	 * finishing index 0 closes the screen, while any other result, including -1, hides only the
	 * second card. Other states change nothing.
	 */
	private synchronized void onFinish(int attendanceID) {
		int num = -1;
		if (mAttendances != null) {
			if (mAttendances.size() > 0) {
				for (int i = 0; i < mAttendances.size(); i++) {
					if (mAttendances.get(i).getId() == attendanceID)
						num = i;
				}
			}
			if (mAttendances.size() == 1 && mNewAttendance.getVisibility() == View.VISIBLE) {
				finish();
			} else if (mNewAttendance.getVisibility() == View.VISIBLE
					&& mNewAttendance1.getVisibility() == View.VISIBLE) {
				if (num == 0) {
					mNewAttendance.setVisibility(View.GONE);
					finish();
				} else {
					mNewAttendance1.setVisibility(View.GONE);
				}
			}
		}
	}

	private synchronized void start() {
		if (mDestroyed)
			return;
		// Card 2 is hidden first and shown again only when a second session exists with a seed
		// above 0. Card 1 is hidden when its seed is 0 or less.
		if (mAttendances != null && mAttendances.size() > 0) {
			mNewAttendance1.setVisibility(View.GONE);
			if (mUserTime <= 0)
				mNewAttendance.setVisibility(View.GONE);
			for (int i = 0; i < mAttendances.size(); i++) {
				final Attendance attendance = mAttendances.get(i);
				if (i == 0) {

					username.setText(attendance.getUserName());//老师姓名
					classname.setText(attendance.getClassName());//班级名称
					headImg.setImageResource(attendance.getSex() == 0 ? R.drawable.int_tea_famale
							: R.drawable.int_tea_male);
					// Tapping the head image opens AttendanceActivity for this session with
					// enterWay 2 and closes this screen.
					headImg.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getBaseContext(),
									AttendanceActivity.class);
							intent.putExtra(AttendanceActivity.ATTENDANCE,
									attendance);
							intent.putExtra("enterWay", 2);
							startActivity(intent);
							finish();
						}
					});

				} else if (i == 1) {

					mNewAttendance1.setVisibility(View.VISIBLE);
					if (mUserTime1 <= 0)
						mNewAttendance1.setVisibility(View.GONE);
					username1.setText(attendance.getUserName());
					classname1.setText(attendance.getClassName());
					headImg1.setImageResource(attendance.getSex() == 0 ? R.drawable.int_tea_famale
							: R.drawable.int_tea_male);
					headImg1.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getBaseContext(),
									AttendanceActivity.class);
							intent.putExtra(AttendanceActivity.ATTENDANCE,
									attendance);
							intent.putExtra("enterWay", 2);
							startActivity(intent);
							finish();
						}
					});
				}
			}

		}
		// Pending messages are removed before new ones are posted, so repeated start() calls keep
		// a single tick loop and a single animation loop.
		mHandler.removeMessages(0);
		mHandler.sendEmptyMessage(0);
		mAnimHandler.removeMessages(0);
		mAnimHandler.sendEmptyMessage(0);

	}

	private Handler mHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;
			for (int i = 0; i < mAttendances.size(); i++) {
				Attendance attendance = mAttendances.get(i);
				// Computes the session's end in epoch seconds: getTime() * 60 plus createDate
				// divided by 1000. For example, getTime() 5 and a creation 100 s ago leave _time
				// 200, shown as 03:20.
				long userTime = attendance.getTime() * 60 + attendance.getCreateDate() / 1000;//div 1000
				long _time = userTime - currentTime;

				// A remaining time longer than the full duration means createDate lies after the
				// local clock, so the stored seed is counted down instead. For example, with the
				// clock 10 s behind, 310 > 300 and the card shows 299, which is 04:59. mIsCalc
				// keeps this mode for both cards from then on.
				if (mIsCalc || _time > attendance.getTime() * 60) {
					mIsCalc = true;
					if (i == 0) {
						mUserTime = mUserTime - 1;
						_time = mUserTime;
					} else {
						mUserTime1 = mUserTime1 - 1;
						_time = mUserTime1;
					}
				}
				// An expired session is removed from AttendanceUtil, and ACTION_REMOVE_ATTENDANCE
				// is broadcast with its class ID. This repeats on each tick while the session
				// stays in the list, and its card shows 00:00.
				if (_time <= 0) {
					AttendanceUtil.remove(attendance);
					sendBroadcast(new Intent("ACTION_REMOVE_ATTENDANCE").putExtra("classID", attendance.getClassID()));
					if (i == 0){
						time.setText("00:00");
						}
					else if (i == 1)
						time1.setText("00:00");
					continue;
				}

				StringBuffer buffer = new StringBuffer();
				// Minutes and seconds, each padded to two digits. For example, 125 gives 02:05.
				buffer.append(String.format("%02d:", _time / 60));
				buffer.append(String.format("%02d", _time % 60));
				
				if (i == 0)
					time.setText(buffer.toString());
				else if (i == 1)
					time1.setText(buffer.toString());

			}
			
			
			// With two sessions, the first card hides once its stored seconds reach 0 or less, and
			// otherwise the second card is checked. The stored seconds fall only in local
			// countdown mode.
			if (mUserTime <= 0 && mAttendances.size() > 1)
				mNewAttendance.setVisibility(View.GONE);
			else if (mUserTime1 <= 0 && mAttendances.size() > 1)
				mNewAttendance1.setVisibility(View.GONE);
			// The next tick is queued before the finish checks run, and onDestroy removes it.
			mHandler.sendEmptyMessageDelayed(0, 1000);
			// The screen closes when the only card, or both cards, read 00:00.
			if (mAttendances.size() == 1
					&& time.getText().toString().equals("00:00"))
				finish();
			else if (time.getText().toString().equals("00:00")
					&& time1.getText().toString().equals("00:00"))
				finish();
		}
	};
	
	
	
	/**
	 * Every 500 ms this fades in the next hidden oval of each visible card, or hides both ovals
	 * once both show. With the 300 ms fade, this gives a 1.5 s cycle: oval 1 fades in at 0–300 ms,
	 * oval 2 at 500–800 ms, and both are cleared at 1000 ms.
	 */
	private Handler mAnimHandler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			if (mNewAttendance.getVisibility() == View.VISIBLE) {
				if (mAtt1Oval1.getVisibility() == View.INVISIBLE){
					mAtt1Oval1.startAnimation(alphaAnimation);
				}else if (mAtt1Oval2.getVisibility() == View.INVISIBLE){
					mAtt1Oval2.startAnimation(alphaAnimation);
				}else {
					mAtt1Oval1.setVisibility(View.INVISIBLE);
					mAtt1Oval2.setVisibility(View.INVISIBLE);
				}
			}
			if (mNewAttendance1.getVisibility() == View.VISIBLE) {
				if (mAtt2Oval1.getVisibility() == View.INVISIBLE)
					mAtt2Oval1.startAnimation(alphaAnimation);
				else if (mAtt2Oval2.getVisibility() == View.INVISIBLE)
					mAtt2Oval2.startAnimation(alphaAnimation);
				else {
					mAtt2Oval1.setVisibility(View.INVISIBLE);
					mAtt2Oval2.setVisibility(View.INVISIBLE);
				}
			}
			mAnimHandler.sendEmptyMessageDelayed(0, 500);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Marks the activity destroyed so late fetch callbacks skip start(). It also drops the
		// queued messages that would otherwise keep rescheduling themselves.
		mDestroyed = true;
		mHandler.removeMessages(0);
		mAnimHandler.removeMessages(0);
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resets the notifier held by HXSDKHelper each time this screen comes to the front.
		HXSDKHelper.getInstance().getNotifier().reset();
	}
}
