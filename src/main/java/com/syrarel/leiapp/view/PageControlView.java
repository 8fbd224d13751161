/*
 * Draws a horizontally centered row of page dots, one per page. The current page is highlighted,
 * locked pages are shown as a lock bitmap, and other pages are colored by whether they appear in
 * the learning or finished index lists. State is pushed in through setters. Only setCurrentPage
 * and setLockIndexs request a redraw, so after using the other setters callers invoke update().
 */
package com.syrarel.leiapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lidroid.xutils.bitmap.core.BitmapDecoder;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.util.MetrisUtil;

import java.util.List;
import java.util.Vector;

public class PageControlView extends View {

    private int mTotalPage;
    private int mCurrentPage;
    private int mHighlightColor;
    private int mBackgroundColor;
    /**
     * The learning and finish colors stay 0, fully transparent, until their setters are called.
     */
    private int mLearningColor;
    private int mFinishColor;
    /**
     * The index lists are stored without copying, so changes to them show on the next redraw.
     */
    private List<Integer> mFinishIndexs;
    private List<Integer> mLearningIndexs;
    private Paint mPaint;
    private float mRadius;
    private float mSpacing;
    private Vector<Integer> mLockIndexs;
    /**
     * Decoded once per view when the field initializers run, after the View constructor has made
     * resources available.
     */
    private Bitmap currentLockBitmap = BitmapDecoder.decodeResource(getResources(), R.drawable.unit_lock_present);
    private Bitmap otherLockBitmap = BitmapDecoder.decodeResource(getResources(), R.drawable.unit_lock_others);

    public PageControlView(Context context) {
        super(context);
        initView(context);
    }

    public PageControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PageControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mRadius = MetrisUtil.dip2Pixel(context, 3.0F);
        mSpacing = MetrisUtil.dip2Pixel(context, 3.0F);
        mHighlightColor = Color.argb(255, 250, 173, 9);
        mBackgroundColor = 0xFF888888;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mTotalPage > 0) {
            float left, top;
            // Computes the center of the first dot so the row is centered on getWidth() / 2, which
            // uses integer division. With width 200, radius 3 and spacing 3, four pages give 86.5,
            // with centers from 86.5 to 113.5 around 100. Three pages give 91, so the middle dot
            // sits at 100.
            if (mTotalPage % 2 == 0)
                left = (getWidth() / 2) - (mTotalPage / 2 * mRadius * 2) - (mSpacing * (mTotalPage / 2 - 1)) - (mSpacing / 2) + mRadius;
            else
                left = (getWidth() / 2) - (mTotalPage / 2 * mRadius * 2) - (mSpacing * (mTotalPage / 2));
            top = getHeight() / 2.0F;
            for (int count = 0; count < mTotalPage; count++) {
                // A lock takes precedence over every color; for other pages the order is lock,
                // learning, finished, then background.
                if (count == mCurrentPage) {
                    if (mLockIndexs != null && mLockIndexs.contains(mCurrentPage)) {
                        canvas.drawBitmap(currentLockBitmap, left - currentLockBitmap.getWidth() / 2, top - currentLockBitmap.getHeight() / 2, mPaint);
                    } else {
                        mPaint.setColor(mHighlightColor);
                        canvas.drawCircle(left, top, mRadius, mPaint);
                    }
                } else {
                    if (mLockIndexs != null && mLockIndexs.contains(count)) {
                        canvas.drawBitmap(otherLockBitmap, left - currentLockBitmap.getWidth() / 2, top - currentLockBitmap.getHeight() / 2, mPaint);
                    } else if (mLearningIndexs != null && mLearningIndexs.contains(count)) {
                        mPaint.setColor(mLearningColor);
                        canvas.drawCircle(left, top, mRadius, mPaint);
                    } else if (mFinishIndexs != null && mFinishIndexs.contains(count)) {
                        mPaint.setColor(mFinishColor);
                        canvas.drawCircle(left, top, mRadius, mPaint);
                    } else {
                        mPaint.setColor(mBackgroundColor);
                        canvas.drawCircle(left, top, mRadius, mPaint);
                    }
                }
                // Steps one dot diameter plus the gap to reach the next center.
                left += (mRadius * 2) + mSpacing;
            }
        }
    }

    public void setCurrentPage(int currentPage) {
        if (mCurrentPage != currentPage) {
            mCurrentPage = currentPage;
            invalidate();
        }
    }

    /**
     * No redraw is requested here; the new count shows on the next invalidate.
     */
    public void setTotalPage(int totalPage) {
        if (mTotalPage != totalPage) {
            mTotalPage = totalPage;
        }
    }

    public void setRadius(int radius) {
        if (mRadius != radius) {
            mRadius = radius;
        }
    }

    public void setSpacing(int spacing) {
        if (mSpacing != spacing) {
            mSpacing = spacing;
        }
    }

    public void setHighlightColor(int highlight) {
        if (mHighlightColor != highlight) {
            mHighlightColor = highlight;
        }
    }

    /**
     * Does not call super, so the view's own background is untouched; this only sets the color of
     * plain, unmarked dots.
     */
    @Override
    public void setBackgroundColor(int background) {
        if (mBackgroundColor != background) {
            mBackgroundColor = background;
        }
    }

    public void setLearningColor(int learningColor) {
        this.mLearningColor = learningColor;
    }

    public void setFinishColor(int finishColor) {
        this.mFinishColor = finishColor;
    }

    public void setLearningIndexs(List<Integer> learningIndexs) {
        this.mLearningIndexs = learningIndexs;
    }

    public void setFinishIndexs(List<Integer> finishIndexs) {
        this.mFinishIndexs = finishIndexs;
    }

    /**
     * Public trigger for a redraw after the setters that do not invalidate.
     */
    public synchronized void update() {
        invalidate();
    }

    public void setLockIndexs(Vector<Integer> mLockIndexs) {
        this.mLockIndexs = mLockIndexs;
        update();
    }
}
