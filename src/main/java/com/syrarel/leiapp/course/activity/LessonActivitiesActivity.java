/*
 * Lists the sections of one course lesson with the learner's progress and marks the sections a
 * teacher has locked. onCreate resolves the course and lesson from Intent positions, wires up the
 * list and a broadcast receiver, and loads the lock set through PlanManager. onResume reloads
 * lesson and per-section progress from StudyRecordDao, so returning from a section shows fresh
 * numbers. Row views read mSectionLearnProgress and mLoackIndexs when drawn, so each refresh of
 * either field ends with notifyDataSetChanged. Tapping an unlocked row opens CourseLearnActivity
 * with the three positions.
 */
package com.syrarel.leiapp.course.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.activity.CourseLearnActivity;
import com.syrarel.leiapp.course.manager.PlanManager;
import com.syrarel.leiapp.courseparse.Lesson;
import com.syrarel.leiapp.courseparse.LessonSection;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.record.dao.StudyRecordDao;
import com.syrarel.leiapp.record.model.LearnProgress;
import com.syrarel.leiapp.util.TimeUtil;
import com.syrarel.leiapp.util.ViewUtil;
import com.syrarel.leiapp.view.GenericHeaderView;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class LessonActivitiesActivity extends BaseActivity {
	
	//课程章节下的单元 列表界面
	
	private GenericHeaderView mGenericHeaderView;
	private Lesson mLesson;
	private TextView mLessonTitle;//章节标题
	private TextView mLessonProgress;//章节进度
	private TextView mLessonStudyTime;//学习时长
	private TextView mLessonScore;//达标成绩
	
	//单元列表
	private ListView mListView;
	private ListViewAdapter mAdapter;
	private List<LessonSection> mLessonSections;
	
	/**
	 * Per-section progress keyed by section index, replaced on each onResume.
	 */
	private HashMap<Integer, LearnProgress> mSectionLearnProgress;
	
	private StoreCourse mStoreCourse;
	private int mStoreCoursePosition;
	private int mLessonPosition;
	
	public static final String LESSONACTIVITY_PLAN = "LESSONACTIVITY_PLAN";
	
	public static String ACTION = "LessonActivitiesActivity";
	private BroadcastReceiver mReceiver;
	/**
	 * Section indexes the teacher has locked. It stays null until the plan first loads, which
	 * leaves every row unlocked.
	 */
	private Vector<Integer> mLoackIndexs;//课程锁定的页码
	private PlanManager mPlanManager;
	
	public LessonActivitiesActivity(){
		// Created in the constructor, so the manager already exists when onCreate calls
		// loadPlanData.
		mPlanManager = new PlanManager(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lesson_activities);
		Intent intent = getIntent();
		// Both positions default to 0 when the extras are missing, which selects the first course
		// and the first lesson.
		mStoreCoursePosition = intent.getIntExtra("GenericActivityCoursePositionInt", 0);
		mLessonPosition = intent.getIntExtra("GenericActivityCourseLessonPositionInt", 0);
		mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(mStoreCoursePosition);
		mLesson = mStoreCourse.getCourse().getLessons().get(mLessonPosition);
		mLessonSections = mLesson.getSections();
		
		mGenericHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		mGenericHeaderView.showBackButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mGenericHeaderView.setTitle("单元活动");
		mLessonTitle = (TextView) findViewById(R.id.lesson_title_textview);
		mLessonTitle.setText(mLesson.getTitle());
		mLessonProgress = (TextView) findViewById(R.id.progress_textview);
		mLessonStudyTime = (TextView) findViewById(R.id.studytime_textview);
		mLessonScore = (TextView) findViewById(R.id.score_textview);
		
		mListView = (ListView) findViewById(R.id.listview);
		mAdapter = new ListViewAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A locked row only shows a notice; this check uses the row position.
				if(mLoackIndexs != null && mLoackIndexs.contains(position)){
					showMsg("该活动页面已被你的老师隐藏！", TOAST_SHORT);
				}else{
					Intent intent = new Intent(getBaseContext(), CourseLearnActivity.class);
					intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
					intent.putExtra("GenericActivityCourseLessonPositionInt", mLessonPosition);
					// CourseLearnActivity receives the same course and lesson positions plus the
					// tapped row position.
					intent.putExtra("GenericActivityCourseLessonSectionPositionInt", position);
					startActivity(intent);
				}
			}
		});
		
		mReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// A LESSONACTIVITY_PLAN broadcast reloads the lock set; the other registered
				// action, ACTION, closes this screen.
				if(intent.getAction().equals(LESSONACTIVITY_PLAN)){
					loadPlanData();
				}else{
					finish();
				}
			}
		};
		IntentFilter filter = new IntentFilter(ACTION);
		filter.addAction(LESSONACTIVITY_PLAN);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(mReceiver, filter);
		
		loadPlanData();
		
	}
	
	private void loadPlanData(){
		showProgressDialog();
		// Returning true consumes every key, including back, so the dialog stays until a plan
		// callback hides it.
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return true;
			}
		});
		progressDialog.setLoadingText("正在获取教学计划");
		// The arguments are the account's user id, the course id parsed after trimming, the lesson
		// index and -1.
		mPlanManager.getCourseActivity(mAccount.getUserID(), 
				Integer.valueOf(mStoreCourse.getId().trim()), mLesson.getIndex(), -1, new PlanManager.IPlanManagerCallback() {
			@Override
			public void onGetSuccessed(Set<Integer> indexs) {
				hideProgressDialog();
				// The set is cleared and reused rather than replaced; a null result leaves it
				// empty, so nothing is locked.
				if(mLoackIndexs != null){
					mLoackIndexs.clear();
				}else{
					mLoackIndexs = new Vector<Integer>();
				}
				if(indexs != null){
					mLoackIndexs.addAll(indexs);
				}
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onGetFailed(String msg) {
				// On failure the previous lock set, or null, stays in place.
				hideProgressDialog();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The lesson index is passed as both bounds, so the map covers only this lesson's
		// sections.
		mSectionLearnProgress = StudyRecordDao.getInstance(getBaseContext()).getPagesProgress(
				Integer.valueOf(mStoreCourse.getId()), mLesson.getIndex(), mLesson.getIndex());
		LearnProgress lessonProgress = StudyRecordDao.getInstance(getBaseContext()).getLessonProgress(
				Integer.valueOf(mStoreCourse.getId()), mLesson.getIndex());
		if(lessonProgress != null){
			// calc must run with the lesson's page count before getProgress is read; a progress of
			// 40 is shown as "40%".
			lessonProgress.calc(mLesson.getPageSize());
			mLessonProgress.setText(String.format("%d%%", lessonProgress.getProgress()));
			mLessonScore.setText(lessonProgress.getScore() + "分");
			mLessonStudyTime.setText(TimeUtil.secondToString(lessonProgress.getStudyTime()));
		}else{
			// With no record the screen shows 0%, no score and a formatted zero duration.
			mLessonProgress.setText("0%");
			mLessonScore.setText("--");
			mLessonStudyTime.setText(TimeUtil.secondToString(0L));
		}
		mAdapter.notifyDataSetChanged();
	}
	
	class ListViewAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mLessonSections == null ? 0 : mLessonSections.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are identified by position only; getView reads the section from
			// mLessonSections.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ActivityItemView itemView;
			// Recycled rows are reused as ActivityItemView, so setLessonSection must reset every
			// field it draws.
			if(convertView == null){
				itemView = new ActivityItemView(getBaseContext());
			}else{
				itemView = (ActivityItemView) convertView;
			}
			itemView.setLessonSection(mLessonSections.get(position));
			return itemView;
		}
		
	}
	
	class ActivityItemView extends LinearLayout{

		private TextView mStudyTime;//学习时长
		private TextView mScore;//成绩
		private TextView mFlag;//显示序号或者提付锁标记
		private TextView mTitle;//标题
		private LessonSection mLessonSection;
		
		public ActivityItemView(Context context) {
			super(context);
			ViewUtil.inflate(context, this, R.layout.lesson_activity_item_layout);
			createView();
		}
		
		private void createView(){
			mStudyTime = (TextView) findViewById(R.id.studytime_textview);
			mScore = (TextView) findViewById(R.id.score_textview);
			mFlag = (TextView) findViewById(R.id.flag_textview);
			mTitle = (TextView) findViewById(R.id.lesson_title_textview);
		}
		
		public void setLessonSection(LessonSection lessonSection){
			mLessonSection = lessonSection;
			mTitle.setText(mLessonSection.getTitle());
			if(mSectionLearnProgress != null && mSectionLearnProgress.containsKey(mLessonSection.getIndex())){
				LearnProgress progress = mSectionLearnProgress.get(mLessonSection.getIndex());
				mStudyTime.setText(TimeUtil.secondToString(progress.getStudyTime()));
				
				mScore.setText(progress.getScore() + "分");
				// A section counts as done once at least one page is complete. Otherwise the flag
				// shows the 1-based number, so index 0 shows "1".
				if(progress.getCompletePageSize() > 0){
					//已完成
					mFlag.setBackgroundResource(R.drawable.icon_complete);
					mFlag.setText("");
				}else{
					//未完成
					mFlag.setBackgroundResource(R.drawable.oval_gray_d5d5d5);
					mFlag.setText("" + (mLessonSection.getIndex() + 1));
				}
			}else{
				mStudyTime.setText(TimeUtil.secondToString(0L));
				mScore.setText("--");
				//未学习
				mFlag.setBackgroundResource(R.drawable.oval_gray_d5d5d5);
				mFlag.setText("" + (mLessonSection.getIndex() + 1));
			}
			
			// Runs after the progress branch, so the lock drawing overrides both the done and
			// not-done flags. It checks the section's getIndex(), not the row position.
			if(mLoackIndexs != null && mLoackIndexs.contains(mLessonSection.getIndex())){
				mFlag.setText("");
				mFlag.setBackgroundResource(R.drawable.unit_lock);
			}
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mReceiver != null){
			unregisterReceiver(mReceiver);
		}
	}

}
