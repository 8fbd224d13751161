/*
 * Holds one roll call read from the server's JSON by parse and passed between Android components
 * as a Parcelable. No setters exist, so an instance gets its values only from parse or from
 * CREATOR. writeToParcel and createFromParcel must move the seven fields in the same order and
 * with the same types, or every later value lands in the wrong field.
 */
package com.syrarel.leiapp.attendance.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.syrarel.leiapp.util.JsonUtil;

import org.json.JSONObject;

/**
 * A roll call a teacher opened for a class. It lasts time minutes from createDate (epoch ms);
 * userName and sex are the teacher's.
 */
public class Attendance implements Parcelable {

    /**
     * Filled from the JSON key "attendanceID", not "id".
     */
    private int id;
    private int classID;
    private String className;
    private String userName;
    private int sex;
    private int time;
    /**
     * Epoch milliseconds do not fit in an int, so this is a long, read with getLong and moved with
     * writeLong/readLong.
     */
    private long createDate;

    /**
     * Reads the keys the server sends for one attendance. Missing ints read as -1 and missing
     * strings as "".
     */
    public static Attendance parse(JSONObject jsonObject) {
        Attendance attendance = new Attendance();
        attendance.id = JsonUtil.getInt(jsonObject, "attendanceID");
        attendance.classID = JsonUtil.getInt(jsonObject, "classID");
        attendance.className = JsonUtil.getString(jsonObject, "className");
        attendance.userName = JsonUtil.getString(jsonObject, "userName");
        attendance.sex = JsonUtil.getInt(jsonObject, "sex");
        attendance.time = JsonUtil.getInt(jsonObject, "time");
        // createDate plus time times 60000 gives the end; createDate 1000 and time 10 end at
        // 601000 ms.
        attendance.createDate = JsonUtil.getLong(jsonObject, "createDate");
        return attendance;
    }

    public int getId() {
        return id;
    }

    public int getClassID() {
        return classID;
    }

    public String getClassName() {
        return className;
    }

    public String getUserName() {
        return userName;
    }

    public int getSex() {
        return sex;
    }

    public int getTime() {
        return time;
    }

    public long getCreateDate() {
        return createDate;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order written is int, int, String, String, int, int, long; CREATOR reads back in exactly
        // this order.
        dest.writeInt(id);
        dest.writeInt(classID);
        dest.writeString(className);
        dest.writeString(userName);
        dest.writeInt(sex);
        dest.writeInt(time);
        dest.writeLong(createDate);
    }

    public static final Creator<Attendance> CREATOR = new Creator<Attendance>() {
        @Override
        public Attendance createFromParcel(Parcel in) {
            Attendance attendance = new Attendance();
            attendance.id = in.readInt();
            attendance.classID = in.readInt();
            attendance.className = in.readString();
            attendance.userName = in.readString();
            attendance.sex = in.readInt();
            attendance.time = in.readInt();
            attendance.createDate = in.readLong();
            return attendance;
        }

        @Override
        public Attendance[] newArray(int size) {
            // Used by the Parcel machinery to build typed arrays of this class.
            return new Attendance[size];
        }
    };
}
