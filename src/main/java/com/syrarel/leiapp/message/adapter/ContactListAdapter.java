/*
 * Backs an expandable contact picker: each group of the ContactModel is a header row, and each
 * user in that group is a child row with a checked or unchecked marker. myNotify swaps in the
 * model and redraws. The adapter does not own the selection state: getGroupCount copies the
 * checked user IDs and the selected group ID from the hosting SelectContactActivity, and
 * getChildView reads those copies, so the context must be that activity. With no model set, the
 * list has no groups.
 */
package com.syrarel.leiapp.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.contact.model.ContactModel;
import com.syrarel.leiapp.contact.model.ContactUser;
import com.syrarel.leiapp.message.activity.SelectContactActivity;
import com.syrarel.leiapp.message.utils.UserUtils;

import java.util.List;
import java.util.Set;

public class ContactListAdapter extends BaseExpandableListAdapter {

	private Context mContext;
	public List<String> groupList;
	public List<List<String>> childList;
	private LayoutInflater inflater;
	private ContactModel mContact;
	private Set<String> checkedUsers; // 已经选择的人
	private String groupId; // 已经选择的组ID
	private int role, sex; // 角色 ，性别

	/**
	 * Replaces the model outright and triggers a full redraw; passing null empties the list.
	 */
	public void myNotify(ContactModel contact) {
		this.mContact = contact;
		notifyDataSetChanged();
	}

	public ContactListAdapter(Context context) {
		mContext = context;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getGroupCount() {
		// Re-read on every count, so the check marks drawn afterwards reflect the activity's
		// selection as of the latest count.
		checkedUsers = ((SelectContactActivity) mContext).checkedUsers;
		groupId = ((SelectContactActivity) mContext).mGroupID;
		return mContact == null ? 0 : mContact.getGroups().size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A null group counts as having no children.
		return mContact != null && mContact.getGroups().get(groupPosition) != null ? mContact
				.getGroups().get(groupPosition).getUsers().size()
				: 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mContact.getGroups().get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mContact.getGroups().get(groupPosition).getUsers()
				.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolder groupHolder = null;
		// Views are inflated and cached in a holder only for new rows; recycled rows reuse the
		// holder stored in their tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.message_contact_group_item,
					null);
			groupHolder = new GroupHolder();
			groupHolder.group_icon = (ImageView) convertView
					.findViewById(R.id.contact_group_icon);
			groupHolder.group_name = (TextView) convertView
					.findViewById(R.id.tv_role);
			groupHolder.foldview = (ImageView) convertView
					.findViewById(R.id.ib_unfold_per);
			convertView.setTag(groupHolder);
		} else {
			groupHolder = (GroupHolder) convertView.getTag();
		}
		// The group name drives both the avatar and the label.
		UserUtils.setGroupAvatar(mContact.getGroups().get(groupPosition)
				.getName(), groupHolder.group_icon);
		groupHolder.group_name.setText(mContact.getGroups().get(groupPosition)
				.getName());
		// The arrow icon follows the expanded state that the list passes in.
		if (isExpanded) {
			groupHolder.foldview.setImageResource(R.drawable.icon_item_open);
		} else {
			groupHolder.foldview.setImageResource(R.drawable.icon_item_close);
		}
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolder childHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.message_item_item, null);
			childHolder = new ChildHolder();
			childHolder.iv_icon = (ImageView) convertView
					.findViewById(R.id.iv_icon);
			childHolder.tv_name = (TextView) convertView
					.findViewById(R.id.tv_name);
			childHolder.rightview = (ImageView) convertView
					.findViewById(R.id.rightview);
			convertView.setTag(childHolder);
		} else {
			childHolder = (ChildHolder) convertView.getTag();
		}
		ContactUser contactUser = mContact.getGroups().get(groupPosition)
				.getUsers().get(childPosition);
		childHolder.tv_name.setText(contactUser.getName());
		boolean checked = false;
		// Users with role 9 count as checked only when their ID is in the checked set and their
		// group ID matches the selected group. For example, user 42 in group 7 is checked only if
		// the set holds "42" and the selected group is "7". All other users are checked on their
		// ID alone.
		if (9 == contactUser.getRole()) {
			if (checkedUsers.contains(contactUser.getUserID() + "") && groupId.equals(contactUser.getGroupID()+"")) {
				checked = true;
			} else {
			checked = false;
			}
		} else {
			checked = checkedUsers.contains(contactUser.getUserID() + "");
		}
		childHolder.rightview.setImageResource(checked ? R.drawable.cho : R.drawable.uncho);
		// role and sex are overwritten for each row and used only for this avatar call.
		role = contactUser.getRole();
		sex = contactUser.getSex();
		UserUtils.setUserAvatar(role, sex, childHolder.iv_icon);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	class GroupHolder {
		ImageView group_icon;
		TextView group_name;
		ImageView foldview;
	}

	class ChildHolder {
		ImageView iv_icon;
		TextView tv_name;
		ImageView rightview;
	}

}
