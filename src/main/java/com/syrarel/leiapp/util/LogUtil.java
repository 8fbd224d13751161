/*
 * Posts usage-log records to the backend: writeLog adds the current account's identity fields to
 * the caller's map, serializes it as JSON and sends it.
 */
package com.syrarel.leiapp.util;

import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.model.Account;
import com.syrarel.table.UserInfo;

import java.util.Map;

import org.json.JSONObject;

public class LogUtil {
    
	public static void writeLog(Map<String,Object> data) {
	    Account account = ManagerFactory.managerFactory().accountManager().getAccount();
	    // The user ID is joined to "" first, so a null ID becomes the text "null", which
	    // StringUtil.valid rejects, and then nothing is sent.
	    if (StringUtil.valid(""+account.getUserID())) {
	        data.put("userID", account.getUserID());
	        if (account.getOrg()!=null && account.getOrg().getId()!=-1) {
	        	data.put("orgID", account.getOrg().getId());
	        }
	        data.put("userName", account.getUser().getUserName());
	        data.put("terminal", 1);
	        data.put("roleID", UserInfo.ROLE_STU);
	        JSONObject json = new JSONObject(data);
			String logJson = json.toString();
			String requestUrl = WebURLConstans.BACKEND_SERVICE_HOST + "/log/recordLog";
			URLConnectionUtil.doPost(requestUrl, logJson);
		}
	}
	
	public static void err(String msg) {
	}
	
	public static void debug(String msg) {
	}
}
