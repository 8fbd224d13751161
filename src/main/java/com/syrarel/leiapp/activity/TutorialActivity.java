/*
 * Shows a full-screen tutorial pager whose pages are inflated once from a list of layouts and kept
 * in views. While the user swipes, onPageScrolled turns the page and its offset into a 0 to 100
 * percent value. setLeft moves the seek-bar thumb by that share of the free track width, and the
 * page indicator follows the page. Only the close button finishes the activity, because the back
 * key is not passed on.
 */
package com.syrarel.leiapp.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.util.ViewUtil;
import com.syrarel.leiapp.view.PageControlView;

import java.util.ArrayList;

public class TutorialActivity extends BaseActivity {
	private ViewPager mViewPager;
	private TextView mTopTextView;
	private TextView mBottomTextView;
	private ImageView mSeekbarImg;
	private int mImageDrawableIndex;
	private int totalLength;
	private RelativeLayout mSeekBarBg;
	private int weight;
	private PageControlView mPageControl;
	private ArrayList<View> views = new ArrayList<View>();
	protected boolean isScrolling;
	protected boolean left;
	protected boolean right;
	protected int lastValue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The title and fullscreen window settings have to be in place before the content view is
		// added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorialactivity);
		mTopTextView = (TextView) findViewById(R.id.textView1);
		mBottomTextView = (TextView) findViewById(R.id.textView2);
		mSeekBarBg = (RelativeLayout) findViewById(R.id.RelativeLayout1);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mSeekbarImg = (ImageView) findViewById(R.id.seekbar_imageview);
		mPageControl = (PageControlView) findViewById(R.id.indicator);

		findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TutorialActivity.this.finish();
			}
		});

		// 初始化页卡
		int[] layouts = { R.layout.splash_layout1 };

		mPageControl.setTotalPage(layouts.length);
		mPageControl.setCurrentPage(0);
		mPageControl.setHighlightColor(Color.rgb(56, 198, 247));
		mPageControl.setBackgroundColor(Color.rgb(164, 164, 164));
		mPageControl.setSpacing(MetrisUtil.dip2Pixel(getBaseContext(), 10));

		for (int i = 0; i < layouts.length; i++) {
			View view = ViewUtil.inflate(getBaseContext(), null, layouts[i]);
			views.add(view);
		}

		// 初始化 image
		mImageDrawableIndex = 0;
		// Measuring with unspecified specs gives widths before layout has run. totalLength is the
		// free track, so a thumb at 100 percent ends flush with the end of the track.
		mSeekBarBg.measure(0, 0);
		mSeekbarImg.measure(0, 0);

		totalLength = mSeekBarBg.getMeasuredWidth()
				- mSeekbarImg.getMeasuredWidth();
		// weight is the percent per page step: with 3 pages it is 50. With a single page it stays
		// 0, so the thumb never moves and no division by zero happens.
		if (views.size() > 1) {
			weight = 100 / (views.size() - 1);
		}

		mViewPager.setAdapter(new MyPageAdapter());
		mViewPager.setPageMargin(-2);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pos) {
				mImageDrawableIndex = pos;
			}

			@Override
			public void onPageScrolled(int pos, float positionOffset,
					int positionOffsetPixels) {
				// Seek bar progress in percent across all pages
				int seekValue = (int) (weight * (pos + positionOffset));

				// Example: with weight 50, pos 1 and offset 0.5 give 75, so the thumb sits three
				// quarters along the track.
				setLeft(seekValue);
				mPageControl.setCurrentPage(pos);
			}

			@Override
			public void onPageScrollStateChanged(int pos) {
				// In ViewPager's scroll states, 1 is dragging and 2 is settling. Settling clears
				// both direction flags.
				if (pos == 1)
					isScrolling = true;
				else
					isScrolling = false;

				if (pos == 2)
					left = right = false;
			}
		});

		
	}

	private void setLeft(int leftMargin) {
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mSeekbarImg
				.getLayoutParams();
		// Multiplying before dividing keeps integer precision. A 300 px free track at 75 percent
		// gives a 225 px margin.
		p.leftMargin = totalLength * leftMargin / 100;
		mSeekbarImg.setLayoutParams(p);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns false without calling the superclass, so the key does not close the
		// tutorial.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Serves the prebuilt views, and each page's view is its own key. A view is added on
	 * instantiate and removed on destroy, but stays in the list for reuse.
	 */
	class MyPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return views != null ? views.size() : 0;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position));
			return views.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
