/*
 * Lists the bookmarks saved for one store course and lets the user open or delete them. onCreate
 * resolves the course from the position passed in the intent. onResume reloads mBookmarks from
 * BookmarkDao by the course's numeric id, toggles the empty-state reminder and refreshes the
 * adapter. Tapping a row opens CourseLearnActivity at that bookmark's lesson and page. A row's
 * delete icon asks for confirmation, then deleteNote sends a server request and removes the
 * bookmark locally only on success. mBookmarks is shared by the adapter, the click listener and
 * the delete callback.
 */
package com.syrarel.leiapp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.exception.DbException;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.course.bookmark.dao.BookmarkDao;
import com.syrarel.leiapp.course.bookmark.model.BookMarkModel;
import com.syrarel.leiapp.courseparse.Lesson;
import com.syrarel.leiapp.courseparse.LessonSection;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.CourseManager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.DateUtil;
import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.leiapp.view.GenericHeaderView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkActivity extends BaseActivity {

	private GenericHeaderView mHeaderView;
	private BookmarksListViewAdapter mBookmarksListViewAdapter;

	/**
	 * Index into the course manager's store course list, -1 when the intent lacks it; it is passed
	 * on unchanged to CourseLearnActivity.
	 */
	private int mStoreCoursePosition;
	private StoreCourse mStoreCourse;
	private List<BookMarkModel> mBookmarks;
	/**
	 * Row position captured when a delete dialog opens and read by that dialog's confirm button.
	 */
	private int mDialogPosition;
	private RelativeLayout mRemindLayout;
	private TextView mRemindTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_header_listview_layout);

		mHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		mHeaderView.setTitle(R.string.course_menu_bookmarks_title);
		mHeaderView.showBackButton();

		mStoreCoursePosition = getIntent().getIntExtra(
				"GenericActivityCoursePositionInt", -1);
		mStoreCourse = ManagerFactory.managerFactory().courseManager()
				.getMyStoreCourse(mStoreCoursePosition);
		
		ListView mBookmarksListView = (ListView) findViewById(R.id.listView1);
		mBookmarksListViewAdapter = new BookmarksListViewAdapter();
		mBookmarksListView.setAdapter(mBookmarksListViewAdapter);
		mBookmarksListView
				.setOnItemClickListener(new ListView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long id) {
						// The list position is used directly as an index, which matches the
						// adapter because getView shows mBookmarks.get(position) at each position.
						BookMarkModel bookMarkModel = mBookmarks.get(position);

						int bookmarkCourseLessonIndex = bookMarkModel
								.getLessonId();
						int bookmarkCourseLessonPageIndex = bookMarkModel
								.getPageId();

						Intent intent = new Intent(MarkActivity.this,
								CourseLearnActivity.class);
						// The page id is sent as the section position and the lesson id as the
						// lesson position; getView reads the row title through the same two
						// indexes.
						intent.putExtra(
								"GenericActivityCourseLessonSectionPositionInt",
								bookmarkCourseLessonPageIndex);
						intent.putExtra(
								"GenericActivityCourseLessonPositionInt",
								bookmarkCourseLessonIndex);
						intent.putExtra("GenericActivityCoursePositionInt",
								mStoreCoursePosition);
						startActivity(intent);
					}
				});
		
		mRemindLayout = (RelativeLayout) findViewById(R.id.mark_remind_layout);
		mRemindTextView = (TextView) mRemindLayout.findViewById(R.id.textView1);
		mRemindTextView.setText("您还没有添加书签");
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// The course id is held as a string and parsed here. If parsing or the query fails,
			// mBookmarks keeps its previous value, which is null on the first resume, and the
			// reminder is shown.
			mBookmarks = BookmarkDao.getInstance(getBaseContext()).findByCourseId(Integer.valueOf(mStoreCourse.getId()));
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		} catch (DbException e1) {
			e1.printStackTrace();
		}
		// A null list and an empty list both show the reminder.
		if (null != mBookmarks && mBookmarks.size() != 0) {
			mRemindLayout.setVisibility(View.GONE);
		} else {
			mRemindLayout.setVisibility(View.VISIBLE);
		}
		mBookmarksListViewAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Sends a one-element JSON array holding the course, user, lesson, section and page ids to the
	 * course manager. Nothing is sent unless the user id string passes StringUtil.valid.
	 */
	private void deleteNote(int position) throws JSONException {
		final BookMarkModel bm = mBookmarks.get(position);
		int noteLessonIndex = bm.getLessonId();
		int noteSectionIndex = bm.getSectionId();
		int noteLessonPageIndex = bm.getPageId();
		int courseID = Integer.valueOf(mStoreCourse.getId());

		JSONArray data = new JSONArray();
		JSONObject obj = new JSONObject();
		obj.put("courseID", courseID);

		// getUserId() is turned into a string by concatenation, then parsed back to an int for the
		// JSON.
		String userID = ManagerFactory.managerFactory().accountManager()
				.getUserId()
				+ "";

		if (StringUtil.valid(userID)) {
			obj.put("userID", Integer.valueOf(userID));
			obj.put("lessonID", noteLessonIndex);
			obj.put("sectionID", noteSectionIndex);
			obj.put("pageID", noteLessonPageIndex);
			

			data.put(obj);

			ManagerFactory.managerFactory().courseManager()
					.deleteMarks(new CourseManager.NoteAndBookMarkCallback() {
						@Override
						public void onDeleteSuccessed() {
							// Uses the bookmark captured when the delete was sent. On
							// failure the local list is unchanged and only a message is shown.
							BookmarkDao.getInstance(getBaseContext()).deleteBookmark(bm);
							mBookmarks.remove(bm);
							// Removing the last bookmark brings back the empty reminder; otherwise
							// only the list is refreshed.
							if (mBookmarks.size() == 0) {
								mRemindLayout.setVisibility(View.VISIBLE);
							}
							mBookmarksListViewAdapter.notifyDataSetChanged();
						}

						@Override
						public void onDeleteFailed() {
							showMsg("删除失败！", TOAST_SHORT);
						}
					}, data);
		}
	}

	/**
	 * Row view that inflates the bookmark item layout into itself. It reports taps on the delete
	 * icon along with the position it was given through setPosition. With no listener set, a tap
	 * on the icon does nothing.
	 */
	private class BookmarksListViewItem extends LinearLayout {

		private OnDeleteListener mOnDeleteListener;
		private ImageView mDeleteImageView;
		private TextView mTitleTextView;
		private int mPosition;

		public BookmarksListViewItem(Context context) {
			super(context);
			initView(context);
		}

		public BookmarksListViewItem(Context context, AttributeSet attrs) {
			super(context, attrs);
			initView(context);
		}

		private void initView(Context context) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing this as the root attaches the inflated layout to this LinearLayout, so the
			// lookups below find the row's own children.
			View view = inflater.inflate(
					R.layout.coursemenuactivity_bookmarklistview_item, this);
			mTitleTextView = (TextView) view.findViewById(R.id.more_card);
			mDeleteImageView = (ImageView) view
					.findViewById(R.id.listview_setting_hotline);
			mDeleteImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnDeleteListener != null) {
						mOnDeleteListener.onDelete(BookmarksListViewItem.this,
								mPosition);
					}
				}
			});
		}

		public void setTitle(String title) {
			mTitleTextView.setText(title);
		}

		public void setPosition(int position) {
			mPosition = position;
		}

		public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
			mOnDeleteListener = onDeleteListener;
		}

	}

	private class BookmarksListViewAdapter extends BaseAdapter {

		public BookmarksListViewAdapter() {
		}

		@Override
		public int getCount() {
			return mBookmarks == null ? 0 : mBookmarks.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the bookmark; the click and delete code read
			// mBookmarks directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new row is built for every call, and convertView is not reused.
			BookmarksListViewItem view = new BookmarksListViewItem(MarkActivity.this);
			BookMarkModel bookmarkModel = mBookmarks.get(position);
			String dateString = DateUtil.toDateString(bookmarkModel.getDate());
			// Lesson and section are looked up in the parsed course, using the bookmark's lessonId
			// and pageId as list indexes.
			Lesson lesson = mStoreCourse.getCourse().getLessons()
					.get(bookmarkModel.getLessonId());
			LessonSection section = lesson.getSections().get(
					bookmarkModel.getPageId());
			String string = section.getTitle();
			
			// The title is the section title followed by the date and page text. The page resource
			// string is appended to "%s " and used as a format with the date and pageId + 1, so
			// pageId 0 shows as page 1.
			view.setTitle(String.format(
					"%s %s",
					string,
					String.format(
							"%s "
									+ getResources()
											.getString(
													R.string.course_menu_bookmarks_page_number),
							dateString, bookmarkModel.getPageId() + 1)));

			view.setPosition(position);
			view.setOnDeleteListener(new OnDeleteListener() {
				@Override
				public void onDelete(View targetView, int position) {
					// Saved for the confirm handler; it equals this row's index because
					// setPosition was given the same position above.
					mDialogPosition = position;

					AlertDialog.Builder builder = new AlertDialog.Builder(
							MarkActivity.this);

					builder.setMessage(R.string.course_menu_bookmarks_delete_dialog_message);

					builder.setPositiveButton(R.string.dialog_confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										// A JSONException while building the request is only
										// logged, and the bookmark stays in the list.
										deleteNote(mDialogPosition);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});

					builder.setNegativeButton(R.string.dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});

					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});

			return view;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

	}

	private interface OnDeleteListener {
		public void onDelete(View targetView, int position);
	}

}
