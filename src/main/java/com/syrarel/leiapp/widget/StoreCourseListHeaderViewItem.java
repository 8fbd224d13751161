/*
 * Section header for a store course list; it inflates a single title view into itself and shows a
 * subject's category there.
 */
package com.syrarel.leiapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.model.StoreSubject;
import com.syrarel.leiapp.util.ViewUtil;

public class StoreCourseListHeaderViewItem extends LinearLayout {

	private TextView mTitleTextView;
	private StoreSubject mStoreSubject;
	private Context ctx;

	public StoreCourseListHeaderViewItem(Context context) {
		super(context);
		ctx = context;
		initView();
	}

	public StoreCourseListHeaderViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		initView();
	}

	private void initView() {
		View view = ViewUtil.inflate(ctx, this,
				R.layout.mainactivity_storelistview_header_item);

		// The title is looked up by the more_card id inside the inflated header layout.
		mTitleTextView = (TextView) view.findViewById(R.id.more_card);
	}

	/**
	 * The subject is kept in a field and must be non-null, since its category is read at once.
	 */
	public void setStoreSubject(StoreSubject storeSubject, int position) {
		mStoreSubject = storeSubject;
		mTitleTextView.setText(mStoreSubject.getCategory());
	}
}
