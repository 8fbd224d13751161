/*
 * Shows one vote's details and lets the user pick options and submit them. onCreate reads voteId
 * and classId from the intent, shows a loading dialog and calls loadData. loadData's callback
 * stores the returned VoteInfo, sets voted and calls dataView, which fills the views and chooses
 * between read-only and selectable mode. Taps toggle ids in selectedOptionIds within the vote's
 * selectable count. The vote button calls vote, which orders those ids, turns them into JSON and
 * posts them via sendMyVote, whose success calls loadData again so the screen shows the recorded
 * choice.
 */
package com.syrarel.leiapp.vote.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.message.utils.CommonUtils;
import com.syrarel.leiapp.message.utils.UserUtils;
import com.syrarel.leiapp.util.ClassUtil;
import com.syrarel.leiapp.util.DateUtil;
import com.syrarel.leiapp.util.ToastUtil;
import com.syrarel.leiapp.view.GenericHeaderView;
import com.syrarel.leiapp.vote.adapter.VoteAdapter;
import com.syrarel.leiapp.vote.manager.VoteManager;
import com.syrarel.leiapp.vote.model.VoteInfo;
import com.syrarel.leiapp.vote.model.VoteList;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 投票选择界面
 */
public class VoteActivity extends BaseActivity {
    //数据与头部
    private VoteInfo vote;
    private GenericHeaderView header;

    //组件
    private TextView selectableCount, votedCount, voteTitle, endDateAndVoted, startDate, teacherName, button;
    private ImageView teacherHead, voteImage;
    private ListView options;
    private RelativeLayout notLoadedLayout;
    private PopupWindow popupWindow;

    //选项适配器
    private VoteAdapter adapter;

    /**
     * Set from whether the server's myVoted list is non-empty; either this or an end date already
     * passed makes dataView lock the options.
     */
    private boolean voted;//是否已投过票
    private int classId, voteId;
    /**
     * Values put under the "type" key of the request map: 2 when submitting a vote, 3 when
     * fetching the vote's details; the same requestMyVote call serves both.
     */
    private int SEND_MYVOTE_TYPE = 2, REQUEST_VOTE_INFO_TYPE = 3;

    /**
     * Option ids the user has ticked, kept as strings in tap order; optionIds is filled only
     * inside vote() and cleared right after the JSON is built.
     */
    private List<String> selectedOptionIds = new ArrayList<String>();
    private List<Integer> optionIds = new ArrayList<Integer>();

