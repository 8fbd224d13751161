/*
 * Lets the user pick contacts from a grouped, searchable contact list. Depending on the launch
 * extras, it then opens a single chat, creates a group conversation, returns the picked IDs to the
 * caller, or forwards an existing message. onCreate builds the views before reading the extras and
 * loading contacts from ContactLoader, and onResume re-registers a "contact" broadcast receiver
 * that reloads them. Taps go to showPrompt in forward mode and to checkedContact otherwise.
 * checkedContact keeps checkedUsers, mGroupID and checkedStu in step and reports the selection
 * size through IsCheck, which drives the confirm button.
 */
package com.syrarel.leiapp.message.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.TextMessageBody;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.contact.ContactLoader;
import com.syrarel.leiapp.contact.model.ContactModel;
import com.syrarel.leiapp.contact.model.ContactUser;
import com.syrarel.leiapp.message.adapter.ContactListAdapter;
import com.syrarel.leiapp.message.adapter.SearchListAdapter;
import com.syrarel.leiapp.message.manager.MessageManager;
import com.syrarel.leiapp.message.utils.CommonUtils;
import com.syrarel.leiapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 选择联系人
 */
public class SelectContactActivity extends BaseActivity implements View.OnClickListener,
        ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

    private ImageButton ib_left;
    private ImageButton search_clear;
    private TextView tv_titletext;
    private ExpandableListView lv_contact_list;
    private ContactListAdapter mAdapter;
    private ContactModel mContact;
    /**
     * User IDs are stored as strings built with getUserID() + "", so a HashSet collapses a
     * repeated tap on the same user into one entry; its size is the count shown on the confirm
     * button.
     */
    public Set<String> checkedUsers;// 保存选中联系人的列表
    private String mGroupName;// 选中联系人之后组名
    /**
     * "-1" means no class is chosen yet; checkedContact resets it to "-1" when checkedStu drops
     * back to 0, and the value is returned to the caller under the key "mGroupID".
     */
    public String mGroupID = String.valueOf(-1);// 选中联系人之后组ID
    private RelativeLayout rl_search;// 选择栏
    private LinearLayout sear_bar;// 搜索栏
    private ListView search_list;// 搜索结果列表
    private EditText et_search;// 搜索框
    /**
     * Replaced by the result of mContact.findByName on each non-empty query and cleared on every
     * text change, so an empty query leaves it empty.
     */
    private List<ContactUser> searchList = new ArrayList<ContactUser>();// 保存搜索结果
    private SearchListAdapter searchListAdapter;// 搜索适配器
    private TextView search_cancel;
    private TextView by_commit;
    /**
     * Installed by confirm() during initView and called at the end of every checkedContact with
     * the new selection size.
     */
    private IsCheck isCheck;

    public static final int RESULT_CODE = 1;
    /**
     * Counts only role 9 contacts checked within mGroupID; other roles are added to checkedUsers
     * without touching it.
     */
    private int checkedStu = 0;
    /**
     * A non-null value puts the screen in forward mode, where a tap on a contact shows the send
     * prompt instead of toggling a selection.
     */
    private String forward_msg_id;
    /**
     * A new receiver is created on each onResume, so this field always holds the one currently
     * registered.
     */
    private BroadcastReceiver receiver;
    private String groupDetailsID;
    /**
     * When this extra is present, confirm returns the selection as a result instead of opening a
     * chat, and checkedContact shows a toast rather than a dialog for a cross-class pick.
     */
    private String groupActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_contact_grouplist);
        initView();
        initData();
    }

    /**
     * Must run after initView: getContact calls mAdapter.myNotify, and mAdapter is only created in
     * initView, so reversing the order in onCreate would dereference null.
     */
    private void initData() {
        groupDetailsID = this.getIntent().getStringExtra("GroupDetailsID");
        groupActivity = this.getIntent().getStringExtra("GroupActivity");
        getContact();
    }

    /**
     * Also called from the broadcast receiver, so every "contact" broadcast swaps in a fresh
     * ContactModel and pushes it to the adapter.
     */
    private void getContact() {
        ContactLoader contactLoader = ContactLoader.getLoader(getApplicationContext());
        mContact = contactLoader.getContact();
        mAdapter.myNotify(mContact);
    }

    private void initView() {
        ib_left = (ImageButton) findViewById(R.id.ib_leftview);
        tv_titletext = (TextView) findViewById(R.id.tv_midtext);
        by_commit = (TextView) findViewById(R.id.tv_confirm);
        ImageButton ib_right = (ImageButton) findViewById(R.id.ib_rightview);
        ib_right.setVisibility(View.GONE);
        by_commit.setVisibility(View.INVISIBLE);
        by_commit.setOnClickListener(this);
        // The callback hides the confirm button when nothing is selected and labels it with the
        // count otherwise, e.g. three checked users show "确定(3)"; zero hides it.
        confirm(new IsCheck() {
            @Override
            public void UserCount(int count) {
                if (count > 0) {
                    by_commit.setVisibility(View.VISIBLE);
                } else {
                    by_commit.setVisibility(View.INVISIBLE);
                }
                by_commit.setText("确定(" + count + ")");
            }
        });
        sear_bar = (LinearLayout) findViewById(R.id.sear_bar);
        rl_search = (RelativeLayout) findViewById(R.id.rl_search);
        et_search = (EditText) findViewById(R.id.et_search);
        search_clear = (ImageButton) findViewById(R.id.search_clear);
        search_cancel = (TextView) findViewById(R.id.search_cancel);
        lv_contact_list = (ExpandableListView) findViewById(R.id.lv_contact_list);
        search_list = (ListView) findViewById(R.id.search_listview);
        lv_contact_list.setGroupIndicator(null);
        mAdapter = new ContactListAdapter(this);
        lv_contact_list.setAdapter(mAdapter);
        lv_contact_list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 隐藏软键盘
                CommonUtils.hideSoftKeyboard(SelectContactActivity.this);
                return false;
            }
        });
        search_list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 隐藏软键盘
                CommonUtils.hideSoftKeyboard(SelectContactActivity.this);
                return false;
            }
        });
        checkedUsers = new HashSet<String>();
        forward_msg_id = this.getIntent().getStringExtra("forward_msg_id");
        lv_contact_list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // The group and child positions are used directly as indexes into mContact's
                // groups and each group's users.
                ContactUser contactUser = mContact.getGroups().get(groupPosition)
                        .getUsers().get(childPosition);
                String UserID = contactUser.getUserID() + "";
                if (forward_msg_id != null) {
                    showPrompt(UserID, contactUser.getName());
                } else {
                    checkedContact(contactUser);
                }

                // Returning true marks the child click as handled by this listener.
                return true;
            }
        });
        tv_titletext.setText("选择联系人");
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Clearing first means an empty query leaves the result list empty and the clear
                // button hidden, while a non-empty query replaces the list with new matches.
                if (searchList != null) {
                    searchList.clear();
                }
                String etext = et_search.getText().toString().trim();
                if (TextUtils.isEmpty(etext)||"".equals(etext)) {
                    search_clear.setVisibility(View.GONE);

                } else {
                    search_clear.setVisibility(View.VISIBLE);
                    // 搜索
                    searchList = mContact.findByName(etext);
                }
                // The first change creates the adapter over searchList; later changes copy the
                // results into the adapter's own searchList field and notify, so the adapter keeps
                // one list object.
                if (searchListAdapter == null) {
                    searchListAdapter = new SearchListAdapter(SelectContactActivity.this, searchList);
                    search_list.setAdapter(searchListAdapter);
                } else {
                    searchListAdapter.searchList.clear();
                    searchListAdapter.searchList.addAll(searchList);
                    searchListAdapter.notifyDataSetChanged();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // 每个选项的点击事件
        search_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In forward mode a search hit shows the send prompt; otherwise it opens a single
                // chat with that user at once, bypassing checkedUsers and the class rules in
                // checkedContact.
                if (forward_msg_id != null) {
                    showPrompt(searchList.get(position).getUserID() + "", searchList.get(position).getName());
                } else {
                    ContactUser searchContactUser = searchList.get(position);
                    Intent intent = new Intent(SelectContactActivity.this, ChatActivity.class);
                    intent.putExtra("userId", searchContactUser.getUserID() + "");
                    startActivity(intent);
                    finish();
                }
            }
        });

        ib_left.setImageResource(R.drawable.title_back_selector);
        search_clear.setOnClickListener(this);
        rl_search.setOnClickListener(this);
        search_cancel.setOnClickListener(this);
        ib_left.setOnClickListener(this);
    }

    public void confirm(IsCheck isCheck) {
        this.isCheck = isCheck;
    }

    interface IsCheck {
        void UserCount(int count);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {
        return false;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
                                int groupPosition, long id) {
        return false;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // 条选项点击给出输入框跟搜索列表
            case R.id.rl_search:
                // Tapping the search row swaps the contact list for the search bar and result list
                // and opens the keyboard; search_cancel reverses each of these four visibility
                // changes.
                rl_search.setVisibility(View.GONE);
                lv_contact_list.setVisibility(View.GONE);
                sear_bar.setVisibility(View.VISIBLE);
                search_list.setVisibility(View.VISIBLE);
                CommonUtils.showSoftKeyboard(et_search);
                break;
            // 返回键
            case R.id.ib_leftview:
                finish();
                break;
            // 确定键
            case R.id.tv_confirm:
                // Without GroupActivity, two or more picks create a group conversation and one
                // pick opens a single chat. With zero picks nothing happens, though the button is
                // hidden at zero anyway.
                if (groupActivity == null) {
                    Intent intent = new Intent(SelectContactActivity.this, ChatActivity.class);
                    if (checkedUsers.size() > 1) {
                        intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);

                        List<String> usernames = new ArrayList<String>();
                        usernames.addAll(checkedUsers);

                        // The loading dialog is dismissed in both the success and failure
                        // callbacks, so neither outcome leaves it showing; only success finishes
                        // this screen.
                        CommonUtils.showLoadingDialog(this);
                        new MessageManager(getBaseContext()).createConversation(usernames,
                                new MessageManager.ChatGroupCallback() {
                                    @Override
                                    public void onCreateGroupSuccessed(EMGroup group) {
                                        // 跳转到聊天界面
                                        Intent intent = new Intent(
                                                SelectContactActivity.this, ChatActivity.class);
                                        intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
                                        intent.putExtra("groupId", group.getGroupId());
                                        startActivity(intent);
                                        CommonUtils.dialog.dismiss();
                                        SelectContactActivity.this.finish();
                                    }

                                    @Override
                                    public void onCreateGroupFailed() {
                                        CommonUtils.dialog.dismiss();
                                        ToastUtil.showToast(SelectContactActivity.this, "创建群组聊天失败!");
                                    }
                                }, mGroupID);
                    } else if (checkedUsers.size() == 1) {
                        // The set holds exactly one ID in this branch, so the loop puts that
                        // single ID as "userId".
                        for (String userID : checkedUsers) {
                            intent.putExtra("userId", userID);
                        }
                        startActivity(intent);
                        finish();
                    }
                    break;
                }

                // With GroupActivity set, the picked IDs and mGroupID are handed back through
                // setResult with RESULT_CODE (1) rather than opening a chat.
                ArrayList<String> usernames = new ArrayList<String>();
                usernames.addAll(checkedUsers);
                Intent intent = new Intent();
                intent.putStringArrayListExtra("usernames", usernames);
                intent.putExtra("mGroupID", mGroupID);
                setResult(RESULT_CODE, intent);
                finish();
                break;
            case R.id.search_clear:
                // Setting empty text fires onTextChanged, which clears the results and hides this
                // clear button.
                et_search.setText("");
                CommonUtils
                        .showSoftKeyboard(et_search);
                break;
            case R.id.search_cancel:
                // Clearing the text first empties the search results, so reopening search starts
                // blank.
                et_search.setText("");
                rl_search.setVisibility(View.VISIBLE);
                lv_contact_list.setVisibility(View.VISIBLE);
                sear_bar.setVisibility(View.GONE);
                search_list.setVisibility(View.GONE);
                CommonUtils.hideSoftKeyboard(this);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is null if onResume never ran, so unregistering is skipped in that case.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    protected void onResume() {
        // 注销上一次注册的广播接收器，避免重复注册
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // An anonymous receiver that reloads contacts on each broadcast carrying the "contact"
        // action.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                getContact();

            }
        };
        IntentFilter intenFilter = new IntentFilter("contact");
        registerReceiver(receiver, intenFilter);

        // Re-notifies the adapter with the contacts already loaded, without reading them again
        // from ContactLoader.
        if (mAdapter != null) {
            mAdapter.myNotify(mContact);
        }

        super.onResume();
    }

    /**
     * 转发信息时候的提示窗口
     */
    private void showPrompt(final String userID, final String realName) {

        // Reads the forwarded message's text from the chat SDK; the cast assumes the message has a
        // text body.
        String content = ((TextMessageBody) EMChatManager.getInstance().getMessage(forward_msg_id).getBody())
                .getMessage();
        final Dialog diyDialog = CommonUtils.getDialog(this);


        ((TextView) diyDialog.findViewById(R.id.forward_name)).setText("发送到  " + realName);

        TextView tv_content = (TextView) diyDialog.findViewById(R.id.content);
        tv_content.setVisibility(View.VISIBLE);
        tv_content.setText(content);
        View do_but = diyDialog.findViewById(R.id.forward_confirm);
        do_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming forwards by opening a single chat with the chosen user and the
                // forwarded message ID, then closing this screen.
                Intent intent = new Intent(SelectContactActivity.this, ChatActivity.class);
                intent.putExtra("chatType", ChatActivity.CHATTYPE_SINGLE);
                // realName is used only for the label.
                intent.putExtra("userId", userID);
                intent.putExtra("forward_msg_id", forward_msg_id);
                startActivity(intent);
                SelectContactActivity.this.finish();
            }
        });
    }

    /**
     * 群组对话列表选择同班同学
     */
    private void checkedContact(ContactUser contactUser) {
        // Role 9 contacts may only be picked from one class at a time, tracked by mGroupID and
        // checkedStu; contacts with other roles toggle freely.
        String currgroupID = contactUser.getGroupID() + "";
        String userID = contactUser.getUserID() + "";
        int role = contactUser.getRole();

        Log.i("currgroupID=====", currgroupID);
        //如果选中的联系人已经存在，并且role不等于9（或属于当前班级），将该联系人从保存列表中移除
        if ((checkedUsers.contains(userID) && role != 9) || (checkedUsers.contains(userID) && mGroupID.equals(currgroupID) && role == 9)) {
            if (role == 9) {
                if (mGroupID.equals(currgroupID)) {
                    checkedUsers.remove(userID);
                    checkedStu--;
                    // -1表示当前未选中任何班级
                    if (checkedStu == 0) {
                        mGroupID = "-1";
                        mGroupName = "";
                    }
                }
            } else {
                checkedUsers.remove(userID);
            }
        } else {
            if (9 == role) {
                //activity为创建固定群组的时候选择联系人，获取固定群组ID
                if (groupActivity != null && !("-1".equals(groupDetailsID))) {
                    Log.i("groupdetailID=====", groupDetailsID);
                    mGroupID = groupDetailsID;
                }
                // The first role 9 pick fixes the class: its group ID and name are recorded, and
                // later role 9 picks must match it.
                if ("-1".equals(mGroupID)) {
                    // 首次选中的联系人需要保存组名ID这两个信息
                    mGroupID = currgroupID;
                    mGroupName = mContact.getGroupById(Integer.valueOf(currgroupID)).getName();
                    //保存这个联系人
                    checkedUsers.add(userID);
                    //记录当前选中联系人的个数
                    checkedStu++;
                } else {
                    // 已有选中的班级
                    if (mGroupID.equals(currgroupID)) {
                        // Same class as the current selection, so the user is added and counted.
                        checkedStu++;
                        checkedUsers.add(userID);
                    } else {
                        //在建群组的状态下且是选择同班同学
                        if (groupActivity != null) {
                            // In group-creation mode a cross-class pick is refused with a toast;
                            // otherwise a dialog explains that only one class can be chosen.
                            ToastUtil.showToast(this, "不能添加非同班同学!");
                        } else {
                            final Dialog warnDialog = CommonUtils.getDialog(this);
                            ((TextView) warnDialog.findViewById(R.id.forward_name))
                                    .setText("不能跨班级选择联系人，只能在一个班级里选择一个或多个联系人");
                            // The two-button row is hidden and the single acknowledge button
                            // shown, turning the shared dialog layout into a notice.
                            warnDialog.findViewById(R.id.double_but).setVisibility(View.GONE);
                            TextView okButton = (TextView) warnDialog.findViewById(R.id.ikonwn);
                            okButton.setVisibility(View.VISIBLE);
                            okButton.setText("我知道了");
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CommonUtils.dialog.dismiss();
                                }
                            });
                        }
                    }
                }
            } else {
                // Non-role-9 contacts are added without any class check and do not change
                // checkedStu.
                checkedUsers.add(userID);
            }
        }
        // Both adapters are refreshed so rows in the contact list and any open search results can
        // redraw after the selection change.
        mAdapter.notifyDataSetChanged();
        if (searchListAdapter != null) {
            searchListAdapter.notifyDataSetChanged();
        }
        // Reports the total size of checkedUsers, including non-role-9 picks, not checkedStu.
        if (isCheck != null) {
            isCheck.UserCount(checkedUsers.size());
        }

    }

}
