/*
 * Inflates a progress label into this layout and, once layout has run, stretches the label to a
 * fraction of the layout's width.
 */
package com.syrarel.leiapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.util.ViewUtil;

public class ProgressView extends RelativeLayout {
	private TextView progressTextView;
	private Context mContext;

	public ProgressView(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
	}

	private void initView() {
		ViewUtil.inflate(mContext, this, R.layout.common_progress_layout);
		progressTextView = (TextView) findViewById(R.id.textView1);
	}

	/**
	 * progress is a fraction: 0.4 on a 300 px view makes the label 120 px wide. The width is read
	 * inside a one-shot layout listener because it is still 0 before the first layout.
	 */
	public void setProgress(final float progress) {
		ViewTreeObserver viewTreeObserver = getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(

		new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Removing the listener first stops the width change, which triggers another
				// layout, from calling it again. The observer is fetched anew because one obtained
				// earlier may no longer be alive.
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
				ViewGroup.LayoutParams layoutParams = progressTextView.getLayoutParams();
				layoutParams.width = (int) (getWidth() * progress);
				progressTextView.setLayoutParams( layoutParams);
			}
		});
	}
	
	public void setProgressText(String text){
		progressTextView.setText(text);
	}
}
