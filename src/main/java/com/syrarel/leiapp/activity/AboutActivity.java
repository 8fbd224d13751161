/*
 * Shows the app's about screen: onCreate builds a titled header with a back button and fills the
 * version label from the installed package's versionName. The link methods each take a View and
 * open WebViewMobileActivity with a fixed "url" extra and an "about" extra of "1". feedback opens
 * FeedbackActivity with the same "about" extra instead.
 */
package com.syrarel.leiapp.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.view.GenericHeaderView;

public class AboutActivity extends BaseActivity {
    private GenericHeaderView mGenericHeaderView;
    private TextView mVersionTextView;
    private TextView mVersionNameTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is set, so it comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutactivity);

        mGenericHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
        mGenericHeaderView.setTitle(getResources().getString(R.string.about_activity_title));
        mGenericHeaderView.showBackButton();
        mVersionTextView = (TextView) findViewById(R.id.about_version_textview);
        mVersionNameTextView = (TextView) findViewById(R.id.version_textview);

        try {
            // Flag 0 asks for no optional package details, but versionName is still filled. Both
            // setText calls sit inside the try, so if the lookup throws, neither label is changed
            // from its layout text.
            PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            mVersionNameTextView.setText(info.versionName);
            mVersionTextView.setText("交互英语学生版");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void functionContent(View v) {
        Intent intent = new Intent(this, WebViewMobileActivity.class);
        // The URL keeps an empty token parameter at its end. Only the "url" and "about" extras
        // travel with the intent.
        intent.putExtra("url", "http://m.app.example/views/jsp/about/compare.html?isMobile=true&token=");
        intent.putExtra("about", "1");
        startActivity(intent);
    }

    public void functionUseDesc(View v) {
        Intent intent = new Intent(this, WebViewMobileActivity.class);
        intent.putExtra("url", "http://help.app.example/?p=3801");
        intent.putExtra("about", "1");
        startActivity(intent);
    }

    public void updateNotify(View v) {
        Intent intent = new Intent(this, WebViewMobileActivity.class);
        intent.putExtra("url", "http://m.app.example/about/updateNotice?isMobile=true&token=");
        intent.putExtra("about", "1");
        startActivity(intent);
    }

    public void feedback(View v) {
        Intent intent = new Intent(this, FeedbackActivity.class);
        intent.putExtra("about", "1");
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back calls finish() here and still passes the key on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }
}
