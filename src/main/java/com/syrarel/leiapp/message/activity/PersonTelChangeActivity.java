/*
 * Links a new telephone number to the account or replaces the existing one, in two server steps. A
 * tap on check_num_btn runs checkTel: it checks the format and that the number differs from the
 * current one, then asks the server. On success, getCode re-validates the input, disables the
 * button and requests a code while a 60-second countdown runs. A tap on changeTel runs checkCode,
 * which sends the number, the code and the user ID. On success it stores the number on the
 * in-memory user and, through timeHandler, opens PersonInfoActivity a second later. telManager and
 * timeHandler are shared by these steps and released in onDestroy.
 */
package com.syrarel.leiapp.message.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.message.manager.AccountTelManager;
import com.syrarel.leiapp.util.NetWorkUtil;
import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.leiapp.util.ToastUtil;
import com.syrarel.leiapp.widget.TitleView;

import java.util.regex.Pattern;

/**
 *更改或修改手机号界面Activity;Activity中实现了修改,添加手机号码等功能.
 **/
public class PersonTelChangeActivity extends BaseActivity {
    private TitleView title_view;
    private TextView check_num_btn;
    private TextView check_num;//验证码
    private Button changeTel;//更改电话号码按钮
    private EditText phone_num;//手机号输入框
    /**
     * Created lazily by whichever request method runs first, then cancelled and cleared in
     * onDestroy.
     */
    private AccountTelManager telManager;
    /**
     * Decremented once per second by timeHandler message 0 and reset to 60 by isGettingCode(true).
     */
    private int time=60;//重新获取验证码的倒计时秒数
    /**
     * Whether the user already has a number; it picks the title, hint and reminder text in
     * initView.
     */
    private boolean haveTel;
    private TextView remind_tv;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_tel_change);
        initView();
    }

    private void initView() {
        haveTel=StringUtil.valid(mAccount.getUser().getTelphone());
        title_view=(TitleView)findViewById(R.id.title_view);
        check_num_btn=(TextView)findViewById(R.id.check_num_btn);
        check_num =(TextView)findViewById(R.id.check_num);
        changeTel=(Button)findViewById(R.id.changeTel);
        phone_num=(EditText)findViewById(R.id.phone_num);
        remind_tv=(TextView)findViewById(R.id.remind_tv);
        changeTel.setOnClickListener(this);
        check_num_btn.setOnClickListener(this);
        title_view.setTitle(haveTel?"更改关联手机":"关联手机");
        phone_num.setHint(haveTel?"请输入新的手机号":"请输入手机号");
        remind_tv.setText(haveTel?R.string.person_info_have_tel:R.string.person_info_not_have_tel);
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
      *@method 点击更改号码时获取验证码,点击更换手机号码时更换号码
    **/
    @Override
    public void onClick(View v){

        // Shows a toast when offline; the click is still dispatched below.
        if (!NetWorkUtil.isNetWorkConnected(this)) {
            ToastUtil.showToast(PersonTelChangeActivity.this,
                    getResources().getString(R.string.connect_failuer_toast));
        }

        switch (v.getId()){
            case R.id.check_num_btn:
                checkTel();
                break;
            case R.id.changeTel:
                checkCode();
                break;
            default:
                break;
        }
    }
    /**
      *@method  //检测手机是否有效
    **/
    private void checkTel() {
        final String phone=phone_num.getText().toString().trim();
        // Accepts 11 digits starting 13x, 15x, 17x, 18x, 145 or 147.
        String phoneFormat = "^(13[0-9]|15[0-9]|17[0-9]|18[0-9]|14[57])[0-9]{8}$";
        Pattern phonePattern = Pattern.compile(phoneFormat);
        if(StringUtil.valid(phone)){
            if (!phonePattern.matcher(phone).find()) {
                ToastUtil.showToast(this, "手机格式有误!请重新输入!");
            } else if (phone.equals(mAccount.getUser().getTelphone())) {
                ToastUtil.showToast(this, "与当前手机号相同!");
            } else {


                if (telManager == null) {
                    telManager = new AccountTelManager(this);
                }
                showProgressDialog();
                // Server check that the number is usable; only on success does getCode request the
                // code, re-reading and re-checking the input.
                telManager.checkTel(phone, new AccountTelManager.AccountCheckTelCallback() {
                    @Override
                    public void onCheckTelSuccessed() {

                        hideProgressDialog();
                        getCode();

                    }

                    @Override
                    public void onCheckTelFailed(String error) {
                        ToastUtil.showToast(PersonTelChangeActivity.this,"手机号不可用!");
                        hideProgressDialog();
                    }
                });
            }
        }else {
            ToastUtil.showToast(this, "手机号为空!");
        }
    }


    /**
     *@method //修改手机号码
     **/
    public void checkCode(){

        final String phone=phone_num.getText().toString().trim();
        final String checkNum=check_num.getText().toString().trim();
        String phoneFormat = "^(13[0-9]|15[0-9]|17[0-9]|18[0-9]|14[57])[0-9]{8}$";
        Pattern phonePattern = Pattern.compile(phoneFormat);
        // Both the number and the code must be non-empty, and the number must pass the same format
        // and same-as-current checks as in checkTel.
        if(StringUtil.valid(phone)&&StringUtil.valid(checkNum)){
            if (!phonePattern.matcher(phone).find()) {
                ToastUtil.showToast(this, "手机格式有误!请重新输入!");
            } else if (phone.equals(mAccount.getUser().getTelphone())) {
                ToastUtil.showToast(this, "与当前手机号相同!");
            } else {

                if (telManager == null) {
                    telManager = new AccountTelManager(this);
                }
                showProgressDialog();
                // The user ID is sent as a decimal string along with the number and the code.
                telManager.checkCode(phone, checkNum,mAccount.getUserID() + "", new AccountTelManager.AccountCheckTelCallback() {
                    @Override
                    public void onCheckTelSuccessed() {
                        // Updates the in-memory user so later same-number checks and
                        // PersonTelActivity see the new number.
                        mAccount.getUser().setTelphone(phone);
                        hideProgressDialog();
                        showProgressDialog("更改成功");
                        // The one-second delay keeps the success message on screen before message
                        // 1 navigates away.
                        timeHandler.sendEmptyMessageDelayed(1, 1000);
                    }

                    @Override
                    public void onCheckTelFailed(String error) {
                        ToastUtil.showToast(PersonTelChangeActivity.this,error);
                        hideProgressDialog();
                    }
                });
            }
        }else {
            ToastUtil.showToast(this, "手机号或验证码为空!");
        }
    }
    /**
     *@method 获取验证码
     **/
    public void getCode(){
        if(telManager==null){
            telManager =new AccountTelManager(this);
        }
        final String phone=phone_num.getText().toString().trim();
        // Accepts 11 digits starting 13x, 15x except 154, 17x, 18x, 145 or 147.
        String phoneFormat = "^(13[0-9]|15[012356789]|17[0-9]|18[0-9]|14[57])[0-9]{8}$";
        Pattern phonePattern = Pattern.compile(phoneFormat);
        if(StringUtil.valid(phone)){
            if (!phonePattern.matcher(phone).find()) {
                ToastUtil.showToast(this, "手机格式有误!请重新输入!");
            } else if (phone.equals(mAccount.getUser().getTelphone())) {
                ToastUtil.showToast(this, "与当前手机号相同!");
            } else {
                // The button is disabled and the countdown started before the request returns, so
                // repeated taps cannot send a second code request.
                check_num_btn.setClickable(false);
                isGettingCode(true);
                telManager.getCode(phone, new AccountTelManager.AccountCheckTelCallback() {
                    // On success nothing changes here; the countdown started above re-enables the
                    // button when it ends.
                    @Override
                    public void onCheckTelSuccessed() {

                    }

                    @Override
                    public void onCheckTelFailed(String error) {
                        // Stops the countdown and restores the button at once so the user can
                        // request again.
                        isGettingCode(false);
                        ToastUtil.showToast(PersonTelChangeActivity.this,"发送失败,请重试!");
                    }
                });
            }
        }else{
            ToastUtil.showToast(this,"手机号为空!");
        }
    }
    /**
     *@method 控制点击获取验证码后,60秒倒计时之内按钮变暗不能点击;倒计时结束后恢复按钮状态可点击
     **/
    public void isGettingCode(boolean flag){
        if(flag){
            // Reset so every restart counts down from a full 60 seconds.
            time=60;
            check_num_btn.setClickable(false);
            check_num_btn.setBackgroundResource(R.drawable.shape_person_get_code_btn);
            check_num_btn.setTextColor(getResources().getColor(R.color.text_secon));
            check_num_btn.setText("60s");
            timeHandler.sendEmptyMessageDelayed(0,1000);
        }else{
            check_num_btn.setClickable(true);
            check_num_btn.setBackgroundResource(R.drawable.selector_button_blue);
            check_num_btn.setTextColor(getResources().getColor(R.color.white_bg));
            check_num_btn.setText("获取验证码");
            // Drops the pending tick so a stale countdown message cannot overwrite the restored
            // label.
            timeHandler.removeMessages(0);
        }
    }

    private Handler timeHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // Each tick decrements and then shows time: from 60 the label runs 59s down to 0s,
                // and on the 61st tick time becomes -1 and isGettingCode(false) immediately
                // replaces the label.
                case 0://time
                    time--;
                    check_num_btn.setText(time+"s");
                    if(time>=0){
                        timeHandler.sendEmptyMessageDelayed(0, 1000);
                    }else{
                        isGettingCode(false);

                    }
                    break;
                // Posted one second after a successful change; hides the dialog and opens
                // PersonInfoActivity with "changed" set to true.
                case 1://changeTel
                    hideProgressDialog();
                    Intent intent=new Intent(PersonTelChangeActivity.this,PersonInfoActivity.class);
                    intent.putExtra("changed", true);
                    startActivity(intent);
                    break;

            }
        }
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any request still held by telManager is cancelled before the field is cleared.
        if(telManager!=null){
            telManager.cancel();
        }
        telManager =null;
        // Clearing every message keeps both the countdown and the delayed navigation from running
        // after destruction.
        timeHandler.removeCallbacksAndMessages(null);

    }

}
