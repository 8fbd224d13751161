/*
 * Shows the signed-in user's telephone number under a title bar whose back button closes the
 * screen, and opens PersonTelChangeActivity to change the number.
 */
package com.syrarel.leiapp.message.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.widget.TitleView;

/**
 *管理手机号界面Activity;Activity中实现了查看手机号码等功能.
 **/
public class PersonTelActivity extends BaseActivity {
    private TitleView title_view;
    private TextView telText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_tel);
        initView();
    }
    private void initView() {

        title_view=(TitleView)findViewById(R.id.title_view);
        telText=(TextView)findViewById(R.id.telText);
        // Read only in onCreate, so the text shows the number held when this screen was created.
        telText.setText(mAccount.getUser().getTelphone());
        title_view.setTitle("手机号");
        title_view.setLeftButtonImage(R.drawable.title_back_selector);

        title_view.setOnTitleClickListener(new TitleView.OnTitleClickListener() {
            @Override
            public void onLeftButtonClick(View view) {

                finish();
            }

            @Override
            public void onRightButtonClick(View view) {

            }

            @Override
            public void onMiddleButtonClick(View view) {

            }
        });
    }
    /**
      *@method 更改手机号函数
    **/
    public void changeTel(View v){
        // No extras are passed, because the change screen reads the current number from mAccount
        // itself; the View parameter fits Android's signature for XML onClick handlers.
        Intent intent=new Intent(PersonTelActivity.this,PersonTelChangeActivity.class);

        startActivity(intent);
    }
}
