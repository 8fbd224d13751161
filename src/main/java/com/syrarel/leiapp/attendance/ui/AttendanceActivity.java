/*
 * Runs the student check-in screen for a class attendance: works out which attendance applies,
 * gets a one-shot location fix, posts it to the server and shows the result in a dialog. onCreate
 * reads the intent extras and then either loads the attendance by ID, loads it by class, or sends
 * the user to the history screen. Each path that loads a valid attendance calls putAttendance,
 * which starts the location client. MyLocationListener handles the fix and calls
 * submitAttendanceInfo. The fields dialog and mConnecting are shared across these callbacks and
 * stop a second submission while a result dialog is open or a request is in flight.
 */
package com.syrarel.leiapp.attendance.ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.attendance.manager.AttendanceManager;
import com.syrarel.leiapp.attendance.manager.AttendanceManager.AttendanceCallback;
import com.syrarel.leiapp.attendance.model.Attendance;
import com.syrarel.leiapp.attendance.model.AttendanceHis;
import com.syrarel.leiapp.attendance.util.AttendanceUtil;
import com.syrarel.leiapp.classes.model.ClassModel;
import com.syrarel.leiapp.util.ClassUtil;
import com.syrarel.leiapp.util.NetWorkUtil;
import com.syrarel.leiapp.util.ToastUtil;
import com.syrarel.leiapp.util.ViewUtil;
import com.syrarel.leiapp.widget.MyDialog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * 
 * 点名
 * 
 */
public class AttendanceActivity extends BaseActivity {

