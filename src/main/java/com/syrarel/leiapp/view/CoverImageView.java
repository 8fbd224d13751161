/*
 * Image view that, once text is set, draws a ribbon label rotated 45 degrees across its top-left
 * corner, over the image. The ribbon is blue while not expired and translucent black once expired,
 * and its text is drawn in white on top.
 */
package com.syrarel.leiapp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CoverImageView extends ImageView {

    private String mText;

    private boolean mExpired;

    private Paint mPaint;

    public CoverImageView(Context context) {
        super(context);
        initView();
    }

    public CoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CoverImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        mExpired = false;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // Paint text size is in pixels, so it is not scaled for screen density.
        mPaint.setTextSize(14);
        mPaint.setColor(Color.WHITE);
    }

    /**
     * Does not invalidate, so new text appears only on the next redraw; null text hides the
     * ribbon.
     */
    public void setText(String text) {
        mText = text;
    }

    public void setExpired(boolean expired) {
        // Redraws only when the state actually changes.
        if(mExpired != expired) {
            mExpired = expired;
            invalidate();
        }
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        // If the image itself fails to draw, the ribbon is skipped for this frame.
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (mText != null) {
            canvas.save();
            Rect bounds = new Rect();
            mPaint.getTextBounds(mText, 0, mText.length(), bounds);
            // Rotating -45 degrees about the top-left origin turns the ribbon up across that
            // corner.
            canvas.rotate(-45, 0, 0);
            if (!mExpired)
                mPaint.setColor(0xFF008DC2);
            else
                mPaint.setColor(0x9A000000);
            Path path = new Path();
            // The band is a trapezoid sized from the text bounds. For text 40 px wide and 10 px
            // tall, its top edge runs at y 27 from x -24 to 25 and its bottom edge at y 45 from x
            // -42 to 43. This encloses the text baseline, drawn at y 40 from x -20.
            path.moveTo(-bounds.width()/2-4, bounds.width()/2+bounds.height()-3);
            path.lineTo(bounds.width()/2+5, bounds.width()/2+bounds.height()-3);
            path.lineTo(bounds.width()/2+bounds.height()+13, bounds.width()/2+bounds.height()*2+5);
            path.lineTo(-bounds.width()/2-bounds.height()-12, bounds.width()/2+bounds.height()*2+5);
            path.close();
            canvas.drawPath(path, mPaint);
            // The paint is shared, so its color is reset to white for the text after the band is
            // filled.
            mPaint.setColor(Color.WHITE);
            canvas.drawText(mText, -bounds.width()/2, bounds.width()/2+bounds.height()*2, mPaint);
            canvas.restore();
        }
    }

}
