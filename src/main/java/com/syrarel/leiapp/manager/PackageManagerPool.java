/*
 * Keeps the active PackageManager for each store course id in a HashMap, so callers can find, add
 * or drop the download for a course. PackageManager removes itself after a failed download or a
 * successful parse.
 */
package com.syrarel.leiapp.manager;

import android.content.Context;

import com.syrarel.leiapp.courseparse.StoreCourse;

import java.util.ArrayList;
import java.util.HashMap;

public class PackageManagerPool {

	private HashMap<String, PackageManager> mPackageManagersMap;

	public PackageManagerPool(Context context) {
		mPackageManagersMap = new HashMap<String, PackageManager>();
	}

	public void addPackageManager(PackageManager packageManager) {
		// Keyed by the id of the manager's current StoreCourse; adding a second manager for the
		// same id replaces the first.
		mPackageManagersMap.put(packageManager.getStoreCourse().getId(),
				packageManager);
	}

	public void removePackageManager(StoreCourse storeCourse) {
		mPackageManagersMap.remove(storeCourse.getId());
	}

	public boolean hasPackageManager(StoreCourse storeCourse) {
		return mPackageManagersMap.containsKey(storeCourse.getId());
	}

	public PackageManager getPackageManager(StoreCourse storeCourse) {
		return mPackageManagersMap.get(storeCourse.getId());
	}

	public ArrayList<PackageManager> getPackageManagers() {
		// Returns a copy, so iterating it is unaffected when managers remove themselves from the
		// map.
		return new ArrayList<PackageManager>(mPackageManagersMap.values());
	}

}
