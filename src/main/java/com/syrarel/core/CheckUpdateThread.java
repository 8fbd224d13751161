/*
 * Loads a page into a WebView with a v= query parameter that changes only when the page's
 * Last-Modified and Etag headers change. A worker thread reads those headers and compares them
 * with the pair stored in private SharedPreferences under the URL without its v= parameter. When
 * they differ, it increments the stored version, then hands control to mHandler, which loads the
 * versioned URL. Without network, the page loads at once with the stored version.
 * startCheckAndLoadUrl must be called first, because getUrl and valid read the mUrl it sets.
 */
package com.syrarel.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.webkit.WebView;

import com.syrarel.leiapp.LEIApplication;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class CheckUpdateThread extends Thread {

    private Context mContext;

    private WebView mWebView;

    private String mUrl;

    private int mPreVersion;

    private SharedPreferences mSharedPreferences;

    /**
     * Bound to the looper of the thread that builds this object, so the WebView load runs there
     * and not on the worker thread; any message triggers the load.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            if (mWebView != null) {
                mWebView.loadUrl(getUrl());
            }

        }

    };

    public CheckUpdateThread(Context context) {
        this.mContext = context;
        mSharedPreferences = this.mContext.getSharedPreferences(
                CheckUpdateThread.class.getSimpleName(), Context.MODE_PRIVATE);
        mPreVersion = mSharedPreferences.getInt("version", -1);
    }

    public void startCheckAndLoadUrl(WebView pWebView, String pUrl) {
        mWebView = pWebView;
        mUrl = pUrl;
        if (LEIApplication.getInstance().isAvailableNetwork()) {
            start();
        } else {
            mWebView.loadUrl(getUrl());
        }
    }

    @Override
    public void run() {
        try {
            if (Build.VERSION.SDK_INT >= 9) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                        .permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            URL url = new URL(getUrl());
            URLConnection conn = url.openConnection();
            conn.getIfModifiedSince();
            // Reading a header connects implicitly. A missing header is null, which String.format
            // writes as "null" in the stored pair.
            String lastModif = conn.getHeaderField("Last-Modified");
            String etag = conn.getHeaderField("Etag");
            if (!valid(lastModif, etag)) {
                mPreVersion++;
                mSharedPreferences.edit()
                        .putInt("version", mPreVersion).commit();
            }

            // The message is sent on success and after any exception alike, so the page still
            // loads when the check fails.
            mHandler.sendEmptyMessage(0);

        } catch (IOException e) {
            mHandler.sendEmptyMessage(0);
        } catch (Exception e) {
            mHandler.sendEmptyMessage(0);

        }
    }

    /**
     * Strips any ?v= or &v= digits, then appends the current version and writes the result back to
     * mUrl, so repeated calls don't stack parameters; e.g. with mPreVersion 3, "a.html?x=1&v=2"
     * becomes "a.html?x=1&v=3".
     */
    private String getUrl() {

        // 去掉旧的版本参数并加上当前版本信息

        mUrl = mUrl.replaceAll("[\\?\\&]v=\\d*", "");
        if (mUrl.indexOf("?") != -1) {
            mUrl += "&v=" + mPreVersion;
        } else {
            mUrl += "?v=" + mPreVersion;
        }

        return mUrl;
    }

    /**
     * Returns true only when the stored pair equals the new one; otherwise it saves the new pair
     * and returns false. With nothing stored yet, the first check counts as a change, so the
     * version goes from -1 to 0.
     */
    private boolean valid(String pLastModifDate, String pETag) {
        boolean result = false;
        String url = mUrl.replaceAll("[\\?\\&]v=\\d*", "");
        String storedPair = mSharedPreferences.getString(url, "");
        String newPair = String.format("%s___%s", pLastModifDate, pETag);
        if (!storedPair.equals(newPair)) {
            mSharedPreferences.edit().putString(url, newPair)
                    .commit();
        } else {
            result = true;
        }
        return result;
    }

}
