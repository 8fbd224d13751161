/*
 * Common base for the app's activities. onCreate adds the activity to the application's list,
 * loads the current account and registers a receiver for system-dialog-close broadcasts; onDestroy
 * undoes the list entry and the receiver. Static counters are shared by every subclass and track
 * how many instances are started and how many are resumed. The class also supplies a reusable
 * progress dialog, toasts posted through a Handler, a network check, analytics forwarding,
 * preference helpers and a lazily built bitmap display config. As an EMEventListener it forwards
 * new messages to the notifier from MainActivity only, and reacts to command messages by
 * refreshing a group, broadcasting a class change or reloading contacts.
 */
package com.syrarel.leiapp.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.contact.ContactLoader;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.message.activity.ChatActivity;
import com.syrarel.leiapp.message.activity.MessageActivity;
import com.syrarel.leiapp.model.Account;
import com.syrarel.leiapp.service.AppService;
import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.leiapp.util.ViewUtil;
import com.syrarel.leiapp.widget.MyDialog;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity implements View.OnClickListener, EMEventListener {

    /**
     * These values travel as msg.what and become the Toast duration, where 0 and 1 match
     * Toast.LENGTH_SHORT and Toast.LENGTH_LONG.
     */
    protected final int TOAST_SHORT = 0;
    protected final int TOAST_LONG = 1;
    public static final String IntentKeyCourseID = "courseid";
    public LayoutInflater inflater;

    /**
     * Static, so one count covers all BaseActivity instances in the process. It rises in onResume
     * and falls in onPause.
     */
    private static int mActiveCount = 0;

    /**
     * Counts instances between onStart and onStop across the process. Like mActiveCount, it is
     * touched only on the main lifecycle callbacks.
     */
    private static int mRunningCount = 0;
    protected boolean mConnecting = false;
    protected int mPage = 1;
    protected boolean mLoading;

    protected MyDialog progressDialog;
    private BitmapDisplayConfig bigPicDisplayConfig;
    protected View mFooterView;
    protected Button mMoreImageView;
    /**
     * Snapshot taken once in onCreate. account() reads the manager again on each call, so it
     * reflects later changes that this field does not.
     */
    public Account mAccount;

    HomeKeyEventBroadCastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LEIApplication.getInstance().addActivity(this);
        // checkManagerFactory(this) runs before the first managerFactory() call on the next line.
        ManagerFactory.checkManagerFactory(this);
        mAccount = ManagerFactory.managerFactory().accountManager().getAccount();

        receiver = new HomeKeyEventBroadCastReceiver();
        // Registered on every create, so onDestroy must unregister it, otherwise the activity's
        // receiver outlives it.
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

    }

    public Account account() {
        return ManagerFactory.managerFactory().accountManager().getAccount();
    }

    /**
     * The inflater is fetched once and cached. With a non-null root, LayoutInflater.inflate
     * attaches the new view to root and returns root rather than the inflated view.
     */
    public View inflaterView(int layoutID, ViewGroup root) {
        if (inflater == null) {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        View view = inflater.inflate(layoutID, root);
        return view;
    }

    public void showProgressDialog() {
        if (progressDialog == null) {
            // The dialog is only built while the field is null. Its layout therefore comes from
            // whichever overload ran first since the last hide.
            progressDialog = new MyDialog(this, R.style.myDialogTheme, ViewUtil.inflate(this, null, R.layout.commen_load_layout));
        }
        progressDialog.show();
    }

    public void showProgressDialog(String s) {
        if (progressDialog == null) {
            progressDialog = new MyDialog(this, R.style.myDialogTheme, ViewUtil.inflate(this, null, R.layout.load_layout));
        }
        // Text that StringUtil.valid rejects leaves the title view as the layout defines it.
        if (StringUtil.valid(s)) {
            TextView load_title = (TextView) progressDialog.findViewById(R.id.load_title);
            load_title.setVisibility(View.VISIBLE);
            load_title.setText(s);
        }
        progressDialog.show();
    }

    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                // Any exception from cancel, for example a window that is already gone, is only
                // printed. The field is still cleared, so the next show builds a fresh dialog.
                progressDialog.cancel();
            } catch (Exception e) {

                e.printStackTrace();
            }
            progressDialog = null;
        }
    }

    protected boolean isMainProgressViewShown() {
        if (progressDialog != null && progressDialog.isShowing()) {
            return true;
        }
        return false;
    }

    public void onStart() {
        super.onStart();
        mRunningCount++;
        if (mRunningCount == 1) {
        }
    }

    public void onStop() {
        super.onStop();
        mRunningCount--;
        if (mRunningCount == 0) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActiveCount++;
        JPushInterface.onResume(this);
        MobclickAgent.onResume(this);
        if (this instanceof ChatActivity || this instanceof MessageActivity) {
            // 停止notification提示
            HXSDKHelper.getInstance().getNotifier().reset();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActiveCount--;
        JPushInterface.onPause(this);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Both calls share one try. If unregisterReceiver throws, removeActivity is skipped and
        // the error is swallowed.
        try {
            unregisterReceiver(receiver);
            LEIApplication.getInstance().removeActivity(this);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && mActiveCount == 0) {

        }
    }

    private Toast mToast;

    /**
     * A Handler made with no Looper binds to the looper of the thread that constructs the
     * activity. showMsg can then be called from other threads while the Toast is made on that
     * looper.
     */
    private Handler mHander = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            String _msg = (String) msg.obj;
            // msg.what carries the duration set by showMsg. Each message creates a new Toast and
            // replaces the one held in mToast.
            mToast = Toast.makeText(getBaseContext(), _msg, msg.what);
            mToast.show();
        }

    };

    public void showMsg(String msg, int duration) {
        // Messages that StringUtil.valid rejects are dropped without any toast.
        if (StringUtil.valid(msg)) {
            Message _msg = Message.obtain();
            _msg.what = duration;
            _msg.obj = msg;
            mHander.sendMessage(_msg);
        }
    }

    public void showMsg(int msg, int duration) {
        // getString throws Resources.NotFoundException for an id with no string.
        String _msg = getResources().getString(msg);
        showMsg(_msg, duration);
    }

    public MyDialog getDialog() {
        // A new dialog is inflated on every call and is not cached, unlike progressDialog.
        View view = View.inflate(this, R.layout.forward_dialog, null);
        MyDialog dialog = new MyDialog(this, R.style.myDialogTheme, view, 1);
        return dialog;
    }

    @Override
    public void onClick(View v) {
    }

    public boolean isNetworkAvailable() {
        boolean result = false;
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when the service is absent or there is no active network. Otherwise it
        // returns true while connected or still connecting.
        if (manager != null) {
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null)
                result = info.isConnectedOrConnecting();
        }
        return result;
    }

    public void Mobclick(String action) {
        // Builds the intent with action "ACTION_MobclickAgent" and the event name under "action",
        // then hands it to AppService.mob instead of starting a service here.
        Intent umIntnet = new Intent(this, AppService.class);
        umIntnet.setAction("ACTION_MobclickAgent");
        umIntnet.putExtra("action", action);
        AppService.mob(umIntnet);
    }

    class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {
        static final String SYSTEM_REASON = "reason";
        static final String SYSTEM_HOME_KEY = "homekey";
        static final String SYSTEM_RECENT_APPS = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // A broadcast without a "reason" extra is ignored before any comparison.
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (reason != null) {
                    if (reason.equals(SYSTEM_HOME_KEY)) {
                    } else if (reason.equals(SYSTEM_RECENT_APPS)) {
                    }
                }
            }
        }
    }

    @Override
    public void onEvent(EMNotifierEvent event) {
        switch (event.getEvent()) {
            case EventNewMessage: // 普通消息
            {
                // Only MainActivity passes new messages to the notifier, so other screens raise no
                // notification from this path.
                if (this instanceof MainActivity) {
                    EMMessage message = (EMMessage) event.getData();

                    HXSDKHelper.getInstance().getNotifier().onNewMsg(message);
                }
                break;
            }
            case EventNewCMDMessage: {
                EMMessage message = (EMMessage) event.getData();
                // The body is cast to CmdMessageBody with no check; the branch relies on the event
                // type to guarantee it.
                final CmdMessageBody cmdMsgBody = (CmdMessageBody) message.getBody();
                String action = cmdMsgBody.action;
                if (action.equals("groupChange")) {
                    // For "groupChange", the message's recipient is used as the group ID. The
                    // fetch and the local update run on a new thread so they stay off the caller's
                    // thread, and failures are only printed.
                    final String groupID = message.getTo();
                    new Thread() {
                        public void run() {
                            try {
                                EMGroup group = EMGroupManager.getInstance().getGroupFromServer(groupID);
                                EMGroupManager.getInstance().createOrUpdateLocalGroup(group);
                            } catch (EaseMobException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                } else if (action.equals("initContact")) {
                    // "initContact" only sends the "class_changed_action" broadcast and does no
                    // loading itself.
                    sendBroadcast(new Intent("class_changed_action"));
                } else {
                    // Every other command action reloads contacts for the user ID taken from
                    // mAccount when onCreate ran.
                    ContactLoader.getLoader(getBaseContext()).requestContacts(mAccount.getUserID());
                }
                break;
            }

            default:
                break;
        }
    }

    public void startRotateAnimation(View v) {
        // The pivot comes from the current size, so a 48x48 view turns about (24, 24). A view not
        // yet laid out has size 0 and turns about its top-left corner.
        float pivotX = v.getWidth() / 2f;
        float pivotY = v.getHeight() / 2f;
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360.0F, pivotX, pivotY);
        // One full turn every 1000 ms at constant speed, repeating until clearnAnimation is
        // called.
        rotateAnimation.setDuration(1000L);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        v.startAnimation(rotateAnimation);
    }

    public void clearnAnimation(View v) {
        v.clearAnimation();
    }

    public boolean getBooleanSharedPre(String key) {
        // Every helper uses the file "BankAppSharedPreference". The plain variant goes through
        // getSharePref and the NoUser variant through getSharePrefNoUser. Missing keys read as
        // true, null or -1.
        return LEIApplication.getInstance().getSharePref("BankAppSharedPreference").getBoolean(key, true);
    }

    public boolean getBooleanSharedPreNoUser(String key) {
        return LEIApplication.getInstance().getSharePrefNoUser("BankAppSharedPreference").getBoolean(key, true);
    }

    public String getStringSharedPre(String key) {
        return LEIApplication.getInstance().getSharePref("BankAppSharedPreference").getString(key, null);
    }

    public String getStringSharedPreNoUser(String key) {
        return LEIApplication.getInstance().getSharePrefNoUser("BankAppSharedPreference").getString(key, null);
    }

    public int getIntegerSharedPre(String key) {
        return LEIApplication.getInstance().getSharePref("BankAppSharedPreference").getInt(key, -1);
    }

    public int getIntegerSharedPreNoUser(String key) {
        return LEIApplication.getInstance().getSharePrefNoUser("BankAppSharedPreference").getInt(key, -1);
    }

    public void putBooleanSharedPre(String key, boolean value) {
        // commit writes synchronously, and its boolean result is ignored by every put helper.
        LEIApplication.getInstance().getSharePref("BankAppSharedPreference").edit().putBoolean(key, value).commit();
    }

    public void putBooleanSharedPreNoUser(String key, boolean value) {
        LEIApplication.getInstance().getSharePrefNoUser("BankAppSharedPreference").edit().putBoolean(key, value).commit();
    }

    public void putStringSharedPre(String key, String value) {
        LEIApplication.getInstance().getSharePref("BankAppSharedPreference").edit().putString(key, value).commit();
    }

    public void putStringSharedPreNoUser(String key, String value) {
        LEIApplication.getInstance().getSharePrefNoUser("BankAppSharedPreference").edit().putString(key, value).commit();
    }

    public void putIntegerSharedPre(String key, int value) {
        LEIApplication.getInstance().getSharePref("BankAppSharedPreference").edit().putInt(key, value).commit();
    }

    public void putIntegerSharedPreNoUser(String key, int value) {
        LEIApplication.getInstance().getSharePrefNoUser("BankAppSharedPreference").edit().putInt(key, value).commit();
    }

    /**
     * Synchronized lazy init. The config is built once per activity instance, since the field is
     * not static, and reused afterwards.
     */
    public synchronized BitmapDisplayConfig getBigPicDisplayConfig() {
        if (bigPicDisplayConfig != null) {
            return bigPicDisplayConfig;
        } else {
            bigPicDisplayConfig = new BitmapDisplayConfig();
            bigPicDisplayConfig.setShowOriginal(true);
            // RGB_565 stores 2 bytes per pixel and has no alpha channel. Decoded size is capped at
            // the screen size.
            bigPicDisplayConfig.setBitmapConfig(Bitmap.Config.RGB_565);
            bigPicDisplayConfig.setBitmapMaxSize(BitmapCommonUtils.getScreenSize(this));
            // Images fade in from alpha 0.1 to 1.0 over 500 ms.
            AlphaAnimation animation = new AlphaAnimation(0.1F, 1.0F);
            animation.setDuration(500);
            bigPicDisplayConfig.setAnimation(animation);
            return bigPicDisplayConfig;
        }
    }
}
