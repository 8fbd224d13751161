/*
 * Shows one group's details. It reads groupID and classID from the launching intent, requests the
 * group through GroupManager while a progress dialog shows, and on success stores the model and
 * fills the header, counts, leader line and member list. On failure it only hides the dialog, so
 * the screen stays blank.
 */
package com.syrarel.leiapp.group.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.group.manager.GroupManager;
import com.syrarel.leiapp.group.model.GroupModel;
import com.syrarel.leiapp.group.model.GroupUser;
import com.syrarel.leiapp.util.ClassUtil;

import java.util.ArrayList;
import java.util.List;

public class GroupInfoActivity extends BaseActivity {
    private int classID;
    private TextView mTitle, mGroupCount, mGroupSize, mGroupIndex, mLeader;
    private ListView mListView;
    private GroupModel mGroupModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_info);

        // Both extras default to -1 when absent. GroupListActivity passes only groupID, so classID
        // is -1 when this screen is opened from there.
        int groupID = getIntent().getIntExtra("groupID", -1);
        classID = getIntent().getIntExtra("classID", -1);
        ClassUtil.set(classID + "", groupID + "", "group");

        findViewById(R.id.header_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitle = (TextView) findViewById(R.id.header_title_textview);
        // The title is blanked until the group name arrives in showContent.
        mTitle.setText("");
        mGroupCount = (TextView) findViewById(R.id.groupcount);
        mGroupSize = (TextView) findViewById(R.id.groupsize);
        mGroupIndex = (TextView) findViewById(R.id.groupindex);
        mLeader = (TextView) findViewById(R.id.leader);

        mListView = (ListView) findViewById(R.id.listview);

        showProgressDialog();
        new GroupManager(this).getGroupInfo(mAccount.getUserID(), groupID, new GroupManager.GroupManagerCallback() {
            @Override
            public void onGetGroupListSuccessed(ArrayList<GroupModel> groupModels) {

            }

            @Override
            public void onGetGroupInfoSuccessed(GroupModel groupModel) {
                hideProgressDialog();
                mGroupModel = groupModel;
                showContent();
            }

            @Override
            public void onGetFailed(String msg) {
                hideProgressDialog();
            }
        });
    }

    /**
     * Does nothing if no group has been stored, which leaves the views as the layout defines them.
     */
    private void showContent() {
        if (mGroupModel != null) {
            mTitle.setText(mGroupModel.getGroupName());
            mGroupCount.setText("组数 " + mGroupModel.getGroupCount());
            mGroupSize.setText("每组人数 " + mGroupModel.getGroupSize());
            mGroupIndex.setText(mGroupModel.getGroupIndex() + "组");

            // If the current user is the leader, their own account details fill the leader line
            // first. A member flagged as leader below then overwrites it, so the member list has
            // the final say.
            if (mGroupModel.getLeaderID() == mAccount.getUserID()) {
                mLeader.setText(mAccount.getUser().getStudentID() + " " + mAccount.getUser().getName());
            }

            List<String> members = new ArrayList<>();

            ArrayList<GroupUser> gus = mGroupModel.getGroupMember();
            if (gus != null) {
                for (GroupUser gu : gus) {
                    // Each row reads "studentID name" in the server's studentID order. An empty
                    // member list gives an empty ListView.
                    members.add(gu.getStudentID() + " " + gu.getName());
                    if (gu.isLeader()) {
                        mLeader.setText(gu.getStudentID() + " " + gu.getName());
                    }
                }
            }

            mListView.setAdapter(new ArrayAdapter(this, R.layout.group_member_item, members));
        }
    }
}
