/*
 * Shows the details of one purchased course, which is looked up through the course manager by the
 * list position passed in the starting intent. onCreate does all the work: it converts the cover
 * sizes from dip to pixels, decodes and frames the cover image, and fills the title, page count,
 * expiry date, introduction and pass requirements. The start button opens the learning menu for
 * the same position only while the course has not expired. Pressing back returns that position to
 * the caller as a RESULT_OK extra.
 */
package com.syrarel.leiapp.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.Lesson;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.ImageUtil;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.view.GenericHeaderView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CourseDetailActivity extends BaseActivity
{
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coursedetailactivity);
		
		Intent intent = this.getIntent();
		// The position is the key into the course manager's list, and -1 is used when the extra is
		// absent. The same value is passed to the learning menu and is returned in the back-key
		// result.
		this.mStoreCoursePosition = intent.getIntExtra("GenericActivityCoursePositionInt", -1);
		this.mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(this.mStoreCoursePosition);
		
		// These pixel sizes must be set before the cover is framed below, because getOutlineBitmap
		// takes them as the frame's width, height and border.
		this.mCourseImageViewItemWidth = MetrisUtil.dip2Pixel(this, COURSE_IMAGE_ITEM_WIDTH_DIP);
		this.mCourseImageViewItemHeight = MetrisUtil.dip2Pixel(this, COURSE_IMAGE_ITEM_HEIGHT_DIP);
		this.mCourseImageViewItemOutlineWidth = MetrisUtil.dip2Pixel(this, COURSE_IMAGE_ITEM_OUTLINE_WIDTH_DIP);
		
		this.mGenericHeaderView = (GenericHeaderView) this.findViewById(R.id.generic_header_view);
		this.mGenericHeaderView.setTitle(this.getResources().getString(R.string.course_detail_activity_title));
		
		this.mCoverImageView = (ImageView) this.findViewById(R.id.course_icon_imageview);
		this.mTitleTextView = (TextView) this.findViewById(R.id.course_title_text_view);
		this.mInformationTextView = (TextView) this.findViewById(R.id.course_information_text_view);
		this.mExpirationTextView = (TextView) this.findViewById(R.id.course_expiration_text_view);
	
		this.mIntroductionTitleTextView = (TextView) this.findViewById(R.id.course_introduction_title_text_view);
		this.mIntroductionTextView = (TextView) this.findViewById(R.id.course_introduction_text_view);
	
		this.mObjectiveTitleTextView = (TextView) this.findViewById(R.id.course_objective_title_text_view);
		this.mObjectiveTextView = (TextView) this.findViewById(R.id.course_objective_text_view);
	
		this.mDetailScrollView = (ScrollView) this.findViewById(R.id.course_detail_scrollview);
		this.mDetailScrollView.setSmoothScrollingEnabled(true);
		
		// The first decode only reads the image's size into preOption and loads no pixels, so the
		// sample size can be chosen before the full decode.
		BitmapFactory.Options preOption = new BitmapFactory.Options();
		preOption.inJustDecodeBounds = true;
		Bitmap tmpBitmap = BitmapFactory.decodeFile(this.mStoreCourse.getCourse().getCover(), preOption);
		// An outHeight of 0 or less means the bounds could not be read, for example when there is no
		// decodable file at the cover path. An empty outline frame is then drawn with a null
		// source bitmap.
		if(preOption.outHeight > 0)
		{
			int heightExpected = MetrisUtil.dip2Pixel(this, this.mCourseImageViewItemHeight);
	        int heightActual = preOption.outHeight;
	        // The loop halves the height while the next half would still reach heightExpected,
	        // doubling scale each time. For example, an outHeight of 1000 and a heightExpected of
	        // 200 go 1000 to 500 (scale 2), then 500 to 250 (scale 4), then stop because 125 <
	        // 200.
	        int scale = 1;
	        while (true) 
	        {
	            if (heightActual / 2 < heightExpected) 
	            {
	                break;
	            }
	            heightActual /= 2;
	            scale *= 2;
	        }
	        
			BitmapFactory.Options postOption = new BitmapFactory.Options();
			// inSampleSize makes the decoder keep one of every scale pixels on each axis, so a
			// scale of 4 loads about a sixteenth of the full image.
			postOption.inSampleSize = scale;
			tmpBitmap = BitmapFactory.decodeFile(this.mStoreCourse.getCourse().getCover(), postOption);
			Bitmap outLineBitmap = ImageUtil.getOutlineBitmap(this.mCourseImageViewItemWidth, this.mCourseImageViewItemHeight, 
					this.mCourseImageViewItemOutlineWidth, 0xffcecece, tmpBitmap);
			// The decoded cover is recycled once the framed bitmap has been built from it, so
			// tmpBitmap must not be drawn or read after this line.
			tmpBitmap.recycle();
			this.mCoverImageView.setImageBitmap(outLineBitmap);
			// The fade-in runs only when a real cover was decoded, and the empty frame in the else
			// branch appears without animation.
			Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			this.mCoverImageView.startAnimation(myFadeInAnimation);
		}else
		{
			Bitmap outLineBitmap = ImageUtil.getOutlineBitmap(this.mCourseImageViewItemWidth, this.mCourseImageViewItemHeight, 
					this.mCourseImageViewItemOutlineWidth, 0xffcecece, null);
			this.mCoverImageView.setImageBitmap(outLineBitmap);
		}
		
		this.mTitleTextView.setText(this.mStoreCourse.getCourse().getTitle());
		
		
		// Each section of each lesson counts as one page. A null lesson list or a lesson with null
		// sections adds nothing, so lessons with 3, null and 2 sections give 5.
		int pages = 0;
		ArrayList<Lesson> courseLessons = this.mStoreCourse.getCourse().getLessons();
		if(courseLessons != null)
		{
			for(Lesson lesson : courseLessons)
			{
				if(lesson.getSections() != null)
				{
					pages += lesson.getSections().size();
				}
			}
		}
		
		// The page count is put into the localized template from resources, and the expiry line
		// below is built the same way.
		String informationPagesString = String.format(this.getResources().getText(R.string.course_detail_pages).toString(), pages);
		this.mInformationTextView.setText(informationPagesString);

		SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd" );
        Date expirationDate = this.mStoreCourse.getCourse().getExpireDate();
		String expirationString = format.format(expirationDate);
		this.mExpirationTextView.setText(String.format(this.getResources().getText(R.string.course_detail_expiration).toString(), expirationString));
		
		this.mIntroductionTitleTextView.setText(R.string.course_introduction_title);
		this.mObjectiveTitleTextView.setText(R.string.course_objective_title);

		String introduction = this.mStoreCourse.getCourse().getIntroduction();
		this.mIntroductionTextView.setText(introduction);
		
		// The first %d takes the minimum viewing ratio, and the %% that follows it prints a
		// literal percent sign. The second %d takes the pass mark, so a ratio of 80 and a mark of
		// 60 print as 80% and 60.
		String objectiveString = String.format("必须完成该课程%d%%页面的浏览，并在课程测试中获得不低于%d分的成绩方可获得相应的学时。",
			this.mStoreCourse.getCourse().getMinratio(),
			this.mStoreCourse.getCourse().getPassmark()
		);
		this.mObjectiveTextView.setText(objectiveString);
		
		this.mLearnStartButton = (Button) this.findViewById(R.id.course_download_button);
		this.mLearnStartButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				Date expiredDate = mStoreCourse.getCourse().getExpireDate();
				Date currentDate = new Date();
				// The check compares the full date and time, so an expiry equal to the current
				// moment still counts as valid. Any later moment shows the expiry toast instead of
				// opening the menu.
				if(expiredDate.compareTo(currentDate) >= 0)
				{
					Intent nextIntent = new Intent(CourseDetailActivity.this, CourseLearnMenuActivity.class);
					// Only the position is passed on, and the next activity looks up the same
					// course through the course manager.
					nextIntent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
					CourseDetailActivity.this.startActivity(nextIntent);
				}else
				{
					SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd" );
					String expiredMessage = String.format(CourseDetailActivity.this.getResources().getString(R.string.my_store_course_expired_message), format.format(expiredDate));
					Toast.makeText(CourseDetailActivity.this.getApplicationContext(), expiredMessage, Toast.LENGTH_LONG).show();
				}
			}
			
		});
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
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
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {  
        	// The back key is consumed here so the caller always receives the course position with
        	// RESULT_OK before this activity finishes. All other keys go to the default handling.
        	Intent intent = new Intent();
        	intent.putExtra("GenericActivityCoursePositionInt", this.mStoreCoursePosition);
        	this.setResult(RESULT_OK, intent);
        	this.finish();
        	return true;
        }   
        else
        {  
            return super.onKeyDown(keyCode, event);  
        }
    }
	
	public void onWindowFocusChanged (boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
	}

	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * These sizes are in dip and are converted to pixels for this screen in onCreate.
	 */
	private static final int COURSE_IMAGE_ITEM_WIDTH_DIP = 85;
	private static final int COURSE_IMAGE_ITEM_HEIGHT_DIP = 85;
	private static final int COURSE_IMAGE_ITEM_OUTLINE_WIDTH_DIP = 1;
	
	private GenericHeaderView mGenericHeaderView;
	private ImageView mCoverImageView;
	private TextView mTitleTextView;
	private TextView mInformationTextView;
	private TextView mExpirationTextView;
	private TextView mIntroductionTitleTextView;
	private TextView mIntroductionTextView;
	private TextView mObjectiveTitleTextView;
	private TextView mObjectiveTextView;
	private ScrollView mDetailScrollView;
	private Button mLearnStartButton;
	
	/**
	 * Pixel sizes of the framed cover, derived from the dip constants above.
	 */
	private int mCourseImageViewItemWidth;
	private int mCourseImageViewItemHeight;
	private int mCourseImageViewItemOutlineWidth;
	
	private int mStoreCoursePosition;
	private StoreCourse mStoreCourse;
}
