/*
 * Password change screen with old, new and repeat fields. Each field is cut back to 16 characters
 * with a toast as the user types. Confirm checks the old value against the stored account
 * password, then requires a new value that is non-empty, at least 6 long and equal to the repeat.
 * Hints appear in tishi1 or tishi2 when a check fails. Once all checks pass, it logs an analytics
 * event and calls updatePassword; success toasts and finishes, failure only toasts, and cancel
 * simply finishes.
 */
package com.syrarel.leiapp.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.manager.AccountManager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.ToastUtil;

public class ChangePwdActivity extends BaseActivity {

    private EditText oldpass;
    private String pass2;
    private String pass3;
    private EditText newpass;
    private EditText twopass;
    private TextView tishi2;
    private TextView tishi1;
    private TextView cancel1;
    private TextView confirm1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_pwd);
        initView();
    }

    private void initView() {

        newpass = (EditText) findViewById(R.id.newpass);
        twopass = (EditText) findViewById(R.id.twopass);
        oldpass = (EditText) findViewById(R.id.oldpass);
        tishi1 = (TextView) findViewById(R.id.tishi1);
        tishi2 = (TextView) findViewById(R.id.tishi2);
        cancel1 = (TextView) findViewById(R.id.cancel1);
        confirm1 = (TextView) findViewById(R.id.confirm1);

        // The activity itself handles both clicks through its onClick override.
        cancel1.setOnClickListener(this);
        confirm1.setOnClickListener(this);

        oldpass.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Pasting 20 characters keeps the first 16 and moves the cursor to the end. The
                // setText call fires this watcher again, but the length is then 16, so it stops.
                if (s.toString().length() > 16) {
                    ToastUtil.showToast(ChangePwdActivity.this, "密码长度不能超过16");
                    oldpass.setText(s.toString().substring(0, 16));
                    oldpass.setSelection(16);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        newpass.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // tishi1 hides once the new value reaches 6 characters. It is not shown again on
                // shrinking until confirm runs the checks.
                if (s.toString().length() >= 6) {
                    tishi1.setVisibility(View.GONE);
                }
                if (s.toString().length() > 16) {
                    ToastUtil.showToast(ChangePwdActivity.this, "密码长度不能超过16");
                    newpass.setText(s.toString().substring(0, 16));
                    newpass.setSelection(16);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        twopass.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() > 16) {
                    ToastUtil.showToast(ChangePwdActivity.this, "密码长度不能超过16");
                    twopass.setText(s.toString().substring(0, 16));
                    twopass.setSelection(16);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    public void onClick(View v) {
        // The base onClick is empty, so this call adds nothing; the switch does all the work.
        super.onClick(v);
        switch (v.getId()) {

            case R.id.cancel1:

                finish();

                break;

            case R.id.confirm1:

                String oldpwd = oldpass.getText().toString();
                if (oldpwd.equals("")) {
                    this.showMsg("原密码不能空！", TOAST_SHORT);
                    return;
                } else if (!oldpwd.equals(mAccount.getPassword())) {
                    this.showMsg("原密码输入有误！", TOAST_SHORT);
                    return;
                }

                pass2 = newpass.getText().toString();
                pass3 = twopass.getText().toString();
                // Both values are capped at 16 again before checking, matching what the watchers
                // enforce while typing.
                if (pass2.length() > 16) {
                    pass2 = pass2.substring(0, 16);
                }
                if (pass3.length() > 16) {
                    pass3 = pass3.substring(0, 16);
                }
                // Checks run in order: empty, shorter than 6, then mismatch. For example, a
                // 5-character value stops at the length hint and hides tishi2, while a mismatch
                // shows tishi2 and leaves tishi1 as it was.
                if (pass2.equals("")) {
                    tishi1.setText("新密码不能为空");
                    tishi1.setVisibility(View.VISIBLE);
                    tishi2.setVisibility(View.GONE);
                    return;
                } else if (pass2.length() < 6) {
                    tishi1.setText("密码不能少于6位");
                    tishi1.setVisibility(View.VISIBLE);
                    tishi2.setVisibility(View.GONE);
                    return;
                } else if (!pass2.equals(pass3)) {
                    tishi2.setVisibility(View.VISIBLE);
                    return;
                }

                // The event is logged before the request, so it is recorded whatever the outcome.
                Mobclick("UPDATE_USER_PWD");
                // Only the two password callbacks act. The info-update callbacks are required by
                // the interface and do nothing here.
                ManagerFactory.managerFactory().accountManager().updatePassword(pass2, new AccountManager.AccountUpdateCallback() {

                    @Override
                    public void onUpdatePwdSuccessed() {
                        ToastUtil.showToast(ChangePwdActivity.this, "密码修改成功!");
                        finish();
                    }

                    @Override
                    public void onUpdateInfoSuccessed() {

                    }

                    @Override
                    public void onUpdateInfoFailed(String error) {

                    }

                    @Override
                    public void onUpdatePwdFailed(String error) {
                        // On failure the screen stays open with the typed values kept, so the user
                        // can retry.
                        ToastUtil.showToast(ChangePwdActivity.this, "密码修改失败!");
                    }
                });

                break;

        }
    }

}
