/*
 * Lists chat conversations in a pull-to-refresh swipe list, with a placeholder when there are
 * none. refresh posts to handler, asks MessageManager for the conversations and refills
 * conversationList in place. It then sends message 0, which toggles the placeholder and notifies
 * the adapter. onResume registers for new-message events and refreshes; onEvent refreshes for
 * every event type. A swipe shows a delete action that clears a conversation's messages and
 * removes it, and a tap opens either SystemMessageActivity for three system usernames or
 * ChatActivity.
 */
package com.syrarel.leiapp.message.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.message.adapter.AllHistoryMessageAdapter;
import com.syrarel.leiapp.message.listview.RTPullListViewMsglist;
import com.syrarel.leiapp.message.manager.MessageManager;

import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends BaseActivity implements View.OnClickListener, EMEventListener {
	private ImageButton ib_back;
	private TextView tv_title;
	private RelativeLayout ll_sendmessage;
	private LinearLayout null_msg;

	private RTPullListViewMsglist lv_message;
	private AllHistoryMessageAdapter messageAdapter;
	private MessageManager msgManager;
	EMMessage[] messages = null;
	/**
	 * The adapter is built on this same list, so refresh refills it with clear and addAll instead
	 * of assigning a new list.
	 */
	private List<EMConversation> conversationList = new ArrayList<EMConversation>();//会话列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_activity);
		initView();
		initDate();
	}

	/** 初始化view **/
	private void initView() {
		ib_back = (ImageButton) findViewById(R.id.ib_leftview);
		tv_title = (TextView) findViewById(R.id.tv_midtext);
		null_msg = (LinearLayout) findViewById(R.id.null_msg);
		ll_sendmessage = (RelativeLayout) findViewById(R.id.ll_sendmessage);
		ll_sendmessage.setOnClickListener(this);
		msgManager = new MessageManager(getApplicationContext());
		lv_message = (RTPullListViewMsglist) findViewById(R.id.lv_message);
		messageAdapter = new AllHistoryMessageAdapter(this, 1, conversationList);
		lv_message.setAdapter(messageAdapter);
		lv_message.setonRefreshListener(new RTPullListViewMsglist.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// 延迟2秒后刷新会话列表
				new Handler().postDelayed(new Runnable() {
					public void run() {
						refresh();
						lv_message.onRefreshComplete();
					}
				}, 2000);

			}
		});
		tv_title.setText("消息通知");// 标题
		ib_back.setOnClickListener(this);
	}

	/** 初始化侧滑删除菜单及列表点击事件 **/
	private void initDate() {
		// step 1. create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(
				        getApplicationContext());
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
				        0x3F, 0x25)));
				// set item width
				deleteItem.setWidth(dp2px(90));
				// set a icon
				deleteItem.setIcon(R.drawable.ic_delete);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};
		// set creator
		lv_message.setMenuCreator(creator);
		// set SwipeListener
		lv_message.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu,
			        int index) {

				// The creator adds only the delete item, so index 0 is the only action.
				switch (index) {
				case 0:
					// delete
					EMConversation tobeDeleteCons = conversationList.get(position);
					// The messages are copied to an array first, so removing them does not change
					// the list being walked.
					messages = tobeDeleteCons.getAllMessages().toArray(new EMMessage[tobeDeleteCons.getAllMessages().size()]);
					//删除会话中的消息
					for (int i = 0; i < messages.length; i++) {
						tobeDeleteCons.removeMessage(messages[i].getMsgId());
					}
					//删除会话
					EMChatManager.getInstance().deleteConversation(tobeDeleteCons.getUserName(), tobeDeleteCons.isGroup(), false);
					// The row leaves the adapter's list at once; refresh then reloads the list
					// from MessageManager.
					messageAdapter.getMsgList().remove(position);
					refresh();
					break;
				default:
					break;
				}
				return false;
			}
		});

		lv_message.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped position is shifted down by one before the adapter is read: a tap at
				// position 1 opens conversation 0.
				EMConversation conversation = messageAdapter.getItem(position-1);
				String username = conversation.getUserName();
				Intent intent = new Intent(MessageActivity.this,SystemMessageActivity.class);
				// Each of the three system usernames opens SystemMessageActivity with fromKey set
				// to the same username. Any other conversation replaces the intent with one for
				// ChatActivity.
				if ("sys_notify_user".equals(username)) {
					intent.putExtra("fromKey", "sys_notify_user");
				}else if ("sys_homework_user".equals(username)) {
					intent.putExtra("fromKey", "sys_homework_user");
				}else if ("sys_exam_user".equals(username)) {
					intent.putExtra("fromKey", "sys_exam_user");
				}else {
					// start chat acitivity
					intent = new Intent(MessageActivity.this, ChatActivity.class);
					// A group chat passes chatType and groupId; a single chat passes only userId.
					if (conversation.isGroup()) {
							// it is group chat
						intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
						intent.putExtra("groupId", username);
					}else{// it is single chat
						intent.putExtra("userId", username);
					}
				}
				startActivity(intent);
			}
		});
	}

	/** 点击事件 **/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_sendmessage:
			Intent intent = new Intent(this, SelectContactActivity.class);
			startActivity(intent);
			break;
		case R.id.ib_leftview:
			finish();
		default:
			break;
		}
	}

	/**
	 * 刷新界面
	 */
	public void refresh() {
		// The query starts on the handler's thread. Its callback refills the list and sends
		// message 0 so the UI update runs in handleMessage.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				msgManager.getMsgNotifyConversation(new MessageManager.ConversationCallback() {
					
					@Override
					public void onSuccessed(List<EMConversation> cs) {
						conversationList.clear();
						conversationList.addAll(cs);
						handler.sendEmptyMessage(0);
					}
				});
				
			}
		});

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// An empty list shows the null_msg placeholder. The adapter is notified either way.
			if (conversationList.size() == 0) {
				null_msg.setVisibility(View.VISIBLE);
			} else {
				null_msg.setVisibility(View.GONE);
			}
			if (messageAdapter != null) {
				messageAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onEvent(EMNotifierEvent event) {
		// Every branch, including default, ends in refresh.
		switch (event.getEvent()) {
		case EventNewMessage: {
			// 获取到message
			EMMessage message = (EMMessage)event.getData();
			EMMessage.ChatType chatType = message.getChatType();
			
			//判断是群消息还是单聊消息
			String from;
			if (chatType == EMMessage.ChatType.GroupChat) {
				from = message.getTo();
			}else {
				from = message.getFrom();
			}

			refresh();
		}
			break;
		case EventDeliveryAck:
			refresh();
			break;
		case EventReadAck:
			refresh();
			break;

		case EventOfflineMessage:
			refresh();
			break;

		default:
			refresh();
			break;
		}
		super.onEvent(event);
	}
	
	private int dp2px(int dp) {
		// At a density of 2.0, dp2px(90) gives 180 pixels.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only EventNewMessage is requested, and the registration is repeated on each resume,
		// followed by a fresh load.
		EMChatManager.getInstance().registerEventListener(this, new EMNotifierEvent.Event[] {EMNotifierEvent.Event.EventNewMessage});
		refresh();
	}


	@Override
	protected void onDestroy() {
		// The adapter's receiver is unregistered before the chat event listener is removed.
		unregisterReceiver(messageAdapter.receiver);
		EMChatManager.getInstance().unregisterEventListener(this);
		super.onDestroy();
	}

}
