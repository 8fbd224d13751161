package com.syrarel.leiapp.util;

import android.graphics.Typeface;

import java.io.File;

/**
 * @Description: 加载字体文件 "OpenSans.ttf"，失败时返回传入的字体
 *
 */
public class FontUtil {
	
	/**
	 * On a RuntimeException the typeface passed in is returned unchanged.
	 */
	public static Typeface setFont(Typeface tf){
		try {
			File file = new File("assets/font/OpenSans.ttf");	
			tf = Typeface.createFromFile(file);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return tf;
	}
	

}
