package com.syrarel.files;

import java.util.ArrayList;
import java.util.List;

/**
 * The files the last finished query found; FileManager replaces the list on the main thread.
 */
public class FileItemSet {
	private List<FileItemForOperation> mFileItems = new ArrayList<FileItemForOperation>();

	public List<FileItemForOperation> getFileItems() {
		return mFileItems;
	}

	void setFileItems(List<FileItemForOperation> fileItems) {
		mFileItems = fileItems;
	}
}
