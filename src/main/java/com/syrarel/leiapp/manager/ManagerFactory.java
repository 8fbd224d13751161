/*
 * Holds one lazily built instance of each app manager, all created with an application context
 * kept in a static field. checkManagerFactory must set that context before the first
 * managerFactory call, because the constructor and StyleUtil.initialize receive the static field
 * itself. Each getter builds its manager on first use and returns the cached one until
 * performLogout, updateApp or resetCourseManager drops it. performLogout tears down account-bound
 * state in a fixed order, while updateApp clears a smaller set of managers.
 */
package com.syrarel.leiapp.manager;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.course.bookmark.dao.BookmarkDao;
import com.syrarel.leiapp.course.note.dao.NoteDao;
import com.syrarel.leiapp.record.dao.StudyRecordDao;
import com.syrarel.leiapp.record.dao.SyncRecordDao;
import com.syrarel.leiapp.record.dao.SyncRecordHistoryDao;
import com.syrarel.leiapp.util.StyleUtil;
import com.syrarel.leiapp.util.TimerTaskUtil;
import com.syrarel.leiapp.vote.manager.VoteManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ManagerFactory {
    /**
     * Static, so it outlives any factory instance; the constructor only assigns it while it is
     * still null.
     */
    private static Context mContext;

    private static ManagerFactory mManagerFactory;

    private AccountManager mAccountManager;
    private StoreManager mStoreManager;
    private CourseManager mCourseManager;
    private SyncManager mSyncManager;
    private PackageManagerPool mPackageManagerPool;
    private ImageManager mImageManager;
    private CommentManager mCommentManager;
    private PayManager mPayManager;
    private FeedsManager mFeedsManager;
    private QuestionManager mQuestionManager;
    private VoteManager mVoteManager;
    private MessageManager mMessageManager;

    private Class mTaskActivity;

    private ManagerFactory(Context context) {
        if (mContext == null) {
            try {
                mContext = context.getApplicationContext();
            }  catch (NullPointerException n){
                n.printStackTrace();
            }

        }
    }

    /**
     * The first call builds the factory and initializes StyleUtil with the static context; later
     * calls return the same instance.
     */
    public static ManagerFactory managerFactory() {

        if (mManagerFactory == null) {
            mManagerFactory = new ManagerFactory(mContext);
            StyleUtil.initialize(mContext);
        }
        return mManagerFactory;
    }

    /**
     * 保证mContext已初始化
     */
    public static void checkManagerFactory(Context context){
        if (mContext == null) {
            mContext = context.getApplicationContext();
        }
    }

    public Class getTaskActivity() {
        return mTaskActivity;
    }

    public void setTaskActivity(Class mTaskActivity) {
        this.mTaskActivity = mTaskActivity;
    }

    /**
     * All getters share this pattern: construct with the application context on the first call,
     * then reuse until the field is cleared.
     */
    public AccountManager accountManager() {
        if (mAccountManager == null) {
            mAccountManager = new AccountManager(mContext);
        }
        return mAccountManager;
    }

    public StoreManager storeManager() {
        if (mStoreManager == null) {
            mStoreManager = new StoreManager(mContext);
        }
        return mStoreManager;
    }

    public CourseManager courseManager() {
        if (mCourseManager == null) {
            mCourseManager = new CourseManager(mContext);
        }
        return mCourseManager;
    }
    /**
     * Closes the current course database before replacing the manager; a new manager is built even
     * when none existed.
     */
    public void resetCourseManager(){
        if(mCourseManager!=null){
            mCourseManager.closeDatabase();
            mCourseManager=null;
        }
        mCourseManager=new CourseManager(mContext);
    }
    public SyncManager syncManager() {
        if (mSyncManager == null) {
            mSyncManager = new SyncManager(mContext);
        }
        return mSyncManager;
    }

    public PackageManagerPool packageManagerPool() {
        if (mPackageManagerPool == null) {
            mPackageManagerPool = new PackageManagerPool(mContext);
        }
        return mPackageManagerPool;
    }

    public ImageManager imageManager() {
        if (mImageManager == null) {
            mImageManager = new ImageManager(mContext);
        }
        return mImageManager;
    }

    public CommentManager commentManager() {
        if (mCommentManager == null) {
            mCommentManager = new CommentManager(mContext);
        }
        return mCommentManager;
    }

    public PayManager payManager() {
        if (mPayManager == null) {
            mPayManager = new PayManager(mContext);
        }
        return mPayManager;
    }

    public FeedsManager feedbackManager() {
        if (mFeedsManager == null) {
            mFeedsManager = new FeedsManager(mContext);
        }
        return mFeedsManager;
    }

    public QuestionManager getQuestionManager() {
        if (mQuestionManager == null) {
            mQuestionManager = new QuestionManager(mContext);
        }
        return mQuestionManager;
    }

    public VoteManager getVoteManager(){
        if(mVoteManager==null){
            mVoteManager=new VoteManager(mContext);
        }
        return mVoteManager;
    }

    public MessageManager getMessageManager() {
        if (mMessageManager == null) {
            mMessageManager = new MessageManager(mContext);
        }
        return mMessageManager;
    }

    /**
     * 得到ApplicationContext
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * The DAO singletons are destroyed on every call. The rest runs only when an account manager
     * has been built since the last reset, so a second call right after the first only destroys
     * the DAOs.
     */
    public void performLogout() {
        StudyRecordDao.destroy();
        SyncRecordDao.destroy();
        SyncRecordHistoryDao.destroy();

        NoteDao.destroy();
        BookmarkDao.destroy();

        if (mAccountManager != null) {
            // Running threads and timer tasks are cancelled before any manager is dropped.
            ThreadManager.getInstance().cancelAll();
            TimerTaskUtil.newInstance().killTask();

            // 取消Tag
            Set<String> nullTag = new HashSet<String>();
            JPushInterface.setAliasAndTags(mContext, "", nullTag);
            // 清理消息
            LEIApplication.getInstance().clearNotify();
            // 清空商店数据
            mStoreManager = null;
            // 清空课程数据
            if (mCourseManager != null) {
                // The database is closed before the manager that holds it is released.
                mCourseManager.closeDatabase();
            }
            mCourseManager = null;
            // 清空同步数据
            mSyncManager = null;
            // 清空图片数据
            mImageManager = null;
            mCommentManager = null;
            mPayManager = null;
            mFeedsManager=null;
            mMessageManager = null;
            mTaskActivity = null;
            if (mQuestionManager != null) {
                mQuestionManager.closeDB();
            }

            mQuestionManager = null;

            //取消packageManager的所有请求
            if (mPackageManagerPool != null) {
                // Each package request is cancelled before the pool reference is dropped; the next
                // packageManagerPool call builds a new pool.
                ArrayList<PackageManager> packageManagers = mPackageManagerPool.getPackageManagers();
                for (PackageManager packageManager : packageManagers) {
                    packageManager.cancelPackageRequest();
                }
                mPackageManagerPool = null;
            }

            //取消所有课程下载包的请求
            LessonManagerPool lessonManagerPool = LessonManagerPool.getInstance();
            if (lessonManagerPool != null) {
                lessonManagerPool.cancelAll();
            }

            // The account is reset last, after everything tied to it has been stopped.
            mAccountManager.performReset();
            mAccountManager = null;
        }
    }

    /**
     * Drops cached managers so they are rebuilt on next access. Unlike performLogout, it closes only
     * the course database, cancels no lesson downloads and leaves the DAOs and the account untouched.
     */
    public void updateApp() {
        mAccountManager = null;
        // 清空商店数据
        mStoreManager = null;
        // 清空课程数据
        if (mCourseManager != null) {
            mCourseManager.closeDatabase();
        }
        mCourseManager = null;
        // 清空同步数据
        mSyncManager = null;
        // 清空图片数据
        mImageManager = null;

        mCommentManager = null;
        mPayManager = null;
        mFeedsManager=null;
        // The question and message managers stay cached here, while performLogout also drops them.
        mTaskActivity = null;

        //取消packageManager的所有请求
        if (mPackageManagerPool != null) {
            ArrayList<PackageManager> packageManagers = mPackageManagerPool.getPackageManagers();
            for (PackageManager packageManager : packageManagers) {
                packageManager.cancelPackageRequest();
            }
            mPackageManagerPool = null;
        }
    }
}
