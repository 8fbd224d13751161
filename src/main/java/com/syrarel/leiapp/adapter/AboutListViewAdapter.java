package com.syrarel.leiapp.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;

/**
 * Fixed five-row list. Every call builds a new row view and ignores convertView, so each row's
 * layout always matches its position.
 */
public class AboutListViewAdapter extends BaseAdapter {
	private Context context;

	public AboutListViewAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return 5;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Position goes to the constructor because initView picks the top, middle or bottom layout
		// from it before any title is set.
		AboutGenericListViewItem itemView = new AboutGenericListViewItem(
				context, position);

		if (position == 0) {
			itemView.setTitle(R.string.feature_desc);
		} else if (position == 1) {
			itemView.setTitle(R.string.feature_use_desc);
		} else if (position == 2) {
			itemView.setTitle(R.string.update_notify);
		} else if (position == 3) {
			itemView.setTitle(R.string.feedback_activity_title);
		} else if (position == 4) {
			itemView.setTitle(R.string.main_menu_option_upgrade_check);
		} else if (position == 5) {
			itemView.setTitle(R.string.main_menu_option_upgrade_check);
		}

		return itemView;
	}

	class AboutGenericListViewItem extends LinearLayout {

		private TextView mTitleTextView;
		private Context mContext;
		private int position;

		public AboutGenericListViewItem(Context context, int position) {
			super(context);
			// Position must be assigned before initView, which reads it to choose the layout.
			this.position = position;
			initView(context);
		}

		public AboutGenericListViewItem(Context context, AttributeSet attrs) {
			super(context, attrs);
			initView(context);
		}

		private void initView(Context context) {
			this.mContext = context;

			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = null;
			// Position 0 uses the top layout, 1 to 3 the middle one, and 4 and 5 the bottom one.
			// Each layout must contain a TextView with id more_card.
			if (position == 0) {
				view = inflater.inflate(R.layout.about_listview_item_top, this);
			} else if (position == 1) {
				view = inflater.inflate(R.layout.about_listview_item_middle,
						this);
			} else if (position == 2) {
				view = inflater.inflate(R.layout.about_listview_item_middle,
						this);
			} else if (position == 3) {
				view = inflater.inflate(R.layout.about_listview_item_middle,
						this);
			} else if (position == 4) {
				view = inflater.inflate(R.layout.about_listview_item_bottom_1,
						this);
			} else if (position == 5) {
				view = inflater.inflate(R.layout.about_listview_item_bottom_1,
						this);
			}
			mTitleTextView = (TextView) view.findViewById(R.id.more_card);
		}

		public void setTitle(int textId) {
			mTitleTextView.setText(textId);
		}
	}
}
