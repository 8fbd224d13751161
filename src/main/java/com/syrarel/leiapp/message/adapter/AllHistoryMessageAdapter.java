/*
 * Builds each row of the conversation list from an SDK conversation. Title and avatar are chosen
 * in this order: the three system notice ids, then groups, then loaded contacts, then the raw id.
 * The unread badge and the last-message preview follow. ChatActivity also uses the static
 * getMessageDigest and getGroupName for bubble text, copying and group titles. The constructor
 * registers receiver on the given activity, which must unregister it.
 */
package com.syrarel.leiapp.message.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.contact.ContactLoader;
import com.syrarel.leiapp.contact.model.ContactModel;
import com.syrarel.leiapp.contact.model.ContactUser;
import com.syrarel.leiapp.manager.AccountManager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.message.utils.UserUtils;
import com.syrarel.leiapp.util.DateUtil;

import java.util.Date;
import java.util.List;

/**
 * Conversation rows of MessageActivity: avatar, name, last message, its time and the unread count.
 * The three sys_ users show as notices. receiver redraws the rows when the contacts are reloaded
 * (broadcast "contact"); the activity unregisters it.
 */
public class AllHistoryMessageAdapter extends ArrayAdapter<EMConversation> {
	private LayoutInflater inflater;
	/**
	 * The same list object handed to ArrayAdapter, returned by getMsgList, so a caller's changes
	 * to it are what the adapter shows.
	 */
	private List<EMConversation> msgList;
	public BroadcastReceiver receiver;

	public AllHistoryMessageAdapter(Activity context, int textViewResourceId, List<EMConversation> objects) {
		super(context, textViewResourceId, objects);
		msgList = objects;
		inflater = LayoutInflater.from(context);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only redraws; each getView reads the contacts again, so reloaded names and
				// avatars appear.
				notifyDataSetChanged();
			}
		};
		context.registerReceiver(receiver, new IntentFilter("contact"));
	}

	public List<EMConversation> getMsgList() {
		return msgList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.message_item, parent, false);
		}
		ImageView icon = (ImageView) convertView.findViewById(R.id.iv_icon);
		TextView name = (TextView) convertView.findViewById(R.id.tv_messagename);
		TextView content = (TextView) convertView.findViewById(R.id.tv_content);
		TextView time = (TextView) convertView.findViewById(R.id.tv_time);
		TextView unread = (TextView) convertView.findViewById(R.id.tv_unreadnum);

		EMConversation conversation = getItem(position);
		String username = conversation.getUserName();
		// Read for every row, so a contact reload takes effect at the next redraw.
		ContactModel contact = ContactLoader.getLoader(getContext()).getContact();
		String title;
		// System notice ids are checked before anything else and get a notice avatar drawn from
		// the title.
		if ("sys_notify_user".equals(username)) {
			title = "系统通知";
			UserUtils.setSysNoticeAvatar(title, icon);
		} else if ("sys_homework_user".equals(username)) {
			title = "作业通知";
			UserUtils.setSysNoticeAvatar(title, icon);
		} else if ("sys_exam_user".equals(username)) {
			title = "考试通知";
			UserUtils.setSysNoticeAvatar(title, icon);
		} else if (conversation.isGroup()) {
			title = getGroupName(contact, EMGroupManager.getInstance().getGroup(username), username);
			icon.setImageResource(R.drawable.message_group_icon);
		} else if (contact != null) {
			ContactUser user = contact.getContactUser(username);
			title = user.getName();
			UserUtils.setUserAvatar(user.getRole(), user.getSex(), icon);
		} else {
			// Without loaded contacts, the raw id and the default avatar are shown.
			title = username;
			UserUtils.setUserAvatar(9, 1, icon);
		}
		name.setText(title);

		int count = conversation.getUnreadMsgCount();
		unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		// For example, 150 unread shows "99+", 7 shows "7", and 0 hides the badge.
		unread.setText(count > 99 ? "99+" : "" + count);

		EMMessage last = conversation.getLastMessage();
		// A conversation with no last message shows blank text and time.
		content.setText(last == null ? "" : getMessageDigest(last));
		time.setText(last == null ? "" : DateUtil.chatFormDate(new Date(last.getMsgTime())));
		return convertView;
	}

	/** The text of a text message, "[语音]" or "[图片]" for the others. */
	public static String getMessageDigest(EMMessage message) {
		switch (message.getType()) {
		case TXT:
			return ((TextMessageBody) message.getBody()).getMessage();
		case VOICE:
			return "[语音]";
		case IMAGE:
			return "[图片]";
		// Any other message type gives an empty digest.
		default:
			return "";
		}
	}

	/**
	 * Names a group by its members' nicknames, as MessageManager names a new one: "A、B等2人".
	 * The user, who is not among their own contacts, is named from the account. Without the
	 * group, its id is the name.
	 */
	public static String getGroupName(ContactModel contact, EMGroup group, String groupId) {
		if (group == null || group.getMembers() == null) {
			// An unknown group, or one without a member list, is named by its id.
			return groupId;
		}
		List<String> members = group.getMembers();
		AccountManager account = ManagerFactory.managerFactory().accountManager();
		// Members are compared with the account's user id as text.
		String me = String.valueOf(account.getUserId());
		StringBuffer names = new StringBuffer();
		for (String member : members) {
			// For example, members "12" and "34" with the user as "12" give the account's name,
			// then "、", then the nickname of "34". The separator goes only before the second and
			// later names.
			names.append(names.length() > 0 ? "、" : "").append(member.equals(me) ? account.getAccount().getUser().getName()
					: contact == null ? member : contact.getNickName(member));
		}
		// The count includes the user, so two members end in "等2人".
		return names + "等" + members.size() + "人";
	}
}
