/*
 * Hosts a Cordova web page under a header bar and a thin divider, loading the address passed in
 * the intent extra named by URL_KEY. On the first resume a dialog with an animated GIF covers the
 * page; it is dismissed by removeSplashScreen or by the onPageFinished message, whichever comes
 * first. Events from the web view arrive through onMessage: titles go to the header, and failed or
 * offline loads swap the web content for a retry view. Back presses, from the header button or the
 * hardware key, step back through web history and close the activity once none is left; the header
 * button first honours a callback URL stored by AppListener.
 */
package com.syrarel.cordova;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.syrarel.cordova.listener.AppListener;
import com.syrarel.core.CheckUpdateThread;
import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.util.LogUtil;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.leiapp.util.ViewUtil;
import com.syrarel.leiapp.view.GenericHeaderView;
import com.syrarel.leiapp.view.gif.GifView;
import com.syrarel.leiapp.widget.MyDialog;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaWebView;

@SuppressWarnings("deprecation")
public class WebActivity extends CordovaActivity {
    /**
     * Read from the "back" extra, true by default; when false, onKeyDown hands the back key to
     * CordovaActivity instead of walking history.
     */
    private boolean mBackButton;
    private GenericHeaderView mHeaderView;
    /**
     * Latest page title; kept so it can be applied to the header even when it arrives before or
     * after the header exists.
     */
    private String mTitle = "";
    public final static String URL_KEY = "weburl";
    private List<String> mHistory = new ArrayList<String>();
    /**
     * mLoadingView and mLoadingDialog are set together by loadingAnim; the dismiss paths stop the
     * GIF drawing thread, cancel the dialog and null only mLoadingDialog, so a second dismiss does
     * nothing and loadingAnim never builds the dialog again.
     */
    private GifView mLoadingView;
    private MyDialog mLoadingDialog;
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("splashscreen", R.color.white);
        // The extras are set and read before super.onCreate runs.
        mBackButton = getIntent().getBooleanExtra("back", true);
        super.onCreate(savedInstanceState);
        // Registered with the application here and removed again in onDestroy.
        LEIApplication.getInstance().addActivity(this);
        String url = getIntent().getStringExtra(URL_KEY);

        if (url.startsWith("www.")) {
            url = "http://" + url;
        }

