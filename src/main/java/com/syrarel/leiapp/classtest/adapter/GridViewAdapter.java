/*
 * Shows one numbered cell per sub-question of a class test. At construction it flattens the
 * sub-questions of every question into a single list, in question order. Before submission, a
 * cell's background tells whether any answer record points at that sub-question. After submission,
 * it tells whether the submitted answer string equals the correct one.
 */
package com.syrarel.leiapp.classtest.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.classtest.model.ClassTestDetail;
import com.syrarel.leiapp.classtest.model.ClassTestRecord;

import java.util.ArrayList;
import java.util.List;

public class GridViewAdapter extends BaseAdapter {

    private Context context;

    /**
     * Built once in the constructor, so sub-questions added to the test detail later do not appear
     * here.
     */
    private List<ClassTestDetail.DetailEntity.QuestionsEntity.SubQuestionsEntity> list = new ArrayList<>();
    /**
     * Left null by the two-argument constructor, in which case every unsubmitted cell counts as
     * unanswered.
     */
    private List<ClassTestRecord> record;
    private ClassTestDetail classTestDetail;

    public GridViewAdapter(Context context,
                           ClassTestDetail classTestDetail) {
        this.context = context;
        this.classTestDetail = classTestDetail;
        // Example: questions holding 3 and 2 sub-questions give five cells numbered 1 to 5, the
        // first three coming from the first question.
        for (int i = 0; i < classTestDetail.getDetail().getQuestions().size(); i++) {
            list.addAll(classTestDetail.getDetail().getQuestions().get(i).getSubQuestions());
        }
    }

    public GridViewAdapter(Context context,
                           List<ClassTestRecord> record, ClassTestDetail classTestDetail) {
        this.context = context;
        this.record = record;
        this.classTestDetail = classTestDetail;
        for (int i = 0; i < classTestDetail.getDetail().getQuestions().size(); i++) {
            list.addAll(classTestDetail.getDetail().getQuestions().get(i).getSubQuestions());
        }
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.classtest_grid_item_view_layout, null);
            viewHolder = new ViewHolder();
            viewHolder.num = (TextView) convertView.findViewById(R.id.text_num);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();

        }

        boolean answerd = false;

        // A linear scan of all records for each cell: a match on the sub-question id marks the
        // cell answered, and later matches change nothing.
        if (record != null) {
            for (int i = 0; i < record.size(); i++) {
                if (record.get(i).getSubQuestionID() == list.get(position).getId()) {
                    answerd = true;
                }
            }
        }

        if (!classTestDetail.getDetail().isSubmitted()) {
            if (answerd) {
                viewHolder.num
                        .setBackgroundResource(R.drawable.classtest_grid_circle_blue_selector);
            } else {
                viewHolder.num
                        .setBackgroundResource(R.drawable.classtest_grid_circle_gray_selector);
            }
        } else {
            boolean correct = false;
            String submitAnswer = list.get(position).getSubmitAnswer();
            String correctAnswer = list.get(position).getCorrectAnswer();

            // A null on either side counts as wrong, and the comparison is exact, so "AB" against
            // "BA" is shown as wrong.
            if (correctAnswer != null && submitAnswer != null) {
                if (correctAnswer.equals(submitAnswer)) {
                    correct = true;
                } else {
                    correct = false;
                }
            } else {
                correct = false;
            }

            if (correct) {
                viewHolder.num
                        .setBackgroundResource(R.drawable.classtest_grid_circle_green);

            } else {
                viewHolder.num
                        .setBackgroundResource(R.drawable.classtest_grid_circle_red);
            }

        }
        // Cell labels are 1-based, so position 0 shows 1. The addition runs before the
        // concatenation with the empty string.
        viewHolder.num.setText(position + 1 + "");

        return convertView;
    }

    /**
     * Caches the number view in the cell's tag for recycled cells.
     */
    class ViewHolder {
        TextView num;
    }

}
