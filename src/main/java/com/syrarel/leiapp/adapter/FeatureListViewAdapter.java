/*
 * Supplies a fixed two-row list whose row views are built fresh on each request. getView turns the
 * row position into a position flag, and the inner row view inflates the top or bottom layout from
 * that flag. The row view then keeps handles to its icon and title views so that setDisplay can
 * fill them.
 */
package com.syrarel.leiapp.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.model.Feature;
import com.syrarel.leiapp.view.CoverImageView;

import java.util.List;

public class FeatureListViewAdapter extends BaseAdapter {

    /**
     * Row position flags passed to the row view, where they choose which layout it inflates.
     */
    private static final int TOP = 0;
    private static final int MIDDLE = 1;
    private static final int BOTTOM = 2;

    public static final String STR_JOINED_CLASS = "1";
    public static final String STR_SQTB = "-2";
    public static final String STR_JJTB = "-3";
    public static final String STR_SQJB = "0";
    public static final String STR_JJJB = "-1";

    private List<Feature> mFeatures;
    /**
     * Fixed row count returned by getCount, so getView is asked only for positions 0 and 1.
     */
    private int count = 2;
    private Context context;

    /**
     * @desc 构造函数
     */
    public FeatureListViewAdapter(List<Feature> features, Context context) {
        this.context = context;
    }

    public int getCount() {
        return this.count;
    }

    public Object getItem(int position) {

        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Position 0 gets the TOP flag and position 1 the BOTTOM flag; a new row view is built on
     * every call instead of reusing convertView.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        MoreListViewItem listViewItem = null;
        if (position == 0) {
            listViewItem = new MoreListViewItem(context, TOP);
        } else if (position == 1) {
            listViewItem = new MoreListViewItem(context, BOTTOM);
        } else {
            listViewItem = new MoreListViewItem(context, MIDDLE);
        }

        return listViewItem;
    }

    /**
     * Row view that inflates its layout into itself; flag must be set before initView runs, as the
     * two-argument constructor does.
     */
    private class MoreListViewItem extends LinearLayout {
        private Context mContext;
        private CoverImageView mIconImageView;
        private TextView mTitleTextView;

        private int flag;

        /**
         * @param context
         */
        public MoreListViewItem(Context context, int flag) {
            super(context);

            // Must come before initView, which reads flag to choose the layout.
            this.flag = flag;
            initView(context);
        }

        /**
         * @param context
         * @param attrs
         */
        public MoreListViewItem(Context context, AttributeSet attrs) {
            super(context, attrs);
            initView(context);
        }

        /**
         * @desc 初始化列表项
         */
        private void initView(Context context) {
            mContext = context;

            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = null;
            // TOP inflates the top layout and BOTTOM the bottom one; both layouts must contain the
            // icon and title ids looked up below.
            if (flag == TOP) {
                view = inflater.inflate(
                        R.layout.mainactivity_morelistview_item_top, this);
            } else if (flag == BOTTOM) {
                view = inflater.inflate(
                        R.layout.mainactivity_morelistview_item_bottom, this);
            }

            // inflate with this as root returns this row, so the lookups search the children that
            // were just inflated.
            mIconImageView = (CoverImageView) view
                    .findViewById(R.id.listview_setting_hotline);
            mTitleTextView = (TextView) view.findViewById(R.id.more_card);
        }

        /**
         * @param icon
         * @param title
         * @param description
         */
        public void setDisplay(int icon, int title, int description) {
            // Both arguments are resource ids: an image resource for the icon and a string
            // resource for the title.
            mIconImageView.setImageResource(icon);
            mTitleTextView.setText(title);
        }
    }

}
