/*
 * Serves class data for the signed-in account: it reads class lists from the local database, can
 * refresh them over the network, finds one class by group ID, and sends requests to leave a class
 * or to undo leaving. getClasses first answers right away from the local query. When it then
 * starts a network request, the same callback can receive a second list later. The list methods
 * and the group lookup share one lazily created loader. Exit and cancel-exit each build their own
 * loader, so cancel() never reaches them.
 */
package com.syrarel.leiapp.classes.manager;

import android.content.Context;

import com.lidroid.xutils.exception.DbException;
import com.syrarel.leiapp.classes.model.ClassModel;
import com.syrarel.leiapp.manager.ManagerFactory;

import java.util.List;

/**
 * Holds one shared loader for class lists and the callback of the latest request. Each request
 * method replaces mCallback, but loader results go to the callback passed with their own
 * request.
 */
public class ClassManager {
    /**
     * Holds the last list delivered, whether it came from the local query or from a network
     * response. getClasses hands this list out again when its local query throws, so that callback
     * can receive null before any list has loaded.
     */
    private List<ClassModel> mClasses;
    private com.syrarel.leiapp.classes.loader.ClassLoader mLoader;
    private ManagerCallback mCallback;
    private Context mContext;
    private static ClassManager instance;

    public ClassManager(Context context) {
        super();
        this.mContext = context;
    }

    /**
     * Returns the instance kept in the static field and creates it with the first context given.
     * Contexts passed on later calls are ignored.
     */
    public ClassManager classManager(Context context) {
        if (instance == null) {
            instance = new ClassManager(context);
        }
        return instance;
    }

    /**
     * onGetClassList receives lists, onSuccess carries the optional status from exit requests, and
     * onFail reports database or request failures.
     */
    public interface ManagerCallback {
        public void onGetClassList(List<ClassModel> classModels);

        public void onSuccess(int... status);

        public void onFail();
    }

    /**
     * Reads the database only and never consults refresh. On DbException the callback's onFail
     * is called.
     */
    public void getClassesFromDB(final boolean refresh, final int status,
                                 final ManagerCallback callback) {
        this.mCallback = callback;
        // The user ID is read again on every call, so a change of account takes effect with the
        // next request.
        final int userID = ManagerFactory.managerFactory().accountManager()
                .getAccount().getUserID();
        if (mLoader == null) {
            mLoader = new com.syrarel.leiapp.classes.loader.ClassLoader(
                    mContext);
        } else {
            mLoader.cancel();
        }
        try {
            mClasses = mLoader.queryClassList(status, userID);
            mCallback.onGetClassList(mClasses);
        } catch (DbException e) {
            e.printStackTrace();
            mCallback.onFail();
        }
    }

    public void getClasses(final boolean refresh, final int status,
                           final ManagerCallback callback) {
        this.mCallback = callback;
        final int userID = ManagerFactory.managerFactory().accountManager()
                .getAccount().getUserID();
        if (mLoader == null) {
            mLoader = new com.syrarel.leiapp.classes.loader.ClassLoader(
                    mContext);
        } else {
            // The shared loader is about to get a new callback and new parameters, so whatever it
            // was doing for an earlier request is cancelled first.
            mLoader.cancel();
        }
        try {
            mClasses = mLoader.queryClassList(status, userID);
            mCallback.onGetClassList(mClasses);
        } catch (DbException e) {
            // When the database query fails, the caller still gets onGetClassList, with the list
            // kept from an earlier call, instead of onFail.
            mCallback.onGetClassList(mClasses);
            e.printStackTrace();
        }
        // A network request follows only for a refresh or for status 0. For example, status 2
        // without refresh ends after the local result.
        if (refresh || status == 0) {
            mLoader.setCallback(new com.syrarel.leiapp.classes.loader.ClassLoader.Callback() {

                @Override
                public void onRequestSuccess(int... statuses) {
                }

                @Override
                public void onRequestSuccess(List<ClassModel> classes) {
                    // Exceptions thrown by the caller's callback are caught and printed here, so
                    // they don't reach the loader.
                    try {
                        mClasses = classes;
                        // The callback passed with this request receives the response.
                        if (callback != null) {
                            callback.onGetClassList(classes);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onRequestFail() {
                    if (callback != null) {
                        callback.onFail();
                    }

                }
            });
            // All loader parameters must be set before requestClasses, because the request reads
            // them from the loader.
            mLoader.setRefresh(refresh);
            mLoader.setUserId(userID);
            mLoader.setStatus(status);
            mLoader.requestClasses();
        }
    }

    /**
     * A DbException from the lookup is passed to the caller. The user ID comes from
     * accountManager().getUserId() rather than from the account object.
     */
    public ClassModel getClassModelByGroupID(String groupID) throws DbException {
        if (mLoader == null) {
            mLoader = new com.syrarel.leiapp.classes.loader.ClassLoader(
                    mContext);
        }
        int userID = ManagerFactory.managerFactory().accountManager()
                .getUserId();
        return mLoader.findClassModel(groupID, userID);

    }

    /**
     * Uses a new loader on each call, so a pending list request on the shared loader is left
     * alone. The callback is used without a null check, so callers must supply one.
     */
    public void exitClass(int classId, int userId, final ManagerCallback callback) {
        this.mCallback = callback;
        final com.syrarel.leiapp.classes.loader.ClassLoader loader =
                new com.syrarel.leiapp.classes.loader.ClassLoader(mContext);
        loader.setCallback(new com.syrarel.leiapp.classes.loader.ClassLoader.Callback() {

            @Override
            public void onRequestSuccess(int... status) {
                // Only the first status value is forwarded. With none, onSuccess is called with no
                // arguments.
                if (status != null && status.length > 0) {
                    callback.onSuccess(status[0]);
                } else {
                    callback.onSuccess();
                }
            }

            @Override
            public void onRequestSuccess(List<ClassModel> classModels) {
            }

            @Override
            public void onRequestFail() {
                callback.onFail();
            }
        });
        loader.setUserId(userId);
        loader.setClassId(classId);
        loader.requestExitClass();
    }

    public void cancelExitClass(int classId, int userId, final ManagerCallback callback) {
        this.mCallback = callback;
        final com.syrarel.leiapp.classes.loader.ClassLoader loader =
                new com.syrarel.leiapp.classes.loader.ClassLoader(mContext);
        loader.setCallback(new com.syrarel.leiapp.classes.loader.ClassLoader.Callback() {

            // Any statuses from the loader are dropped, and the caller always sees onSuccess with
            // no arguments.
            @Override
            public void onRequestSuccess(int... status) {
                callback.onSuccess();
            }

            @Override
            public void onRequestSuccess(List<ClassModel> classModels) {
            }

            @Override
            public void onRequestFail() {
                callback.onFail();
            }
        });
        loader.setUserId(userId);
        loader.setClassId(classId);
        loader.cancelRequestExitClass();
    }

    /**
     * Affects only the shared list loader; exit and cancel-exit requests keep running.
     */
    public void cancel(){
        if(mLoader != null){
            mLoader.cancel();
        }
    }

}
