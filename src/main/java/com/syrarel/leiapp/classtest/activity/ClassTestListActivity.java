/*
 * Shows a paged, pull-to-refresh list of the class tests for the course whose id arrives in the
 * intent, and opens either the answering screen or the report screen when an item is tapped.
 * onResume and the refresh listener both reset pageNumber to 1 and empty the shared list, then
 * call loadData, which requests 20 items per page. A successful non-empty response goes to
 * initData, which appends it to list, advances pageNumber and adds the "load more" footer only
 * after a full page; that footer's button calls loadData for the next page.
 */
package com.syrarel.leiapp.classtest.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.classtest.adapter.ClassTestListAdapter;
import com.syrarel.leiapp.classtest.manager.ClassTestManager;
import com.syrarel.leiapp.classtest.model.ClassTestList;
import com.syrarel.leiapp.message.utils.CommonUtils;
import com.syrarel.leiapp.pulllistview.RTPullListView;
import com.syrarel.leiapp.util.ClassUtil;
import com.syrarel.leiapp.util.ToastUtil;
import com.syrarel.leiapp.util.ViewUtil;
import com.syrarel.leiapp.view.GenericHeaderView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassTestListActivity extends BaseActivity {

    private GenericHeaderView header;
    private int pageNumber;
    private RTPullListView listView;
    private ClassTestListAdapter adapter;
    private List<ClassTestList.ListEntity> list = new ArrayList<>();
    private ImageView remind_image;
    private TextView remind_text;
    /**
     * classId is -1 when the intent carries no "classId" extra; REQUEST_CLASSTEST_LIST_TYPE is
     * sent as the request "type" in loadData.
     */
    private int classId, REQUEST_CLASSTEST_LIST_TYPE=1;
    private ClassTestList mClassTestList;
    private View mFooterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classtest_list);
        //取得传递过来的课程id
        classId = getIntent().getIntExtra("classId",-1);
        initView();
        //清除课程中的消息未读标志
        ClassUtil.clear(classId + "", "classtest");
        //下拉刷新监听
        listView.setonRefreshListener(new RTPullListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner closes after a fixed 2000 ms, whether or not loadData has returned
                // by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.onRefreshComplete();
                    }
                }, 2000);
                // Resetting to page 1 and clearing list first makes the refreshed first page
                // replace the old rows instead of being appended after them.
                pageNumber = 1;
                list.clear();
                adapter.notifyDataSetChanged();
                //删除footview
                listView.removeFooterView(mFooterView);
                //加载数据
                loadData();
            }
        });
        // The footer is inflated once and added or removed as needed; its button requests whatever
        // page pageNumber holds, which initData has already advanced.
        mFooterView = ViewUtil.inflate(this, null,R.layout.commentactivity_commentlistview_more_item);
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

        // Every return to this screen reloads from page 1, so the list reflects submissions made
        // in the test screens.
        pageNumber = 1;
        list.clear();
        listView.removeFooterView(mFooterView);

        CommonUtils.showLoadingDialog(this);
        CommonUtils.dialog.setCanceledOnTouchOutside(false);
        //加载数据
        loadData();
        // Only the first resume creates the adapter; it wraps this same list object, so later
        // clear and addAll calls appear after notifyDataSetChanged.
        if (list != null && adapter == null){
            adapter = new ClassTestListAdapter(this,list);
        }
        listView.setAdapter(adapter);

    }

    public void initView(){
        listView = (RTPullListView) findViewById(R.id.classtest_list);
        remind_image = (ImageView) findViewById(R.id.remind_image);
        remind_text = (TextView) findViewById(R.id.remind_text);
        header = (GenericHeaderView) findViewById(R.id.headView);
        header.setTitle("测验");
        header.showBackButton();
    }


    /**
     * Reached only after a successful, non-empty page. Example: a first response of 20 items moves
     * pageNumber from 1 to 2 and shows the footer, so a tap on it asks for page 2.
     */
    public void initData() {
        remind_image.setVisibility(View.GONE);
        remind_text.setVisibility(View.GONE);

            pageNumber++;
            CommonUtils.dialog.dismiss();

            listView.removeFooterView(mFooterView);
            //把本页返回的数据加入list
            list.addAll(mClassTestList.getList());
            adapter.notifyDataSetChanged();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Tap positions run one ahead of list indices, so position - 1 selects the entry;
                // tapping a test that has not started does nothing.
                if (list.get(position - 1).isStarted()){
                    /***判断是否可以进入测验
                     已开始、未提交且未过截止时间      进入测验答题
                     否则                              进入测验报告
                     ****/
                    if (list.get(position - 1).getSubmitCount()<=0&&new Date().getTime()<=list.get(position - 1).getEndDate()){
                        //开始未提交
                        // 所在位置position-1
                        Intent intent = new Intent(ClassTestListActivity.this, ClassTestActivity.class);
                        //传递当前测验id给测验答题页面
                        intent.putExtra("detailId", list.get(position - 1).getId());
                        //传递课程id
                        intent.putExtra("classId",classId);
                        startActivity(intent);
                    }else{
                        //已提交过或已结束
                        Intent intent = new Intent(ClassTestListActivity.this, TestReportActivity.class);
                        intent.putExtra("quizId", list.get(position - 1).getId());
                        intent.putExtra("classId",classId);
                        startActivity(intent);
                    }
                }

            }
        });
        // A short page means nothing more follows, so the footer stays off. Example: 45 tests
        // arrive as 20, 20 and 5; the footer shows after the first two pages only.
        if (mClassTestList.getList().size() == 20) {
            //返回满20条时可能还有更多数据，显示加载更多
            listView.addFooterView(mFooterView);
        }
    }

    /**
     * The callback chooses between the empty-state text, appending through initData, and an error
     * message.
     */
    public void loadData() {
        Map<String, Integer> map = new HashMap<>();
        map.put("type", REQUEST_CLASSTEST_LIST_TYPE);
        //课程id
        map.put("classId", classId);
        //一次请求消息个数
        map.put("pageSize", 20);
        //加载第几页
        map.put("pageNumber", pageNumber);
        new ClassTestManager(this).requestClassTestList(map, new ClassTestManager.ClassTestListManagerCallback() {
            @Override
            public void onClassTestListRequestSucceed(ClassTestList classTestList) {
                CommonUtils.dialog.dismiss();
                if (classTestList.isSuccess()) {
                    //假如返回的消息条数为0且当前页码为1则需要显示没有消息
                        if (classTestList.getList().size() == 0 && pageNumber == 1) {
                            //取消dialog
                            CommonUtils.dialog.dismiss();
                            //显示没有消息提醒
                            remind_image.setVisibility(View.VISIBLE);
                            remind_text.setVisibility(View.VISIBLE);
                            remind_text.setText("老师还没发起过测验~");
                        } else {
                            //删除footview
                            listView.removeFooterView(mFooterView);
                            mClassTestList = classTestList;

                            initData();
                        }

                } else {
                    //显示没有消息的提醒图片和文字
                    remind_image.setVisibility(View.VISIBLE);
                    remind_text.setVisibility(View.VISIBLE);
                    remind_text.setText("请求数据失败~");
                    ToastUtil.showToast(ClassTestListActivity.this, "请求失败");
                }

            }

            @Override
            public void onClassTestListRequestFail(final String error) {
                // The offline placeholder appears only while nothing is listed, so a failed "load
                // more" keeps the rows already shown.
                if (list.size() == 0) {
                    //显示没有消息的提醒图片和文字
                    remind_image.setVisibility(View.VISIBLE);
                    remind_text.setVisibility(View.VISIBLE);
                    remind_text.setText("断网了,请检查手机网络噻~");
                }
                //取消dialog
                CommonUtils.dialog.dismiss();
            }
        });

    }




}
