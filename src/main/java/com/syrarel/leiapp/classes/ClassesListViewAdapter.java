package com.syrarel.leiapp.classes;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.classes.model.ClassModel;
import com.syrarel.leiapp.message.activity.ClassDetailsActivity;
import com.syrarel.leiapp.util.ClassUtil;

/**
 * Rows of the class list: name, teacher, membership state, the unread count of the class chat
 * and marks for an open roll call and unread votes, tests and groups. A tap opens the class
 * screen. Holds no copy of the data, like CoursesListViewAdapter.
 */
public class ClassesListViewAdapter extends BaseAdapter {

    private ClassesListView mClassesListView;
    private Context mContext;

    public ClassesListViewAdapter(ClassesListView classesListView) {
        mClassesListView = classesListView;
        mContext = classesListView.mContext;
    }

    @Override
    public int getCount() {
        return mClassesListView.mClassModels == null ? 0 : mClassesListView.mClassModels.size();
    }

    @Override
    public Object getItem(int position) {
        return mClassesListView.mClassModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.classlist_item_layout, parent, false);
        }
        final ClassModel model = mClassesListView.mClassModels.get(position);
        String id = "" + model.getClassID();
        ((TextView) convertView.findViewById(R.id.class_name_textview)).setText(model.getClassName());
        ((TextView) convertView.findViewById(R.id.class_teacher_name)).setText(model.getTeaname());
        TextView status = (TextView) convertView.findViewById(R.id.class_status_textview);
        status.setVisibility(model.getStatus() == 1 ? View.GONE : View.VISIBLE);
        status.setText(model.getStatus() == -2 ? "退班审核中" : "申请未通过");
        TextView unread = (TextView) convertView.findViewById(R.id.unreadcount);
        int count = EMChatManager.getInstance().getConversation(model.getGroupID()).getUnreadMsgCount();
        unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        unread.setText(count > 99 ? "99+" : "" + count);
        boolean attendancing = mClassesListView.mAttendancingClassIDs != null
                && mClassesListView.mAttendancingClassIDs.contains(model.getClassID());
        show(convertView, R.id.attendance_unreadcount, attendancing || ClassUtil.isHaveUnresd(id, ClassUtil.ATTENDANCE));
        show(convertView, R.id.vote_unreadcount, ClassUtil.isHaveUnresd(id, ClassUtil.VOTE));
        show(convertView, R.id.test_unreadcount, ClassUtil.isHaveUnresd(id, ClassUtil.CLASSTEST));
        show(convertView, R.id.group_unreadcount, ClassUtil.isHaveUnresd(id, ClassUtil.GROUP));
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ClassDetailsActivity.class);
                intent.putExtra(ClassDetailsActivity.GROUP_KEY, model);
                mContext.startActivity(intent);
            }
        });
        return convertView;
    }

    private void show(View row, int id, boolean visible) {
        row.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
