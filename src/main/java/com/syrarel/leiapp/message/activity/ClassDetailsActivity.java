/*
 * Shows one class's details: its name, code, teacher and student grids, and a button whose action
 * depends on the member's status in the class. The class record is passed in the launching intent,
 * and the matching Classes row is looked up once in onCreate. onResume fetches the class users
 * through a two-step callback chain, stores the role-keyed map and posts to mHandler, which fills
 * both adapters and resizes the grids. ExitOrCancel, the group listener and onClick act on the
 * same mClassModel, which exit callbacks update in place so the button label stays in step with
 * the stored status.
 */
package com.syrarel.leiapp.message.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMGroupManager;
import com.easemob.chat.GroupReomveListener;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.attendance.manager.AttendanceManager;
import com.syrarel.leiapp.attendance.model.Attendance;
import com.syrarel.leiapp.attendance.model.AttendanceHis;
import com.syrarel.leiapp.attendance.ui.AttendanceActivity;
import com.syrarel.leiapp.attendance.ui.AttendanceHisActivity;
import com.syrarel.leiapp.attendance.util.AttendanceUtil;
import com.syrarel.leiapp.classes.manager.ClassManager;
import com.syrarel.leiapp.classes.model.ClassModel;
import com.syrarel.leiapp.classtest.activity.ClassTestListActivity;
import com.syrarel.leiapp.contact.ContactLoader;
import com.syrarel.leiapp.group.ui.GroupListActivity;
import com.syrarel.leiapp.user.manager.UserManager;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.util.ToastUtil;
import com.syrarel.leiapp.util.ViewUtil;
import com.syrarel.leiapp.view.GenericHeaderView;
import com.syrarel.leiapp.vote.activity.VoteAllActivity;
import com.syrarel.leiapp.widget.MyDialog;
import com.syrarel.table.Classes;
import com.syrarel.table.UserInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ClassDetailsActivity extends BaseActivity {

    /**
     * Key for the ClassModel extra; onCreate reads the same literal "group" directly.
     */
    public static final String GROUP_KEY = "group";

    /**
     * Class record from the launching intent; its status selects the button text in onResume and
     * the branch taken in ExitOrCancel.
     */
    private ClassModel mClassModel;

    /**
     * Both lists are replaced from mUsersMap each time mHandler runs, and stay null until then, so
     * the adapters report zero items before the first load.
     */
    private List<UserInfo> mTeasList;
    private List<UserInfo> mStusList;

    private TextView mTeaCount;
    private TextView mStuCount;
    private TextView mClassName;
    private TextView mClassCode;
    private TextView mTeaName;

    private GridView mTeaGridView;
    private GridView mStuGridView;

    private BaseAdapter mTeaListAdapter;
    private BaseAdapter mStuListAdapter;

    private ClassManager mClassManager;
    private Button mExitClassButton;

    private GenericHeaderView mHeaderView;

    private GroupListener mGroupListener;

    /**
     * Stays null when the intent has no ClassModel or the database lookup throws; onResume and
     * ExitOrCancel then skip their work.
     */
    private Classes clazz;// 班级信息

    private UserManager mUserManager;
    /**
     * Role-keyed users from UserManager.queryClassUsers; a non-null value also stops onResume from
     * fetching again.
     */
    private HashMap<Integer, List<UserInfo>> mUsersMap;
    /**
     * Created as the activity is constructed on the main thread, so it is bound to that thread's
     * looper and the callback's sendEmptyMessage moves the UI update there; dispatchMessage is
     * overridden, so any message runs the update regardless of its what value.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            mTeasList = mUsersMap.get(UserInfo.ROLE_TEA);
            mStusList = mUsersMap.get(UserInfo.ROLE_STU);

            mTeaCount.setText(String.format("教师（%d）", mTeasList.size()));
            mStuCount.setText(String.format("学生（%d）", mStusList.size()));

            // Joins teacher names with commas and trims the trailing one, e.g. "Wang,Li," becomes
            // "Wang,Li"; with no teachers the text stays empty.
            String temp = "";
            for (UserInfo user : mTeasList) {
                temp += user.getName() + ",";
            }
            if (temp.length() > 0) {
                temp = temp.substring(0, temp.length() - 1);
            }
            mTeaName.setText(temp);
            // Adapters are notified before resizing so the grids' counts match the new lists when
            // setGridViewHeight reads them.
            mTeaListAdapter.notifyDataSetChanged();
            mStuListAdapter.notifyDataSetChanged();
            setGridViewHeight(mTeaGridView);
            setGridViewHeight(mStuGridView);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_detail_layout);
        // Nullable cast of the serializable extra; every later use of mClassModel in onResume and
        // ExitOrCancel checks for null first.
        mClassModel = (ClassModel) getIntent().getSerializableExtra("group");

        // The lookup key is the class ID turned into a string by concatenation; a DbException is
        // only printed, leaving clazz null.
        try {
            if (mClassModel != null) {
                clazz = new com.syrarel.leiapp.classes.loader.ClassLoader(
                        getBaseContext()).getClassByClassID(""
                        + mClassModel.getClassID());
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        
        mTeaCount = (TextView) findViewById(R.id.tea_textview);
        mStuCount = (TextView) findViewById(R.id.stu_textview);
        mClassName = (TextView) findViewById(R.id.class_name_textview);
        mClassCode = (TextView) findViewById(R.id.class_code_textview);
        mTeaName = (TextView) findViewById(R.id.class_teaname_textview);
        mTeaGridView = (GridView) findViewById(R.id.tea_gridview);
        mStuGridView = (GridView) findViewById(R.id.stu_gridview);
        mTeaListAdapter = new TeaListAdapter();
        mTeaGridView.setAdapter(mTeaListAdapter);
        mStuListAdapter = new StuListAdapter();
        mStuGridView.setAdapter(mStuListAdapter);
        mExitClassButton = (Button) findViewById(R.id.exit_button);
        mHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
        mHeaderView.showBackButton();
        mHeaderView.setTitle("班级信息");
        // Registered here and removed in onDestroy, so the listener is attached for the whole life
        // of the activity.
        mGroupListener = new GroupListener();
        EMGroupManager.getInstance().addGroupChangeListener(
                mGroupListener);
    }

    @Override
    protected void onDestroy() {
        EMGroupManager.getInstance().removeGroupChangeListener(mGroupListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Created lazily on the first resume; ExitOrCancel uses it without a null check and relies
        // on onResume having run before the button can be pressed.
        if (mClassManager == null) {
            mClassManager = new ClassManager(getBaseContext());
        }
        if (mClassModel != null) {
            // Status 1 labels the button "exit class", -2 and 0 both label it "cancel
            // application", and -1 labels it "apply again"; any other status leaves the layout's
            // label.
            if (mClassModel.getStatus() == 1) {
                mExitClassButton
                        .setText("退出班级");
            } else if (mClassModel.getStatus() == -2) {
                mExitClassButton.setText("撤销申请");
            } else if (mClassModel.getStatus() == -1) {
                mExitClassButton.setText("重新申请");
            } else if (mClassModel.getStatus() == 0) {
                mExitClassButton.setText("撤销申请");
            }
        }
        
        if (clazz != null) {
            mClassName.setText(clazz.getName());
            mClassCode.setText(clazz.getCode());
            // Users are requested only while no map has arrived, so a failed or pending request is
            // retried on each resume but a finished one is not repeated.
            if (mUsersMap == null) {
                mUserManager = new UserManager(getBaseContext());
                // requestUsers runs first, and only on its success does queryClassUsers build the
                // role map; failure and exception callbacks are left empty, so the grids simply
                // stay empty.
                mUserManager.requestUsers(clazz.getClassID(), new UserManager.Callback() {

                    @Override
                    public void onRequestUsersSuccessed(List<UserInfo> users) {
                        mUserManager.queryClassUsers(clazz.getClassID(),
                                new UserManager.UsersMapCallback() {

                                    @Override
                                    public void onGetUsersMapSuccessed(
                                            HashMap<Integer, List<UserInfo>> usersMap) {
                                        mUsersMap = usersMap;
                                        // Hands off to mHandler so the views are touched on the
                                        // main thread whatever thread this callback runs on.
                                        mHandler.sendEmptyMessage(0);
                                    }
                                });
                    }

                    @Override
                    public void onRequestUsersFailed() {

                    }

                    @Override
                    public void onRequestUserSuccessed(UserInfo user) {

                    }

                    @Override
                    public void onRequestUserFailed() {

                    }

                    @Override
                    public void onDbException(DbException e) {

                    }
                });
            }
            
        }

    }

    /**
     * Sets the grid height to a whole number of rows so the full grid is laid out without inner
     * scrolling, assuming five items per row.
     */
    private void setGridViewHeight(GridView view) {
        ListAdapter adapter = view.getAdapter();
        if (adapter != null) {
            int size = adapter.getCount();
            // Rounds up to whole rows with a minimum of one: 0 to 5 users give 1 row, 10 give 2,
            // and 12 give 3 because 12 % 5 leaves 2.
            int rows = size <= 5 ? 1 : ((size % 5) > 0 ? size / 5 + 1 : size / 5);
            // Each row is 106 passed through MetrisUtil.dip2Pixel, so three rows take three times
            // that.
            int h = rows * MetrisUtil.dip2Pixel(getBaseContext(), 106.0F);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = h;
            view.setLayoutParams(params);
        }
    }

    /**
     * Handler for the status button, presumably wired from the layout since it takes a View and is
     * public; only status -2 and status 1 do anything, so statuses 0 and -1 leave the press with
     * no effect.
     */
    public void ExitOrCancel(View v) {
        if (clazz == null) {
            return;
        }
        if (mClassModel == null) {
            return;
        }
        // Status -2 cancels the pending exit request; on success the local status goes back to 1,
        // matching the "exit class" label, and an "ACTION_CLASS" broadcast goes out.
        if (mClassModel.getStatus() == -2) {
            mClassManager.cancelExitClass(mClassModel.getClassID(),
                    mAccount.getUserID(), new ClassManager.ManagerCallback() {

                        @Override
                        public void onSuccess(int... status) {
                            mClassModel.setStatus(1);
                            mExitClassButton.setText("退出班级");
                            showMsg("撤销成功！", TOAST_LONG);
                            sendBroadcast(new Intent("ACTION_CLASS"));
                        }

                        @Override
                        public void onFail() {
                            showMsg("撤销失败！", TOAST_LONG);
                        }

                        @Override
                        public void onGetClassList(List<ClassModel> classes) {

                        }

                    });
        } else if (mClassModel.getStatus() == 1) {
            // 询问退出
            final MyDialog dialog = getDialog();
            // Reuses the shared dialog layout, hiding its content view and using its name and two
            // button views for the exit question and its cancel and confirm actions.
            dialog.findViewById(R.id.content).setVisibility(View.GONE);
            TextView mTextView = (TextView) dialog.findViewById(R.id.forward_name);
            mTextView.setText("退出班级后将无法查看与本班相关的活动如作业、考试等，确定退出吗？");
            TextView mCancel = (TextView) dialog.findViewById(R.id.forward_cancel);
            mCancel.setText("取消");
            mCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                }
            });
            TextView mConfirm = (TextView) dialog.findViewById(R.id.forward_confirm);
            mConfirm.setText("确定");
            mConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mClassManager.exitClass(mClassModel.getClassID(),
                            mAccount.getUserID(), new ClassManager.ManagerCallback() {
                                @Override
                                public void onSuccess(int... status) {
                                    // The isFinishing check avoids dismissing a dialog whose
                                    // activity is already being torn down.
                                    if (!isFinishing()) {
                                        dialog.cancel();
                                    }
                                    // "ACTION_CLASS" is broadcast whatever the outcome, before the
                                    // status array is examined.
                                    sendBroadcast(new Intent("ACTION_CLASS"));
                                    // An empty or null status array means the exit took effect at
                                    // once: tags are reported changed, contacts are reloaded,
                                    // result code 7 is returned to the caller and the screen
                                    // closes.
                                    if (status == null || status.length <= 0) {
                                        sendBroadcast(new Intent(
                                                "tags_changed_action"));
                                        ContactLoader.getLoader(
                                                getBaseContext()).requestContacts(
                                                mAccount.getUserID());
                                        showMsg("退班成功！", TOAST_SHORT);
                                        setResult(7);
                                        finish();
                                    } else {
                                        // Otherwise the first value becomes the new local status;
                                        // only -2 gets a message and a new label, telling the user
                                        // the request awaits teacher approval, and other values
                                        // change only the stored status.
                                        int st = status[0];
                                        mClassModel.setStatus(st);
                                        if (st == -2) {
                                            showMsg("申请已提交，请等待老师审批", TOAST_SHORT);
                                            mExitClassButton.setText("撤销申请");
                                        }
                                    }
                                }

                                @Override
                                public void onFail() {
                                    // On failure the dialog is closed and the stored status and
                                    // label stay unchanged.
                                    if (!isFinishing()) {
                                        dialog.cancel();
                                    }
                                    showMsg("退班失败！", TOAST_SHORT);
                                }

                                @Override
                                public void onGetClassList(
                                        List<ClassModel> classes) {

                                }

                            });
                }
            });
            // The dialog is only shown here; both its buttons dismiss it, either directly or from
            // the exitClass callbacks.
            dialog.show();// 显示对话框
        }
    }

    /**
     * Feeds the teacher grid from mTeasList; getItem and getItemId both return the position, not
     * the user.
     */
    class TeaListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mTeasList == null ? 0 : mTeasList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserView view;
            // A recycled view is cast straight to UserView, which holds because this adapter only
            // ever creates UserView rows.
            if (convertView == null) {
                view = new UserView(getBaseContext());
            } else {
                view = (UserView) convertView;
            }
            view.setUser(mTeasList.get(position));
            return view;
        }
    }

    /**
     * Same as the teacher adapter but reads mStusList, so each grid is refreshed independently by
     * notifyDataSetChanged.
     */
    class StuListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mStusList == null ? 0 : mStusList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserView view;
            if (convertView == null) {
                view = new UserView(getBaseContext());
            } else {
                view = (UserView) convertView;
            }
            view.setUser(mStusList.get(position));
            return view;
        }
    }

    /**
     * Grid cell holding one user's name and avatar, inflated from the item layout once and then
     * rebound through setUser.
     */
    class UserView extends RelativeLayout {

        private TextView mName;
        private ImageView mHeaderImageView;

        public UserView(Context context) {
            super(context);
            ViewUtil.inflate(getBaseContext(), this,
                    R.layout.class_detail_user_item_view_layout);
            createView();
        }

        private void createView() {
            mHeaderImageView = (ImageView) findViewById(R.id.imageView1);
            mName = (TextView) findViewById(R.id.textView1);
        }

        /**
         * Students get the student images and every other role the teacher images; within each
         * pair sex 1 selects the male image and any other value the other image.
         */
        public void setUser(UserInfo user) {
            mName.setText(user.getName());
            if (user.getRole() == UserInfo.ROLE_STU) {
                if (user.getSex() == 1) {
                    mHeaderImageView.setImageResource(R.drawable.int_stu_male);
                } else {
                    mHeaderImageView
                            .setImageResource(R.drawable.int_stu_famale);
                }
            } else {
                if (user.getSex() == 1) {
                    mHeaderImageView.setImageResource(R.drawable.int_tea_male);
                } else {
                    mHeaderImageView
                            .setImageResource(R.drawable.int_tea_famale);
                }
            }
        }
    }

    /**
     * Closes this screen when the current user leaves or loses the chat group tied to this class.
     */
    class GroupListener extends GroupReomveListener {

        @Override
        public void onUserRemoved(final String groupId, String groupName) {
            // The change callback is moved onto the UI thread before calling finish; only an event
            // for this class's group ID closes the screen, while events for other groups are
            // ignored.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mClassModel.getGroupID().equals(groupId)) {
                        finish();
                    }
                }
            });
        }

        @Override
        public void onGroupDestroy(final String groupId, String groupName) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mClassModel.getGroupID().equals(groupId)) {
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Click handler for the class function entries; each branch passes the class ID or the whole
     * ClassModel to the screen it opens.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.group:
            Intent groupIntent = new Intent(this, GroupListActivity.class);
            groupIntent.putExtra("classID", mClassModel.getClassID());
            startActivity(groupIntent);
            break;
        case R.id.sign_in:
            // 点名
            if (LEIApplication.getInstance().checkNetworkInfo() == -1) {
                ToastUtil.showToast(ClassDetailsActivity.this, "亲，断网了。请检查网络链接~");
                Intent intent = new Intent(ClassDetailsActivity.this,
                        AttendanceHisActivity.class);
                intent.putExtra("class", mClassModel);
                startActivity(intent);
            } else {
                // The progress dialog stays up until one of the single-attendance callbacks hides
                // it; the submit and list callbacks are left empty for this request.
                showProgressDialog();
                AttendanceManager am = new AttendanceManager(
                        ClassDetailsActivity.this);
                am.getAttendaceByClassID(mClassModel.getClassID(),
                        mAccount.getUserID(), new AttendanceManager.AttendanceCallback() {

                            @Override
                            public void onSubmitSuccess(int resultCode) {
                            }

                            @Override
                            public void onSubmitFail(String msg) {
                            }

                            @Override
                            public void onGetOneSuccess(Attendance attendance) {
                                // Skips the dialog and navigation if the activity is finishing by
                                // the time the response arrives.
                                if (!isFinishing()) {
                                    hideProgressDialog();
                                    // A valid attendance opens the roll-call screen with entry
                                    // mode 4; an invalid one is first removed through
                                    // AttendanceUtil, then shown in the history screen, which gets
                                    // the attendance rather than the class.
                                    if (AttendanceUtil
                                            .validAttendance(attendance)) {
                                        // 进入点名界面
                                        Intent intent = new Intent(
                                                ClassDetailsActivity.this,
                                                AttendanceActivity.class);
                                        intent.putExtra(
                                                AttendanceActivity.ATTENDANCE,
                                                attendance);
                                        intent.putExtra("enterWay", 4);
                                        startActivity(intent);
                                    } else {
                                        // 直接跳转到点名历史
                                        AttendanceUtil.remove(attendance);
                                        Intent intent = new Intent(
                                                ClassDetailsActivity.this,
                                                AttendanceHisActivity.class);
                                        intent.putExtra(
                                                AttendanceActivity.ATTENDANCE,
                                                attendance);
                                        startActivity(intent);
                                    }
                                }
                            }

                            @Override
                            public void onGetOneFail(String msg) {
                                // On failure the history screen opens with the class, just as in
                                // the offline case.
                                if (!isFinishing()) {
                                    hideProgressDialog();
                                    Intent intent = new Intent(
                                            ClassDetailsActivity.this,
                                            AttendanceHisActivity.class);
                                    intent.putExtra("class", mClassModel);
                                    startActivity(intent);
                                }
                            }

                            @Override
                            public void onGetListSuccess(List<AttendanceHis> attendances) {
                            }

                            @Override
                            public void onGetListFail(String msg) {
                            }

                            @Override
                            public void onGetAttendancingClasses(
                                    HashSet<Integer> classes) {
                            }

                        });
            }
            break;
        case R.id.vote:
            // 投票
            Intent intent = new Intent(ClassDetailsActivity.this,
                    VoteAllActivity.class);
            // Vote and test screens both receive only the class ID, under the extra key "classId".
            intent.putExtra("classId", mClassModel.getClassID());
            startActivity(intent);
            break;
        case R.id.test:
            // 测试
            Intent testIntent = new Intent(ClassDetailsActivity.this,
                    ClassTestListActivity.class);
            testIntent.putExtra("classId", mClassModel.getClassID());
            startActivity(testIntent);
            break;

        default:
            break;
        }

    }
}
