/*
 * Keeps one shared SQLite database per signed-in user, opened lazily on the first request and
 * named after the user id. getSqlite reopens the database through the stored helper if it was
 * closed. closeDB releases both the database and the helper, so the next call builds them again,
 * for example for a different user.
 */
package com.syrarel.leiapp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.manager.ManagerFactory;

public class DBManager {

    private static SQLiteDatabase sqlite;
    private static DBHelper dbHelper;

    public static SQLiteDatabase getSqlite() {
        // The file name is the user id plus .db; for example, user 42 gets 42.db.
        if (sqlite == null) {
            String userid = "" + ManagerFactory.managerFactory().accountManager()
                    .getUserId();
            String dbName = userid + ".db";
            dbHelper = new DBHelper(LEIApplication.getInstance(), dbName,
                    null, LEIApplication.DBVERSION);
            sqlite = dbHelper.getWritableDatabase();
        } else {
            // Reuses the existing helper, so the same user's file is reopened.
            if (!sqlite.isOpen()) {
                sqlite = dbHelper.getWritableDatabase();
            }
        }
        return sqlite;

    }

    public static void checkColumnChange() {
    }

    public static void closeDB() {
        if (sqlite != null && sqlite.isOpen()) {
            sqlite.close();
            // Clearing both fields sends the next getSqlite call back to the creating branch.
            sqlite = null;
            dbHelper.close();
            dbHelper = null;

        }
    }

    static class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }
}
