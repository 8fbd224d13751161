/*
 * Shows a payment page in a WebView with JavaScript enabled, loading the URL passed in the
 * "PayActivityUrlString" intent extra. A WebViewClient keeps every followed link inside this
 * WebView and drives a progress overlay: each load fades the overlay in, and a finished page or a
 * load error fades it out. The visibility changes happen in ProgressViewAnimationListener as the
 * fades start and end. The back key steps through the WebView history before leaving the screen.
 */
package com.syrarel.leiapp.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.view.GenericHeaderView;

public class PayActivity extends BaseActivity {

    private GenericHeaderView mGenericHeaderView;
    private WebView mWebView;
    private RelativeLayout mMainProgressBarLayout;
    private ProgressBar mMainProgressBar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.payactivity);

        mGenericHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
        mWebView = (WebView) findViewById(R.id.course_pay_webview);
        mMainProgressBarLayout = (RelativeLayout) findViewById(R.id.main_progress_bar_layout);
        mMainProgressBar = (ProgressBar) findViewById(R.id.main_progress_bar);

        mGenericHeaderView.setTitle(getResources().getString(R.string.pay_activity_title));

        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                showProgressView(true);
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideProgressView(true);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Hides the overlay on a load error as well as on page finish.
                hideProgressView(true);
            }
        });
        // The overlay is shown before the first load, since that load does not pass through
        // shouldOverrideUrlLoading.
        showProgressView(true);
        String url = getIntent().getStringExtra("PayActivityUrlString");
        mWebView.loadUrl(url);
    }

    private void showProgressView(boolean animate) {
        if (animate) {
            // Cancels any running fade before deciding, and fades in only from INVISIBLE; the
            // layout becomes VISIBLE in the listener's onAnimationStart, not here.
            mMainProgressBarLayout.clearAnimation();
            if (mMainProgressBarLayout.getVisibility() == View.INVISIBLE) {
                Animation a = AnimationUtils.loadAnimation(this,
                        android.R.anim.fade_in);
                a.setAnimationListener(new ProgressViewAnimationListener(true));
                mMainProgressBarLayout.startAnimation(a);
            }
        } else {
            if (mMainProgressBarLayout.getVisibility() == View.INVISIBLE) {

                mMainProgressBarLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideProgressView(boolean animate) {
        if (animate) {
            mMainProgressBarLayout.clearAnimation();
            // The layout stays visible while it fades out, and onAnimationEnd hides both it and
            // the bar afterwards; a call while it is already INVISIBLE does nothing.
            if (mMainProgressBarLayout.getVisibility() == View.VISIBLE) {
                Animation a = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
                a.setAnimationListener(new ProgressViewAnimationListener(false));
                mMainProgressBarLayout.startAnimation(a);
            }
        } else {
            if (mMainProgressBarLayout.getVisibility() == View.VISIBLE) {

                mMainProgressBarLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    @SuppressWarnings("unused")
    private boolean isProgressViewShown() {
        // A layout with an attached animation counts as shown, covering the time a fade is still
        // running.
        return mMainProgressBarLayout.getVisibility() == View.VISIBLE
                || mMainProgressBarLayout.getAnimation() != null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the earlier WebView page while one exists; only at the first page does the
        // key fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack(); // goBack()表示返回WebView的上一页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * mIsShow decides which end of the fade changes visibility: a show sets both views VISIBLE
     * when the fade-in starts so the fade can be seen, and a hide sets both INVISIBLE only after
     * the fade-out ends.
     */
    private class ProgressViewAnimationListener implements Animation.AnimationListener {

        boolean mIsShow;

        ProgressViewAnimationListener(boolean isShow) {
            mIsShow = isShow;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (!mIsShow) {
                mMainProgressBar.setVisibility(View.INVISIBLE);
                mMainProgressBarLayout.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            if (mIsShow) {
                mMainProgressBar.setVisibility(View.VISIBLE);
                mMainProgressBarLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
