/*
 * Stores course notes in a per-login SQLite database through xUtils DbUtils, keeping one shared
 * instance tied to the logged-in user's ID. When that user changes, getInstance drops the cached
 * instance and the private constructor opens the database named after the new login name, the same
 * file BookmarkDao uses, holding the note table beside the bookmark table. A second public
 * constructor opens a database under external storage for any login name without touching the
 * shared instance. Notes carry a sync flag: rows with 0 are returned by the sync queries and
 * syncNote sets them to 1.
 */
package com.syrarel.leiapp.course.note.dao;

import android.content.Context;
import android.os.Environment;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.course.note.model.NoteModel;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.model.Account;

import java.util.List;

public class NoteDao {
	private Context mContext;
	private DbUtils mDbutils;

	private static NoteDao mNoteDao;
	/**
	 * Account the shared instance was opened for; the private constructor reads its login name, so
	 * getInstance sets it first.
	 */
	private static Account mAccount;
	/**
	 * Returns null when nobody is logged in now. Accounts are matched by user ID only.
	 */
	public synchronized static NoteDao getInstance(Context context) {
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
				mNoteDao = null;
				mAccount = temAcount;
			}
		}
		if (mNoteDao == null) {
			mNoteDao = new NoteDao(context);
		}
		return mNoteDao;
	}
	
	/**
	 * Clears the instance but not mAccount, so a later getInstance for the same user opens a new
	 * DbUtils.
	 */
	public static void destroy(){
		mNoteDao = null;
	}

	private NoteDao(Context context) {
		mContext = context;
		String baseDir = LEIApplication.getInstance().getBaseDir();
		String loginName = mAccount.getLoginName();
		// For login "amy" the file is "amy_course_db" in "<baseDir>/.dbs"; a table-creation error
		// below is only printed.
		mDbutils = DbUtils.create(context, baseDir + "/.dbs", loginName + "_course_db");
		try {
			mDbutils.createTableIfNotExist(NoteModel.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public NoteDao(Context context,String loginName) {
		mContext = context;
		// Database path comes from the login name alone, e.g. "<external
		// storage>/syrarel/leistu/amy/.dbs".
		String dir  = 	Environment.getExternalStorageDirectory().toString()+"/syrarel/leistu/"+loginName;
		mDbutils = DbUtils.create(context, dir + "/.dbs", loginName + "_course_db");
		try {
			mDbutils.createTableIfNotExist(NoteModel.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The four ids act as a key. An existing note has its note, date and sync columns overwritten,
	 * and otherwise a new row is inserted. Errors are printed, not thrown.
	 */
	public void saveNoteModel(NoteModel noteModel){
		
		try {
			NoteModel temp = mDbutils.findFirst(Selector.from(
					NoteModel.class).where("courseId", "=",
					noteModel.getCourseId()).and("lessonId", "=",
					noteModel.getLessonId()).and("sectionId", "=",
					noteModel.getSectionId()).and("pageId", "=",
					noteModel.getPageId()));
			// Only the listed columns are written, so other columns of the stored row keep their
			// values; the WHERE uses the same four ids as the lookup.
			if(temp != null){
				mDbutils.update(noteModel, WhereBuilder
						.b("courseId", "=", noteModel.getCourseId())
						.and("lessonId", "=", noteModel.getLessonId())
						.and("sectionId", "=", noteModel.getSectionId())
						.and("pageId", "=", noteModel.getPageId())
						, "note", "date", "sync");
			}else{
				mDbutils.save(noteModel);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		
	}
	
	public void deleteNoteModel(NoteModel noteModel){
		try {
			// Errors are printed and not passed to the caller.
			mDbutils.delete(noteModel);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every element goes through the update-or-insert in saveNoteModel; a null list throws
	 * NullPointerException.
	 */
	public void saveNoteModels(List<NoteModel> noteModels) {
		for (NoteModel noteModel : noteModels) {
			saveNoteModel(noteModel);
		}
	}
	
	public List<NoteModel> findByCourseId(int courseId) throws DbException{
		
		return mDbutils.findAll(Selector.from(NoteModel.class).where("courseId", "=", courseId));
		
		
	}
	
	public List<NoteModel> findAll() throws DbException{
		
		return mDbutils.findAll(NoteModel.class);
		
	}
	
	/**
	 * Unsynced notes of one course are those whose sync column is 0.
	 */
	public List<NoteModel> findSyncNoteByCourseId(int courseId) throws DbException{
		return mDbutils.findAll(Selector
				.from(NoteModel.class).where("courseId", "=", courseId).and("sync", "=", 0));
	}

	/**
	 * Sets the flag on the given models, then writes only the sync column; a null list does
	 * nothing.
	 */
	public void syncNote(List<NoteModel> noteModels) throws DbException{
		if(noteModels != null){
			for (NoteModel noteModel : noteModels) {
				noteModel.setSync(1);
			}
			mDbutils.updateAll(noteModels, "sync");
		}
	}
	
	/**
	 * Unsynced notes across all courses, for an upload of everything pending.
	 */
	public List<NoteModel> findSyncNoteAll() throws DbException{
		return mDbutils.findAll(Selector
				.from(NoteModel.class).where("sync", "=", 0));
	}
	
	/**
	 * Returns null when no note has all four ids.
	 */
	public NoteModel findOne(int courseId, int lessonId, int sectionId, int pageId) throws DbException{
		return mDbutils.findFirst(Selector.from(NoteModel.class).where("courseId", "=", courseId)
				.and("lessonId", "=", lessonId).and("sectionId", "=", sectionId).and("pageId", "=", pageId));
	}

}
