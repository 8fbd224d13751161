/*
 * Shows the lessons of one purchased course as a swipeable card stack and lets the user download,
 * pause, resume and open each lesson. A private copy of the lesson list is rotated so that
 * position 0 is always the front card. onCreate restores the last rotation count, wires the
 * header, card listeners and a broadcast receiver, then loads the teaching plan whose lesson
 * indexes lock cards. onResume reads study progress to color the page indicator, and onDestroy
 * saves the rotation count. Each card registers itself as the callback of a pooled LessonManager
 * keyed by course id and lesson index, so download events change the lesson's integer status and
 * trigger a full adapter refresh that redraws every card from that status.
 */
package com.syrarel.leiapp.course.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.activity.MyStoreCourseMenuItemActivity;
import com.syrarel.leiapp.course.manager.PlanManager;
import com.syrarel.leiapp.courseparse.Lesson;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.LessonManager;
import com.syrarel.leiapp.manager.LessonManagerPool;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.record.dao.StudyRecordDao;
import com.syrarel.leiapp.record.model.LearnProgress;
import com.syrarel.leiapp.service.SyncService;
import com.syrarel.leiapp.util.ApplicationUtil;
import com.syrarel.leiapp.util.DateUtil;
import com.syrarel.leiapp.util.FileUtil;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.util.NetWorkUtil;
import com.syrarel.leiapp.util.TimeUtil;
import com.syrarel.leiapp.util.ViewUtil;
import com.syrarel.leiapp.view.GenericHeaderView;
import com.syrarel.leiapp.view.PageControlView;
import com.syrarel.leiapp.view.factory.ViewFactory;
import com.syrarel.leiapp.widget.AnimationProgressView;
import com.syrarel.leiapp.widget.flingswipe.SwipeFlingAdapterView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Expects the intent extra GenericActivityCoursePositionInt to select an existing course, because
 * mStoreCourse is dereferenced directly in onCreate, onResume and onDestroy.
 */
public class LessonActivity extends BaseActivity {

    /**
     * Broadcast action that makes the receiver reload the teaching plan. It is added to the same
     * filter as the course sync action.
     */
    public static final String LESSON_PLAN = "LESSON_PLAN";

    private GenericHeaderView mGenericHeaderView;

    /**
     * Rotated working copy of the course's lessons. Position 0 is the front card, and swipes move
     * lessons between the two ends, so positions here generally differ from lesson indexes.
     */
    private ArrayList<Lesson> mLessons;
    private PageControlView mIndicator;
    /**
     * Count of left rotations applied to the original lesson order, kept within 0..size-1 by the
     * swipe handlers. It is shown as the indicator page and saved on destroy as
     * lastIndex_<courseId>.
     */
    private int mCurrent = 0;

    private SwipeFlingAdapterView flingContainer;

    private LessonAdapter mAdapter;

    /**
     * Study progress keyed by lesson index. It is loaded in onResume and read by each card to draw
     * its progress and score rings, and it is null until onResume has run.
     */
    private HashMap<Integer, LearnProgress> mLessonLearnProgress;

    private int mStoreCoursePosition;
    private StoreCourse mStoreCourse;

    private ImageView mFirstRemindImageView;

    /**
     * Preference key, in the preferences named after this class, that reads true until the user
     * taps through both guide images.
     */
    private final String REMIND_IMAGE = "lessonactivity_remind_4.0";

    /**
     * Lesson indexes whose progress is below 100 but whose study time is above zero. Rebuilt on
     * every onResume.
     */
    private List<Integer> mLearningIndexs = new ArrayList<Integer>();
    /**
     * Lesson indexes whose computed progress is exactly 100. Rebuilt on every onResume.
     */
    private List<Integer> mFinishIndexs = new ArrayList<Integer>();

    private ImageView mFirstRemindImageView1;

    /**
     * Lesson indexes locked by the teaching plan. Cards for these indexes ignore item clicks and
     * show the lock layout instead of the action button.
     */
    private Vector<Integer> mLoackIndexs = new Vector<Integer>();

    /**
     * A single layout params instance shared by every card view. onCreate centers it and gives it
     * equal 10dp side margins.
     */
    private FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
    /**
     * Created in the constructor with this activity and used only by loadPlanData.
     */
    private PlanManager mPlanManager;
    /**
     * Registered at the end of onCreate and unregistered in onDestroy. It handles both the course
     * sync result and LESSON_PLAN.
     */
    private BroadcastReceiver mSyncResultReceiver;

