/*
 * Shows a user's profile and, for the signed-in account, lets its fields be edited and submitted.
 * onCreate binds the views in initView, then initData reads the "user" and "who" extras. When
 * "who" is present, the extra is taken as the Account and the rows become clickable editors.
 * Otherwise it is a ContactUser whose full record is fetched through UserManager. setUserInfo
 * copies the shared userInfo into the text views and mSex, editor activities report a "changed"
 * flag that reloads userInfo from the account manager, and the confirm button runs
 * updatePersonInfo, which validates the displayed texts and submits them only when something
 * differs.
 */
package com.syrarel.leiapp.message.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.exception.DbException;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.contact.model.ContactUser;
import com.syrarel.leiapp.manager.AccountManager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.message.utils.CommonUtils;
import com.syrarel.leiapp.message.utils.UserUtils;
import com.syrarel.leiapp.model.Account;
import com.syrarel.leiapp.user.manager.UserManager;
import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.leiapp.util.ToastUtil;
import com.syrarel.table.UserInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 个人信息界面，可以点击修改
 *
 */
public class PersonInfoActivity extends BaseActivity{

    ImageButton back;// 编辑界面的返回按钮

    TextView tv_mid;// 编辑界面的标题
    TextView confirm;
    View rview;
    ImageView icon;// 头像
    /**
     * Clickable rows for each editable field; initData gives them click listeners only in the
     * Account branch, so a viewed contact's rows do nothing when tapped.
     */
    LinearLayout linear_name,linear_num,linear_email, linear_phone, linear_sex;
    /*******************课程部分********************/
    TextView tv_list;// 编辑界面的课程列表
    ImageView ib_courses;// 编辑界面课程的按钮
    private RelativeLayout rl_opencourse, rl_outside;
    /**
     * Course list state: false means collapsed. Each tap on rl_opencourse flips it after the views
     * are updated.
     */
    boolean unfold = false;// 控制是否展开列表
    View view_line;// 课程标题的下划线
    /*******************修改对话框***********************/
    Dialog dialog;
    TextView titleMessage;
    EditText changeMessage;
    TextView cancelMessage, confirmMessage;
    /**
     * One request code shared by every editor launch; onActivityResult reacts only to results
     * carrying this code.
     */
    private int PERSON_INFO_REAUEST = 88;
    /**
     * Four image views that initData hides when a contact is shown instead of the signed-in
     * account.
     */
    private ImageView rep1;
    private ImageView rep2;
    private ImageView rep3;
    private ImageView rep4;

