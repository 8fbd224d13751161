package com.syrarel.leiapp.classes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.activity.WebViewMobileActivity;
import com.syrarel.leiapp.util.WebURLConstans;

/**
 * Menu of the class list's header button. "Join class" opens the server's join page, whose
 * joinClass callback broadcasts the change and closes it.
 */
public class ClassMenuActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_menu);
        setTitle(R.string.title_activity_class_menu);
        findViewById(R.id.menu_joinclass).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.menu_joinclass) {
            Intent intent = new Intent(this, WebViewMobileActivity.class);
            intent.putExtra("url", WebURLConstans.BACKEND_SERVICE_HOST
                    + "/static/view/pagestu/joinclass.html?isMobile=true&token=" + mAccount.getToken());
            startActivity(intent);
            finish();
        }
    }
}
