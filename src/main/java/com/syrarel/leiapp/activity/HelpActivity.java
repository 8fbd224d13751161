/*
 * Shows a tutorial as a sequence of full-screen images that the user pages through with horizontal
 * flings; a forward fling on the last image closes the screen. A gesture detector on the main
 * image view works out the fling direction. During a page change, a second image view briefly
 * holds the outgoing image while slide animations run, and mImageDrawableIndex holds the current
 * page for both directions. A page indicator sized to the number of images is added at the bottom
 * of the root layout.
 */
package com.syrarel.leiapp.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.util.StyleUtil;
import com.syrarel.leiapp.view.PageControlView;

public class HelpActivity extends BaseActivity {

	/**
	 * A fling counts only if it moves more than 120 horizontally, drifts at most 250 vertically,
	 * and is faster than 200 horizontally, compared against raw event coordinates and velocity.
	 */
	private final static int SWIPE_MIN_DISTANCE = 120;
	private final static int SWIPE_MAX_OFF_PATH = 250;
	private final static int SWIPE_THRESHOLD_VELOCITY = 200;

	private RelativeLayout mRootLayout;
	private ImageView mImageView;
	/**
	 * Holds the image being left during a page change; it is visible only until its slide-out
	 * animation ends.
	 */
	private ImageView mSnapImaveView;
	private int mImageDrawables[];
	private int mImageDrawableIndex;
	private GestureDetector mGestureDetector;
	private View.OnTouchListener mGestureListener;

	private PageControlView mPageControlView;

	class FlingGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			
			try {
				// Example: a fling from x=400 to x=250 with 50 of vertical drift and
				// velocityX=-800 moves 150 > 120 and is fast enough, so it pages forward; the same
				// fling with 300 of vertical drift is ignored.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					// Do nothing
				} else if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Snap to next screen
					if (mImageDrawableIndex < mImageDrawables.length - 1) {
						// The overlay takes the current image before the index advances, so the
						// old page can slide out while mImageView shows the next page sliding in.
						mSnapImaveView.setImageResource(mImageDrawables[mImageDrawableIndex]);
						mSnapImaveView.setVisibility(View.VISIBLE);

						mImageDrawableIndex++;
						mImageView.setImageResource(mImageDrawables[mImageDrawableIndex]);

						// Snap out animation
						Animation outSlideAnimation = AnimationUtils.loadAnimation(HelpActivity.this, R.anim.slide_left_out);
						outSlideAnimation.setDuration(500);
						outSlideAnimation.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								mSnapImaveView.setVisibility(View.INVISIBLE);
							}
						});
						mSnapImaveView.startAnimation(outSlideAnimation);

						// Snap in animation
						Animation inSlideAnimation = AnimationUtils.loadAnimation(HelpActivity.this, R.anim.slide_left_in);
						inSlideAnimation.setDuration(500);
						inSlideAnimation.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {

							}
						});
						mImageView.startAnimation(inSlideAnimation);

					} else {
						// A forward fling on the last image closes the help screen instead of
						// paging.
						HelpActivity.this.finish();
					}
				} else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && mImageDrawableIndex > 0) {
					// Snap to previous screen
					mSnapImaveView.setImageResource(mImageDrawables[mImageDrawableIndex]);
					mSnapImaveView.setVisibility(View.VISIBLE);

					// Backward paging requires a positive index, so a backward fling on the first
					// image does nothing; this path animates only the outgoing overlay.
					mImageDrawableIndex--;
					mImageView.setImageResource(mImageDrawables[mImageDrawableIndex]);

					// Snap out animation
					Animation outSlideAnimation = AnimationUtils.loadAnimation(HelpActivity.this, R.anim.slide_right_out);
					outSlideAnimation.setDuration(500);
					outSlideAnimation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							mSnapImaveView.setVisibility(View.INVISIBLE);
						}
					});
					mSnapImaveView.startAnimation(outSlideAnimation);
				}
			} catch (Exception e) {
				// Any exception raised while paging is printed, and that fling has no further
				// effect.
				e.printStackTrace();
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.help);

		// The array order is the page order; its length sets the last forward index and the
		// indicator's total page count.
		mImageDrawables = new int[] { R.drawable.tutorial1, R.drawable.tutorial2 };
		mImageDrawableIndex = 0;

		mRootLayout = (RelativeLayout) findViewById(R.id.help_rootview);

		mImageView = (ImageView) findViewById(R.id.help_imageView1);
		mImageView.setImageResource(mImageDrawables[mImageDrawableIndex]);
		mGestureDetector = new GestureDetector(new FlingGestureDetector());
		mGestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return !mGestureDetector.onTouchEvent(event);
			}
		};
		mImageView.setOnTouchListener(mGestureListener);

		mSnapImaveView = (ImageView) findViewById(R.id.help_imageView2);

		mPageControlView = new PageControlView(this);
		// The indicator spans the full width, with its height and bottom margin derived from 10
		// and 6 through dip2Pixel, and is pinned to the bottom of the root layout.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, MetrisUtil.dip2Pixel(this, 10));
		layoutParams.setMargins(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageMargin(), MetrisUtil.dip2Pixel(this, 6));
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
		mPageControlView.setLayoutParams(layoutParams);
		mPageControlView.setTotalPage(mImageDrawables.length);
		mPageControlView.setSpacing(MetrisUtil.dip2Pixel(this, 6));
		mPageControlView.setHighlightColor(Color.WHITE);
		mRootLayout.addView(mPageControlView);

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