    /**
     * These views are both display and data source: updatePersonInfo reads its new values back
     * from their text rather than from userInfo.
     */
    private TextView userName, realName, sex, email, phone, stunum; // 用户的信息
    /**
     * Filled from the Account extra, from the UserManager callback, or from the account manager
     * after an edit; setUserInfo dereferences it, so it must be set before that call.
     */
    private UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_per_info);
        // initView must run first, because initData styles and wires the views it binds.
        initView();
        initData();
    }

    private void initView() {
        RelativeLayout top_lay = (RelativeLayout) findViewById(R.id.top_title);
        back = (ImageButton) findViewById(R.id.ib_leftview);
        tv_mid = (TextView) findViewById(R.id.tv_midtext);
        confirm = (TextView) findViewById(R.id.tv_confirm);
        rview = findViewById(R.id.ib_rightview);
        linear_name = (LinearLayout) findViewById(R.id.linear_name);
        linear_num = (LinearLayout) findViewById(R.id.linear_num);
        linear_email = (LinearLayout) findViewById(R.id.linear_email);
        linear_phone = (LinearLayout) findViewById(R.id.linear_phone);
        linear_sex = (LinearLayout) findViewById(R.id.linear_sex);
        View titleLine = findViewById(R.id.title_line);
        rl_outside = (RelativeLayout) findViewById(R.id.rl_outside);
        // Touching the outer layout hides the soft keyboard; returning false leaves the touch
        // unconsumed, so it still reaches other handlers.
        rl_outside.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CommonUtils.hideSoftKeyboard(PersonInfoActivity.this);
                return false;
            }
        });
        rep1 = (ImageView) findViewById(R.id.rep1);
        rep2 = (ImageView) findViewById(R.id.rep2);
        rep3 = (ImageView) findViewById(R.id.rep3);
        rep4 = (ImageView) findViewById(R.id.rep4);

        if(top_lay == null){
            ToastUtil.showToast(this,"标题为null");
        }
        top_lay.setBackgroundResource(R.color.blue);
        titleLine.setBackgroundResource(R.color.blue);
        back.setImageResource(R.drawable.title_back_white);

        icon = (ImageView) findViewById(R.id.iv_inimage);
        userName = (TextView) findViewById(R.id.tv_username1);
        realName = (TextView) findViewById(R.id.tv_realname1);
        stunum = (TextView) findViewById(R.id.tv_stunum1);
        sex = (TextView) findViewById(R.id.sex1);
        email = (TextView) findViewById(R.id.tv_email1);
        phone = (TextView) findViewById(R.id.tv_phonenum1);
        ib_courses = (ImageView) findViewById(R.id.ib_courses);
        view_line = findViewById(R.id.view_line);
        tv_list = (TextView) findViewById(R.id.tv_courselist);
        rl_opencourse = (RelativeLayout) findViewById(R.id.rl_opencourse);

        // onClick dispatches by view id; the field rows are added later, and only in edit mode.
        back.setOnClickListener(this);
        confirm.setOnClickListener(this);
        rl_opencourse.setOnClickListener(this);
    }

    private void initData() {
        // 设置标题
        tv_mid.setTextColor(getResources().getColor(R.color.white));
        tv_mid.setText("个人资料");
        // The same "user" extra holds different types: an Account when "who" is non-null,
        // otherwise a ContactUser, so callers must match the two extras.
        Serializable userObj = getIntent().getSerializableExtra("user");
        String who = getIntent().getStringExtra("who");
        if (userObj != null) {
            if (who != null) {
                mAccount = (Account) userObj;
                userInfo = mAccount.getUser();
                confirm.setBackgroundColor(Color.rgb(79, 193, 233));
                // Press feedback only: the text darkens on ACTION_DOWN and returns to white on
                // ACTION_UP; returning false lets the normal click still reach onClick.
                confirm.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                confirm.setTextColor(Color.rgb(45, 158, 198));
                                break;
                            case MotionEvent.ACTION_UP:
                                confirm.setTextColor(Color.rgb(255, 255, 255));
                                break;
                        }
                        return false;
                    }
                });

                confirm.setText("确定");
                confirm.setVisibility(View.VISIBLE);
                linear_sex.setOnClickListener(this);
                linear_name.setOnClickListener(this);
                linear_num.setOnClickListener(this);
                linear_phone.setOnClickListener(this);
                linear_email.setOnClickListener(this);
                rview.setVisibility(View.GONE);
                // The Account's user is already at hand, so the screen is filled at once here,
                // unlike the contact branch.
                setUserInfo();
            } else {
                rep1.setVisibility(View.GONE);
                rep2.setVisibility(View.GONE);
                rep3.setVisibility(View.GONE);
                rep4.setVisibility(View.GONE);
                // Reads the "user" extra a second time, now cast to ContactUser; its id selects
                // the record to request.
                mContact = (ContactUser) getIntent().getSerializableExtra("user");
                int userID = mContact.getUserID();
                // Only the single-user callback fills the screen. Every failure callback shows a
                // message, and the fields stay blank.
                new UserManager(this).requestUser(userID, new UserManager.Callback() {

                    @Override
                    public void onRequestUsersSuccessed(List<UserInfo> users) {
                    }

                    @Override
                    public void onRequestUsersFailed() {
                        ToastUtil.showToast(PersonInfoActivity.this, "没有获取到用户信息");
                    }

                    @Override
                    public void onRequestUserSuccessed(UserInfo user) {
                        userInfo = user;
                        // Before display, the fetched record's name and user name are overwritten
                        // with the contact's own values.
                        userInfo.setName(mContact.getName());
                        userInfo.setUserName(mContact.getUserName());
                        setUserInfo();
                    }

                    @Override
                    public void onRequestUserFailed() {
                        ToastUtil.showToast(PersonInfoActivity.this, "没有获取到用户信息");
                    }

                    @Override
                    public void onDbException(DbException e) {
                        ToastUtil.showToast(PersonInfoActivity.this, "没有获取到用户信息");
                    }
                });
            }
        } else {
            ToastUtil.showToast(this,"没有获取到用户信息");
        }
    }

    /**
     * Copies userInfo into the views. A null student id becomes an empty string, and the sex value
     * is also kept in mSex so a later submit sends it along.
     */
    private void setUserInfo() {
        userName.setText(userInfo.getUserName());
        realName.setText(userInfo.getName());
        stunum.setText(userInfo.getStudentID() == null ? "" : userInfo.getStudentID());
        email.setText(userInfo.getEmail());
        phone.setText(userInfo.getTelphone());
        int role = userInfo.getRole();
        int sex = userInfo.getSex();
        mSex = sex;
        UserUtils.setUserAvatar(role,sex,icon);
        this.sex.setText(UserUtils.getSex(sex));
    }
    private ContactUser mContact;
    /**
     * Current sex choice, seeded from the user record by setUserInfo and changed only by
     * showSexChoiceDialog (0 for "女", 1 otherwise); updatePersonInfo sends it as a decimal string.
     */
    private int mSex;

    @Override
    public void onClick(View v) {
        // The base class sees every click first; the switch below then handles this screen's own
        // ids.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.linear_name:
                // 修改姓名方法
                setInfo("姓名");
                break;
            case R.id.linear_sex:
                // 修改性别方法
                setInfo("性别");
                break;
            case R.id.linear_num:
                setInfo("学号");
                break;
            case R.id.linear_phone:
                setTelInfo();
                break;
            case R.id.linear_email:
                setInfo("邮箱");

                break;
            case R.id.rl_opencourse:
                // 展开课程方法
                if (unfold) {
                    view_line.setVisibility(View.VISIBLE);
                    tv_list.setVisibility(View.GONE);
                    ib_courses
                            .setImageResource(R.drawable.course_learn_glossary_arrow_right);
                } else {
                    view_line.setVisibility(View.GONE);
                    ib_courses
                            .setImageResource(R.drawable.course_learn_glossary_arrow_down);
                    tv_list.setVisibility(View.VISIBLE);
                }
                unfold = !unfold;
                break;
            case R.id.ib_leftview:
                // 编辑界面返回方法
                finish();
                break;
            case R.id.tv_confirm:
                updatePersonInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Picks the phone editor from the current number: a number that passes StringUtil.valid opens
     * PersonTelActivity, anything else opens PersonTelChangeActivity. Both report back under the
     * shared request code.
     */
    private void setTelInfo() {
        Intent intent = new Intent();
        if (StringUtil.valid(userInfo.getTelphone())) {
            intent.setClass(this, PersonTelActivity.class);
        }else{
            intent.setClass(this, PersonTelChangeActivity.class);
        }
        startActivityForResult(intent, PERSON_INFO_REAUEST);
    }

    /**
     * The type string is passed as the "type" extra to PersonInfoSetActivity; the values used here
     * are the Chinese labels of the fields.
     */
    public void setInfo(String type) {
        Intent intent = new Intent(this, PersonInfoSetActivity.class);
        intent.putExtra("type", type);
        startActivityForResult(intent, PERSON_INFO_REAUEST);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the new intent the one later getIntent calls return. A true "changed"
        // flag reloads the user from the account manager, not from the intent.
        setIntent(intent);
        if(getIntent().getExtras().getBoolean("changed")){
            userInfo = ManagerFactory.managerFactory().accountManager().getAccount().getUser();
            setUserInfo();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the result code and the request code must match. The fresh user then comes from the
        // account manager, with data only supplying the "changed" flag.
        if (resultCode == RESULT_OK && requestCode == PERSON_INFO_REAUEST) {
            if(data.getExtras().getBoolean("changed")){
                userInfo = ManagerFactory.managerFactory().accountManager().getAccount().getUser();
                setUserInfo();
            }
        }
    }

    /**
     * 修改对话框
     *
     */
    public void changDialog(final TextView textView, String title) {
        // The dialog starts with the target view's trimmed text and places the cursor at its end,
        // so typing appends.
        String text = textView.getText().toString().trim();
        dialog = CommonUtils.getDialog(this, R.layout.changname_dialog);
        titleMessage = (TextView) dialog.findViewById(R.id.titleMessage);
        changeMessage = (EditText) dialog.findViewById(R.id.changeMessage_edit);
        cancelMessage = (TextView) dialog.findViewById(R.id.cancelMessage_edit);
        confirmMessage = (TextView) dialog
                .findViewById(R.id.confirmMessage_edit);
        titleMessage.setText(title);
        changeMessage.setText(text);
        changeMessage.setSelection(text.length());
        dialog.show();
        CommonUtils.showSoftKeyboard(changeMessage);
        cancelMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Confirm writes the trimmed entry back into the passed TextView, which is where
        // updatePersonInfo later reads it; cancel leaves that view unchanged.
        confirmMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textView.setText(changeMessage.getText().toString().trim());
                dialog.dismiss();
                CommonUtils.hideSoftKeyboard(PersonInfoActivity.this);
            }
        });
    }

    private void updatePersonInfo() {
        // Validation runs in a fixed order (name, student id, email presence, email format, phone)
        // and stops at the first failure with a toast, sending nothing.
        Mobclick("UPDATE_USERINFO");
        String newRealname = realName.getText().toString().trim();
        String newEmail = email.getText().toString().trim();
        String newTelphone = phone.getText().toString().trim();
        String newStunum = stunum.getText().toString().trim();
        // The values are trimmed first, so contains(" ") only catches inner spaces: "Li Lei" is
        // rejected, while " Lei " is trimmed to "Lei" and passes.
        if (TextUtils.isEmpty(newRealname) || newRealname.contains(" ")) {
            ToastUtil.showToast(this, "姓名为空,或包含空格！");
        } else if (TextUtils.isEmpty(newStunum) || newStunum.contains(" ")) {
            ToastUtil.showToast(this, "学号为空,或包含空格!");
        } else {
            // Only emptiness is tested here; spaces inside the address are left to the pattern
            // below, none of whose character classes include a space.
            if (TextUtils.isEmpty(newEmail)) {
                ToastUtil.showToast(this, "邮箱为空,或包含空格！");
            } else {
                Pattern regex = Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
                Matcher matcher = regex.matcher(newEmail);
                // Both anchors are in the pattern, so find succeeds only when the whole string
                // matches.
                boolean isMatched = matcher.find();
                if (!isMatched) {
                    ToastUtil.showToast(this, "邮箱格式有误！请重新输入！");
                } else {
                    // Eleven digits: a three-digit prefix from the listed ranges, then eight more.
                    // "13812345678" passes; "15412345678" fails because 4 is not among the allowed
                    // 15x digits; "1381234567" fails with only ten digits.
                    String check = "^(13[0-9]|15[012356789]|17[0-9]|18[0-9]|14[57])[0-9]{8}$";
                    Pattern phonePattern = Pattern.compile(check);
                    Matcher phoneMatcher = phonePattern.matcher(newTelphone);
                    boolean isPhoneMatched = phoneMatcher.find();
                    // An empty phone number is accepted without the pattern, so the number can be
                    // cleared.
                    if("".equals(newTelphone)|| isPhoneMatched) {
                        // 判断是否修改过信息
                        if (newStunum.equals(mAccount.getUser().getStudentID())
                                && newRealname.equals(mAccount.getUser().getName())
                                && newEmail.equals(mAccount.getUser().getEmail())
                                && newTelphone.equals(mAccount.getUser().getTelphone())
                                && mSex == mAccount.getUser().getSex()) {
                            finish();
                        } else {
                            // Every value is sent as a string: the user id and sex are converted
                            // by concatenation, and the user name comes from the account's login
                            // name rather than from the screen.
                            HashMap<String, String> arg = new HashMap<String, String>();
                            arg.put("userID", "" + mAccount.getUserID());
                            arg.put("userName", mAccount.getLoginName());
                            arg.put("studentID", newStunum);
                            arg.put("name", newRealname);
                            arg.put("email", newEmail);
                            arg.put("sex", ""+mSex);
                            arg.put("telephone", newTelphone);
                            ManagerFactory.managerFactory().accountManager()
                                    .updateUserInfo(arg, new AccountManager.AccountUpdateCallback() {
                                        // Password callbacks belong to the shared callback
                                        // interface and are left empty, since this request only
                                        // updates profile data.
                                        @Override
                                        public void onUpdatePwdSuccessed() {}

                                        @Override
                                        public void onUpdatePwdFailed(String error) {}

                                        @Override
                                        public void onUpdateInfoSuccessed() {
                                            ToastUtil.showToast(
                                                    PersonInfoActivity.this,
                                                    "个人资料修改成功!");
                                            finish();
                                        }

                                        @Override
                                        public void onUpdateInfoFailed(String error) {
                                            ToastUtil.showToast(PersonInfoActivity.this, error);
                                        }
                                    });
                        }
                    }else{
                        ToastUtil.showToast(this, "手机格式有误！请重新输入！");
                    }
                }
            }
        }
    }

    /**
     * Choosing a sex only changes local state: mSex, the avatar and the label are updated, and the
     * value is sent on the next confirm through updatePersonInfo.
     */
    private void showSexChoiceDialog() {
        AlertDialog.Builder sexDialog = new AlertDialog.Builder(this);
        final String[] items = { "女", "男" };
       // mSex doubles as the preselected index, so it must be 0 or 1 to line up with the items
       // array, where "女" is index 0.
       sexDialog.setSingleChoiceItems(items, mSex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if("女".equals(items[which])){
                    mSex = 0;
                }else{
                    mSex = 1;
                }
                // The avatar is redrawn with a fixed role value of 9 instead of the user's role,
                // together with the new sex.
                UserUtils.setUserAvatar(9,mSex,icon);
                sex.setText(UserUtils.getSex(mSex));
                dialog.dismiss();
            }
        });
       sexDialog.setTitle("性别");
       sexDialog.show();
    }
}
