/*
 * Builds backend URLs for vote requests, sends them through the BaseLoader GET or POST helpers,
 * and hands the parsed result to a callback for each operation. request_type, set by requestVote
 * or sendVote, is the shared state that every later step switches on. handleResponse checks that
 * the matching callback exists and calls paseVote, which stores the parsed model in a field.
 * handleSucceed then passes that field to the callback. Before starting an operation, callers must
 * set the map, the user id, the JSON body and that operation's callback.
 */
package com.syrarel.leiapp.vote.loader;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.loader.BaseLoader;
import com.syrarel.leiapp.service.AppService;
import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.leiapp.vote.model.NotVote;
import com.syrarel.leiapp.vote.model.VoteInfo;
import com.syrarel.leiapp.vote.model.VoteList;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VoteLoader extends BaseLoader {

    /**
     * Operation codes kept in request_type; VoteManager repeats the same values 1 to 4 when
     * choosing an operation.
     */
    private final int REQUEST_VOTE_LIST_TYPE = 1;
    private final int SEND_MYVOTE_TYPE = 2;
    private final int REQUEST_VOTE_INFO_TYPE = 3;
    private final int REQUEST_NOTVOTE_LIST_TYPE = 4;
    /**
     * Format templates filled with BACKEND_SERVICE_HOST and the path values; for example classId
     * 5, pageSize 10, pageNumber 1 and user 42 give HOST/vote/list/5/10/1/42.
     */
    private final String REQUEST_VOTE_LIST_URL = "%s/vote/list/%s/%s/%s/%s";
    private final String REQUEST_VOTE_INFO_URL = "%s/vote/detail/%s/%s/%s";
    private final String SEND_MYVOTE_URL = "%s/vote/voting";
    private final String REQUEST_NOTVOTE_LIST_URL = "%s/vote/getNotVote/%s/%s";

    private VoteListLoaderCallback mVoteListLoaderCallback;
    private VoteInfoLoaderCallback mVoteInfoLoaderCallback;
    private VoteLoaderCallback mVoteLoaderCallback;
    private NotVoteListLoaderCallback mNotVoteListLoaderCallback;

    private String mUserId;
    private String mJson;

    /**
     * Integer path parameters looked up by key: classId, pageSize, pageNumber and voteId.
     */
    private Map<String, Integer> map = new HashMap<String, Integer>();

    public Map<String, Integer> getMap() {
        return map;
    }

    public void setMap(Map<String, Integer> map) {
        this.map = map;
    }

    /**
     * Parsed results written by paseVote and read by handleSucceed for the current request type.
     */
    VoteList voteList;
    VoteInfo voteInfo;
    private Gson gson;
    private JSONObject jsonObject;
    NotVote notVote;

    public void setVoteLoaderCallback(VoteLoaderCallback voteLoaderCallback) {
        mVoteLoaderCallback = voteLoaderCallback;
    }

    public void setVoteListLoaderCallback(VoteListLoaderCallback voteListLoaderCallback) {
        mVoteListLoaderCallback = voteListLoaderCallback;
    }

    public void setVoteInfoLoaderCallback(VoteInfoLoaderCallback voteInfoLoaderCallback) {
        mVoteInfoLoaderCallback = voteInfoLoaderCallback;
    }

    public void setNotVoteListLoaderCallback(NotVoteListLoaderCallback notVoteListLoaderCallback) {
        this.mNotVoteListLoaderCallback = notVoteListLoaderCallback;
    }

    public VoteLoader(Context context) {
        super(context);
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setJsonString(String jsonString) {
        mJson = jsonString;
    }

    /**
     * Records the type before building the URL because log reads request_type. String.valueOf
     * formats a key missing from map as the text null. The not-vote list branch does not call log.
     */
    public void requestVote(int type) {
        this.request_type = type;
        switch (type) {
            case REQUEST_VOTE_LIST_TYPE:
                this.setUrl(String.format(REQUEST_VOTE_LIST_URL, BACKEND_SERVICE_HOST, "" + String.valueOf(this.map.get("classId")),
                        "" + String.valueOf(this.map.get("pageSize")), "" + String.valueOf(this.map.get("pageNumber")), "" + mUserId));
                this.log();
                break;
            case REQUEST_VOTE_INFO_TYPE:
                this.setUrl(String.format(REQUEST_VOTE_INFO_URL, BACKEND_SERVICE_HOST, "" + String.valueOf(this.map.get("voteId")),
                        "" + String.valueOf(this.map.get("classId")), "" + mUserId));
                this.log();
                break;
            case REQUEST_NOTVOTE_LIST_TYPE:
                this.setUrl(String.format(REQUEST_NOTVOTE_LIST_URL, BACKEND_SERVICE_HOST, "" + String.valueOf(this.map.get("classId")), "" + mUserId));
                break;
        }
        this.executeGet();
    }

    /**
     * Posts mJson as the body, so setJsonString must be called first.
     */
    public void sendVote() {
        this.request_type = SEND_MYVOTE_TYPE;
        this.setUrl(String.format(SEND_MYVOTE_URL, BACKEND_SERVICE_HOST));
        this.log();
        this.executePost(mJson);
    }

    /**
     * Returns false when StringUtil.valid rejects the response or when no callback is set for the
     * current type; otherwise it parses the response and returns true. A type outside the four
     * cases skips the callback check and is still parsed.
     */
    @Override
    public boolean handleResponse(String repsonse) {
        boolean result = false;
        if (StringUtil.valid(repsonse)) {
            switch (request_type) {
                case REQUEST_VOTE_LIST_TYPE:
                    if (mVoteListLoaderCallback == null)
                        return result;
                    break;
                case SEND_MYVOTE_TYPE:
                    if (mVoteLoaderCallback == null)
                        return result;
                    break;
                case REQUEST_VOTE_INFO_TYPE:
                    if (mVoteInfoLoaderCallback == null)
                        return result;
                    break;
                case REQUEST_NOTVOTE_LIST_TYPE:
                    if (mNotVoteListLoaderCallback == null)
                        return result;
                    break;
            }
            paseVote(repsonse);
            result = true;
        }
        return result;
    }

    /**
     * Stores the result in the field for request_type. A reply to sendVote that is not valid JSON
     * becomes an empty JSONObject, which later makes handleSucceed report failure because success
     * is missing.
     */
    public void paseVote(String response) {
        gson = new Gson();
        switch (request_type) {
            case REQUEST_VOTE_LIST_TYPE:
                voteList = gson.fromJson(response, VoteList.class);
                break;
            case SEND_MYVOTE_TYPE:
                try {
                    jsonObject = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    jsonObject = new JSONObject();
                }
                break;
            case REQUEST_VOTE_INFO_TYPE:
                voteInfo = gson.fromJson(response, VoteInfo.class);
                break;
            case REQUEST_NOTVOTE_LIST_TYPE:
                notVote = gson.fromJson(response, NotVote.class);
                break;

        }
    }

    /**
     * Delivers the model that paseVote stored, so it depends on handleResponse having parsed this
     * same response.
     */
    @Override
    public void handleSucceed() {
        switch (request_type) {
            case REQUEST_VOTE_LIST_TYPE:
                mVoteListLoaderCallback.onVoteListRequestSucceed(voteList);
                break;
            case SEND_MYVOTE_TYPE:
                // If "success" is missing or not a boolean, the exception is caught and the
                // fail callback fires.
                try {
                    mVoteLoaderCallback.onSendMyVoteSucceed(jsonObject.getBoolean("success"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    mVoteLoaderCallback.onSendMyVoteFail("sendVote请求失败");
                }
                break;
            case REQUEST_VOTE_INFO_TYPE:
                mVoteInfoLoaderCallback.onVoteInfoRequestSucceed(voteInfo);
                break;
            case REQUEST_NOTVOTE_LIST_TYPE:
                mNotVoteListLoaderCallback.onNotVoteListRequestSucceed(notVote);
                break;
        }
    }

    @Override
    public void handleCancel() {

    }

    /**
     * Sends the callback for request_type a fixed message that names the failed operation.
     */
    @Override
    public void handleFail() {

        if (request_type == REQUEST_VOTE_LIST_TYPE) {
            mVoteListLoaderCallback.onVoteListRequestFail("voteList请求失败");
        } else if (request_type == REQUEST_VOTE_INFO_TYPE) {
            mVoteInfoLoaderCallback.onVoteInfoRequestFail("voteInfo请求失败");
        } else if (request_type == SEND_MYVOTE_TYPE) {
            mVoteLoaderCallback.onSendMyVoteFail("sendVote请求失败");
        } else if (request_type == REQUEST_NOTVOTE_LIST_TYPE) {
            mNotVoteListLoaderCallback.onNotVoteListRequestFail("NotVote请求失败");
        }
    }

    @Override
    public void handleDestroy() {

    }

    /**
     * Sends an ACTION_MobclickAgent intent from the last activity to AppService.mob, with an
     * action extra naming the operation. Types without a branch here get no action extra.
     */
    public void log() {
        Intent intent = new Intent(LEIApplication.getInstance().getLastActivity(), AppService.class);
        intent.setAction("ACTION_MobclickAgent");
        if (request_type == REQUEST_VOTE_LIST_TYPE) {
            intent.putExtra("action", "VOTE_READ_LIST");
        } else if (request_type == REQUEST_VOTE_INFO_TYPE) {
            intent.putExtra("action", "VOTE_READ_DETAIL");
        } else if (request_type == SEND_MYVOTE_TYPE) {
            intent.putExtra("action", "VOTE_SEND_VOTE");
        }
        AppService.mob(intent);
    }

    /**
     * Each callback interface pairs a success method with a fail method that receives a short
     * error text.
     */
    public interface VoteListLoaderCallback {
        void onVoteListRequestSucceed(VoteList voteList);

        void onVoteListRequestFail(String error);
    }

    public interface VoteLoaderCallback {
        void onSendMyVoteSucceed(boolean result);

        void onSendMyVoteFail(String error);
    }

    public interface VoteInfoLoaderCallback {
        void onVoteInfoRequestSucceed(VoteInfo voteInfo);

        void onVoteInfoRequestFail(String error);
    }

    public interface NotVoteListLoaderCallback {
        void onNotVoteListRequestSucceed(NotVote notVote);

        void onNotVoteListRequestFail(String error);
    }


}
