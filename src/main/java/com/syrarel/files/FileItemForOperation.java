package com.syrarel.files;

import com.syrarel.cordova.model.FileModel;

/**
 * One file a query found, as a list row offers it for picking.
 */
public class FileItemForOperation {
	private FileModel mFileItem;

	public FileItemForOperation(FileModel fileItem) {
		mFileItem = fileItem;
	}

	public FileModel getFileItem() {
		return mFileItem;
	}
}
