/*
 * Orders directories before regular files, and sorts within each group by lower-cased name, so
 * "A.txt" and "a.txt" compare equal and "B.txt" sorts after "a.txt".
 */
package com.syrarel.files;

import java.io.File;
import java.util.Comparator;

public class FileComparatorByName implements Comparator<File> {

	@Override
	public int compare(File lhs, File rhs) {
		if (lhs.isDirectory() && !rhs.isDirectory()) {
			return -1;
		} else if (lhs.isDirectory() && rhs.isDirectory()) {
			return lhs.getName().toLowerCase()
					.compareTo(rhs.getName().toLowerCase());
		} else if (!lhs.isDirectory() && rhs.isDirectory()) {
			return 1;
		} else {
			return lhs.getName().toLowerCase()
					.compareTo(rhs.getName().toLowerCase());
		}
	}

}
