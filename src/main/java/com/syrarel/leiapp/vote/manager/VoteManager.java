/*
 * Starts vote operations for the signed-in user. Each call creates a new VoteLoader and fills it
 * with the AccountManager user id and the caller's parameter map. Each loader callback is wrapped
 * so its result goes to a manager callback, and every failure goes to onVoteFail. The map's type
 * entry chooses between the vote list, vote detail and sending a vote; the not-vote list has its
 * own method.
 */
package com.syrarel.leiapp.vote.manager;

import android.content.Context;

import com.syrarel.leiapp.manager.AccountManager;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.vote.loader.VoteLoader;
import com.syrarel.leiapp.vote.model.NotVote;
import com.syrarel.leiapp.vote.model.VoteInfo;
import com.syrarel.leiapp.vote.model.VoteList;

import java.util.Map;

public class VoteManager {

    private VoteLoader mVoteLoader;

    private VoteManagerCallback mVoteManagerCallback;
    private NotVoteManagerCallback mNotVoteManagerCallback;

    private Context mContext;

    /**
     * Must match the codes VoteLoader switches on, since they are passed straight to requestVote.
     */
    private final int REQUEST_VOTE_LIST_TYPE = 1;
    private final int REQUEST_VOTE_INFO_TYPE = 3;
    private final int SEND_MYVOTE_TYPE = 2;
    private final int REQUEST_NOTVOTE_LIST_TYPE = 4;

    /**
     * Request body for sending a vote; setVoteJsonString must be called before requestMyVote with
     * type 2.
     */
    private String voteJsonString;

    public void setVoteJsonString(String voteJsonString) {
        this.voteJsonString = voteJsonString;
    }

    public VoteManager(Context context) {
        // Keeps the application context so the loaders it creates do not hold the caller's
        // context.
        mContext = context.getApplicationContext();

    }


    public void requestMyNotVote(Map<String, Integer> map, final NotVoteManagerCallback notVoteManagerCallback) {
        mNotVoteManagerCallback = notVoteManagerCallback;
        // A fresh loader for each call, so mVoteLoader refers only to the most recent request.
        mVoteLoader = new VoteLoader(mContext);
        AccountManager accountManager = ManagerFactory.managerFactory().accountManager();
        // Prefixing an empty string turns the user id into text whatever its type.
        mVoteLoader.setUserId("" + accountManager.getUserId());
        mVoteLoader.setMap(map);
        mVoteLoader.setNotVoteListLoaderCallback(new VoteLoader.NotVoteListLoaderCallback() {
            @Override
            public void onNotVoteListRequestSucceed(NotVote notVote) {
                notVoteManagerCallback.onNotVoteRequestSucceed(notVote);
            }

            @Override
            public void onNotVoteListRequestFail(String error) {
                notVoteManagerCallback.onVoteFail(error);
            }
        });
        mVoteLoader.requestVote(REQUEST_NOTVOTE_LIST_TYPE);
    }

    public void requestMyVote(Map<String, Integer> map, final VoteManagerCallback voteManagerCallback) {
        mVoteManagerCallback = voteManagerCallback;
        mVoteLoader = new VoteLoader(mContext);
        AccountManager accountManager = ManagerFactory.managerFactory().accountManager();
        mVoteLoader.setUserId("" + accountManager.getUserId());
        mVoteLoader.setMap(map);
        // Unboxing needs a type entry, because a missing key throws NullPointerException. Values
        // other than 1, 2 and 3, including 4, start nothing.
        switch (map.get("type")) {
            case REQUEST_VOTE_LIST_TYPE:
                mVoteLoader.setVoteListLoaderCallback(new VoteLoader.VoteListLoaderCallback() {
                    @Override
                    public void onVoteListRequestSucceed(VoteList voteList) {
                        voteManagerCallback.onVoteRequestSucceed(voteList);
                    }

                    @Override
                    public void onVoteListRequestFail(String error) {
                        voteManagerCallback.onVoteFail(error);
                    }
                });
                mVoteLoader.requestVote(REQUEST_VOTE_LIST_TYPE);
                break;
            case SEND_MYVOTE_TYPE:
                // Copied to the loader before sendVote, which posts it as the body.
                mVoteLoader.setJsonString(voteJsonString);
                mVoteLoader.setVoteLoaderCallback(new VoteLoader.VoteLoaderCallback() {
                    @Override
                    public void onSendMyVoteSucceed(boolean result) {
                        voteManagerCallback.onSendMyVoteSucceed(result);
                    }

                    @Override
                    public void onSendMyVoteFail(String error) {
                        voteManagerCallback.onVoteFail(error);
                    }
                });
                mVoteLoader.sendVote();
                break;
            case REQUEST_VOTE_INFO_TYPE:
                mVoteLoader.setVoteInfoLoaderCallback(new VoteLoader.VoteInfoLoaderCallback() {
                    @Override
                    public void onVoteInfoRequestSucceed(VoteInfo voteInfo) {
                        voteManagerCallback.onVoteInfoRequestSucceed(voteInfo);
                    }

                    @Override
                    public void onVoteInfoRequestFail(String error) {
                        voteManagerCallback.onVoteFail(error);
                    }
                });
                mVoteLoader.requestVote(REQUEST_VOTE_INFO_TYPE);
                break;

        }


    }


    public interface VoteManagerCallback {
        public void onVoteRequestSucceed(VoteList voteList);

        public void onVoteInfoRequestSucceed(VoteInfo voteInfo);

        public void onSendMyVoteSucceed(boolean result);

        public void onVoteFail(String error);


    }

    public interface NotVoteManagerCallback {
        public void onNotVoteRequestSucceed(NotVote notVote);

        public void onVoteFail(String error);
    }

}
