package com.syrarel.leiapp.util;

/**
 * @Description: Activity Focus
 *
 */
public class ActivityFocusUtil {
	
	//聊天窗口是否处于活跃状态
	public static boolean ChatActivityFocus = false;
	
	//主页Activity是否处于活跃状态
	public static  boolean MainActivityFocus = false;
  
}
