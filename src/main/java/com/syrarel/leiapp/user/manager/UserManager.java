/*
 * Loads users from the backend, mirrors them into the login's local database and reports through
 * Callback. requestUsers and requestUser each build a UsersLoader whose mClassID picks the
 * response shape and the callbacks to use. handleResponse parses the users, saves them and, for a
 * class, rebuilds that class's ClassUser rows. handleSucceed then reports from the mUsers and
 * mDbException that handleResponse left behind. queryClassUsers reads the memberships back
 * synchronously and groups them by role.
 */
package com.syrarel.leiapp.user.manager;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.leiapp.classuser.loader.ClassUserLoader;
import com.syrarel.leiapp.loader.BaseLoader;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.user.loader.UserLoader;
import com.syrarel.leiapp.util.JsonUtil;
import com.syrarel.table.ClassUser;
import com.syrarel.table.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the members of a class (GET {host}/class/getClassUsers/{classID}, an array of users) or
 * one user (GET {host}/user/{userID}), each user as {userID, userName, name, studentID, email,
 * telphone, sex, role}. Users are stored through UserLoader and memberships as ClassUser rows in
 * the login's "_db" file, from which queryClassUsers reads them back.
 */
public class UserManager {

    /**
     * Each success and failure method comes in a list form and a single-user form matching the
     * request. onDbException replaces the success call when the response parsed but saving it
     * failed.
     */
    public interface Callback {
        void onRequestUsersSuccessed(List<UserInfo> users);

        void onRequestUsersFailed();

        void onRequestUserSuccessed(UserInfo user);

        void onRequestUserFailed();

        void onDbException(DbException e);
    }

    /**
     * Called once with the role map, even when the database could not be read.
     */
    public interface UsersMapCallback {
        void onGetUsersMapSuccessed(HashMap<Integer, List<UserInfo>> usersMap);
    }

    private Context mContext;

    public UserManager(Context context) {
        mContext = context;
    }

    public void requestUsers(Integer classID, Callback callback) {
        // classID doubles as the loader's mode flag, so a null classID would be handled as a
        // single-user request.
        new UsersLoader(callback, classID).request(String.format("%s/class/getClassUsers/%d",
                BaseLoader.BACKEND_SERVICE_HOST, classID));
    }

    public void requestUser(int userID, Callback callback) {
        // Passing null as classID selects the single-object response and the single-user
        // callbacks.
        new UsersLoader(callback, null).request(String.format("%s/user/%d",
                BaseLoader.BACKEND_SERVICE_HOST, userID));
    }

