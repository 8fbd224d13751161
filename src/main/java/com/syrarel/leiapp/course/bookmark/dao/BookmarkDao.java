/*
 * Stores course bookmarks in a per-login SQLite database through xUtils DbUtils, sharing one
 * instance per logged-in account. getInstance compares the current account with the one it last
 * saw and drops the cached instance when the user changes, so the private constructor opens the
 * database named after the new login name. A second public constructor opens a database for any
 * given login name under external storage and skips the shared instance. Bookmarks are stored once
 * per course, lesson, section and page, and carry a sync flag: rows with 0 are returned by the
 * sync queries and syncBookmark sets them to 1.
 */
package com.syrarel.leiapp.course.bookmark.dao;

import android.content.Context;
import android.os.Environment;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.course.bookmark.model.BookMarkModel;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.model.Account;

import java.util.List;

public class BookmarkDao {
	private Context mContext;
	private DbUtils mDbutils;

	private static BookmarkDao mBookmarkDao;
	/**
	 * Account the shared instance was opened for; the private constructor reads its login name, so
	 * getInstance sets it before building the instance.
	 */
	private static Account mAccount;
	/**
	 * Returns null when nobody is logged in now, so callers must check. Accounts are matched by
	 * user ID only.
	 */
	public synchronized static BookmarkDao getInstance(Context context) {
		Account temAcount = ManagerFactory.managerFactory().accountManager()
				.getAccount();
		if (mAccount == null) {
			if (temAcount == null) {
				return null;
			}
			mAccount = temAcount;
		} else {
			if (temAcount == null) {
				return null;
			}
			// a different user logged in: reopen the database for that user
			if (temAcount.getUserID() != mAccount.getUserID()) {
				mBookmarkDao = null;
				mAccount = temAcount;
			}
		}
		if (mBookmarkDao == null) {
			mBookmarkDao = new BookmarkDao(context);
		}
		return mBookmarkDao;
	}
	
	/**
	 * Clears only the instance and keeps mAccount, so the next getInstance builds a fresh one even
	 * for the same user.
	 */
	public static void destroy(){
		mBookmarkDao = null;
	}

	private BookmarkDao(Context context) {
		mContext = context;
		String baseDir = LEIApplication.getInstance().getBaseDir();
		String loginName = mAccount.getLoginName();
		// For login "amy" the file is "amy_course_db" in "<baseDir>/.dbs"; NoteDao opens the same
		// name, so bookmarks and notes live in one database in separate tables.
		mDbutils = DbUtils.create(context, baseDir + "/.dbs", loginName + "_course_db");
		try {
			// A failure here is only printed, and the object is still returned to the caller.
			mDbutils.createTableIfNotExist(BookMarkModel.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public BookmarkDao(Context context,String loginName) {
		mContext = context;
		// Path is built from the login name alone, e.g. "<external
		// storage>/syrarel/leistu/amy/.dbs".
		String dir  = 	Environment.getExternalStorageDirectory().toString()+"/syrarel/leistu/"+loginName;
		mDbutils = DbUtils.create(context, dir + "/.dbs", loginName + "_course_db");
		try {
			mDbutils.createTableIfNotExist(BookMarkModel.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	

	
	public void saveBookmark(BookMarkModel bookMarkModel){
		try {
			// Looks for a row with the same four ids; if one exists the new model is dropped
			// without updating it, unlike NoteDao.saveNoteModel, which overwrites.
			BookMarkModel temp = mDbutils.findFirst(Selector.from(
					BookMarkModel.class).where("courseId", "=",
					bookMarkModel.getCourseId()).and("lessonId", "=",
					bookMarkModel.getLessonId()).and("sectionId", "=",
							bookMarkModel.getSectionId()).and("pageId", "=",
									bookMarkModel.getPageId()));
			if(temp == null){
				mDbutils.save(bookMarkModel);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		
	}
	
	public void deleteBookmark(BookMarkModel bookMarkModel){
		try {
			mDbutils.delete(bookMarkModel);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each element goes through the duplicate check in saveBookmark; a null list throws
	 * NullPointerException.
	 */
	public void saveBookmarks(List<BookMarkModel> bookMarkModels) {
		for (BookMarkModel bookMarkModel : bookMarkModels) {
			saveBookmark(bookMarkModel);
		}
	}
	
	public List<BookMarkModel> findByCourseId(int courseId) throws DbException{
		
		return mDbutils.findAll(Selector.from(BookMarkModel.class).where("courseId", "=", courseId));
		
		
	}
	
	public List<BookMarkModel> findAll() throws DbException{
		
		return mDbutils.findAll(BookMarkModel.class);
		
	}
	
	/**
	 * Unsynced bookmarks of one course are those whose sync column is 0.
	 */
	public List<BookMarkModel> findSyncBookmarkByCourseId(int courseId) throws DbException{
		return mDbutils.findAll(Selector
				.from(BookMarkModel.class).where("courseId", "=", courseId).and("sync", "=", 0));
	}
	
 	/**
 	 * Sets the flag on the in-memory models, then writes only the sync column back; a null list
 	 * does nothing.
 	 */
 	public void syncBookmark(List<BookMarkModel> bookMarkModels) throws DbException{
		if(bookMarkModels != null){
			for (BookMarkModel bookMarkModel : bookMarkModels) {
				bookMarkModel.setSync(1);
			}
			mDbutils.updateAll(bookMarkModels, "sync");
		}
	}
 	
 	public List<BookMarkModel> findSyncBookmarkAll() throws DbException{
		return mDbutils.findAll(Selector
				.from(BookMarkModel.class).where("sync", "=", 0));
	}
 	
 	/**
 	 * Returns null when no row has all four ids.
 	 */
 	public BookMarkModel findOne(int courseId, int lessonId, int sectionId, int pageId) throws DbException{
 		return mDbutils.findFirst(Selector.from(BookMarkModel.class).where("courseId", "=", courseId)
 				.and("lessonId", "=", lessonId).and("sectionId", "=", sectionId).and("pageId", "=", pageId));
 	}

}
