/*
 * Stores class-membership rows for the logged-in account in a local SQLite database through xUtils
 * DbUtils. The constructor opens the database and creates the ClassUser table, and it must succeed
 * before any other method is used. Each write method catches DbException, prints it and returns
 * normally, so callers never learn of a failure. The inherited loader callbacks do nothing here.
 */
package com.syrarel.leiapp.classuser.loader;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.leiapp.loader.BaseLoader;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.table.ClassUser;

import java.util.List;

public class ClassUserLoader extends BaseLoader {
	private DbUtils mDbUtils;
	
	public ClassUserLoader(Context context) throws DbException {
		super(context);
		String loginname = ManagerFactory.managerFactory().
				accountManager().getLoginName();
		// The database name is the login name plus "_db", so login "t01" uses "t01_db" and
		// accounts never share rows.
		mDbUtils = DbUtils.create(context, loginname + "_db");
		mDbUtils.createTableIfNotExist(ClassUser.class);
	}

	public void removeUserFromClass(int userID,int classID)
	{
		try {
			mDbUtils.delete(ClassUser.class, WhereBuilder.b("classID", "=", classID).
					and("userID", "=", userID));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public void addOrUpdateUserToClass(ClassUser classUser)
	{
		try {
			// Looks up an existing row for the same classID and userID pair. Copying its id onto
			// the incoming object makes saveOrUpdate update that row instead of inserting a second
			// one for the pair.
			ClassUser cu = mDbUtils.findFirst(Selector.from(ClassUser.class).
					where("classID","=",classUser.getClassID()).
					and("userID","=",classUser.getUserID()));

			if(cu != null)
			{
				classUser.setId(cu.getId());
			}
			mDbUtils.saveOrUpdate(classUser);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public void addOrUpdateUsersToClass(List<ClassUser> classUsers)
	{
		for(int i = 0;i < classUsers.size();i++)
		{
			addOrUpdateUserToClass(classUsers.get(i));
		}
	}
	
	/**
	 * Unlike addOrUpdateUserToClass, this leaves an existing row for the pair untouched and drops
	 * the new values.
	 */
	public void saveClassUser(ClassUser classUser)
	{
		try {
			ClassUser cu = mDbUtils.findFirst(Selector.from(ClassUser.class).
					where("classID","=",classUser.getClassID()).
					and("userID","=",classUser.getUserID()));
			if(cu == null)
			{
				mDbUtils.saveOrUpdate(classUser);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public void updateClassUserStatus(int userID,int status)
	{
		try {
			// Only userID is matched, so the status changes on every row for that user across all
			// classes.
			mDbUtils.execNonQuery(String.format("update c_classuser_tab set status = %d where userID = %d", status,userID));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean handleResponse(String repsonse) {
		return false;
	}

	@Override
	public void handleSucceed() {

	}

	@Override
	public void handleCancel() {

	}

	@Override
	public void handleFail() {

	}

	@Override
	public void handleDestroy() {

	}

}
