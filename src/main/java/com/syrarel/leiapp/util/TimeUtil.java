/*
 * Formats durations as zero-padded clock strings, from either milliseconds or seconds.
 */
package com.syrarel.leiapp.util;

public class TimeUtil {
	public static String longTimeToString(long t){
		String time = "";
		
		// Milliseconds truncate to whole seconds and hours do not wrap at 24: 3725000 gives h=1,
		// m=2, s=5 and "01:02:05".
		long totalSeconds = t/1000;
		int second = (int)(totalSeconds%60);
		int minutes = (int)((totalSeconds/60)%60);
		int h = (int)((totalSeconds/60)/60);
		
		if(h>9){
			time += h+":";
		}else{
			time += "0"+h+":";
		}
		
		if(minutes>9){
			time += minutes+":";
		}else{
			time += "0"+minutes+":";
		}
		
		if(second>9){
			time += second;
		}else{
			time += "0"+second;
		}
		
		return time;
	}
	
	public static String lToS(long t){
		String time = "";
		
		long totalSeconds = t/1000;
		int second = (int)(totalSeconds%60);
		// Minutes are not split into hours here, so 3725000 ms gives "62:05".
		int minutes = (int)(totalSeconds/60);
		
		if(minutes>9){
			time += minutes+":";
		}else{
			time += "0"+minutes+":";
		}
		
		if(second>9){
			time += second;
		}else{
			time += "0"+second;
		}
		
		return time;
	}
	
	/**
	 * Same layout as longTimeToString, but the input is already in seconds: 90 gives "00:01:30".
	 */
	public static String secondToString(long totalSeconds){
		String time = "";
		
		int second = (int)(totalSeconds%60);
		int minutes = (int)((totalSeconds/60)%60);
		int h = (int)((totalSeconds/60)/60);
		
		if(h>9){
			time += h+":";
		}else{
			time += "0"+h+":";
		}
		
		if(minutes>9){
			time += minutes+":";
		}else{
			time += "0"+minutes+":";
		}
		
		if(second>9){
			time += second;
		}else{
			time += "0"+second;
		}
		
		return time;
	}
}
