/*
 * Shows a menu for one store course and opens its detail, glossary, bookmark or note screen, or
 * the score screen. The course position is read once in onCreate and forwarded unchanged, -1 when
 * missing. Each menu action, a menu key press or a touch release that no view handles closes this
 * screen.
 */
package com.syrarel.leiapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.course.activity.CourseDetailActivity;

public class MyStoreCourseMenuItemActivity extends BaseActivity {

	private int mStoreCoursePosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mystorecoursedetail_menu_item_layout);

		mStoreCoursePosition = getIntent().getIntExtra(
				"GenericActivityCoursePositionInt", -1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			finish();
			break;
		}
		return super.onTouchEvent(event);
	}

	public void detail(View v) {
		startActivity(new Intent(getBaseContext(), CourseDetailActivity.class)
				.putExtra("GenericActivityCoursePositionInt",
						mStoreCoursePosition));
		finish();
	}

	/**
	 * Unlike the other actions, this passes no course position on.
	 */
	public void score(View v) {
		Intent i = new Intent(this, ScoreActivity.class);
		startActivity(i);
		finish();
		
	}

	public void glosarry(View v) {
		Intent i = new Intent(this, GlosarryActivity.class);
		i.putExtra("GenericActivityCoursePositionInt",
				mStoreCoursePosition);
		startActivity(i);
		finish();
	}

	public void mark(View v) {
		Intent i = new Intent(this, MarkActivity.class);
		i.putExtra("GenericActivityCoursePositionInt",
				mStoreCoursePosition);
		startActivity(i);
		finish();
	}

	public void note(View v) {
		Intent i = new Intent(this, NoteActivity.class);
		i.putExtra("GenericActivityCoursePositionInt",
				mStoreCoursePosition);
		startActivity(i);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

}
