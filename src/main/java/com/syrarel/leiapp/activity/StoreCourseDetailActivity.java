/*
 * Shows one store course, chosen by subject and course position from the intent, and lets the user
 * order it. onCreate finds the course in the store manager's subject list and fills in the cover,
 * title, price, introduction and objective. The cover is decoded at once from cached bytes, or an
 * outline placeholder is shown that mImageLoadCallback later replaces with the loaded image. The
 * buy button shows the progress overlay and requests an order. On success it sets mPayCheck and
 * opens PayActivity, and the next onResume clears the flag, hides the overlay and shows a purchase
 * notice.
 */
package com.syrarel.leiapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.AccountManager;
import com.syrarel.leiapp.manager.ImageManager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.manager.PayManager;
import com.syrarel.leiapp.model.StoreSubject;
import com.syrarel.leiapp.util.ImageUtil;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.view.GenericHeaderView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class StoreCourseDetailActivity extends BaseActivity {
	
	/**
	 * Cover size in dip. onCreate converts these to pixels once, and the height drives the
	 * downsampling of the cover image.
	 */
	private static final int STORE_COURSE_IMAGE_ITEM_WIDTH_DIP = 85;
	private static final int STORE_COURSE_IMAGE_ITEM_HEIGHT_DIP = 85;
	private static final int STORE_COURSE_IMAGE_ITEM_OUTLINE_WIDTH_DIP = 1;


	
	private GenericHeaderView mGenericHeaderView;
	
	private int mSubjectPosition;
	private int mCoursePosition;
	
	private StoreCourse mStoreCourse;
	
	private ImageView mCoverImageView;
	private TextView mTitleTextView;
	private TextView mPriceTextView;
	private Button mPayButton;
	
	private TextView mIntroductionTitleTextView;
	private TextView mIntroductionTextView;
	private TextView mObjectiveTitleTextView;
	private TextView mObjectiveTextView;
	
	private RelativeLayout mMainProgressBarLayout;
	private ProgressBar mMainProgressBar;
	
	private int mStoreImageViewItemWidth;
	private int mStoreImageViewItemHeight;
	private int mStoreImageViewItemOutlineWidth;
	
	/**
	 * Set only after a successful order request. onResume reads and clears it, so the purchase
	 * notice appears once per return from PayActivity.
	 */
	private boolean mPayCheck;
    
    /**
     * Receives cover bytes that arrive after onCreate. Sources other than this course's cover are
     * ignored.
     */
    private ImageManager.IImageLoadCallback mImageLoadCallback = new ImageManager.IImageLoadCallback(){
		@Override
		public void imageBytesLoaded(String imageSrc, byte[] imageBytes) {
			if(imageSrc.equals(mStoreCourse.getCover())){
				BitmapFactory.Options preOption = new BitmapFactory.Options();  
				// This first pass reads only the image size and allocates no pixels.
				preOption.inJustDecodeBounds = true;  
				BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, preOption);
				// the item's height, as for cached bytes (the cover view has none before layout)
				int he = mStoreImageViewItemHeight;
				
				int hs = preOption.outHeight;
				// Worked example: with an item height of 170 px and a 700 px tall image, hs goes
				// from 700 to 350 (s 2) and then to 175 (s 4). It stops because 87 < 170, so the
				// bitmap decodes about 175 px high.
				int s = 1;
				
				// Downsample by powers of two while the image stays at least the expected height
				while(hs/2 >= he){
					hs = hs/2;
					s = s*2;
				}
				
				BitmapFactory.Options postOption = new BitmapFactory.Options();
				// inSampleSize keeps every s-th pixel in each direction, so memory drops by s
				// squared.
				postOption.inSampleSize = s;
				Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, postOption);
				
				mCoverImageView.setImageBitmap(bitmap);
				
				Animation animation = AnimationUtils.loadAnimation(
						StoreCourseDetailActivity.this, android.R.anim.fade_in);
				
				mCoverImageView.startAnimation(animation);
				
			}
		}
    	
    };
    


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storecoursedetailactivity);

		// Pixel sizes depend on screen density, so they are computed here at run time.
		mStoreImageViewItemWidth = MetrisUtil.dip2Pixel(this, STORE_COURSE_IMAGE_ITEM_WIDTH_DIP);
		mStoreImageViewItemHeight = MetrisUtil.dip2Pixel(this, STORE_COURSE_IMAGE_ITEM_HEIGHT_DIP);
		mStoreImageViewItemOutlineWidth = MetrisUtil.dip2Pixel(this, STORE_COURSE_IMAGE_ITEM_OUTLINE_WIDTH_DIP);

		mGenericHeaderView = (GenericHeaderView)findViewById(R.id.generic_header_view);
		mGenericHeaderView.setTitle(
				getResources().getString(R.string.store_course_detail_activity_title));
		mGenericHeaderView.showBackButton();
		
		mCoverImageView = (ImageView)findViewById(R.id.course_icon_imageview);
		mTitleTextView = (TextView)findViewById(R.id.course_title_text_view);
		mPriceTextView = (TextView)findViewById(R.id.course_price_text_view);
		mPayButton = (Button)findViewById(R.id.course_buy_button);
		
		mIntroductionTitleTextView = (TextView)findViewById(R.id.course_introduction_title_text_view);
		mIntroductionTextView = (TextView)findViewById(R.id.course_introduction_text_view);
		mObjectiveTitleTextView = (TextView)findViewById(R.id.course_objective_title_text_view);
		mObjectiveTextView = (TextView)findViewById(R.id.course_objective_text_view);
		
		mMainProgressBarLayout = (RelativeLayout)findViewById(R.id.main_progress_bar_layout);
		mMainProgressBar = (ProgressBar)findViewById(R.id.main_progress_bar);
		
		mPayButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The overlay stays up while the order request runs and, on success, through
				// PayActivity. onResume or onPayFail hides it.
				showProgressView(true);
				ManagerFactory.managerFactory().payManager().requestOrder(
						mStoreCourse.getId(), new PayManager.PayManagerCallback(){

					@Override
					public void onPaySucceed(String changeServiceUrlString) {
						// Set before PayActivity starts, so the onResume that follows the return
						// finds it.
						mPayCheck = true;
						
						HashMap<String, String> flurryMap = new HashMap<String, String>();
						AccountManager accountManager = ManagerFactory.managerFactory().accountManager();
						flurryMap.put("userId", "" + accountManager.getUserId());
						flurryMap.put("courseId", mStoreCourse.getId());
						MobclickAgent.onEvent(StoreCourseDetailActivity.this,
								"COURSE_PAY",
								flurryMap);
						
						Intent intent = new Intent(StoreCourseDetailActivity.this, PayActivity.class);
						// The pay page URL from the order result is handed on under this extra
						// key.
						intent.putExtra("PayActivityUrlString", changeServiceUrlString);
						startActivity(intent);
					}

					@Override
					public void onPayFail(String changeServiceUrlString) {
						// Failure only removes the overlay. No message is shown and mPayCheck
						// stays false.
						hideProgressView(true);
					}
				});
			}
		});
		
		Intent intent = getIntent();
		// Both positions index the store manager's cached subjects and then that subject's
		// courses, so the caller must pass valid positions. -1 is only the default used when an
		// extra is absent.
		mSubjectPosition = intent.getIntExtra("GenericActivitySubjectPositionInt", -1);
		mCoursePosition = intent.getIntExtra("GenericActivityCourseLessonSectionPositionInt", -1);
		
		ArrayList<StoreSubject> storeSubjects = 
				ManagerFactory.managerFactory().storeManager().getStoreSubjects();
		
		mStoreCourse = (StoreCourse)storeSubjects.
				get(mSubjectPosition).getCourses().get(mCoursePosition);
		
		ImageManager imageManager = ManagerFactory.managerFactory().imageManager();
		// Null or empty bytes mean no image is at hand now. The callback passed here is what later
		// sets the cover.
		byte[] imageBytes = imageManager.loadImageData(mStoreCourse.getCover(), mImageLoadCallback);
		
		if(imageBytes != null && imageBytes.length != 0){
			BitmapFactory.Options preOption = new BitmapFactory.Options();  
			preOption.inJustDecodeBounds = true;
			
			BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, preOption);
			// Same sizing as in the callback, so cached and later-loaded covers come out the same
			// size.
			int he = mStoreImageViewItemHeight;
			
			int hs = preOption.outHeight;
			int s = 1;
			
			while (hs / 2 >= he) {
				hs = hs / 2;
				s = s * 2;
			}

			BitmapFactory.Options postOption = new BitmapFactory.Options();
			postOption.inSampleSize = s;

			Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length,
					postOption);
			
			mCoverImageView.setImageBitmap(bitmap);
			
			Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			
			mCoverImageView.startAnimation(animation);
			
		}else{
			// Placeholder outline until the cover image arrives
			Bitmap bitmap = ImageUtil.getOutlineBitmap(mStoreImageViewItemWidth, mStoreImageViewItemHeight,
					mStoreImageViewItemOutlineWidth, 0xffcecece, null);
			
			mCoverImageView.setImageBitmap(bitmap);
		}

		mTitleTextView.setText(mStoreCourse.getTitle());
		// The price is inserted into the localized format string.
		mPriceTextView.setText(
				String.format(getResources().getText(R.string.store_course_detail_price).toString(),
						mStoreCourse.getPrice()));


		mIntroductionTitleTextView.setText(R.string.store_course_introduction_title);
		mObjectiveTitleTextView.setText(R.string.store_course_objective_title);
		
		String introductionString = mStoreCourse.getIntroduction();
		
		// Null or empty text hides both the heading and the body, so no bare heading is left.
		if(introductionString != null && !introductionString.equals("")){
			mIntroductionTextView.setText(introductionString);
			mIntroductionTitleTextView.setVisibility(View.VISIBLE);
			mIntroductionTextView.setVisibility(View.VISIBLE);
		}else{
			mIntroductionTitleTextView.setVisibility(View.GONE);
			mIntroductionTextView.setVisibility(View.GONE);
		}
		
		String objectiveString = mStoreCourse.getObjective();
		
		if(objectiveString != null && !objectiveString.equals("")){
			mObjectiveTextView.setText(objectiveString);
			mObjectiveTitleTextView.setVisibility(View.VISIBLE);
			mObjectiveTextView.setVisibility(View.VISIBLE);
		}else{
			mObjectiveTitleTextView.setVisibility(View.GONE);
			mObjectiveTextView.setVisibility(View.GONE);
		}
		
		View mainLayout = findViewById(R.id.linearLayout1);
		mainLayout.setBackgroundColor(
				StoreCourseDetailActivity.this.getResources().getColor(R.color.white));
		
		// Cleared last, so the first onResume after creation shows no notice.
		mPayCheck = false;
	}
	
	/**
	 * This and the lifecycle overrides below, except onResume, only call the superclass.
	 */
	@Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
    protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
    public void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Returning from the pay screen: hide progress and show the purchase notice
		if(mPayCheck){
			mPayCheck = false;
			hideProgressView(true);
			// Both buttons only dismiss the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					R.string.main_menu_store_course_buy_message);
			builder.setTitle(R.string.main_menu_store_course_buy_title);
			builder.setPositiveButton(R.string.dialog_confirm, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			builder.setNegativeButton(R.string.dialog_cancel, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}
	
    @Override
    protected void onPostResume() {
    	super.onPostResume();
    }
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
    public void onStop() {
    	super.onStop();
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
	/**
	 * With isAnim, any running fade is cancelled first, and a fade-in starts only from INVISIBLE.
	 * The listener makes the layout visible as the fade begins. Without isAnim the change is
	 * immediate. A layout that is already VISIBLE or GONE is left as it is.
	 */
	private void showProgressView(boolean isAnim){
		if(isAnim){
			mMainProgressBarLayout.clearAnimation();
			
			if(mMainProgressBarLayout.getVisibility() == View.INVISIBLE){
				Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
				animation.setAnimationListener(new ProgressViewAnimationListener(true));
				mMainProgressBarLayout.startAnimation(animation);
			}
		}else{
			if(mMainProgressBarLayout.getVisibility() == View.INVISIBLE){
				mMainProgressBarLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Mirror of showProgressView: only a VISIBLE layout fades out. It becomes INVISIBLE when the
	 * fade ends, so the fade-out can be seen to its end.
	 */
	private void hideProgressView(boolean isAnim){
		if(isAnim){
			mMainProgressBarLayout.clearAnimation();
			
			if(mMainProgressBarLayout.getVisibility() == View.VISIBLE){
				Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
				animation.setAnimationListener(new ProgressViewAnimationListener(false));
				mMainProgressBarLayout.startAnimation(animation);
			}
		}else{
			if(mMainProgressBarLayout.getVisibility() == View.VISIBLE){
				mMainProgressBarLayout.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * An attached animation counts as shown, so a layout still fading reports true even when its
	 * visibility alone would not.
	 */
	private boolean isProgressViewShown(){
		if(mMainProgressBarLayout.getVisibility() == View.VISIBLE){
			return true;
		}
		
		if(mMainProgressBarLayout.getAnimation() != null){
			return true;
		}
		
		return false;

	}
	
	/**
	 * Applies visibility at one edge of a fade. A show sets it at the start so the fade-in can be
	 * seen. A hide sets it at the end so the fade-out finishes before the layout vanishes.
	 */
	private class ProgressViewAnimationListener implements Animation.AnimationListener {
		boolean mIsShow;
		
		ProgressViewAnimationListener(boolean isShow){
			mIsShow = isShow;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if(!mIsShow){
				mMainProgressBar.setVisibility(View.INVISIBLE);
				mMainProgressBarLayout.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {
			if(mIsShow){
				mMainProgressBar.setVisibility(View.VISIBLE);
				mMainProgressBarLayout.setVisibility(View.VISIBLE);
			}
		}
		
	}
}
