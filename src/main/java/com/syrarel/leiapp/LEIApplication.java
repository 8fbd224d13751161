/*
 * Application subclass that starts the push, speech and chat SDKs when the process starts. It
 * reads the database version from manifest meta-data, loads per-version script strings from an XML
 * resource, and lays out the storage directories. It keeps an ordered list of live activities,
 * filled by addActivity and shrunk by removeActivity or finishProgram; the dialog helpers show
 * their dialogs on the last activity in that list. The static fields are shared process-wide and
 * are set only after onCreate runs, and getBaseDir returns a per-user path only after
 * makeTskBaseDir has been called with a valid user.
 */
package com.syrarel.leiapp;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.easemob.EMCallBack;
import com.easemob.applib.DemoHXSDKHelper;
import com.iflytek.cloud.SpeechUtility;
import com.lidroid.xutils.BitmapUtils;
import com.syrarel.leiapp.activity.WebViewMobileActivity;
import com.syrarel.leiapp.manager.AccountManager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.message.utils.CommonUtils;
import com.syrarel.leiapp.service.AppService;
import com.syrarel.leiapp.util.FileUtil;
import com.syrarel.leiapp.util.LogUtil;
import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.leiapp.widget.MyDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class LEIApplication extends Application
{
    /**
     * Set in onCreate; getInstance returns null before that, and getBitmapUtils and openSetting
     * read it.
     */
    private static LEIApplication globalContext = null;
    /**
     * Maps a database version to its script strings in document order; stays null when no
     * dbversion_script XML resource is found.
     */
    private HashMap<Integer, List<String>> mDBVersionScriptMap;
    /**
     * Read from the DBVersion meta-data entry; stays 0 if the package lookup fails.
     */
    public static int DBVERSION;
    /**
     * Updated by makeDir: true only when external storage is mounted and the syrarel root already
     * exists or was just created.
     */
    public static boolean sdAvailable = false;
    /**
     * Activities in the order addActivity registered them; the last entry is treated as the top
     * one by getLastActivity and showGpsDialog.
     */
    private ArrayList<Activity> ctxs = new ArrayList<Activity>();
    /**
     * Per-user directory on external storage, assigned by makeTskBaseDir; not touched when
     * external storage is unavailable.
     */
    public static File appBaseDir;
    /**
     * Cache directory chosen by makeTskBaseDir, either under appBaseDir or under the internal
     * cache directory.
     */
    public static File mCacheDir;
    /**
     * Shared instance created lazily by getBitmapUtils.
     */
    private static BitmapUtils mBitmapUtils;
	/**
	 * Holds the Settings.Secure ANDROID_ID read in onCreate.
	 */
	public static String devicetoken;
	/**
	 * Constructed when the class loads, initialised with this Application in onCreate, and used by
	 * logout.
	 */
	public static DemoHXSDKHelper hxSDKHelper = new DemoHXSDKHelper();

    @Override
    public void onCreate()
    {
        super.onCreate();

        // 开启极光推送调试
        JPushInterface.setDebugMode(true);
        // 初始化极光推送
        JPushInterface.init(this);
        
        // Initialises the speech SDK with the configured app id parameter string.
        SpeechUtility.createUtility(LEIApplication.this, "appid=YOUR_IFLYTEK_APP_ID");
        
        hxSDKHelper.onInit(this);
        
        // 绑定全局上下文
        globalContext = this;
        // 设置数据库版本
        try
        {
            PackageManager manager = this.getPackageManager();
            // The manifest must declare DBVersion as integer meta-data for this cast; only
            // NameNotFoundException is handled here.
            DBVERSION = (Integer) manager.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA).metaData.get("DBVersion");
        }
        catch (NameNotFoundException e)
        {
            e.printStackTrace();
        }

        devicetoken = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // 设置全局未捕获异常处理
        UnCeHandler catchExcep = new UnCeHandler(this);
        // From this point on, uncaught exceptions on any thread go to UnCeHandler.
        Thread.setDefaultUncaughtExceptionHandler(catchExcep);

        // Scripts are parsed once per process, and getDBVersionScriptsMap returns the result.
        this.loadDBConfig();
        this.checkAndInitAppDirs();
        
        checkAndModFileSystemPermission();
    }

    private void checkAndModFileSystemPermission()
    {
        Runtime runtime = Runtime.getRuntime(); 

        try
        {
            String commandTrunk = "su -c chmod -R 770 " + getFilesDir().getParent();
            runtime.exec(commandTrunk);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // 检查并创建应用所需的文件夹
    private void checkAndInitAppDirs()
    {
        // Resolves a path inside the databases directory; the log reports whether that parent
        // directory is writable.
        File databaseDir = this.getDatabasePath("test");
        FileUtil.makeDir(databaseDir);
        LogUtil.err(databaseDir.getAbsolutePath() + ":canWrite:" + databaseDir.getParentFile().canWrite());
        // File.setWritable exists only from API 9 on.
        if (Build.VERSION.SDK_INT >= 9)
        {
            databaseDir.setWritable(true);
        }

        FileUtil.makeDir(this.getCacheDir());
        FileUtil.makeDir(this.getFilesDir());
    }

    public HashMap<Integer, List<String>> getDBVersionScriptsMap()
    {
        return this.mDBVersionScriptMap;
    }

    public PackageInfo packageInfo() throws NameNotFoundException
    {
        PackageManager manager = this.getPackageManager();
        return manager.getPackageInfo(this.getPackageName(), 0);
    }

    private void loadDBConfig()
    {
        // Looks the resource up under the Java package of this class first, then under the
        // application package, since the two can differ; if neither lookup finds it, the map stays
        // null.
        int dbconfigId = getResources().getIdentifier("dbversion_script", "xml", this.getClass().getPackage().getName());
        if (dbconfigId == 0)
        {
            dbconfigId = getResources().getIdentifier("dbversion_script", "xml", this.getPackageName());
            if (dbconfigId == 0)
            {
                return;
            }
        }

        mDBVersionScriptMap = new HashMap<Integer, List<String>>();
        XmlResourceParser parser = getResources().getXml(dbconfigId);
        // Starts at -1 instead of reading getEventType, so the first pass only advances the
        // parser.
        int eventType = -1;
        // -1 marks a position outside any script element, so text elements must sit inside a
        // script element for the list lookup to find a list.
        int currentVersion = -1;
        try
        {
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String strNode = parser.getName();
                if (strNode.equals("script"))
                {
                    // Repeated script elements with the same version append to one list. Example:
                    // version 3 with two text children gives {3=[first, second]}.
                    currentVersion = Integer.valueOf(parser.getAttributeValue(null, "version"));
                    if (mDBVersionScriptMap.get(currentVersion) == null)
                        mDBVersionScriptMap.put(currentVersion, new ArrayList<String>());
                } else if (strNode.equals("text"))
                {
                    String script = parser.getAttributeValue(null, "value");
                    mDBVersionScriptMap.get(currentVersion).add(script);
                }
            } else if (eventType == XmlPullParser.END_TAG)
            {
                String strNode = parser.getName();
                if (strNode.equals("script"))
                {
                    currentVersion = -1;
                }
            }
            try
            {
                // Parse errors are printed rather than thrown out of loadDBConfig.
                eventType = parser.next();
            } catch (XmlPullParserException e)
            {
                e.printStackTrace();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        } finally
        {
            // The finally block releases the resource parser even when a runtime exception escapes
            // the loop.
            parser.close();
        }
    }

    /**
     * An invalid user name leaves both directories unchanged. With external storage the layout is
     * <external>/syrarel/leistu/<user>/cache. appBaseDir and mCacheDir are assigned whether or
     * not mkdir succeeded.
     */
    public void makeTskBaseDir(String user)
    {

        if (StringUtil.valid(user))
        {
            // Returns the external syrarel root path, or null when storage is unmounted or the
            // root could not be made; it also updates sdAvailable.
            String mBaseDir = this.makeDir();
            if (mBaseDir != null)
            {
                // mkdir, not mkdirs: the syrarel root is created by makeDir() first.
                File leistuRoot = new File(mBaseDir + "/leistu");
                if (!leistuRoot.exists())
                {
                    if (leistuRoot.mkdir())
                    {
                    }
                }

                File file = new File(leistuRoot, user);
                if (!file.exists())
                {
                    if (file.mkdir())
                    {
                    }
                }

                appBaseDir = file;
                File cacheDir = new File(file.getAbsolutePath() + "/cache");
                if (!cacheDir.exists())
                {
                    cacheDir.mkdir();
                }
                mCacheDir = cacheDir;

            } else
            {
                // Without external storage, appBaseDir keeps its previous value, and the cache
                // becomes <internal cache>/<user>, or the internal cache itself if that directory
                // cannot be created.
                File file = new File(this.getCacheDir(), user);
                if (!file.exists())
                {
                    if (file.mkdir())
                    {
                        mCacheDir = file;
                    } else
                    {
                        mCacheDir = this.getCacheDir();
                    }
                } else
                {
                    mCacheDir = file;
                }
            }
        }
    }

    /**
     * Checks the mount state again at call time, so if the card is unmounted after makeTskBaseDir,
     * the internal cache path is returned instead.
     */
    public String getBaseDir()
    {
        // 外部存储可用时使用用户目录，否则使用缓存目录
        if ((LEIApplication.appBaseDir != null) && (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)))
        {
            return LEIApplication.appBaseDir.getAbsolutePath();
        } else
        {
            return this.getCacheDir().toString();
        }
    }

    private String makeDir()
    {
        // Only the top-level syrarel directory is made here; makeTskBaseDir creates the levels
        // below it.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {

            LEIApplication.sdAvailable = true;

            File tskDirRoot = new File(Environment.getExternalStorageDirectory().toString() + "/syrarel");
            if (!tskDirRoot.exists())
            {
                if (tskDirRoot.mkdir())
                {
                    return tskDirRoot.getAbsolutePath();
                } else
                {
                    LEIApplication.sdAvailable = false;
                    return null;
                }
            } else
            {
                return tskDirRoot.getAbsolutePath();
            }

        } else
        {
            LEIApplication.sdAvailable = false;
            return null;
        }
    }

    /**
     * Shows a toast asking the user to grant the permission, then opens this app's settings page.
     */
    public void showInstalledAppDetails(Context ctx)
    {
        Toast.makeText(ctx, "请设置录音权限！", Toast.LENGTH_LONG).show();
        openSetting();
    }

    public void showInstalledAppDetailsForCamera(Context ctx)
    {
        Toast.makeText(ctx, "请设置录像和拍照权限！", Toast.LENGTH_LONG).show();
        openSetting();
    }

    public void openSetting()
    {
        Intent intent = new Intent();
        final int apiLevel = Build.VERSION.SDK_INT;
        String packageName = globalContext.getApplicationInfo().packageName;
        final String SCHEME = "package";
        final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
        final String APP_PKG_NAME_22 = "pkg";
        final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
        final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";

        // API 9 and later have a public app-details action. Older releases target the settings
        // InstalledAppDetails component directly, with the extra key pkg on API 8 and the longer
        // key below that.
        if (apiLevel >= 9)
        {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts(SCHEME, packageName, null);
            intent.setData(uri);
        } else
        {
            final String appPkgName = (apiLevel == 8 ? APP_PKG_NAME_22 : APP_PKG_NAME_21);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
            intent.putExtra(appPkgName, packageName);
        }
        // NEW_TASK is required because startActivity is called on the Application rather than on
        // an Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Exceptions raised while finishing are printed, so the process kill still runs.
     */
    public void finishProgram()
    {
        try
        {
            for (Activity ctx : ctxs)
            {
                if (ctx != null)
                {
                    ctx.finish();
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Finishes every tracked activity and empties the list, but keeps the process alive.
     */
    public void finishProgram(Activity ac)
    {
        for (Activity a : ctxs)
        {
            a.finish();
        }
        ctxs.clear();
    }

    public void removeActivity(Activity a)
    {
        ctxs.remove(a);
    }

    public void addActivity(Activity a)
    {
        ctxs.add(a);
    }

    /**
     * Returns the most recently added activity, or null when none is tracked.
     */
    public Activity getLastActivity()
    {
        if (ctxs == null || ctxs.size() == 0)
        {
        	return null;
        }
        return ctxs.get(ctxs.size() - 1);
    }

    /**
     * True when the wifi-only setting (default true) is off, or when it is on and checkNetworkInfo
     * returns 1. Example: setting on with only mobile connected gives 2, so false.
     */
    public boolean canDownload()
    {
        SharedPreferences sharedPreferences = this.getSharedPreferences(
                "BankAppSharedPreference", MODE_PRIVATE);
        boolean myWifi = sharedPreferences.getBoolean(
                "BankAppSharedPreferenceKeySettingWifi", true);
        if (!myWifi || (myWifi && this.checkNetworkInfo() == 1))
        {
            return true;
        } else
        {
            return false;
        }
    }

    public void clearNotify()
    {
        NotificationManager nmanager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nmanager.cancelAll();
    }

    /**
     * Only the connected states 1 and 2 count; the connecting states 11 and 12, and -1, give
     * false.
     */
    public boolean isAvailableNetwork()
    {
        boolean flag = false;
        int _state = this.checkNetworkInfo();
        if (_state == 1 || _state == 2)
        {
            flag = true;
        }
        return flag;
    }

    /**
     * 网络监测
     * 
     * @return -1 未知 1 wifi 链接 2 2g/3g 链接 11 wifi待链接 12 2g/3g待链接
     */
    public int checkNetworkInfo()
    {
        ConnectivityManager conMan = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State mobile = null;
        // Devices without a mobile radio can return null here; the catch then leaves mobile null,
        // so only the wifi branches can match.
        try
        {
            mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                            .getState();
        } catch (Exception e)
        {

        }
        NetworkInfo.State wifi = conMan.getNetworkInfo(
                ConnectivityManager.TYPE_WIFI).getState();
        // Wifi is checked first, so the result is 1 when both networks are connected.
        if (NetworkInfo.State.CONNECTED == wifi)
        {
            return 1;
        } else if (NetworkInfo.State.CONNECTED == mobile)
        {
            return 2;
        } else if (NetworkInfo.State.CONNECTING == wifi)
        {
            return 11;
        } else if (NetworkInfo.State.CONNECTING == mobile)
        {
            return 12;
        } else
        {
            return -1;
        }
    }

    /**
     * Preferences are split per user: the file name is the class simple name plus an underscore
     * and the user id, or the bare name when there is no AccountManager.
     */
    public SharedPreferences getDefaultSharePref()
    {
        AccountManager ui = ManagerFactory.managerFactory().accountManager();
        if (ui == null)
            return getSharedPreferences(this.getClass().getSimpleName(), MODE_PRIVATE);
        return getSharedPreferences(this.getClass().getSimpleName() + "_"
                + ui.getUserId(), MODE_PRIVATE);
    }

    /**
     * Uses the same per-user suffix as getDefaultSharePref, applied to the given name.
     */
    public SharedPreferences getSharePref(String name)
    {
        AccountManager ui = ManagerFactory.managerFactory().accountManager();
        if (ui == null)
            return getSharedPreferences(name, MODE_PRIVATE);
        return getSharedPreferences(name + "_" + ui.getUserId(), MODE_PRIVATE);
    }

    /**
     * Shared across users, with no id suffix.
     */
    public SharedPreferences getSharePrefNoUser(String name)
    {
        return getSharedPreferences(name, MODE_PRIVATE);
    }

    public void logout(EMCallBack emCallBack) {
    	hxSDKHelper.logout(emCallBack);
    }
    
	public boolean isXiaomi(){
    	// Exact, case-sensitive comparison of the brand string.
    	return Build.BRAND != null && Build.BRAND.equals("Xiaomi") ;
    }

    /**
     * Returns the model and brand, each after a fixed caption, joined with no separator.
     */
    public String getInfo(){  
	    String mtype = android.os.Build.MODEL;   
	    String mtyb = android.os.Build.BRAND;     
	   
	    String info= "手机型号："+mtype+"手机品牌："+mtyb;  
	    return info;  
	}

    /**
     * 获取全局唯一的Context对象
     */
    public static LEIApplication getInstance()
    {
        return globalContext;
    }

    /**
     * Created once under the class lock and then reused; requires onCreate to have set
     * globalContext.
     */
    public static BitmapUtils getBitmapUtils()
    {
        synchronized (LEIApplication.class)
        {
            if (mBitmapUtils == null)
            {
                mBitmapUtils = new BitmapUtils(LEIApplication.globalContext);
            }
        }

        return mBitmapUtils;
    }
    
    /**
     * Returns a new instance on each call, separate from the shared one from getBitmapUtils.
     */
    public BitmapUtils newBitmapUtils()
    {
    	return new BitmapUtils(LEIApplication.globalContext);
    }

    /**
     * Matches the fully qualified class name against any tracked activity, not only the top one.
     */
    public boolean hasFocusActivity(String act)
    {
        for (Activity a : ctxs)
        {
            if (a.getClass().getName().equals(act))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Requires an exact class match, so subclasses of clazz do not count.
     */
    public boolean hasFocusActivity(Class<?> clazz)
    {
        for (Activity a : ctxs)
        {
            if (a.getClass() == clazz)
            {
                return true;
            }
        }
        return false;
    }

	/**
	 * Does nothing when no activity is tracked. Otherwise it builds the dialog on the last tracked
	 * activity, and its OK button dismisses the shared CommonUtils.dialog before opening location
	 * settings.
	 */
	public void showGpsDialog() {
		
		if(ctxs == null || ctxs.size() == 0) {
			return;
		}
		
		MyDialog diyDialog = CommonUtils.getDialog(ctxs
				.get(ctxs.size() - 1));
		diyDialog.setTextView("请打开GPS开关 以便于更准确定位您签到的位置",
				R.id.forward_name);
		diyDialog.setTextView("确定", R.id.forward_confirm);
		diyDialog
				.setOkOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						CommonUtils.dialog.dismiss();
						goGpsSetting();
					}
				});

		
	}
	
	/**
	 * 前往GPS开关设置
	 */
	private void goGpsSetting() {
		Intent intent = new Intent();
		// 位置信息
		intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
		// FLAG_ACTIVITY_NEW_TASK 如果需要context之外启动使用
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 启动GPS设置
		try {
			// Falls back to the general settings screen when no activity handles the location
			// action; a failure there is ignored.
			getBaseContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			intent.setAction("android.settings.SETTINGS");
			try {
				getBaseContext().startActivity(intent);
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Uses the single-button layout: it hides double_but and shows the content text and the ikonwn
	 * button, which only dismisses the dialog.
	 */
	public void showLocationAccessDialog()
	{
		MyDialog diyDialog = CommonUtils.getDialog(getLastActivity());
		diyDialog.setTextView("定位失败提示", R.id.forward_name);
		diyDialog.findViewById(R.id.double_but).setVisibility(View.GONE);
		TextView _content = (TextView)diyDialog.findViewById(R.id.content);
		_content.setVisibility(View.VISIBLE);
		_content.setAutoLinkMask(Linkify.WEB_URLS);
		_content.setLinksClickable(true);
		// getClickableHtml makes the embedded link open the in-app web view, and
		// LinkMovementMethod is what lets the text view respond to taps on spans.
		_content.setText(getClickableHtml("定位权限未授权，请在系统设置中打开应用的定位权限<a href=\"http://help.vendor.example/?p=3073\">如何打开权限？</a>"));
		Linkify.addLinks(_content, Linkify.WEB_URLS);
		_content.setMovementMethod(LinkMovementMethod.getInstance());

		TextView button = (TextView)diyDialog.findViewById(R.id.ikonwn);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				CommonUtils.dialog.dismiss();
			}
		});
	}

	/**
	 * Same layout as showLocationAccessDialog, with the list of possible causes separated by br
	 * tags.
	 */
	public void showRecordAccessDialog()
	{
		MyDialog diyDialog = CommonUtils.getDialog(getLastActivity());
		diyDialog.setTextView("录音失败", R.id.forward_name);
		diyDialog.findViewById(R.id.double_but).setVisibility(View.GONE);
		TextView _content = (TextView)diyDialog.findViewById(R.id.content);
		_content.setVisibility(View.VISIBLE);
		_content.setAutoLinkMask(Linkify.WEB_URLS);
		_content.setLinksClickable(true);
		_content.setText(
		getClickableHtml("可能由以下原因导致：<br>" +
			"1. 录音权限未授权，请在系统设置中打开应用的录音权限<a href=\"http://help.vendor.example/?p=2733\">如何打开权限</a><br>" +
			"2. 您的声音太小，请重新尝试<br>" +
			"3. 其它应用正在使用录音功能，请将其关闭后再重新尝试")
		);
		Linkify.addLinks(_content, Linkify.WEB_URLS);
		_content.setMovementMethod(LinkMovementMethod.getInstance());

		TextView button = (TextView)diyDialog.findViewById(R.id.ikonwn);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				CommonUtils.dialog.dismiss();
			}
		});
	}

	/**
	 * Adds a ClickableSpan over the URLSpan's range with the same flags and leaves the URLSpan in
	 * place. A tap opens the URL in WebViewMobileActivity and dismisses the shared dialog if one
	 * exists.
	 */
	private void setLinkClickable(final SpannableStringBuilder clickableHtmlBuilder, final URLSpan urlSpan)
	{
		int start = clickableHtmlBuilder.getSpanStart(urlSpan);
		int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
		int flags = clickableHtmlBuilder.getSpanFlags(urlSpan);
		ClickableSpan clickableSpan = new ClickableSpan()
		{

			@Override
			public void onClick(View view)
			{
				//自定义，拦截点击事件
				Intent intent = new Intent(getBaseContext(), WebViewMobileActivity.class);
				intent.putExtra("url", urlSpan.getURL());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				if (CommonUtils.dialog != null) {
					CommonUtils.dialog.dismiss();
				}
			}
		};
		clickableHtmlBuilder.setSpan(clickableSpan, start, end, flags);
	}

	public CharSequence getClickableHtml(String html) {
	    Spanned spannedHtml = Html.fromHtml(html);
	    SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(spannedHtml);
	    // Collects every link produced by Html.fromHtml; for example, one anchor tag yields one
	    // URLSpan and one added clickable span.
	    URLSpan[] urls = clickableHtmlBuilder.getSpans(0, spannedHtml.length(), URLSpan.class);
	    for(final URLSpan span : urls) {
	        setLinkClickable(clickableHtmlBuilder, span);
	    }
	    return clickableHtmlBuilder;
	}

    /**
     * 统计用户行为
     * @param action 用户行为
     * @param recordMsg 记录信息
     */
    public void recordToUM(String action, String recordMsg)
    {
        // Puts the action and message into a HashMap extra and passes an Intent with action
        // ACTION_MobclickAgent to AppService.mob.
        HashMap<String, String> _map = new HashMap<>();
        _map.put("msg", recordMsg);
        _map.put("action", action);
        AppService.mob(new Intent(this, AppService.class).setAction("ACTION_MobclickAgent").putExtra("map", _map));
    }
}
