/*
 * A text view that remembers the last background resource id passed to setBackgroundResource, so
 * it can be read back later.
 */
package com.syrarel.leiapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TestTextView extends TextView {
	private boolean mSelected;
	private int mBackgroundID;
	public TestTextView(Context context) {
		super(context);
	}

	public TestTextView(Context context ,AttributeSet attrs){
		super(context,attrs);
	}
	public TestTextView(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
	}

	public void setBackgroundResource(int resid){
		super.setBackgroundResource(resid);
		// Stays 0 until this method is first called.
		mBackgroundID = resid;
	}
	public int getBackgroundID(){
		return mBackgroundID;
	}
}
