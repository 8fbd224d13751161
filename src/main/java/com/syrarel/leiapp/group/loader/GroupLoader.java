/*
 * Fetches a student's group list or one group's details from the backend and turns the JSON reply
 * into GroupModel objects. A request method sets request_type and the URL, then calls executeGet.
 * handleResponse later parses the reply according to that same request_type and stores the result
 * in mGroupModels or mGroupModel. handleSucceed hands that stored result to the callback, and
 * handleFail hands over err_msg. Because request_type is a single field, each loader instance
 * follows one request at a time.
 */
package com.syrarel.leiapp.group.loader;

import android.content.Context;

import com.syrarel.leiapp.group.model.GroupModel;
import com.syrarel.leiapp.group.model.GroupUser;
import com.syrarel.leiapp.loader.BaseLoader;
import com.syrarel.leiapp.util.JsonUtil;
import com.syrarel.leiapp.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupLoader extends BaseLoader {
    /**
     * Values for request_type, which selects both the parsing branch in handleResponse and the
     * callback used in handleSucceed.
     */
    private final int REQUEST_GROUPLIST_TYPE = 1, REQUEST_GROUPINFO_TYPE = 2;

    public interface GroupLoaderCallback {
        public void onRequestGroupListSuccessed(ArrayList<GroupModel> groupModels);
        public void onRequestGroupInfoSuccessed(GroupModel groupModel);
        public void onRequestFailed(String msg);
    }

    private GroupLoaderCallback groupLoaderCallback;

    public void setGroupLoaderCallback(GroupLoaderCallback callback) {
        groupLoaderCallback = callback;
    }

    public GroupLoader(Context ctx) {
        super(ctx);
    }

    /**
     * The URL path puts userID before classID, which is the reverse of this method's parameter
     * order, followed by the page number.
     */
    public void requestGroupList(int classID, int userID, int page) {
        request_type = REQUEST_GROUPLIST_TYPE;

        setUrl(String.format("%s/group/getGroupListForStu/%d/%d/%d", BACKEND_SERVICE_HOST, userID, classID, page));
        executeGet();
    }

    /**
     * The path is userID then groupID, so its order differs from the parameter order here.
     */
    public void requestGroupInfo(int groupID, int userID) {
        request_type = REQUEST_GROUPINFO_TYPE;

        setUrl(String.format("%s/group/getGroupDetailForStu/%d/%d", BACKEND_SERVICE_HOST, userID, groupID));
        executeGet();
    }

    /**
     * Written by handleResponse and read by handleSucceed, so a result is only reported after
     * handleResponse has parsed a reply of the matching type.
     */
    private ArrayList<GroupModel> mGroupModels;
    private GroupModel mGroupModel;

    @Override
    public boolean handleResponse(String repsonse) {
        // Stays false when the reply fails StringUtil.valid or when a JSONException is thrown, so
        // only a fully parsed reply returns true.
        boolean result = false;

        if (StringUtil.valid(repsonse)) {
            switch (request_type) {
                case REQUEST_GROUPLIST_TYPE:
                    try {
                        JSONArray jsonArray = new JSONArray(repsonse);
                        // A new list is made on every parse, so an earlier page's results are
                        // replaced, not added to.
                        mGroupModels = new ArrayList<>();
                        GroupModel groupModel;
                        JSONObject jsonObject;

                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);

                            groupModel = new GroupModel();
                            groupModel.setGroupID(JsonUtil.getInt(jsonObject, "groupID"));
                            groupModel.setGroupIndex(JsonUtil.getInt(jsonObject, "groupIndex"));
                            groupModel.setGroupName(JsonUtil.getString(jsonObject, "groupName"));
                            groupModel.setCreateDate(JsonUtil.getLong(jsonObject, "createDate"));
                            groupModel.setGroupSize(JsonUtil.getInt(jsonObject, "groupSize"));
                            groupModel.setLeaderID(JsonUtil.getInt(jsonObject, "leaderID"));

                            mGroupModels.add(groupModel);
                        }

                        // newest groups first
                        Collections.sort(mGroupModels, new Comparator<GroupModel>() {
                            @Override
                            public int compare(GroupModel lhs, GroupModel rhs) {
                                // Arguments are swapped for descending order. For example,
                                // createDate 200 sorts ahead of 100 because Long.compare(200, 100)
                                // is positive for that pair.
                                return Long.compare(rhs.getCreateDate(), lhs.getCreateDate());
                            }
                        });

                        result = true;
                    } catch (JSONException e) {
                        // A malformed element stops the whole parse, so no partial list is
                        // reported as a success.
                        e.printStackTrace();
                    }
                    break;
                case REQUEST_GROUPINFO_TYPE:
                    try {
                        JSONObject jsonObject = new JSONObject(repsonse);

                        mGroupModel = new GroupModel();
                        mGroupModel.setGroupID(JsonUtil.getInt(jsonObject, "groupID"));
                        mGroupModel.setGroupIndex(JsonUtil.getInt(jsonObject, "groupIndex"));
                        mGroupModel.setGroupName(JsonUtil.getString(jsonObject, "groupName"));
                        mGroupModel.setCreateDate(JsonUtil.getLong(jsonObject, "createDate"));
                        mGroupModel.setGroupSize(JsonUtil.getInt(jsonObject, "groupSize"));
                        mGroupModel.setLeaderID(JsonUtil.getInt(jsonObject, "leaderID"));
                        // groupCount is read only in this detail branch, so models built from the
                        // list request keep it at 0.
                        mGroupModel.setGroupCount(JsonUtil.getInt(jsonObject, "groupCount"));

                        ArrayList<GroupUser> groupUsers = new ArrayList<>();
                        // The empty list is attached before filling, so a reply without a "member"
                        // key still yields a model with an empty member list and not null.
                        mGroupModel.setGroupMember(groupUsers);
                        JSONObject memberJsonObj;
                        GroupUser groupUser;
                        JSONArray jsonArray = null;
                        if (JsonUtil.exists(jsonObject, "member")) {
                            jsonArray = jsonObject.getJSONArray("member");
                        }
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                memberJsonObj = jsonArray.getJSONObject(i);

                                groupUser = new GroupUser();
                                groupUser.setUserID(JsonUtil.getInt(memberJsonObj, "userID"));
                                groupUser.setName(JsonUtil.getString(memberJsonObj, "name"));
                                groupUser.setStudentID(JsonUtil.getString(memberJsonObj, "studentID"));
                                // Only the exact value 1 marks a leader. Any other value, such as
                                // 0 or 2, gives false.
                                groupUser.setLeader(JsonUtil.getInt(memberJsonObj, "leader") == 1);

                                groupUsers.add(groupUser);
                            }
                        }
                        if (groupUsers != null && groupUsers.size() > 0) {
                            Collections.sort(groupUsers, new Comparator<GroupUser>() {
                                @Override
                                public int compare(GroupUser lhs, GroupUser rhs) {
                                    // This is a string comparison, so "10" sorts before "9"
                                    // because '1' comes before '9'.
                                    return lhs.getStudentID().compareTo(rhs.getStudentID());
                                }
                            });
                        }

                        result = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    // An unknown request_type counts as success without storing anything.
                    result = true;
                    break;
            }
        }

        return result;
    }

    @Override
    public void handleSucceed() {
        // Passes on the object stored by handleResponse for the current request_type. Unknown
        // types report nothing.
        switch (request_type) {
            case REQUEST_GROUPLIST_TYPE:
                groupLoaderCallback.onRequestGroupListSuccessed(mGroupModels);
                break;
            case REQUEST_GROUPINFO_TYPE:
                groupLoaderCallback.onRequestGroupInfoSuccessed(mGroupModel);
                break;
            default:
                break;
        }

    }

    @Override
    public void handleCancel() {

    }

    @Override
    public void handleFail() {
        // err_msg comes from the base loader and is forwarded unchanged.
        if (groupLoaderCallback != null) {
            groupLoaderCallback.onRequestFailed(err_msg);
        }
    }

    @Override
    public void handleDestroy() {

    }
}
