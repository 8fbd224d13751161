/*
 * Feeds SysNotify notices into list rows. getCount sizes the list from the messages field, and
 * getView fills a recycled or newly inflated message_sys_messageitem row with the avatar, title,
 * content and date of the notice at that position. Because messages is public and is read on every
 * call, replacing it changes the rows only when the list next asks the adapter for them.
 */
package com.syrarel.leiapp.message.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.message.utils.UserUtils;
import com.syrarel.leiapp.util.DateUtil;
import com.syrarel.table.SysNotify;

import java.util.List;

/**
 * Rows of SystemMessageActivity: one notice each, with its title, content and date. The activity
 * swaps in a new list through the public messages field.
 */
public class SysMessageAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	public List<SysNotify> messages;

	public SysMessageAdapter(Activity context, List<SysNotify> messages) {
		this.messages = messages;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows rather than failing on size().
		return messages == null ? 0 : messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position itself, so ids describe places in the list, not particular
		// notices.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means a new row, whose four child views are looked up once and kept
		// in a ViewHolder tag. A recycled row reuses that tag and skips the findViewById calls.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.message_sys_messageitem, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.title = (TextView) convertView.findViewById(R.id.tv_message_name);
			holder.content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SysNotify notify = messages.get(position);
		// The avatar is chosen by UserUtils from the notice title.
		UserUtils.setSysNoticeAvatar(notify.getTitle(), holder.icon);
		holder.title.setText(notify.getTitle());
		holder.content.setText(notify.getContent());
		// A notice without a date shows an empty time instead of passing null to the formatter.
		holder.time.setText(notify.getNotifyDate() == null ? "" : DateUtil.chatFormDate(notify.getNotifyDate()));
		return convertView;
	}

	class ViewHolder {
		ImageView icon;
		TextView title;
		TextView content;
		TextView time;
	}
}
