/*
 * Shows the members of a chat group as a grid and lets the user add more. onCreate builds the
 * views first, because initData sets its adapter on the grid. initData finds the group named by
 * the "groupname" extra and maps each member username to a ContactUser. A tap on the position
 * equal to the member count opens SelectContactActivity for a result; any other position opens
 * that member's info. onActivityResult sends the chosen usernames through MessageManager and, on
 * success, rebuilds the member list and pushes it into the adapter.
 */
package com.syrarel.leiapp.message.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.contact.ContactLoader;
import com.syrarel.leiapp.contact.model.ContactModel;
import com.syrarel.leiapp.contact.model.ContactUser;
import com.syrarel.leiapp.message.adapter.GroupDetailsAdapter;
import com.syrarel.leiapp.message.manager.MessageManager;
import com.syrarel.leiapp.message.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupDetailsActivity extends BaseActivity {
	private List<ContactUser> contacts;
	private GridView gridView;
	private GroupDetailsAdapter groupDetailsAdapter;
	private ContactModel contactModel;

	public static final int REQUEST_ADD = 0;
	public static final int RESULT_CODE = 1;
	private EMGroup group;
	private String groupname;
	private ImageButton back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_groupdetails_activity);
		initView();
		initData();
	}

	private void initData() {
		groupname = getIntent().getStringExtra("groupname");
		// The local group cache is checked first, and the server is asked only on a miss. A server
		// failure finishes the activity and returns before contacts and the adapter are set.
		group = EMGroupManager.getInstance().getGroup(groupname);
		if (group == null) {
			try {
				group = EMGroupManager.getInstance().getGroupFromServer(groupname);
			} catch (EaseMobException e) {
				e.printStackTrace();
				// Without the group there are no members to show.
				Toast.makeText(getApplicationContext(), R.string.not_connect_to_server, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}
		contacts = getCheckedList();
		groupDetailsAdapter = new GroupDetailsAdapter(GroupDetailsActivity.this, contacts, group);
		gridView.setAdapter(groupDetailsAdapter);
	}

	private List<ContactUser> getCheckedList() {
		// The contact model is reloaded on every call, so the rebuild after adding members uses
		// the latest contact data.
		contactModel = ContactLoader.getLoader(this).getContact();

		List<String> members = group.getMembers();
		List<ContactUser> conList = new ArrayList<ContactUser>();
		
		Log.i("群组人数",group.getAffiliationsCount()+"");
		Log.i("群组group",group.toString());
		Log.i("群组groupID",group.getGroupId()+"");
		Log.i("群组自己",group.getOwner());
		Log.i("群组members",members+"");
		Log.i("群组members",members.size()+"");

		// One entry per member username, in the order group.getMembers() returns them.
		for (String username : members) {
			ContactUser cUser;

			cUser = contactModel.getContactUser(username);
			cUser = contactModel.getContactUser(username);
			conList.add(cUser);

		}
		return conList;
	}

	private void initView() {
		back = (ImageButton) findViewById(R.id.ib_leftview);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView tv_title = (TextView) findViewById(R.id.tv_midtext);
		tv_title.setText("联系人");

		gridView = (GridView) findViewById(R.id.gridview_icon);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid has one position past the members: with 3 members, positions 0 to 2 are
				// members and position 3 starts the add flow.
				if (position == contacts.size()) {
					// 添加一个联系人到群组
					Intent it = new Intent(GroupDetailsActivity.this, SelectContactActivity.class);
					it.putExtra("GroupActivity", "group");
					// The group description is cut to the text after its first "|", as
					// getClassFlag shows.
					it.putExtra("GroupDetailsID", getClassFlag(group.getDescription()));
					startActivityForResult(it, REQUEST_ADD);
				} else {
					// 查看联系人信息
					Intent intent = new Intent(GroupDetailsActivity.this, PersonInfoActivity.class);
					// A member whose name is "未知用户" opens the inherited mAccount with who=me
					// instead of the contact entry.
					if ("未知用户".equals(contacts.get(position).getName())) {
						intent.putExtra("user", mAccount);
						intent.putExtra("who", "me");
					} else {
						intent.putExtra("user", contacts.get(position));
					}
					startActivity(intent);
				}
			}
		});
	}

	public String getClassFlag(String s) {
		// If there is no "|", indexOf gives -1 and the whole string comes back; "abc|12" gives
		// "12". A null description throws here.
		return s.substring(s.indexOf("|") + 1);
	}

	/**
	 * 返回结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//添加成员进群
		if (requestCode == REQUEST_ADD && resultCode == RESULT_CODE) {

			CommonUtils.showLoadingDialog(GroupDetailsActivity.this);

			// The usernames and the mGroupID value come from the result that SelectContactActivity
			// sets.
			ArrayList<String> tempList = data.getStringArrayListExtra("usernames");
			
			String mGroup = data.getStringExtra("mGroupID");

			MessageManager manager = new MessageManager(GroupDetailsActivity.this);

			manager.addUserToGroup(tempList, new MessageManager.ChatGroupCallback() {

				@Override
				public void onCreateGroupSuccessed(EMGroup group) {
				
					// getCheckedList reads the field group, not this callback's argument.
					contacts = getCheckedList();
					Toast.makeText(getApplicationContext(), "添加联系人成功!", Toast.LENGTH_SHORT).show();

					groupDetailsAdapter.setContacts(contacts);
					groupDetailsAdapter.notifyDataSetChanged();
					
					// The loading dialog shown before the request is dismissed in both the success
					// and the failure callback.
					CommonUtils.dialog.dismiss();
				}

				@Override
				public void onCreateGroupFailed() {
					Toast.makeText(getApplicationContext(), "添加联系人失败!", Toast.LENGTH_SHORT).show();
					CommonUtils.dialog.dismiss();
				}
			}, mGroup, group.getGroupId());
		}
		// super runs for every request code, including the one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	protected void onResume() {
		super.onResume();
		//刷新数据
		if (groupDetailsAdapter != null) {
			groupDetailsAdapter.notifyDataSetChanged();
		}
	}

}
