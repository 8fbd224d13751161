/*
 * Shows the menu for one purchased course in four tabs: sections (objective, lessons, test),
 * glossary terms, bookmarks and notes. The course is looked up by a position taken from the
 * launching intent, and each tab's adapter reads its rows from that course object. Opening a
 * lesson, bookmark, note or the test sets mUpdateCheckNeeded before another activity starts. When
 * the user comes back, onResume reloads the course, works out the percentage learned, may stamp a
 * completion date and show a dialog, saves the course, refreshes the lists and sends a broadcast.
 * If a last-learning lesson is on record, onCreate shows the progress overlay and opens that
 * lesson after a 500 ms delay.
 */
package com.syrarel.leiapp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.Course;
import com.syrarel.leiapp.courseparse.Glossary;
import com.syrarel.leiapp.courseparse.Lesson;
import com.syrarel.leiapp.courseparse.LessonSection;
import com.syrarel.leiapp.courseparse.LessonSectionItem;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.courseparse.StoreCourseBookmark;
import com.syrarel.leiapp.courseparse.StoreCourseNote;
import com.syrarel.leiapp.courseparse.StoreCourseRecord;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.TimeUtil;
import com.syrarel.leiapp.view.GenericHeaderView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CourseLearnMenuActivity extends BaseActivity
{
	/**
	 * Course whose menu is shown. onResume replaces it with a fresh lookup by
	 * mStoreCoursePosition, so after returning from a learning screen the adapters read the
	 * current records, bookmarks and notes.
	 */
	private StoreCourse					mStoreCourse;
	/**
	 * Index of the course in the course manager's list, read from the
	 * "GenericActivityCoursePositionInt" extra (-1 when the extra is absent). Every activity this
	 * screen launches gets the same value, so they all work on the same course.
	 */
	private int							mStoreCoursePosition;

	private GenericHeaderView			mGenericHeaderView;
	private TabHost						mTabHost;
	/**
	 * Mirrors the selected tab as 0..3 for tab_1..tab_4. Only the tab-change listener updates it;
	 * the tab host itself holds the real selection.
	 */
	private int							mCurrentTabIndex;
	private ListView					mSectionsListView;
	private SectioneListViewAdapter		mSectioneListViewAdapter;
	private RelativeLayout				mMainProgressBarLayout;
	private ProgressBar					mMainProgressBar;

	private ListView					mGlossariesListView;
	private GlossariesListViewAdapter	mGlossariesListViewAdapter;
	/**
	 * Row of the glossary list that shows its meaning, or -1 when every row is collapsed. Since it
	 * holds a single index, at most one row is expanded at a time.
	 */
	private int							mGlossariesListViewExtendedIndex;

	private View						mBookmarksLayout;
	private ListView					mBookmarksListView;
	private View						mBookmarksEmptyView;
	private BookmarksListViewAdapter	mBookmarksListViewAdapter;
	/**
	 * Adapter position saved when a delete dialog opens and read when the user confirms. The
	 * bookmark and note dialogs share this field, so it always belongs to the dialog opened most
	 * recently.
	 */
	private int							mDialogPosition;

	/**
	 * Set to true just before a lesson, bookmark, note or test screen starts. onResume resets it
	 * to false and only then recomputes progress, so an ordinary resume (for example after the
	 * screen was off) does no recalculation.
	 */
	private boolean						mUpdateCheckNeeded;

	private View						mNotesLayout;
	private ListView					mNotesListView;
	private View						mNotesEmptyView;
	private NotesListViewAdapter		mNotesListViewAdapter;

	/**
	 * Notes from every lesson collected into one list, in the iteration order of the course's
	 * notes HashMap. The notes adapter, the click handler and the delete handler all index into
	 * this list by row position, so it must be rebuilt whenever the map changes.
	 */
	private ArrayList<StoreCourseNote>	mStoreCourseNotes;

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	public void onCreate(Bundle savedInstanceState)
	{
		// Setup order matters: the course must be loaded before the header and the adapters use
		// it, and the tab views and adapters must exist before the last-learning jump at the end.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.courselearnmenuactivity);

		// retrieve course objects
		Intent intent = getIntent();
		// When the extra is missing, -1 is passed on to getMyStoreCourse; what that returns
		// depends on the course manager.
		mStoreCoursePosition = intent.getIntExtra("GenericActivityCoursePositionInt", -1);
		mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(mStoreCoursePosition);

		mUpdateCheckNeeded = false;

		mGenericHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		// This course title is shown only briefly, because the header is set again to the sections
		// tab title after the tabs are built.
		mGenericHeaderView.setTitle(mStoreCourse.getCourse().getTitle());

		// All tab and list setup shares one try block. If any step throws, the exception is
		// printed and the remaining steps are skipped, but the last-learning jump after the block
		// still runs.
		try
		{
			// setup tab host
			mTabHost = (TabHost) findViewById(R.id.main_layout);
			// A TabHost found by id, rather than supplied by a TabActivity, needs setup() before
			// any addTab call, or adding a tab fails.
			mTabHost.setup();
			// The tags tab_1..tab_4 are what the change listener compares against, so a renamed
			// tag here must be renamed there too. Each tab's content is a layout already present
			// in this activity's view tree.
			mTabHost.addTab(mTabHost
					.newTabSpec("tab_1")
					.setContent(R.id.course_sections_layout)
					.setIndicator(prepareTabView(R.string.course_menu_sections_title, R.drawable.menu_section)));
			mTabHost.addTab(mTabHost
					.newTabSpec("tab_2")
					.setContent(R.id.course_glossaries_layout)
					.setIndicator(prepareTabView(R.string.course_menu_glossaries_title, R.drawable.menu_glossary)));
			mTabHost.addTab(mTabHost
					.newTabSpec("tab_3")
					.setContent(R.id.course_bookmarks_layout)
					.setIndicator(prepareTabView(R.string.course_menu_bookmarks_title, R.drawable.menu_bookmark)));
			mTabHost.addTab(mTabHost
					.newTabSpec("tab_4")
					.setContent(R.id.course_notes_layout)
					.setIndicator(prepareTabView(R.string.course_menu_notes_title, R.drawable.menu_note)));

			// set current tab
			mCurrentTabIndex = 0;
			// setCurrentTab runs before the change listener is registered, so this first selection
			// triggers no fade or retitle. The header is therefore set by hand below.
			mTabHost.setCurrentTab(mCurrentTabIndex);

			// set up tab host style
			TabWidget tabWidget = mTabHost.getTabWidget();
			// Each tab indicator gets the menu background drawable. The first one is marked
			// selected by hand so its look matches the tab shown at start.
			for (int i = 0; i < tabWidget.getChildCount(); i++)
			{
				tabWidget.getChildAt(i).setBackgroundResource(R.drawable.menu_background);
			}
			tabWidget.getChildAt(0).setSelected(true);

			mGenericHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
			mGenericHeaderView.setTitle(this.getResources().getString(R.string.course_menu_sections_title));

			// Each tag maps to its index, puts that tab's title in the header and fades its
			// content in over 600 ms. The null checks matter because this listener is registered
			// before the list and layout fields below are assigned.
			mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
			{
				@Override
				public void onTabChanged(String tabId)
				{
					if (tabId.equals("tab_1"))
					{
						mCurrentTabIndex = 0;
						if (mSectionsListView != null)
						{
							mGenericHeaderView.setTitle(CourseLearnMenuActivity.this.getResources().getString(R.string.course_menu_sections_title));
							Animation tabAnimation = AnimationUtils.loadAnimation(CourseLearnMenuActivity.this, android.R.anim.fade_in);
							tabAnimation.setDuration(600);
							mSectionsListView.startAnimation(tabAnimation);
						}
					}
					else if (tabId.equals("tab_2"))
					{
						mCurrentTabIndex = 1;
						if (mGlossariesListView != null)
						{
							mGenericHeaderView.setTitle(CourseLearnMenuActivity.this.getResources().getString(R.string.course_menu_glossaries_title));
							Animation tabAnimation = AnimationUtils.loadAnimation(CourseLearnMenuActivity.this, android.R.anim.fade_in);
							tabAnimation.setDuration(600);
							mGlossariesListView.startAnimation(tabAnimation);
						}
					}
					else if (tabId.equals("tab_3"))
					{
						mCurrentTabIndex = 2;
						if (mBookmarksLayout != null)
						{
							mGenericHeaderView.setTitle(CourseLearnMenuActivity.this.getResources().getString(R.string.course_menu_bookmarks_title));
							Animation tabAnimation = AnimationUtils.loadAnimation(CourseLearnMenuActivity.this, android.R.anim.fade_in);
							tabAnimation.setDuration(600);
							mBookmarksLayout.startAnimation(tabAnimation);
						}
					}
					else if (tabId.equals("tab_4"))
					{
						mCurrentTabIndex = 3;
						if (mNotesLayout != null)
						{
							mGenericHeaderView.setTitle(CourseLearnMenuActivity.this.getResources().getString(R.string.course_menu_notes_title));
							Animation tabAnimation = AnimationUtils.loadAnimation(CourseLearnMenuActivity.this, android.R.anim.fade_in);
							tabAnimation.setDuration(600);
							mNotesLayout.startAnimation(tabAnimation);
						}
					}
				}
			});

			// setup progress bar
			mMainProgressBarLayout = (RelativeLayout) findViewById(R.id.main_progress_bar_layout);
			mMainProgressBar = (ProgressBar) findViewById(R.id.main_progress_bar);

			// create section list view adapter
			mSectionsListView = (ListView) findViewById(R.id.course_sections_listview);
			mSectioneListViewAdapter = new SectioneListViewAdapter();
			mSectionsListView.setAdapter(mSectioneListViewAdapter);
			// Section rows for a course with n lessons: 0 objective, 1 lesson header, 2..n+1
			// lessons, n+2 test. For n = 3, positions 2, 3 and 4 open lessons 0, 1 and 2, position
			// 5 is the test, and a tap on the header (position 1) does nothing.
			mSectionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Checked first because the range 2..n+1 covers all lesson rows. The lesson
					// index is the position minus the two fixed rows above the lessons.
					if (position >= 2 && position <= mStoreCourse.getCourse().getLessons().size() + 1)
					{
						int lessonIndex = position - 2;
						performLearnLesson(lessonIndex);
					}
					else if (position == 0)
					{
						Intent intent = new Intent(CourseLearnMenuActivity.this, CourseLearnObjectiveActivity.class);
						intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
						startActivity(intent);
					}
					else if (position == mStoreCourse.getCourse().getLessons().size() + 2)
					{
						// The test opens only if the course has at least one test section;
						// otherwise a short toast is shown. Before the test starts, the
						// last-learning lesson is cleared so the next visit to this menu does not
						// jump back into a lesson.
						if (mStoreCourse.getCourse().getTestSections() != null && mStoreCourse.getCourse().getTestSections().size() > 0)
						{
							// clear lastLearning flag
							ManagerFactory.managerFactory().courseManager().clearLastLearningLesson(mStoreCourse.getCourse());

							mUpdateCheckNeeded = true;
							// event
							HashMap<String, String> umengMap = new HashMap<String, String>();
							// Appending "" turns the numeric user id into the String the analytics
							// map needs. The event is sent with MobclickAgent under
							// "COURSE_PRACTISE" before the activity starts.
							umengMap.put("userId", ManagerFactory.managerFactory().accountManager().getUserId() + "");
							umengMap.put("courseId", mStoreCourse.getId());
							MobclickAgent.onEvent(CourseLearnMenuActivity.this, "COURSE_PRACTISE", umengMap);

							Intent intent = new Intent(CourseLearnMenuActivity.this, CourseLearnTestActivity.class);
							intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
							startActivity(intent);
						}
						else
						{
							Toast toast = Toast.makeText(getApplicationContext(), R.string.course_learn_page_empty_test, Toast.LENGTH_SHORT);
							toast.show();
						}
					}
				}
			});

			// create glossary list view adapter
			mGlossariesListViewExtendedIndex = -1;
			mGlossariesListView = (ListView) findViewById(R.id.course_glossaries_listview);
			mGlossariesListViewAdapter = new GlossariesListViewAdapter();
			mGlossariesListView.setAdapter(mGlossariesListViewAdapter);
			// Tapping a collapsed row expands it and collapses the one open before it; tapping the
			// open row again collapses it. Either way notifyDataSetChanged rebuilds the rows, so
			// getItemViewType and getView see the new index.
			mGlossariesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					if (mGlossariesListViewExtendedIndex != position)
					{
						mGlossariesListViewExtendedIndex = position;
						mGlossariesListViewAdapter.notifyDataSetChanged();
					}
					else
					{
						mGlossariesListViewExtendedIndex = -1;
						mGlossariesListViewAdapter.notifyDataSetChanged();
					}
				}
			});

			// create bookmark list view adapter
			mBookmarksLayout = findViewById(R.id.course_bookmarks_layout);
			mBookmarksListView = (ListView) findViewById(R.id.course_bookmarks_listview);
			mBookmarksEmptyView = findViewById(R.id.course_bookmarks_empty_view);
			mBookmarksListViewAdapter = new BookmarksListViewAdapter();
			mBookmarksListView.setAdapter(mBookmarksListViewAdapter);
			// A row position equals the index into the course's bookmark list, because the
			// bookmarks adapter reads the same list in the same order. The bookmark's lesson and
			// page are passed on so the viewer opens at that page.
			mBookmarksListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					ArrayList<StoreCourseBookmark> storeCourseBookmarks = mStoreCourse.getBookmarks();
					StoreCourseBookmark storeCourseBookmark = storeCourseBookmarks.get(position);
					int bookmarkCourseLessonIndex = storeCourseBookmark.getLesson();
					int bookmarkCourseLessonPageIndex = storeCourseBookmark.getPage();

					// The viewer is chosen by the type of the first item in the first section of
					// the first lesson: type 9 opens CourseLearnPPTActivity, any other type opens
					// CourseLearnActivity. This lookup needs the course to have at least one
					// lesson, section and item.
					Lesson tmlesson = mStoreCourse.getCourse().getLessons().get(0);
					ArrayList<LessonSection> ts = tmlesson.getSections();

					LessonSection tmlessonsection = ts.get(0);
					ArrayList<LessonSectionItem> tmitem = tmlessonsection.getItems();
					LessonSectionItem tmlsitem = tmitem.get(0);

					if (tmlsitem.getType() == 9)
					{
						mUpdateCheckNeeded = true;
						Intent intent = new Intent(CourseLearnMenuActivity.this, CourseLearnPPTActivity.class);
						intent.putExtra("GenericActivityCourseLessonSectionPositionInt", bookmarkCourseLessonPageIndex);
						intent.putExtra("GenericActivityCourseLessonPositionInt", bookmarkCourseLessonIndex);
						intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
						startActivity(intent);
					}
					else
					{

						mUpdateCheckNeeded = true;
						Intent intent = new Intent(CourseLearnMenuActivity.this, CourseLearnActivity.class);
						intent.putExtra("GenericActivityCourseLessonSectionPositionInt", bookmarkCourseLessonPageIndex);
						intent.putExtra("GenericActivityCourseLessonPositionInt", bookmarkCourseLessonIndex);
						intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
						startActivity(intent);
					}
				}
			});

			// get course notes store
			// put all the notes to mStoreCourseNotes
			mStoreCourseNotes = new ArrayList<StoreCourseNote>();
			HashMap<Integer, ArrayList<StoreCourseNote>> notesMap = mStoreCourse.getNotes();
			Iterator<Map.Entry<Integer, ArrayList<StoreCourseNote>>> iterator = notesMap.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<Integer, ArrayList<StoreCourseNote>> pairs = iterator.next();
				ArrayList<StoreCourseNote> notes = pairs.getValue();
				mStoreCourseNotes.addAll(notes);
			}

			// create notes list view adapter
			mNotesLayout = findViewById(R.id.course_notes_layout);
			mNotesListView = (ListView) findViewById(R.id.course_notes_listview);
			mNotesEmptyView = findViewById(R.id.course_notes_empty_view);
			mNotesListViewAdapter = new NotesListViewAdapter();
			mNotesListView.setAdapter(mNotesListViewAdapter);
			// Row position indexes mStoreCourseNotes, the same flattened list the adapter draws
			// from. The note's lesson and page are sent to the viewer, chosen by the same
			// first-item type test used for bookmarks.
			mNotesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					StoreCourseNote storeCourseNote = mStoreCourseNotes.get(position);
					int bookmarkCourseLessonIndex = storeCourseNote.getLesson();
					int bookmarkCourseLessonPageIndex = storeCourseNote.getPage();

					Lesson tmlesson = mStoreCourse.getCourse().getLessons().get(0);

					ArrayList<LessonSection> ts = tmlesson.getSections();

					LessonSection tmlessonsection = ts.get(0);
					ArrayList<LessonSectionItem> tmitem = tmlessonsection.getItems();
					LessonSectionItem tmlsitem = tmitem.get(0);

					if (tmlsitem.getType() == 9)
					{
						mUpdateCheckNeeded = true;
						Intent intent = new Intent(CourseLearnMenuActivity.this, CourseLearnPPTActivity.class);
						intent.putExtra("GenericActivityCourseLessonSectionPositionInt", bookmarkCourseLessonPageIndex);
						intent.putExtra("GenericActivityCourseLessonPositionInt", bookmarkCourseLessonIndex);
						intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
						startActivity(intent);
					}
					else
					{

						mUpdateCheckNeeded = true;
						Intent intent = new Intent(CourseLearnMenuActivity.this, CourseLearnActivity.class);
						intent.putExtra("GenericActivityCourseLessonSectionPositionInt", bookmarkCourseLessonPageIndex);
						intent.putExtra("GenericActivityCourseLessonPositionInt", bookmarkCourseLessonIndex);
						intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
						startActivity(intent);
					}
				}
			});
		}
		catch (Exception ex)
		{
			// The exception is only printed, so the screen stays open with whatever setup finished
			// before the failure.
			ex.printStackTrace();
		}

		// if there is last learning lesson,
		// go to the learning page directly
		int courseLearning = ManagerFactory.managerFactory().courseManager().getLastLearningLesson(mStoreCourse.getCourse());
		// Zero or more means a lesson was recorded by performLearnLesson on an earlier visit; a
		// negative value means none is on record.
		if (courseLearning >= 0)
		{
			// show progress view
			showProgressView(false);

			// delay 500ms
			Handler handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					super.handleMessage(msg);
					performLearnLesson(courseLearning);
				}
			};
			handler.sendEmptyMessageDelayed(0, 500);
		}
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	protected void onRestart()
	{
		super.onRestart();
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	protected void onDestroy()
	{
		super.onDestroy();
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, including the first one right after onCreate. At that point
		// mUpdateCheckNeeded is still false unless something set it earlier.
		System.out.println("----------------resume------------");
		// update course
		mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(mStoreCoursePosition);

		// check if need to update progress
		if (mUpdateCheckNeeded)
		{
			// The flag is cleared first, so the recalculation runs once per return from a learning
			// or test screen.
			mUpdateCheckNeeded = false;
			hideProgressView(false);

			// update learning status
			Course course = mStoreCourse.getCourse();
			// Progress is only recalculated while the course has no completion date. Once the date
			// is set below, later resumes skip this block, and the stored percentage and date stay
			// as they are.
			if (course.getCompleteDate() == null)
			{
				// Each section counts as one page. Learned pages are the page lists of each
				// lesson's record, looked up by lesson.getIndex(). Example: lessons with 4 and 6
				// sections and records holding 2 and 3 pages give 5 of 10.
				int totalPages = 0;
				int learnedPages = 0;
				ArrayList<Lesson> lessons = mStoreCourse.getCourse().getLessons();
				HashMap<Integer, StoreCourseRecord> storeCourseRecords = mStoreCourse.getRecords();
				for (Lesson lesson : lessons)
				{
					totalPages += lesson.getSections().size();
					if (storeCourseRecords != null)
					{
						StoreCourseRecord storeCourseRecord = storeCourseRecords.get(lesson.getIndex());
						if (storeCourseRecord != null)
						{
							ArrayList<Integer> pages = storeCourseRecord.getPages();
							if (pages != null)
							{
								learnedPages += pages.size();
							}
						}
					}
				}

				// Equality sets 100 directly. This also covers a course with no sections, where 0
				// == 0, so the division below never runs with a zero total.
				if (learnedPages == totalPages)
				{
					course.setPercentage(100);
				}
				else
				{
					// Float division, then truncation toward zero: 5 of 10 gives 50, and 1 of 3
					// gives 33.33, stored as 33.
					course.setPercentage((int) ((float) (learnedPages * 100) / totalPages));
				}
				// Completion needs every page learned and a test score of at least the pass mark.
				// The completion date is set here, before the course is handed to
				// updateStoreCourse below.
				if (course.getPercentage() == 100 && course.getScore() >= course.getPassmark())
				{
					// get current date
					Date date = Calendar.getInstance().getTime();
					// end date
					course.setCompleteDate(date);
					// alert and inform course complete
					// delay 500ms
					Handler handler = new Handler()
					{
						@Override
						public void handleMessage(Message msg)
						{
							super.handleMessage(msg);
							ManagerFactory.managerFactory().courseManager().clearLastLearningLesson(mStoreCourse.getCourse());
							Course course = mStoreCourse.getCourse();
							String message = String.format("恭喜：您已经完成全部页面的浏览，并在课程测试中获得了%d分的成绩，已经完成了该课程的学习。", course.getScore());
							AlertDialog.Builder builder = new AlertDialog.Builder(CourseLearnMenuActivity.this);
							builder.setMessage(message);
							builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							});
							builder.create().show();
						}
					};
					handler.sendEmptyMessageDelayed(0, 500);
				}
				// The recalculated percentage, and any completion date, go to the course manager
				// whether or not the course was completed.
				ManagerFactory.managerFactory().courseManager().updateStoreCourse(mStoreCourse, false);
			}

			// update sections list view
			mSectioneListViewAdapter.notifyDataSetChanged();

			// update bookmarks list view
			mBookmarksListViewAdapter.notifyDataSetChanged();

			// update notes list view
			mStoreCourseNotes.clear();
			HashMap<Integer, ArrayList<StoreCourseNote>> notesMap = mStoreCourse.getNotes();
			Iterator<Map.Entry<Integer, ArrayList<StoreCourseNote>>> iterator = notesMap.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<Integer, ArrayList<StoreCourseNote>> pairs = iterator.next();
				ArrayList<StoreCourseNote> notes = pairs.getValue();
				mStoreCourseNotes.addAll(notes);
			}
			mNotesListViewAdapter.notifyDataSetChanged();

			// broadcast store course update
			Intent intent = new Intent("com.syrarel.leiapp.action.mystorecourseupdate");
			sendBroadcast(intent);
		}
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	protected void onPostResume()
	{
		super.onPostResume();
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	protected void onPause()
	{
		super.onPause();
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	private View prepareTabView(int titleResourceId, int iconResourceId)
	{
		// The tab indicator is inflated with no parent, so TabHost attaches it when the tab is
		// added. The icon and text come straight from the given resource ids.
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.generictabview, null);

		ImageView iv = (ImageView) view.findViewById(R.id.tab_imageview);
		TextView tv = (TextView) view.findViewById(R.id.tab_textview);
		iv.setImageResource(iconResourceId);
		tv.setText(titleResourceId);

		return view;
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void performLearnLesson(int lesson)
	{
		// set last learning lesson
		ManagerFactory.managerFactory().courseManager().setLastLearningLesson(mStoreCourse.getCourse(), lesson);

		// Records this lesson as the last one learned, so onCreate jumps straight to it next time,
		// until the test or the completion dialog clears it. The viewer is then chosen by the same
		// first-item type test used for bookmarks and notes.
		ArrayList<Lesson> lessons = mStoreCourse.getCourse().getLessons();
		Lesson tmlesson = lessons.get(0);
		ArrayList<LessonSection> ts = tmlesson.getSections();
		LessonSection tmlessonsection = ts.get(0);
		ArrayList<LessonSectionItem> tmitem = tmlessonsection.getItems();
		LessonSectionItem tmlsitem = tmitem.get(0);
		if (tmlsitem.getType() == 9)
		{
			mUpdateCheckNeeded = true;
			Intent intent = new Intent(CourseLearnMenuActivity.this, CourseLearnPPTActivity.class);
			// No section extra is added here, unlike the bookmark and note launches, so the viewer
			// starts at whatever page it uses when that extra is absent.
			intent.putExtra("GenericActivityCourseLessonPositionInt", lesson);
			intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
			startActivity(intent);
		}
		else
		{
			mUpdateCheckNeeded = true;
			Intent intent = new Intent(CourseLearnMenuActivity.this, CourseLearnActivity.class);
			intent.putExtra("GenericActivityCourseLessonPositionInt", lesson);
			intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
			startActivity(intent);
		}

	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void showProgressView(boolean animated)
	{
		// The animated path fades the overlay in, and the listener makes it visible when the
		// animation starts. The plain path only changes an INVISIBLE overlay, so an overlay set to
		// GONE stays GONE.
		if (animated)
		{
			mMainProgressBarLayout.clearAnimation();
			if (mMainProgressBarLayout.getVisibility() == View.INVISIBLE)
			{
				Animation progressBarAnimationIn = AnimationUtils.loadAnimation(CourseLearnMenuActivity.this, android.R.anim.fade_in);
				Animation.AnimationListener progressBarAnimationListener = new ProgressViewAnimationListener(true);
				progressBarAnimationIn.setAnimationListener(progressBarAnimationListener);
				mMainProgressBarLayout.startAnimation(progressBarAnimationIn);
			}
		}
		else
		{
			if (mMainProgressBarLayout.getVisibility() == View.INVISIBLE)
			{
				mMainProgressBarLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void hideProgressView(boolean animated)
	{
		// Mirror of showProgressView: the animated path fades out and hides the overlay when the
		// animation ends. The plain path only hides an overlay that is currently VISIBLE.
		if (animated)
		{
			mMainProgressBarLayout.clearAnimation();
			if (mMainProgressBarLayout.getVisibility() == View.VISIBLE)
			{
				Animation progressBarAnimationOut = AnimationUtils.loadAnimation(CourseLearnMenuActivity.this, android.R.anim.fade_out);
				Animation.AnimationListener progressBarAnimationListener = new ProgressViewAnimationListener(false);
				progressBarAnimationOut.setAnimationListener(progressBarAnimationListener);
				mMainProgressBarLayout.startAnimation(progressBarAnimationOut);
			}
		}
		else
		{
			if (mMainProgressBarLayout.getVisibility() == View.VISIBLE)
			{
				mMainProgressBarLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	private boolean isProgressViewShown()
	{
		// An overlay with an animation still attached counts as shown, so it reads as shown during
		// a fade too, before the listener has set its final visibility.
		return mMainProgressBarLayout.getVisibility() == View.VISIBLE || mMainProgressBarLayout.getAnimation() != null;
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	private class ProgressViewAnimationListener implements Animation.AnimationListener
	{
		/**
		 * Chooses the direction: true makes the overlay visible when the fade-in starts, false
		 * hides it when the fade-out ends. Hiding waits for the end so the fade can be seen.
		 */
		boolean	mIsShow;

		ProgressViewAnimationListener(boolean show)
		{
			mIsShow = show;
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			if (!mIsShow)
			{
				// The inner progress bar is hidden along with its layout, and showing sets both
				// visible again, so the bar and its layout change visibility together.
				mMainProgressBar.setVisibility(View.INVISIBLE);
				mMainProgressBarLayout.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public void onAnimationStart(Animation animation)
		{
			if (mIsShow)
			{
				mMainProgressBar.setVisibility(View.VISIBLE);
				mMainProgressBarLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	private class SectioneListViewAdapter extends BaseAdapter
	{

		/**
		 * Builds the sections tab from the current mStoreCourse: n lesson rows plus three fixed
		 * rows. Each call reads the lesson list again, so the row count follows the course
		 * reloaded in onResume.
		 */
		public SectioneListViewAdapter()
		{
		}

		@Override
		public int getCount()
		{
			// lessons plus three extra rows (objective, lesson header, test)
			return mStoreCourse.getCourse().getLessons().size() + 3;
		}

		@Override
		public int getItemViewType(int position)
		{
			// "None lesson" type
			if (position == 0 || position == 1 || position == mStoreCourse.getCourse().getLessons().size() + 2)
			{
				// Type 0 is for the objective, lesson header and test rows; type 1 is for lesson
				// rows. With two view types, the ListView only passes back a convertView of the
				// matching class, and the casts in getView depend on that.
				return 0;
			}
			else
			{
				// lesson type
				return 1;
			}
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public Object getItem(int position)
		{
			// Fixed rows return their position, boxed as an Integer; lesson rows return the Lesson
			// at position minus 2.
			return (position == 0 || position == 1 || position == mStoreCourse.getCourse().getLessons().size() + 2) ? (Integer) position : mStoreCourse
					.getCourse().getLessons().get(position - 2);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			SectionListViewItem view = null;

			if (position != 0 && position != 1 && position != mStoreCourse.getCourse().getLessons().size() + 2)
			{
				// lesson type
				SectionLessonListViewItem cacheView = null;
				if (convertView == null)
				{
					view = cacheView = new SectionLessonListViewItem(CourseLearnMenuActivity.this);
				}
				else
				{
					cacheView = (SectionLessonListViewItem) convertView;
					view = cacheView;
				}

				// Lesson rows start at position 2, so the lesson index is the position minus 2,
				// and it is also the key used to look up the lesson's record.
				int lessonIndex = position - 2;
				Lesson lesson = mStoreCourse.getCourse().getLessons().get(lessonIndex);
				int lessonStatus = 0; // 0 - not learned, 1 - partial learned, 2
										// -
										// learned
				HashMap<Integer, StoreCourseRecord> storeCourseRecords = mStoreCourse.getRecords();
				StoreCourseRecord storeCourseRecord = storeCourseRecords.get(lessonIndex);

				// Status becomes 1 when the lesson's record has a last time. It becomes 2 when the
				// number of learned pages equals the number of sections in the lesson.
				if (storeCourseRecords != null && storeCourseRecord != null && storeCourseRecord.getLastTime() != null)
				{
					lessonStatus = 1;
					ArrayList<Integer> pages = storeCourseRecord.getPages();
					if (pages != null)
					{
						if (pages.size() == lesson.getSections().size())
						{
							lessonStatus = 2;
						}
					}
				}

				if (lessonStatus != 1 && lessonStatus != 2 && lessonStatus != 0)
				{
					cacheView.setDisplay(lessonIndex, lesson.getTitle(), getString(R.string.course_menu_sections_status_learned));
				}
				else
				{
					// The defaults "0%" and "00:00:00" remain if anything in the try block throws,
					// for example when the lesson has no record yet, because the empty catch keeps
					// them.
					String jindu = "0%";
					String studyTime = "00:00:00";
					try
					{

						int readed = 0;
						if (storeCourseRecord.getPages() != null)
						{
							readed = storeCourseRecord.getPages().size();
						}
						int pageSize = lesson.getSections().size();
						if (readed > 0)
						{
							// The percentage is the share of the lesson's pages already learned,
							// truncated: 3 of 4 pages gives 75%, and 1 of 3 gives 33%.
							jindu = (int) ((float) readed / (float) pageSize * 100) + "%";
						}
						else
						{
							jindu = "0%";
						}

						if (storeCourseRecord.getTotalTime() > 0)
						{
							// The record's accumulated study time is turned into display text by
							// TimeUtil.longTimeToString. A total of zero or less keeps the zero
							// default.
							studyTime = TimeUtil.longTimeToString(storeCourseRecord.getTotalTime());
						}
						else
						{
							studyTime = "00:00:00";
						}
					}
					catch (Exception ex)
					{
					}
					// The status text puts the percentage after a fixed label, and the study-time
					// row gets its own label. The adapter writes the public text view directly
					// because setDisplay has no parameter for it.
					cacheView.setDisplay(lessonIndex, lesson.getTitle(), "已完成" + jindu);
					cacheView.mStudyTimeTextView.setText("累计学习时间：" + studyTime);
				}
			}
			else
			{
				// None lesson type
				SectionNoneLessonListViewItem cacheView = null;
				if (convertView == null)
				{
					view = cacheView = new SectionNoneLessonListViewItem(CourseLearnMenuActivity.this);
				}
				else
				{
					cacheView = (SectionNoneLessonListViewItem) convertView;
					view = cacheView;
				}
				// The objective row gets a right arrow and the lesson header a down arrow
				// (extendable). The test row shows the score formatted as "%d分" only when the
				// score is above zero, and otherwise hides its status text.
				if (position == 0)
				{
					cacheView.setDisplay(R.drawable.course_menu_objective, CourseLearnMenuActivity.this.getString(R.string.course_menu_sections_objective));
					cacheView.setExtendable(false);
				}
				else if (position == 1)
				{
					cacheView.setDisplay(R.drawable.course_menu_lesson, CourseLearnMenuActivity.this.getString(R.string.course_menu_sections_lesson));
					cacheView.setExtendable(true);
				}
				else
				{
					int score = mStoreCourse.getCourse().getScore();
					if (score > 0)
					{
						cacheView.setDisplay(R.drawable.course_menu_test, CourseLearnMenuActivity.this.getString(R.string.course_menu_sections_test),
								String.format("%d分", score));
					}
					else
					{
						cacheView.setDisplay(R.drawable.course_menu_test, CourseLearnMenuActivity.this.getString(R.string.course_menu_sections_test));
					}
					cacheView.setExtendable(false);
				}
			}
			return view;
		}
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	private abstract class SectionListViewItem extends LinearLayout
	{
		/**
		 * Base class for both section row kinds. It keeps the context that its subclasses use to
		 * get a LayoutInflater while building their rows.
		 */
		protected Context	mContext;

		public SectionListViewItem(Context context)
		{
			super(context);
			mContext = context;
		}

		public SectionListViewItem(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			mContext = context;
		}

		/**
		 * Each subclass returns the same number that the adapter's getItemViewType gives for rows
		 * of its kind.
		 */
		public abstract int getViewItemType();
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	private class SectionNoneLessonListViewItem extends SectionListViewItem
	{
		private ImageView	mIconImageView;
		private TextView	mTitleTextView;
		private TextView	mStatusTextView;
		private ImageView	mArrowImageView;
		private boolean		mExtendable;

		public SectionNoneLessonListViewItem(Context context)
		{
			super(context);
			initView();
		}

		public SectionNoneLessonListViewItem(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			initView();
		}

		private void initView()
		{
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout is inflated into this LinearLayout itself, so the child views found below
			// belong to this row.
			View view = inflater.inflate(R.layout.coursemenuactivity_sectionlistview_item_a, this);

			mIconImageView = (ImageView) view.findViewById(R.id.listview_setting_hotline);
			mTitleTextView = (TextView) view.findViewById(R.id.more_card);
			mStatusTextView = (TextView) view.findViewById(R.id.listview_status_textview);
			mArrowImageView = (ImageView) view.findViewById(R.id.listview_arrow_imageview);
		}

		/**
		 * With no status text, the status view is set to GONE so it takes no space. The
		 * three-argument overload below makes it visible again, because a recycled row may have
		 * had it hidden.
		 */
		public void setDisplay(int icon, String title)
		{
			mIconImageView.setImageResource(icon);
			mTitleTextView.setText(title);
			mStatusTextView.setVisibility(View.GONE);
		}

		public void setDisplay(int icon, String title, String status)
		{
			mIconImageView.setImageResource(icon);
			mTitleTextView.setText(title);
			mStatusTextView.setText(status);
			mStatusTextView.setVisibility(View.VISIBLE);
		}

		/**
		 * Only the arrow image changes: down when extendable, right otherwise. The flag has no
		 * other effect in this code.
		 */
		public void setExtendable(boolean extendable)
		{
			mExtendable = extendable;
			if (mExtendable)
			{
				mArrowImageView.setImageResource(R.drawable.course_learn_glossary_arrow_down);
			}
			else
			{
				mArrowImageView.setImageResource(R.drawable.course_learn_glossary_arrow_right);
			}
		}

		public int getViewItemType()
		{
			return 0;
		}
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	private class SectionLessonListViewItem extends SectionListViewItem
	{
		private TextView	mIndexTextView;
		private TextView	mTitleTextView;
		private TextView	mStatusTextView;
		/**
		 * Public so that SectioneListViewAdapter.getView can set the study time text directly.
		 */
		public TextView		mStudyTimeTextView;

		public SectionLessonListViewItem(Context context)
		{
			super(context);
			initView();
		}

		public SectionLessonListViewItem(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			initView();
		}

		private void initView()
		{
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.coursemenuactivity_sectionlistview_item_b, this);

			mIndexTextView = (TextView) view.findViewById(R.id.listview_index_textview);
			mTitleTextView = (TextView) view.findViewById(R.id.more_card);
			mStatusTextView = (TextView) view.findViewById(R.id.listview_status_textview);

			mStudyTimeTextView = (TextView) view.findViewById(R.id.study_time_textview);
		}

		public void setDisplay(int index, String title, String status)
		{
			// The index is zero-based, so lesson 0 is shown as "1".
			mIndexTextView.setText(String.format("%d", index + 1));
			mTitleTextView.setText(title);
			mStatusTextView.setText(status);
		}

		public int getViewItemType()
		{
			return 1;
		}
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	private class GlossariesListViewAdapter extends BaseAdapter
	{

		/**
		 * One row per glossary term. Only the row at mGlossariesListViewExtendedIndex uses the
		 * detail layout, which shows the term's meaning.
		 */
		public GlossariesListViewAdapter()
		{
		}

		@Override
		public int getCount()
		{
			return mStoreCourse.getCourse().getGlossaries().size();
		}

		@Override
		public int getItemViewType(int position)
		{
			// The detail type applies only to the expanded row. With no row expanded (-1), every
			// position gets the simple type.
			return mGlossariesListViewExtendedIndex == -1
					|| mGlossariesListViewExtendedIndex != position ? GlossariesListViewItem.LISTVIEWITEM_SIMPLE_VIEW_TYPE
					: GlossariesListViewItem.LISTVIEWITEM_DETAIL_VIEW_TYPE;
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public Object getItem(int position)
		{
			return mStoreCourse.getCourse().getGlossaries().get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			GlossariesListViewItem view = null;

			// A new item view is built on every call and convertView is never used, so both row
			// kinds render without needing a cast.
			if (mGlossariesListViewExtendedIndex == -1
					|| mGlossariesListViewExtendedIndex != position)
			{
				GlossariesSimpleListViewItem cachedView = null;
				cachedView = new GlossariesSimpleListViewItem(
						CourseLearnMenuActivity.this);
				view = cachedView;
				ArrayList<Glossary> glossaries = mStoreCourse.getCourse()
						.getGlossaries();
				Glossary glossary = glossaries.get(position);
				cachedView.setTitle(glossary.getName());
			}
			else
			{
				GlossariesDetailListViewItem cachedView = null;
				cachedView = new GlossariesDetailListViewItem(
						CourseLearnMenuActivity.this);
				view = cachedView;
				ArrayList<Glossary> glossaries = mStoreCourse.getCourse()
						.getGlossaries();
				Glossary glossary = glossaries.get(position);
				cachedView.setTitle(glossary.getName());
				cachedView.setMeaning(glossary.getContent());
			}

			return view;
		}
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	private abstract class GlossariesListViewItem extends LinearLayout
	{
		protected Context					mContext;

		/**
		 * These constants match the view types returned by the glossary adapter and the values
		 * each subclass returns from getViewItemType.
		 */
		public final static int				LISTVIEWITEM_SIMPLE_VIEW_TYPE	= 0;
		public final static int				LISTVIEWITEM_DETAIL_VIEW_TYPE	= 1;

		public GlossariesListViewItem(Context context)
		{
			super(context);
			mContext = context;
		}

		public GlossariesListViewItem(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			mContext = context;
		}

		public abstract int getViewItemType();
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	private class GlossariesSimpleListViewItem extends GlossariesListViewItem
	{
		private TextView	mTitleTextView;

		public GlossariesSimpleListViewItem(Context context)
		{
			super(context);
			initView();
		}

		public GlossariesSimpleListViewItem(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			initView();
		}

		private void initView()
		{
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater
					.inflate(
							R.layout.coursemenuactivity_glossarieslistview_item_a,
							this);

			mTitleTextView = (TextView) view.findViewById(R.id.more_card);
		}

		public void setTitle(String title)
		{
			mTitleTextView.setText(title);
		}

		public int getViewItemType()
		{
			return GlossariesListViewItem.LISTVIEWITEM_SIMPLE_VIEW_TYPE;
		}
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	private class GlossariesDetailListViewItem extends GlossariesListViewItem
	{
		private TextView	mTitleTextView;
		private TextView	mMeaningTextView;

		public GlossariesDetailListViewItem(Context context)
		{
			super(context);
			initView();
		}

		public GlossariesDetailListViewItem(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			initView();
		}

		private void initView()
		{
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater
					.inflate(
							R.layout.coursemenuactivity_glossarieslistview_item_b,
							this);

			mTitleTextView = (TextView) view.findViewById(R.id.more_card);
			mMeaningTextView = (TextView) view
					.findViewById(R.id.listview_meaning_textview);
		}

		public void setTitle(String title)
		{
			mTitleTextView.setText(title);
		}

		public void setMeaning(String meaning)
		{
			mMeaningTextView.setText(meaning);
		}

		public int getViewItemType()
		{
			return GlossariesListViewItem.LISTVIEWITEM_DETAIL_VIEW_TYPE;
		}
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	private class BookmarksListViewAdapter extends BaseAdapter
	{

		/**
		 * One row per entry in the course's bookmark list. The list is read again on each call, so
		 * rows follow the course reloaded in onResume and any deletions.
		 */
		public BookmarksListViewAdapter()
		{
		}

		@Override
		public int getCount()
		{
			return mStoreCourse.getBookmarks().size();
		}

		@Override
		public Object getItem(int position)
		{
			return mStoreCourse.getBookmarks().get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new item view is built for every row, so each row gets its own delete listener and
			// position.
			BookmarksListViewItem view = new BookmarksListViewItem(
					CourseLearnMenuActivity.this);

			ArrayList<StoreCourseBookmark> bookmarks = mStoreCourse
					.getBookmarks();
			StoreCourseBookmark storeCourseBookmark = bookmarks.get(position);
			// Only the bookmark's date is shown, as year-month-day.
			SimpleDateFormat datetimeFormat = new SimpleDateFormat(
					"yyyy-MM-dd");
			String bookmarkDateTime = datetimeFormat.format(storeCourseBookmark
					.getDate());
			// The title is the bookmark text, then the date and a page label built from a format
			// resource that expects the page as an integer. The page is shown one-based, so page 0
			// appears as 1.
			view.setTitle(String.format("%s %s", storeCourseBookmark.getText(),
					String.format(
							"%s "
									+ CourseLearnMenuActivity.this
											.getResources()
											.getString(
													R.string.course_menu_bookmarks_page_number),
							bookmarkDateTime,
							storeCourseBookmark.getPage() + 1)));
			// The row keeps its own list position so its delete button can report which bookmark
			// to remove.
			view.setPosition(position);

			view.setOnDeleteListener(new OnDeleteListener()
			{
				@Override
				public void onDelete(View view, int position)
				{
					// The position is saved to a field so the confirm handler can use it.
					// Confirming removes that entry from the course's bookmark list and refreshes
					// the list; cancelling only closes the dialog.
					mDialogPosition = position;
					AlertDialog.Builder builder = new AlertDialog.Builder(
							CourseLearnMenuActivity.this);
					builder.setMessage(R.string.course_menu_bookmarks_delete_dialog_message);
					builder.setPositiveButton(R.string.dialog_confirm,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int which)
								{
									ArrayList<StoreCourseBookmark> storeCourseBookmarks = mStoreCourse
											.getBookmarks();
									storeCourseBookmarks
											.remove(mDialogPosition);
									mBookmarksListViewAdapter
											.notifyDataSetChanged();
								}
							});
					builder.setNegativeButton(R.string.dialog_cancel,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int which)
								{
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
			});

			return view;
		}

		public void notifyDataSetChanged()
		{
			// Shows the empty view and hides the list when there are no bookmarks, and the reverse
			// otherwise. It runs before super.notifyDataSetChanged so the list's visibility is set
			// before it redraws its rows.
			if (getCount() > 0)
			{
				if (mBookmarksEmptyView.getVisibility() != View.GONE)
				{
					mBookmarksEmptyView.setVisibility(View.GONE);
				}
				if (mBookmarksListView.getVisibility() != View.VISIBLE)
				{
					mBookmarksListView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (mBookmarksEmptyView.getVisibility() != View.VISIBLE)
				{
					mBookmarksEmptyView.setVisibility(View.VISIBLE);
				}
				if (mBookmarksListView.getVisibility() != View.GONE)
				{
					mBookmarksListView.setVisibility(View.GONE);
				}
			}
			super.notifyDataSetChanged();
		}
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	private interface OnDeleteListener
	{
		/**
		 * Called from a row's delete button with that row's view and its adapter position.
		 */
		public void onDelete(View view, int position);
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	private class BookmarksListViewItem extends LinearLayout
	{
		private TextView			mTitleTextView;
		private ImageView			mDeleteImageView;
		private int					mPosition;
		private OnDeleteListener	mOnDeleteListener;

		public BookmarksListViewItem(Context context)
		{
			super(context);
			initView(context);
		}

		public BookmarksListViewItem(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			initView(context);
		}

		private void initView(Context context)
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(
					R.layout.coursemenuactivity_bookmarklistview_item, this);

			mTitleTextView = (TextView) view.findViewById(R.id.more_card);
			mDeleteImageView = (ImageView) view
					.findViewById(R.id.listview_setting_hotline);
			// The click is passed on with the stored position. If no listener has been set, the
			// click does nothing.
			mDeleteImageView.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					if (mOnDeleteListener != null)
					{
						mOnDeleteListener.onDelete(BookmarksListViewItem.this,
								mPosition);
					}
				}
			});
		}

		public void setTitle(String title)
		{
			mTitleTextView.setText(title);
		}

		public void setPosition(int position)
		{
			mPosition = position;
		}

		public void setOnDeleteListener(OnDeleteListener onDeleteListener)
		{
			mOnDeleteListener = onDeleteListener;
		}
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	private class NotesListViewAdapter extends BaseAdapter
	{

		/**
		 * One row per note in mStoreCourseNotes. That list must be kept in step with the course's
		 * notes map, as onResume and the delete handler do.
		 */
		public NotesListViewAdapter()
		{
		}

		@Override
		public int getCount()
		{
			return mStoreCourseNotes.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mStoreCourseNotes.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			NotesListViewItem view = new NotesListViewItem(
					CourseLearnMenuActivity.this);

			StoreCourseNote storeCourseNote = mStoreCourseNotes.get(position);
			// The title is the note text followed by a page label filled from a format resource,
			// with the page shown one-based.
			view.setTitle(String.format("%s %s", storeCourseNote.getText(),
					String.format(
							CourseLearnMenuActivity.this
									.getResources()
									.getString(
											R.string.course_menu_notes_page_number),
							storeCourseNote.getPage() + 1)));
			// Puts the title of the note's lesson on the row; the note's lesson number must be a
			// valid index into the lesson list.
			view.setLesson(storeCourseNote.getLesson());
			view.setPosition(position);

			view.setOnDeleteListener(new OnDeleteListener()
			{
				@Override
				public void onDelete(View view, int position)
				{
					mDialogPosition = position;
					AlertDialog.Builder builder = new AlertDialog.Builder(
							CourseLearnMenuActivity.this);
					builder.setMessage(R.string.course_menu_notes_delete_dialog_message);
					builder.setPositiveButton(R.string.dialog_confirm,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int which)
								{
									// Confirming finds the note in the flat list, then removes the
									// first note on the same page from that lesson's list in the
									// map. Last, it removes the entry from the flat list, so the
									// map and the flat list change together.
									StoreCourseNote storeCourseNote = mStoreCourseNotes
											.get(mDialogPosition);
									int noteLessonIndex = storeCourseNote
											.getLesson();
									int noteLessonPageIndex = storeCourseNote
											.getPage();
									HashMap<Integer, ArrayList<StoreCourseNote>> notesMap = mStoreCourse
											.getNotes();
									ArrayList<StoreCourseNote> notes = notesMap
											.get(noteLessonIndex);
									for (StoreCourseNote note : notes)
									{
										if (note.getPage() == noteLessonPageIndex)
										{
											// The loop stops right after the remove. Going on with
											// a for-each loop after changing the ArrayList would
											// throw ConcurrentModificationException.
											notes.remove(note);
											break;
										}
									}
									mStoreCourseNotes.remove(mDialogPosition);
									mNotesListViewAdapter.notifyDataSetChanged();
								}
							});
					builder.setNegativeButton(R.string.dialog_cancel,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int which)
								{
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
			});

			return view;
		}

		public void notifyDataSetChanged()
		{
			// Same visibility switch as the bookmarks adapter: the empty view shows when there are
			// no notes, the list shows when there is at least one, and then the rows redraw.
			if (getCount() > 0)
			{
				if (mNotesEmptyView.getVisibility() != View.GONE)
				{
					mNotesEmptyView.setVisibility(View.GONE);
				}
				if (mNotesListView.getVisibility() != View.VISIBLE)
				{
					mNotesListView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (mNotesEmptyView.getVisibility() != View.VISIBLE)
				{
					mNotesEmptyView.setVisibility(View.VISIBLE);
				}
				if (mNotesListView.getVisibility() != View.GONE)
				{
					mNotesListView.setVisibility(View.GONE);
				}
			}
			super.notifyDataSetChanged();
		}
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	private class NotesListViewItem extends LinearLayout
	{
		private TextView			mTitleTextView;
		private TextView			mLessonTextView;
		private ImageView			mDeleteImageView;
		private int					mPosition;
		private OnDeleteListener	mOnDeleteListener;

		public NotesListViewItem(Context context)
		{
			super(context);
			initView(context);
		}

		public NotesListViewItem(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			initView(context);
		}

		private void initView(Context context)
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(
					R.layout.coursemenuactivity_notelistview_item, this);

			mTitleTextView = (TextView) view.findViewById(R.id.more_card);
			mLessonTextView = (TextView) view
					.findViewById(R.id.listview_lesson_textview);
			mDeleteImageView = (ImageView) view
					.findViewById(R.id.listview_setting_hotline);
			// The delete button passes the row's stored position to the listener. With no listener
			// set, a tap has no effect.
			mDeleteImageView.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					if (mOnDeleteListener != null)
					{
						mOnDeleteListener.onDelete(NotesListViewItem.this,
								mPosition);
					}
				}
			});
		}

		public void setTitle(String title)
		{
			mTitleTextView.setText(title);
		}

		public void setLesson(int index)
		{
			// The lesson title is looked up again each time from the current course's lesson list.
			Lesson lesson = mStoreCourse.getCourse().getLessons().get(index);
			mLessonTextView.setText(lesson.getTitle());
		}

		public void setPosition(int position)
		{
			mPosition = position;
		}

		public void setOnDeleteListener(OnDeleteListener onDeleteListener)
		{
			mOnDeleteListener = onDeleteListener;
		}
	}
}
