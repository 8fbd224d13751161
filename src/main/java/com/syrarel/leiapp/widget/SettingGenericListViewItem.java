/*
 * Settings list row that inflates one of three layouts into itself, chosen by the position given
 * to the constructor. It then caches the title text, icon and new-feature image from that layout
 * for the three setters. Position 1 uses item1 and position 2 uses item2. Position 0 and every
 * other value use item3.
 */
package com.syrarel.leiapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.util.ViewUtil;

public class SettingGenericListViewItem extends LinearLayout {

	private TextView mTitleTextView;
	private ImageView mIconImageView;

	private ImageView new_feature_img;
	/**
	 * Read only in initView, so it must be assigned before initView runs. The AttributeSet
	 * constructor never sets it, so it stays 0 and gets the item3 layout.
	 */
	private int position;

	public SettingGenericListViewItem(Context context, int itemPosition) {
		super(context);
		position = itemPosition;
		initView(context);
	}

	public SettingGenericListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		View view = null;

		if (position == 0) {
			view = ViewUtil.inflate(context, this,
					R.layout.mainactivity_settinggenericlistview_item3);
		} else if (position == 1) {
			view = ViewUtil.inflate(context, this,
					R.layout.mainactivity_settinggenericlistview_item1);
		} else if (position == 2) {
			view = ViewUtil.inflate(context, this,
					R.layout.mainactivity_settinggenericlistview_item2);
		} else {
			view = ViewUtil.inflate(context, this,
					R.layout.mainactivity_settinggenericlistview_item3);
		}

		mIconImageView = (ImageView) view
				.findViewById(R.id.listview_icon_imageview);
		mTitleTextView = (TextView) view.findViewById(R.id.more_card);
		new_feature_img = (ImageView) view
				.findViewById(R.id.new_feature_imageView1);

	}

	/**
	 * Only shows the new-feature image. This class has no method that hides it again.
	 */
	public void setNewFeatureImgVisible() {
		new_feature_img.setVisibility(View.VISIBLE);
	}

	public void setTitle(int titleId) {
		mTitleTextView.setText(titleId);
	}

	public void setIcon(int icon) {
		mIconImageView.setImageResource(icon);
	}

}
