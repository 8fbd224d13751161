package com.syrarel.leiapp.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.files.FileComparatorByName;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.util.FileUtil;
import com.syrarel.leiapp.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File explorer for picking one file. It opens at the folder of the intent's file: data (shared
 * storage when none) under the title of the extra "explorer_title". A folder row opens the folder,
 * ".." the one above; a file row ends with RESULT_OK, its absolute path in the extra "path" and as
 * data "file:///" + path, which callers turn back into the path by cutting "file:///" and
 * decoding.
 */
public class ExDialog extends ListActivity {
	private File mDir;
	private List<File> mFiles = new ArrayList<File>();
	private BaseAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("explorer_title");
		if (title != null)
			setTitle(title);
		Uri data = getIntent().getData();
		mDir = data != null && data.getPath() != null ? new File(data.getPath()) : Environment.getExternalStorageDirectory();
		mAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return mFiles.size();
			}

			@Override
			public Object getItem(int position) {
				return mFiles.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = ViewUtil.inflate(ExDialog.this, null, R.layout.file_list_view_item);
				File file = mFiles.get(position);
				boolean up = position == 0 && mDir.getParentFile() != null;
				((ImageView) convertView.findViewById(R.id.file_icon_imageview)).setImageResource(file.isDirectory() ? R.drawable.ex_folder : R.drawable.ex_doc);
				((TextView) convertView.findViewById(R.id.file_name_textview)).setText(up ? ".." : file.getName());
				((TextView) convertView.findViewById(R.id.file_info_textview)).setText(file.isDirectory() ? "" : FileUtil.getFileSize(file.length()));
				return convertView;
			}
		};
		setListAdapter(mAdapter);
		open(mDir);
	}

	private void open(File dir) {
		mDir = dir;
		mFiles.clear();
		if (dir.getParentFile() != null)
			mFiles.add(dir.getParentFile());
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files, new FileComparatorByName());
			mFiles.addAll(Arrays.asList(files));
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = mFiles.get(position);
		if (file.isDirectory()) {
			open(file);
		} else {
			String path = file.getAbsolutePath();
			Intent result = new Intent();
			result.putExtra("path", path);
			result.setData(Uri.parse("file:///" + Uri.encode(path, "/")));
			setResult(RESULT_OK, result);
			finish();
		}
	}
}
