/*
 * Builds a list row with no data of its own: position 0 inflates the top layout, 1 and 2 inflate
 * two different middle layouts, 3 inflates the bottom layout, and any other position leaves the
 * row empty.
 */
package com.syrarel.leiapp.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.syrarel.leiapp.R;

public class ListViewItem1 extends LinearLayout {

    private int count;
    private int position;

    /**
     * @param context
     */
    public ListViewItem1(Context context, int count, int position) {
        super(context);
        this.count = count;
        this.position = position;
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(position == 0) {
            inflater.inflate(R.layout.current_account_more_top, this);
        }
        else if(position == 1) {
            inflater.inflate(R.layout.current_account_more_middle, this);
        } else if(position == 2) {
            inflater.inflate(R.layout.current_account_more_middle1, this);
        } else if(position == 3) {
            inflater.inflate(R.layout.current_account_more_bottom, this);
        }
    }

}