    public LessonActivity() {
        mPlanManager = new PlanManager(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_layout);

        // The params are finished before the adapter is attached, so the first cards bound already
        // get the centering and margins.
        params.gravity = Gravity.CENTER;
        params.leftMargin = MetrisUtil.dip2Pixel(getBaseContext(), 10);
        params.rightMargin = params.leftMargin;

        // -1 is the fallback when the extra is missing. The same position is passed on to the menu
        // screen, the lesson screens and the sync lookup.
        mStoreCoursePosition = getIntent().getIntExtra(
                "GenericActivityCoursePositionInt", -1);
        mStoreCourse = ManagerFactory.managerFactory().courseManager()
                .getMyStoreCourse(mStoreCoursePosition);
        // Cloning lets the swipe handlers reorder mLessons without changing the order of the
        // course's own lesson list. onResume and updateLessonSatus still read that list in its
        // original order.
        Object clone = mStoreCourse.getCourse().getLessons().clone();
        if (clone != null) {
            mLessons = (ArrayList<Lesson>) clone;
        }
        if (mLessons != null && mLessons.size() > 0) {

            // 上次学习的index在该课程内栈顶部
            int index = getSharedPreferences(getClass().getSimpleName(),
                    Context.MODE_PRIVATE).getInt(
                    "lastIndex_" + mStoreCourse.getId(),
                    mLessons.get(0).getIndex());

            // With five lessons and a saved value of 2, the loop moves the first two lessons to
            // the end, giving the order 2,3,4,0,1. When nothing is saved, the default is the first
            // lesson's own index; a value of 0 skips the rotation.
            if (index != 0) {
                ArrayList<Lesson> tempLessons = new ArrayList<Lesson>();
                for (int i = 0; i < index; i++) {
                    if (mLessons.size() > 0) {
                        tempLessons.add(mLessons.get(0));
                        mLessons.remove(0);
                    }
                }
                mLessons.addAll(tempLessons);
            }

            // mCurrent takes the same value, so it counts rotations rather than naming a lesson.
            // onDestroy writes it back under the same key.
            mCurrent = index;
        }

        // The indicator has one page per lesson and starts on the restored rotation count.
        // Learning and finished indexes are supplied later by onResume, and locked ones by
        // loadPlanData.
        mIndicator = (PageControlView) findViewById(R.id.indicator);
        mIndicator.setTotalPage(mLessons.size());
        mIndicator.setCurrentPage(mCurrent);
        mIndicator.setFinishColor(Color.rgb(158, 220, 106));
        mIndicator.setLearningColor(Color.rgb(255, 201, 117));
        mIndicator.setSpacing(MetrisUtil.dip2Pixel(getBaseContext(), 5));
        mIndicator.setHighlightColor(getResources().getColor(R.color.white));
        mIndicator.setBackgroundColor(Color.rgb(213, 213, 213));

        mGenericHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
        mGenericHeaderView.showBackButton();
        // Title shows the lesson count, for example 单元(12) for twelve lessons.
        mGenericHeaderView.setTitle(String.format("单元(%d)", mLessons.size()));
        // The more button opens the course menu for the same course position. The hardware menu
        // key in onKeyDown does the same.
        mGenericHeaderView.setRightButton(R.drawable.selector_more,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getBaseContext(),
                                MyStoreCourseMenuItemActivity.class);
                        intent.putExtra("GenericActivityCoursePositionInt",
                                mStoreCoursePosition);
                        startActivity(intent);
                    }
                });
        mGenericHeaderView.setOnSyncClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a network only a toast is shown. Otherwise the header sync animation
                // starts and keeps running until the receiver gets the sync course broadcast.
                if (!isNetworkAvailable()) {
                    showMsg(R.string.package_download_none_network_message, TOAST_SHORT);
                } else {
                    // The course is looked up again by position, and its id tells SyncService
                    // which course to sync.
                    StoreCourse course = ManagerFactory.managerFactory()
                            .courseManager()
                            .getMyStoreCourse(mStoreCoursePosition);
                    Mobclick("COURSE_SYNC");
                    mGenericHeaderView.startSyncAnimation(true);
                    Intent syncService = new Intent(getApplicationContext(),
                            SyncService.class);
                    syncService.setAction("sync");
                    syncService.putExtra("GET_RECORD_FROM_SERVER", true);
                    syncService.putExtra("courseID", course.getId());
                    startService(syncService);
                }
            }
        });

        flingContainer = (SwipeFlingAdapterView) findViewById(R.id.frame);

        mAdapter = new LessonAdapter();
        flingContainer.setAdapter(mAdapter);
        // set the listener and the adapter
        flingContainer
                .setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClicked(final int itemPosition,
                                              Object dataObject) {

                        // itemPosition refers to the rotated mLessons. The lock check and the
                        // extra therefore use the lesson's own index, not the position.
                        if (mLoackIndexs.contains(mLessons.get(itemPosition)
                                .getIndex())) {
                            return;
                        }

                        // A lesson with null or empty sections is not opened. When it is not
                        // locked, the adapter shows it with the un-online layout.
                        if (mLessons.get(itemPosition).getSections() == null
                                || mLessons.get(itemPosition).getSections()
                                .size() < 1) {
                            return;
                        }

                        // The lesson screen receives the course position and the lesson index, the
                        // same extras the card's button sends for a lesson with status 1.
                        Intent intent = new Intent(getBaseContext(),
                                LessonActivitiesActivity.class);
                        intent.putExtra("GenericActivityCoursePositionInt",
                                mStoreCoursePosition);
                        intent.putExtra("GenericActivityCourseLessonPositionInt",
                                mLessons.get(itemPosition).getIndex());
                        startActivity(intent);
                    }
                });

        flingContainer.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
            @Override
            public void removeFirstObjectInAdapter() {
            }

            @Override
            public void onLeftCardExit(Object dataObject) {

                // A left exit advances mCurrent with wrap-around and moves the front lesson to the
                // back. With five lessons, 4 becomes 0.
                if (mCurrent == mLessons.size() - 1) {
                    mCurrent = 0;
                } else {
                    mCurrent++;
                }

                mIndicator.setCurrentPage(mCurrent);

                // remove(Object) drops the first element equal to it, which is position 0 here.
                // Re-adding appends it, so the list size never changes.
                Lesson lesson = mLessons.get(0);

                mLessons.remove(lesson);
                mLessons.add(lesson);
                // The refresh rebinds all cards from the new order, so the next lesson becomes the
                // front card.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onRightCardExit(Object dataObject) {

                // A right exit is the reverse: mCurrent steps back, wrapping 0 to size-1, and the
                // last lesson is moved to the front.
                if (mCurrent == 0) {
                    mCurrent = mLessons.size() - 1;
                } else {
                    mCurrent--;
                }

                mIndicator.setCurrentPage(mCurrent);

                Lesson lesson = mLessons.get(mLessons.size() - 1);

                mLessons.remove(lesson);
                mLessons.add(0, lesson);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {
            }

            @Override
            public void onScroll(float scrollProgressPercent) {
            }
        });

        mFirstRemindImageView = (ImageView) findViewById(R.id.first_remind_imageview1);

        mFirstRemindImageView1 = (ImageView) findViewById(R.id.first_remind_imageview);

        showFirstRemind();

        // Handles both actions in the filter below. Registration happens once per create and is
        // paired with the unregister in onDestroy.
        mSyncResultReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Any action other than LESSON_PLAN stops the header sync animation; with this
                // filter, that can only be the sync course action.
                if (intent.getAction().equals(LESSON_PLAN)) {
                    loadPlanData();
                } else {
                    mGenericHeaderView.startSyncAnimation(false);

                }
            }
        };
        IntentFilter filter = new IntentFilter("com.syrarel.leiapp.action.sync_course");
        filter.addAction(LESSON_PLAN);
        registerReceiver(mSyncResultReceiver, filter);

        // The plan is loaded on every create, and the receiver can trigger the load again later.
        loadPlanData();
    }

    /**
     * Only when a network is connected, checks on a background thread whether each downloaded
     * lesson's server file has changed. For every lesson of the course with status 1, it sends a
     * HEAD request for the download URL. It formats the Last-Modified header as "Last-Modified:
     * value" and compares it with the string stored in the courses preferences under LessonManager
     * name + course id + lesson id. A differing stored value sets status 7, which the card shows
     * as an update prompt; a missing stored value leaves the status as it is.
     */
    private void updateLessonSatus() {
        if (NetWorkUtil.isNetWorkConnected(this)) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Iterates the course's own list. Any changed status is copied to the mLessons
                    // entry with the same lesson index, because the cards are bound from mLessons.
                    for (Lesson lesson : mStoreCourse.getCourse().getLessons()) {
                        if (lesson.getStatus() == 1) {
                            String file = lesson.downloadPath(mStoreCourse);
                            try {
                                // Reading the header field performs the request. An exception for
                                // one lesson is printed and the loop continues with the next
                                // lesson.
                                HttpURLConnection conn = (HttpURLConnection) new URL(
                                        file).openConnection();
                                conn.setRequestMethod("HEAD");
                                String modifyDate = conn
                                        .getHeaderField("Last-Modified");
                                modifyDate = String.format("Last-Modified: %s",
                                        modifyDate);
                                String key = String.format("%s%s%s",
                                        LessonManager.class.getSimpleName(),
                                        mStoreCourse.getId(), lesson.getId());
                                String updateTime = LEIApplication
                                        .getInstance().getSharePref("courses")
                                        .getString(key, null);
                                if (updateTime != null
                                        && !updateTime.equals(modifyDate)) {
                                    lesson.setStatus(7);
                                    for (Lesson lesson1 : mLessons) {
                                        if (lesson1.getIndex() == lesson
                                                .getIndex()) {
                                            lesson1.setStatus(lesson.getStatus());
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The adapter is refreshed once on the UI thread, after all lessons have been
                    // checked.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Shows a progress dialog and asks PlanManager for this user's plan for the course. The
     * returned set of lesson indexes becomes the lock set shown on the indicator and the cards.
     */
    private void loadPlanData() {
        showProgressDialog();
        // Returning true consumes every key, including back, so the dialog closes only through
        // hideProgressDialog in one of the two callbacks.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                return true;
            }
        });
        progressDialog.setLoadingText("正在获取教学计划");
        // The class id argument is always -1 here. The course id is trimmed and parsed with
        // Integer.valueOf, which throws NumberFormatException for a non-numeric id.
        int _classID = -1;
        mPlanManager.getCourseLesson(mAccount.getUserID(), Integer.valueOf(mStoreCourse
                .getId().trim()), _classID, new PlanManager.IPlanManagerCallback() {

            @Override
            public void onGetSuccessed(Set<Integer> indexs) {
                hideProgressDialog();

                // The lock set is replaced, not merged, and a null result leaves no lesson locked.
                mLoackIndexs.clear();

                if (indexs != null) {
                    mLoackIndexs.addAll(indexs);
                }

                mIndicator.setLockIndexs(mLoackIndexs);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onGetFailed(String msg) {
                // On failure only the dialog is hidden, so the previous locks and indicator remain
                // as they were.
                hideProgressDialog();
            }
        });
    }

    /**
     * Two-step guide that shows while the stored flag is true, which is the default on first run.
     * Tapping the first image swaps it for the second, and tapping the second calls
     * hideFirstRemind.
     */
    private void showFirstRemind() {


        boolean remind = LEIApplication.getInstance()
                .getSharePref(getClass().getSimpleName())
                .getBoolean(REMIND_IMAGE, true);
        if (remind) {
            mFirstRemindImageView.setVisibility(View.VISIBLE);
            mFirstRemindImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mFirstRemindImageView.setVisibility(View.GONE);
                    mFirstRemindImageView1.setVisibility(View.VISIBLE);
                }
            });
            mFirstRemindImageView1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideFirstRemind();
                }
            });
        }
    }

    /**
     * The flag is written only while the second image is still showing, so taps after it is gone
     * do nothing. commit writes it synchronously before the image hides.
     */
    private void hideFirstRemind() {
        if (mFirstRemindImageView1.getVisibility() != View.GONE) {
            SharedPreferences pref = LEIApplication.getInstance()
                    .getSharePref(getClass().getSimpleName());
            pref.edit().putBoolean(REMIND_IMAGE, false).commit();
            mFirstRemindImageView1.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes each lesson's progress from StudyRecordDao every time the screen returns.
     * Progress made in a lesson screen therefore shows on the indicator and cards without
     * recreating the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mFinishIndexs.clear();
        mLearningIndexs.clear();

        mLessonLearnProgress = StudyRecordDao.getInstance(getBaseContext())
                .getLessonsProgress(Integer.valueOf(mStoreCourse.getId()));

        // Progress keys are lesson indexes, used here as positions in the course's original list,
        // not in the rotated mLessons.
        List<Lesson> lessons = mStoreCourse.getCourse().getLessons();
        if (mLessonLearnProgress != null) {
            Iterator<Integer> keys = mLessonLearnProgress.keySet().iterator();
            while (keys.hasNext()) {
                Integer lessonIndex = keys.next();
                LearnProgress pro = mLessonLearnProgress.get(lessonIndex);
                // A key past the end of the lesson list is logged and skips calc. The entry is
                // still classified by whatever progress values it already holds.
                try {
                    pro.calc(lessons.get(lessonIndex).getPageSize());
                }catch (IndexOutOfBoundsException e){
                    e.printStackTrace();
                }

                // Progress of exactly 100 counts as finished. Otherwise, any study time above zero
                // counts as learning, for example 80 percent with 300 seconds. Zero study time is
                // neither.
                if (pro.getProgress() == 100) {
                    mFinishIndexs.add(lessonIndex);
                } else {
                    if (pro.getStudyTime() > 0){
                        mLearningIndexs.add(lessonIndex);
                    }

                }
            }

            // The indicator lists are replaced only when a progress map exists. The adapter
            // refresh below runs in both cases, so cards read the new map.
            mIndicator.setLearningIndexs(mLearningIndexs);
            mIndicator.setFinishIndexs(mFinishIndexs);
            mIndicator.update();
        }

        mAdapter.notifyDataSetChanged();
    }


    /**
     * Saves the rotation count under the key onCreate reads, so reopening the course shows the
     * same front card. The guard skips the save when there are no lessons. The receiver registered
     * in onCreate is released here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mLessons != null && mLessons.size() > 0) {
            getSharedPreferences(getClass().getSimpleName(),
                    Context.MODE_PRIVATE)
                    .edit()
                    .putInt("lastIndex_" + mStoreCourse.getId(), mCurrent)
                    .commit();
        }

        if (mSyncResultReceiver != null)
            unregisterReceiver(mSyncResultReceiver);
    }

    /**
     * The menu key opens the course menu, and the event still goes on to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            Intent intent = new Intent(getBaseContext(),
                    MyStoreCourseMenuItemActivity.class);
            intent.putExtra("GenericActivityCoursePositionInt",
                    mStoreCoursePosition);
            startActivity(intent);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Card for one lesson that also serves as the LessonManager callback for that lesson, so
     * download events update mLesson's status and refresh the whole adapter. Because the adapter
     * reuses these views, each bind calls setLesson first. setLock and setUnOnline read the bound
     * lesson's status.
     */
    class LessonItemView extends FrameLayout implements
            LessonManager.LessonManagerCallback {

        private Lesson mLesson;
        private AnimationProgressView mProgressView;
        private AnimationProgressView mScoreProgressView;
        private ImageView mMaskLayout;

        private RelativeLayout mDownloadProgressLayout;
        private TextView mDownloadProgressTextView;
        private TextView mDownloadingTextView;
        private ImageView mLessonNotDownloadRemindImageView;

        private TextView mTitleTextView;

        private LinearLayout mProgressLaoyout;
        private LinearLayout mNotDownloadLayout;
        private LinearLayout mUnitLockLayout, mUnitUnOnlineLayout;

        private Button mDownloadAndStartStudyButton;

        private TextView mProgress, mStudyTime, mScore;

        public LessonItemView(Context context) {
            super(context);
            createView();
        }

        /**
         * Inflates the card layout into this view and caches its children. The button listener
         * decides its action from the lesson's status at click time, not at bind time.
         */
        private void createView() {
            ViewUtil.inflate(getBaseContext(), this, R.layout.lesson_item_layout);
            mProgressView = (AnimationProgressView) findViewById(R.id.course_progress_progressview);
            mScoreProgressView = (AnimationProgressView) findViewById(R.id.course_score_progressview);
            mMaskLayout = (ImageView) findViewById(R.id.lesson_mask_layout);
            mDownloadProgressLayout = (RelativeLayout) findViewById(R.id.lesson_download_progress_layout);
            mDownloadProgressTextView = (TextView) findViewById(R.id.lesson_download_progress_textview);
            mDownloadingTextView = (TextView) findViewById(R.id.lesson_downloading_textview);
            mLessonNotDownloadRemindImageView = (ImageView) findViewById(R.id.lesson_nodownload_remind_imageview);
            mTitleTextView = (TextView) findViewById(R.id.lesson_title_textview);
            mProgressLaoyout = (LinearLayout) findViewById(R.id.progress_layout);
            mNotDownloadLayout = (LinearLayout) findViewById(R.id.not_download_remind_linearlayout);
            mUnitLockLayout = (LinearLayout) findViewById(R.id.unit_lock_layout);
            mUnitUnOnlineLayout = (LinearLayout) findViewById(R.id.unit_unOnline_layout);
            mDownloadAndStartStudyButton = (Button) findViewById(R.id.downloadAndStart_button);
            mProgress = (TextView) findViewById(R.id.progress_textview);
            mStudyTime = (TextView) findViewById(R.id.studytime_textview);
            mScore = (TextView) findViewById(R.id.score_textview);


            mDownloadAndStartStudyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public void onClick(View v) {
                    // mLesson is null only before the first setLesson call.
                    if (mLesson == null)
                        return;

                    // The Wi-Fi-only setting reads true when it has never been stored.
                    final boolean settingWifi = LEIApplication
                            .getInstance()
                            .getSharePref("BankAppSharedPreference")
                            .getBoolean(
                                    "BankAppSharedPreferenceKeySettingWifi",
                                    true);


                    // Statuses 0, 6 and 7 start a new download after the network, expiry and Wi-Fi
                    // checks. Status 2 pauses, 3 resumes after the same checks, and 1 opens the
                    // lesson.
                    if (mLesson.getStatus() == 0
                            || mLesson.getStatus() == 6
                            || mLesson.getStatus() == 7) {
                        if (!isNetworkAvailable()) {
                            showMsg(R.string.package_download_none_network_message, Toast.LENGTH_SHORT);
                            return;
                        }
                        // An expired course limit blocks both starting and resuming a download,
                        // with the same toast.
                        if (DateUtil.isExpire(mStoreCourse.getLimit())) {
                            showMsg("该课程已过期，暂不能下载！", Toast.LENGTH_SHORT);
                            return;
                        }
                        // 仅允许 Wi-Fi 下载时，非 Wi-Fi 网络先确认
                        if (settingWifi && LEIApplication.getInstance().checkNetworkInfo() != 1) {
                            // The confirmation's positive button starts the download and its
                            // negative one only dismisses. The dialog is skipped once the activity
                            // is finishing.
                            AlertDialog.Builder dialogBuilder = ViewFactory
                                    .createDialogBuilder(
                                            LessonActivity.this,
                                            AlertDialog.THEME_HOLO_LIGHT,
                                            "",
                                            getResources()
                                                    .getString(
                                                            R.string.package_download_none_wifi_confirm),
                                            -1);
                            dialogBuilder.setPositiveButton("下载",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            startDownload();
                                        }
                                    });
                            dialogBuilder.setNegativeButton("先不下载",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            if (!isFinishing()) {
                                dialogBuilder.create().show();
                            }
                        } else {
                            startDownload();
                        }
                    } else if (mLesson.getStatus() == 2) {
                        // pauseDownload only changes state; the refresh at the end of this handler
                        // redraws the card as paused.
                        pauseDownload();
                    } else if (mLesson.getStatus() == 3) {
                        if (!isNetworkAvailable()) {
                            showMsg(R.string.package_download_none_network_message, Toast.LENGTH_SHORT);
                            return;
                        }
                        if (DateUtil.isExpire(mStoreCourse.getLimit())) {
                            showMsg("该课程已过期，暂不能下载！", Toast.LENGTH_SHORT);
                            return;
                        }
                        // On the confirmation path a paused lesson goes through startDownload,
                        // which reattaches to a pooled manager when one exists. The direct path
                        // calls resumeDownload.
                        if (settingWifi && LEIApplication.getInstance().checkNetworkInfo() != 1) {
                            AlertDialog.Builder dialogBuilder = ViewFactory
                                    .createDialogBuilder(
                                            LessonActivity.this,
                                            AlertDialog.THEME_HOLO_LIGHT,
                                            "",
                                            getResources()
                                                    .getString(
                                                            R.string.package_download_none_wifi_confirm),
                                            -1);
                            dialogBuilder.setPositiveButton("下载",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            startDownload();
                                        }
                                    });
                            dialogBuilder.setNegativeButton("先不下载",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            if (!LessonActivity.this.isFinishing()) {
                                dialogBuilder.create().show();
                            }
                        } else {
                            resumeDownload();
                        }
                    } else if (mLesson.getStatus() == 1) {
                        Intent intent = new Intent(getBaseContext(),
                                LessonActivitiesActivity.class);
                        intent.putExtra("GenericActivityCoursePositionInt",
                                mStoreCoursePosition);
                        intent.putExtra("GenericActivityCourseLessonPositionInt",
                                mLesson.getIndex());
                        startActivity(intent);
                        return;
                    }

                    mAdapter.notifyDataSetChanged();
                }
            });
        }


        /**
         * Locking hides and disables the action button and shows the lock layout. A status 1
         * lesson also gets the mask, other statuses lose it, and status 0 hides the not-downloaded
         * layout. Unlocking hides the mask and lock layout, restores the button, and shows the
         * not-downloaded layout again for status 0.
         */
        public void setLock(boolean lock) {

            if (lock) {
                mUnitLockLayout.setVisibility(VISIBLE);
                mDownloadAndStartStudyButton.setClickable(false);
                mDownloadAndStartStudyButton.setVisibility(GONE);

                if (mLesson.getStatus() == 0) {
                    mNotDownloadLayout.setVisibility(GONE);
                } else if (mLesson.getStatus() == 1) {
                    mMaskLayout.setVisibility(VISIBLE);
                } else {
                    mMaskLayout.setVisibility(GONE);

                }
            } else {
                mMaskLayout.setVisibility(GONE);
                mUnitLockLayout.setVisibility(GONE);
                mDownloadAndStartStudyButton.setVisibility(VISIBLE);
                mDownloadAndStartStudyButton.setClickable(true);

                if (mLesson.getStatus() == 0) {
                    mNotDownloadLayout.setVisibility(VISIBLE);
                }

            }
        }

        /**
         * Applies the same visibility rules as setLock, but to the un-online layout. The adapter
         * calls it only for unlocked lessons.
         */
        public void setUnOnline(boolean unOnline) {
            if (unOnline) {
                mUnitUnOnlineLayout.setVisibility(VISIBLE);
                mDownloadAndStartStudyButton.setClickable(false);
                mDownloadAndStartStudyButton.setVisibility(GONE);

                if (mLesson.getStatus() == 0) {
                    mNotDownloadLayout.setVisibility(GONE);
                } else if (mLesson.getStatus() == 1) {
                    mMaskLayout.setVisibility(VISIBLE);
                } else {
                    mMaskLayout.setVisibility(GONE);

                }

            } else {
                mMaskLayout.setVisibility(GONE);
                mUnitUnOnlineLayout.setVisibility(GONE);
                mDownloadAndStartStudyButton.setVisibility(VISIBLE);
                mDownloadAndStartStudyButton.setClickable(true);
                if (mLesson.getStatus() == 0) {
                    mNotDownloadLayout.setVisibility(VISIBLE);
                }
            }
        }

        /**
         * Binds a lesson to this card. It checks the local files, reattaches to a running
         * download, sets the title and then redraws from the status.
         */
        public void setLesson(final Lesson lesson) {
            mLesson = lesson;
            // Lesson folder path with a 1-based, two-digit lesson number. Index 0 gives
            // lesson-01/image/ inside course_extract_<userId>_<courseId> under the app's space
            // directory.
            String sourseFile = String
                    .format("%s/course_extract_%s_%s/lesson-%02d/image/",
                            ApplicationUtil
                                    .getSpaceDirectory(getBaseContext()),
                            mAccount.getUserID() + "", mStoreCourse.getId(),
                            lesson.getIndex() + 1);

            // 已下载但本地资源缺失时标记为需重新下载
            if (mLesson.getStatus() == 1
                    && !FileUtil.validLessonResourse(sourseFile)) {
                mLesson.setStatus(6);
            }

            // A pooled manager for courseId-index means a download for this lesson is in progress.
            // Pointing its callback at this card keeps events reaching the card that now shows the
            // lesson, including after views are recycled or the activity is reopened.
            if (LessonManagerPool.getInstance().hasLessonManager(
                    mStoreCourse.getId() + "-" + mLesson.getIndex())) {
                LessonManagerPool
                        .getInstance()
                        .getLessonManager(
                                mStoreCourse.getId() + "-" + mLesson.getIndex())
                        .setLessonManagerCallback(LessonItemView.this);
            }

            // Lessons are numbered from 1 in the title, so index 0 shows as "1 " followed by the
            // title.
            mTitleTextView.setText((lesson.getIndex() + 1) + " "
                    + lesson.getTitle());
            // Status 4 is rewritten as 0, so the card shows the not-downloaded prompt and the
            // button starts a new download.
            if (mLesson.getStatus() == 4) {
                mLesson.setStatus(0);
            }
            updateViewStatus();
        }

        /**
         * Chooses the layout from the status. Statuses 0 and 6 share the download prompt in the
         * final else branch, 7 shows the update prompt, 2 and 3 show download progress with byte
         * counts, 1 shows study progress, and 5 shows extraction. Any other value leaves the
         * visibility from the previous bind untouched.
         */
        private void updateViewStatus() {
            // The button is re-enabled first because status 5 disables it and card views are
            // reused across lessons.
            mDownloadAndStartStudyButton.setEnabled(true);
            if (mLesson.getStatus() != 0 && mLesson.getStatus() != 6) {
                if (mLesson.getStatus() == 7) {
                    mNotDownloadLayout.setVisibility(View.VISIBLE);
                    mLessonNotDownloadRemindImageView
                            .setVisibility(View.VISIBLE);
                    mDownloadProgressLayout.setVisibility(View.GONE);
                    if (mLesson.getStatus() == 6) {
                        mDownloadingTextView.setText("音视频文件可能已被删除，请重新下载");
                    } else {
                        mDownloadingTextView.setText("请更新本单元的音视频文件");
                    }
                    mProgressLaoyout.setVisibility(View.GONE);
                    // The update prompt resets the lesson's download progress to 0 and switches
                    // the button to the update style.
                    mLesson.setProgress(0);
                    mDownloadAndStartStudyButton
                            .setBackgroundResource(R.drawable.download_button_update_shape);
                    mDownloadAndStartStudyButton.setText("更新音视频");
                } else if (mLesson.getStatus() == 2) {
                    mNotDownloadLayout.setVisibility(View.VISIBLE);
                    mLessonNotDownloadRemindImageView.setVisibility(View.GONE);
                    mDownloadProgressLayout.setVisibility(View.VISIBLE);
                    // The percentage is the lesson's own progress field. The byte counts format
                    // getCurrent and getLength through FileUtil.getFileSize.
                    mDownloadProgressTextView
                            .setText(mLesson.getProgress() + "%");

                    mDownloadingTextView
                            .setText(String
                                    .format("正在下载 %s/%s",
                                            FileUtil.getFileSize(mLesson
                                                    .getCurrent()), FileUtil
                                                    .getFileSize(mLesson
                                                            .getLength())));
                    mProgressLaoyout.setVisibility(View.GONE);
                    mDownloadAndStartStudyButton.setText("暂停");
                } else if (mLesson.getStatus() == 3) {
                    mNotDownloadLayout.setVisibility(View.VISIBLE);
                    mLessonNotDownloadRemindImageView.setVisibility(View.GONE);
                    mDownloadProgressLayout.setVisibility(View.VISIBLE);
                    mDownloadProgressTextView.setText(mLesson.getProgress() + "%");
                    mDownloadingTextView.setText(String.format("已暂停 %s/%s",
                            FileUtil.getFileSize(mLesson.getCurrent()),
                            FileUtil.getFileSize(mLesson.getLength())));

                    mProgressLaoyout.setVisibility(View.GONE);
                    mDownloadAndStartStudyButton.setText("继续下载");
                } else if (mLesson.getStatus() == 1) {
                    mNotDownloadLayout.setVisibility(View.GONE);
                    mProgressLaoyout.setVisibility(View.VISIBLE);
                    mDownloadAndStartStudyButton.setText("继续学习");
                    // Progress and score rings turn green only at exactly 100 and are orange
                    // otherwise. Without a record for this index, the card shows 0%, a 0 score and
                    // 00:00:00.
                    if (mLessonLearnProgress != null
                            && mLessonLearnProgress.containsKey(mLesson.getIndex())) {
                        LearnProgress learnProgress = mLessonLearnProgress.get(mLesson.getIndex());
                        learnProgress.calc(mLesson.getPageSize());
                        mProgress.setText(String.format("%d%%", learnProgress.getProgress()));
                        mStudyTime.setText("累计学习时间: " + TimeUtil.secondToString(learnProgress.getStudyTime()));
                        mScore.setText(learnProgress.getScore() + "");
                        if (learnProgress.getScore() == 100) {
                            mScoreProgressView.setCricleProgressColor(
                                    getResources().getColor(R.color.green));
                        } else {
                            mScoreProgressView.setCricleProgressColor(
                                    Color.rgb(255, 136, 0));
                        }
                        if (learnProgress.getProgress() == 100) {
                            mProgressView.setCricleProgressColor(
                                    getResources().getColor(R.color.green));
                        } else {
                            mProgressView.setCricleProgressColor(
                                    Color.rgb(255, 136, 0));
                        }
                        mProgressView.setProgress(learnProgress.getProgress());
                        mScoreProgressView.setProgress(learnProgress.getScore());
                        // Zero study time keeps the start-study label even when a record exists,
                        // instead of the continue label set above.
                        if (learnProgress.getStudyTime() == 0) {
                            mDownloadAndStartStudyButton.setText("开始学习");
                        }
                    } else {
                        mDownloadAndStartStudyButton.setText("开始学习");
                        mProgress.setText("0%");
                        mScore.setText("0");
                        mScoreProgressView.setCricleProgressColor(
                                Color.rgb(255, 136, 0));
                        mProgressView.setCricleProgressColor(
                                Color.rgb(255, 136, 0));
                        mProgressView.setProgress(0);
                        mScoreProgressView.setProgress(0);
                        mStudyTime.setText("累计学习时间: 00:00:00");
                    }

                } else if (mLesson.getStatus() == 5) {
                    // During extraction the card shows 100% with the extracting text, and the
                    // button is disabled until the status changes.
                    mNotDownloadLayout.setVisibility(View.VISIBLE);
                    mLessonNotDownloadRemindImageView.setVisibility(View.GONE);
                    mDownloadProgressLayout.setVisibility(View.VISIBLE);
                    mDownloadProgressTextView.setText("100%");
                    mDownloadingTextView.setText("正在解压...");
                    mDownloadAndStartStudyButton.setText("解压中");
                    mDownloadAndStartStudyButton.setEnabled(false);
                    mProgressLaoyout.setVisibility(View.GONE);
                }
            } else {
                mNotDownloadLayout.setVisibility(View.VISIBLE);
                mLessonNotDownloadRemindImageView.setVisibility(View.VISIBLE);
                mDownloadProgressLayout.setVisibility(View.GONE);
                if (mLesson.getStatus() == 6) {
                    mDownloadingTextView.setText("音视频文件可能已被删除，请重新下载");
                } else {
                    mDownloadingTextView.setText("还未下载本单元的音视频文件");
                }
                mProgressLaoyout.setVisibility(View.GONE);
                mDownloadAndStartStudyButton.setText("下载音视频");
            }
        }

        /**
         * Puts the card in its preparing state at once. It then reattaches to an existing pooled
         * manager, or, if the pool accepts another download, creates a LessonManager and requests
         * the lesson with this card as callback.
         */
        private void startDownload() {
            Mobclick("LESSON_DOWNLOAD_BEGIN");
            mDownloadAndStartStudyButton.setText("暂停");

            mNotDownloadLayout.setVisibility(View.VISIBLE);
            mLessonNotDownloadRemindImageView.setVisibility(View.GONE);
            mDownloadProgressLayout.setVisibility(View.VISIBLE);

            mDownloadingTextView.setText("准备下载");

            if (LessonManagerPool.getInstance().hasLessonManager(
                    mStoreCourse.getId() + "-" + mLesson.getIndex())) {
                LessonManagerPool
                        .getInstance()
                        .getLessonManager(
                                mStoreCourse.getId() + "-" + mLesson.getIndex())
                        .setLessonManagerCallback(LessonItemView.this);
            } else {

                // When the pool is full, the toast reports the limit and the preparing labels set
                // above stay until the next refresh.
                if (LessonManagerPool.getInstance().canAddDownload()) {
                    LessonManager lessonManager = new LessonManager(getBaseContext());
                    try {
                        // The manager is added to the pool only if requestLesson returns without
                        // throwing.
                        lessonManager.requestLesson(mStoreCourse, mLesson, LessonItemView.this);
                        LessonManagerPool.getInstance()
                                .addLessonManager(lessonManager);

                    } catch (Exception e) {
                        // requestLesson has reported a full storage itself and set status 0.
                        if (mLesson.getStatus() != 0) {
                            onLessonRequestFail(e.toString());
                        }
                    }
                } else {
                    showMsg("最多支持三个单元同时下载！",
                            Toast.LENGTH_SHORT);
                }
            }
        }

        /**
         * At progress 100 the tap only shows the extracting toast, and nothing is paused.
         * Otherwise the pooled manager for this lesson is removed and the status set to 3, so a
         * later resume goes through startDownload.
         */
        private void pauseDownload() {
            if (mLesson.getProgress() == 100) {
                showMsg("正在解压中...", Toast.LENGTH_SHORT);
            } else {
                Mobclick("LESSON_DOWNLOAD_PAUSE");
                if (LessonManagerPool.getInstance().hasLessonManager(
                        mStoreCourse.getId() + "-" + mLesson.getIndex()))
                    LessonManagerPool.getInstance().removeLessonManager(
                            mStoreCourse.getId() + "-" + mLesson.getIndex());

                mLesson.setStatus(3);
            }
        }

        /**
         * The pool limit is checked first, even when a manager for this lesson is still pooled. A
         * pooled manager is resumed, and it is dropped from the pool if resume throws. Without
         * one, startDownload creates a new request.
         */
        private void resumeDownload() {

            if (!LessonManagerPool.getInstance().canAddDownload()) {
                showMsg("最多支持三个单元同时下载！",
                        Toast.LENGTH_SHORT);
            } else {
                if (LessonManagerPool.getInstance().hasLessonManager(
                        mStoreCourse.getId() + "-" + mLesson.getIndex())) {
                    try {
                        LessonManagerPool
                                .getInstance()
                                .getLessonManager(
                                        mStoreCourse.getId() + "-"
                                                + mLesson.getIndex())
                                .resume();
                    } catch (Exception e) {
                        LessonManagerPool
                                .getInstance()
                                .removeLessonManager(
                                        mStoreCourse.getId() + "-"
                                                + mLesson.getIndex());
                    }
                } else {
                    startDownload();
                }

            }
        }

        /**
         * Sets status 1 and removes the manager from the pool, which frees a slot for another
         * lesson. The adapter refresh then shows the study layout.
         */
        @Override
        public void onLessonRequestFinish() {
            mLesson.setStatus(1);
            if (LessonManagerPool.getInstance().hasLessonManager(
                    mStoreCourse.getId() + "-" + mLesson.getIndex()))
                LessonManagerPool.getInstance().removeLessonManager(
                        mStoreCourse.getId() + "-" + mLesson.getIndex());
            mDownloadAndStartStudyButton.setText("开始学习");
            mAdapter.notifyDataSetChanged();
        }

        /**
         * The percentage argument is not used. The card reads the lesson's progress fields, and
         * each call refreshes the whole adapter.
         */
        @Override
        public void onLessonRequestProcess(int percentage) {
            mLesson.setStatus(2);
            mAdapter.notifyDataSetChanged();
        }

        /**
         * Removes the manager and replaces the message with a network hint when offline. It then
         * resets the status to 0, so the button offers a new download. startDownload also routes
         * request exceptions here.
         */
        @Override
        public void onLessonRequestFail(String error) {
            if (LessonManagerPool.getInstance().hasLessonManager(
                    mStoreCourse.getId() + "-" + mLesson.getIndex()))
                LessonManagerPool.getInstance().removeLessonManager(
                        mStoreCourse.getId() + "-" + mLesson.getIndex());

            if (!NetWorkUtil.isNetWorkConnected(getContext())) {
                error = "当前网络不稳定，请检查你的网络后继续下载~";
            }
            showMsg(error, Toast.LENGTH_SHORT);
            mLesson.setStatus(0);
            mAdapter.notifyDataSetChanged();
        }

        /**
         * Status 5 makes the card show extraction with its button disabled.
         */
        @Override
        public void onExtracting() {
            mLesson.setStatus(5);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Feeds the fling container from mLessons in its current rotated order, so every
     * notifyDataSetChanged rebinds the cards to the new order.
     */
    class LessonAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mLessons == null ? 0 : mLessons.size();
        }

        @Override
        public Object getItem(int position) {
            // Items are the positions themselves. The click listener looks the lesson up in
            // mLessons by position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LessonItemView itemView = null;
            // A reused view is cast to LessonItemView, because this adapter creates no other view
            // type.
            if (convertView == null) {
                itemView = new LessonItemView(getBaseContext());
            } else {
                itemView = (LessonItemView) convertView;
            }

            // setLesson runs before setLock and setUnOnline because both read the bound lesson's
            // status.
            itemView.setLesson(mLessons.get(position));
            boolean isLock = mLoackIndexs.contains(mLessons.get(position).getIndex());
            if (isLock) {
                itemView.setLock(true);
            } else {
                itemView.setLock(false);
            }
            // The sections check runs only for unlocked lessons. A lesson with null or empty
            // sections gets the un-online layout.
            if(!isLock){

                if (mLessons.get(position).getSections() == null || mLessons.get(position).getSections().size() <= 0) {
                    itemView.setUnOnline(true);
                } else {
                    itemView.setUnOnline(false);
                }
            }
            // Cards without params receive the activity's shared instance, so all of them have the
            // same centering and margins.
            if (itemView.getLayoutParams() == null) {
                itemView.setLayoutParams(params);
            }
            return itemView;

        }
    }


}
