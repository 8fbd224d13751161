/*
 * Backs the search results in contact selection, showing each matched ContactUser's avatar and
 * name in the same row layout the contact picker uses. getCount copies the selected group ID from
 * the hosting SelectContactActivity, so the context must be that activity. A null result list
 * gives zero rows.
 */
package com.syrarel.leiapp.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.contact.model.ContactUser;
import com.syrarel.leiapp.message.activity.SelectContactActivity;
import com.syrarel.leiapp.message.utils.UserUtils;

import java.util.List;

public class SearchListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater inflater;
	public List<ContactUser> searchList;
	private String groupId;

	public SearchListAdapter(Context context, List<ContactUser> search) {
		this.mContext = context;
		this.searchList = search;
		this.inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		groupId = ((SelectContactActivity) mContext).mGroupID;
		return searchList == null ? 0 : searchList.size();
	}

	@Override
	public Object getItem(int position) {
		return searchList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if(convertView==null){
			convertView = inflater.inflate(R.layout.message_item_item, parent, false);
			// The pressed-state background is set only on newly inflated rows; recycled rows keep
			// the background they already have.
			convertView.setBackground(mContext.getResources().getDrawable(R.drawable.tab_mousedown_selector));
		}
			holder = (ViewHolder) convertView.getTag();
			// The holder is built on any view without one and stored in that view's tag, so later
			// passes skip the lookups.
			if (holder == null) {
				holder = new ViewHolder();
				holder.userIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.userName = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.rightView = (ImageView) convertView
						.findViewById(R.id.rightview);
				convertView.setTag(holder);
			}
			// The entry's role and sex pick the avatar image, and the entry's name fills the
			// label.
			UserUtils.setUserAvatar(searchList.get(position).getRole(),
					searchList.get(position).getSex(), holder.userIcon);
			holder.userName.setText(searchList.get(position).getName());
		return convertView;
	}

	class ViewHolder {
		ImageView userIcon;
		TextView userName;
		ImageView rightView;
	}
}
