/*
 * Runs the signed-in home screen: a left slide-out menu drawer around a two-tab course list, with
 * unread badges, a sync button and shortcuts to other screens. onCreate starts tag, contact and
 * class refreshes, logs in to the EaseMob chat service, builds the views and registers a broadcast
 * receiver, a group listener and a connection listener; onDestroy removes all three and the chat
 * event listener that onResume registers. Broadcasts from other parts of the app drive
 * mMainReceiver, which reloads courses, toggles badges, starts SyncService, opens attendance or
 * logs out. The activity is its own EMCallBack: loginHX calls onSuccess directly, and that method
 * performs the chat login. JPush alias and tag registration is retried through mHandler after a
 * delay.
 */
package com.syrarel.leiapp.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.GroupChangeListener;
import com.easemob.exceptions.EaseMobException;
import com.lidroid.xutils.BitmapUtils;
import com.syrarel.cordova.WebActivity;
import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.application.AppsActivity;
import com.syrarel.leiapp.attendance.ui.NewAttendanceActivity;
import com.syrarel.leiapp.classes.ClassesActivity;
import com.syrarel.leiapp.classes.manager.ClassManager;
import com.syrarel.leiapp.classes.model.ClassModel;
import com.syrarel.leiapp.contact.ContactLoader;
import com.syrarel.leiapp.course.activity.LessonActivitiesActivity;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.courses.CoursesListView;
import com.syrarel.leiapp.manager.AccountManager;
import com.syrarel.leiapp.manager.CourseManager;
import com.syrarel.leiapp.manager.FeedsManager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.message.activity.MessageActivity;
import com.syrarel.leiapp.message.activity.PersonInfoActivity;
import com.syrarel.leiapp.message.manager.MessageManager;
import com.syrarel.leiapp.message.utils.CommonUtils;
import com.syrarel.leiapp.pulllistview.RTPullListView;
import com.syrarel.leiapp.receiver.SyncRecordReceiver;
import com.syrarel.leiapp.service.SyncService;
import com.syrarel.leiapp.util.ApplicationSettings;
import com.syrarel.leiapp.util.JsonUtil;
import com.syrarel.leiapp.util.LogUtil;
import com.syrarel.leiapp.util.NetWorkUtil;
import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.leiapp.util.UpdateManager;
import com.syrarel.leiapp.util.WebURLConstans;
import com.syrarel.leiapp.view.GenericHeaderView;
import com.syrarel.zxing.activity.MipcaActivityCapture;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

import org.json.JSONObject;

