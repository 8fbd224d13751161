package com.syrarel.leiapp.attendance.db;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.attendance.model.Attendance;
import com.syrarel.leiapp.manager.ManagerFactory;

public class AttendanceDao {
    private Context mContext;
    private DbUtils mDbutils;

    /**
     * Needs a logged-in account. Records go to "<loginName>_attendance" under the base dir's
     * ".dbs" folder, so each account gets its own database.
     */
    public AttendanceDao(Context context) {
        this.mContext = context;
        String name = ManagerFactory.managerFactory().accountManager()
                .getAccount().getLoginName();
        mDbutils = DbUtils.create(context, LEIApplication.getInstance().getBaseDir() + "/.dbs", name + "_attendance");

    }

    public void save(Attendance attendance) {
        try {
            // A failed save is only printed. The caller gets no result or exception.
            mDbutils.save(attendance);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

}
