/*
 * Shows a menu screen that closes when a touch on its root layout is released; its two buttons
 * open the question store or the answer report and then close the menu.
 */
package com.syrarel.leiapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class HeaderMenuActivity extends BaseActivity {
    /**
     * Set by either button before it leaves; once true, releases on the root layout are not
     * consumed and no longer finish the screen.
     */
    private boolean flag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.practice_main_menu_item_layout);

        findViewById(R.id.RelativeLayout1).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for the other actions keeps the gesture's later events, including
                // the release, coming to this listener.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (flag) {
                        return false;
                    } else {
                        finish();
                    }
                }
                return true;
            }
        });
    }

    public void onStoreQuestion(View v) {
        flag = true;
        Intent i = new Intent(this, QuestionStoreActivity.class);
        startActivity(i);
        finish();
    }

    public void onAnswerQuestionReport(View v) {
    	
    	// Sends an analytics event tagged with the current user id before opening the report.
    	HashMap<String, String> map = new HashMap<String,String>();
		map.put("userId",""+ManagerFactory.managerFactory().accountManager().getUserId());
		MobclickAgent.onEvent(this, "ON_LOOK_QUESTION_REPORT", map);
        flag = true;
        Intent i = new Intent(this, QuestionAnswerReportActivity.class);
        startActivity(i);
        finish();
    }
}
