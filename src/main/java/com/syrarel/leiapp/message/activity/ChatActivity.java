/*
 * Shows one chat conversation and drives it. onCreate reads the chat type and peer or group id
 * from the intent, opens the SDK conversation and builds the views. onResume registers for
 * new-message events and redraws; onPause unregisters and stops any playback or recording. Text,
 * voice and forwarded messages all go through send, whose callback comes back through sent onto
 * the UI thread. refresh then reloads the whole list from the conversation. The playback state
 * (player, playingMsgId, playingView, playingSent) is shared by playVoice, stopPlaying and the
 * adapter's getView.
 */
package com.syrarel.leiapp.message.activity;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.classes.loader.ClassLoader;
import com.syrarel.leiapp.contact.ContactLoader;
import com.syrarel.leiapp.contact.model.ContactModel;
import com.syrarel.leiapp.contact.model.ContactUser;
import com.syrarel.leiapp.message.adapter.AllHistoryMessageAdapter;
import com.syrarel.leiapp.message.manager.MessageManager;
import com.syrarel.leiapp.message.utils.CommonUtils;
import com.syrarel.leiapp.message.utils.UserUtils;
import com.syrarel.leiapp.util.DateUtil;
import com.syrarel.leiapp.util.ToastUtil;
import com.syrarel.table.Classes;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One conversation of the chat SDK: a one-to-one chat (extra "userId", chatType 1, the default) or a
 * class / temporary group chat ("groupId", chatType 2). Sends text and voice through
 * MessageManager (which archives each sent message through MessageService), lists the messages,
 * loads older ones when scrolled to the top, and marks the conversation read. With
 * "forward_msg_id" the text of that message is sent here at once.
 */
public class ChatActivity extends BaseActivity implements EMEventListener {
	public static final int CHATTYPE_SINGLE = 1;
	public static final int CHATTYPE_GROUP = 2;
	/**
	 * Number of older messages loadMore asks the conversation to read from its database each time.
	 */
	private static final int PAGE_SIZE = 20;
	/** By view type: received + 1 when sent, + 2 when voice. */
	private static final int[] ROW_LAYOUTS = {R.layout.row_received_message, R.layout.row_sent_message,
			R.layout.row_received_voice, R.layout.row_sent_voice};

	private ListView listView;
	private View loadMorePb, editLayout, buttonSend, buttonSetModeVoice, buttonSetModeKeyboard, buttonPressToSpeak, recordingContainer;
	private EditText mEditText;
	private TextView recordingHint;

	/**
	 * CHATTYPE_SINGLE or CHATTYPE_GROUP. It picks the intent extra for toChatUsername and the
	 * title. In group chat, sent messages are marked GroupChat and sender nicknames are shown.
	 */
	private int chatType;
	/**
	 * Peer user id or group id: the conversation key, the receipt of every sent message, and what
	 * incoming events are matched against.
	 */
	private String toChatUsername;
	/**
	 * Compared with each message's sender to tell sent rows from received ones.
	 */
	private String myUsername;
	private EMConversation conversation;
	private MessageManager msgManager;
	private ContactModel contact;
	private ChatAdapter adapter;

