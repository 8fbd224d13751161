/*
 * Shows a course's test sections one page at a time. A horizontal swipe on the page view moves to
 * the previous or next section, and a vertical drift above the off-path limit cancels the swipe.
 * On each page turn, the current visible page is drawn into a bitmap and shown in an overlay
 * image. The overlay slides out while the scroll view slides in with the new section, and swipes
 * are ignored until the overlay is hidden again. A "current-total" page indicator fades in after
 * each change and is hidden 3 seconds later by a delayed handler message 0. Swiping past the last
 * section bounces the page, then asks whether to finish, and on confirm opens the test result
 * activity for the same course position.
 */
package com.syrarel.leiapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.courseparse.TestSection;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.view.CourseLearnTestPageView;

import java.util.ArrayList;

public class CourseLearnTestActivity  extends BaseActivity
{
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.courselearntestactivity);
		
		this.mStoreCoursePosition = this.getIntent().getIntExtra("GenericActivityCoursePositionInt", -1);
		this.mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(this.mStoreCoursePosition);
		
		// The list must hold at least one section, because index 0 is read below and in
		// onNewIntent, and an empty list makes that get throw.
		this.mTestSections = this.mStoreCourse.getCourse().getTestSections();
		
		this.mCourseLearnSnapImaveView = (ImageView) this.findViewById(R.id.course_learn_test_page_imageview);
		this.mCourseLearnPageScrollView = (ScrollView) this.findViewById(R.id.course_learn_test_page_scrollview);
		this.mPageNumberTextView = (TextView) this.findViewById(R.id.course_learn_test_page_number_textview);
		
		// This handler receives only the delayed message 0 that showPageView posts, and it fades
		// the page indicator out when that message arrives. A handler made with the no-argument
		// constructor runs on the thread that created it, here the UI thread.
		this.mPageNumberHandler = new Handler()
		{

			@Override
			public void handleMessage(Message msg) 
			{
				super.handleMessage(msg);
				CourseLearnTestActivity.this.hidePageView(true);
			}
			
		};
		this.mCurrentLessonSectionIndex = 0;
		
		TestSection testSection = this.mTestSections.get(this.mCurrentLessonSectionIndex);
		
		this.mCourseLearnTestPageView = (CourseLearnTestPageView) this.findViewById(R.id.course_learn_test_page_view);
		this.mCourseLearnTestPageView.setTestSection(this.mStoreCourse.getTitle(), testSection);
		
		this.showPageView(true);
		
		this.mCourseLearnPageScrollView.fullScroll(View.FOCUS_UP);
		
		// The page height is the screen height minus the status bar, in pixels.
		int pageHeight = MetrisUtil.screenHeightInPixels(this) - MetrisUtil.statusHeightInPixels(this);
		this.mCourseLearnTestPageView.setPageHeight(pageHeight);
		
		this.mGestureDetector = new GestureDetector(new FlingGestureDetector());
		// The listener reports the opposite of the detector's result. Events the detector claims
		// fall through to the page view's own touch handling, while events the detector declines
		// are consumed here.
		this.mGestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) 
			{
				return !mGestureDetector.onTouchEvent(event);
			}
		};
		this.mCourseLearnTestPageView.setOnTouchListener(this.mGestureListener);

	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		// A new intent keeps the same course and only resets the test to its first section,
		// scrolled to the top.
		this.mCurrentLessonSectionIndex = 0;
		TestSection testSection = this.mTestSections.get(this.mCurrentLessonSectionIndex);
		this.mCourseLearnTestPageView.setTestSection(this.mStoreCourse.getTitle(), testSection);
		this.mCourseLearnPageScrollView.scrollTo(0, 0);
		
		this.showPageView(true);
	}

	@Override
	protected void onRestart() 
	{
		super.onRestart();

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// When the indicator is visible, this call also removes any pending hide message, so the
		// handler does not act on this activity after it is destroyed.
		this.hidePageView(false);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();

	}

	@Override
	protected void onPause()
	{
		super.onPause();

	}
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{  
        return super.onKeyDown(keyCode, event);  
    }
	
	private void showPageView(boolean animated)
	{
		// Any pending hide is dropped first, so only the timer started by this call can hide the
		// indicator.
		this.mPageNumberHandler.removeMessages(0);
		// The index is zero-based, so the third of five sections shows as "3-5".
		this.mPageNumberTextView.setText(String.format("%d-%d",
				this.mCurrentLessonSectionIndex + 1,
				this.mTestSections.size()));
		if(this.mPageNumberTextView.getVisibility() != View.VISIBLE)
		{
			if(animated == true)
			{
				this.mPageNumberTextView.setVisibility(View.VISIBLE);
				Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
				myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation arg0) 
					{
						
					}
					
					@Override
					public void onAnimationRepeat(Animation arg0) 
					{
						
					}
					
					@Override
					public void onAnimationEnd(Animation arg0) 
					{
						// The 3-second hide timer starts only after the fade-in ends, so the
						// indicator stays fully shown for 3 seconds.
						CourseLearnTestActivity.this.mPageNumberHandler.sendEmptyMessageDelayed(0, 3000);
					}
				});
				this.mPageNumberTextView.startAnimation(myFadeInAnimation);
			}else
			{
				this.mPageNumberTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// The indicator is already visible here, but a fade may still be running. Detaching
			// its listener before clearing it stops a fade-in from posting a second timer and
			// stops a fade-out from making the view invisible.
			Animation runningAnimation = this.mPageNumberTextView.getAnimation();
			if(runningAnimation != null)
			{
				runningAnimation.setAnimationListener(null);
				this.mPageNumberTextView.clearAnimation();
			}
			this.mPageNumberHandler.sendEmptyMessageDelayed(0, 3000);
		}
	}
	
	private void hidePageView(boolean animated)
	{
		// During a fade-out the view stays VISIBLE until the animation ends. A showPageView call
		// in that time takes its already-visible branch and cancels the fade.
		if(this.mPageNumberTextView.getVisibility() == View.VISIBLE)
		{
			this.mPageNumberHandler.removeMessages(0);
			if(animated == true)
			{
				Animation myFadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
				myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation arg0) 
					{
						
					}
					
					@Override
					public void onAnimationRepeat(Animation arg0) 
					{
						
					}
					
					@Override
					public void onAnimationEnd(Animation arg0) 
					{
						CourseLearnTestActivity.this.mPageNumberTextView.setVisibility(View.INVISIBLE);
					}
				});
				this.mPageNumberTextView.startAnimation(myFadeOutAnimation);
			}else
			{
				this.mPageNumberTextView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Turns horizontal drags on the page view into page turns, and allows at most one turn for
	 * each touch-down.
	 */
	class FlingGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		private boolean mPageTurnedInGesture;
		
		@Override
		public boolean onDown(MotionEvent e)
		{
			// A new touch clears the flag, so the next drag can turn a page again.
			this.mPageTurnedInGesture = false;
			return super.onDown(e);
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			return true;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			// While the snapshot overlay is visible, a turn animation is still running, so further
			// drags are swallowed.
			if(CourseLearnTestActivity.this.mCourseLearnSnapImaveView.getVisibility() == View.VISIBLE || this.mPageTurnedInGesture)
			{
				return true;
			}
			try 
			{
				// A vertical drift of more than 250 pixels from the touch-down point is treated as
				// scrolling and never turns the page.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
				{
					return super.onScroll(e1, e2, distanceX, distanceY);
				}
				// A finger moving left by more than 50 pixels shows the next section, and moving
				// right shows the previous one. For example, a touch-down at x=300 now at x=240
				// has moved 60 pixels and turns forward.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE)
	            {
					this.mPageTurnedInGesture = true;
					CourseLearnTestActivity.this.performPageDown();
	                return true;
	            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE)
	            {
	            	this.mPageTurnedInGesture = true;
	            	CourseLearnTestActivity.this.performPageUp();
	            	return true;
	            }
	        } catch (Exception e)
	        {
	            // Any exception is printed, and the event then goes to the default scroll
	            // handling.
	            e.printStackTrace();
	        }
	        
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}
	
	private void performPageUp()
	{
		// On the first section, only a bounce plays and nothing changes.
		if(this.mCurrentLessonSectionIndex > 0)
		{
			// The bitmap is the size of the scroll view, and the canvas is shifted up by the
			// scroll offset. As a result, it captures exactly the part of the page the user was
			// looking at before the content changes.
			Bitmap snapBitmap = Bitmap.createBitmap(this.mCourseLearnPageScrollView.getWidth(), this.mCourseLearnPageScrollView.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas();
			canvas.setBitmap(snapBitmap);
			canvas.translate(0, -this.mCourseLearnPageScrollView.getScrollY());
			this.mCourseLearnTestPageView.draw(canvas);
			this.mCourseLearnSnapImaveView.setImageBitmap(snapBitmap);
			this.mCourseLearnSnapImaveView.setVisibility(View.VISIBLE);
			
			// The index and the page content change while the overlay still shows the old page, so
			// the swap is hidden behind the snapshot.
			this.mCurrentLessonSectionIndex--;
			TestSection testSection = this.mTestSections.get(this.mCurrentLessonSectionIndex);
			this.mCourseLearnTestPageView.setTestSection(this.mStoreCourse.getTitle(), testSection);
			this.mCourseLearnPageScrollView.scrollTo(0, 0);
			this.showPageView(true);
				 
			Animation slideOutAnim = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
			slideOutAnim.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationEnd(Animation animation)
				{
					// Hiding the overlay at the end of its slide lets onScroll accept swipes
					// again.
					CourseLearnTestActivity.this.mCourseLearnSnapImaveView.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation){}

				@Override
				public void onAnimationStart(Animation animation){}});
			this.mCourseLearnSnapImaveView.startAnimation(slideOutAnim);
		    
			Animation slideInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
			slideInAnim.setAnimationListener(new Animation.AnimationListener()
			{
				public void onAnimationEnd(Animation animation){}
				public void onAnimationRepeat(Animation animation){}
				public void onAnimationStart(Animation animation){}
			});
			this.mCourseLearnPageScrollView.startAnimation(slideInAnim);
		}else
		{
			Animation slideRightBounceAnim = AnimationUtils.loadAnimation(this, R.anim.slide_right_bounce);
			this.mCourseLearnPageScrollView.startAnimation(slideRightBounceAnim);
		}
	}
	
	private void performPageDown()
	{
		// The index never goes past size - 1. On the last section, the page bounces and the finish
		// dialog follows.
		if(this.mCurrentLessonSectionIndex < this.mTestSections.size() - 1)
		{
			Bitmap snapBitmap = Bitmap.createBitmap(this.mCourseLearnPageScrollView.getWidth(), this.mCourseLearnPageScrollView.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas();
			canvas.setBitmap(snapBitmap);
			canvas.translate(0, -this.mCourseLearnPageScrollView.getScrollY());
			this.mCourseLearnTestPageView.draw(canvas);
			this.mCourseLearnSnapImaveView.setImageBitmap(snapBitmap);
			this.mCourseLearnSnapImaveView.setVisibility(View.VISIBLE);
			
			// Moving forward mirrors performPageUp with the left-side animations.
			this.mCurrentLessonSectionIndex++;
			TestSection testSection = this.mTestSections.get(this.mCurrentLessonSectionIndex);
			this.mCourseLearnTestPageView.setTestSection(this.mStoreCourse.getTitle(), testSection);
			this.mCourseLearnPageScrollView.scrollTo(0, 0);
			this.showPageView(true);
			
		    Animation slideOutAnim = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
		    slideOutAnim.setAnimationListener(new Animation.AnimationListener()
		    {
				@Override
				public void onAnimationEnd(Animation animation)
				{
					CourseLearnTestActivity.this.mCourseLearnSnapImaveView.setVisibility(View.INVISIBLE);
					
				}

				@Override
				public void onAnimationRepeat(Animation animation){}

				@Override
				public void onAnimationStart(Animation animation){}});
		    this.mCourseLearnSnapImaveView.startAnimation(slideOutAnim);
		    
		    Animation slideInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		    slideInAnim.setAnimationListener(new Animation.AnimationListener()
		    {
				public void onAnimationEnd(Animation animation){}
				public void onAnimationRepeat(Animation animation){}
				public void onAnimationStart(Animation animation){}
		    });
		    this.mCourseLearnPageScrollView.startAnimation(slideInAnim);
		}else
		{
			Animation slideLeftBounceAnim = AnimationUtils.loadAnimation(this, R.anim.slide_left_bounce);
			slideLeftBounceAnim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation arg0) 
				{
					
				}
				
				@Override
				public void onAnimationRepeat(Animation arg0) 
				{
					
				}
				
				@Override
				public void onAnimationEnd(Animation arg0) 
				{
					// The dialog is built when the bounce ends, so it appears after the page has
					// settled.
					AlertDialog.Builder noticeDialogBuilder = new AlertDialog.Builder(CourseLearnTestActivity.this);
					noticeDialogBuilder.setMessage(R.string.course_learn_test_confirm_finish);  
					noticeDialogBuilder.setTitle(R.string.course_learn_test_activity_title);  
					noticeDialogBuilder.setPositiveButton(R.string.dialog_confirm,  
							new android.content.DialogInterface.OnClickListener()
					{  
						public void onClick(DialogInterface dialog, int which)
						{  
							Intent nextIntent = new Intent(CourseLearnTestActivity.this, CourseLearnTestResultActivity.class);
							// The result activity receives the same course position and looks up
							// the course itself.
							nextIntent.putExtra("GenericActivityCoursePositionInt", CourseLearnTestActivity.this.mStoreCoursePosition);
							CourseLearnTestActivity.this.startActivity(nextIntent);
						}  
					});  
					
					noticeDialogBuilder.setNegativeButton(R.string.dialog_cancel,  
							new android.content.DialogInterface.OnClickListener()
					{  
						public void onClick(DialogInterface dialog,
								int which)
						{  
							dialog.dismiss();  
						}
					});  
					
					noticeDialogBuilder.create().show();
					
				}
			});
			this.mCourseLearnPageScrollView.startAnimation(slideLeftBounceAnim);
		}
	}
	
	/**
	 * Both limits are in pixels, the unit of MotionEvent coordinates.
	 */
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_MIN_DISTANCE = 50;

	private int mStoreCoursePosition;
	private StoreCourse mStoreCourse;
	private ArrayList<TestSection> mTestSections;
	/**
	 * The zero-based index into mTestSections, kept between 0 and size - 1 by the page-turn
	 * methods.
	 */
	private int mCurrentLessonSectionIndex;
	private TextView mPageNumberTextView;
	private CourseLearnTestPageView mCourseLearnTestPageView;
	/**
	 * The overlay holding the snapshot of the previous page. It is visible only while a turn
	 * animation runs.
	 */
	private ImageView mCourseLearnSnapImaveView;
	private ScrollView mCourseLearnPageScrollView;
	private Handler mPageNumberHandler;

	private GestureDetector mGestureDetector;
	private View.OnTouchListener mGestureListener;
}
