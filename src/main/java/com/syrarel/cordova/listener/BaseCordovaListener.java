/*
 * Base plugin that gives subclasses history navigation and a way to call a named page JavaScript
 * function with one argument. The three callback helpers all turn their data into one quoted
 * JavaScript string and post a "javascript:" URL to the web view; sendJsMethod posts a given URL
 * unchanged.
 */
package com.syrarel.cordova.listener;

import com.syrarel.leiapp.util.RecordAudioPermissionDetect;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseCordovaListener extends CordovaPlugin {
    public RecordAudioPermissionDetect recordAudioPermissionDetect;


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

    protected void callbackJsonObj(JSONObject data, String callbackFunction) {
        exec(callbackFunction, data);
    }

    protected void callbackJsonArray(JSONArray data, String callbackFunction) {
        exec(callbackFunction, data);
    }
    
    protected void callbackString(String data, String callbackFunction) {
        exec(callbackFunction, data);
    }

    /**
     * Does nothing while webView is null; otherwise the call is posted so it runs on the web
     * view's thread.
     */
    private void exec(final String callbackFunction, final Object data) {
        if(webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:" + callbackFunction + "(" + toJsStringLiteral(data) + ")");
                }
            });
        }
    }

    private static String toJsStringLiteral(Object data) {
        return JSONObject.quote(String.valueOf(data)).replace("%", "\\u0025");
    }

    protected void sendJsMethod(final String jsMethod) {
        if(webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(jsMethod);
                }
            });
        }
    }


}
