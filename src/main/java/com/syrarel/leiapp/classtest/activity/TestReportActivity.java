/*
 * Shows the result of one test as a percentage score and a grid of its sub-questions, each of
 * which opens the answer analysis. The detail either arrives serialized in the intent or, when
 * absent, is fetched by loadData with request type 3; both paths end in initData, which also
 * stores it in RecordHelper. Two optional notices share one dialog layout: tag 1 for an automatic
 * submission when time ran out, and tag 2 for a test that has ended. The back, analysis and reload
 * buttons are handled in onClick.
 */
package com.syrarel.leiapp.classtest.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.classtest.adapter.GridViewAdapter;
import com.syrarel.leiapp.classtest.manager.ClassTestManager;
import com.syrarel.leiapp.classtest.model.ClassTestDetail;
import com.syrarel.leiapp.classtest.utils.RecordHelper;
import com.syrarel.leiapp.classtest.view.ClassTestGridView;
import com.syrarel.leiapp.message.utils.CommonUtils;
import com.syrarel.leiapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestReportActivity extends BaseActivity {

    private RelativeLayout header;
    private TextView scoreCircle;
    private ClassTestGridView gridView;
    private List<ClassTestDetail.DetailEntity.QuestionsEntity.SubQuestionsEntity> list = new ArrayList<>();
    /**
     * Counts sub-questions whose submitted answer equals the correct one; only initData raises it.
     */
    private int correctCount = 0;
    private int quizId,classId;
    private boolean isTimeOut,outDate;
    private String outDateKey;
    private Dialog dialog;
    private ClassTestDetail mClassTestDetail;
    private LinearLayout not_loaded_report;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.classtest_test_report);

        //取得传递过来的课程id
        classId = getIntent().getIntExtra("classId", -1);
        //取得传递过来的测验id
        quizId = getIntent().getIntExtra("quizId", -1);

        // Set by the sender when time ran out; it picks the tag 1 notice before any data is
        // loaded.
        isTimeOut = getIntent().getBooleanExtra("isTimeOut", false);

        outDate =getIntent().getBooleanExtra(outDateKey,false);

        mClassTestDetail = (ClassTestDetail) getIntent().getSerializableExtra("classTestDetail");
        initView();
        if (isTimeOut) {
            showMessageDialog(1);
        }
        // A detail passed in by the caller is used as is, with no network request.
        if (mClassTestDetail == null) {
            loadData();
        }else {
            initData();
        }

        if (outDate){
            showMessageDialog(2);
        }

    }

    /**
     * Tag 1 selects the time-out text and any other value the ended-test text; the acknowledge
     * button only dismisses the dialog.
     */
    public void showMessageDialog(int tag) {
        dialog = CommonUtils.getDialog(TestReportActivity.this,
                R.layout.classtest_dialog);
        LinearLayout test_dialog_submit_linear = (LinearLayout) dialog.findViewById(R.id.test_dialog_submit_linear);

        TextView submit_titleMessage = (TextView) dialog.findViewById(R.id.submit_titleMessage);

        if (tag == 1) {
            submit_titleMessage.setText("测验时间已到，系统已为你提交了答案");
        } else {
            submit_titleMessage.setText("该测验已结束，只可以查看解析");
        }
        test_dialog_submit_linear.setVisibility(View.VISIBLE);
        TextView test_dialog_iknow = (TextView) dialog.findViewById(R.id.test_dialog_iknow);
        test_dialog_iknow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Flattens every question's sub-questions into list in order, then scores them. Example: 7
     * correct out of 9 gives 7 / 9 * 100 = 77.7, cast down to 77%.
     */
    private void initData() {

        RecordHelper.getInstance().setClassTestDetail(mClassTestDetail);
        for (int i = 0; i < mClassTestDetail.getDetail().getQuestions().size(); i++) {
            list.addAll(mClassTestDetail.getDetail().getQuestions().get(i).getSubQuestions());
        }
        // A null submitted answer is skipped, so an unanswered sub-question scores as wrong yet
        // still counts in the total.
        for (int i = 0; i < list.size(); i++) {
            /**
             * 未作答的题目不计入正确数
             */
            if (list.get(i).getSubmitAnswer() != null) {
                if (list.get(i).getSubmitAnswer().equals(list.get(i).getCorrectAnswer())) {
                    correctCount++;
                }
            }

        }

        int percent = (int) ((double) correctCount / list.size() * 100);
        scoreCircle.setText(percent + "%");
        gridView.setAdapter(new GridViewAdapter(this, mClassTestDetail));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(TestReportActivity.this, ClassTestActivity.class);
                intent.putExtra("detailId", quizId);
                // The grid position indexes list directly; the analysis screen gets the whole
                // detail, the tapped sub-question id and TestReport set to 1.
                intent.putExtra("subQuestionId", list.get(position).getId());
                intent.putExtra("classId",classId);
                intent.putExtra("classTestDetail",mClassTestDetail);
                intent.putExtra("TestReport", 1);
                startActivity(intent);
            }
        });

    }

    private void initView() {
        header = (RelativeLayout) findViewById(R.id.class_test_head);
        header.setFocusable(true);
        header.setFocusableInTouchMode(true);
        header.requestFocus();

        scoreCircle = (TextView) findViewById(R.id.scoreCircle);
        gridView = (ClassTestGridView) findViewById(R.id.card_gridview);
        not_loaded_report = (LinearLayout) findViewById(R.id.not_loaded_report);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_cancel_button:
                TestReportActivity.this.finish();
                break;
            case R.id.test_analysis:
                // Analysis opens only with a successfully loaded detail; otherwise the same
                // offline message as a failed load is shown.
                if (mClassTestDetail != null && mClassTestDetail.isSuccess()) {
                    Intent intent = new Intent(this, ClassTestActivity.class);
                    intent.putExtra("detailId", quizId);
                    intent.putExtra("classId", classId);
                    intent.putExtra("classTestDetail", mClassTestDetail);
                    intent.putExtra("TestReport", 1);
                    startActivity(intent);
                } else {
                    ToastUtil.showToast(this, "断网了,请检查手机网络噻~");
                }


                break;

            case R.id.reload_report:
                loadData();
                break;
        }
    }


    /**
     * Requests the report for classId and quizId. The not-loaded panel is hidden after a
     * successful response and shown only on a network failure; a failed server response shows just
     * a toast.
     */
    public void loadData() {


        CommonUtils.showLoadingDialog(this);

        Map<String, Integer> map = new HashMap<>();
        // 3是报告
        map.put("type", 3);
        map.put("classId", classId);
        map.put("quizId", quizId);
        new ClassTestManager(this).requestClassTestDetail(map, new ClassTestManager.ClassTestDetailManagerCallback() {
            @Override
            public void onClassTestDetailRequestSucceed(ClassTestDetail classTestDetail) {

                // Once the current time in milliseconds is past getEndDate, the detail is marked
                // submitted before it is stored and shown.
                if (classTestDetail.isSuccess() && new Date().getTime() > classTestDetail.getDetail().getEndDate()) {
                    classTestDetail.getDetail().setSubmitted(true);
                }

                mClassTestDetail = classTestDetail;

                if (classTestDetail.isSuccess()) {
                    not_loaded_report.setVisibility(View.GONE);
                    CommonUtils.dialog.dismiss();
                    initData();
                } else {
                    CommonUtils.dialog.dismiss();
                    ToastUtil.showToast(TestReportActivity.this, "请求失败");
                }



            }

            @Override
            public void onClassTestDetailRequestFail(final String error) {
                not_loaded_report.setVisibility(View.VISIBLE);
                CommonUtils.dialog.dismiss();
                ToastUtil.showToast(TestReportActivity.this, "断网了,请检查手机网络噻~");
            }
        });

    }

}
