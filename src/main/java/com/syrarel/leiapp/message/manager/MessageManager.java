/*
 * Wraps the chat SDK's chat and group managers for the app's messaging screens. It sends messages
 * and creates or extends group chats, builds the list of conversations shown for notifications,
 * and reads system notification messages. It also imports local notifications as received
 * messages. Background work runs on plain threads, and results come back through a Handler built
 * on the calling thread, so that thread needs a Looper and the callbacks run on it. Temporary
 * groups are told apart from class groups by a marker in the group description. isTempGroup is the
 * shared test used when sending, deleting and listing, and it may fetch a group from the server.
 */
package com.syrarel.leiapp.message.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.easemob.EMCallBack;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.syrarel.leiapp.contact.ContactLoader;
import com.syrarel.leiapp.contact.model.ContactModel;
import com.syrarel.leiapp.manager.BaseManager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.message.activity.ChatActivity;
import com.syrarel.leiapp.service.MessageService;
import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.table.SysNotify;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class MessageManager extends BaseManager {
    /**
     * This marker is written into the group description, sometimes as "marker|classID".
     * isTempGroup only looks for it as a substring, so "syrarel_lei_temp_group|42" also matches.
     */
    private static final String TEMP_GROUP_DESC = "syrarel_lei_temp_group";

    public MessageManager(Context context) {
        super(context);
    }

    /**
     * Mirrors the SDK's EMCallBack so callers get send results without depending on the SDK
     * callback type.
     */
    public interface SendMessageCallback {
        void onSuccess();

        void onError(final int code, String error);

        void onProgress(int progress, String status);
    }

    /**
     * mContext must be a ChatActivity, because every send path casts it to call Mobclick with an
     * event name; any other Context throws ClassCastException before the message is sent.
     */
    public void sendMessage(final EMMessage msg,
                            final SendMessageCallback callback) {
        String to = msg.getTo();
        // An empty or invalid recipient reports error code 1 at once: no event is recorded and
        // nothing is sent.
        if (!StringUtil.valid(to)) {
            callback.onError(1, "班级关系未维护到环信！");
        } else {
            if (msg.getChatType() == EMMessage.ChatType.GroupChat) {
                // Temporary groups record the same event name as one-to-one chats; only class
                // groups record SEND_CLASS_MESSAGE.
                if (isTempGroup(to)) {
                    ((ChatActivity) mContext).Mobclick("SEND_MESSAGE");
                } else {
                    ((ChatActivity) mContext).Mobclick("SEND_CLASS_MESSAGE");
                }
            } else {
                ((ChatActivity) mContext).Mobclick("SEND_MESSAGE");
            }

            EMChatManager.getInstance().sendMessage(msg, new EMCallBack() {

                @Override
                public void onSuccess() {
                    // The caller is told of success first, and only then is MessageService started
                    // with the sent message under the "msg" extra.
                    callback.onSuccess();
                    mContext.startService(new Intent(mContext,
                            MessageService.class).putExtra("msg", msg));
                }

                @Override
                public void onError(int code, String error) {
                    callback.onError(code, error);
                }

                @Override
                public void onProgress(int progress, String status) {
                    callback.onProgress(progress, status);
                }

            });
        }
    }

    public interface ChatGroupCallback {
        void onCreateGroupSuccessed(EMGroup group);

        void onCreateGroupFailed();
    }

    /**
     * With no groupID the method creates a new public group, and with one it adds the users to
     * that group; only the first groupID is read. usernames must be non-empty: for an empty list,
     * substring(0, -1) throws, only EaseMobException is caught, and neither callback runs.
     */
    public void createConversation(final List<String> usernames,
                                   final ChatGroupCallback callback, final String classID,
                                   final String... groupID) {
        // Built on the caller's thread, so the worker thread's result is delivered there: what 0
        // carries the EMGroup for success, and what 1 means failure.
        final Handler handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                switch (msg.what) {

                    case 0:
                        callback.onCreateGroupSuccessed((EMGroup) msg.obj);
                        break;
                    case 1:
                        callback.onCreateGroupFailed();
                        break;

                    default:
                        break;
                }
            }
        };

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    StringBuffer nickNames = new StringBuffer();
                    ContactModel contact = ContactLoader
                            .getLoader(mContext).getContact();

                    int i = 0;
                    // Each nickname gets a trailing "、"; for users whose nicknames are A and B
                    // this gives "A、B、", which the substring below trims to "A、B等2人".
                    for (i = 0; i < usernames.size(); i++) {
                        nickNames.append(contact.getNickName(usernames.get(i))
                                + "、");
                    }

                    // The SDK group calls take an array, so the list is copied in order.
                    String[] members = new String[usernames.size()];
                    for (i = 0; i < usernames.size(); i++) {
                        members[i] = usernames.get(i);
                    }

                    EMGroup group;
                    String groupName = nickNames.substring(0,
                            nickNames.length() - 1)
                            + "等" + usernames.size() + "人";


                    // groupName is computed on both paths but only used when creating a new group.
                    if (groupID != null && groupID.length > 0) {
                        String _groupID = groupID[0];
                        EMGroupManager.getInstance().addUsersToGroup(_groupID,
                                members);
                        group = EMGroupManager.getInstance().getGroup(_groupID);
                        // The description is set on the group object held locally; with a null
                        // classID the existing description is left unchanged.
                        if (classID != null) {
                            group.setDescription(TEMP_GROUP_DESC + "|"
                                    + classID);
                        }
                        // Other members learn of the change through a CMD message rather than a
                        // visible chat message.
                        sendGroupChangeNotify(_groupID);
                    } else {
                        if (classID != null) {
                            group = EMGroupManager.getInstance()
                                    .createPublicGroup(groupName,
                                            TEMP_GROUP_DESC + "|" + classID,
                                            members, false);
                        } else {
                            // With no classID the description is the bare marker, which
                            // isTempGroup still recognises as a temporary group.
                            group = EMGroupManager.getInstance()
                                    .createPublicGroup(groupName,
                                            TEMP_GROUP_DESC, members, false);
                        }
                    }
                    // Success is only posted after the SDK call returned without throwing; any
                    // EaseMobException skips to the failure message instead.
                    Message msg = Message.obtain();
                    msg.obj = group;
                    msg.what = 0;
                    handler.sendMessage(msg);
                } catch (EaseMobException e) {
                    e.printStackTrace();
                    Message msg = Message.obtain();
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            }
        };
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * 发送分组更改通知
     */
    public void sendGroupChangeNotify(String groupID) {
        // Builds a CMD message with action "groupChange" addressed to the group by setReceipt. The
        // callbacks are empty, so a failed send is silent and the caller is not told.
        EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
        cmdMsg.setChatType(EMMessage.ChatType.GroupChat);
        String action = "groupChange";
        CmdMessageBody cmdBody = new CmdMessageBody(action);
        cmdMsg.setReceipt(groupID);
        cmdMsg.addBody(cmdBody);
        EMChatManager.getInstance().sendMessage(cmdMsg, new EMCallBack() {

            @Override
            public void onSuccess() {

            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String error) {

            }
        });
    }

    /**
     * groupID is passed as the single vararg, so groupID.length is 1 and createConversation always
     * takes the add-to-existing-group branch, even when groupID is null.
     */
    public void addUserToGroup(final List<String> usernames,
                               final ChatGroupCallback callback, String classID, String groupID) {
        createConversation(usernames, callback, classID, groupID);
    }

    /**
     * 删除分组
     *
     * @param groupID ，分组ID
     */
    public void deleteGroup(String groupID) {
        // Temporary groups are left and deleted through the SDK, and failures there are only
        // printed. Class groups are only removed from local storage.
        if (isTempGroup(groupID)) {
            try {
                EMGroupManager.getInstance().exitAndDeleteGroup(groupID);
            } catch (EaseMobException e) {
                e.printStackTrace();
            }
        } else {
            EMGroupManager.getInstance().deleteLocalGroup(groupID);
        }
    }

    /**
     * 获取需要进行消息提醒的Conversation
     *
     * @return 返回的列按最后一条会话的时间进行从大到小的排列，系统消息始终排在第一位
     */
    public List<EMConversation> getMsgNotifyConversation() {
        // Runs on the calling thread, and isTempGroup may contact the server for each group not
        // cached locally, so this call can block.
        List<EMConversation> returnConversations = new ArrayList<EMConversation>();

        Hashtable<String, EMConversation> conversationTables = EMChatManager
                .getInstance().getAllConversations();

        // Iterates over a shallow copy, so the SDK can change its live table during the loop
        // without breaking the iterator.
        Hashtable<String, EMConversation> conversationsCopy = (Hashtable<String, EMConversation>) conversationTables
                .clone();
        Iterator<String> its = conversationsCopy.keySet().iterator();
        while (its.hasNext()) {
            String username = its.next();
            EMConversation conversation = conversationsCopy.get(username);

            // Keeps temporary-group conversations, the sys_notify_user conversation and all
            // one-to-one conversations; class-group conversations are dropped. Because the group
            // test comes first, sys_notify_user is only special-cased when it is not a group.
            if (conversation.isGroup() && isTempGroup(username)) {
                returnConversations.add(conversation);
            } else if (username.equals("sys_notify_user")) {
                returnConversations.add(0, conversation);
            } else if (!conversation.isGroup()) {
                returnConversations.add(conversation);
            }
        }

        // Sorts by last message time, newest first. sys_notify_user always sorts first, and
        // conversations with no last message sort after those that have one.
        Collections.sort(returnConversations, new Comparator<EMConversation>() {

            @Override
            public int compare(EMConversation lhs, EMConversation rhs) {
                if (lhs.getUserName().equals("sys_notify_user")
                        || rhs.getUserName().equals("sys_notify_user")) {
                    // Example: lhs is sys_notify_user and rhs is not, giving 0 - 1 = -1, so lhs
                    // sorts first; if both are, the result is 0.
                    return (rhs.getUserName().equals("sys_notify_user") ? 1 : 0)
                            - (lhs.getUserName().equals("sys_notify_user") ? 1 : 0);
                } else if (rhs.getLastMessage() == null
                        || lhs.getLastMessage() == null) {
                    // Example: lhs has no last message and rhs has one, giving 1 - 0 = 1, so lhs
                    // sorts after rhs.
                    return (lhs.getLastMessage() == null ? 1 : 0)
                            - (rhs.getLastMessage() == null ? 1 : 0);
                } else {
                    // The operands are swapped to sort in descending order. With lhs at time 100
                    // and rhs at 200, this compares 200 to 100 and returns 1, so the newer rhs
                    // comes first.
                    return Long.valueOf(rhs.getLastMessage().getMsgTime())
                            .compareTo(lhs.getLastMessage().getMsgTime());
                }
            }
        });

        return returnConversations;
    }

    public interface ConversationCallback {
        void onSuccessed(List<EMConversation> conversations);
    }

    /**
     * Asynchronous form of the method above with the same filtering and ordering, run on a worker
     * thread. The list is handed to the callback through a Handler made on the caller's thread, so
     * the blocking isTempGroup lookups stay off that thread.
     */
    public void getMsgNotifyConversation(final ConversationCallback callback) {
        Handler handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                // Every message reaching this handler carries the list as obj, so the cast holds.
                callback.onSuccessed((List<EMConversation>) msg.obj);
            }
        };
        new Thread() {
            public void run() {
                List<EMConversation> returnConversations = new ArrayList<EMConversation>();

                Hashtable<String, EMConversation> conversationTables = EMChatManager
                        .getInstance().getAllConversations();

                Hashtable<String, EMConversation> conversationsCopy = (Hashtable<String, EMConversation>) conversationTables
                        .clone();
                Iterator<String> its = conversationsCopy.keySet().iterator();
                while (its.hasNext()) {
                    String username = its.next();
                    EMConversation conversation = conversationsCopy
                            .get(username);

                    if (conversation.isGroup() && isTempGroup(username)) {
                        returnConversations.add(conversation);
                    } else if (username.equals("sys_notify_user")) {
                        returnConversations.add(0, conversation);
                    } else if (!conversation.isGroup()) {
                        returnConversations.add(conversation);
                    }
                }

                Collections.sort(returnConversations,
                        new Comparator<EMConversation>() {

                            @Override
                            public int compare(EMConversation lhs,
                                               EMConversation rhs) {

                                if (lhs.getUserName()
                                        .equals("sys_notify_user")
                                        || rhs.getUserName().equals(
                                        "sys_notify_user")) {
                                    return (rhs.getUserName().equals("sys_notify_user") ? 1 : 0)
                                            - (lhs.getUserName().equals("sys_notify_user") ? 1 : 0);
                                } else if (rhs.getLastMessage() == null
                                        || lhs.getLastMessage() == null) {
                                    return (lhs.getLastMessage() == null ? 1 : 0)
                                            - (rhs.getLastMessage() == null ? 1 : 0);
                                } else {
                                    return Long.valueOf(rhs.getLastMessage()
                                            .getMsgTime()).compareTo(lhs
                                            .getLastMessage().getMsgTime());
                                }
                            }
                        });

                // Message.obtain with the handler sets it as the target, and sendMessage then
                // queues the message on the caller's Looper.
                handler.sendMessage(Message
                        .obtain(handler, 0, returnConversations));

            }
        }.start();
    }

    public interface SysNotifyCallback {
        void onGetSysNotifySuccessed(List<SysNotify> notifies);

        void onGetSysNotifyFailed();
    }

    /**
     * from names the conversation to read. The callback runs on the caller's thread after the
     * worker has filled notifies, so the list is handed over through the message queue. Both
     * branches post the same message, so the success callback always runs, with an empty list when
     * the conversation does not exist; onGetSysNotifyFailed is not called here.
     */
    public void getSysNotify(final SysNotifyCallback callback, final String from) {
        final List<SysNotify> notifies = new ArrayList<SysNotify>();
        Handler handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                callback.onGetSysNotifySuccessed(notifies);
            }
        };
        new Thread() {
            public void run() {
                EMConversation sysConversation = EMChatManager.getInstance()
                        .getConversation(from);

                if (sysConversation != null) {
                    List<EMMessage> messages = sysConversation
                            .getAllMessages();
                    // Sorts newest first, so the notifies list comes out in descending time order.
                    Collections.sort(messages, new Comparator<EMMessage>() {
                        @Override
                        public int compare(EMMessage lhs, EMMessage rhs) {
                            return Long.valueOf(rhs.getMsgTime()).compareTo(lhs.getMsgTime());
                        }
                    });

                    for (EMMessage emMessage : messages) {
                        SysNotify notify = null;
                        try {
                            // A message that throws during conversion, or converts to null, is
                            // skipped so that one bad message does not stop the rest.
                            notify = SysNotify.messageToNotify(emMessage);
                        } catch (EaseMobException e1) {
                            e1.printStackTrace();
                        }

                        if (notify != null) {
                            notifies.add(notify);
                        }
                    }
                    // The unread count is reset only after all messages were read, and only when
                    // the conversation exists.
                    sysConversation.resetUnreadMsgCount();
                    handler.sendEmptyMessage(0);
                } else {
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    /**
     * There are no listeners or threads held here to release.
     */
    @Override
    public void onDestroy() {
    }

    /**
     * The local cache is tried first; if the group is missing it is fetched from the server and
     * stored locally, so later checks need no network. A failed fetch is printed and the result is
     * false.
     */
    public static boolean isTempGroup(String groupID) {
        EMGroup group = EMGroupManager.getInstance().getGroup(groupID);

        if (group == null) {
            try {
                group = EMGroupManager.getInstance().getGroupFromServer(
                        groupID);
                EMGroupManager.getInstance().createOrUpdateLocalGroup(
                        group);
            } catch (EaseMobException e) {
                e.printStackTrace();
            }
        }

        if (group != null) {
            String desc = group.getDescription();
            if (StringUtil.valid(desc)) {
                // A substring match, so descriptions with the "|classID" suffix also count as
                // temporary.
                return desc.indexOf(TEMP_GROUP_DESC) != -1;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Type 2 goes to sys_homework_user, type 3 to sys_exam_user and all other types to
     * sys_notify_user; only the last is pinned to the top of the conversation lists. The message
     * is stored as received by the logged-in user and carries the notification fields as
     * attributes.
     */
    public void addSysNotify(SysNotify notify) {
        EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        if (notify.getType() == 2) {
            msg.setFrom("sys_homework_user");
        } else if (notify.getType() == 3) {
            msg.setFrom("sys_exam_user");
        } else {
            msg.setFrom("sys_notify_user");
        }
        msg.setReceipt(ManagerFactory.managerFactory().accountManager()
                .getLoginName());

        msg.addBody(new TextMessageBody(notify.getContent()));

        msg.setAttribute("title", notify.getTitle());
        msg.setAttribute("content", notify.getContent());
        msg.setAttribute("id", notify.getContentID());
        // The message time comes from the notification date rather than the import time, so the
        // newest-first sorts use when the notice was issued.
        msg.setMsgTime(notify.getNotifyDate().getTime());
        msg.setAttribute("type", notify.getType());
        msg.setAttribute("openUrl", notify.getOpenUrl());
        msg.setAttribute("exId", notify.getId());
        msg.setAttribute("operation", notify.getOperation());
        // addflag repeats openUrl but falls back to an empty string when openUrl is null.
        msg.setAttribute("addflag", notify.getOpenUrl() == null ? ""
                : notify.getOpenUrl());
        EMChatManager.getInstance().importMessage(msg, true);
    }

    public interface ReceiveMessageCallback {
        void onReceiveSuccessed();

        void onReceiveFailed();
    }
}
