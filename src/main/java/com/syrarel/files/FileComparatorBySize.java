/*
 * Puts directories first, sorted by lower-cased name, then orders regular files by ascending
 * length. For example, files of 10 and 20 bytes compare as -1, because result keeps its default
 * when the left file is smaller.
 */
package com.syrarel.files;

import java.io.File;
import java.util.Comparator;

public class FileComparatorBySize implements Comparator<File> {

	@Override
	public int compare(File lhs, File rhs) {
		int result = -1;
		if (lhs.isDirectory() && !rhs.isDirectory()) {
			result = -1;
		} else if (lhs.isDirectory() && rhs.isDirectory()) {
			result = lhs.getName().toLowerCase()
					.compareTo(rhs.getName().toLowerCase());
		} else if (!lhs.isDirectory() && rhs.isDirectory()) {
			result = 1;
		}
		else{
			if (lhs.length() - rhs.length() > 0) {
				result = 1;
			} else if (lhs.length() == rhs.length()) {
				result = 0;
			}
		}
		return result;
	}

}
