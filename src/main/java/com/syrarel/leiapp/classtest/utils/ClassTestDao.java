/*
 * Stores answer records for class tests in an on-device SQLite database through xUtils DbUtils,
 * with one database file per logged-in account. getInstance hands out one shared instance and
 * rebuilds it whenever the current account's user ID differs from the one last seen, so later
 * calls reach that account's file. A save updates the stored row when detail, user, class,
 * question and sub-question IDs all match, and inserts otherwise. Database errors are printed and
 * swallowed, except in the single-record save, which throws them.
 */
package com.syrarel.leiapp.classtest.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.classtest.model.ClassTestRecord;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.model.Account;
import com.syrarel.leiapp.util.LogUtil;

import java.util.List;

@SuppressLint("UseSparseArrays")
public class ClassTestDao {

    private Context mContext;
    private DbUtils mDbutils;
    private static ClassTestDao mClassTestDao;
    private static Account mAccount;

    /**
     * Reads the current account on every call, and that account must be non-null because its user
     * ID is read. A changed ID also replaces mAccount, which the constructor uses to pick the
     * file.
     */
    public static synchronized ClassTestDao getInstance(Context context) {
        Account account = ManagerFactory.managerFactory().accountManager()
                .getAccount();
        if (mAccount == null || mAccount.getUserID() != account.getUserID()) {
            mAccount = account;
            mClassTestDao = null;
        }
        if (mClassTestDao == null) {
            mClassTestDao = new ClassTestDao(context);
        }
        return mClassTestDao;
    }

    /**
     * Leaves mAccount in place, so the next getInstance builds a fresh instance for the same
     * account.
     */
    public static void destroy() {
        mClassTestDao = null;
    }

    private ClassTestDao(Context context) {
        mContext = context;
        // For a login name u1 the file is u1classtest_studyrecord_db, inside the .dbs folder of
        // the app base directory, with no separator between the two parts.
        String fileName = mAccount.getLoginName();
        mDbutils = DbUtils.create(context, LEIApplication.getInstance()
                .getBaseDir() + "/.dbs", fileName + "classtest_studyrecord_db");
        try {
            mDbutils.createTableIfNotExist(ClassTestRecord.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void saveOrUpdateStudyRecords(List<ClassTestRecord> studyRecords) {
        // Each record is saved on its own; one that throws is printed and the loop goes on with
        // the next.
        for (ClassTestRecord record : studyRecords) {
            try {
                saveOrUpdateStudyRecord(record);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    public void saveOrUpdateStudyRecord(ClassTestRecord studyRecord)
            throws DbException {
        if (studyRecord != null) {
            int accountID = studyRecord.getUserID();
            int classID = studyRecord.getClassID();
            int questionID = studyRecord.getQuestionID();
            int subQuestionID = studyRecord.getSubQuestionID();
            int detailID = studyRecord.getDetailID();
            // All five keys must match, so two records that differ only in sub-question ID are
            // kept as separate rows.
            WhereBuilder where = WhereBuilder.b("detailID", "=", detailID).and("userID", "=", accountID).
                    and("classID", "=", classID).and("questionID", "=", questionID).
                    and("subQuestionID", "=", subQuestionID);
            long count = mDbutils.count(Selector.from(ClassTestRecord.class).where(where));
            if (count > 0) {
                // Only these six columns are written; every other column of the stored row keeps
                // its old value.
                mDbutils.update(studyRecord, where, "detailID", "userID", "classID", "questionID", "subQuestionID", "answer");
            } else {
                mDbutils.save(studyRecord);
            }
        }
    }

    /**
     * Returns null if the query throws, and logs each record's answer.
     */
    public List<ClassTestRecord> getStudyRecordsByDetailID(int detailID) {
        List<ClassTestRecord> records = null;
        try {
            records = mDbutils.findAll(Selector.from(ClassTestRecord.class).where("detailID", "=", detailID));
            for (ClassTestRecord record : records) {
                LogUtil.err(record.getAnswer() + "get");
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return records;
    }

    public List<ClassTestRecord> getStudyRecordsBysubQuestionID(int subQuesiotnID) {
        List<ClassTestRecord> records = null;
        try {
            records = mDbutils.findAll(Selector.from(ClassTestRecord.class).where("subQuestionID", "=", subQuesiotnID));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return records;
    }

    public void deleteStudyRecord(int detailID) {
        WhereBuilder where = WhereBuilder.b("detailID", "=", detailID);
        try {
            mDbutils.delete(ClassTestRecord.class, where);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
