/*
 * Backs a one-row settings list that shows the current account name next to a button. Pressing the
 * button logs out through the manager factory, opens the login screen and closes the hosting
 * screen. The two-argument constructor must be used, because getView relies on the stored context
 * and username.
 */
package com.syrarel.leiapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.LoginActivity;
import com.syrarel.leiapp.manager.ManagerFactory;

public class MoreListViewAdapter extends BaseAdapter {

    private Context mContext;
    private String username;

    public MoreListViewAdapter() {
    }

    public MoreListViewAdapter(Context mContext, String username) {
        this.mContext = mContext;
        this.username = username;
    }

    /**
     * The list always has exactly one row.
     */
    public int getCount() {
        return 1;
    }

    public Object getItem(int position) {

        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds a fresh row on every call, fills in the stored username and applies the strip
     * background.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        MoreAccoutListView listViewItem = new MoreAccoutListView(mContext);
        listViewItem.username.setText(username);
        listViewItem
                .setBackgroundResource(R.drawable.common_strip_setting_bg);
        return listViewItem;
    }

    /**
     * @Description: 为设置列表框定义列表项
     */
    private class MoreAccoutListView extends LinearLayout {
        public TextView username;

        public MoreAccoutListView(Context context) {
            super(context);

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.curr_account_layout, this);
            username = (TextView) view.findViewById(R.id.curr_account_name);
            Button button= (Button) view.findViewById(R.id.listview_account_button);
            button.setOnClickListener(new OnClickListener() {
                
                // Logout runs first and the login screen is started next. The adapter's context
                // must be an Activity, since it is then cast and finished to close the current
                // screen.
                public void onClick(View v) {
                    //清缓存
                    ManagerFactory.managerFactory().performLogout();
                    //跳到登陆页面
                    Intent intent=new Intent(MoreListViewAdapter.this.mContext,LoginActivity.class);
                    MoreListViewAdapter.this.mContext.startActivity(intent);
                    //关闭当前页面
                    ((Activity)MoreListViewAdapter.this.mContext).finish();
                }
            });
        }
    }

}
