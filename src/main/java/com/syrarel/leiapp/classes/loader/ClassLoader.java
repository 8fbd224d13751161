/*
 * Keeps a user's class memberships in step between the backend and a local SQLite database opened
 * per login name, and reports results through Callback. Each request method records requestType,
 * builds a GET URL from BACKEND_SERVICE_HOST and the stored ids, and runs it. handleResponse then
 * branches on requestType to turn the JSON into Classes and ClassUser rows, and handleSucceed
 * picks the Callback overload to call. With no network, requestClasses reads the cached list on a
 * background thread instead. The setters for user id, class id and status must be called before a
 * request, because the URLs and database writes read those fields.
 */
package com.syrarel.leiapp.classes.loader;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.leiapp.classes.model.ClassModel;
import com.syrarel.leiapp.loader.BaseLoader;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.JsonUtil;
import com.syrarel.table.ClassUser;
import com.syrarel.table.Classes;
import com.syrarel.table.UserInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassLoader extends BaseLoader {

    /**
     * Must be set before any request finishes, because handleSucceed and handleFail call it
     * without a null check.
     */
    private Callback mCallback;
    private int mUserId;
    /**
     * Filter passed to queryClassList and sent as the last path segment of the class-list URL.
     */
    private int mStatus;
    private boolean mRefresh;
    private int mClassId;


    /**
     * Result of the latest list query, written by either the offline thread or handleResponse and
     * read when the callback fires.
     */
    private List<ClassModel> mClassModels;
    /**
     * 100 marks "no new status received"; only a numeric exit response replaces it, and
     * handleSucceed tests for that.
     */
    private int mClassStatus;

    private final String REQUEST_CLASSLIST_URL = "%s/class/getUserClasses/%d/%d";
    private final String REQUEST_EXIT_CLASS_URL = "%s/class/quitClass/%d/%d";
    private final String REQUEST_CANCELEXIT_CLASS_URL = "%s/class/cancelQuitClass/%d/%d";
    private final String REQUEST_CLASSINFO_URL = "%s/class/getUserInfo/%d/%d";
    private final int REQUEST_CLASS_TYPE = 0;
    private final int REQUEST_CLASSLIST_TYPE = 1;
    private final int REQUEST_EXIT_CLASS_TYPE = 2;

    private final int REQUEST_CANCEL_EXIT_CLASS_TYPE = 3;

    /**
     * Only one request is tracked at a time, so starting another request before the first response
     * arrives changes how that response is parsed.
     */
    private int requestType;

    private DbUtils dbUtils;

    public ClassLoader(Context context) {
        super(context);

        String username = ManagerFactory.managerFactory().accountManager().getLoginName();

        // Each login name gets its own database file, so cached classes never mix between
        // accounts.
        dbUtils = DbUtils.create(context, username + "_db");
        // A failure here is only logged and the loader is still built; later queries on a missing
        // table would then throw DbException.
        try {
            dbUtils.createTableIfNotExist(Classes.class);
            dbUtils.createTableIfNotExist(ClassUser.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    public void setUserId(int userId) {
        mUserId = userId;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public void setRefresh(boolean mRefresh) {
        this.mRefresh = mRefresh;
    }

    public void setClassId(int classId) {
        this.mClassId = classId;
    }

    /**
     * 请求班级列表
     */
    public void requestClasses() {
        requestType = REQUEST_CLASSLIST_TYPE;
        // Offline, the list comes from the local cache, so it only holds what an earlier online
        // request or join saved.
        if (!isNetworkAvailable()) {

            // The Handler is created on the calling thread, so the callback runs there and not on
            // the worker thread; message 1 means success and 0 means failure.
            mHttpHandler = new Handler() {
                @Override
                public void dispatchMessage(Message msg) {
                    super.dispatchMessage(msg);
                    switch (msg.what) {
                        case 0:
                            if (mCallback != null) {
                                mCallback.onRequestFail();
                            }
                            break;
                        case 1:
                            if (mCallback != null) {
                                mCallback.onRequestSuccess(mClassModels);
                            }
                            break;
                    }
                }
            };

            final Handler handler = mHttpHandler;
            mHttpThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        // mClassModels is assigned before the message is sent, so the handler
                        // reads the finished list.
                        mClassModels = queryClassList(mStatus, mUserId);
                        handler.sendEmptyMessage(1);
                    } catch (DbException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(0);
                    }
                }
            };

            mHttpThread.start();
        } else {
            // For example, userId 7 and status 1 give "<host>/class/getUserClasses/7/1".
            mUrl = String.format(REQUEST_CLASSLIST_URL, BACKEND_SERVICE_HOST, mUserId, mStatus);
            setUrl(mUrl);
            executeGet();
        }
    }

    public void requestExitClass() {
        // Resets the sentinel so a stale status from an earlier exit is not reported again.
        mClassStatus = 100;
        requestType = REQUEST_EXIT_CLASS_TYPE;
        mUrl = String.format(REQUEST_EXIT_CLASS_URL, BACKEND_SERVICE_HOST, mUserId, mClassId);
        setUrl(mUrl);
        executeGet();
    }


    public void cancelRequestExitClass() {
        // The cancel path never parses a numeric status, but the reset keeps the field consistent
        // with exit requests.
        mClassStatus = 100;
        requestType = REQUEST_CANCEL_EXIT_CLASS_TYPE;
        mUrl = String.format(REQUEST_CANCELEXIT_CLASS_URL, BACKEND_SERVICE_HOST, mUserId, mClassId);
        setUrl(mUrl);
        executeGet();
    }

    public void requestClass() {
        requestType = REQUEST_CLASS_TYPE;
        mUrl = String.format(REQUEST_CLASSINFO_URL, BACKEND_SERVICE_HOST, mUserId, mClassId);
        setUrl(mUrl);
        executeGet();
    }

    @Override
    public boolean handleResponse(String repsonse) {
        switch (requestType) {
            case REQUEST_CLASS_TYPE:
                try {
                    JSONObject aRoot = new JSONObject(repsonse);
                    // A single class object is wrapped in a one-element array so that parseClasses
                    // can be reused. This branch does not refresh mClassModels.
                    JSONArray aJa = new JSONArray();
                    aJa.put(aRoot);
                    parseClasses(aJa);
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case REQUEST_CLASSLIST_TYPE:
                try {
                    JSONArray aJa = new JSONArray(repsonse);
                    // 删除本地该用户的班级记录，以服务器返回的数据为准
                    try {
                        // The delete has to come before parsing: a class the server no longer
                        // returns loses its link row and drops out of the query, while its Classes
                        // row stays.
                        dbUtils.delete(ClassUser.class, WhereBuilder.b("userID", "=", mUserId));
                        parseClasses(aJa);
                        // Re-reads from the database instead of keeping the parsed JSON, so the
                        // list gets the same status and life filtering as the offline path.
                        mClassModels = queryClassList(mStatus, mUserId);
                        return true;
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case REQUEST_EXIT_CLASS_TYPE:
                try {
                    JSONObject aRoot = new JSONObject(repsonse);
                    String aStatus = JsonUtil.getString(aRoot, "status");
                    if ("success".equals(aStatus)) {
                        // delete user class.
                        exitClass(mUserId, mClassId);
                        // Drops the class's push tag ("class_" plus the id) and broadcasts the
                        // change so listeners can re-register tags.
                        ManagerFactory.managerFactory().accountManager().getAccount().getPushIDs().remove("class_" + mClassId);
                        mContext.sendBroadcast(new Intent("tags_changed_action"));
                        return true;
                    } else if ("fail".equals(aStatus)) {
                        return false;
                    } else {
                        // any other status is the new numeric class user status
                        try {
                            // For example, {"status":"2"} stores 2 here and in the link row, and
                            // handleSucceed then calls onRequestSuccess(2).
                            mClassStatus = Integer.valueOf(aStatus);
                            updateClassUserStatus(mClassId, mUserId, mClassStatus);
                            return true;
                        } catch (DbException e) {
                            e.printStackTrace();
                            MobclickAgent.reportError(mContext, e);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            MobclickAgent.reportError(mContext, e);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case REQUEST_CANCEL_EXIT_CLASS_TYPE:
                try {
                    JSONObject aRoot = new JSONObject(repsonse);
                    String aStatus = JsonUtil.getString(aRoot, "status");
                    if (aStatus.equals("success")) {
                        try {
                            cancelExitClass(mClassId, mUserId);
                            return true;
                        } catch (DbException e) {
                            e.printStackTrace();
                            // The server already accepted the cancel, so a local update failure
                            // still counts as success.
                            return true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        return false;
    }

    @Override
    public void handleSucceed() {
        // The no-argument onRequestSuccess() call resolves to the varargs overload with an empty
        // array.
        switch (requestType) {
            case REQUEST_CLASSLIST_TYPE:
                mCallback.onRequestSuccess(mClassModels);
                break;
            case REQUEST_EXIT_CLASS_TYPE:
                // A value other than the sentinel means the server returned a numeric status
                // instead of "success".
                if (mClassStatus != 100) {
                    mCallback.onRequestSuccess(mClassStatus);
                } else {
                    mCallback.onRequestSuccess();
                }
                break;
            default:
                mCallback.onRequestSuccess();
                break;
        }
    }

    @Override
    public void handleCancel() {

    }

    @Override
    public void handleFail() {
        mCallback.onRequestFail();
    }

    @Override
    public void handleDestroy() {

    }

    /**
     * 处理班级列表 数据
     *
     * @param classes
     * @throws JSONException
     */
    private void parseClasses(JSONArray classes) throws JSONException {
        // Each item is saved on its own and a database error is only logged, so one bad row does
        // not stop the remaining classes from being stored.
        for (int i = 0; i < classes.length(); i++) {
            JSONObject aClassJson = classes.getJSONObject(i);
            Classes clazz = new Classes();
            clazz.setClassID(JsonUtil.getInt(aClassJson, "classID"));
            clazz.setCode(JsonUtil.getString(aClassJson, "code"));
            clazz.setName(JsonUtil.getString(aClassJson, "name"));
            clazz.setLife(JsonUtil.getInt(aClassJson, "life"));
            clazz.setYear(JsonUtil.getString(aClassJson, "year"));
            clazz.setGroupID(JsonUtil.getString(aClassJson, "groupID"));
            clazz.setTeaname(JsonUtil.getString(aClassJson, "teaname"));

            try {
                saveOrUpdateClassToDB(clazz);
            } catch (DbException e) {
                e.printStackTrace();
            }

            ClassUser cu = new ClassUser();
            cu.setClassID(clazz.getClassID());
            cu.setStatus(JsonUtil.getInt(aClassJson, "status"));
            // Every row written from server data is a student link for the current mUserId,
            // whatever the JSON holds.
            cu.setUserType(UserInfo.ROLE_STU);
            cu.setUserID(mUserId);

            // joinDate is optional. When present it is read as epoch milliseconds; when missing or
            // null the field is left unset.
            if (aClassJson.has("joinDate") && !aClassJson.isNull("joinDate")) {
                cu.setJoinDate(new Date(JsonUtil.getLong(aClassJson, "joinDate")));
            }

            try {
                saveOrUpdateClassUserToDB(cu);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 班级列表
     *
     * @param status ＝ 0：所有班级；　＝ 1：life 为 0 的班级；其他：life 为 1 的班级。
     * @param userId 用户id
     * @throws DbException
     */
    public List<ClassModel> queryClassList(int status, int userId) throws DbException {
        // Always returns a list, empty when nothing matches, never null.
        List<ClassModel> classModels = new ArrayList<ClassModel>();

        List<DbModel> aDbModels;
        // Every branch skips link rows whose status is 0. Status 0 returns all remaining classes,
        // 1 returns those with life 0, and any other value returns those with life 1.
        if (status == 0) {
            aDbModels = dbUtils.findDbModelAll(new SqlInfo("select distinct " +
                    "c.classid, c.name, cu.status, c.groupID, c.code, c.teaname from c_class_tab c join c_classuser_tab cu " +
                    "on c.classid = cu.classid where cu.status != 0 and cu.userid = " + userId));
        } else if (status == 1) {
            aDbModels = dbUtils.findDbModelAll(new SqlInfo("select distinct " +
                    "c.classid, c.name, cu.status, c.groupID, c.code, c.teaname from c_class_tab c join c_classuser_tab cu " +
                    "on c.classid = cu.classid where cu.status != 0 and c.life = 0 and cu.userid = " + userId));
        } else {
            aDbModels = dbUtils.findDbModelAll(new SqlInfo("select distinct " +
                    "c.classid, c.name, cu.status, c.groupID, c.code, c.teaname from c_class_tab c join c_classuser_tab cu " +
                    "on c.classid = cu.classid where cu.status != 0 and c.life = 1 and cu.userid = " + userId));
        }

        // The null check guards against findDbModelAll returning null as well as an empty list.
        if (aDbModels != null) {
            for (int i = 0; i < aDbModels.size(); i++) {
                DbModel aDbModel = aDbModels.get(i);
                ClassModel aClassModel = new ClassModel();
                aClassModel.setClassID(aDbModel.getInt("classID"));
                aClassModel.setClassName(aDbModel.getString("name"));
                aClassModel.setStatus(aDbModel.getInt("status"));
                aClassModel.setGroupID(aDbModel.getString("groupID"));
                aClassModel.setCode(aDbModel.getString("code"));
                aClassModel.setTeaname(aDbModel.getString("teaname"));
                classModels.add(aClassModel);
            }
        }
        return classModels;
    }

    /**
     * 退出班级群组，并删除该用户的班级记录
     */
    public void exitClass(int userID, int classID) {
        try {
            try {
                // The chat group is left only when the class row is cached, since the group id
                // comes from it.
                Classes clazz = getClassByID(classID);
                if (clazz != null) {
                    String groupID = clazz.getGroupID();
                    EMGroupManager.getInstance().exitFromGroup(groupID);
                }
            } catch (EaseMobException e) {
                e.printStackTrace();
            }

            // Only the student link for this user and class is removed; the Classes row stays for
            // other users or later lookups.
            dbUtils.delete(ClassUser.class,
                    WhereBuilder.b("userID", "=", userID)
                            .and("classID", "=", classID)
                            .and("userType", "=", UserInfo.ROLE_STU));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public Classes getClassByID(int classID) throws DbException {
        return dbUtils.findById(Classes.class, classID);
    }

    /**
     * Returns the first match or null; used to map a chat group id back to its class.
     */
    public Classes getClassByGroupID(String groupId) throws DbException {
        return dbUtils.findFirst(Selector.from(Classes.class).where("groupID", "=", groupId));
    }

    /**
     * Takes the class id as a string and compares it through the column rather than by primary
     * key.
     */
    public Classes getClassByClassID(String classID) throws DbException {
        return dbUtils.findFirst(Selector.from(Classes.class).where("classID", "=", classID));
    }

    /**
     * groupID is bound as a query argument. Returns null when no row joins to this user or when
     * the query throws.
     */
    public ClassModel findClassModel(String groupID, int userId) {
        ClassModel classModel = null;
        try {
            DbModel aDbModel = dbUtils.findDbModelFirst(new SqlInfo("select distinct " +
                    "c.classid, c.name, cu.status, c.groupID from c_class_tab c join c_classuser_tab cu " +
                    "on c.classid = cu.classid where c.groupID=? and cu.userid = " + userId, groupID));
            if (aDbModel != null) {
                classModel = new ClassModel();
                classModel.setClassID(aDbModel.getInt("classID"));
                classModel.setClassName(aDbModel.getString("name"));
                classModel.setStatus(aDbModel.getInt("status"));
                classModel.setGroupID(aDbModel.getString("groupID"));
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return classModel;
    }

    /**
     * A failed group join is only logged, so the class is still cached locally. DbException from
     * the saves reaches the caller.
     */
    public void joinClass(Classes classes, ClassUser classUser) throws DbException {
        try {
            EMGroupManager.getInstance().joinGroup("" + classes.getGroupID());
        } catch (EaseMobException e) {
            e.printStackTrace();
        }
        saveOrUpdateClassToDB(classes);
        saveOrUpdateClassUserToDB(classUser);
    }

    public void updateStatus(ClassUser classUser) throws DbException {
        saveOrUpdateClassUserToDB(classUser);
    }

    public void updateClass(Classes classes) throws DbException {
        saveOrUpdateClassToDB(classes);
    }

    private void saveOrUpdateClassToDB(Classes clazz) throws DbException {
        dbUtils.saveOrUpdate(clazz);
    }

    /**
     * Matches on class and user only, so the status is updated for every user type of that pair.
     */
    private void updateClassUserStatus(int classID, int userID, int status) throws DbException {
        dbUtils.execNonQuery(String.format("update c_classuser_tab set status = %d where classID=%d and userID=%d",
                status, classID, userID));
    }

    private void cancelExitClass(int classID, int userID) throws DbException {
        // Cancelling an exit sets the link status back to 1.
        updateClassUserStatus(classID, userID, 1);
    }

    /**
     * 同步到数据库
     *
     * @param classUser
     * @throws DbException
     */
    private void saveOrUpdateClassUserToDB(ClassUser classUser) throws DbException {
        // The lookup always uses the student role, whatever userType the passed object has.
        ClassUser existing = dbUtils.findFirst(Selector.from(ClassUser.class)
                .where("classID", "=", classUser.getClassID())
                .and("userID", "=", classUser.getUserID())
                .and("userType", "=", UserInfo.ROLE_STU));
        // An existing row gets only its status column updated, so its joinDate and other fields
        // are kept. Otherwise the whole object is inserted.
        if (existing != null) {
            dbUtils.update(classUser, WhereBuilder.b("classID", "=", classUser.getClassID())
                            .and("userID", "=", classUser.getUserID())
                            .and("userType", "=", UserInfo.ROLE_STU),
                    "status");
        } else {
            dbUtils.save(classUser);
        }
    }

    /**
     * The int varargs overload carries an optional new status: empty for plain success, and one
     * value after a numeric exit response.
     */
    public interface Callback {
        void onRequestSuccess(List<ClassModel> models);

        void onRequestFail();

        void onRequestSuccess(int... status);
    }
}
