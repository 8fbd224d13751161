/*
 * Holds one attendance history entry and builds it from a JSON object.
 */
package com.syrarel.leiapp.attendance.model;

import com.syrarel.leiapp.util.JsonUtil;

import org.json.JSONObject;

public class AttendanceHis {
    public int attendanceID;
    public String attendanceName;
    public long createDate;
    public int status;

    /**
     * Reads the four fields by their JSON keys through JsonUtil. Missing or malformed keys are
     * handled however JsonUtil handles them.
     */
    public static AttendanceHis parse(JSONObject jsonObject) {
        AttendanceHis attendance = new AttendanceHis();
        attendance.attendanceID = JsonUtil.getInt(jsonObject, "attendanceID");
        attendance.attendanceName = JsonUtil.getString(jsonObject, "attendanceName");
        attendance.createDate = JsonUtil.getLong(jsonObject, "createDate");
        attendance.status = JsonUtil.getInt(jsonObject, "status");

        return attendance;
    }


}
