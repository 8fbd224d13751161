/*
 * Cordova plugin through which page JavaScript asks the app, by action name, to navigate, close,
 * log an analytics event, clear cache or history, or hand back login data. Web view calls are
 * posted to the view's thread, while activity calls run directly. The static callbackUrl is shared
 * with WebActivity, whose header back button loads it once and clears it. Unknown actions go to
 * CordovaPlugin.execute.
 */
package com.syrarel.cordova.listener;

import android.content.Intent;

import com.syrarel.leiapp.service.AppService;
import com.syrarel.leiapp.util.EscapeUtil;
import com.syrarel.leiapp.util.StringUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AppListener extends CordovaPlugin {

    /**
     * Set by "backurl", cleared by "onback" and by WebActivity's header button; static, so all
     * instances and WebActivity see the same value.
     */
    public static String callbackUrl;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    	if(action.equals("back")){
    		// Posted so that the WebView is used on its own thread rather than on the thread that
    		// called execute.
    		webView.post(new Runnable() {
                @Override
                public void run() {
                    goBack();
                }
            });
    	}else if(action.equals("forward")){
    		webView.post(new Runnable() {
                @Override
                public void run() {
                    goForward();
                }
            });
    	}else if(action.equals("finish")){
    		cordova.getActivity().finish();
    	}else if(action.equals("backurl")){
    		callbackUrl = args.getString(0);
    	}else if(action.equals("onback")) {
    		// Only a valid URL is loaded and clears callbackUrl; otherwise nothing happens and
    		// execute still returns true below.
    		String url = args.getString(0);
    		if(StringUtil.valid(url)){
                webView.loadUrl(url);
                callbackUrl = null;
                return true;
            }
    	}else if (action.equals("Mobclick")) {
            String event = args.getString(0);
            // The event name from the page is carried as the "action" extra of an intent given to
            // AppService.mob.
            Intent umIntnet = new Intent(cordova.getActivity(), AppService.class);
            umIntnet.setAction("ACTION_MobclickAgent");
            umIntnet.putExtra("action", event);
            AppService.mob(umIntnet);
        } else if(action.equals("clearCache")) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.clearCache(true);
                    webView.reload();
                }
            });
        } else if("clearHistory".equals(action)) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.clearHistory();
                }
            });

        } else if (action.equals("login")){
            login(args);
        } else {
            return super.execute(action, args, callbackContext);
        }
    	// Every recognised action reports success, whether or not it did anything.
    	return true;
    }

    private void login(JSONArray args) {
        // Null or empty arguments only close the activity; with arguments, index 0 and 1 are
        // unescaped and returned with result code 10 before finishing, and a missing second entry
        // throws JSONException, which also just closes the activity.
        if(args != null && args.length() > 0) {
            try {
                String loginname = EscapeUtil.unescape(args.getString(0));
                String password = EscapeUtil.unescape(args.getString(1));
                Intent data = new Intent();
                data.putExtra("loginname", loginname);
                data.putExtra("password", password);
                cordova.getActivity().setResult(10, data);
                cordova.getActivity().finish();
            } catch (JSONException e) {
                e.printStackTrace();
                cordova.getActivity().finish();
            }
        } else {
            cordova.getActivity().finish();
        }

    }
    
    /**
     * Steps back in web history, or closes the activity when there is none.
     */
    protected void goBack() {
        if (webView.canGoBack()) {
        	webView.goBack();
        }else{
        	cordova.getActivity().finish();
        }
    }
    
    protected void goForward() {
        if (webView.canGoForward()) {
        	webView.goForward();
        }
    }
    
}
