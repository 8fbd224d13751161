/*
 * Settings row that inflates an icon, title, description and toggle switch into itself, then
 * forwards the checked state and its listener to the toggle. Child views are looked up once in the
 * constructors, so every method can use them directly, provided the layout holds those ids.
 */
package com.syrarel.leiapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.util.ViewUtil;

public class SettingSwitchListViewItem extends LinearLayout {

	private ImageView mIconImageView;
	private TextView mTitleTextView;
	private TextView mDescriptionTextView;
	private ToggleButton mSwitchToggleButton;

	public SettingSwitchListViewItem(Context context) {
		super(context);
		initView(context);
	}

	public SettingSwitchListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		View view = ViewUtil.inflate(context, this,
				R.layout.mainactivity_settingswitchlistview_item);

		mIconImageView = (ImageView) view
				.findViewById(R.id.listview_icon_imageview);
		mTitleTextView = (TextView) view.findViewById(R.id.more_card);
		mDescriptionTextView = (TextView) view
				.findViewById(R.id.listview_description_textview);
		mSwitchToggleButton = (ToggleButton) view
				.findViewById(R.id.listview_switch_togglebutton);
	}

	/**
	 * All three arguments are resource ids: one for the icon, one for the title text and one for
	 * the description text.
	 */
	public void setDisplay(int resourcesId, int titleResourcesId,
			int descriptionResourcesId) {
		mIconImageView.setImageResource(resourcesId);
		mTitleTextView.setText(titleResourcesId);
		mDescriptionTextView.setText(descriptionResourcesId);
	}

	public boolean isChecked() {
		return mSwitchToggleButton.isChecked();
	}

	/**
	 * A CompoundButton calls its listener when setChecked changes the state. Set the initial value
	 * before attaching a listener to avoid a spurious callback.
	 */
	public void setChecked(boolean checked) {
		mSwitchToggleButton.setChecked(checked);
	}

	public void setOnCheckedChangeListener(
			CompoundButton.OnCheckedChangeListener listener) {
		mSwitchToggleButton.setOnCheckedChangeListener(listener);
	}
}