	/**
	 * Intent extra key under which the parcelable Attendance is passed in, and passed on to the
	 * history screen by goHis.
	 */
	public static String ATTENDANCE = "attendance";
	public static String CLASSID = "CLASSID";
	private ImageButton back;
	private TextView title;
	private ImageView mAtt1Oval1;
	private ImageView mAtt1Oval2;
	/**
	 * Read from the "enterWay" extra, with -1 when absent. The value 2 makes onCreate fetch the
	 * attendance by class at once, and the value is also sent to the server in the submit map.
	 */
	private int enterWay;
	private RelativeLayout anim_rela;
	private Vibrator mVibrator = null;
	private TextView classname;
	private ImageView teaHead;
	private Attendance mAttendance;
	private LocationManager locationManager;
	/**
	 * Class used for the class-based fetch and for the removal broadcasts. It comes from
	 * mAttendance or mClassModel, or from a fetched attendance, and stays 0 if none of them is
	 * present.
	 */
	private int mClassID;
	private ClassModel mClassModel;
	private AttendanceManager mAttendanceManager;
	private LocationClient mLocationClient;
	/**
	 * Non-null while a result dialog is showing; putAttendance returns early until a dialog button
	 * cancels it and sets this back to null.
	 */
	private MyDialog dialog;
	/**
	 * Raw "attendanceID" extra; -1 means none was given, and onCreate then takes the class-based
	 * path.
	 */
	private int attendanceID;
	/**
	 * Raw "classID" extra, used only as the last fallback extra when goHis opens the history
	 * screen; it may be -1.
	 */
	private int classID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attendance);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(new MyLocationListener());
		// alphaAnimation is a field initializer, so it already exists here even though it is
		// declared further down.
		alphaAnimation.setDuration(300);
		alphaAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// On each fade end, the first hidden oval becomes visible, which moves
				// mAnimHandler on to the next oval at its next tick.
				if (mAtt1Oval1.getVisibility() == View.INVISIBLE) {
					mAtt1Oval1.setVisibility(View.VISIBLE);
				} else if (mAtt1Oval2.getVisibility() == View.INVISIBLE) {
					mAtt1Oval2.setVisibility(View.VISIBLE);
				} else {
					mAtt1Oval1.setVisibility(View.INVISIBLE);
					mAtt1Oval2.setVisibility(View.INVISIBLE);
				}
			}
		});
		enterWay = getIntent().getIntExtra("enterWay", -1);
		title = (TextView) findViewById(R.id.header_title_textview);
		title.setText("点名");

		back = (ImageButton) findViewById(R.id.header_left_button);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		teaHead = (ImageView) findViewById(R.id.imageView4);
		classname = (TextView) findViewById(R.id.classname);
		mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		mAttendance = (Attendance) getIntent().getParcelableExtra(ATTENDANCE);
		mClassModel = (ClassModel) getIntent().getSerializableExtra("class");
		anim_rela = (RelativeLayout) findViewById(R.id.anim_rela);
		anim_rela.setOnClickListener(this);
		mAtt1Oval1 = (ImageView) findViewById(R.id.imageView1);
		mAtt1Oval2 = (ImageView) findViewById(R.id.imageView2);
		attendanceID = getIntent().getIntExtra("attendanceID", -1);
		classID = getIntent().getIntExtra("classID", -1);
		mAttendanceManager = new AttendanceManager(this);
		try {
			// If the allowed-provider list exists but lacks "gps", only the GPS dialog is shown:
			// nothing is fetched and the animation never starts. A null list falls through to the
			// normal path.
			String allowedProviders = Settings.System.getString(getContentResolver(),
					Settings.System.LOCATION_PROVIDERS_ALLOWED);
			if ((allowedProviders != null && !allowedProviders.contains("gps"))) {
				LEIApplication.getInstance().showGpsDialog();

			} else {
				// With no attendance ID, the class comes from mAttendance first and mClassModel
				// second. An Attendance with enterWay other than 2 only fills in the screen and
				// waits for a tap on anim_rela. A class model alone triggers a fetch, and having
				// neither sends the user to history.
				if (attendanceID == -1) {
					if (mAttendance != null) {
						mClassID = mAttendance.getClassID();
						int sex = mAttendance.getSex();
						teaHead.setImageResource(sex == 0 ? R.drawable.chat_tea_famale
								: R.drawable.chat_tea_male);
					} else if (mClassModel != null) {
						mClassID = mClassModel.getClassID();
					}
					ClassUtil.clear(mClassID + "", "attendance");
					if (mAttendance != null) {
						if (enterWay == 2) {
							getAttendance();
						}
						classname.setText(mAttendance.getClassName());
					} else if (mClassModel != null) {
						classname.setText(mClassModel.getClassName());
						getAttendance();
					} else {
						goHis();
					}
				} else {
					// An explicit attendance ID is loaded directly, and a "finish" broadcast is
					// sent out after the request is started.
					getNewAttendance(attendanceID);
					Intent intent = new Intent("finish");
					sendBroadcast(intent);
				}

				// Starts the ripple loop; each tick re-posts itself, so this single message keeps
				// the animation running until onDestroy removes it.
				mAnimHandler.sendEmptyMessage(0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * anim_rela is registered with this activity as its listener, so a tap on the ripple area
	 * tries to check in.
	 */
	public void onClick(View v) {

		putAttendance();
	}
	/**
	 * Requests a location directly, without the attendance, dialog, connection and network checks
	 * that putAttendance makes first.
	 */
	public void test(View v){
		getLocation();
	}
	/**
	 * Chooses the extra to forward in priority order (Attendance, then class model, then raw
	 * classID) and finishes this screen so Back does not return to it.
	 */
	private void goHis() {
		Intent intent = new Intent(AttendanceActivity.this,
				AttendanceHisActivity.class);
		if (mAttendance != null) {
			intent.putExtra(ATTENDANCE, mAttendance);
		} else if (mClassModel != null) {
			intent.putExtra("class", mClassModel);
		} else {
			intent.putExtra("classID", classID);
		}
		startActivity(intent);
		AttendanceActivity.this.finish();
	}

	private AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);

	/**
	 * Every 500 ms: fade in oval 1 if hidden, else oval 2 if hidden, else hide both. When both
	 * start hidden, the 300 ms fades give a cycle of about 1.5 s: oval 1 appears, then oval 2,
	 * then both clear.
	 */
	private Handler mAnimHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (mAtt1Oval1.getVisibility() == View.INVISIBLE) {
				mAtt1Oval1.startAnimation(alphaAnimation);
			} else if (mAtt1Oval2.getVisibility() == View.INVISIBLE) {
				mAtt1Oval2.startAnimation(alphaAnimation);
			} else {
				mAtt1Oval1.setVisibility(View.INVISIBLE);
				mAtt1Oval2.setVisibility(View.INVISIBLE);
			}
			mAnimHandler.sendEmptyMessageDelayed(0, 500);
		}
	};

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Removes pending ticks so the self-posting loop stops once the activity is gone, and
		// stops any location request still running.
		mAnimHandler.removeMessages(0);
		mLocationClient.stop();
	}

	/**
	 * Loads one attendance by ID. A valid result is cached, fills the class name and teacher
	 * image, and is submitted at once through putAttendance. An invalid result is removed from
	 * AttendanceUtil, and both that case and a failure lead to history. The isFinishing checks
	 * keep the callbacks from touching the UI after the screen has closed.
	 */
	private synchronized void getNewAttendance(int attendanceID) {
		showProgressDialog();
		mAttendanceManager.getAttendaceByID(attendanceID, mAccount.getUserID(),
				new AttendanceCallback() {

					@Override
					public void onSubmitSuccess(int status) {
					}

					@Override
					public void onSubmitFail(String msg) {
					}

					@Override
					public void onGetOneSuccess(Attendance attendance) {
						if (!isFinishing()) {
							hideProgressDialog();
							if (AttendanceUtil.validAttendance(attendance)) {
								AttendanceUtil.set(attendance);
								mAttendance = attendance;
								mClassID = attendance.getClassID();
								ClassUtil.clear(
										attendance.getClassID() + "",
										"attendance");
								classname.setText(mAttendance.getClassName());

								int sex = attendance.getSex();
								teaHead.setImageResource(sex == 0 ? R.drawable.chat_tea_famale
										: R.drawable.chat_tea_male);
								putAttendance();
							} else {
								AttendanceUtil.remove(attendance);
								goHis();
							}
						}
					}

					@Override
					public void onGetOneFail(String msg) {
						if (!isFinishing()) {
							hideProgressDialog();
							goHis();
						}
					}

					@Override
					public void onGetListSuccess(List<AttendanceHis> hisList) {

					}

					@Override
					public void onGetListFail(String msg) {

					}

					@Override
					public void onGetAttendancingClasses(HashSet<Integer> ids) {
					}
				});
	}

	/**
	 * Same flow as getNewAttendance, but looked up by mClassID, which onCreate has already set, so
	 * mClassID is not updated here.
	 */
	public void getAttendance() {
		showProgressDialog();
		mAttendanceManager.getAttendaceByClassID(mClassID, mAccount.getUserID(),
				new AttendanceCallback() {

					@Override
					public void onSubmitSuccess(int status) {
					}

					@Override
					public void onSubmitFail(String msg) {
					}

					@Override
					public void onGetOneSuccess(Attendance attendance) {
						if (!isFinishing()) {
							hideProgressDialog();
							if (AttendanceUtil.validAttendance(attendance)) {
								AttendanceUtil.set(attendance);
								classname.setText(attendance.getClassName());

								int sex = attendance.getSex();
								teaHead.setImageResource(sex == 0 ? R.drawable.chat_tea_famale
										: R.drawable.chat_tea_male);
								mAttendance = attendance;
								putAttendance();
							} else {
								AttendanceUtil.remove(attendance);
								goHis();
							}
						}
					}

					@Override
					public void onGetOneFail(String msg) {
						if (!isFinishing()) {
							hideProgressDialog();
							goHis();
						}
					}

					@Override
					public void onGetListSuccess(List<AttendanceHis> hisList) {
					}

					@Override
					public void onGetListFail(String msg) {
					}

					@Override
					public void onGetAttendancingClasses(HashSet<Integer> ids) {

					}

				});
	}

	/**
	 * Options are applied again before every start; the listener stops the client after the first
	 * result, so each start yields a single fix.
	 */
	private void getLocation() {
		initLocation();
		mLocationClient.start();
	}

	public void putAttendance() {
		// Returns silently when there is nothing to submit, when a result dialog is still open, or
		// when a submission is in flight.
		if (mAttendance == null || dialog != null || mConnecting
				) {
			return;
		}

		if (LEIApplication.getInstance().checkNetworkInfo() == -1) {
			ToastUtil.showToast(this, "亲，断网了。请检查网络链接~");
			return;
		}

		// The isStarted check makes repeated taps during an active location request do nothing;
		// the 500 ms vibration acknowledges the tap that does start one.
		if (!mLocationClient.isStarted()) {
			showProgressDialog();
			mVibrator.vibrate(500);
			getLocation();
		}
	}

	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Stopping first lets putAttendance's isStarted check pass on the next tap, whatever
			// this result turns out to be.
			mLocationClient.stop();
			switch (location.getLocType()) {
			case 61:
			case 66:
			case 161:
				// Longitude comes first, e.g. longitude 116.3 and latitude 39.9 give "116.3,39.9".
				String coordinate = location.getLongitude() + ","
						+ location.getLatitude();
				// The "attendanceID_<id>" marker is stored without a user key and is written after
				// a 200 submit. Any later location on this device for the same attendance, under
				// any account, gets the refusal dialog instead of a submit.
				if (getIntegerSharedPreNoUser("attendanceID_"
						+ mAttendance.getId()) == -1) {
					submitAttendanceInfo(coordinate);
				} else {
					hideProgressDialog();
					View view = ViewUtil.inflate(getBaseContext(), null,
							R.layout.attendance_result_layout);
					ImageView resultImg = (ImageView) view
							.findViewById(R.id.result_img);
					RelativeLayout resultBGView = (RelativeLayout) view
							.findViewById(R.id.result_bg);
					TextView resultMsg = (TextView) view
							.findViewById(R.id.result_msg);
					Button resultBtn = (Button) view
							.findViewById(R.id.result_btn);
					resultBtn.setText("确定");
					resultBtn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							dialog.cancel();
							dialog = null;
						}
					});
					resultImg.setImageResource(R.drawable.xs_yy);
					resultMsg.setText("Sorry，不能为别人签到哦");
					resultBGView
							.setBackgroundResource(R.drawable.attendance_result_fail3);
					dialog = new MyDialog(AttendanceActivity.this,
							R.style.myDialogTheme, view);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
				break;
			// 62 opens the location-access dialog; 63 and every other code not listed above show
			// the same network toast.
			case 62:
				hideProgressDialog();
				LEIApplication.getInstance().showLocationAccessDialog();
				break;
			case 63:
				hideProgressDialog();
				showMsg("定位失败，请检查网络是否通畅", Toast.LENGTH_SHORT);
				break;
			default:
				hideProgressDialog();
				showMsg("定位失败，请检查网络是否通畅", Toast.LENGTH_SHORT);
				break;
			}
		}

	}

	/**
	 * 百度地图配置
	 */
	private void initLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationMode.Hight_Accuracy);//设置定位模式
		option.setCoorType("bd09ll");//返回的定位结果是百度经纬度
		option.setScanSpan(0);
		option.setIsNeedAddress(false);
		option.setOpenGps(true);//打开gps
		option.setLocationNotify(true);//设置是否当GPS有效时按照1S/1次频率输出GPS结果
		option.setIgnoreKillProcess(false);//设置是否在stop的时候杀死定位进程
		option.setEnableSimulateGps(false);//设置是否需要过滤gps仿真结果
		option.setIsNeedLocationDescribe(false);
		option.setIsNeedLocationPoiList(false);
		mLocationClient.setLocOption(option);
	}

	/**
	 * isGPS reflects whether the system GPS provider is enabled, not how this fix was obtained.
	 * The network state is capped at 4, e.g. 6 is sent as 4.
	 */
	private void submitAttendanceInfo(String location) {
		boolean isGPS = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		int networkState = NetWorkUtil.getNetworkState(this);
		if (networkState > 4) {
			networkState = 4;
		}
		HashMap<String, Object> postMap = new HashMap<String, Object>();
		postMap.put("attendanceID", mAttendance.getId());
		postMap.put("userID", mAccount.getUserID());
		postMap.put("classID", mAttendance.getClassID());
		postMap.put("location", location);
		postMap.put("isGPS", isGPS);
		postMap.put("webEnv", networkState);
		postMap.put("enterWay", enterWay);
		// Set before the request and cleared in both onSubmitSuccess and onSubmitFail, so
		// putAttendance blocks new taps only while a request is pending.
		mConnecting = true;
		mAttendanceManager.submitAttendance(postMap, new AttendanceCallback() {

			@Override
			public void onSubmitSuccess(int status) {
				mConnecting = false;
				hideProgressDialog();
				// The default branch leaves this empty, so an unlisted status shows the success
				// image with no text.
				String msg = "";
				View view = ViewUtil.inflate(getBaseContext(), null,
						R.layout.attendance_result_layout);
				ImageView resultImg = (ImageView) view
						.findViewById(R.id.result_img);
				RelativeLayout resultBGView = (RelativeLayout) view
						.findViewById(R.id.result_bg);
				TextView resultMsg = (TextView) view
						.findViewById(R.id.result_msg);
				Button resultBtn = (Button) view.findViewById(R.id.result_btn);
				int img = -1;
				int bg = -1;
				// 200, 203 and any other status remove the attendance through AttendanceUtil and
				// broadcast its removal for mClassID. Only 200 writes the per-device marker checked
				// in MyLocationListener. 201 keeps the user here to try again; every other status
				// goes to history when dismissed.
				switch (status) {
				case 200:
					AttendanceUtil.remove(mAttendance);
					sendBroadcast(new Intent("ACTION_REMOVE_ATTENDANCE")
							.putExtra("classID", mClassID));
					putIntegerSharedPreNoUser("attendanceID_"
							+ mAttendance.getId(), mAccount.getUserID());
					msg = "Bingo！签到成功！";
					img = R.drawable.xs_sucess;
					bg = R.drawable.attendance_result_success;
					resultBtn.setText("确定");
					resultBtn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							dialog.cancel();
							dialog = null;
							goHis();
						}
					});
					break;
				case 201:
					img = R.drawable.xs_fail;
					msg = "Sorry，你离老师太远了！<br>\n离近一点试试看<br>\n<a href=\"http://help.example/?p=3073\">点击查看解决办法</a>";
					bg = R.drawable.attendance_result_fail1;
					resultBtn.setText("再试试");
					resultBtn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							dialog.cancel();
							dialog = null;
						}
					});
					break;
				case 202:
					img = R.drawable.xs_timeup;
					msg = "Sorry，你来晚了\n" + "签到已结束";
					bg = R.drawable.attendance_result_fail2;
					resultBtn.setText("确定");
					resultBtn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							dialog.cancel();
							dialog = null;
							goHis();
						}
					});
					break;
				case 203:
					AttendanceUtil.remove(mAttendance);
					sendBroadcast(new Intent("ACTION_REMOVE_ATTENDANCE")
							.putExtra("classID", mClassID));
					img = R.drawable.xs_timeup;
					msg = "您已经签过到，不能重复签到";
					bg = R.drawable.attendance_result_fail2;

					resultBtn.setText("确定");
					resultBtn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							dialog.cancel();
							dialog = null;
							goHis();
						}
					});
					break;
				default:
					AttendanceUtil.remove(mAttendance);
					sendBroadcast(new Intent("ACTION_REMOVE_ATTENDANCE")
							.putExtra("classID", mClassID));
					bg = R.drawable.attendance_result_success;
					img = R.drawable.xs_sucess;
					resultBtn.setText("确定");
					resultBtn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							dialog.cancel();
							dialog = null;
							goHis();
						}
					});
					break;
				}
				resultImg.setImageResource(img);
				// msg is turned into clickable HTML, so the <br> tags and the anchor in the 201
				// message render. Linkify then also links bare web addresses, and
				// LinkMovementMethod makes the links respond to taps.
				resultMsg.setAutoLinkMask(Linkify.WEB_URLS);
				resultMsg.setLinksClickable(true);
				resultMsg
						.setText(LEIApplication.getInstance().
								getClickableHtml(msg));
				Linkify.addLinks(resultMsg, Linkify.WEB_URLS);
				resultMsg.setMovementMethod(LinkMovementMethod.getInstance());
				resultBGView.setBackgroundResource(bg);

				// The dialog is created, and dialog assigned, only while the activity is alive;
				// otherwise the result is dropped after the state updates above.
				if (!isFinishing()) {
					dialog = new MyDialog(AttendanceActivity.this,
							R.style.myDialogTheme, view);
					// Touching outside cannot close the dialog, so it is only dismissed through
					// its button, which is what resets dialog to null.
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
			}

			@Override
			public void onSubmitFail(String msg) {
				mConnecting = false;
				hideProgressDialog();
				// Only the toast is shown; the user can tap again, since mConnecting has been
				// cleared and no dialog is set.
				showMsg("签到失败，请重试！", Toast.LENGTH_SHORT);
			}

			@Override
			public void onGetOneSuccess(Attendance attendance) {

			}

			@Override
			public void onGetOneFail(String msg) {

			}

			@Override
			public void onGetListSuccess(List<AttendanceHis> hisList) {

			}

			@Override
			public void onGetListFail(String msg) {

			}

			@Override
			public void onGetAttendancingClasses(HashSet<Integer> ids) {

			}

		});

	}
}
