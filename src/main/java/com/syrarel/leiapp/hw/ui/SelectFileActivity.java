/*
 * Lets the user pick a file from external storage and hands the chosen path back to the caller. A
 * tab (documents, media, pictures, archives) sets a filter, and each tab change starts a
 * FileManager query over the storage root. queryMatched sorts the results by extension into
 * mChilds, which three views share: an expandable group list, an image grid and an archive list,
 * of which only one is made visible. The selection lives in mSelectedFiles, and each click leaves
 * at most one path in it. The header's right button returns that set as the "selectFiles" extra
 * with RESULT_OK.
 */
package com.syrarel.leiapp.hw.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.files.FileItemForOperation;
import com.syrarel.files.FileItemSet;
import com.syrarel.files.FileManager;
import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.util.FileUtil;
import com.syrarel.leiapp.util.ViewUtil;
import com.syrarel.leiapp.view.GenericHeaderView;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SelectFileActivity extends BaseActivity implements
		FileManager.OnFileSetUpdated {
	/**
	 * Handed to FileManager at construction. queryMatched reads its items back after each match
	 * callback.
	 */
	protected FileItemSet mData = new FileItemSet();
	private FileManager mFileManager;
	/**
	 * Replaced by the caller's set when one is passed in. Clicks clear it before adding, so after
	 * any click it holds zero or one path.
	 */
	private HashSet<String> mSelectedFiles = new HashSet<String>();
	private ExpandableListView mExpandListView;
	private MyExpandAdapter mAdapter;
	private GridView mImageGridView;
	private ListView mZipListView;
	private BaseAdapter mGridViewAdapter;
	private BaseAdapter mZipListViewAdapter;
	private List<FileItemForOperation> mListFiles;

	private RelativeLayout mWord;
	private RelativeLayout mMedia;
	private RelativeLayout mPic;
	private RelativeLayout mZip;

	private GenericHeaderView mHeaderView;

	/**
	 * Filter for the next query. It also picks which branch queryMatched takes, so it must match
	 * the tab that started the query.
	 */
	private FileManager.FileFilter mType = FileManager.FileFilter.WORD;
    /**
     * Caller's "type" extra. It is searched with indexOf for each whole pattern string below.
     */
    private String mFileType;
    
	/**
	 * Group titles for the expandable list, set by addWordGroup or addMedia. Their order must
	 * match the lists queryMatched adds to mChilds.
	 */
	private List<String> mGroups = new ArrayList<String>();
	/**
	 * Rebuilt on every queryMatched. MyExpandAdapter indexes it by group position, in the order of
	 * mGroups' names: WORD, PPT, PDF, EXCEL or audio, video; a group without a list shows no
	 * children.
	 */
	private List<List<FileItemForOperation>> mChilds = new ArrayList<List<FileItemForOperation>>();

	private String mSdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Compared against mFileType as one substring, so the caller's value must contain it in
	 * exactly this order. For example, "*.zip;*.rar;" is found in "*.mp3;*.zip;*.rar;", but
	 * "*.rar;*.zip;" would not match it.
	 */
	private String mWordType = "*.doc;*.docx;*.xls;*.xlsx;*.pptx;*.ppt;*.pdf;*.txt;";
	private String mAudioType = "*.mp3;*.mov;";
	private String mVideoType = "*.mp4;*.avi;*.mov;*.flv;*.rmvb;*.mpg;";
	private String mZipType = "*.zip;*.rar;";
	
	/**
	 * Tab currently drawn as selected. onClick clears its selected state before marking the tapped
	 * tab.
	 */
	private View mPreSelectedView;

	/**
	 * Caches the views of a group row in the row's tag so recycled rows skip findViewById.
	 */
	class GroupHolder {
		ImageView group_icon;
		TextView group_name;
		ImageView foldview;

	}

	/**
	 * Cached views for one file row, used by both the expandable list and the archive list.
	 */
	class ChildHolder {
		TextView tv_name;
		ImageView rightview;
	}
	
	/**
	 * Cached thumbnail and check icon for one grid cell.
	 */
	class ImageHolder {
		ImageView imageView;
		ImageView checkImageView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_selectfile);
		mHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		mHeaderView.setTitle("选择上传文件");
		mHeaderView.showBackButton();
		// Returns the current selection, which may be empty, to the caller and closes the screen.
		mHeaderView.setRightButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("selectFiles", mSelectedFiles);
				
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		// The caller may pass the previous selection so its check marks show again. The cast below
		// assumes the extra is a HashSet of String.
		Serializable ser = getIntent().getSerializableExtra("selectFiles");
		mFileType = getIntent().getStringExtra("type");
		if (ser != null) {
			mSelectedFiles = (HashSet<String>) ser;
			
			// The right button gets its "确定" text only when something is selected. The same check
			// follows every click below.
			if (mSelectedFiles.size() > 0) {
				mHeaderView.setRightButtonText("确定");
			}else{
				mHeaderView.setRightButtonText("");
			}
		}

		mWord = (RelativeLayout) findViewById(R.id.tab1);
		mMedia = (RelativeLayout) findViewById(R.id.tab2);
		mPic = (RelativeLayout) findViewById(R.id.tab3);
		mZip = (RelativeLayout) findViewById(R.id.tab4);
		
		mWord.setOnClickListener(this);
		mMedia.setOnClickListener(this);
		mZip.setOnClickListener(this);
		mPic.setOnClickListener(this);
		
		// With no type or "*", all tabs stay visible and the document tab opens first with mType
		// left at WORD.
		if(mFileType == null ||  mFileType.equals("*")){
			mWord.setSelected(true);
			mPreSelectedView = mWord;
			addWordGroup();
		}else{
			// Otherwise each tab is hidden unless its pattern string appears. The first remaining
			// tab in the order documents, media, archives becomes selected and sets mType. For
			// example, a type of "*.zip;*.rar;" hides documents and media and opens on archives.
			if(mFileType.indexOf(mWordType) == -1){
				mWord.setVisibility(View.GONE);
			}else{
				addWordGroup();
				mWord.setSelected(true);
				mPreSelectedView = mWord;
				mType = FileManager.FileFilter.WORD;
			}
			
			// Media stays visible if either the audio or the video pattern appears. It is
			// preselected only when the document tab was not.
			if(mFileType.indexOf(mAudioType) == -1 && mFileType.indexOf(mVideoType) == -1){
				mMedia.setVisibility(View.GONE);
			}else if(mPreSelectedView == null){
				addMedia();
				mPreSelectedView = mMedia;
				mMedia.setSelected(true);
				mType = FileManager.FileFilter.MEDIA;
			}
			
			if(mFileType.indexOf(mZipType) == -1){
				mZip.setVisibility(View.GONE);
			}else if(mPreSelectedView == null){
				mPreSelectedView = mZip;
				mZip.setSelected(true);
				mType = FileManager.FileFilter.ZIP;
			}
		}

		mExpandListView = (ExpandableListView) findViewById(R.id.selectfile_expandableListView);
		mAdapter = new MyExpandAdapter();
		mExpandListView.setGroupIndicator(null);
		mExpandListView.setAdapter(mAdapter);

		mExpandListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Group and child positions index mChilds directly, in the same order as mGroups.
				String filepath = mChilds.get(groupPosition).get(childPosition)
						.getFileItem().getFilePath();

				// Tapping the selected file deselects it. Tapping any other file replaces the
				// selection rather than adding to it.
				if (mSelectedFiles.contains(filepath)) {
					mSelectedFiles.remove(filepath);
				} else {
					mSelectedFiles.clear();
					mSelectedFiles.add(filepath);
				}
				
				if (mSelectedFiles.size() > 0) {
					mHeaderView.setRightButtonText("确定");
				}else{
					mHeaderView.setRightButtonText("");
				}
				// Redraw so the check icons follow the new selection.
				mAdapter.notifyDataSetChanged();
				return true;
			}
		});
		
		mImageGridView = (GridView) findViewById(R.id.selectfile_gridview);
		mGridViewAdapter = new ImageGridViewAdapter();
		mImageGridView.setAdapter(mGridViewAdapter);
		mImageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
            		int position, long id) {
                // The grid and the archive list both read the single list at mChilds index 0,
                // built by the PICTURE or ZIP branch.
                String filepath = mChilds.get(0).get(position).getFileItem()
                        .getFilePath();
                if (mSelectedFiles.contains(filepath)) {
                    mSelectedFiles.remove(filepath);
                } else {
					mSelectedFiles.clear();
					mSelectedFiles.add(filepath);
				}
                if (mSelectedFiles.size() > 0) {
					mHeaderView.setRightButtonText("确定");
				}else{
					mHeaderView.setRightButtonText("");
				}
                mGridViewAdapter.notifyDataSetChanged();
            }
        });
		
		mZipListView = (ListView) findViewById(R.id.zip_listview);
		mZipListViewAdapter = new ZipListViewAdapter();
		mZipListView.setAdapter(mZipListViewAdapter);
		mZipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
            		int position, long id) {
                String filepath = mChilds.get(0).get(position).getFileItem()
                        .getFilePath();
                if (mSelectedFiles.contains(filepath)) {
                    mSelectedFiles.remove(filepath);
                } else {
					mSelectedFiles.clear();
					mSelectedFiles.add(filepath);
				}
                if (mSelectedFiles.size() > 0) {
					mHeaderView.setRightButtonText("确定");
				}else{
					mHeaderView.setRightButtonText("");
				}
                mZipListViewAdapter.notifyDataSetChanged();
            }
        });

		// The listener is registered before the first query so its matches reach queryMatched.
		mFileManager = new FileManager(this, mData);
		mFileManager.setOnFileSetUpdated(this);

		// The dialog is hidden in queryMatched. Cancelling it stops the running query through the
		// listener set below.
		showProgressDialog();
		mFileManager.query(mSdPath, mType);

		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				mFileManager.stopQuery();
			}
		});
	}

	/**
	 * Nothing happens when a query finishes. All list building is done in queryMatched.
	 */
	@Override
	public void queryFinished() {

	}

	/**
	 * Runs on each match callback. It rebuilds mChilds from every item now in mData according to
	 * mType, shows the view for that type, hides the progress dialog and refreshes all three
	 * adapters.
	 */
	@Override
	public void queryMatched() {
		mListFiles = mData.getFileItems();

		if (mType == FileManager.FileFilter.WORD) {
			mChilds.clear();
			List<FileItemForOperation> wordList = new ArrayList<FileItemForOperation>();
			List<FileItemForOperation> pptList = new ArrayList<FileItemForOperation>();
			List<FileItemForOperation> pdfList = new ArrayList<FileItemForOperation>();
			List<FileItemForOperation> excelList = new ArrayList<FileItemForOperation>();
			mChilds.add(wordList);
			mChilds.add(pptList);
			mChilds.add(pdfList);
			mChilds.add(excelList);
			
			for (int i = 0; i < mListFiles.size(); i++) {
				FileItemForOperation fileItem =  mListFiles.get(i);
				String filename = fileItem.getFileItem().getFileName();
				// The key is the text after the last dot, lowercased. For example, "Report.DOCX"
				// gives "docx". A name with no dot, such as "README", yields the whole name
				// "readme", which no group takes.
				String key = filename.substring(filename.lastIndexOf(".") + 1).toLowerCase();
				// Only doc/docx/txt, ppt/pptx, pdf and xls/xlsx land in a group. Other files the
				// query returns are not listed.
				if("doc".equals(key) || "docx".equals(key) || "txt".equals(key)){
					wordList.add(fileItem);
				}else if("ppt".equals(key) || "pptx".equals(key)){
					pptList.add(fileItem);
				}else if("pdf".equals(key)){
					pdfList.add(fileItem);
				}else if("xls".equals(key) || "xlsx".equals(key)){
					excelList.add(fileItem);	
				}
			}
			
			mZipListView.setVisibility(View.GONE);
			mImageGridView.setVisibility(View.GONE);
			mExpandListView.setVisibility(View.VISIBLE);
			
		} else if (mType == FileManager.FileFilter.MEDIA) {
			mChilds.clear();
			List<FileItemForOperation> audioList = new ArrayList<FileItemForOperation>();
			List<FileItemForOperation> movieList = new ArrayList<FileItemForOperation>();

			mChilds.add(audioList);
			mChilds.add(movieList);

			for (int i = 0; i < mListFiles.size(); i++) {
				FileItemForOperation fileItem = mListFiles.get(i);
				// Media is sorted by full path through FileUtil. A file that is neither audio nor
				// video is dropped.
				String filename = fileItem.getFileItem().getFilePath();

				if (FileUtil.isAudioFile(filename)) {
					audioList.add(fileItem);
				} else if (FileUtil.isVideoFile(filename)) {
					movieList.add(fileItem);
				}
			}
			mZipListView.setVisibility(View.GONE);
			mImageGridView.setVisibility(View.GONE);
			mExpandListView.setVisibility(View.VISIBLE);
		} else if (mType == FileManager.FileFilter.PICTURE) {
			mChilds.clear();
			List<FileItemForOperation> imageList = new ArrayList<FileItemForOperation>();

			mChilds.add(imageList);

			for (int i = 0; i < mListFiles.size(); i++) {
				FileItemForOperation fileItem = mListFiles.get(i);
				String filename = fileItem.getFileItem().getFilePath();

				if (FileUtil.isImageFile(filename)) {
					imageList.add(fileItem);
				}
			}
			mZipListView.setVisibility(View.GONE);
			mImageGridView.setVisibility(View.VISIBLE);
			mExpandListView.setVisibility(View.GONE);
		} else if (mType == FileManager.FileFilter.ZIP) {
			mChilds.clear();
			// Despite its name, this list holds the archives shown in the archive list.
			List<FileItemForOperation> imageList = new ArrayList<FileItemForOperation>();

			mChilds.add(imageList);

			for (int i = 0; i < mListFiles.size(); i++) {
				FileItemForOperation fileItem = mListFiles.get(i);
				String filename = fileItem.getFileItem().getFilePath();

				// The key is taken from the full path, so a dot in a folder name counts.
				// "/sdcard/a.b/file" yields "b/file" and is skipped.
				String key = filename.substring(filename.lastIndexOf(".") + 1).toLowerCase();
				if("zip".equals(key) || "rar".equals(key)){
					imageList.add(fileItem);
				}
			}
			mZipListView.setVisibility(View.VISIBLE);
			mImageGridView.setVisibility(View.GONE);
			mExpandListView.setVisibility(View.GONE);
		}

		// The dialog is hidden after every match callback, not only after the first one.
		hideProgressDialog();
		
		// All three adapters read mChilds, so each is told it changed whether or not its view is
		// visible.
		if(mAdapter != null ){
			mAdapter.notifyDataSetChanged();
		}
		
		if(mGridViewAdapter != null ){
		    mGridViewAdapter.notifyDataSetChanged();
		}
		
		if(mZipListViewAdapter != null){
		    mZipListViewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Lists archive names from mChilds index 0 with a check icon for the selected path. getItem
	 * returns null and ids are 0, so rows read mChilds directly.
	 */
	class ZipListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Count is 0 while mChilds is empty, which is its state before the first queryMatched.
            return mChilds == null || mChilds.size() == 0 ? 0 : (mChilds.get(0)).size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChildHolder childHolder = null;
            if (null == convertView) {
                convertView = ViewUtil.inflate(getBaseContext(), null, R.layout.selectfile_child_item);
                childHolder = new ChildHolder();
                childHolder.tv_name = (TextView) convertView.findViewById(R.id.selectfile_child_textview);
                childHolder.rightview = (ImageView) convertView.findViewById(R.id.rightview);
                convertView.setTag(childHolder);
            } else {
                childHolder = (ChildHolder) convertView.getTag();
            }
            
            childHolder.tv_name.setText(mChilds.get(0).get(position).getFileItem().getFileName());
            boolean isChecked = mSelectedFiles.contains(mChilds.get(0).get(
                    position).getFileItem().getFilePath());
            childHolder.rightview.setImageResource(isChecked ? R.drawable.cho : R.drawable.uncho);
            return convertView;
        }
        
	}
	
	
	/**
	 * Shows picture thumbnails from mChilds index 0, loaded through the application's bitmap
	 * utilities with getBigPicDisplayConfig, plus a check icon per cell.
	 */
	class ImageGridViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mChilds == null || mChilds.size() == 0 ? 0 : (mChilds.get(0)).size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageHolder childHolder = null;
            if (null == convertView) {
                convertView = ViewUtil.inflate(getBaseContext(), null, R.layout.selectfile_image_item);
                childHolder = new ImageHolder();
                childHolder.imageView = (ImageView) convertView.findViewById(R.id.pic_imageview);
                childHolder.checkImageView = (ImageView) convertView.
                        findViewById(R.id.select_imageview);
                convertView.setTag(childHolder);
            } else {
                childHolder = (ImageHolder) convertView.getTag();
            }
            String filepath = mChilds.get(0).get(position).getFileItem()
                    .getFilePath();
            // An OutOfMemoryError while loading a thumbnail is printed and reported to
            // MobclickAgent instead of ending the app. The cell still gets its check icon.
            try {
                LEIApplication.getBitmapUtils().display(childHolder.imageView, filepath, getBigPicDisplayConfig());
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                MobclickAgent.reportError(getBaseContext(), e);
            }
            boolean isChecked = mSelectedFiles.contains(filepath);
            childHolder.checkImageView.setImageResource(isChecked ? R.drawable.cho : R.drawable.uncho);
            return convertView;
        }
        
    }
	
	
	/**
	 * Groups come from mGroups and the children of group n from mChilds index n. Group ids are
	 * their positions.
	 */
	class MyExpandAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return mGroups == null ? 0 : mGroups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A group with no matching list in mChilds reports no children.
			return (null != mChilds && groupPosition < mChilds.size()
					&& null != mChilds.get(groupPosition)) ? mChilds
					.get(groupPosition).size() : 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupPosition;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupHolder groupHolder = null;
			if (null == convertView) {
				convertView = ViewUtil.inflate(getBaseContext(), null,
						R.layout.message_contact_group_item);

				groupHolder = new GroupHolder();
				groupHolder.group_icon = (ImageView) convertView
						.findViewById(R.id.contact_group_icon);
				groupHolder.group_name = (TextView) convertView
						.findViewById(R.id.tv_role);
				groupHolder.foldview = (ImageView) convertView
						.findViewById(R.id.ib_unfold_per);
				convertView.setTag(groupHolder);
			} else {
				groupHolder = (GroupHolder) convertView.getTag();
			}
			// Group rows reuse a contact-group layout, and its icon is hidden here.
			groupHolder.group_icon.setVisibility(View.GONE);
			groupHolder.group_name.setText(mGroups.get(groupPosition));
			// The fold arrow follows the group's expanded state on each redraw.
			if (isExpanded) {
				groupHolder.foldview.setImageResource(R.drawable.icon_item_open);
			} else {
				groupHolder.foldview
						.setImageResource(R.drawable.icon_item_close);
			}
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildHolder childHolder = null;
			if (null == convertView) {
				convertView = ViewUtil.inflate(getBaseContext(), null,
						R.layout.selectfile_child_item);
				childHolder = new ChildHolder();
				childHolder.tv_name = (TextView) convertView
						.findViewById(R.id.selectfile_child_textview);
				childHolder.rightview = (ImageView) convertView.findViewById(R.id.rightview);
				
				convertView.setTag(childHolder);
			} else {
				childHolder = (ChildHolder) convertView.getTag();
			}
			// Rows show the file name, while selection is matched on the full path.
			childHolder.tv_name.setText(mChilds.get(groupPosition)
					.get(childPosition).getFileItem().getFileName());
			
			boolean isChecked = mSelectedFiles.contains(mChilds.get(
					groupPosition).get(childPosition).getFileItem().getFilePath());
			
			childHolder.rightview.setImageResource(isChecked ? R.drawable.cho : R.drawable.uncho);
			
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * Titles follow the order in which the WORD branch of queryMatched adds word, ppt, pdf and
	 * excel lists.
	 */
	private void addWordGroup() {
		mGroups.clear();
		mGroups.add("WORD");
		mGroups.add("PPT");
		mGroups.add("PDF");
		mGroups.add("EXCEL");
	}

	/**
	 * Audio first, then video, matching the MEDIA branch's order in mChilds.
	 */
	private void addMedia() {
		mGroups.clear();
		mGroups.add("MP3(MP3/MOV)");
		mGroups.add("视频(MP4/AVI/MOV/FLV/RMVB/MPG)");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		if(mPreSelectedView != v){
			// no tab is preselected when the requested type hides all of them
			if (mPreSelectedView != null) {
				mPreSelectedView.setSelected(false);
			}
			mPreSelectedView = v;
		}
		
		// Marked selected even when it was already the current tab.
		v.setSelected(true);
		if (v == mWord) {
			mType = FileManager.FileFilter.WORD;
			addWordGroup();
		} else if (v == mMedia) {
			mType = FileManager.FileFilter.MEDIA;
			addMedia();
		} else if (v == mZip) {
			mType = FileManager.FileFilter.ZIP;
		}else if (v == mPic) {
			mType = FileManager.FileFilter.PICTURE;
		}

		// Every tap, including one on the current tab, starts a new query over the whole storage
		// root.
		showProgressDialog();
		mFileManager.query(mSdPath, mType);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any running scan along with the screen.
		mFileManager.stopQuery();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back also stops the scan before the default handling closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mFileManager.stopQuery();
		}
		return super.onKeyDown(keyCode, event);
	}
}
