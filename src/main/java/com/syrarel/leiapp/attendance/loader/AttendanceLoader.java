package com.syrarel.leiapp.attendance.loader;

import android.content.Context;

import com.syrarel.leiapp.attendance.model.Attendance;
import com.syrarel.leiapp.attendance.model.AttendanceHis;
import com.syrarel.leiapp.loader.BaseLoader;
import com.syrarel.leiapp.util.JsonUtil;
import com.syrarel.leiapp.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 考勤数据的加载器
 */
public class AttendanceLoader extends BaseLoader {

    /**
     * A request reports its outcome here. Requesting attendancing classes has a success callback
     * but none for failure.
     */
    public static interface AttendanceCallback {
        public void onRequestOneSuccess(Attendance attendance);

        public void onRequestOneFail(String errMsg);

        public void onRequestListSuccess(List<AttendanceHis> attendanceHises);

        public void onRequestListFail(String errMsg);

        public void onSubmitSuccess(int status);

        public void onSubmitFail(String errMsg);

        public void onRequestAttendancingClassesSuccessed(HashSet<Integer> classids);

    }

    /* request url id */
    private final int REQUEST_ONE = 1;
    /**
     * request_type holds only the latest request. Starting another request before a response
     * arrives changes how that response is parsed and which callback receives it.
     */
    private final int REQUEST_LIST = 2;
    private final int SUBMIT_ATTENDANCE = 3;
    private final int ATTENDANCING_CLASSES = 4;

    private AttendanceCallback mAttendanceCallback;
    private Attendance mAttendance;
    private List<AttendanceHis> mAttendanceHises;
    private int mStatus;
    private HashSet<Integer> mClassIds;

    public AttendanceLoader(Context context) {
        super(context);
    }

    public void requestAttendaceByClassID(int classID, int accountId) {
        request_type = REQUEST_ONE;
        String url = String.format("%s/newAttendance/getRecentAttendanceByClassID/%d/%d",
                BACKEND_SERVICE_HOST, classID, accountId);
        setUrl(url);
        executeGet();
    }

    public void requestAttendaceByID(int attendanceID, int accountId) {
        request_type = REQUEST_ONE;
        String url = String.format("%s/newAttendance/getAttendanceForStu/%d/%d",
                BACKEND_SERVICE_HOST, attendanceID, accountId);
        setUrl(url);
        executeGet();
    }

    public void submitAttendance(HashMap<String, Object> postMap) {
        request_type = SUBMIT_ATTENDANCE;
        String url = String.format("%s/newAttendance/signByStu",
                BACKEND_SERVICE_HOST);
        setUrl(url);
        // postMap is sent as a JSON object in the POST body.
        JSONObject jsonObject = new JSONObject(postMap);
        executePost(jsonObject.toString());
    }

    public void requestAttendanceHis(int userid, int classID, int page) {
        request_type = REQUEST_LIST;
        String url = String.format("%s/newAttendance/getHistoryAttendanceByStu/%d/%d",
                BACKEND_SERVICE_HOST, userid, classID);
        setUrl(url);
        executeGet();
    }

    public void requestAttendancingClasses(int userid) {
        request_type = ATTENDANCING_CLASSES;
        String url = String.format("%s/newAttendance/getCurrentAttendance/%d",
                BACKEND_SERVICE_HOST, userid);
        setUrl(url);
        executeGet();
    }

    @Override
    public boolean handleResponse(String repsonse) {
        // Returns false for an empty response, an unknown request type or any parse error.
        boolean parseSuccess = false;
        if (StringUtil.valid(repsonse)) {
            switch (request_type) {
                case REQUEST_ONE:
                    try {
                        JSONObject jsonObject = new JSONObject(repsonse);
                        mAttendance = Attendance.parse(jsonObject);
                        parseSuccess = true;
                    } catch (Exception e) {
                    }
                    break;
                case REQUEST_LIST:
                    try {
                        JSONArray jsonArray = new JSONArray(repsonse);
                        // A new list is built for each response. If parsing fails partway, the
                        // list stays partial but parseSuccess remains false.
                        mAttendanceHises = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            mAttendanceHises
                                    .add(AttendanceHis.parse(jsonArray.getJSONObject(i)));
                        }
                        parseSuccess = true;
                    } catch (Exception e) {
                    }
                    break;
                case SUBMIT_ATTENDANCE:
                    try {
                        JSONObject jsonObject = new JSONObject(repsonse);
                        mStatus = JsonUtil.getInt(jsonObject, "status");
                        parseSuccess = true;
                    } catch (Exception e) {
                    }
                    break;
                case ATTENDANCING_CLASSES:
                    try {
                        JSONArray jsonArray = new JSONArray(repsonse);

                        // The set is created once and reused, so ids from earlier responses are
                        // kept and the callback always gets the same instance. For example,
                        // responses [3,5] and then [5,7] leave {3,5,7}.
                        if (null == mClassIds) {
                            mClassIds = new HashSet<>();
                        }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            int classId = jsonArray.getInt(i);
                            mClassIds.add(classId);
                        }
                        parseSuccess = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }

        }
        return parseSuccess;
    }

    @Override
    public void handleSucceed() {
        // setAttendanceCallback must be called before any request completes, because the callback
        // is used without a null check.
        switch (request_type) {
            case REQUEST_ONE:
                mAttendanceCallback.onRequestOneSuccess(mAttendance);
                break;
            case REQUEST_LIST:
                mAttendanceCallback.onRequestListSuccess(mAttendanceHises);
                break;
            case SUBMIT_ATTENDANCE:
                mAttendanceCallback.onSubmitSuccess(mStatus);
                break;
            case ATTENDANCING_CLASSES:
                mAttendanceCallback.onRequestAttendancingClassesSuccessed(mClassIds);
                break;
        }
    }

    @Override
    public void handleFail() {
        // A failed attendancing-classes request makes no callback.
        switch (request_type) {
            case REQUEST_ONE:
                mAttendanceCallback.onRequestOneFail(err_msg);
                break;
            case REQUEST_LIST:
                mAttendanceCallback.onRequestListFail(err_msg);
                break;
            case SUBMIT_ATTENDANCE:
                mAttendanceCallback.onSubmitFail(err_msg);
                break;
        }
    }

    @Override
    public void handleCancel() {

    }

    @Override
    public void handleDestroy() {

    }

    public void setAttendanceCallback(AttendanceCallback attendanceCallback) {
        this.mAttendanceCallback = attendanceCallback;
    }

}