/**
 * mAccount, showMsg, the TOAST_ constants, the shared-preference helpers, isNetworkAvailable,
 * Mobclick and the animation helpers are not declared here, so they come from BaseActivity, as do
 * the onClick and onEvent overrides that this class extends.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends BaseActivity implements EMCallBack {
    /**
     * Broadcast action strings; each of the seven constants here is added to mainFilter in
     * onCreate and handled by a branch of mMainReceiver.
     */
    public static final String COURSE_CHANGED_ACTION = "course_changed_action";
    public static final String ACTION_STUDYRECORD_UPDATE = "studyrecord_update";
    public static final String CLASS_CHANGED_ACTION = "class_changed_action";
    public static final String CLASS_CHANGED_FINISH_ACTION = "class_changed_finish_action";
    public static final String TAGS_CHANGED_ACTION = "tags_changed_action";
    public static final String SYNC_STUDYRECORD_ACTION = "sync_studyrecord_action";
    public static final String ACTION_LOGOUT = "logout";
    /**
     * Index of the selected tab, passed to CoursesListView.show and CourseManager.getStoreCourses;
     * onClick sets 0 for tab1 and 2 for tab3, and onResume reapplies it.
     */
    private int mTab = 0;
    private RelativeLayout mTab1, mTab3;
    /**
     * The tab view selected last, kept so onClick can clear its selected state before selecting
     * the newly clicked tab.
     */
    private View mPreView;
    private ImageView mSyncAnimateImageView;
    private TextView mSyncTextView;
    private ProgressBar mLoadBar;
    private RelativeLayout mRemindLayout;
    private ImageView mRemindImageView;
    private TextView mRemindTextView;

    private CoursesListView mCourseListView;
    private MenuDrawer mMenuDrawer;
    private GenericHeaderView mHeaderView;

    private BroadcastReceiver mMainReceiver;
    private SyncRecordReceiver mSyncResultReceiver;

    /**
     * Set to null in onDestroy; updateClassList checks for null, so a late refresh after
     * destruction does nothing.
     */
    private ClassManager mClassManager;
    // new msg
    private ImageView mClassNewMsg;
    /**
     * Homework badge in the menu: made visible by the HOMEWORKLIST_ACTION broadcast and hidden
     * again when openWork runs.
     */
    private ImageView mWorkNewMsg;
    /**
     * Unread chat badge: hidden at the start of checkUnreadMsg, then set from the unread total in
     * handler or forced visible by onEvent when a new message arrives.
     */
    private ImageView mMessageNewMsg;

    private TextView mUserNameTextView;
    private TextView mOrgNameTextView;
    private ImageView mHeaderImageView;

    /**
     * The what code of the delayed retry message that mAliasCallback posts to mHandler.
     */
    private static final int MSG_SET_ALIAS = 1001;

    public static final String ACTION_ATTENDANCE = "attendance";
    public static final String ACTION_ATTENDANCE_FINISH = "attendance_finish";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base directory is keyed by the account's login name, so it is set up before any of
        // the refreshes below start.
        LEIApplication.getInstance().makeTskBaseDir(mAccount.getLoginName());
        mClassManager = new ClassManager(this);
        // None of these four refreshes touch the views looked up later in onCreate, so they can
        // start before the drawer layout exists.
        updateTags();
        updateContact();
        updateClassList();
        loginHX();//登录环信
        msgManager = new MessageManager(getApplicationContext());
        // The drawer sits behind the content on the left; after both layouts are set, findViewById
        // on the activity searches the content layout and the menu layout alike.
        mMenuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.LEFT, 0);
        mMenuDrawer.setContentView(R.layout.activity_main);
        mMenuDrawer.setMenuView(R.layout.main_menu);
        mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_FULLSCREEN);
        mMenuDrawer.setDrawerIndicatorEnabled(true);
        // The menu takes two thirds of the screen width; for example, a 1080 px wide display gives
        // 1080 / 3 = 360 and a menu size of 720 px.
        int menuWidth = getWindowManager().getDefaultDisplay().getWidth() / 3;
        mMenuDrawer.setMenuSize(menuWidth * 2);
        mMenuDrawer.setDropShadowColor(Color.TRANSPARENT);

        // Only a SeekBar is reported as draggable, so a horizontal drag that starts on a seek bar
        // moves the bar instead of pulling out the drawer.
        mMenuDrawer.setOnInterceptMoveEventListener(new MenuDrawer.OnInterceptMoveEventListener() {

            @Override
            public boolean isViewDraggable(View v, int dx, int x, int y) {
                return v instanceof SeekBar;
            }
        });

        mMenuDrawer.setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {

            @Override
            public void onDrawerStateChange(int oldState, int newState) {
            }

            @TargetApi(11)
            @Override
            public void onDrawerSlide(float openRatio, int offsetPixels) {
                // View.setAlpha only exists from API 11, hence the guard. The shade darkens in
                // proportion to how far the drawer is open, up to 0.5: an open ratio of 0.4 gives
                // alpha 0.2. mShadeView is assigned below, before any slide can happen.
                if (Build.VERSION.SDK_INT >= 11)
                    mShadeView.setAlpha(0.5f * openRatio);
            }
        });

        mShadeView = findViewById(R.id.shade_view);
        mHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
        mHeaderView.setTitle(R.string.main_menu_course);
        // Opening the menu also dismisses the first-run overlay and clears the header dot, storing
        // false under "header_dctx" so onCreate will not show the dot again next time.
        mHeaderView.setMenuBackButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideFirstRemind();
                mHeaderView.hideNewMsgPoint();
                mMenuDrawer.openMenu();
                putBooleanSharedPre("header_dctx", false);
            }
        });

        // The right header button opens a web page for the active card, with the account token
        // added to the query string.
        mHeaderView.setRightButton(R.drawable.selector_course_active, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideFirstRemind();
                Intent i = new Intent(getBaseContext(), WebViewMobileActivity.class);
                i.putExtra("url", WebURLConstans.BACKEND_SERVICE_HOST + "/views/jsp/activeCard.jsp?isMobile=true&token=" + mAccount.getToken());
                startActivity(i);
            }
        });

        mUserNameTextView = (TextView) findViewById(R.id.username_textview);
        mOrgNameTextView = (TextView) findViewById(R.id.orgname_textview);

        mUserNameTextView.setText(mAccount.getUser().getName());
        mOrgNameTextView.setText(mAccount.getOrg().getName());

        mSyncTextView = (TextView) findViewById(R.id.sync_textview);
        mSyncAnimateImageView = (ImageView) findViewById(R.id.sync_animate_imageview);

        mHeaderImageView = (ImageView) findViewById(R.id.header_imageview);
        // The remote head image is only loaded when the user has a valid head value; otherwise
        // onResume sets a default picture chosen by sex.
        if (StringUtil.valid(mAccount.getUser().getHead())) {
            BitmapUtils bitmapUtils = new BitmapUtils(this);
            bitmapUtils.display(mHeaderImageView, mAccount.getUser().getHead());
        }

        mHeaderImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), PersonInfoActivity.class);
                intent.putExtra("who", "me");
                intent.putExtra("user", mAccount);
                startActivity(intent);
            }
        });

        mRemindLayout = (RelativeLayout) findViewById(R.id.remind_no_courseactive_layout);
        mRemindTextView = (TextView) mRemindLayout.findViewById(R.id.textView1);
        mRemindImageView = (ImageView) mRemindLayout.findViewById(R.id.remind_imageview);
        mCourseListView = (CoursesListView) findViewById(R.id.courses_listview);
        // Pull-to-refresh empties the stored store-course timestamp before it requests the courses
        // again.
        mCourseListView.setonRefreshListener(new RTPullListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                SharedPreferences userPrefs = getSharedPreferences(ApplicationSettings.SHARED_USER_PREFERNECE_NAME, Context.MODE_PRIVATE);
                String bankUserPreferenceKeyMyStoreTimestamp = "BankAppSharedPreferenceKeyMyStoreTimestamp";
                userPrefs.edit().putString(bankUserPreferenceKeyMyStoreTimestamp, "").commit();
                ManagerFactory.managerFactory().courseManager().requestMyStoreCourses(new CourseManager.CourseManagerCallback() {

                    @Override
                    public void onCoursesRequestSucceed(ArrayList<StoreCourse> courses) {
                        ManagerFactory.managerFactory().courseManager().resetCourses();
                        mCourseListView.notifyChanged();
                        mCourseListView.onRefreshComplete();
                    }

                    @Override
                    public void onCoursesRequestFail(String errrorMessage) {
                        mCourseListView.onRefreshComplete();
                    }
                });
            }
        });

        mLoadBar = (ProgressBar) findViewById(R.id.progressBar1);
        mTab1 = (RelativeLayout) findViewById(R.id.tab1);
        mTab3 = (RelativeLayout) findViewById(R.id.tab3);

        // tab1 starts out selected and is remembered in mPreView, so the first tab click has a
        // view to deselect.
        mTab1.setSelected(true);
        mPreView = mTab1;

        // The activity itself is the click listener; the onClick override below decides by view id
        // which tab was chosen.
        mTab1.setOnClickListener(this);
        mTab3.setOnClickListener(this);

        mCourseListView.showAll();

        mClassNewMsg = (ImageView) findViewById(R.id.tv_class_new_msg_imageview);
        mWorkNewMsg = (ImageView) findViewById(R.id.tv_work_new_msg_imageview);
        mMessageNewMsg = (ImageView) findViewById(R.id.tv_message_new_msg_imageview);

        // Kept in a field so onDestroy can remove the same listener instance.
        mGroupChangeListener = new MyGroupChangeListener();
        EMGroupManager.getInstance().addGroupChangeListener(mGroupChangeListener);

        EMChat.getInstance().setAppInited();

        // Handles every action added to mainFilter below. Because the filter only matches intents
        // that carry an action, getAction() is not null here.
        mMainReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(TAGS_CHANGED_ACTION)) {
                    updateTags();
                } else if (intent.getAction().equals(CLASS_CHANGED_ACTION)) {
                    if (mClassNewMsg != null) {
                        mClassNewMsg.setVisibility(View.VISIBLE);
                        headerViewNewMsg();
                    }
                    updateTags();
                    updateClassList();
                    updateContact();
                } else if (intent.getAction().equals(CLASS_CHANGED_FINISH_ACTION)) {
                    if (mClassNewMsg != null) {
                        mClassNewMsg.setVisibility(View.INVISIBLE);
                        headerViewNewMsg();
                    }
                } else if (COURSE_CHANGED_ACTION.equals(intent.getAction())) {
                    // Same handling as pull-to-refresh: reset and redraw on success, stop the
                    // refresh indicator in both cases.
                    ManagerFactory.managerFactory().courseManager().requestMyStoreCourses(new CourseManager.CourseManagerCallback() {

                        @Override
                        public void onCoursesRequestSucceed(ArrayList<StoreCourse> courses) {
                            ManagerFactory.managerFactory().courseManager().resetCourses();
                            mCourseListView.notifyChanged();
                            mCourseListView.onRefreshComplete();
                        }

                        @Override
                        public void onCoursesRequestFail(String errrorMessage) {
                            mCourseListView.onRefreshComplete();
                        }
                    });
                } else if ("com.syrarel.leiapp.action.sync_course".equals(intent.getAction())) {
                    // SyncService reports the end of a sync here: the menu's sync date is reloaded
                    // and the rotation started by sync(View) is cleared. The success or failure
                    // toast is skipped while either lesson screen has focus, and a missing
                    // "success" extra counts as failure.
                    updateSyncDate();
                    clearnAnimation(mSyncAnimateImageView);

                    if (!LEIApplication.getInstance().hasFocusActivity(LessonActivitiesActivity.class) && !LEIApplication.getInstance().hasFocusActivity(CourseLearnActivity.class)) {
                        boolean syncResult = intent.getBooleanExtra("success", false);
                        if (syncResult)
                            showMsg("同步成功！", TOAST_LONG);
                        else
                            showMsg("同步失败！", TOAST_LONG);
                    }

                } else if (SYNC_STUDYRECORD_ACTION.equals(intent.getAction())) {
                    // Starts a sync without the GET_RECORD_FROM_SERVER extra that sync(View) adds.
                    Intent syncService = new Intent(getBaseContext(), SyncService.class);
                    syncService.setAction("sync");
                    startService(syncService);
                } else if ("com.syrarel.leiapp.action.mystorecourseupdate".equals(intent.getAction())) {
                    mCourseListView.notifyChanged();
                } else if ("HOMEWORKLIST_ACTION".equals(intent.getAction())) {
                    if (mWorkNewMsg != null) {
                        mWorkNewMsg.setVisibility(View.VISIBLE);
                        headerViewNewMsg();
                    }
                } else if (ACTION_ATTENDANCE.equals(intent.getAction())) {
                    // The id arrives as a string and is parsed with Integer.valueOf, which throws
                    // NumberFormatException for a missing or non-numeric value. When the
                    // attendance screen already has focus, the id is forwarded to it as a
                    // "newattendance" broadcast instead of opening a second copy.
                    String id = intent.getStringExtra("attendanceID");
                    if (LEIApplication.getInstance().hasFocusActivity(NewAttendanceActivity.class)) {
                        sendBroadcast(new Intent("newattendance").putExtra("attendanceID", Integer.valueOf(id)));
                    } else {
                        Intent i = new Intent(getBaseContext(), NewAttendanceActivity.class);
                        i.putExtra("attendanceID", Integer.valueOf(id));
                        startActivity(i);
                    }
                } else if (ACTION_STUDYRECORD_UPDATE.equals(intent.getAction())) {
                } else if (ACTION_LOGOUT.equals(intent.getAction())) {
                    // Sent by mConnectionListener below; shows a signed-in-elsewhere toast and
                    // then runs the normal logout.
                    showMsg("帐号在其他地方登录", TOAST_LONG);
                    logout();
                } else if ("com.syrarel.intent.network.connected".equals(intent.getAction())) {
                    // The chat login is retried only when the network check confirms a connection
                    // and the SDK reports no current login.
                    if (NetWorkUtil.isNetWorkConnected(getBaseContext())) {
                        if (!EMChat.getInstance().isLoggedIn()) {
                            loginHX();
                        }
                    }
                }
            }
        };

        IntentFilter mainFilter = new IntentFilter(TAGS_CHANGED_ACTION);
        mainFilter.addAction(CLASS_CHANGED_ACTION);
        mainFilter.addAction(CLASS_CHANGED_FINISH_ACTION);
        mainFilter.addAction(SYNC_STUDYRECORD_ACTION);
        mainFilter.addAction(ACTION_ATTENDANCE);
        mainFilter.addAction("com.syrarel.leiapp.action.sync_course");
        mainFilter.addAction("com.syrarel.leiapp.action.mystorecourseupdate");
        mainFilter.addAction("HOMEWORKLIST_ACTION");
        mainFilter.addAction(COURSE_CHANGED_ACTION);
        mainFilter.addAction(ACTION_STUDYRECORD_UPDATE);
        mainFilter.addAction(ACTION_LOGOUT);
        mainFilter.addAction("com.syrarel.intent.network.connected");
        // From API 33 a receiver registered at runtime takes an export flag; RECEIVER_NOT_EXPORTED
        // keeps other apps from delivering these actions.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mMainReceiver, mainFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mMainReceiver, mainFilter);
        }

        // Shows the first-run overlay unless it has been dismissed before.
        mFirstRemindImageView = (ImageView) findViewById(R.id.first_remind_imageview);
        showFirstRemind();
        checkUpdate();

        // At startup SyncService is started with the "get" action, unlike the "sync" action used
        // elsewhere in this class.
        Intent i = new Intent(this, SyncService.class);
        i.setAction("get");
        startService(i);

        // Persisted flags bring back the header dot and the apps "new" label until the menu button
        // and openQuestionLib clear them.
        if (getBooleanSharedPre("header_dctx")) {
            mHeaderView.showNewMsgPoint();
        }

        if (getBooleanSharedPre("menu_dctx")) {
            mMenuDrawer.findViewById(R.id.apps_new_textview).setVisibility(View.VISIBLE);
        }

        // Sending ACTION_LOGOUT instead of logging out here moves the work into mMainReceiver,
        // whose onReceive runs on the main thread where the toast and activity start happen.
        mConnectionListener = new EMConnectionListener() {

            @Override
            public void onDisconnected(int error) {
                // account logged in on another device
                if (error == -1014) {
                    Intent intent = new Intent(MainActivity.ACTION_LOGOUT);
                    sendBroadcast(intent);
                }
            }

            @Override
            public void onConnected() {

            }
        };
        EMChatManager.getInstance().addConnectionListener(mConnectionListener);
    }

    private MyGroupChangeListener mGroupChangeListener;
    private EMConnectionListener mConnectionListener;

    private View mShadeView;

    /**
     * Preference key in a file named after this class's simple name; it defaults to true, so the
     * overlay shows until hideFirstRemind first stores false.
     */
    private final String REMIND_IMAGE = "mainactivity_remind_4.0";
    private ImageView mFirstRemindImageView;

    /**
     * While the overlay is visible the drawer ignores touches, so the user has to dismiss the
     * overlay before swiping the menu open.
     */
    private void showFirstRemind() {
        if (LEIApplication.getInstance().getSharePref(this.getClass().getSimpleName()).getBoolean(REMIND_IMAGE, true)) {
            mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
            mFirstRemindImageView.setVisibility(View.VISIBLE);
            mFirstRemindImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideFirstRemind();
                }
            });

        }
    }

    public void headerViewNewMsg() {

    }

    /**
     * Runs from the overlay click and both header buttons; the visibility check makes repeat calls
     * cheap. It stores the dismissal and gives the drawer back full-screen touch.
     */
    private void hideFirstRemind() {
        if (mFirstRemindImageView.getVisibility() != View.GONE) {
            SharedPreferences pref = LEIApplication.getInstance().getSharePref(this.getClass().getSimpleName());
            pref.edit().putBoolean(REMIND_IMAGE, false).commit();
            mFirstRemindImageView.setVisibility(View.GONE);
            mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_FULLSCREEN);
        }
    }

    /**
     * Swaps the selected state from the previous tab to the clicked view, then maps the view to a
     * tab index: tab1 → 0 with all courses, tab3 → 2 with the limited list.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        mPreView.setSelected(false);
        v.setSelected(true);
        mPreView = v;

        switch (v.getId()) {
            case R.id.tab1:
                mTab = 0;
                mCourseListView.showAll();
                break;
            case R.id.tab3:
                mTab = 2;
                mCourseListView.showLimit();
                // Any old no-course hint is hidden right away; onLoaded can show it again once the
                // limited list has loaded.
                mRemindLayout.setVisibility(View.GONE);

                break;

            default:
                break;
        }
    }

    /**
     * Hides the progress bar and, when the current tab has no store courses, shows a hint whose
     * text and image depend on mTab. For example, with tab3 selected (mTab 2) and zero courses,
     * the limit-course text is shown. The list fades in on every call.
     */
    public void onLoaded() {
        if (mLoadBar != null) {
            mLoadBar.setVisibility(View.GONE);
        }
        if (ManagerFactory.managerFactory().courseManager().getStoreCourses(mTab).size() == 0) {
            mRemindLayout.setVisibility(View.VISIBLE);
            if (mTab == 2) {
                mRemindTextView.setText(R.string.remind_no_limit_course);
                mRemindImageView.setImageResource(R.drawable.remind_img_qiexi);
            } else if (mTab == 1) {
                mRemindTextView.setText(R.string.remind_no_learn_course);
                mRemindImageView.setImageResource(R.drawable.remind_img_cc);
            } else {
                mRemindTextView.setText(R.string.remind_no_courseactive);
                mRemindImageView.setImageResource(R.drawable.remind_img_cc);
            }
        } else {
            mRemindLayout.setVisibility(View.GONE);
        }

        Animation fadeInAnimation = AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.fade_in);
        mCourseListView.startAnimation(fadeInAnimation);
    }

    private void updateSyncDate() {
        // The last sync date is read from the preference file named after the login name; when
        // nothing has been stored yet, the empty-sync text is shown instead.
        String syncDateString = LEIApplication.getInstance().getSharePref(mAccount.getLoginName()).getString("BankAppSharedPreferenceKeySettingSyncDate", null);
        if (syncDateString != null) {
            mSyncTextView.setText(String.format(getResources().getString(R.string.main_menu_statistics_sync_date), syncDateString));
        } else {
            mSyncTextView.setText(R.string.main_menu_setting_sync_empty);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Reapplies the current tab and refreshes the menu's name, organization, default picture and
     * sync date each time the screen returns. The chat event listener is registered again on every
     * resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        headerViewNewMsg();
        if (mCourseListView != null) {
            mCourseListView.show(mTab);
        }

        if (!StringUtil.valid(mAccount.getUser().getHead())) {
            // Without a head image, sex values 1 and -1 get the male picture and every other value
            // gets the other picture.
            if (mAccount.getUser().getSex() == 1 || mAccount.getUser().getSex() == -1) {
                mHeaderImageView.setImageResource(R.drawable.int_stu_male);
            } else {
                mHeaderImageView.setImageResource(R.drawable.int_stu_famale);
            }
        }

        mUserNameTextView.setText(mAccount.getUser().getName());
        mOrgNameTextView.setText(mAccount.getOrg().getName());

        updateSyncDate();
        checkUnreadMsg();
        EMChatManager.getInstance().registerEventListener(this, new EMNotifierEvent.Event[]{
                EMNotifierEvent.Event.EventNewMessage, EMNotifierEvent.Event.EventNewCMDMessage});
    }

    private MessageManager msgManager;
    /**
     * Filled by the conversation callback in checkUnreadMsg and read by handler when it counts
     * unread messages.
     */
    private List<EMConversation> conversationList = new ArrayList<EMConversation>();

    /**
     * The badge is hidden first and only shown again if the count is positive. The callback fills
     * conversationList and then messages handler, so the counting and badge update run on
     * handler's thread.
     */
    private void checkUnreadMsg() {
        mMessageNewMsg.setVisibility(View.GONE);
        handler.post(new Runnable() {
            @Override
            public void run() {
                msgManager.getMsgNotifyConversation(new MessageManager.ConversationCallback() {
                    @Override
                    public void onSuccessed(List<EMConversation> cs) {
                        conversationList.clear();
                        conversationList.addAll(cs);
                        handler.sendEmptyMessage(0);
                    }
                });
            }
        });
    }

    /**
     * Built with no looper argument while the activity is constructed, so it runs on that thread's
     * looper. It sums unread counts over all conversations; for example, 2 and 0 unread give 2, so
     * the badge is shown.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            int count = 0;
            for (EMConversation conversation : conversationList) {
                count += conversation.getUnreadMsgCount();
            }
            if (count > 0) {
                mMessageNewMsg.setVisibility(View.VISIBLE);
            } else {
                mMessageNewMsg.setVisibility(View.GONE);
            }
            headerViewNewMsg();
        }
    };

    /**
     * Undoes the registrations made in onCreate and onResume: both receivers, the group and
     * connection listeners, and the chat event listener.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSyncResultReceiver != null) {
            unregisterReceiver(mSyncResultReceiver);
        }

        if (mMainReceiver != null) {
            unregisterReceiver(mMainReceiver);
        }
        if (mGroupChangeListener != null) {
            EMGroupManager.getInstance().removeGroupChangeListener(mGroupChangeListener);
        }
        if (mConnectionListener != null) {
            EMChatManager.getInstance().removeConnectionListener(mConnectionListener);
        }
        EMChatManager.getInstance().unregisterEventListener(this);
        mClassManager = null;
    }

    // open activity
    public void openAttendance(View v) {
        startActivity(new Intent(this, NewAttendanceActivity.class));
    }

    /**
     * The course list is this screen, so choosing courses only closes the menu.
     */
    public void openCourse(View v) {
        mMenuDrawer.closeMenu(true);
    }

    /**
     * The class badge is cleared when the user opens the class list.
     */
    public void openClass(View v) {
        mClassNewMsg.setVisibility(View.INVISIBLE);
        startActivity(new Intent(this, ClassesActivity.class));
    }

    public void openWork(View v) {
        mWorkNewMsg.setVisibility(View.INVISIBLE);
        String url = WebURLConstans.BACKEND_SERVICE_HOST + "/static/view/pagestu/homework.html";
        startActivity(new Intent(this, WebActivity.class).putExtra("weburl", url));
    }

    public void openExam(View v) {
        String url = WebURLConstans.BACKEND_SERVICE_HOST + "/static/view/pagestu/exam.html";
        startActivity(new Intent(this, WebActivity.class).putExtra("weburl", url));
    }

    public void openResource(View v) {
    }

    /**
     * Besides opening the apps screen, this clears the "menu_dctx" flag so onCreate stops showing
     * the new label.
     */
    public void openQuestionLib(View v) {
        startActivity(new Intent(this, AppsActivity.class));
        mMenuDrawer.findViewById(R.id.apps_new_textview).setVisibility(View.GONE);
        putBooleanSharedPre("menu_dctx", false);
    }

    public void openMessage(View v) {
        mMessageNewMsg.setVisibility(View.INVISIBLE);
        startActivity(new Intent(this, MessageActivity.class));
    }

    public void openMipca(View v) {
        startActivity(new Intent(this, MipcaActivityCapture.class));
    }

    public void onSettingClick(View v) {
        startActivity(new Intent(this, SettingView1.class));
    }

    /**
     * Builds the confirm dialog from CommonUtils; only the confirm button is wired here, and it
     * runs logout.
     */
    public void onLogoutClick(View v) {
        Dialog outDialog = CommonUtils.getDialog(this);
        ((TextView) outDialog.findViewById(R.id.forward_name)).setText("是否退出登录?");
        TextView confirm = (TextView) outDialog.findViewById(R.id.forward_confirm);
        confirm.setText("确定");
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logout();
            }
        });
    }

    /**
     * On a successful application-level logout the managers are reset, the login screen is started
     * and the program is finished, all on the UI thread because the callback may not arrive there.
     * Errors are only logged.
     */
    private void logout() {
        LEIApplication.getInstance().logout(new EMCallBack() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ManagerFactory.managerFactory().performLogout();
                        startActivity(new Intent(getBaseContext(), LoginActivity.class));
                        LEIApplication.getInstance().finishProgram(getParent());
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {
                LogUtil.err("error:" + message);
            }
        });
    }

    /**
     * Asks the feedback manager for the latest version and shows the update dialog only when the
     * server's versionCode is higher than the installed one, e.g. 12 against 10. An isForce value
     * of 1 makes the dialog forced. Both update buttons configure UpdateManager the same way.
     */
    private void checkUpdate() {
        ManagerFactory.managerFactory().feedbackManager().requestUpgrade(new FeedsManager.FeedsUpgradeCallback() {

            @Override
            public void onUpgradeSucceed(JSONObject versionMap) {
                PackageInfo packageInfo = null;

                final int versionCode = JsonUtil.getInt(versionMap, "versionCode");
                final String versionDesc = JsonUtil.getString(versionMap, "Description");
                final String versionName = JsonUtil.getString(versionMap, "versionName");
                final String versionUrl = JsonUtil.getString(versionMap, "url");
                final boolean isForce;
                // Any isForce value other than 1 counts as an optional update.
                if (JsonUtil.getInt(versionMap, "isForce") == 1) {
                    isForce = true;
                } else {
                    isForce = false;
                }

                try {
                    packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                int currentVersionCode = packageInfo.versionCode;
                if (packageInfo != null && currentVersionCode < versionCode) {
                    Dialog updateDialog = CommonUtils.getDialog(MainActivity.this);
                    updateDialog.setCanceledOnTouchOutside(false);
                    ((TextView) updateDialog.findViewById(R.id.forward_name)).setText("有新版本");
                    ((TextView) updateDialog.findViewById(R.id.forward_cancel)).setText("以后再说");
                    final int pkVersionCode = packageInfo.versionCode;
                    TextView updateContent = (TextView) updateDialog.findViewById(R.id.content);
                    updateContent.setVisibility(View.VISIBLE);
                    updateContent.setText("" + versionDesc);
                    // A forced update hides the two-button row and shows a single update button,
                    // so the later option is not offered.
                    if (isForce) {
                        updateDialog.findViewById(R.id.double_but).setVisibility(View.GONE);
                        TextView qued = (TextView) updateDialog.findViewById(R.id.ikonwn);
                        qued.setVisibility(View.VISIBLE);
                        qued.setText("立即更新");
                        qued.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                CommonUtils.dialog.dismiss();
                                UpdateManager um = new UpdateManager(MainActivity.this);
                                um.setVersionCode(versionCode, pkVersionCode);
                                um.putData("url", versionUrl);
                                um.putData("name", "leiapp.apk");
                                um.setVersionName(versionName);
                                um.setVersionDesc(versionDesc);
                                um.putData("isForce", "" + isForce);
                                um.checkUpdate();
                            }
                        });
                        // The back key is consumed on its first press, so the user cannot close a
                        // forced update dialog that way.
                        updateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode,
                                                 KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK
                                        && event.getRepeatCount() == 0) {
                                    return true;
                                }
                                return false;
                            }
                        });
                    }
                    // The confirm button is configured in both cases; for a forced update it lies
                    // in the row hidden above.
                    TextView gxin = (TextView) updateDialog.findViewById(R.id.forward_confirm);
                    gxin.setText("立即更新");
                    gxin.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            CommonUtils.dialog.dismiss();
                            UpdateManager um = new UpdateManager(MainActivity.this);
                            um.setVersionCode(versionCode, pkVersionCode);
                            um.putData("url", versionUrl);
                            um.putData("name", "leiapp.apk");
                            um.setVersionName(versionName);
                            um.setVersionDesc(versionDesc);
                            um.putData("isForce", "" + isForce);
                            um.checkUpdate();
                        }
                    });
                }
            }

            @Override
            public void onUpgradeFail(String errrorMessage) {

            }
        });
    }


    /**
     * Main-thread handler used by updateContact to defer the contact request.
     */
    private final Handler mMainHandler = new Handler();

    /**
     * Starts the chat login through this class's own onSuccess, only when the SDK reports no
     * login; exceptions are swallowed. Called from onCreate, the network-connected broadcast and
     * the retry thread in onSuccess.
     */
    private void loginHX() {
        try {
            if (!EMChat.getInstance().isLoggedIn()) {
                onSuccess();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The SDK may deliver events off the UI thread, so the badge change is posted to the view.
     * Both event types registered in onResume reach this method, but only EventNewMessage shows
     * the badge; every event is then passed on to the superclass.
     */
    @Override
    public void onEvent(EMNotifierEvent event) {
        switch (event.getEvent()) {
            case EventNewMessage: {
                mMessageNewMsg.post(new Runnable() {
                    @Override
                    public void run() {
                        mMessageNewMsg.setVisibility(View.VISIBLE);
                        headerViewNewMsg();
                    }
                });
                break;
            }
            default:
                break;
        }
        super.onEvent(event);
    }

    /**
     * Requests the class list with arguments false and 0; when the list arrives, an "ACTION_CLASS"
     * broadcast is sent, and success codes and failures are ignored.
     */
    private void updateClassList() {
        if (mClassManager != null) {
            mClassManager.getClasses(false, 0, new ClassManager.ManagerCallback() {
                @Override
                public void onSuccess(int... codes) {
                }

                @Override
                public void onGetClassList(List<ClassModel> models) {
                    sendBroadcast(new Intent("ACTION_CLASS"));
                }

                @Override
                public void onFail() {
                }
            });
        }
    }

    /**
     * Posting to mMainHandler delays the contact request until the current main-thread work, such
     * as onCreate, has finished.
     */
    private void updateContact() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtil.err("updateContact");
                ContactLoader.getLoader(getBaseContext()).requestContacts(mAccount.getUserID());
            }
        });
    }

    // EaseMob login
    @Override
    public void onSuccess() {
        final String _loginName = "" + mAccount.getUserID();
        EMChatManager.getInstance().login(_loginName, "YOUR_HX_PASSWORD", new EMCallBack() {

            @Override
            public void onSuccess() {
                LogUtil.err("====================登录环信成功====================");
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {
                // On error code -1005 a background thread creates the account on the server, a
                // blocking call that throws EaseMobException on failure, and then calls loginHX
                // again. Other error codes are ignored.
                if (code == -1005) {
                    new Thread() {
                        public void run() {
                            try {
                                EMChatManager.getInstance()
                                        .createAccountOnServer(_loginName, "YOUR_HX_PASSWORD");
                                loginHX();
                            } catch (EaseMobException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
            }
        });
    }

    /**
     * These two EMCallBack methods do nothing; the login's own callback above handles errors and
     * progress.
     */
    @Override
    public void onError(int code, String message) {

    }

    @Override
    public void onProgress(int progress, String status) {

    }

    /**
     * A running rotation means a sync is already in progress, so repeat taps are ignored until the
     * sync_course broadcast clears the animation. Without a network connection a toast is shown
     * and no sync starts.
     */
    @SuppressWarnings("deprecation")
    public void sync(View v) {
        if (mSyncAnimateImageView.getAnimation() == null) {
            if (!isNetworkAvailable()) {
                showMsg(R.string.package_download_none_network_message, TOAST_SHORT);
                return;
            }
            Mobclick("COURSE_SYNC");
            startRotateAnimation(mSyncAnimateImageView);
            Intent syncService = new Intent(getBaseContext(), SyncService.class);
            // Unlike the broadcast-triggered sync, this one asks SyncService to also get records
            // from the server.
            syncService.putExtra("GET_RECORD_FROM_SERVER", true);
            syncService.setAction("sync");
            startService(syncService);
        }
    }

    /**
     * Fetches the account's tags and registers them with JPush under the user ID as the alias;
     * mAliasCallback handles the result.
     */
    private void updateTags() {
        ManagerFactory.managerFactory().accountManager().getAccountTags(new AccountManager.AccountManagerCallback() {

            @Override
            public void onTagsSuccessed(Set<String> mTags) {
                String userid = "" + ManagerFactory.managerFactory().accountManager().getUserId();
                JPushInterface.setAliasAndTags(getBaseContext(), userid, mTags, mAliasCallback);
            }

            @Override
            public void onTagsFail(String errrorMessage) {

            }

            @Override
            public void onLoginSucceed() {
            }

            @Override
            public void onLoginFail(String errorMessage) {
            }
        });
    }

    /**
     * Code 0 needs no action. Code 6002 schedules a retry through mHandler. Other codes only build
     * a log string.
     */
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            switch (code) {
                case 0:
                    // 推送注册成功
                    break;
                case 6002:
                    // 将消息交给handler在60秒后再访问
                    Message message = Message.obtain();
                    Bundle bundle = new Bundle();
                    // Bundle needs a Serializable, so the set is cast to one; a set type that is
                    // not Serializable would throw ClassCastException here.
                    bundle.putSerializable("tags", (Serializable) tags);
                    bundle.putString("alias", alias);
                    message.setData(bundle);
                    message.what = MSG_SET_ALIAS;

                    mHandler.sendMessageDelayed(message, 1000 * 60);
                    break;
                default:
                    String logs = "Failed with errorCode = " + code;
                    break;
            }
        }
    };

    /**
     * Rebuilds the alias and tags from the message bundle and registers them again with the same
     * callback, so each further 6002 result schedules another retry.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SET_ALIAS:
                    String alias = msg.getData().getString("alias");
                    @SuppressWarnings("unchecked")
                    Set<String> tags = (Set<String>) msg.getData().getSerializable("tags");
                    JPushInterface.setAliasAndTags(getApplicationContext(), alias, tags, mAliasCallback);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Back clears the bitmap memory cache and moves the whole task to the background instead of
     * finishing this activity; other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LEIApplication.getBitmapUtils().clearMemoryCache();
            moveTaskToBack(true);
            result = false;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Reacts to chat group changes by refreshing tags, classes and contacts. Every refresh is
     * moved to the UI thread with runOnUiThread.
     */
    private class MyGroupChangeListener implements GroupChangeListener {

        @Override
        public void onInvitationReceived(String groupId, String groupName, String inviter, String reason) {
            // An invitation triggers a refresh only when the group is already in the SDK's local
            // group list.
            boolean hasGroup = false;
            for (EMGroup group : EMGroupManager.getInstance().getAllGroups()) {
                if (group.getGroupId().equals(groupId)) {
                    hasGroup = true;
                    break;
                }
            }
            if (hasGroup) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTags();
                        updateClassList();
                    }
                });
            }
        }

        @Override
        public void onApplicationReceived(String groupId, String groupName, String applyer, String reason) {

        }

        @Override
        public void onApplicationAccept(String groupId, String groupName, String accepter) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateTags();
                    updateClassList();
                    updateContact();
                }
            });
        }

        @Override
        public void onApplicationDeclined(String groupId, String groupName, String decliner, String reason) {

        }

        @Override
        public void onInvitationAccpted(String groupId, String inviter, String reason) {

        }

        @Override
        public void onInvitationDeclined(String groupId, String invitee, String reason) {

        }

        @Override
        public void onUserRemoved(String groupId, String groupName) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateTags();
                    updateClassList();
                    updateContact();
                }
            });
        }

        @Override
        public void onGroupDestroy(String groupId, String groupName) {
            // A destroyed group refreshes classes and contacts but not the push tags.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateClassList();
                    updateContact();
                }
            });
        }
    }
}
