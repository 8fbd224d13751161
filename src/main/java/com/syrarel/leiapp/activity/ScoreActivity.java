/*
 * Shows the score calculation method screen, inflating its layout and setting the header's title
 * and back button.
 */
package com.syrarel.leiapp.activity;

import android.os.Bundle;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.view.GenericHeaderView;

public class ScoreActivity extends BaseActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_score_layout);
		GenericHeaderView headerView = (GenericHeaderView)findViewById(R.id.generic_header_view);
		headerView.setTitle("成绩计算方法");
		headerView.showBackButton();
	}
}
