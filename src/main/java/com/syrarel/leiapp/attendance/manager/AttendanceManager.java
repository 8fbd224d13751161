/*
 * Wraps attendance requests for callers that implement one AttendanceCallback. Each public method
 * builds a fresh AttendanceLoader from mContext and attaches an anonymous adapter to it. The
 * adapter forwards only the loader events that match that request to the caller and drops the
 * rest. The request is started only after the adapter is set. The manager keeps no per-request
 * state of its own.
 */
package com.syrarel.leiapp.attendance.manager;

import android.content.Context;

import com.syrarel.leiapp.attendance.loader.AttendanceLoader;
import com.syrarel.leiapp.attendance.model.Attendance;
import com.syrarel.leiapp.attendance.model.AttendanceHis;
import com.syrarel.leiapp.manager.BaseManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class AttendanceManager extends BaseManager{

    /**
     * The context goes to BaseManager, and each method below builds its loader from the inherited
     * mContext.
     */
    public AttendanceManager(Context context) {
        super(context);
    }

    /**
     * Nothing to release here, because loaders are local to each call and never stored in a field.
     */
    @Override
    public void onDestroy() {
    }

    /**
     * Delivers one Attendance through onGetOneSuccess, or a message through onGetOneFail. Submit,
     * list and class-set events from this loader are ignored.
     */
    public void getAttendaceByID(int attendanceID,
                                 int userID,
                                 final AttendanceCallback callback){
        // A new loader per call gives overlapping requests separate callbacks, so one request's
        // reply cannot reach another caller.
        AttendanceLoader loader = new AttendanceLoader(mContext);
        loader.setAttendanceCallback(new AttendanceLoader.AttendanceCallback() {
            @Override
            public void onRequestOneSuccess(Attendance attendance) {
                // A null caller callback is not checked for, so it only fails with a
                // NullPointerException when the loader reports.
                callback.onGetOneSuccess(attendance);
            }

            @Override
            public void onRequestOneFail(String msg) {
                callback.onGetOneFail(msg);

            }

            @Override
            public void onSubmitSuccess(int status) {

            }

            @Override
            public void onSubmitFail(String msg) {

            }

            @Override
            public void onRequestListSuccess(List<AttendanceHis> list) {

            }

            @Override
            public void onRequestAttendancingClassesSuccessed(HashSet<Integer> classIDs) {

            }

            @Override
            public void onRequestListFail(String msg) {

            }
        });
        // Called after setAttendanceCallback so the loader already has the adapter when it reports
        // back.
        loader.requestAttendaceByID(attendanceID,userID);
    }

    /**
     * Reports through the same onGetOneSuccess and onGetOneFail pair as getAttendaceByID. A caller
     * that issues both requests against one callback cannot tell from the callback which request
     * answered.
     */
    public void getAttendaceByClassID(int classID,
                                      int userID,
                                      final AttendanceCallback callback){
        AttendanceLoader loader = new AttendanceLoader(mContext);
        loader.setAttendanceCallback(new AttendanceLoader.AttendanceCallback() {
            @Override
            public void onRequestOneSuccess(Attendance attendance) {
                callback.onGetOneSuccess(attendance);
            }

            @Override
            public void onRequestOneFail(String msg) {
                callback.onGetOneFail(msg);

            }

            @Override
            public void onSubmitSuccess(int status) {

            }

            @Override
            public void onSubmitFail(String msg) {

            }

            @Override
            public void onRequestListSuccess(List<AttendanceHis> list) {

            }

            @Override
            public void onRequestAttendancingClassesSuccessed(HashSet<Integer> classIDs) {

            }

            @Override
            public void onRequestListFail(String msg) {

            }
        });
        loader.requestAttendaceByClassID(classID,userID);
    }

    /**
     * The params map is passed to the loader unchanged. Only the submit pair of events is
     * forwarded.
     */
    public void submitAttendance(HashMap<String,Object> params,
                                 final AttendanceCallback callback){
        AttendanceLoader loader = new AttendanceLoader(mContext);
        loader.setAttendanceCallback(new AttendanceLoader.AttendanceCallback() {
            @Override
            public void onRequestOneSuccess(Attendance attendance) {

            }

            @Override
            public void onRequestOneFail(String msg) {

            }

            @Override
            public void onSubmitSuccess(int status) {
                // The loader's integer status is passed on as is, with no interpretation here.
                callback.onSubmitSuccess(status);
            }

            @Override
            public void onSubmitFail(String msg) {
                callback.onSubmitFail(msg);
            }

            @Override
            public void onRequestListSuccess(List<AttendanceHis> list) {

            }

            @Override
            public void onRequestAttendancingClassesSuccessed(HashSet<Integer> classIDs) {

            }

            @Override
            public void onRequestListFail(String msg) {

            }
        });
        loader.submitAttendance(params);
    }

    /**
     * Requests one page of history for a user and class. The resulting list or error message
     * reaches the caller through onGetListSuccess or onGetListFail.
     */
    public void getAttendanceHistory(int userID,
                                     int classID,
                                     int page,
                                     final AttendanceCallback callback){
        AttendanceLoader loader = new AttendanceLoader(mContext);
        loader.setAttendanceCallback(new AttendanceLoader.AttendanceCallback() {
            @Override
            public void onRequestOneSuccess(Attendance attendance) {

            }

            @Override
            public void onRequestOneFail(String msg) {

            }

            @Override
            public void onSubmitSuccess(int status) {

            }

            @Override
            public void onSubmitFail(String msg) {

            }

            @Override
            public void onRequestListSuccess(List<AttendanceHis> list) {
                callback.onGetListSuccess(list);
            }

            @Override
            public void onRequestAttendancingClassesSuccessed(HashSet<Integer> classIDs) {

            }

            @Override
            public void onRequestListFail(String msg) {
                callback.onGetListFail(msg);
            }
        });
        loader.requestAttendanceHis(userID,classID,page);
    }

    /**
     * Asks for the IDs of the classes that are currently taking attendance for this user.
     */
    public void getAttendancingClasses(int userID,final AttendanceCallback attendanceCallback){
        AttendanceLoader loader = new AttendanceLoader(mContext);
        loader.setAttendanceCallback(new AttendanceLoader.AttendanceCallback() {
            @Override
            public void onRequestOneSuccess(Attendance attendance) {

            }

            @Override
            public void onRequestOneFail(String msg) {

            }

            @Override
            public void onSubmitSuccess(int status) {

            }

            @Override
            public void onSubmitFail(String msg) {

            }

            @Override
            public void onRequestListSuccess(List<AttendanceHis> list) {

            }

            @Override
            public void onRequestAttendancingClassesSuccessed(HashSet<Integer> classIDs) {
                // The set is handed over exactly as the loader produced it.
                attendanceCallback.onGetAttendancingClasses(classIDs);
            }

            @Override
            public void onRequestListFail(String msg) {
                // The interface has no failure method for class sets, so this failure is reported
                // as a list failure. Callers of both history and class requests share that
                // handler.
                attendanceCallback.onGetListFail(msg);
            }
        });
        loader.requestAttendancingClasses(userID);
    }

    /**
     * Callers must implement all seven methods, but each manager method triggers only its own
     * subset. For example, getAttendanceHistory calls only onGetListSuccess or onGetListFail.
     */
    public interface AttendanceCallback{
        void onGetOneSuccess(Attendance attendance);
        void onGetOneFail(String msg);

        void onSubmitSuccess(int status);
        void onSubmitFail(String msg);

        void onGetListSuccess(List<AttendanceHis> list);
        void onGetListFail(String msg);

        void onGetAttendancingClasses(HashSet<Integer> attendancingClassSet);
    }
}