    /**
     * Members of the class from the local database, under UserInfo.ROLE_STU (students) and
     * UserInfo.ROLE_TEA (everyone else). Both lists are always present.
     */
    public void queryClassUsers(Integer classID, UsersMapCallback callback) {
        // Both role lists are created before any query, so an empty class or a database error
        // still yields two empty lists.
        HashMap<Integer, List<UserInfo>> map = new HashMap<Integer, List<UserInfo>>();
        map.put(UserInfo.ROLE_STU, new ArrayList<UserInfo>());
        map.put(UserInfo.ROLE_TEA, new ArrayList<UserInfo>());
        try {
            UserLoader userLoader = new UserLoader(mContext);
            // Each membership row is resolved to its stored user, and rows whose user was never
            // saved are skipped.
            List<ClassUser> classUsers = classUserDb().findAll(
                    Selector.from(ClassUser.class).where("classID", "=", classID));
            for (ClassUser cu : classUsers) {
                UserInfo user = userLoader.findUserByUserID(cu.getUserID());
                if (user != null) {
                    map.get(user.getRole() == UserInfo.ROLE_STU ? UserInfo.ROLE_STU
                            : UserInfo.ROLE_TEA).add(user);
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Runs on the calling thread after the lookups, with whatever was collected before any
        // exception.
        callback.onGetUsersMapSuccessed(map);
    }

    /**
     * Opens the same "<loginname>_db" file that UserLoader uses and makes sure the ClassUser table
     * exists. The login name is read afresh on each call.
     */
    private DbUtils classUserDb() throws DbException {
        DbUtils db = DbUtils.create(mContext, ManagerFactory.managerFactory()
                .accountManager().getLoginName() + "_db");
        db.createTableIfNotExist(ClassUser.class);
        return db;
    }

    /**
     * Copies the eight listed keys of one user object into a new UserInfo.
     */
    private static UserInfo parseUser(JSONObject json) {
        UserInfo user = new UserInfo();
        user.setUserID(JsonUtil.getInt(json, "userID"));
        user.setUserName(JsonUtil.getString(json, "userName"));
        user.setName(JsonUtil.getString(json, "name"));
        user.setStudentID(JsonUtil.getString(json, "studentID"));
        user.setEmail(JsonUtil.getString(json, "email"));
        user.setTelphone(JsonUtil.getString(json, "telphone"));
        user.setSex(JsonUtil.getInt(json, "sex"));
        user.setRole(JsonUtil.getInt(json, "role"));
        return user;
    }

    /**
     * classID set means a member list, null means a single user.
     */
    private class UsersLoader extends BaseLoader {
        private Callback mCallback;
        private Integer mClassID;
        /**
         * Filled by handleResponse and read by handleSucceed. In single-user mode a successful
         * parse adds exactly one entry.
         */
        private List<UserInfo> mUsers = new ArrayList<UserInfo>();
        /**
         * Set when saving fails, so that handleSucceed reports the error instead of the users.
         */
        private DbException mDbException;

        UsersLoader(Callback callback, Integer classID) {
            super(UserManager.this.mContext);
            mCallback = callback;
            mClassID = classID;
        }

        void request(String url) {
            setUrl(url);
            executeGet();
        }

        @Override
        public boolean handleResponse(String response) {
            try {
                // With mClassID null the body is one user object; otherwise it is an array of
                // them.
                if (mClassID == null) {
                    mUsers.add(parseUser(new JSONObject(response)));
                } else {
                    JSONArray array = new JSONArray(response);
                    for (int i = 0; i < array.length(); i++) {
                        mUsers.add(parseUser(array.getJSONObject(i)));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A body that does not parse as the expected JSON returns false before anything is
                // written to the database.
                return false;
            }
            // Users are saved before the membership rows are rebuilt, so every ClassUser written
            // below has a matching user row for queryClassUsers to find.
            try {
                UserLoader userLoader = new UserLoader(mContext);
                for (UserInfo user : mUsers) {
                    userLoader.saveUser(user);
                }
                if (mClassID != null) {
                    // The class's member rows are rebuilt from the answer. The user's own row is
                    // kept, since it carries the membership status from the class list.
                    classUserDb().delete(ClassUser.class, WhereBuilder.b("classID", "=", mClassID)
                            .and("userID", "!=", ManagerFactory.managerFactory().accountManager().getUserId()));
                    ClassUserLoader classUserLoader = new ClassUserLoader(mContext);
                    for (UserInfo user : mUsers) {
                        ClassUser cu = new ClassUser();
                        cu.setClassID(mClassID);
                        cu.setUserID(user.getUserID());
                        // The user's role doubles as the membership type, and every rebuilt row
                        // gets status 1.
                        cu.setUserType(user.getRole());
                        cu.setStatus(1);
                        classUserLoader.saveClassUser(cu);
                    }
                }
            } catch (DbException e) {
                e.printStackTrace();
                mDbException = e;
            }
            // Returns true even after a DbException, because the parse succeeded. The storage
            // error reaches the callback through mDbException.
            return true;
        }

        @Override
        public void handleSucceed() {
            if (mDbException != null) {
                mCallback.onDbException(mDbException);
            } else if (mClassID == null) {
                // In this mode handleResponse adds exactly one user, which index 0 reads.
                mCallback.onRequestUserSuccessed(mUsers.get(0));
            } else {
                mCallback.onRequestUsersSuccessed(mUsers);
            }
        }

        @Override
        public void handleFail() {
            // The mode alone decides which failure callback fires.
            if (mClassID == null) {
                mCallback.onRequestUserFailed();
            } else {
                mCallback.onRequestUsersFailed();
            }
        }

        /**
         * Cancel and destroy report nothing to the callback.
         */
        @Override
        public void handleCancel() {
        }

        @Override
        public void handleDestroy() {
        }
    }
}
