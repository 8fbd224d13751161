package com.syrarel.leiapp.attendance.util;

import com.syrarel.leiapp.attendance.model.Attendance;
import com.syrarel.leiapp.util.ClassUtil;

/**
 * Keeps the open roll calls of each class as unread marks of type ClassUtil.ATTENDANCE, keyed by
 * the attendance id.
 */
public class AttendanceUtil {

    /**
     * True while the roll call is still open: now is before createDate plus time minutes.
     */
    public static boolean validAttendance(Attendance attendance) {
        return attendance != null && System.currentTimeMillis()
                < attendance.getCreateDate() + attendance.getTime() * 60 * 1000L;
    }

    public static void set(Attendance attendance) {
        ClassUtil.set("" + attendance.getClassID(), "" + attendance.getId(), ClassUtil.ATTENDANCE);
    }

    public static void remove(Attendance attendance) {
        ClassUtil.remove("" + attendance.getClassID(), "" + attendance.getId(), ClassUtil.ATTENDANCE);
    }
}