        // The header and divider are inserted into root after this call at indexes 0 and 1, so the
        // web content always starts at child index 2, which onMessage and addRemindView rely on.
        super.loadUrl(url);
        mHeaderView = new GenericHeaderView(getBaseContext());
        mHeaderView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        mHeaderView.showBackButton(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A callback URL set by the page's "backurl" action takes priority over history:
                // it is loaded once, cleared, and history is wiped 1000 ms later so following back
                // presses do not return to pages before it.
                if (StringUtil.valid(AppListener.callbackUrl)) {
                    appView.loadUrl(AppListener.callbackUrl);
                    AppListener.callbackUrl = null;
                    appView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            appView.clearHistory();
                        }
                    }, 1000);
                } else {
                    // Without a callback URL, step back in web history, or close the activity when
                    // there is none.
                    if (appView.canGoBack()) {
                        appView.goBack();
                    } else {
                        finish();
                    }
                }
            }
        });

        mHeaderView.setTitle(mTitle);
        root.addView(mHeaderView, 0);
        // The "title" extra defaults to true; when false the header is hidden but stays in root,
        // so the child index layout is unchanged.
        if (!getIntent().getBooleanExtra("title", true)) {
            mHeaderView.setVisibility(View.GONE);
        }

        View line = ViewUtil.inflate(getBaseContext(), null, R.layout.landscape_line_layout);
        // The divider is 1 dip high, converted to pixels for the current screen density.
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MetrisUtil
                .dip2Pixel(getBaseContext(), 1)));
        root.addView(line, 1);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
    	super.onResume();
        // Shows the loading dialog on the first resume only, since loadingAnim returns at once
        // when mLoadingView already exists.
        loadingAnim();
    	MobclickAgent.onResume(this);
    	JPushInterface.onResume(this);
    	// WebView's own onResume/onPause are invoked by reflection so the page's timers and media
    	// follow the activity lifecycle.
    	callHiddenWebViewMethod("onResume");
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	MobclickAgent.onPause(this);
    	JPushInterface.onPause(this);
    	callHiddenWebViewMethod("onPause");
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	LEIApplication.getInstance().removeActivity(this);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is reported as handled unless it is passed on to CordovaActivity below.
        boolean handled = true;
        
        if (keyCode == KeyEvent.KEYCODE_BACK && keyCode == KeyEvent.KEYCODE_BACK && mBackButton) {
            // When the window's soft input mode is STATE_VISIBLE, the back key only switches it to
            // hidden and does not navigate.
            if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            } else {
                if (appView.canGoBack()) {
                    appView.goBack();
                } else {
                    finish();
                }
            }
        } else {
            // Other keys, and the back key when mBackButton is false, go to CordovaActivity.
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    
    
    // Calls a WebView lifecycle method such as onResume/onPause via reflection
    private void callHiddenWebViewMethod(String name) {
        if (appView != null) {
            try {
                // getMethod finds public methods only; any failure, including a missing method, is
                // printed and ignored.
                Method method = WebView.class.getMethod(name, new Class[]{});
                method.invoke(appView, new Object[]{});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void removeSplashScreen() {
    
        // Also dismisses the loading dialog, using the same steps as the onPageFinished branch of
        // onMessage.
        super.removeSplashScreen();
        if (mLoadingDialog != null) {
            mLoadingView.stopDrawThread();
            mLoadingDialog.cancel();
            mLoadingDialog = null;
        }
    }

    /** Posts the page's title as "onReceivedTitle", which onMessage shows in the header. */
    @Override
    protected CordovaChromeClient makeChromeClient(final CordovaWebView webView) {
        return new CordovaChromeClient(this, webView) {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                webView.postMessage("onReceivedTitle", title);
            }
        };
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Each id is handled here and then always passed on to super.onMessage at the end.
        if (id.equals("onReceivedTitle")) {
            mTitle = (String) data;
            if (mHeaderView != null) {
                mHeaderView.setTitle(mTitle);
            }

        } else if ("onPageFinished".equals(id)) {
            // A finished page removes the splash screen, dismisses the loading dialog if still
            // showing, stops the spinner and makes the web view visible.
            super.removeSplashScreen();
            if (mLoadingDialog != null) {
                mLoadingView.stopDrawThread();
                mLoadingDialog.cancel();
                mLoadingDialog = null;
            }
            spinnerStop();
            appView.setVisibility(View.VISIBLE);
            if (("" + data).startsWith("file:///")) {

            } else if (LEIApplication.getInstance().checkNetworkInfo() == -1) {
                // Removes every child from index 2 on, the web view and any earlier retry view,
                // while keeping the header and divider, so only one retry view is ever shown.
                while (root.getChildCount() > 2) {
                    root.removeViewAt(2);
                }
                addRemindView();
            }
        } else if ("onReceivedError".equals(id)) {
            // A load error always shows the retry view, using the same removal loop.
            while (root.getChildCount() > 2) {
                root.removeViewAt(2);
            }
            addRemindView();

        } else if ("onScrollChanged".equals(id)) {

        } else if ("reload".equals(id)) {
            // data is passed on as a String together with the web view to CheckUpdateThread.
            new CheckUpdateThread(getBaseContext()).startCheckAndLoadUrl(appView, (String) data);
        }
        return super.onMessage(id, data);
    }

    private void addRemindView() {
        View view = ViewUtil.inflate(getBaseContext(), null, R.layout.web_connect_fail_layout);
        view.findViewById(R.id.refresh_page_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 2 holds the retry view at this point, because the web content was removed
                // before it was added; the web view is re-added after the header and divider and
                // then reloaded.
                root.removeViewAt(2);
                root.addView(appView);
                appView.reload();
            }
        });

        // The cast binds to getDimension before the multiplication, e.g. a 1280 px display with a
        // header_height of 48.6 px gives 1280 - 48 * 2 = 1184.
        int height = getWindowManager().getDefaultDisplay().getHeight()
                - (int) getResources().getDimension(R.dimen.header_height) * 2;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        root.addView(view, params);
    }

    @SuppressWarnings("deprecation")
    private void loadingAnim() {
        // Builds the dialog only when mLoadingView is null.
        if (mLoadingView == null) {
            RelativeLayout container = new RelativeLayout(this);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            container.setLayoutParams(layoutParams);

            // An empty centred anchor view; the GIF is placed above it and the text below it, so
            // together they sit around the screen centre. The id is set so the ABOVE and BELOW
            // rules can refer to it.
            View middleView = new View(this);
            middleView.setId(1);
            RelativeLayout.LayoutParams middleViewRllp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, MetrisUtil.pixel2Dip(this, 1));
            middleViewRllp.addRule(RelativeLayout.CENTER_IN_PARENT);
            middleView.setLayoutParams(middleViewRllp);
            container.addView(middleView);

            mLoadingView = new GifView(this);
            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rllp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rllp.addRule(RelativeLayout.ABOVE,middleView.getId());
            mLoadingView.setLayoutParams(rllp);
            mLoadingView.setGifImage(R.drawable.loading);
            container.addView(mLoadingView);

            TextView loadTextView = new TextView(this);
            RelativeLayout.LayoutParams loadTextViewRllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            loadTextViewRllp .addRule(RelativeLayout.CENTER_HORIZONTAL);
            loadTextViewRllp .addRule(RelativeLayout.BELOW, middleView.getId());
            loadTextView.setLayoutParams(loadTextViewRllp );
            loadTextView.setText("加载中,请稍等...");
            loadTextView.setTextColor(Color.GRAY);
            loadTextView.setTextSize(14);
            container.addView(loadTextView);

            mLoadingDialog = new MyDialog(this, R.style.attendanceDialogTheme, container);
            // Pressing back while loading cancels the dialog and closes the whole activity;
            // returning false leaves the event unconsumed.
            mLoadingDialog.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.cancel();
                        finish();
                    }
                    return false;
                }
            });
            mLoadingDialog.show();
        }
    }
    
    private void test() {
        try {
            Class<?> cacheManagerClass = Class.forName("android.webkit.CacheManager");
            Object cacheManager = cacheManagerClass.newInstance();
            Method getCacheFileBaseDir = cacheManagerClass.getMethod("getCacheFileBaseDir");
            getCacheFileBaseDir.invoke(cacheManager);
            LogUtil.err("1");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