	/**
	 * Non-null only between a successful startRecording and the next stopRecording, which returns
	 * early when it is null.
	 */
	private MediaRecorder recorder;
	private File voiceFile;
	/**
	 * Uptime in milliseconds when recording began; stopRecording turns the difference into whole
	 * seconds.
	 */
	private long recordStart;
	private MediaPlayer player;
	/**
	 * Id of the voice message now playing, or null. getView uses it to restart the animation on
	 * whichever row shows that message.
	 */
	private String playingMsgId;
	private ImageView playingView;
	private boolean playingSent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_chat_activity);
		// With no extra the chat is one-to-one.
		chatType = getIntent().getIntExtra("chatType", CHATTYPE_SINGLE);
		toChatUsername = getIntent().getStringExtra(chatType == CHATTYPE_SINGLE ? "userId" : "groupId");
		// The chat account of a user is the user id as text (MainActivity logs in with it).
		myUsername = "" + mAccount.getUserID();
		msgManager = new MessageManager(this);
		contact = ContactLoader.getLoader(this).getContact();
		conversation = EMChatManager.getInstance().getConversation(toChatUsername);
		// Opening the chat counts as reading it, so the unread badge of this conversation is
		// cleared.
		conversation.resetUnreadMsgCount();
		initView();
		String forwardMsgId = getIntent().getStringExtra("forward_msg_id");
		// Only on a first creation, so a recreated activity does not send the forwarded text a
		// second time.
		if (forwardMsgId != null && savedInstanceState == null) {
			sendText(((TextMessageBody) EMChatManager.getInstance().getMessage(forwardMsgId).getBody()).getMessage());
		}
	}

	private void initView() {
		TextView title = (TextView) findViewById(R.id.tv_midtext);
		findViewById(R.id.ib_leftview).setOnClickListener(this);
		// A one-to-one title is the contact's nickname, or the raw id when contacts are not
		// loaded. Only group chats get the details button.
		if (chatType == CHATTYPE_SINGLE) {
			title.setText(contact == null ? toChatUsername : contact.getNickName(toChatUsername));
		} else {
			title.setText(getGroupTitle());
			View groupButton = findViewById(R.id.ib_rightview);
			groupButton.setVisibility(View.VISIBLE);
			groupButton.setOnClickListener(this);
		}
		listView = (ListView) findViewById(R.id.list);
		loadMorePb = findViewById(R.id.pb_load_more);
		mEditText = (EditText) findViewById(R.id.et_sendmessage);
		editLayout = findViewById(R.id.edittext_layout);
		buttonSend = findViewById(R.id.btn_send);
		buttonSetModeVoice = findViewById(R.id.btn_set_mode_voice);
		buttonSetModeKeyboard = findViewById(R.id.btn_set_mode_keyboard);
		buttonPressToSpeak = findViewById(R.id.btn_press_to_speak);
		recordingContainer = findViewById(R.id.recording_container);
		recordingHint = (TextView) findViewById(R.id.recording_hint);
		buttonSend.setOnClickListener(this);
		buttonSetModeVoice.setOnClickListener(this);
		buttonSetModeKeyboard.setOnClickListener(this);
		// A y below 0 means the finger is above the button's top edge, which the gesture treats as
		// a request to cancel.
		buttonPressToSpeak.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startRecording();
					break;
				case MotionEvent.ACTION_MOVE:
					recordingHint.setText(event.getY() < 0 ? "松开手指，取消发送" : "手指上滑，取消发送");
					break;
				case MotionEvent.ACTION_UP:
					// Lifting the finger above the button discards the recording instead of
					// sending it.
					stopRecording(event.getY() < 0);
					break;
				case MotionEvent.ACTION_CANCEL:
					// A gesture cancelled by the system always discards.
					stopRecording(true);
					break;
				}
				// Consuming ACTION_DOWN is what makes the following move and up events arrive
				// here.
				return true;
			}
		});
		adapter = new ChatAdapter();
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Older messages are requested only once scrolling stops with the first row in
				// view.
				if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) {
					loadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/** A class group is named after its class; a temporary group after its members. */
	private String getGroupTitle() {
		// Temporary groups skip the class lookup. A class group whose class is missing, or whose
		// lookup fails in the database, falls back to member names.
		if (!MessageManager.isTempGroup(toChatUsername)) {
			try {
				Classes clazz = new ClassLoader(this).getClassByGroupID(toChatUsername);
				if (clazz != null) {
					return clazz.getName();
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		return AllHistoryMessageAdapter.getGroupName(contact, EMGroupManager.getInstance().getGroup(toChatUsername), toChatUsername);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_leftview:
			finish();
			break;
		case R.id.ib_rightview:
			// The group details screen receives the group id under the extra "groupname".
			startActivity(new Intent(this, GroupDetailsActivity.class).putExtra("groupname", toChatUsername));
			break;
		case R.id.btn_send:
			String content = mEditText.getText().toString().trim();
			// Blank or whitespace-only input is ignored and the field is left as it was.
			if (content.length() > 0) {
				mEditText.setText("");
				sendText(content);
			}
			break;
		case R.id.btn_set_mode_voice:
		case R.id.btn_set_mode_keyboard:
			// One branch serves both toggles: voice mode hides the text field and send button and
			// shows press-to-speak; keyboard mode does the reverse.
			boolean voice = v.getId() == R.id.btn_set_mode_voice;
			buttonSetModeVoice.setVisibility(voice ? View.GONE : View.VISIBLE);
			buttonSetModeKeyboard.setVisibility(voice ? View.VISIBLE : View.GONE);
			editLayout.setVisibility(voice ? View.GONE : View.VISIBLE);
			buttonSend.setVisibility(voice ? View.GONE : View.VISIBLE);
			buttonPressToSpeak.setVisibility(voice ? View.VISIBLE : View.GONE);
			if (voice) {
				CommonUtils.hideSoftKeyboard(this);
			}
			break;
		}
	}

	private void sendText(String content) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody(content));
		send(message);
	}

	private void send(final EMMessage message) {
		if (chatType == CHATTYPE_GROUP) {
			message.setChatType(EMMessage.ChatType.GroupChat);
		}
		// The receipt is the peer id in a one-to-one chat and the group id in a group chat.
		message.setReceipt(toChatUsername);
		msgManager.sendMessage(message, new MessageManager.SendMessageCallback() {
			@Override
			public void onSuccess() {
				sent(null);
			}

			@Override
			public void onError(int code, String error) {
				// Failure and success both end in sent; only failure passes a non-null error.
				sent(error);
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
	}

	/** The SDK answers on its own thread, once the sent message is in the conversation; error is null on success. */
	private void sent(final String error) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (error != null) {
					ToastUtil.showToast(ChatActivity.this, "发送失败：" + error);
				}
				// The list is reloaded even after a failure, so the message shows as it now stands
				// in the conversation.
				refresh(true);
			}
		});
	}

	private void refresh(boolean toBottom) {
		// A new list copies the conversation's messages, so the adapter sees later SDK changes
		// only at the next refresh.
		adapter.messages = new ArrayList<EMMessage>(conversation.getAllMessages());
		adapter.notifyDataSetChanged();
		if (toBottom && adapter.getCount() > 0) {
			listView.setSelection(adapter.getCount() - 1);
		}
	}

	/** Reads up to PAGE_SIZE older messages of the conversation in front of the loaded ones. */
	private void loadMore() {
		// For example, with 20 rows shown and 35 messages in the conversation, up to 20 older ones
		// are read before the first shown message. The list then holds 35, and setSelection(35 -
		// 20 = 15) keeps the former first message at the top. An empty list returns, as there is
		// no first message to page from.
		int before = adapter.getCount();
		if (before == 0 || conversation.getAllMsgCount() <= before) {
			return;
		}
		loadMorePb.setVisibility(View.VISIBLE);
		conversation.loadMoreMsgFromDB(adapter.messages.get(0).getMsgId(), PAGE_SIZE);
		refresh(false);
		listView.setSelection(adapter.getCount() - before);
		loadMorePb.setVisibility(View.GONE);
	}

	private void startRecording() {
		// Any playback is stopped before the microphone is opened.
		stopPlaying();
		File dir = new File(getFilesDir(), "msg_audio");
		dir.mkdirs();
		// Each recording gets its own file, named by user and start time.
		voiceFile = new File(dir, myUsername + "_" + System.currentTimeMillis() + ".amr");
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(voiceFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
			ToastUtil.showToast(this, "录音失败，请检查录音权限");
			return;
		}
		// Timing starts only after the recorder has really started.
		recordStart = SystemClock.uptimeMillis();
		recordingHint.setText("手指上滑，取消发送");
		recordingContainer.setVisibility(View.VISIBLE);
	}

	/** Sends the recording unless cancelled (finger slid up) or shorter than a second. */
	private void stopRecording(boolean cancel) {
		recordingContainer.setVisibility(View.GONE);
		if (recorder == null) {
			return;
		}
		// Whole seconds, truncated: 1.9 s gives 1 and is sent, 0.8 s gives 0 and is dropped as too
		// short.
		int length = (int) ((SystemClock.uptimeMillis() - recordStart) / 1000);
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			cancel = true;
		}
		recorder.release();
		recorder = null;
		if (cancel || length < 1) {
			voiceFile.delete();
			if (!cancel) {
				ToastUtil.showToast(this, "录音时间太短");
			}
			return;
		}
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VOICE);
		message.addBody(new VoiceMessageBody(voiceFile, length));
		send(message);
	}

	/** A tap on the voice that is playing stops it; any other starts it. */
	private void playVoice(EMMessage message, ImageView view, boolean sent) {
		// Worked out before stopPlaying clears playingMsgId; a tap on the playing message only
		// stops it.
		boolean same = message.getMsgId().equals(playingMsgId);
		stopPlaying();
		if (same) {
			return;
		}
		try {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			VoiceMessageBody body = (VoiceMessageBody) message.getBody();
			String localUrl = body.getLocalUrl();
			// The local file is used when it exists; otherwise the remote URL is played.
			player.setDataSource(localUrl != null && new File(localUrl).exists() ? localUrl : body.getRemoteUrl());
			player.prepare();
			// When playback ends, the animation is reset and playingMsgId cleared.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlaying();
				}
			});
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the player is released and nothing is marked as playing, since
			// stopPlaying already cleared playingMsgId.
			player.release();
			player = null;
			ToastUtil.showToast(this, "语音播放失败");
			return;
		}
		// Set only after start succeeded, so only a message that is really playing gets an
		// animated row in getView.
		playingMsgId = message.getMsgId();
		showPlaying(view, sent);
		if (!sent) {
			// A received voice gets the attribute "listened" = 1 on first play; the redraw hides
			// its unread dot.
			message.setAttribute("listened", 1);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Remembers the view and its direction, so stopPlaying can put back the matching still frame,
	 * then starts the frame animation.
	 */
	private void showPlaying(ImageView view, boolean sent) {
		playingView = view;
		playingSent = sent;
		view.setImageResource(sent ? R.anim.chat_sound_play_right : R.anim.chat_sound_play_left);
		((AnimationDrawable) view.getDrawable()).start();
	}

	/**
	 * Each part is reset only if set, so it may be called when nothing is playing.
	 */
	private void stopPlaying() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
		if (playingView != null) {
			playingView.setImageResource(playingSent ? R.drawable.chatto_voice_playing_f3 : R.drawable.chatfrom_voice_playing_f3);
			playingView = null;
		}
		playingMsgId = null;
	}

	/** Long press: copy, forward or delete a text message; delete a voice message. */
	private void showMenu(final EMMessage message) {
		final Dialog dialog = new Dialog(this, R.style.myDialogTheme);
		// Voice messages get the delete-only layout, text messages the copy/forward/delete one.
		dialog.setContentView(message.getType() == EMMessage.Type.VOICE ? R.layout.message_chat_voicedel : R.layout.message_chat_textcopy);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				switch (v.getId()) {
				case R.id.copy:
					((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
							ClipData.newPlainText(null, AllHistoryMessageAdapter.getMessageDigest(message)));
					break;
				case R.id.forward:
					startActivity(new Intent(ChatActivity.this, SelectContactActivity.class).putExtra("forward_msg_id", message.getMsgId()));
					break;
				case R.id.delete:
					// Deleting the message that is playing stops it first, so playback does not
					// run on for a removed row.
					if (message.getMsgId().equals(playingMsgId)) {
						stopPlaying();
					}
					conversation.removeMessage(message.getMsgId());
					refresh(false);
					break;
				}
			}
		};
		// Only the items that exist in the chosen layout get the listener.
		for (int id : new int[] {R.id.copy, R.id.forward, R.id.delete}) {
			View item = dialog.findViewById(id);
			if (item != null) {
				item.setOnClickListener(listener);
			}
		}
		dialog.show();
	}

	@Override
	public void onEvent(EMNotifierEvent event) {
		// Other events go to BaseActivity's handling.
		if (event.getEvent() != EMNotifierEvent.Event.EventNewMessage) {
			super.onEvent(event);
			return;
		}
		EMMessage message = (EMMessage) event.getData();
		// A group message's target is the group id; a one-to-one message's sender is the peer.
		// Either can match toChatUsername.
		String from = message.getChatType() == EMMessage.ChatType.GroupChat ? message.getTo() : message.getFrom();
		if (toChatUsername.equals(from)) {
			// Events arrive on an SDK thread, so the list is updated on the UI thread. The unread
			// count is cleared because the user is viewing this chat.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					conversation.resetUnreadMsgCount();
					refresh(true);
				}
			});
		} else {
			// A message of another conversation is only announced.
			HXSDKHelper.getInstance().getNotifier().onNewMsg(message);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is registered only while the activity is in front, and only for new
		// messages.
		EMChatManager.getInstance().registerEventListener(this, new EMNotifierEvent.Event[] {EMNotifierEvent.Event.EventNewMessage});
		conversation.resetUnreadMsgCount();
		// Reloads and scrolls down so messages that arrived while paused appear.
		refresh(true);
	}

	@Override
	protected void onPause() {
		EMChatManager.getInstance().unregisterEventListener(this);
		stopPlaying();
		// A recording still running when the activity leaves the front is discarded, never sent.
		stopRecording(true);
		super.onPause();
	}

	/**
	 * Its messages list is replaced as a whole by refresh, never edited in place.
	 */
	private class ChatAdapter extends BaseAdapter {
		List<EMMessage> messages = new ArrayList<EMMessage>();

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Four view types, one per entry of ROW_LAYOUTS, so a recycled row always has the
			// layout of its type.
			return ROW_LAYOUTS.length;
		}

		@Override
		public int getItemViewType(int position) {
			EMMessage message = messages.get(position);
			// For example, a sent voice message gives 1 + 2 = 3, which is row_sent_voice; a
			// received text gives 0, row_received_message.
			return (myUsername.equals(message.getFrom()) ? 1 : 0) + (message.getType() == EMMessage.Type.VOICE ? 2 : 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final EMMessage message = messages.get(position);
			final boolean sent = myUsername.equals(message.getFrom());
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(ROW_LAYOUTS[getItemViewType(position)], parent, false);
			}
			// The time shows above the first message and above any that follows the previous by 5 minutes or more.
			TextView timestamp = (TextView) convertView.findViewById(R.id.timestamp);
			// For example, with the previous message at 10:00:00, a message at 10:04:59 is 299000
			// ms later and hides its time, while one at 10:05:00 shows it.
			boolean showTime = position == 0 || message.getMsgTime() - messages.get(position - 1).getMsgTime() >= 5 * 60 * 1000;
			timestamp.setVisibility(showTime ? View.VISIBLE : View.GONE);
			timestamp.setText(DateUtil.chatFormDate(new Date(message.getMsgTime())));

			ImageView head = (ImageView) convertView.findViewById(R.id.iv_userhead);
			if (sent) {
				UserUtils.setUserAvatar(mAccount.getUser().getRole(), mAccount.getUser().getSex(), head);
			} else {
				final ContactUser user = contact == null ? null : contact.getContactUser(message.getFrom());
				// An unknown sender gets the avatar for role 9 and sex 1, shows its raw id as
				// nickname, and has no profile link.
				UserUtils.setUserAvatar(user == null ? 9 : user.getRole(), user == null ? 1 : user.getSex(), head);
				TextView nick = (TextView) convertView.findViewById(R.id.tv_userid);
				// Nicknames are shown only in group chats.
				nick.setVisibility(chatType == CHATTYPE_GROUP ? View.VISIBLE : View.GONE);
				nick.setText(user == null ? message.getFrom() : user.getName());
				// A null listener clears whatever a recycled row had before.
				head.setOnClickListener(user == null ? null : new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(ChatActivity.this, PersonInfoActivity.class).putExtra("user", user));
					}
				});
			}

			View bubble;
			if (message.getType() == EMMessage.Type.VOICE) {
				final ImageView voiceView = (ImageView) convertView.findViewById(R.id.iv_voice);
				((TextView) convertView.findViewById(R.id.tv_length)).setText(((VoiceMessageBody) message.getBody()).getLength() + "\"");
				// A recycled row showing the playing message takes over the animation.
				if (message.getMsgId().equals(playingMsgId)) {
					showPlaying(voiceView, sent);
				} else {
					voiceView.setImageResource(sent ? R.drawable.chatto_voice_playing_f3 : R.drawable.chatfrom_voice_playing_f3);
				}
				if (!sent) {
					// Received voice messages show the unread dot until playVoice has set
					// "listened".
					convertView.findViewById(R.id.iv_unread_voice).setVisibility(
							message.getIntAttribute("listened", 0) == 0 ? View.VISIBLE : View.GONE);
				}
				voiceView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playVoice(message, voiceView, sent);
					}
				});
				bubble = voiceView;
			} else {
				bubble = convertView.findViewById(R.id.tv_chatcontent);
				((TextView) bubble).setText(AllHistoryMessageAdapter.getMessageDigest(message));
			}
			// A long press on the bubble opens the copy / forward / delete menu.
			bubble.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showMenu(message);
					return true;
				}
			});
			return convertView;
		}
	}
}
