package com.syrarel.files;

import android.os.Handler;
import android.os.Looper;

import com.pelravik.androidmaster.filemanager.jni.JNIClass;
import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;
import com.syrarel.cordova.model.FileModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches a folder tree for the files of one kind, off the main thread, through the native
 * scanner (JNIClass.categoryFromJNI: every file under the path whose name ends with "." and one
 * of the suffixes, any case; no name filter). The result replaces the set's list, then the
 * listener hears queryMatched and queryFinished, on the main thread. A query started later, or
 * stopQuery, makes the results of the one before it be dropped.
 */
public class FileManager {

	public enum FileFilter {
		WORD, MEDIA, PICTURE, ZIP
	}

	public interface OnFileSetUpdated {
		void queryMatched();

		void queryFinished();
	}

	private static final String[][] SUFFIXES = {
			{ "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt" },
			{ "mp3", "mov", "mp4", "avi", "flv", "rmvb", "mpg" },
			{ "jpg", "jpeg", "png", "gif", "bmp" },
			{ "zip", "rar" } };

	private OnFileSetUpdated mListener;
	private FileItemSet mFileItemSet;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private int mQueryCount;

	public FileManager(OnFileSetUpdated listener, FileItemSet fileItemSet) {
		mListener = listener;
		mFileItemSet = fileItemSet;
	}

	public void setOnFileSetUpdated(OnFileSetUpdated listener) {
		mListener = listener;
	}

	public void query(final String path, final FileFilter filter) {
		final int query = ++mQueryCount;
		new Thread() {
			@Override
			public void run() {
				FileItemMethod[] found = JNIClass.getInstance().categoryFromJNI(path, SUFFIXES[filter.ordinal()], null);
				final List<FileItemForOperation> items = new ArrayList<FileItemForOperation>();
				if (found != null) {
					for (FileItemMethod item : found) {
						if (!item.isDirectory)
							items.add(new FileItemForOperation(new FileModel(new File(item.path))));
					}
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (query != mQueryCount)
							return;
						mFileItemSet.setFileItems(items);
						if (mListener != null) {
							mListener.queryMatched();
							mListener.queryFinished();
						}
					}
				});
			}
		}.start();
	}

	public void stopQuery() {
		mQueryCount++;
	}
}
