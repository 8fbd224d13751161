/*
 * Wraps GroupLoader behind a simpler callback. Each call builds a fresh loader, so separate
 * requests never share request_type or parsed results. Each call forwards only the success method
 * for its own request, plus the failure message, to the caller's GroupManagerCallback.
 */
package com.syrarel.leiapp.group.manager;

import android.content.Context;

import com.syrarel.leiapp.group.loader.GroupLoader;
import com.syrarel.leiapp.group.model.GroupModel;
import com.syrarel.leiapp.manager.BaseManager;

import java.util.ArrayList;

public class GroupManager extends BaseManager {
    public interface GroupManagerCallback {
        public void onGetGroupListSuccessed(ArrayList<GroupModel> groupModels);
        public void onGetGroupInfoSuccessed(GroupModel groupModel);
        public void onGetFailed(String msg);
    }

    public GroupManager(Context ctx) {
        super(ctx);
    }

    /**
     * The loader's group-info callback is left empty here, because this loader only ever issues
     * the list request.
     */
    public void getGroupList(int classID, int userID, int page, final GroupManagerCallback callback) {
        GroupLoader loader = new GroupLoader(mContext);
        loader.setGroupLoaderCallback(new GroupLoader.GroupLoaderCallback() {
            @Override
            public void onRequestGroupListSuccessed(ArrayList<GroupModel> groupModels) {
                callback.onGetGroupListSuccessed(groupModels);
            }

            @Override
            public void onRequestGroupInfoSuccessed(GroupModel groupModel) {

            }

            @Override
            public void onRequestFailed(String msg) {
                callback.onGetFailed(msg);
            }
        });
        loader.requestGroupList(classID, userID, page);
    }

    /**
     * This method takes userID first, while GroupLoader.requestGroupInfo takes groupID first, so
     * the arguments are passed in swapped order.
     */
    public void getGroupInfo(int userID, int groupID, final GroupManagerCallback callback) {
        GroupLoader loader = new GroupLoader(mContext);
        loader.setGroupLoaderCallback(new GroupLoader.GroupLoaderCallback() {
            @Override
            public void onRequestGroupListSuccessed(ArrayList<GroupModel> groupModels) {

            }

            @Override
            public void onRequestGroupInfoSuccessed(GroupModel groupModel) {
                callback.onGetGroupInfoSuccessed(groupModel);
            }

            @Override
            public void onRequestFailed(String msg) {
                callback.onGetFailed(msg);
            }
        });
        // The request starts immediately, and the caller's callback receives the result when the
        // loader calls back.
        loader.requestGroupInfo(groupID, userID);
    }

    @Override
    public void onDestroy() {

    }
}
