/*
 * Lists the pages of one lesson of a course, and shows each page's study time, score and
 * completion mark from RecordManager. The Intent supplies the course position, the lesson position
 * and a boolean flag. A tapped row either returns its position as the activity result (flag false)
 * or opens CourseLearnActivity on that page (flag true). onResume refreshes the adapter so that
 * records changed on other screens show when the user comes back.
 */
package com.syrarel.leiapp.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.Lesson;
import com.syrarel.leiapp.courseparse.LessonSection;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.courseparse.StoreCourseNote;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.manager.RecordManager;
import com.syrarel.leiapp.record.model.Course;
import com.syrarel.leiapp.record.model.Page;
import com.syrarel.leiapp.record.model.Section;
import com.syrarel.leiapp.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;

// 查看课程目录Activity
public class CourseDirectoryActivity extends BaseActivity {
	private int mStoreCoursePosition;
	private int mLessonPosition;
	private StoreCourse mStoreCourse;
	private Lesson mLesson;
	private ArrayList<LessonSection> mLessonSections;
	/**
	 * Keyed by page number. If two notes in this lesson share a page, the one later in the list
	 * overwrites the earlier one.
	 */
	private HashMap<Integer, StoreCourseNote> mLessonNotes; 
	/**
	 * True opens CourseLearnActivity on the tapped page; false (also the default when the extra is
	 * missing) returns the page position to the caller.
	 */
	private boolean mFromWhere;
	private TextView mHeadTextView;
	private TextView mTitleTextView;
	private ListView mDiretoryListView;
	private DiretoryListViewAdapter mDiretoryListViewAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coursedirectoryactivity);
		
		/************ 获取上一个Activity传送过来的数据  ************/
		Intent intent = getIntent();
		mStoreCoursePosition = intent.getIntExtra("GenericActivityCoursePositionInt", -1);
		// Both positions default to -1 but index the course list and the lesson list directly, so
		// callers must pass valid values.
		mLessonPosition = intent.getIntExtra("GenericActivityCourseLessonPositionInt", -1);
		mFromWhere = intent.getBooleanExtra("fromwhere", false);	// true时点击打开CourseLearnActivity,false时返回所选页的位置
		
		mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(mStoreCoursePosition);	// 获取Lesson所在的完整的Course对象
		mLesson = mStoreCourse.getCourse().getLessons().get(mLessonPosition);	// 获取Lesson对象
		
		mLessonSections = mLesson.getSections();	// 获取Lesson中所有的Page,用于作列表项
		mLessonNotes = new HashMap<Integer, StoreCourseNote>();
		HashMap<Integer, ArrayList<StoreCourseNote>> allLessonNotes = mStoreCourse.getNotes();	// 获取所有页的笔记
		
		if(allLessonNotes != null) {
			// The course's note map is keyed by lesson position, and each entry holds the notes
			// for every page of that lesson.
			ArrayList<StoreCourseNote> currentLessonNotes =  allLessonNotes.get(mLessonPosition);	// 获取Lesson页所对应的所有的笔记
			if(currentLessonNotes != null) {		
				for(StoreCourseNote storeCourseNote : currentLessonNotes) {		// 遍历本课程下本节的所有Page的笔记,找出哪些页有笔记吧,并将本节下的笔记存储起来
					int pageIndex = storeCourseNote.getPage();	// 获取本课程下本节下某页的笔记
					mLessonNotes.put(pageIndex, storeCourseNote);	// 存储本课程下本节下的每一页的笔记
				}		
			}
		}
		
		/************ 获取布局中的各个控件  ************/
		mHeadTextView = (TextView) findViewById(R.id.course_head_textview);
		mTitleTextView = (TextView) findViewById(R.id.course_title_textview);		
		
		/************ 显示指定数据到指定的UI组件上  ************/
		mHeadTextView.setText(mStoreCourse.getCourse().getTitle());
		mTitleTextView.setText(mLesson.getTitle());	// 指定当前Lesson的标题到TextView上
		
		mDiretoryListView = (ListView) findViewById(R.id.course_directory_listview);
		mDiretoryListViewAdapter = new DiretoryListViewAdapter();
		mDiretoryListView.setAdapter(mDiretoryListViewAdapter);
		
		/************ 绑定点击事件  ************/
		mDiretoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(!mFromWhere) {	// 返回所选页的位置
					Intent intent = new Intent();
					// The position is the row index, meaning the index into mLessonSections, not
					// the page index that the row reads its record by.
					intent.putExtra("GenericActivityCourseLessonSectionPositionInt", position);
					setResult(RESULT_OK, intent);
					finish();
				}	
				else {	// 打开所选页的课程学习页
					Intent intent = new Intent(CourseDirectoryActivity.this, CourseLearnActivity.class);
					intent.putExtra("GenericActivityCourseLessonPositionInt", mLessonPosition);
					intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
					intent.putExtra("GenericActivityCourseLessonSectionPositionInt", position);
					// This screen stays open under the learning screen, so going back lands here
					// and onResume redraws the rows with updated records.
					startActivity(intent);
				}
					
				
			}
		});
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// 刷新可能发生变化的数据
		if(mDiretoryListViewAdapter != null) {
			// notifyDataSetChanged makes the list call getView again, and setLessonSection then
			// reads the page records afresh.
			mDiretoryListViewAdapter.notifyDataSetChanged();
		}
	}
	
	/******************** 私有Class  ********************/
	// 目录列表的适配器
	private class DiretoryListViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null section list shows as an empty list rather than failing.
			return mLessonSections == null ? 0 : mLessonSections.size();
		}

		@Override
		public Object getItem(int position) {
			return mLessonSections.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 获取每一项
			LessonSection lessonSection = mLessonSections.get(position);
			
			// 获取当前位置上的对应的列表项
			DiretoryListViewItem directoryListViewItem = null;
			if(convertView == null) {
				directoryListViewItem = new DiretoryListViewItem(CourseDirectoryActivity.this);
			}
			else {
				// Every row is a DiretoryListViewItem, so a recycled view can be cast and refilled
				// directly.
				directoryListViewItem = (DiretoryListViewItem) convertView;
			}
			
			// 指定需要显示的数据	
			directoryListViewItem.setLessonSection(lessonSection);
			
			
			return directoryListViewItem;
		}
		
	}
	
	// 目录列表中的每一项
	private class DiretoryListViewItem extends LinearLayout {
		private Context mContext;
		private LinearLayout mDeiFenGroupLayout;
		private TextView mScoreTextView;
		private TextView mTimeTextView;
		private ImageView mRecordImageView;
		private TextView mDescriptionTextView;
		
		private LessonSection mLessonSection;

		public DiretoryListViewItem(Context context) {
			super(context);
			mContext = context;
			initView();
		}
		
		public DiretoryListViewItem(Context context, AttributeSet attr) {
			super(context,attr);
			mContext = context;
			initView();
		}
		
		// 初始化UI控件
		private void initView() {
			LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with this as the root adds the row layout as children of the item itself.
			View view = layoutInflater.inflate(R.layout.coursedirectoryactivity_directorylistview_item, this);
			
			mDeiFenGroupLayout = (LinearLayout) view.findViewById(R.id.deifen_group_layout);	// 包含得分，时间，记录图片的那一块的总的父控件
			mScoreTextView = (TextView) view.findViewById(R.id.score_textView1);	// 得分
			mTimeTextView = (TextView) view.findViewById(R.id.listview_time_textview);	// 时间
			mRecordImageView = (ImageView) view.findViewById(R.id.listview_record_imageview);	// 记录图片
			mDescriptionTextView = (TextView) view.findViewById(R.id.listview_description_textview);	// 描述
			
		}
		
		// 通过指定的Lesson对象来填充列表项的数据
		public void setLessonSection(LessonSection lessonSection) {
			mLessonSection = lessonSection;
			mDescriptionTextView.setText(mLessonSection.getTitle());	// 描述
			
			// Record data is looked up by course id. The page is chosen by
			// lessonSection.getIndex(), not by the row position; a page with no record yet gets an empty one.
			RecordManager.initStudyPage(Integer.valueOf(mStoreCourse.getId()), mLessonPosition, mLessonPosition, lessonSection.getIndex());
			Course course = RecordManager.getRecordCourse().get(Integer.valueOf(mStoreCourse.getId()));
			com.syrarel.leiapp.record.model.Lesson  lesson = course.getLessons().get(mLessonPosition);
			// Both the record lesson and the record section are picked by mLessonPosition,
			// matching the two mLessonPosition arguments passed to initStudyPage above.
			Section section = lesson.getSections().get(mLessonPosition);	// 获取第x节的对象
			Page page = section.getPages().get(lessonSection.getIndex());	// 获取第x页的对象	
			
			// Positive study time is formatted by TimeUtil.secondToString; zero or less shows as
			// 00:00:00.
			if(page.getPageStudyTime() > 0) {
				String studyTime = TimeUtil.secondToString(page.getPageStudyTime());
				mTimeTextView.setText("累计学习时间："+studyTime);	// 学习时间
			} 
			else {
				mTimeTextView.setText("累计学习时间："+"00:00:00");
			}
			// A score of 0 is drawn grey and any other score green, followed by the unit 分, for
			// example "85分" in green.
			if(page.getScore() == 0){
				mScoreTextView.setTextColor(Color.rgb(150, 150, 150));
			}else{
				mScoreTextView.setTextColor(Color.rgb(2, 193, 66));
			}
			mScoreTextView.setText(page.getScore() + "分");  // 显示Section的得分
			
			// 已完成
			if(page.getComplete() != 0) {
				// INVISIBLE rather than GONE keeps the mark's space in the row, so the layout does
				// not shift between finished and unfinished pages.
				mRecordImageView.setVisibility(View.VISIBLE);
			}
			// 未学习
			else {
				mRecordImageView.setVisibility(View.INVISIBLE);
			}
			
			if(page.getComplete() == 0){
				// An unfinished page of page type 8 shows "--" in grey in place of its score. An
				// unfinished page of another type with score 0 still shows "0分" in grey.
				if(lessonSection.getPageType() == 8){
					mScoreTextView.setText("--");
					mScoreTextView.setTextColor(Color.rgb(150, 150, 150));
				}
				
			}
			
	
		}
		
	}



}
