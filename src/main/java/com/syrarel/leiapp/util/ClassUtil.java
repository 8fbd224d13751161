/*
 * Tracks unread class items in one preference store per class and type, obtained from getSharePref
 * under the name "class_util" + classId + type, so class "12" and type "vote" use
 * "class_util12vote". Each entry present marks one item id as unread: set adds it, while remove
 * and clear delete entries. Both queries test only presence, never the stored value. Writes use
 * commit(), so they finish synchronously before the method returns.
 */
package com.syrarel.leiapp.util;

import com.syrarel.leiapp.LEIApplication;

import java.util.Map;

/**
 * @Description: 点名 、分组、投票 未读
 *
 */
public class ClassUtil {

	public static final String ATTENDANCE = "attendance";
	public static final String CLASSTEST = "classtest";
	public static final String VOTE = "vote";
	public static final String GROUP = "group";

    public static void set(String classId, String id, String type) {
        LEIApplication.getInstance().getSharePref("class_util" + classId + type).edit().putString(id,"unread").commit();
    }

    public static boolean isHaveUnresd(String classId,String type) {

        Map<String, ?> map = LEIApplication.getInstance().getSharePref("class_util" + classId + type).getAll();
        return map != null && map.size() > 0;

    }

    public static boolean isUnread(String classId, String id, String type) {
        Map<String, ?> map = LEIApplication.getInstance().getSharePref("class_util" + classId + type).getAll();
        if (map != null && map.size() > 0 && map.get(id) != null) {
            return true;
        }
        return false;
    }

    public static void remove(String classId, String id, String type) {
        LEIApplication.getInstance().getSharePref("class_util" + classId + type).edit().remove(id).commit();
    }
    
    public static void clear(String classId,String type){
    	 LEIApplication.getInstance().getSharePref("class_util" + classId + type).edit().clear().commit();
    }

}
