/*
 * Lists a class's votes page by page and opens VoteActivity for a tapped row. onResume resets
 * paging and calls loadData, which requests 20 votes for the current pageNumber. Each result is
 * appended to list, which one adapter displays, and a "more" footer is added while fewer than the
 * total are loaded. Pull-to-refresh and the footer button both go through loadData. requestSeq
 * lets only the latest request's callback touch the screen.
 */
package com.syrarel.leiapp.vote.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.message.utils.CommonUtils;
import com.syrarel.leiapp.pulllistview.RTPullListView;
import com.syrarel.leiapp.util.ClassUtil;
import com.syrarel.leiapp.util.ViewUtil;
import com.syrarel.leiapp.view.GenericHeaderView;
import com.syrarel.leiapp.vote.adapter.VoteAllAdapter;
import com.syrarel.leiapp.vote.manager.VoteManager;
import com.syrarel.leiapp.vote.model.VoteInfo;
import com.syrarel.leiapp.vote.model.VoteList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 全部投票界面
 */
public class VoteAllActivity extends Activity {
    //数据和头部
    private VoteList voteList;
    private List<VoteList.ListEntity> list = new ArrayList<VoteList.ListEntity>();//数据
    private GenericHeaderView header;

    /**
     * pageNumber is the next page to fetch; it starts at 1, is reset to 1 on resume and refresh,
     * and rises by one after each non-empty reply.
     */
    private int classId, pageNumber = 1;
    private int REQUEST_VOTE_LIST_TYPE = 1;
    /**
     * Incremented by each loadData call. Each callback compares its captured value with it and
     * returns early if a newer request has started, so a stale page is neither appended nor
     * allowed to change the reminder views or dialog.
     */
    private int requestSeq;

    //组件
    private RTPullListView listView;
    private View mFooterView;
    private Button mMoreImageView;
    private TextView remind_text;
    private ImageView remind_image;

    private VoteAllAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote_all);
        classId = getIntent().getIntExtra("classId", 0);
        initView();
        ClassUtil.clear("" + classId, "vote");
        listView.setonRefreshListener(new RTPullListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The refresh indicator is stopped after a fixed 2 seconds, independent of when
                // the reload finishes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.onRefreshComplete();
                    }
                }, 2 * 1000);
                // Paging, list and footer are reset before loading so a refresh replaces the rows
                // rather than adding to them.
                pageNumber = 1;
                list.clear();
                adapter.notifyDataSetChanged();
                listView.removeFooterView(mFooterView);
                loadData();
            }
        });

        mFooterView = ViewUtil.inflate(VoteAllActivity.this, null, R.layout.commentactivity_commentlistview_more_item);
        mMoreImageView = (Button) mFooterView.findViewById(R.id.listview_more_imagebutton);
        mMoreImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        pageNumber = 1;
        list.clear();
        listView.removeFooterView(mFooterView);
        CommonUtils.showLoadingDialog(this);
        CommonUtils.dialog.setCanceledOnTouchOutside(false);
        loadData();
        // The adapter is created once and reattached on every resume; it shares list, so later
        // addAll calls appear through notifyDataSetChanged.
        if (list != null) {
            if (adapter == null) {
                adapter = new VoteAllAdapter(VoteAllActivity.this, list, listView);
            }
            listView.setAdapter(adapter);
        }
    }

    //初始化控件、布局
    public void initView() {
        listView = (RTPullListView) findViewById(R.id.vote_all_list);
        remind_image = (ImageView) findViewById(R.id.remind_image);
        remind_text = (TextView) findViewById(R.id.remind_text);
        header = (GenericHeaderView) findViewById(R.id.headView);
        header.setTitle("全部投票");
        header.showBackButton();

    }

    //请求数据
    public void loadData() {
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put("type", REQUEST_VOTE_LIST_TYPE);
        map.put("classId", classId);
        map.put("pageSize", 20);
        map.put("pageNumber", pageNumber);
        final int seq = ++requestSeq;
        ManagerFactory.managerFactory().getVoteManager().requestMyVote(map, new VoteManager.VoteManagerCallback() {
            @Override
            public void onVoteInfoRequestSucceed(VoteInfo voteInfo) {

            }

            @Override
            public void onVoteRequestSucceed(VoteList vote) {
                if (seq != requestSeq) {
                    return;
                }
                CommonUtils.dialog.dismiss();
                // A total size of 0 shows the empty reminder instead of rows.
                if (vote.getTotalSize() > 0) {
                    remind_image.setVisibility(View.GONE);
                    remind_text.setVisibility(View.GONE);
                    pageNumber = pageNumber + 1;
                    CommonUtils.dialog.dismiss();
                    // The footer is removed before appending and re-added only while more remain.
                    // E.g. with a total of 45, 20 or 40 loaded rows keep the footer, but 45 does
                    // not.
                    listView.removeFooterView(mFooterView);
                    voteList = vote;
                    list.addAll(voteList.getList());
                    adapter.notifyDataSetChanged();
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent intent = new Intent(VoteAllActivity.this, VoteActivity.class);
                            // The row position is reduced by one before indexing list, so position
                            // 1 opens the first loaded vote.
                            intent.putExtra("voteId", list.get(position - 1).getVote().getId());
                            intent.putExtra("classId", classId);
                            startActivity(intent);
                        }
                    });
                    //如果现存数据小于总数
                    if (list.size() < voteList.getTotalSize()) {
                        listView.addFooterView(mFooterView);
                    }
                } else {
                    CommonUtils.dialog.dismiss();
                    remind_image.setVisibility(View.VISIBLE);
                    remind_text.setVisibility(View.VISIBLE);
                    remind_text.setText("老师还没发起过投票~");
                }
            }

            @Override
            public void onSendMyVoteSucceed(boolean result) {

            }

            @Override
            public void onVoteFail(String error) {
                if (seq != requestSeq) {
                    return;
                }
                // A failure shows the reminder only when nothing is loaded yet, so pages already
                // on screen stay visible.
                if (list.size() == 0) {
                    remind_image.setVisibility(View.VISIBLE);
                    remind_text.setVisibility(View.VISIBLE);
                    remind_text.setText("断网了,请检查手机网络噻~");
                }
                CommonUtils.dialog.dismiss();
            }
        });

    }

}
