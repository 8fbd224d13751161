/*
 * Lets the user switch five kinds of push notification on or off. Each toggle is tied to one key
 * that serves both as a flag in a private SharedPreferences file and as a push tag; three keys
 * contain the user id and two the class id. initView restores the toggles from the flags, treating
 * missing flags as on, and then attaches listeners. Each change commits the flag and opens or
 * closes the matching tag through JPushInterfaceUtil.
 */
package com.syrarel.leiapp.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.JPushInterfaceUtil;
import com.syrarel.leiapp.view.GenericHeaderView;

public class NotificationManagerActivity extends BaseActivity {
	private GenericHeaderView mGenericHeaderView;
	private ToggleButton mNewCourse;
	private ToggleButton mStudy;
	private ToggleButton mJoinExitClass;
	private ToggleButton mClassMessage;
	private ToggleButton mClassDetail;
	/**
	 * Shared by initView and every listener. It is opened from the application instance, so the
	 * flags outlive this activity.
	 */
	private SharedPreferences notificationPreferences;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notificationmanageractivity);		
		initView();
	}
	
	private void initView(){
		mGenericHeaderView = (GenericHeaderView)findViewById(R.id.genericHeaderView1);
		mGenericHeaderView.setTitle("消息提醒");
		mGenericHeaderView.setBackButtonListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NotificationManagerActivity.this.finish();
				
			}
		});
		mNewCourse = (ToggleButton)findViewById(R.id.togglebutton_newcourse);
		mStudy = (ToggleButton)findViewById(R.id.togglebutton_teaching_schedule);
		mJoinExitClass = (ToggleButton)findViewById(R.id.togglebutton_join_exit_class);
		mClassMessage = (ToggleButton)findViewById(R.id.togglebutton_class_message);
		mClassDetail = (ToggleButton)findViewById(R.id.togglebutton_class_detail);
		notificationPreferences = LEIApplication.getInstance().getSharedPreferences("NOFITICATIONSHAREPREFERNCE",MODE_PRIVATE);
		// Prefixing an empty string turns the user id into text, e.g. id 42 gives the key
		// LEI_42_COURSE_NOTIFICATION.
		String userid = "" + ManagerFactory.managerFactory().accountManager().getUserId();
		// If no class id is set, both String.format and concatenation put the text null into the
		// class keys.
		String classid = ManagerFactory.managerFactory().accountManager().getmClassID();
		// Only a stored true or a missing key changes a toggle here. A stored false leaves the
		// toggle as the layout sets it.
		boolean temp = notificationPreferences.getBoolean(String.format("LEI_%s_COURSE_NOTIFICATION", userid), true);
		if(temp){
			mNewCourse.setChecked(true);
		}
		temp = notificationPreferences.getBoolean(String.format("LEI_%s_SR_NOTIFICATION", userid), true);
		if(temp){	
			mStudy.setChecked(true);
		}
		temp = notificationPreferences.getBoolean(String.format("LEI_%s_CLASS_NOTIFICATION", userid),true);
		if(temp){
			mJoinExitClass.setChecked(true);
		}
		temp = notificationPreferences.getBoolean(String.format("LEI_%s_CM_NOTIFICATION", classid),true);
		if(temp){			
			mClassMessage.setChecked(true);
		}
		// This key has no LEI_ prefix; it is the raw class id after CLASS_ID_.
		temp = notificationPreferences.getBoolean("CLASS_ID_"+classid,true);
		if(temp){			
			mClassDetail.setChecked(true);
		}

		// Listeners are attached after the setChecked calls above. Attached earlier, restoring the
		// state would fire them, re-commit every flag and reopen every tag.
		mNewCourse.setOnCheckedChangeListener(new checkedChangeListener());
		mStudy.setOnCheckedChangeListener(new checkedChangeListener());
		mJoinExitClass.setOnCheckedChangeListener(new checkedChangeListener());
		mClassMessage.setOnCheckedChangeListener(new checkedChangeListener());
		mClassDetail.setOnCheckedChangeListener(new checkedChangeListener());
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// After finish, the key is still passed on to the base class.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Stateless, so each toggle gets its own instance, and the button's view id selects the key.
	 */
	class checkedChangeListener implements CompoundButton.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Ids are read again on every change, so keys follow the current account rather than
			// the one seen when the screen opened.
			String userid = "" + ManagerFactory.managerFactory().accountManager().getUserId();
			String classid = ManagerFactory.managerFactory().accountManager().getmClassID();
			switch (buttonView.getId()) {
			case R.id.togglebutton_newcourse:
				if(isChecked){									
					// commit writes the flag synchronously before the push tag is changed. Both
					// branches write isChecked and differ only in whether the tag is opened or
					// closed.
					notificationPreferences.edit().putBoolean(String.format("LEI_%s_COURSE_NOTIFICATION", userid),isChecked).commit();
					JPushInterfaceUtil.openNotificationForTag(String.format("LEI_%s_COURSE_NOTIFICATION", userid));
				}else{
					notificationPreferences.edit().putBoolean(String.format("LEI_%s_COURSE_NOTIFICATION", userid),isChecked).commit();
					JPushInterfaceUtil.closeNotificationForTag(String.format("LEI_%s_COURSE_NOTIFICATION", userid));
				}
				break;
			case R.id.togglebutton_teaching_schedule:
				if(isChecked){									
					notificationPreferences.edit().putBoolean(String.format("LEI_%s_SR_NOTIFICATION", userid),isChecked).commit();
					JPushInterfaceUtil.openNotificationForTag(String.format("LEI_%s_SR_NOTIFICATION", userid));
				}else{
					notificationPreferences.edit().putBoolean(String.format("LEI_%s_SR_NOTIFICATION", userid),isChecked).commit();
					JPushInterfaceUtil.closeNotificationForTag(String.format("LEI_%s_SR_NOTIFICATION", userid));
				}
				break;
			case R.id.togglebutton_join_exit_class:
				if(isChecked){									
					notificationPreferences.edit().putBoolean(String.format("LEI_%s_CLASS_NOTIFICATION", userid),isChecked).commit();
					JPushInterfaceUtil.openNotificationForTag(String.format("LEI_%s_CLASS_NOTIFICATION", userid));
				}else{
					notificationPreferences.edit().putBoolean(String.format("LEI_%s_CLASS_NOTIFICATION", userid),isChecked).commit();
					JPushInterfaceUtil.closeNotificationForTag(String.format("LEI_%s_CLASS_NOTIFICATION", userid));
				}
				break;
			case R.id.togglebutton_class_message:
				if(isChecked){									
					notificationPreferences.edit().putBoolean(String.format("LEI_%s_CM_NOTIFICATION", classid),isChecked).commit();
					JPushInterfaceUtil.openNotificationForTag(String.format("LEI_%s_CM_NOTIFICATION", classid));
				}else{
					notificationPreferences.edit().putBoolean(String.format("LEI_%s_CM_NOTIFICATION", classid),isChecked).commit();
					JPushInterfaceUtil.closeNotificationForTag(String.format("LEI_%s_CM_NOTIFICATION", classid));
				}
				break;
			case R.id.togglebutton_class_detail:
				if(isChecked){									
					notificationPreferences.edit().putBoolean("CLASS_ID_"+classid,isChecked).commit();
					JPushInterfaceUtil.openNotificationForTag("CLASS_ID_"+classid);
				}else{
					notificationPreferences.edit().putBoolean("CLASS_ID_"+classid,isChecked).commit();
					JPushInterfaceUtil.closeNotificationForTag("CLASS_ID_"+classid);
				}
				break;
			}
		}
				
	}
}
