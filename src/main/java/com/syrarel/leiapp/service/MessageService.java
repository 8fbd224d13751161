/*
 * Turns a sent chat message into a JSON record and hands it to MessageLoader.sendMsg. The message
 * arrives as the msg Parcelable extra. getReceiver resolves the receiver as user IDs or a class
 * ID, while onHandleIntent takes display names from the contact model and sets numeric codes for
 * content type and chat kind. A JSONException stops filling the object, but the partial object is
 * still sent; a DbException from loading contacts or resolving receivers skips sending.
 */
package com.syrarel.leiapp.service;

import android.app.IntentService;
import android.content.Intent;

import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.leiapp.contact.ContactLoader;
import com.syrarel.leiapp.contact.model.ContactGroup;
import com.syrarel.leiapp.contact.model.ContactModel;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.message.loader.MessageLoader;
import com.syrarel.leiapp.message.manager.MessageManager;
import com.syrarel.leiapp.model.Account;
import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.table.Classes;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageService extends IntentService {
	public MessageService() {
		super("messageservice");
	}

	public MessageService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		EMMessage msg = intent.getParcelableExtra("msg");
		try {
			ContactModel contact = ContactLoader.getLoader(getBaseContext())
					.getContact();
			String to = msg.getTo();
			EMMessage.Type type = msg.getType();
			String from = "" + ManagerFactory.managerFactory().accountManager().getUserId();
			EMMessage.ChatType chatType = msg.getChatType();
			long msgTime = msg.getMsgTime();
			JSONObject msgObj = new JSONObject();
			try {
				msgObj.put("senderId", from);
				String receiverId = getReceiver(msg);
				msgObj.put("receiverId", receiverId);
				String receiverName = null;
				msgObj.put("senderName", ManagerFactory.managerFactory()
						.accountManager().getAccount().getUser().getName());
				msgObj.put("sendtime", msgTime);
				// msgFileType is 0 for text, 1 for voice and 2 for image; voice and image send the
				// remote URL as content, and any other message type leaves content and msgFileType
				// out.
				if (type == EMMessage.Type.TXT) {// 发送的为文本消息
					msgObj.put("content",((TextMessageBody) msg.getBody())
									.getMessage());
					msgObj.put("msgFileType", 0);
				} else if (type == EMMessage.Type.VOICE) {// 发送的为音频文件
					msgObj.put("content",
							((VoiceMessageBody) msg.getBody()).getRemoteUrl());
					msgObj.put("msgFileType", 1);
				} else if (type == EMMessage.Type.IMAGE) {// 发送的为图片
					msgObj.put("content",
							((ImageMessageBody) msg.getBody()).getRemoteUrl());
					msgObj.put("msgFileType", 2);
				}

				// msgtype is 3 for a private chat, 2 for a temporary group and 1 for a class
				// group.
				if (chatType == EMMessage.ChatType.Chat) {// 私聊
					msgObj.put("msgtype", 3);
					receiverName = contact.getNickName(to);
				} else if (chatType == EMMessage.ChatType.GroupChat) {
					boolean isTempGroup = MessageManager.isTempGroup(to);
					if (isTempGroup) {// 小组
						msgObj.put("msgtype", 2);
						if (StringUtil.valid(to)) {
							EMGroup group = EMGroupManager.getInstance()
									.getGroup(to);
							List<String> usernames = group.getMembers();
							StringBuffer names = new StringBuffer();
							// Each member, including the sender, is listed with a trailing comma,
							// so members u1 and u2 give nick1,nick2,.
							for (int i = 0; i < usernames.size(); i++) {
								names.append(
										contact.getNickName(usernames.get(i)))
										.append(",");
							}
							receiverName = names.toString();
						}
					} else {
						msgObj.put("msgtype", 1);// 班级群组
						if (StringUtil.valid(receiverId)) {
							ContactGroup group = null;
							// A receiverId that is not a valid int matches no group.
							// If no group matches, the raw ID is used as the name.
							if (StringUtil.valid(receiverId)) {
								try {
									group = contact.getGroupById(Integer
											.valueOf(receiverId));
								} catch (NumberFormatException nfe) {
									group = null;
								}
							}
							if (group != null) {
								receiverName = group.getName();
							} else {
								receiverName = receiverId;
							}
						}
					}
				}
				// receiverName stays null when the chat type is neither private nor group, or when
				// the needed ID is not valid.
				msgObj.put("receiveName", receiverName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			MessageLoader.getInstance(getBaseContext()).sendMsg(msgObj);

		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns one user ID for a private chat, a comma-terminated list of member user IDs for a
	 * temporary group, or the class ID for a class group, falling back to the group ID when no
	 * class matches.
	 */
	private String getReceiver(EMMessage msg) throws DbException {
		ContactModel contact = ContactLoader.getLoader(getBaseContext())
				.getContact();
		String receiverId = null;
		if (msg.getChatType() == EMMessage.ChatType.Chat) {
			// 私聊接受者为个人
			int userID = contact.getUserId(msg.getTo());
			// A lookup result of -1 is not filtered here and is sent as -1.
			receiverId = "" + userID;
		} else {
			// 群聊接受者为同班同学
			Account account = ManagerFactory.managerFactory().accountManager()
					.getAccount();
			boolean isTempGroup = MessageManager.isTempGroup(msg.getTo());
			if (isTempGroup) {// 小组
				EMGroup group = EMGroupManager.getInstance().getGroup(
						msg.getTo());
				List<String> members = group.getMembers();
				StringBuffer receivers = new StringBuffer();
				if (members != null) {
					for (String member : members) {
						// Skips the sender by login name and any member whose lookup returns -1;
						// members me, u1 and u2 with IDs 12 and 34 for u1 and u2 give 12,34,.
						if (!account.getLoginName().equals(member)) {
							int userID = contact.getUserId(member);
							if (userID != -1) {
								receivers.append("" + userID).append(",");
							}
						}
					}
				}

				receiverId = receivers.toString();
			} else {
				// 班级
				com.syrarel.leiapp.classes.loader.ClassLoader classloader = new com.syrarel.leiapp.classes.loader.ClassLoader(
						getBaseContext());
				Classes clazz = classloader.getClassByGroupID(msg.getTo());
				if (clazz != null) {
					receiverId = "" + clazz.getClassID();
				} else {
					receiverId = msg.getTo();
				}
			}
		}
		return receiverId;
	}

}
