/*
 * Feeds a list widget with one row per class-test entry, reading the entries from a
 * caller-supplied list that it never changes. getView inflates a row or reuses a recycled one,
 * then picks a state badge from the submit count, the end time and the started flag. Once anything
 * has been submitted, the badge shows a score percentage instead. The row then gets the formatted
 * end time, the question count and the title.
 */
package com.syrarel.leiapp.classtest.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.classtest.model.ClassTestList;
import com.syrarel.leiapp.util.DateUtil;

import java.util.Date;
import java.util.List;

public class ClassTestListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference; getCount, getItem and getView read it directly on every call.
     */
    private List<ClassTestList.ListEntity> list;

    public ClassTestListAdapter(Context context,
                                List<ClassTestList.ListEntity> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so an id follows the slot rather than the entry when
        // the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        ClassTestList.ListEntity listEntity = list.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.activity_classtest_list_item, null);

            viewHolder = new ViewHolder();
            viewHolder.endDate = (TextView) convertView
                    .findViewById(R.id.endDate);
            viewHolder.questionCount = (TextView) convertView
                    .findViewById(R.id.questionCount);
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            viewHolder.state = (TextView) convertView
                    .findViewById(R.id.class_test_item_state);

            convertView.setTag(viewHolder);
        } else {
            // A recycled row already carries the holder that was stored in its tag when it was
            // first inflated.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Branch order matters: an unsubmitted entry past its end time shows the expired-style
        // badge even if it never started. The time test compares the current epoch milliseconds
        // with getEndDate.
        if (listEntity.getSubmitCount() == 0
                && new Date().getTime() > listEntity.getEndDate()) {
            viewHolder.state
                    .setBackgroundResource(R.drawable.class_test_list_state_outofdate);
            viewHolder.state.setTextColor(Color.parseColor("#d1d1d1"));
            viewHolder.state.setText("已过期");
        } else if (listEntity.getSubmitCount() == 0 && listEntity.isStarted()) {
            viewHolder.state
                    .setBackgroundResource(R.drawable.class_test_list_state_unsubmit);
            viewHolder.state.setTextColor(Color.parseColor("#ffcdcd"));
            viewHolder.state.setText("未提交");
        } else if (listEntity.getSubmitCount() == 0 && !listEntity.isStarted()) {
            viewHolder.state
                    .setBackgroundResource(R.drawable.class_test_list_state_outofdate);
            viewHolder.state.setTextColor(Color.parseColor("#d1d1d1"));
            viewHolder.state.setText("未开始");
        } else {
            // Any submission falls through to a percentage that the int cast truncates. For
            // example, 2 correct of 3 gives 66.66 and shows 66%, while 6 of 10 gives exactly 60
            // and takes the good style. With a question count of zero the double division yields
            // NaN (0 of 0) or infinity, and the cast then gives 0 or Integer.MAX_VALUE.
            int value = (int) (((double) listEntity.getCorrectCount() / listEntity
                    .getQuestionCount()) * 100);
            if (value < 60) {
                viewHolder.state
                        .setBackgroundResource(R.drawable.class_test_list_state_bad);
                viewHolder.state.setTextColor(Color.parseColor("#ff3939"));
                viewHolder.state.setText(value + "%");
            } else {
                viewHolder.state
                        .setBackgroundResource(R.drawable.class_test_list_state_good);
                viewHolder.state.setTextColor(Color.parseColor("#9ddc6a"));
                viewHolder.state.setText(value + "%");
            }

        }

        // The end time is formatted to the minute with the pattern shown, then prefixed with a
        // fixed label.
        String time = DateUtil.parseDateLong(listEntity.getEndDate(),
                "yyyy-MM-dd HH:mm");
        viewHolder.endDate.setText("截止时间:" + time);
        viewHolder.questionCount.setText("共" + listEntity.getQuestionCount()
                + "个小题");
        // The title has "&nbsp;" entities removed and is then trimmed.
        viewHolder.title.setText(listEntity.getTitle().replaceAll("&nbsp;", "")
                .trim());
        return convertView;
    }

    /**
     * Caches the row's text views in the row's tag so recycled rows skip the findViewById lookups.
     */
    class ViewHolder {
        TextView title;
        TextView questionCount;
        TextView endDate;
        TextView state;
    }

}
