/*
 * Feeds an adapter view of group members built from ContactUser entries, showing each member's
 * avatar and name. When the signed-in account owns the chat group, an extra trailing slot is added
 * and drawn as an add-member button; getCount, getItem and getView all treat position
 * contacts.size() as that slot. Members that are null or carry the placeholder name are drawn with
 * the signed-in user's details, taken from the hosting GroupDetailsActivity.
 */
package com.syrarel.leiapp.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMGroup;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.contact.model.ContactUser;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.message.activity.GroupDetailsActivity;
import com.syrarel.leiapp.message.utils.UserUtils;
import com.syrarel.leiapp.model.Account;
import com.syrarel.table.UserInfo;

import java.util.List;

public class GroupDetailsAdapter extends BaseAdapter {

	private Context mContext;
	private EMGroup group;
	private LayoutInflater inflater;
	private Account account;
	public List<ContactUser> contacts;


	public GroupDetailsAdapter(Context context, List<ContactUser> contacts,
			EMGroup group) {
		this.mContext = context;
		this.group = group;
		// The account is read once here, so the owner checks in getCount and getView compare
		// against the user who was signed in when the adapter was built.
		account = ManagerFactory.managerFactory().accountManager().getAccount();
		this.contacts = contacts;
		this.inflater = LayoutInflater.from(mContext);
	}
	/**
	 * The old list, unless it is the one passed in, is emptied before the swap, so any other holder
	 * of that list sees it empty.
	 */
	public void setContacts(List<ContactUser> contacts){
		if(this.contacts!=null && this.contacts!=contacts){
			this.contacts.clear();
		}
		this.contacts = contacts;
	}
	@Override
	public int getCount() {
		// A null list gives zero rows whether or not the signed-in user is the owner.
		if (contacts == null) {
			return 0;
		} else if (group.getOwner().equals("" + account.getUserID())) {
			// Owner IDs are compared as strings: account ID 15 matches owner "15", so 3 contacts
			// give 4 rows.
			return contacts.size() + 1; // 加号
		} else {
			return contacts.size();
		}
	}

	@Override
	public Object getItem(int position) {
		
		// Position contacts.size() returns null, since no member stands behind the add slot.
		return contacts != null && position != contacts.size() ? contacts.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.message_groupdetails_item,
					parent, false);
		}
		// A holder is created whenever a view lacks one, which covers both newly inflated and
		// recycled views.
		holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.image_icon);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		}
		// Non-owners have no add slot, so every position maps to a member.
		if (!group.getOwner().equals("" + account.getUserID())) {
			setPerinfo(position, holder);
		} else if (position != contacts.size()) { // 正常情况加载user。
			setPerinfo(position, holder);
		} else { // "添加加号"
			holder.icon.setImageResource(R.drawable.message_addper_selector);
			holder.name.setText("");
		}
		return convertView;
	}

	private void setPerinfo(int position, ViewHolder holder) {
		ContactUser contactUser = contacts.get(position);
		int role, sex;
		String userName;
		// A null entry and the placeholder name both fall back to the signed-in user's role, sex
		// and name, so such a member is shown as the current user.
		if (contactUser == null) {
			UserInfo signedInUser = ((GroupDetailsActivity) mContext).mAccount.getUser();
			role = signedInUser.getRole();
			sex = signedInUser.getSex();
			userName = signedInUser.getName();
		} else if ("未知用户".equals(contactUser.getName())) {
			UserInfo signedInUser = ((GroupDetailsActivity) mContext).mAccount.getUser();
			role = signedInUser.getRole();
			sex = signedInUser.getSex();
			userName = signedInUser.getName();
		} else {
			role = contactUser.getRole();
			sex = contactUser.getSex();
			userName = contactUser.getName();
		}
		UserUtils.setUserAvatar(role, sex, holder.icon);
		holder.name.setText(userName);
	}

	class ViewHolder {
		ImageView icon;
		TextView name;
	}
}
