/*
 * Lists downloaded courses that can be cleared, and deletes one course's files and records after
 * the user confirms. At creation, the course manager's courses are filtered into
 * mDownloadedCourses. That list is shared by the adapter and the click handler, and list positions
 * index into it. Each row's clear button forwards to the list's item click listener, which opens a
 * confirmation dialog. On confirm, the handler deletes the extracted folder and the archive,
 * clears the course record, and may cancel an active package download. It then pops the lesson
 * manager, broadcasts an update and removes the row. The adapter shows or hides the empty view and
 * the top line from the list size.
 */
package com.syrarel.leiapp.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.CourseManager;
import com.syrarel.leiapp.manager.LessonManagerPool;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.manager.PackageManager;
import com.syrarel.leiapp.manager.PackageManagerPool;
import com.syrarel.leiapp.message.utils.CommonUtils;
import com.syrarel.leiapp.view.GenericHeaderView;
import com.syrarel.leiapp.widget.MyDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 我的--》设置--》清除缓存
 */
public class DownloadsClearActivity extends BaseActivity {
	private GenericHeaderView mGenericHeaderView;

	private ListView mDownloadsListView;
	private DownloadsListViewAdapter mDownloadsListViewAdapter;
	/**
	 * This list holds only status 3 courses that have not expired and status 2 courses. Rows are
	 * removed from it by position after clearing.
	 */
	private ArrayList<StoreCourse> mDownloadedCourses;
	private View mDownloadsEmptyView;
	private MyDialog dialog;
	private View top_line;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloadclearactivity);
		top_line=findViewById(R.id.top_line);
		mGenericHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		mGenericHeaderView.setTitle(getResources().getString(
				R.string.main_menu_setting_clear_title));
		mGenericHeaderView.showBackButton();
		
		mDownloadedCourses = new ArrayList<StoreCourse>();
		
		ArrayList<StoreCourse> downloadedCourses = ManagerFactory.managerFactory().courseManager().getMyStoreCourses();
		for(StoreCourse storeCourse : downloadedCourses) {
			// A status 3 course is kept only if its expire date is now or later. For example, one
			// expiring tomorrow is kept, and one that expired yesterday is dropped.
			if(storeCourse.getStatus()==3){
				Date expiredDate = storeCourse.getCourse().getExpireDate();
				Date currentDate = new Date();
				if(expiredDate.compareTo(currentDate) >= 0) {
					mDownloadedCourses.add(storeCourse);
				}
			}else {
				// Status 2 courses are kept without a date check; any other status is left out.
				if(storeCourse.getStatus()==2){
					mDownloadedCourses.add(storeCourse);
				}
			}
		}
		
		mDownloadsListView = (ListView) findViewById(R.id.downloads_clear_listview);
		mDownloadsListViewAdapter = new DownloadsListViewAdapter();
		mDownloadsListView.setAdapter(mDownloadsListViewAdapter);
		// 监听课程的点击事件
		mDownloadsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Only the confirm button is wired here; the dialog itself comes from CommonUtils.
				Dialog diyDialog = CommonUtils.getDialog(DownloadsClearActivity.this);
				TextView message = (TextView) diyDialog.findViewById(R.id.forward_name);
				message.setText("是否清除该课程?");
				TextView confirm = (TextView) diyDialog.findViewById(R.id.forward_confirm);
				confirm.setText("确定");
				confirm.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// The dialog held by CommonUtils is dismissed before any deletion starts.
						CommonUtils.dialog.dismiss();
						// The position was captured when the row was tapped. This check stops
						// get() from throwing if the list has shrunk since then.
						if (position >= mDownloadedCourses.size())
							return;
							StoreCourse storeCourse = mDownloadedCourses.get(position);

							// 删除课程文件
							String extractPath = storeCourse.getExtract();
							// A null or empty path skips deletion, because new File("") would not
							// name the course folder.
							if (extractPath != null && extractPath.length() > 0) {
								File extractFile = new File(extractPath);
								if (extractFile.exists()) {
									deleteRecursive(extractFile);
								}
							}

							// 删除课程压缩包
							String downloadPath = storeCourse.getDownload();
							if (downloadPath != null && downloadPath.length() > 0) {
								File downloadFile = new File(downloadPath);
								if (downloadFile.exists()) {
									downloadFile.delete();
								}
							}

							// 清除课程记录
							CourseManager courseManager = ManagerFactory
									.managerFactory().courseManager();
							// The record is cleared after both deletions, whether or not either
							// file existed.
							courseManager.clearStoreCourse(storeCourse);

							// 停止下载课程
							PackageManagerPool packageManagerPool = ManagerFactory.managerFactory().packageManagerPool();
							if (packageManagerPool.hasPackageManager(storeCourse)) {
								// Below 97 percent progress, a pooled download is cancelled and
								// its manager removed from the pool. At 97 or above, the pooled
								// manager is left in place.
								if (storeCourse.getProgress() < 97) {
									PackageManager packageManager = packageManagerPool.getPackageManager(storeCourse);
									packageManager.cancelPackageRequest();
									packageManagerPool.removePackageManager(storeCourse);
								}
							}
							LessonManagerPool lessonManagerPool = LessonManagerPool.getInstance();
							// Drops the lesson manager for this course id from the shared pool,
							// with true as the flag.
							lessonManagerPool.pop(storeCourse.getId(), true);
							// 通知我的课程更新
							Intent intent = new Intent(
									"com.syrarel.leiapp.action.mystorecourseupdate");
							// Other screens listening for this action can refresh their course
							// lists.
							sendBroadcast(intent);
							// 更新已下载课程
							mDownloadedCourses.remove(position);
							mDownloadsListViewAdapter.notifyDataSetChanged();
							// The empty view is already made visible by notifyDataSetChanged; this
							// hides the list behind it.
							if (mDownloadedCourses.size() <= 0) {
								mDownloadsListView.setVisibility(View.GONE);
							}
					}
				});
			}
		});
		mDownloadsListView.setBackgroundColor(getResources().getColor(R.color.color_f7f7f7));
		mDownloadsEmptyView = findViewById(R.id.downloads_clear_empty_layout);
		mDownloadsEmptyView.setBackgroundColor(getResources().getColor(R.color.white));
		// Gives the same empty-state layout when nothing passed the filter at creation.
		if (mDownloadedCourses.size() <= 0) {
			mDownloadsListView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Reads mDownloadedCourses directly, so removals appear only after notifyDataSetChanged is
	 * called.
	 */
	private class DownloadsListViewAdapter extends BaseAdapter {

		public DownloadsListViewAdapter() {
		}

		@Override
		public int getCount() {
			// getCount also hides the top line when the list is empty and shows it otherwise. It
			// runs each time the ListView asks for the count.
			if(mDownloadedCourses.size()==0){
				top_line.setVisibility(View.GONE);
			}else{
				top_line.setVisibility(View.VISIBLE);
			}
			return mDownloadedCourses.size();
		}

		@Override
		public Object getItem(int position) {
			return mDownloadedCourses.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is just the row position.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			StoreCourse storeCourese = mDownloadedCourses.get(position);
			
			DownloadedCourseListViewItem itemView = null;
			// A recycled row is reused by casting it. This adapter creates only
			// DownloadedCourseListViewItem rows, so the cast holds.
			if (convertView == null) {
				itemView = new DownloadedCourseListViewItem(DownloadsClearActivity.this);
			} else {
				itemView = (DownloadedCourseListViewItem) convertView;
			}
			itemView.setStoreCourse(storeCourese);
			final int itemPosition = position;
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Passes the ListView as both parent and view, and the position as both
					// position and id, so one handler serves every row.
					mDownloadsListView
							.getOnItemClickListener()
							.onItemClick(mDownloadsListView,
									mDownloadsListView, itemPosition,
									itemPosition);
				}
			});
			
			return itemView;
		}
		
		@Override
		public void notifyDataSetChanged() {
			// Shows the empty view before the ListView redraws, and hides it while at least one
			// course remains.
			if (getCount() > 0) {
				mDownloadsEmptyView.setVisibility(View.GONE);
			} else {
				mDownloadsEmptyView.setVisibility(View.VISIBLE);
			}
			
			super.notifyDataSetChanged();
		}
	}
	
	private class DownloadedCourseListViewItem extends LinearLayout {
		
		private TextView mTitleTextView;
		private TextView mDescriptionTextView;
		private Button mClearButton;
		
		private Context mContext;
		
		public DownloadedCourseListViewItem(Context context) {
			super(context);
			
			initView(context);
		}
		
		public DownloadedCourseListViewItem(Context context, AttributeSet attrs) {
			super(context, attrs);
			
			initView(context);
		}
		
		@Override
		public void setOnClickListener(View.OnClickListener listener) {
			// The listener goes on the clear button, not on this row layout, so the button is what
			// sends the click.
			mClearButton.setOnClickListener(listener);
		}
		
		private void initView(Context context) {
			mContext = context;
			
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with this layout as root attaches the row content directly as its
			// children.
			View view = inflater.inflate(R.layout.downloadclearactivity_listview_item, this);
			
			mTitleTextView = (TextView) view.findViewById(R.id.more_card);
			mDescriptionTextView = (TextView) view.findViewById(R.id.listview_description_textview);
			mClearButton = (Button) view.findViewById(R.id.listview_clear_button);
		}
		
		@SuppressLint("SimpleDateFormat")
		public void setStoreCourse(StoreCourse storeCourese) {
			// Status 3 rows show the course's expire date. Status 2 rows show getLimit() instead,
			// formatted the same way as yyyy-MM-dd, such as 2024-01-31. Any other status leaves
			// the earlier text unchanged.
			if(storeCourese.getStatus()==3){
				mTitleTextView.setText(storeCourese.getTitle());
				
				Date expiredDate = storeCourese.getCourse().getExpireDate();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				String expiredDateString = dateFormat.format(expiredDate);
				mDescriptionTextView.setText(getResources().getString(R.string.downloads_clear_expired_date) + expiredDateString);
			} else if(storeCourese.getStatus()==2){
				mTitleTextView.setText(storeCourese.getTitle());
				
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				String expiredDateString = dateFormat.format(storeCourese.getLimit());
				mDescriptionTextView.setText(getResources().getString(R.string.downloads_clear_expired_date) + expiredDateString);
			}
			
		}
	}
	
	// 删除目录下的所有文件（包括目录）。
	private void deleteRecursive(File file) {
		// Children are deleted depth-first, then the emptied directory itself. A plain file passed
		// in is not deleted here.
		if (file.isDirectory()) {
			String[] children = file.list();
			for (int i = 0; i < children.length; i++) {
				File temp = new File(file, children[i]);
				if (temp.isDirectory()) {
					deleteRecursive(temp);
				} else {
					temp.delete();
				}
			}
			file.delete();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// finish() runs first, and the key is still passed to the superclass afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
