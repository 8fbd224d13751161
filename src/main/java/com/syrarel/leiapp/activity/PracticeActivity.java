/*
 * Question practice screen: sets up a header with a back button and a right button that opens
 * HeaderMenuActivity, then has the QuestionPracticeView in the layout load its data.
 */
package com.syrarel.leiapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.view.GenericHeaderView;
import com.syrarel.leiapp.view.QuestionPracticeView;

public class PracticeActivity extends BaseActivity {

	private GenericHeaderView mHeaderView;
	private QuestionPracticeView mPracticeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_practice_layout);

		mHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		mHeaderView.setTitle(R.string.main_menu_question);
		mHeaderView.showBackButton();
		mHeaderView.setRightButton(R.drawable.selector_more,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(getBaseContext(),
								HeaderMenuActivity.class);
						startActivity(i);

					}
				});

		mPracticeView = (QuestionPracticeView) findViewById(R.id.question_practice_layout);

		// Data is loaded once, in onCreate, after the view is found in the layout just set.
		mPracticeView.loadData();
	}
}
