package com.syrarel.leiapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.util.UpdateManager;

/**
 * Single-row list that shows the update description held by the given UpdateManager.
 */
public class UpdateContentAdapter extends BaseAdapter {
	private Context mContext;
	private UpdateManager um;

	public UpdateContentAdapter(Context context, UpdateManager um) {
		this.mContext = context;
		this.um = um;

	}

	@Override
	public int getCount() {
		return 1;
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

		UpdateItemView itemView = new UpdateItemView(mContext);
		// The description is fetched from um each time the row is built. The adapter does not
		// store it.
		itemView.setDisplay(um.getVersionDesc());
		return itemView;
	}

	class UpdateItemView extends LinearLayout {

		private TextView contentView;

		public UpdateItemView(Context context) {
			super(context);
			initView();
		}

		void initView() {
			// Inflates with the adapter's context and attaches update_item directly to this view.
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.update_item, this);
			contentView = (TextView) view
					.findViewById(R.id.update_content_item_textView1);
		}

		void setDisplay(String content) {
			contentView.setText(content);
		}

	}

}
