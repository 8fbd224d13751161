package com.syrarel.leiapp.view.gif;

import android.content.Context;
import android.graphics.Canvas;

/**
 * The app's GIF view: the GifView library's view, plus stopDrawThread, which ends the animation
 * when a loading dialog closes; from then on the view draws nothing.
 */
public class GifView extends com.ant.liao.GifView {
	private boolean mStopped;

	public GifView(Context context) {
		super(context);
	}

	public void stopDrawThread() {
		mStopped = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The library's onDraw draws the next frame and schedules the one after it.
		if (!mStopped)
			super.onDraw(canvas);
	}
}
