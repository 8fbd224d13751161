/*
 * Serves as the answer sheet for a test in progress: it takes the test detail and the answers
 * recorded so far from the RecordHelper singleton, shows them in a grid, and either returns a
 * chosen sub-question id to its caller or submits the whole test. idList flattens the sub-question
 * ids so a grid position can index it directly. Submission runs from onClick, through an optional
 * confirmation dialog, to postData, which sends the JSON built by changeArrayDateToJson. After a
 * successful submit the stored record for quizId is deleted, the report opens, and both this
 * screen and the answering activity held by RecordHelper are finished.
 */
package com.syrarel.leiapp.classtest.activity;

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
import com.syrarel.leiapp.classtest.model.ClassTestRecord;
import com.syrarel.leiapp.classtest.utils.ClassTestDao;
import com.syrarel.leiapp.classtest.utils.RecordHelper;
import com.syrarel.leiapp.classtest.view.ClassTestGridView;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.message.utils.CommonUtils;
import com.syrarel.leiapp.util.ToastUtil;
import com.syrarel.leiapp.widget.MyDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestCardActivity extends BaseActivity {

    private ClassTestGridView gridView;
    private List<Integer> idList = new ArrayList<>();
    /**
     * Recorded answers shared through RecordHelper; changeArrayDateToJson matches them to
     * sub-questions by getSubQuestionID.
     */
    private List<ClassTestRecord> record;
    private ClassTestDetail classTestDetail;
    private int classId;
    private MyDialog dialog;
    private int quizId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.classtest_check_pop);

        classTestDetail = RecordHelper.getInstance().getClassTestDetail();
        record = RecordHelper.getInstance().getClassTestRecordList();
        //取得传递的课程id
        classId = getIntent().getIntExtra("classId",-1);
        //取得传递的测验id
        quizId = getIntent().getIntExtra("quizId",-1);
        initView();
        initData();

    }

    /**
     * Example: two questions with 3 and 2 sub-questions give an idList of 5 ids, the first
     * question's three coming first.
     */
    private void initData(){
        //保存detail里面的所有题目id
        for (int i = 0;i<classTestDetail.getDetail().getQuestions().size();i++){
            for (int j = 0;j<classTestDetail.getDetail().getQuestions().get(i).getSubQuestions().size();j++){
                idList.add(classTestDetail.getDetail().getQuestions().get(i).getSubQuestions().get(j).getId());
            }

        }

        gridView.setAdapter(new GridViewAdapter(this,record,classTestDetail));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                //返回所选题目的id
                intent.putExtra("subQuestionId", idList.get(position));
                // Result code 1 with "subQuestionId" tells the caller which sub-question to jump
                // to, and this screen then closes.
                setResult(1, intent);

                finish();

            }
        });
    }

    private void initView(){
        RelativeLayout rela = (RelativeLayout) findViewById(R.id.rela);
        rela.setFocusable(true);
        rela.setFocusableInTouchMode(true);
        rela.requestFocus();

        gridView = (ClassTestGridView) findViewById(R.id.check_gridview);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.header_cancel_button:
                TestCardActivity.this.finish();
                break;
            case R.id.ok:

                /***
                 record.size() 已作答的题数
                 RecordHelper.getInstance().getIdList() 总题数
                 未全部作答时先提示确认
                 */
                if (record.size()!=RecordHelper.getInstance().getIdList().size()){
                    showMessageDialog();
                }else{
                    postData();
                }

                break;
        }
    }

    public void showMessageDialog(){
        dialog = CommonUtils.getDialog(TestCardActivity.this,
                R.layout.classtest_dialog);

        LinearLayout test_dialog_back_linear = (LinearLayout) dialog.findViewById(R.id.test_dialog_back_linear);
        test_dialog_back_linear.setVisibility(View.VISIBLE);
        TextView titleMessage = (TextView) dialog.findViewById(R.id.titleMessage);
        TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
        TextView confirm = (TextView) dialog.findViewById(R.id.confirm);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        titleMessage.setText("还有未完成的题目，确定提交吗？");
        confirm.setText("确定");
        dialog.show();

        // Confirming submits through the same postData path as a fully answered sheet.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                postData();
            }
        });

    }

    /**
     * Shows the shared loading dialog; every callback branch dismisses it before acting.
     */
    private void postData(){
        CommonUtils.showLoadingDialog(this);
        new ClassTestManager(TestCardActivity.this).submitAnswer(changeArrayDateToJson(), new ClassTestManager.ClassTestSubmitAnswerManagerCallback() {
            @Override
            public void onClassTestSubmitAnswerSucceed(boolean success) {
                if (success){
                    CommonUtils.dialog.dismiss();
                    //交卷成功  删除本次测验的记录
                    ClassTestDao.getInstance(TestCardActivity.this).deleteStudyRecord(quizId);
                    //跳转至报告界面
                    Intent intent = new Intent(TestCardActivity.this,TestReportActivity.class);
                    intent.putExtra("classId",classId);
                    intent.putExtra("quizId",quizId);
                    startActivity(intent);
                    //取消ClassTestActivity界面
                    RecordHelper.getInstance().getClassTestActivity().finish();
                    //关闭当前界面
                    TestCardActivity.this.finish();
                }else{
                    //交卷失败
                    CommonUtils.dialog.dismiss();
                    ToastUtil.showToast(TestCardActivity.this,"提交未成功");
                }
            }

            @Override
            public void onClassTestSubmitAnswerFail(String error) {
                //交卷失败
                CommonUtils.dialog.dismiss();
                ToastUtil.showToast(TestCardActivity.this,"断网了,请检查手机网络噻~");
            }
        });

    }

    /**
     * Builds one answer object per sub-question, unanswered ones included with an empty string.
     * Example: with records for ids 7 and 9 among 7, 8 and 9, answers holds 7 with its answer, 8
     * with "" and 9 with its answer. The outer object adds classId, the account manager's user id
     * and quizId; on JSONException the method returns null.
     */
    public String changeArrayDateToJson(){

        JSONArray answers = new JSONArray();
        JSONObject object = new JSONObject();

        try {
            for (int i = 0;i<classTestDetail.getDetail().getQuestions().size();i++) {
                for (int j = 0;j<classTestDetail.getDetail().getQuestions().get(i).getSubQuestions().size();j++){
                    JSONObject obj = new JSONObject();
                    boolean flag = false;
                    int num =0 ;
                    // Every record is scanned; if two share a sub-question id, the later index
                    // wins.
                    for (int k=0;k<record.size();k++) {
                        if (record.get(k).getSubQuestionID()==classTestDetail.getDetail().getQuestions().get(i).getSubQuestions().get(j).getId()){
                            flag = true;
                            num = k;
                        }

                    }

                    obj.put("questionId", classTestDetail.getDetail().getQuestions().get(i).getSubQuestions().get(j).getId());
                    if (flag) {
                        obj.put("answer", record.get(num).getAnswer());
                    } else {
                        obj.put("answer", "");
                    }
                    answers.put(obj);

                }
            }


            object.put("classId", classId);
            object.put("userId", ManagerFactory.managerFactory().accountManager().getUserId());
            object.put("quizId", quizId);
            object.put("answers", answers);

            return object.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