    //启动方法
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote_info);

        Intent intent = getIntent();
        voteId = intent.getIntExtra("voteId", 0);
        classId = intent.getIntExtra("classId", 0);
        // Outside touches are turned off on the shared dialog so a stray tap does not close it
        // while the first response is pending.
        CommonUtils.showLoadingDialog(this);
        CommonUtils.dialog.setCanceledOnTouchOutside(false);
        ClassUtil.remove("" + classId, "" + voteId, "vote");
        // loadData runs before initView; the views its callback touches are looked up in initView.
        loadData();
        initView();
    }

    //填充投票详情信息
    public void dataView() {
        // The avatar is chosen from the publisher's sex parsed to an int; with no publisher the
        // head image keeps its layout default and the name shows a placeholder.
        if (vote.getPublisher() != null) {
            UserUtils.setUserAvatar(8, Integer.parseInt(vote.getPublisher().getSex()), teacherHead);
        }
        if (vote.getPublisher() == null) {
            teacherName.setText("用户名不存在");
        } else {
            teacherName.setText(vote.getPublisher().getName());
        }
        String starDate = DateUtil.parseDateLong(vote.getVote().getStartDate(), "yyyy-MM-dd HH:mm");
        startDate.setText(starDate);
        // The picture view is shown only for a non-null, non-empty URL; otherwise it is GONE so it
        // takes no space.
        if (vote.getVote().getPicture() != null && !vote.getVote().getPicture().equals("")) {
            voteImage.setVisibility(View.VISIBLE);
            LEIApplication.getBitmapUtils().display(this.voteImage, vote.getVote().getPicture());
        } else {
            voteImage.setVisibility(View.GONE);
        }
        voteTitle.setText(vote.getVote().getTitle());
        // A selectable count of 1 labels the vote single-choice; any other count, e.g. 3, gives
        // "最多3个选项".
        if (vote.getVote().getSelectableCount() == 1) {
            selectableCount.setText("单选");
        } else {
            selectableCount.setText("最多" + vote.getVote().getSelectableCount() + "个选项");
        }

        // Shown as voted count over total students, e.g. 12 and 30 give "12/30".
        votedCount.setText(vote.getVotedCount() + "/" + vote.getStudentCount());
        // Read-only mode applies when the user has voted or the current time in milliseconds is
        // past the end date: no button, a disabled list, and text showing either the user's
        // choices or that voting has closed.
        if (voted || (new Date().getTime()) > vote.getVote().getEndDate()) {
            button.setVisibility(View.GONE);//隐藏投票按钮
            options.setEnabled(false);//选项不可选择
            String votedValues = "";
            // Joins the user's voted values with "、" between them and none after the last, e.g. A
            // and B give "A、B".
            for (int i = 0; i < this.vote.getMyVoted().size(); i++) {
                if (i == this.vote.getMyVoted().size() - 1) {
                    votedValues = votedValues + this.vote.getMyVoted().get(i).getValue();
                } else {
                    votedValues = votedValues + this.vote.getMyVoted().get(i).getValue() + "、";
                }
            }
            // With no recorded choices the vote can only be locked by its end date, so the closed
            // message is shown instead.
            if (this.vote.getMyVoted() != null && this.vote.getMyVoted().size() > 0) {
                endDateAndVoted.setText("已投:" + votedValues + "(不可修改)");
            } else {
                endDateAndVoted.setText("投票已截止");
            }

        } else {
            endDateAndVoted.setText("截止时间:" + DateUtil.parseDateLong(this.vote.getVote().getEndDate(), "yyyy-MM-dd HH:mm"));
            // The click listener is attached only in selectable mode, so a locked vote never
            // changes selectedOptionIds.
            options.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Selected option ids are kept as strings in selectedOptionIds.
                    String value = vote.getOptions().get(position).getId() + "";
                    // Tapping a ticked option unticks it. Single-choice votes replace the
                    // selection; multi-choice ones add until the cap. E.g. with a cap of 2 and "3"
                    // and "5" ticked, tapping "7" only shows a toast while tapping "3" removes it.
                    if (selectedOptionIds.contains(value)) {
                        selectedOptionIds.remove(value);
                    } else {
                        if (vote.getVote().getSelectableCount() == 1) {
                            selectedOptionIds.clear();
                            selectedOptionIds.add(value);
                        } else {
                            if (selectedOptionIds.size() < vote.getVote().getSelectableCount()) {
                                selectedOptionIds.add(value);
                            } else {
                                ToastUtil.showToast(VoteActivity.this, "最多投" + vote.getVote().getSelectableCount() + "项");
                            }
                        }
                    }
                    // The adapter receives the whole selection after every tap so it can redraw
                    // the ticked state.
                    adapter.changeSelected(selectedOptionIds);
                }
            });
            //可以投票时，显示投票按钮
            button.setVisibility(View.VISIBLE);
        }
        adapter = null;
        // A fresh adapter is built each time so it reflects the reloaded vote and the current voted flag.
        adapter = new VoteAdapter(vote, this, voted);
        options.setAdapter(adapter);
    }

    //初始化控件、布局
    public void initView() {
        notLoadedLayout = (RelativeLayout) this.findViewById(R.id.not_loaded_vote_info);
        header = (GenericHeaderView) this.findViewById(R.id.vote_info_head);
        header.setTitle("投票详情");
        header.showBackButton();
        options = (ListView) this.findViewById(R.id.choiceOption);
        teacherHead = (ImageView) this.findViewById(R.id.teacherHead);
        teacherName = (TextView) this.findViewById(R.id.teacherName);
        startDate = (TextView) this.findViewById(R.id.startDate);
        voteTitle = (TextView) this.findViewById(R.id.voteTitle);
        selectableCount = (TextView) this.findViewById(R.id.selectableCount);
        votedCount = (TextView) this.findViewById(R.id.votedCount);
        endDateAndVoted = (TextView) this.findViewById(R.id.endDateAndVoted);
        voteImage = (ImageView) this.findViewById(R.id.vote_image);
        button = (TextView) this.findViewById(R.id.voteOk);
    }

    @Override
    public void onClick(View v) {
        // Reload requests the details again and shows the loading dialog, which the loadData
        // callback dismisses.
        switch (v.getId()) {
            case R.id.reload_vote_info:
                loadData();
                CommonUtils.showLoadingDialog(this);
                CommonUtils.dialog.setCanceledOnTouchOutside(false);
                break;
            case R.id.vote_image:
                showPopupWindow();
                break;
            case R.id.voteOk:
                vote();
                break;
            default:
                break;
        }
    }

    //投票
    private void vote() {
        // An empty selection only shows a toast; nothing is sent.
        if (selectedOptionIds.size() == 0) {
            ToastUtil.showToast(VoteActivity.this, "还没选哦~");
        } else {
            //按选项顺序收集已选中的选项id
            for (int i = 0; i < vote.getOptions().size(); i++) {
                // The outer loop over options puts ids in the vote's option order rather than tap
                // order, matching by string form. E.g. taps on "9" then "4", with options ordered
                // 4 then 9, give [4, 9].
                for (int j = 0; j < selectedOptionIds.size(); j++) {
                    if (selectedOptionIds.get(j).equals(vote.getOptions().get(i).getId() + "")) {
                        optionIds.add(vote.getOptions().get(i).getId());
                    }
                }
            }
            // optionIds is cleared after the JSON string is built so a later submission starts
            // empty; the dialog stays up until sendMyVote's callback closes it.
            sendMyVote(changeArrayDateToJson(optionIds));
            optionIds.clear();
            CommonUtils.showLoadingDialog(this);
            CommonUtils.dialog.setCanceledOnTouchOutside(false);
        }
    }

    //点击后图片放大
    public void showPopupWindow() {
        // Shows the vote picture in a popup sized to the full display width and height. Tapping
        // anywhere in it dismisses it and clears popupWindow, which onKeyDown checks.
        View view = LayoutInflater.from(this).inflate(R.layout.activity_vote_image, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.vote_image_info);
        LEIApplication.getBitmapUtils().display(imageView, this.vote.getVote().getPicture());

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        popupWindow = new PopupWindow(view, wm.getDefaultDisplay().getWidth(), wm.getDefaultDisplay().getHeight());
        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        popupWindow.showAtLocation((View) this.findViewById(R.id.voteinfo), Gravity.BOTTOM | Gravity.CENTER, 0, 0);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        });
    }

    //发送投票数据至服务器端
    public void sendMyVote(String json) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put("type", SEND_MYVOTE_TYPE);
        // The request map carries only the type; the JSON body goes to the shared vote manager
        // through setVoteJsonString, called before requestMyVote.
        ManagerFactory.managerFactory().getVoteManager().setVoteJsonString(json);
        ManagerFactory.managerFactory().getVoteManager().requestMyVote(map, new VoteManager.VoteManagerCallback() {
            @Override
            public void onVoteInfoRequestSucceed(VoteInfo voteInfo) {

            }

            @Override
            public void onVoteRequestSucceed(VoteList voteList) {

            }

            @Override
            public void onSendMyVoteSucceed(boolean result) {
                //提交成功后重新加载投票详情
                if (result) {
                    // On success the dialog stays open; the reload's callback dismisses it and
                    // redraws the screen in voted mode.
                    loadData();

                } else {
                    ToastUtil.showToast(VoteActivity.this, "提交失败~");
                    CommonUtils.dialog.dismiss();
                }

            }

            @Override
            public void onVoteFail(String error) {
                CommonUtils.dialog.dismiss();
                ToastUtil.showToast(VoteActivity.this, "断网了,请检查手机网络噻~");
            }
        });
    }

    //请求数据
    public void loadData() {
        // Requests details with type 3 plus classId and voteId. On a network failure or a
        // non-success reply, notLoadedLayout is shown so the user can reload.
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put("type", REQUEST_VOTE_INFO_TYPE);
        map.put("classId", classId);
        map.put("voteId", voteId);
        ManagerFactory.managerFactory().getVoteManager().requestMyVote(map, new VoteManager.VoteManagerCallback() {
            @Override
            public void onVoteInfoRequestSucceed(VoteInfo voteInfo) {
                // voted and vote must both be set before dataView, which reads them.
                if (voteInfo.isSuccess()) {
                    if (voteInfo.getMyVoted().size() != 0) {
                        voted = true;
                    } else {
                        voted = false;
                    }
                    notLoadedLayout.setVisibility(View.GONE);
                    CommonUtils.dialog.dismiss();
                    vote = voteInfo;
                    dataView();
                } else {
                    notLoadedLayout.setVisibility(View.VISIBLE);
                    CommonUtils.dialog.dismiss();
                    ToastUtil.showToast(VoteActivity.this, "请求失败");
                }

            }

            @Override
            public void onVoteRequestSucceed(VoteList voteList) {

            }

            @Override
            public void onSendMyVoteSucceed(boolean result) {

            }

            @Override
            public void onVoteFail(String error) {
                CommonUtils.dialog.dismiss();
                ToastUtil.showToast(VoteActivity.this, "断网了,请检查手机网络噻~");
                notLoadedLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    //将选中的选项id组装成提交用的json
    public String changeArrayDateToJson(List<Integer> optionIds) {
        // Builds an object with voteId, classId, the account's userId and an optionIds array, e.g.
        // ids [4, 9] become "optionIds":[4,9]. Returns null if a JSONException is thrown.
        String result = null;
        try {
            JSONArray array = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            int size = optionIds.size();
            for (int i = 0; i < size; i++) {
                array.put(optionIds.get(i));
            }
            jsonObject.put("voteId", voteId);
            jsonObject.put("classId", classId);
            jsonObject.put("userId", ManagerFactory.managerFactory().accountManager().getUserId());
            jsonObject.put("optionIds", array);
            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of back (repeat count 0) closes an open image popup and consumes
        // the event; in every other case the default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
