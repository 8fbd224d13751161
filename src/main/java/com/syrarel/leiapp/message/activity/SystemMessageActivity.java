/*
 * Shows the system notifications for one conversation key, passed in the "fromKey" intent extra,
 * and opens a matching screen when a row is tapped. onCreate builds the manager, then initView
 * wires the back button, then initData marks the chat conversation read, loads the notifications
 * and attaches the adapter and listeners. getMsg fills the list through a callback that points
 * both the activity's messages field and the adapter's list at the same fetched instance, so the
 * click handler and the adapter read one shared list. Pull-to-refresh reloads that list after a
 * fixed delay.
 */
package com.syrarel.leiapp.message.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.syrarel.cordova.WebActivity;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.activity.MainActivity;
import com.syrarel.leiapp.attendance.ui.AttendanceActivity;
import com.syrarel.leiapp.attendance.ui.AttendanceHisActivity;
import com.syrarel.leiapp.classes.ClassesActivity;
import com.syrarel.leiapp.classes.manager.ClassManager;
import com.syrarel.leiapp.classes.model.ClassModel;
import com.syrarel.leiapp.classtest.activity.ClassTestActivity;
import com.syrarel.leiapp.group.ui.GroupInfoActivity;
import com.syrarel.leiapp.message.adapter.SysMessageAdapter;
import com.syrarel.leiapp.message.manager.MessageManager;
import com.syrarel.leiapp.pulllistview.RTPullListView;
import com.syrarel.leiapp.util.ClassUtil;
import com.syrarel.leiapp.util.WebURLConstans;
import com.syrarel.leiapp.vote.activity.VoteActivity;
import com.syrarel.table.SysNotify;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SystemMessageActivity extends BaseActivity {

	private ImageButton ib_back;
	private RTPullListView list_msg;
	private List<SysNotify> messages;
	private SysMessageAdapter sysMessageAdapter;
	private EMConversation conversation;
	private MessageManager msgManager;
	private String fromKey;
	private Intent msgIntent;
	private TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_sys_activity);
		// The manager must exist before initData runs, because getMsg uses it.
		msgManager = new MessageManager(this);
		// initView runs first because initData writes into the title view that initView looks up.
		initView();
		initData();

	}

	private void initView() {
		ib_back = (ImageButton) findViewById(R.id.ib_leftview);
		title = (TextView) findViewById(R.id.tv_midtext);
		ib_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SystemMessageActivity.this.finish();
			}
		});
	}

	private void initData() {
		fromKey = getIntent().getStringExtra("fromKey");
		// Any key other than the two matched here, including a missing extra, falls through to the
		// exam title.
		if ("sys_notify_user".equals(fromKey)) {
			title.setText("系统通知");
		} else if ("sys_homework_user".equals(fromKey)) {
			title.setText("作业通知");
		} else {
			title.setText("考试通知");
		}
		conversation = EMChatManager.getInstance().getConversation(fromKey);
		// Clears the unread counter and each loaded message's unread flag, so the conversation
		// reads as seen once this screen opens.
		conversation.resetUnreadMsgCount();
		for (EMMessage msg : conversation.getAllMessages()) {
			msg.setUnread(false);
		}
		List<EMMessage> msgs = conversation.getAllMessages();
		int localCount = msgs != null ? msgs.size() : 0;
		int allMsgCount = conversation.getAllMsgCount();
		// When the database holds more messages than are in memory, loads up to 20 older ones
		// before the first loaded message; e.g. 5 loaded of 30 total fetches 20 more. With none
		// loaded there is no anchor ID, so nothing is fetched.
		if (localCount < allMsgCount) {
			if (msgs != null && msgs.size() > 0) {
				String msgId = msgs.get(0).getMsgId();
				conversation.loadMoreMsgFromDB(msgId, 20);
			}
		}

		list_msg = (RTPullListView) findViewById(R.id.lv_sys_messagelist);
		messages = new ArrayList<SysNotify>();
		getMsg();
		// getClassFromDB only updates ClassUtil state for each class and does not touch the
		// notification list.
		getClassFromDB();
		sysMessageAdapter = new SysMessageAdapter(this, messages);
		list_msg.setAdapter(sysMessageAdapter);
		list_msg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A fresh Intent is built on each tap and kept in the msgIntent field; each branch
				// sets its own target and extras.
				msgIntent = new Intent();
				// Row positions are shifted by one against the list, so row 1 reads messages index
				// 0.
				SysNotify notify = messages.get(position - 1);
				// Dispatch is on the notification type, and types not matched here start nothing.
				// The content ID must parse as a decimal integer for types 10, 5, 6 and type 9
				// with operation 1, or Integer.parseInt throws NumberFormatException.
				if (notify.getType() == 10000) {  //web页面 
					msgIntent.setClass(SystemMessageActivity.this, WebActivity.class);
					msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					msgIntent.putExtra("title", false);
					msgIntent.putExtra("weburl", notify.getOpenUrl());
					startActivity(msgIntent);
				} else if (notify.getType()==1) {  //跳转到班级页面
					msgIntent.setClass(SystemMessageActivity.this,ClassesActivity.class);
					msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(msgIntent);
				} else if (notify.getType() == 2) {   //跳转到作业
					msgIntent.setClass(SystemMessageActivity.this,WebActivity.class);
					msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					msgIntent.putExtra("weburl", WebURLConstans.BACKEND_SERVICE_HOST+"/static/view/pagestu/homework.html");
					startActivity(msgIntent);
				} else if (notify.getType() == 10) { //跳转到群组
					msgIntent.setClass(SystemMessageActivity.this,GroupInfoActivity.class);
					msgIntent.putExtra("groupID", Integer.parseInt(notify.getContentID()));
					startActivity(msgIntent);
				} else if (notify.getType() == 9) {
					
					// Operation 1 opens the live attendance screen with entry mode 3; any other
					// operation opens the attendance history. In both cases the notification's id
					// is passed as the class ID.
					if(notify.getOperation()==1){  //开始点名
						msgIntent.setClass(SystemMessageActivity.this, AttendanceActivity.class);
						msgIntent.putExtra("attendanceID", Integer.parseInt(notify.getContentID()));
						msgIntent.putExtra("classID", notify.getId());
						msgIntent.putExtra("enterWay", 3);
					}else {
						msgIntent.setClass(SystemMessageActivity.this, AttendanceHisActivity.class);
						msgIntent.putExtra("classID", notify.getId());
					}
					startActivity(msgIntent);
					
				} else if (notify.getType() == 5) { //跳转到投票
					msgIntent.setClass(SystemMessageActivity.this,VoteActivity.class);
					msgIntent.putExtra("voteId",Integer.parseInt(notify.getContentID()));
					msgIntent.putExtra("classId", notify.getId());
					startActivity(msgIntent);
				} else if (notify.getType() == 6) { //跳转测试
					msgIntent.setClass(SystemMessageActivity.this,ClassTestActivity.class);
					msgIntent.putExtra("classId", notify.getId());
					msgIntent.putExtra("detailId",Integer.parseInt(notify.getContentID()));
					startActivity(msgIntent);
				} else if (notify.getType() ==16) {
					msgIntent.setClass(SystemMessageActivity.this, MainActivity.class);
					// If MainActivity is already in the task, the activities above it are closed
					// so that it returns to the front.
					msgIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(msgIntent);
				}

			}
		});
		list_msg.setonRefreshListener(new RTPullListView.OnRefreshListener() {
			public void onRefresh() {
				// The Handler binds to the looper of the thread that calls onRefresh, so refresh
				// runs there after 3000 ms, and the header is marked complete right after refresh
				// returns.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						refresh();
						list_msg.onRefreshComplete();
					}

				}, 3000);
			}
		});
	}

	private void getClassFromDB() {
		new ClassManager(this).getClassesFromDB(false, 0, new ClassManager.ManagerCallback() {
			@Override
			public void onSuccess(int... status) {
			}

			@Override
			public void onFail() {
			}

			@Override
			public void onGetClassList(
					List<com.syrarel.leiapp.classes.model.ClassModel> classData) {
				// For each class from the database, calls ClassUtil.clear with the class ID as a
				// string under four keys: attendance, vote, group and classtest. onSuccess and
				// onFail are empty, so a failed lookup is silent.
				Iterator<ClassModel> classes = classData.iterator();
				while (classes.hasNext()) {
					ClassModel classmodel = classes.next();
					int classID = classmodel.getClassID();
					ClassUtil.clear("" + classID, "attendance");
					ClassUtil.clear("" + classID, "vote");
					ClassUtil.clear("" + classID, "group");
					ClassUtil.clear("" + classID, "classtest");
				}

			}
		});
	}

	/**
	 * Clears the shared list before fetching, so a failed fetch leaves it empty. The null check
	 * covers a refresh that runs before initData has built the adapter.
	 */
	public void refresh() {
		messages.clear();
		getMsg();
		if (sysMessageAdapter != null) {
			sysMessageAdapter.notifyDataSetChanged();
		}
	}

	private void getMsg() {
		msgManager.getSysNotify(new MessageManager.SysNotifyCallback() {

			@Override
			public void onGetSysNotifySuccessed(List<SysNotify> notifies) {
				// The fetched list replaces the field rather than being copied into it, so the
				// adapter and the click handler share this instance. On failure the callback does
				// nothing and the current list stays as it is.
				messages = notifies;
				sysMessageAdapter.messages = notifies;
				sysMessageAdapter.notifyDataSetChanged();
			}

			@Override
			public void onGetSysNotifyFailed() {

			}
		}, fromKey);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
