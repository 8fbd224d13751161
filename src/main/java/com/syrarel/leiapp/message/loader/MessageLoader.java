/*
 * Stores chat messages in a per-account SQLite database through xUtils DbUtils, and posts new
 * messages to the backend as JSON. One shared instance is kept per logged-in name, and its
 * constructor opens that name's database and makes sure the Message table exists. A fetched
 * response is parsed into a Message, given a status based on who sent it, and passed to
 * saveOrUpdateMsg. The query and update methods read and rewrite the status column directly. The
 * status values used here are 0 on delete, 1 or 2 on parse, 3 in the last-message query and 4 when
 * marking read.
 */
package com.syrarel.leiapp.message.loader;

import android.content.Context;
import android.text.TextUtils;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.leiapp.loader.BaseLoader;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.message.model.LastMessageModel;
import com.syrarel.leiapp.user.loader.UserLoader;
import com.syrarel.leiapp.util.JsonUtil;
import com.syrarel.leiapp.util.LogUtil;
import com.syrarel.table.Message;
import com.syrarel.table.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageLoader extends BaseLoader {

    private final int REQUEST_MESSAGE_TYPE = 1;
    private final int SEND_MESSAGE_TYPE = 2;

    private final String REQUEST_MESSAGE_URL = "%s/message/getMsg/%d";

    private final String SEND_MESSAGE_URL = "%s/message/addNewMessage";

    private DbUtils mDbUtils;

    private MessageLoaderCallback mCallback;

    private ReceiveMessageLoaderCallback mReceiveCallback;

    private int mMessageId;

    private Message mMessage;

    private static MessageLoader mSingle;

    private String mLoginName;

    /**
     * The singleton is built with the context passed in, and it is rebuilt whenever the logged-in
     * account changes so that it always uses the current account's database.
     */
    public static MessageLoader getInstance(Context context)
            throws DbException {
        String loginname = ManagerFactory.managerFactory().accountManager()
                .getLoginName();
        // TextUtils.equals treats two nulls as equal, so a null login name keeps reusing an
        // instance built with null.
        if (mSingle == null || !TextUtils.equals(loginname, mSingle.mLoginName)) {
            mSingle = new MessageLoader(context);
        }
        return mSingle;
    }

    public MessageLoader(Context context) throws DbException {
        super(context);
        String loginname = ManagerFactory.managerFactory().accountManager()
                .getLoginName();
        mLoginName = loginname;
        // Each account gets its own file, so login "amy" opens "amy_db"; createTableIfNotExist
        // makes rebuilding over an existing file harmless.
        mDbUtils = DbUtils.create(context, loginname + "_db");
        mDbUtils.createTableIfNotExist(Message.class);
    }

    public void setCallback(MessageLoaderCallback callback) {
        mCallback = callback;
    }

    public void setReceiveCallback(ReceiveMessageLoaderCallback callback) {
        mReceiveCallback = callback;
    }

    public void setMessageID(int msgID) {
        mMessageId = msgID;
    }

    public void sendMsg(JSONObject msgJson) {
        this.request_type = SEND_MESSAGE_TYPE;

        mUrl = String.format(SEND_MESSAGE_URL, BACKEND_SERVICE_HOST);

        setUrl(mUrl);

        // The token is read from the account manager on every send, so a token refreshed after
        // construction is still used.
        setToken(ManagerFactory.managerFactory().accountManager().getToken());

        String postBody = msgJson.toString();
        executePostOnThread(postBody);
    }

    public void setMessage(Message message) {
        mMessage = message;
    }

    @Override
    public boolean handleResponse(String repsonse) {
        switch (request_type) {
            case REQUEST_MESSAGE_TYPE:
                try {
                    // Returns true only when parsing succeeds; a database error inside is caught
                    // in parseAndSaveMessage and does not change this result.
                    parseAndSaveMessage(repsonse);
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case SEND_MESSAGE_TYPE:
                // For a send, the body is only logged and the method returns false.
                LogUtil.err(repsonse);
                break;
        }
        return false;
    }

    @Override
    public void handleSucceed() {

    }

    @Override
    public void handleCancel() {

    }

    @Override
    public void handleFail() {

    }

    @Override
    public void handleDestroy() {

    }

    private void parseAndSaveMessage(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        Message message = new Message();
        message.setContent(JsonUtil.getString(json, "content"));
        message.setConversationID(JsonUtil.getInt(json, "conversationID"));
        message.setMsgID(JsonUtil.getInt(json, "msgID"));
        message.setReceiverID(JsonUtil.getInt(json, "receiverID"));
        message.setScope(JsonUtil.getInt(json, "scope"));
        message.setSenderID(JsonUtil.getInt(json, "senderID"));
        message.setType(JsonUtil.getInt(json, "msgType"));
        // Compared by user ID, messages from the logged-in user get status 1 and all others get 2.
        if (message.getSenderID() == ManagerFactory.managerFactory()
                .accountManager().getAccount().getUserID()) {
            message.setStatus(1);
        } else {
            message.setStatus(2);
        }
        try {
            saveOrUpdateMsg(message);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public LastMessageModel queryLastMessageByClassID(int classID)
            throws DbException {
        LastMessageModel model = new LastMessageModel();
        int userID = ManagerFactory.managerFactory().accountManager()
                .getUserId();
        // Matches class-wide (scope 0) messages with status 3 from other users, ordered by id
        // descending, so findFirst returns the newest.
        Message message = mDbUtils.findFirst(Selector.from(Message.class)
                .where("receiverID", "=", classID).and("scope", "=", 0)
                .and("status", "=", 3).and("senderID", "!=", userID)
                .orderBy("id", true));
        // Null, not an empty model, means the class has no matching message.
        if (message == null) {
            return null;
        }
        int senderID = message.getSenderID();
        // The sender's name and role come from a separate UserLoader lookup by senderID.
        UserLoader loader = new UserLoader(mContext);
        UserInfo userInfo = loader.findUserByUserID(senderID);
        model.setMessage(message.getContent());
        model.setMsgType(message.getType());
        model.setSendUserName(userInfo.getUserName());
        model.setUserRole(userInfo.getRole());
        return model;
    }

    public void queryMessages() {

    }

    public void addMessage(Message message) throws DbException {
        mDbUtils.save(message);
    }

    public void delConversationByID(int conversationID) throws DbException {
        mDbUtils.delete(Message.class,
                WhereBuilder.b("conversationID", "=", conversationID));
    }

    public void delMessage(Message message) throws DbException {
        // Only status 0 is written and the row stays, unlike delConversationByID, which removes
        // rows.
        message.setStatus(0);
        mDbUtils.update(message, "status");
    }

    public void updateStatus(Message message) throws DbException {
        // Only the status column is written, so other edits to the object are not saved by this
        // call.
        mDbUtils.update(message, "status");
    }

    public void updateClassMessageReaded(int classID) throws DbException {
        // Sets status 4 on every row addressed to the class, whatever its scope or current status.
        mDbUtils.execNonQuery(
                "update m_message_tab set status = 4 where receiverID = "
                        + classID);
    }

    public void updateUserMessageReaded(int sendUserID) throws DbException {
        // Keyed by sender instead, so it covers that user's messages in every conversation.
        mDbUtils.execNonQuery(
                "update m_message_tab set status = 4 where senderID = "
                        + sendUserID);
    }

    private void saveOrUpdateMsg(Message message) throws DbException {

        // Rows are matched by the server's msgID, not by the local id column.
        Selector selector = Selector.from(Message.class).where("msgID", "=",
                message.getMsgID());

        if (mDbUtils.count(selector) > 0) {

        }
    }

    public interface MessageLoaderCallback {
        public void onSendSuccessed();

        public void onSendFailed();
    }

    public interface ReceiveMessageLoaderCallback {
        public void onReceiveSuccessed();

        public void onReceiveFailed();
    }

}
