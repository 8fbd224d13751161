/*
 * Replaces each [emoji_HEX] marker with the character for that hexadecimal code point.
 */
package com.syrarel.leiapp.util;

/**
 * @Description: emoji 转换
 *
 */
public class EmojiconDecodeUtil {

    /**
	 * [emoji_*]--->UNICODE
	 */    
    public static String decode(String res)
    {    	
    	// Null or blank input comes back unchanged.
    	if (null == res || res.trim().length() <= 0) 
    	{
    		return res;
		}
    
    	// Each pass replaces every copy of the first marker found. "[emoji_41]" gives hex 41,
    	// which is code point 65, so it becomes "A". A marker lacking "]" or hex digits throws
    	// NumberFormatException.
    	while (true) 
    	{    		
    		int index = res.indexOf("[emoji_");
        	if (index == -1)
        	{
    			return res;
    		}

    		String temp = res.substring(index);
    		int beginIndex = index;
    		
    		int endIndex = beginIndex + temp.indexOf("]") + 1;
    		temp = res.substring(beginIndex, endIndex);
    		
    		String resultStr = temp.replaceAll("\\[emoji_", "").replace("]", "");
    		Integer decimal = Integer.valueOf(resultStr, 16);
    		int[]array = new int[1];     		
			array[0] = decimal.intValue();
			String emoji = new String(array, 0, 1);
			res = res.replace(temp, emoji);					
		}			
    }  
}
