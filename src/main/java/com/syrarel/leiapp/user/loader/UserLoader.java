package com.syrarel.leiapp.user.loader;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.table.UserInfo;

/**
 * Keeps known users in the local database of the current login name ("<loginname>_db"), one row
 * per userID.
 */
public class UserLoader {
	private DbUtils mDbUtils;

	public UserLoader(Context context) throws DbException {
		String loginname = ManagerFactory.managerFactory().accountManager().getLoginName();
		mDbUtils = DbUtils.create(context, loginname + "_db");
		mDbUtils.createTableIfNotExist(UserInfo.class);
	}

	/**
	 * Inserts the user, or updates the row already stored for its userID.
	 */
	public void saveUser(UserInfo user) throws DbException {
		UserInfo stored = findUserByUserID(user.getUserID());
		// id 0 makes saveOrUpdate insert a new row.
		user.setId(stored != null ? stored.getId() : 0);
		mDbUtils.saveOrUpdate(user);
	}

	/**
	 * Null when no row has this userID.
	 */
	public UserInfo findUserByUserID(int userID) throws DbException {
		return mDbUtils.findFirst(Selector.from(UserInfo.class).where("userID", "=", userID));
	}
}
