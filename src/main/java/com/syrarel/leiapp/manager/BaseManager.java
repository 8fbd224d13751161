/*
 * Abstract base for managers that hold a Context and must implement onDestroy.
 */
package com.syrarel.leiapp.manager;

import android.content.Context;

public abstract class BaseManager {
	public Context mContext;

	public BaseManager(Context context) {
		mContext = context;
	}

	public abstract void onDestroy();
}
