/*
 * Builds one row of the current-account list. The row position picks both the layout and the
 * account field shown, and that field is read from the account manager at construction time.
 * Position 0 shows the login name, 1 the user name, 2 the school and 3 the student number; any
 * other position inflates nothing.
 */
package com.syrarel.leiapp.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.manager.ManagerFactory;

public class ListViewItem extends LinearLayout {
    private TextView textView;

    private int count;
    private int position;

    /**
     * @param context
     */
    public ListViewItem(Context context, int count, int position) {
        super(context);
        this.count = count;
        this.position = position;
        initView(context);
    }

    private void initView(Context context) {
        // Each branch inflates into this view and then looks up its text view among the new
        // children.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(position == 0) {
            inflater.inflate(R.layout.current_account_top, this);
            textView = (TextView) findViewById(R.id.account_username);
            textView.setText(ManagerFactory.managerFactory().accountManager().getLoginName());

        } else if(position == 1) {
            inflater.inflate(R.layout.current_account_middle_name, this);
            textView = (TextView) findViewById(R.id.account_name);
            textView.setText(ManagerFactory.managerFactory().accountManager().getUserName());

        } else if(position == 2) {
            inflater.inflate(R.layout.current_account_middle_school, this);
            textView = (TextView) findViewById(R.id.account_school);
            textView.setText(ManagerFactory.managerFactory().accountManager().getmSchool());

        } else if(position == 3){
            inflater.inflate(R.layout.current_account_middle_stuno, this);
            textView = (TextView) findViewById(R.id.account_stu_number);
            // The student number is filled in only for student accounts; otherwise the layout's
            // default text stays.
            if(ManagerFactory.managerFactory().accountManager().isStu()) {
                textView.setText(ManagerFactory.managerFactory().accountManager().getmStuNo());
            }

        }
    }

}
