/*
 * Builds a reminder panel by inflating dialog_remind into itself and keeping its title, OK button
 * and image, which the setters change directly. Every constructor runs setupView, so the fields
 * are set before any setter can be called; the two-argument form passes -1 as the style.
 */
package com.syrarel.leiapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.util.ViewUtil;

public class RemindDialogView extends RelativeLayout {

	private Button mOkButton;
	private TextView mTitle;
	private ImageView mContentView;

	public RemindDialogView(Context context) {
		super(context);
		setupView();
	}

	public RemindDialogView(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public RemindDialogView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupView();
	}

	private void setupView() {
		ViewUtil.inflate(getContext(), this, R.layout.dialog_remind);
		mTitle = (TextView) findViewById(R.id.title);
		mOkButton = (Button) findViewById(R.id.ok_button);
		mContentView = (ImageView) findViewById(R.id.content_view);
	}
	
	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setOkButtonText(String text) {
		mOkButton.setText(text);
	}
	
	public void setImage(int id){
		mContentView.setImageResource(id);
	}

	/**
	 * The handler goes straight to the button; this view adds no click handling of its own.
	 */
	public void setOkButtonOnclickListener(View.OnClickListener onclickListener) {
		mOkButton.setOnClickListener(onclickListener);
	}
}
