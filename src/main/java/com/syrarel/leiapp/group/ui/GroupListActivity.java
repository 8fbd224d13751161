/*
 * Lists the student's groups for a class, page by page, and opens GroupInfoActivity for a tapped
 * group. loadData requests the current mPage through GroupManager. On success it appends the page
 * to mGroups, shows or hides the "more" footer and the empty-state layout, and refreshes the
 * adapter, which reads mGroups directly. The footer button advances mPage and loads again. A
 * failure rolls mPage back so the same page can be retried.
 */
package com.syrarel.leiapp.group.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.group.manager.GroupManager;
import com.syrarel.leiapp.group.model.GroupModel;
import com.syrarel.leiapp.util.ClassUtil;
import com.syrarel.leiapp.util.DateUtil;
import com.syrarel.leiapp.util.LogUtil;
import com.syrarel.leiapp.util.ViewUtil;

import java.util.ArrayList;

public class GroupListActivity extends BaseActivity {
    private int classID;
    private RelativeLayout mNoHisLayout;
    private ListView mGroupListView;
    private ArrayList<GroupModel> mGroups;
    private GroupManager mGroupManager = new GroupManager(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_list);

        findViewById(R.id.header_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.header_title_textview)).setText("分组");

        mNoHisLayout = (RelativeLayout) findViewById(R.id.no_his);

        mGroupListView = (ListView) findViewById(R.id.group_listview);
        mGroupListView.setAdapter(mGroupListAdapter);
        mGroupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getBaseContext(), GroupInfoActivity.class);
                // Only groupID is passed, so GroupInfoActivity falls back to -1 for classID.
                intent.putExtra("groupID", mGroups.get(position).getGroupID());
                startActivity(intent);
            }
        });

        // Defaults to -1 when the extra is missing, and that value is then used both in
        // ClassUtil.clear and in every list request.
        classID = getIntent().getIntExtra("classID", -1);
        ClassUtil.clear(classID + "", "group");

        mFooterView = ViewUtil.inflate(this, null, R.layout.commentactivity_commentlistview_more_item);
        mMoreImageView = (Button) mFooterView.findViewById(R.id.listview_more_imagebutton);
        mMoreImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page only advances when no load is marked as running, which prevents one
                // click from skipping a page.
                if (!mLoading) {
                    mPage++;
                    loadData();
                }
            }
        });

        loadData();
    }

    private BaseAdapter mGroupListAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // This returns 0 until the first successful load creates mGroups.
            return mGroups == null ? 0 : mGroups.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the GroupModel. Click handling reads mGroups
            // directly instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GroupItem item;
            if (convertView == null) {
                item = new GroupItem(getBaseContext());
            } else {
                // A recycled row is assumed to be a GroupItem, because this adapter only ever
                // creates GroupItem views.
                item = (GroupItem) convertView;
            }

            item.setGroup(mGroups.get(position));

            return item;
        }
    };

    private void loadData() {
        showProgressDialog();
        mGroupManager.getGroupList(classID, mAccount.getUserID(), mPage, new GroupManager.GroupManagerCallback() {
            @Override
            public void onGetGroupListSuccessed(ArrayList<GroupModel> groupModels) {
                hideProgressDialog();

                // a full page of 20 means more may follow
                if (groupModels != null && groupModels.size() == 20) {
                    if (mGroupListView.getFooterViewsCount() == 0) {
                        mGroupListView.addFooterView(mFooterView);
                    }
                } else if (mGroupListView.getFooterViewsCount() > 0) {
                    mGroupListView.removeFooterView(mFooterView);
                }

                if (mGroups == null) {
                    mGroups = new ArrayList<>();
                }

                if (groupModels != null) {
                    // Results are appended, not replaced, so pages accumulate in server order.
                    // Each page is sorted newest first on its own.
                    mGroups.addAll(groupModels);
                }
                if (mGroups == null || mGroups.size() == 0) {
                    mNoHisLayout.setVisibility(View.VISIBLE);
                } else {
                    mNoHisLayout.setVisibility(View.GONE);
                }
                mGroupListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onGetGroupInfoSuccessed(GroupModel groupModel) {

            }

            @Override
            public void onGetFailed(String msg) {
                hideProgressDialog();
                LogUtil.err(msg);
                if (mGroups != null) {
                    // mGroups is non-null only after an earlier success, so this undoes a page
                    // increment from the footer. For example, page 2 fails and mPage goes back to
                    // 1. A failed first load leaves mPage alone.
                    mPage--;
                }
            }
        });
    }

    /**
     * A row view that inflates group_list_item into itself and fills its fields from a GroupModel
     * in setGroup.
     */
    class GroupItem extends LinearLayout {
        private TextView mGroupName, mCreateDate, mGroupIndex, mGroupSize, mLeader;

        public GroupItem(Context context) {
            super(context);

            ViewUtil.inflate(context, this, R.layout.group_list_item);

            mGroupName = (TextView) findViewById(R.id.groupname);
            mCreateDate = (TextView) findViewById(R.id.createdate);
            mGroupIndex = (TextView) findViewById(R.id.groupindex);
            mGroupSize = (TextView) findViewById(R.id.groupsize);
            mLeader = (TextView) findViewById(R.id.leader);
        }

        public void setGroup(GroupModel groupModel) {
            mGroupName.setText(groupModel.getGroupName());
            mCreateDate.setText(DateUtil.formatDate(groupModel.getCreateDate()));
            mGroupIndex.setText(groupModel.getGroupIndex() + "组");
            mGroupSize.setText(groupModel.getGroupSize() + "");
            if (groupModel.getLeaderID() == mAccount.getUserID()) {
                mLeader.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE, not GONE, keeps the leader mark's space so rows stay aligned.
                mLeader.setVisibility(View.INVISIBLE);
            }
        }
    }
}
