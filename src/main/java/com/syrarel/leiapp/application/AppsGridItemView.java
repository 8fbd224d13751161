package com.syrarel.leiapp.application;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.util.ViewUtil;

/**
 * Grid cell showing an app's name and icon. Both constructors inflate the same layout into this
 * view.
 */
public class AppsGridItemView extends LinearLayout {

	private TextView appNameTextView;
	private ImageView appIconImageView;

	public AppsGridItemView(Context context) {
		super(context);
		initView();
	}

	public AppsGridItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		ViewUtil.inflate(getContext(), this, R.layout.apps_grid_itemview);
		appIconImageView = (ImageView) findViewById(R.id.apps_imageview);
		appNameTextView = (TextView) findViewById(R.id.apps_name);
	}

	/**
	 * appModel must be non-null, and appIcon must be a drawable resource id.
	 */
	public void setAppModel(AppModel appModel) {
		appNameTextView.setText(appModel.appName);
		appIconImageView.setImageResource(appModel.appIcon);
	}

}
