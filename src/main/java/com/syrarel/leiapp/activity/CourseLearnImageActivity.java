/*
 * Shows one image file full screen in a ZoomImageView. The file path comes from the launching
 * Intent, and the view is given the display size in pixels before the decoded bitmap is set.
 */
package com.syrarel.leiapp.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.view.ZoomImageView;

// 查看课程图片Activity
public class CourseLearnImageActivity extends BaseActivity {
	private String mImageFile;		// 获取的图片位置
	private ZoomImageView mImageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);	// 去除标题栏
				
		super.onCreate(savedInstanceState);
		setContentView(R.layout.courselearnimageactivity);
				
		// 初始化控件
		Intent intent = getIntent();
		mImageFile = intent.getStringExtra("CourseLearnImageActivityImageString");
		
		mImageView = (ZoomImageView)findViewById(R.id.course_learn_image_view);
		DisplayMetrics dm = getResources().getDisplayMetrics(); 
		// Passes the full display width and height in pixels to the view before the image is set.
		mImageView.setSize(dm.widthPixels, dm.heightPixels);
		// BitmapFactory.decodeFile reads the file at full size with no sampling options, and
		// returns null if the file cannot be decoded.
		mImageView.setImageBitmap(BitmapFactory.decodeFile(mImageFile));

		
		
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
	}
	
}
