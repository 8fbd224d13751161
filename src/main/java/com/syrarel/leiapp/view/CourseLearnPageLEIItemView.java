/*
 * Base item view for showing a video thumbnail inside a fixed 200 by 160 dp box. processVideoImage
 * decodes a thumbnail file, scaled down to fit the box, and records the fitted width, height and
 * leftover height, which subclasses read through the getters. The box size is converted to pixels
 * in both constructors, before any decode.
 */
package com.syrarel.leiapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.syrarel.leiapp.util.MetrisUtil;

public class CourseLearnPageLEIItemView extends CourseLearnPageItemView {

    public CourseLearnPageLEIItemView(Context context) {
        super(context);
        mVideoImageViewWidth = MetrisUtil.dip2Pixel(mContext,VIDEO_IMAGE_VIEW_WIDTH_DIP);
        mVideoImageViewHeight = MetrisUtil.dip2Pixel(mContext,VIDEO_IMAGE_VIEW_HEIGHT_DIP);
    }

    public CourseLearnPageLEIItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mVideoImageViewWidth = MetrisUtil.dip2Pixel(mContext,VIDEO_IMAGE_VIEW_WIDTH_DIP);
        mVideoImageViewHeight = MetrisUtil.dip2Pixel(mContext,VIDEO_IMAGE_VIEW_HEIGHT_DIP);
    }

    private static final int VIDEO_IMAGE_VIEW_WIDTH_DIP = 200;
    private static final int VIDEO_IMAGE_VIEW_HEIGHT_DIP = 160;

    private int mVideoImageViewWidth;
    private int mVideoImageViewHeight;

    private int mVideoImageViewParamsWidth;
    private int mVideoImageViewParamsHeight;
    /**
     * Height left unused in the box when a wide image is fitted to the full width; 0 when the
     * image fills the box height.
     */
    private int mVideoImageViewParamsAdjust;

    @Override
    protected void onSectionItemLayout() {

    }

    /**
     * Reads only the image bounds first, then picks the limiting side. Example with a 400 by 320
     * pixel box (ratio 1.25) and a 1600 by 900 image (ratio 1.78): width 400, height 225, adjust
     * 95. The sample size doubles while half the remaining height is still at least 225: 900 to
     * 450 to 225, giving 4 and a 400 by 225 decode.
     */
    protected Bitmap processVideoImage(String videoImage) {
        // Get image width and height
        BitmapFactory.Options preOption = new BitmapFactory.Options();
        preOption.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(videoImage,preOption);
        if (preOption.outHeight > 0) {
            int imageWidth = preOption.outWidth;
            int imageHeight = preOption.outHeight;
            float imageRatio = (float)imageWidth / imageHeight;
            float viewRatio = (float)mVideoImageViewWidth / mVideoImageViewHeight;
            if (imageRatio > viewRatio) {
                mVideoImageViewParamsWidth = mVideoImageViewWidth;
                mVideoImageViewParamsHeight = (int)(mVideoImageViewWidth / imageRatio);
                mVideoImageViewParamsAdjust = mVideoImageViewHeight - mVideoImageViewParamsHeight;
            } else {
                mVideoImageViewParamsWidth = (int)(mVideoImageViewHeight * imageRatio);
                mVideoImageViewParamsHeight = mVideoImageViewHeight;
                mVideoImageViewParamsAdjust = 0;
            }
            int size = 1;
            // The lower bound of 1 keeps the halving loop finite when the fitted height rounds to
            // 0.
            int width = Math.max(mVideoImageViewParamsHeight, 1);
            int height = preOption.outHeight;

            while ( (height / 2) >= width) {
                height /= 2;
                size *= 2;
            }

            BitmapFactory.Options postOption = new BitmapFactory.Options();
            postOption.inSampleSize = size;

            Bitmap resourceImage = BitmapFactory.decodeFile(videoImage,postOption);

            return resourceImage;
        } else {
            // When the bounds cannot be read, the full box size is recorded and no bitmap is
            // returned.
            mVideoImageViewParamsWidth = mVideoImageViewWidth;
            mVideoImageViewParamsHeight = mVideoImageViewHeight;
            mVideoImageViewParamsAdjust = 0;

            return null;
        }
    }

    protected int getVideoImageViewWidth() {
        return mVideoImageViewWidth;
    }

    protected int getVideoImageViewHeight() {
        return mVideoImageViewHeight;
    }

    protected int getVideoImageViewParamsWidth() {
        return mVideoImageViewParamsWidth;
    }

    protected int getVideoImageViewParamsHeight() {
        return mVideoImageViewParamsHeight;
    }

    protected int getVideoImageViewParamsAdjust() {
        return mVideoImageViewParamsAdjust;
    }

}
