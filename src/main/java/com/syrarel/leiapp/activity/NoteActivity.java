/*
 * Lists the notes saved for one purchased course and lets the user open or delete them. onCreate
 * resolves the course from the intent position and wires up the list, and onResume reloads the
 * notes from NoteDao into mNotes. The adapter, the click handler and the delete path all share
 * mNotes. Tapping a row opens CourseLearnActivity at that note's lesson and page. The row's delete
 * icon records the row in mDialogPosition and shows a confirm dialog; deleteNote then sends the
 * delete to the server, and only on success updates the local database, the in-memory lesson and
 * the list.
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
import com.syrarel.leiapp.course.note.dao.NoteDao;
import com.syrarel.leiapp.course.note.model.NoteModel;
import com.syrarel.leiapp.courseparse.Lesson;
import com.syrarel.leiapp.courseparse.LessonNoteTextItem;
import com.syrarel.leiapp.courseparse.LessonSection;
import com.syrarel.leiapp.courseparse.LessonSectionItem;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.CourseManager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.EmojiconDecodeUtil;
import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.leiapp.view.GenericHeaderView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteActivity extends BaseActivity {

	private GenericHeaderView mHeaderView;
	private StoreCourse mStoreCourse;
	/**
	 * Index of this course among the user's store courses, read from the intent extra with -1 when
	 * the extra is absent; it is passed back out unchanged when a lesson is opened.
	 */
	private int mStoreCoursePosition;
	private NotesListViewAdapter mNotesListViewAdapter;
	/**
	 * Filled in onResume and null until the first successful query, which getCount treats as an
	 * empty list.
	 */
	private List<NoteModel> mNotes;
	private RelativeLayout mRemindLayout;
	private TextView mRemindTextView;
	/**
	 * Row index of the delete icon tapped last; it is set before the confirm dialog shows and read
	 * by deleteNote when the user confirms.
	 */
	private int mDialogPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_header_listview_layout);

		mHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		mHeaderView.setTitle(R.string.course_menu_notes_title);
		mHeaderView.showBackButton();

		mStoreCoursePosition = getIntent().getIntExtra(
				"GenericActivityCoursePositionInt", -1);
		mStoreCourse = ManagerFactory
				.managerFactory()
				.courseManager()
				.getMyStoreCourse(mStoreCoursePosition);

		ListView listView = (ListView) findViewById(R.id.listView1);
		mNotesListViewAdapter = new NotesListViewAdapter();
		listView.setAdapter(mNotesListViewAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The click position indexes mNotes directly, which holds because the adapter
				// draws rows in mNotes order.
				NoteModel note = mNotes.get(position);
				int bookmarkCourseLessonIndex = note.getLessonId();
				int bookmarkCourseLessonPageIndex = note.getPageId();

				Intent intent = new Intent(NoteActivity.this,
						CourseLearnActivity.class);
				// The note's page id goes in as the section position and its lesson id as the
				// lesson position, so the learn screen opens on the noted page.
				intent.putExtra("GenericActivityCourseLessonSectionPositionInt",
						bookmarkCourseLessonPageIndex);
				intent.putExtra("GenericActivityCourseLessonPositionInt",
						bookmarkCourseLessonIndex);
				intent.putExtra("GenericActivityCoursePositionInt",
						mStoreCoursePosition);
				startActivity(intent);
			}
		});

		mRemindLayout = (RelativeLayout) findViewById(R.id.mark_remind_layout);
		mRemindTextView = (TextView) mRemindLayout.findViewById(R.id.textView1);
		mRemindTextView.setText("您还没有添加笔记");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloads on every resume so changes made while another screen was in front appear on
		// return. If parsing the course id or the query fails, the trace is printed and mNotes
		// keeps its previous value, which is null on the first run, so the reminder shows.
		try {
			mNotes = NoteDao.getInstance(getBaseContext()).findByCourseId(
					Integer.valueOf(mStoreCourse.getId()));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (DbException e) {
			e.printStackTrace();
		}
		if (mNotes == null || mNotes.size() == 0) {
			mRemindLayout.setVisibility(View.VISIBLE);
		} else {
			mRemindLayout.setVisibility(View.GONE);
		}
		mNotesListViewAdapter.notifyDataSetChanged();
	}

	/**
	 * The row is taken from mDialogPosition rather than the argument; the only caller passes that
	 * same field. The request is a one-element JSON array holding courseID, userID, lessonID,
	 * sectionID and pageID for CourseManager.deleteNotes.
	 */
	private void deleteNote(int position) throws JSONException {
		final NoteModel note = mNotes.get(mDialogPosition);
		final int noteLessonIndex = note.getLessonId();
		final int noteSectionIndex = note.getSectionId();
		final int noteLessonPageIndex = note.getPageId();
		int courseID = Integer.valueOf(mStoreCourse.getId());
		JSONArray data = new JSONArray();
		JSONObject obj = new JSONObject();
		obj.put("courseID", courseID);
		// Concatenating with "" turns the account's user id into a string for StringUtil.valid;
		// when that check fails, no request is sent and the user gets no message.
		String userID = ""
				+ ManagerFactory.managerFactory().accountManager().getUserId();
		if (StringUtil.valid(userID)) {
			obj.put("userID", Integer.valueOf(userID));
			obj.put("lessonID", noteLessonIndex);
			obj.put("sectionID", noteSectionIndex);
			obj.put("pageID", noteLessonPageIndex);
			data.put(obj);

			ManagerFactory
					.managerFactory()
					.courseManager()
					.deleteNotes(
							new CourseManager.NoteAndBookMarkCallback() {
								@Override
								public void onDeleteSuccessed() {
									// Local state changes only after the server confirms; on
									// failure the database and list stay as they were and a toast
									// is shown.
									NoteDao.getInstance(getBaseContext())
											.deleteNoteModel(note);
									// Keeps the loaded course in step with the deletion: the page
									// id selects the section within the lesson, and if that
									// section's last item is a LessonNoteTextItem it is removed.
									Lesson lesson = mStoreCourse.getCourse()
											.getLessons()
											.get(noteLessonIndex);
									ArrayList<LessonSection> lessonSections = lesson
											.getSections();
									LessonSection lessonSection = lessonSections
											.get(noteLessonPageIndex);
									ArrayList<LessonSectionItem> lessonSectionItems = lessonSection
											.getItems();
									if (lessonSectionItems
											.get(lessonSectionItems.size() - 1) instanceof LessonNoteTextItem) {
										lessonSectionItems.remove(lessonSectionItems
												.size() - 1);
									}
									// The note captured when the delete was sent, not the row
									// a later dialog may have set.
									mNotes.remove(note);
									// The reminder is only shown here, never hidden, because a
									// delete can only shrink the list.
									if (mNotes.size() == 0) {
										mRemindLayout.setVisibility(View.VISIBLE);
									}

									mNotesListViewAdapter
											.notifyDataSetChanged();
								}

								@Override
								public void onDeleteFailed() {
									showMsg("删除失败！", TOAST_SHORT);
								}
							}, data);
		}
	}

	private class NotesListViewAdapter extends BaseAdapter {

		public NotesListViewAdapter() {

		}

		@Override
		public int getCount() {
			// A null list before the first load yields zero rows, so the ListView draws nothing.
			return mNotes == null ? 0 : mNotes.size();
		}

		@Override
		public Object getItem(int position) {
			return mNotes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Builds a fresh row on every call without reusing convertView, so each row gets its
			// own listener and its current position.
			NotesListViewItem itemView = new NotesListViewItem(NoteActivity.this);

			NoteModel note = mNotes.get(position);
			// The page number is one-based for display: pageId 2 fills the page-number string with
			// 3. The combined text passes through EmojiconDecodeUtil.decode before display.
			String noteText = String.format("%s %s", note.getNote(),
					String.format(getResources().getString(R.string.course_menu_notes_page_number), note.getPageId() + 1));
			itemView.setTitle(EmojiconDecodeUtil.decode(noteText));
			itemView.setLesson(note.getLessonId());

			// The stored position is what the delete icon reports back; it stays current because
			// rows are rebuilt after each notifyDataSetChanged.
			itemView.setPosition(position);
			itemView.setOnDeleteListener(new OnDeleteListener() {

				@Override
				public void onDelete(View view, int position) {
					// Saved in the field so that the confirm button, which runs later, deletes the
					// same row.
					mDialogPosition = position;
					AlertDialog.Builder builder = new AlertDialog.Builder(
							NoteActivity.this);
					builder.setMessage(R.string.course_menu_notes_delete_dialog_message);
					builder.setPositiveButton(R.string.dialog_confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									try {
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
					builder.create().show();
				}
			});
			return itemView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
	}

	private interface OnDeleteListener {
		void onDelete(View view, int position);
	}

	/**
	 * Row view that inflates the note item layout into itself and shows the note text and the
	 * lesson title. It forwards taps on the delete icon, with its stored position, to an
	 * OnDeleteListener.
	 */
	private class NotesListViewItem extends LinearLayout {

		private TextView mTitleTextView;
		private TextView mLessonTextView;
		private ImageView mDeleteImageView;
		private int mPosition;

		private OnDeleteListener mOnDeleteListener;

		public NotesListViewItem(Context context) {
			super(context);
			initView(context);
		}

		public NotesListViewItem(Context context, AttributeSet attrs) {
			super(context, attrs);
			initView(context);
		}

		private void initView(Context context) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(
					R.layout.coursemenuactivity_notelistview_item, this);

			mTitleTextView = (TextView) view.findViewById(R.id.more_card);
			mLessonTextView = (TextView) view
					.findViewById(R.id.listview_lesson_textview);

			mDeleteImageView = (ImageView) view
					.findViewById(R.id.listview_setting_hotline);
			mDeleteImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps made before a listener is set are ignored.
					if (mOnDeleteListener != null) {
						mOnDeleteListener.onDelete(NotesListViewItem.this,
								mPosition);
					}
				}
			});
		}

		public void setTitle(String title) {
			mTitleTextView.setText(title);
		}

		public void setLesson(int lessonIndex) {
			// lessonIndex indexes the current course's lesson list directly, so it must be a valid
			// index for that course.
			Lesson lesson = mStoreCourse.getCourse().getLessons()
					.get(lessonIndex);
			mLessonTextView.setText(lesson.getTitle());
		}

		public void setPosition(int position) {
			mPosition = position;
		}

		public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
			mOnDeleteListener = onDeleteListener;
		}
	}
}
