/*
 * Loads the bundled OpenSans font from assets on every call, returning the passed Typeface
 * unchanged if creation throws a RuntimeException.
 */
package com.syrarel.leiapp.util;

import android.graphics.Typeface;

import com.syrarel.leiapp.LEIApplication;

/**
 * @Description: 加载字体文件 "OpenSans.ttf"，失败时返回传入的字体
 *
 */
public class FontUtil {
	
	public static Typeface setFont(Typeface tf){
		try {
			tf = Typeface.createFromAsset(LEIApplication.getInstance().getAssets(), "font/OpenSans.ttf");
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return tf;
	}
	

}
