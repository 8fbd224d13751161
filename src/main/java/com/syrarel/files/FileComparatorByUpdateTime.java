/*
 * Puts directories first, then orders entries within each group newest first by lastModified. For
 * example, a left time of 100 against 200 returns 1, so the older entry sorts later.
 */
package com.syrarel.files;

import java.io.File;
import java.util.Comparator;

public class FileComparatorByUpdateTime implements Comparator<File> {

	@Override
	public int compare(File lhs, File rhs) {
		int result = -1;
		if (lhs.isDirectory() && !rhs.isDirectory()) {
			result = -1;
		} else if (!lhs.isDirectory() && rhs.isDirectory()) {
			result = 1;
		} else {
			if (lhs.lastModified() - rhs.lastModified() < 0) {
				result = 1;
			} else if (lhs.lastModified() == rhs.lastModified()) {
				result = 0;
			}
		}
		return result;
	}

}
