/*
 * Shows one stored course's glossary as a list in which at most one entry at a time is expanded to
 * show its meaning. onCreate fetches the course using the position passed in the intent, attaches
 * the adapter, and shows a reminder panel instead of the list when the course has no entries. The
 * adapter reads the course's glossary list on every call. The shared field
 * mGlossariesListViewExtendedIndex decides which row gets the detail layout, and the click
 * listener changes that field and asks the adapter to redraw.
 */
package com.syrarel.leiapp.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.Glossary;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.view.GenericHeaderView;

import java.util.ArrayList;

public class GlosarryActivity extends BaseActivity {

    private GenericHeaderView mHeaderView;
    private StoreCourse mStoreCourse;
    private View mRemindView;
    private TextView mRemindText;
    private ImageView mRemindImage;
    private GlossariesListViewAdapter mGlossariesListViewAdapter;
    /**
     * Position of the single expanded row, or -1 when every row is collapsed; getItemViewType and
     * getView read it, and only the item click listener writes it.
     */
    private int mGlossariesListViewExtendedIndex = -1;

    /**
     * Common base of the two row views, so getView can return either kind; each subclass keeps its
     * context to inflate its own layout into itself.
     */
    private abstract class GlossariesListViewItem extends LinearLayout {
        protected Context mContext;

        public GlossariesListViewItem(Context context) {
            super(context);

            mContext = context;
        }

        public GlossariesListViewItem(Context context, AttributeSet attrs) {
            super(context, attrs);

            mContext = context;
        }

        /**
         * Returns 0 for a collapsed title row and 1 for an expanded detail row, matching the
         * adapter's getItemViewType values.
         */
        public abstract int getViewItemType();

    }

    private class GlossariesSimpleListViewItem extends GlossariesListViewItem {

        private TextView mTitleTextView;

        public GlossariesSimpleListViewItem(Context context) {
            super(context);

            initView();
        }

        public GlossariesSimpleListViewItem(Context context, AttributeSet attrs) {
            super(context, attrs);

            initView();
        }

        private void initView() {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing this as the root attaches the inflated views to this LinearLayout, so the
            // title lookup below searches inside this item.
            View view = inflater.inflate(R.layout.coursemenuactivity_glossarieslistview_item_a, this);

            mTitleTextView = (TextView) view.findViewById(R.id.more_card);
        }

        public void setTitle(String title) {
            mTitleTextView.setText(title);
        }

        public int getViewItemType() {
            return 0;
        }
    }

    private class GlossariesDetailListViewItem extends GlossariesListViewItem {

        private TextView mTitleTextView;
        private TextView mMeaningTextView;

        public GlossariesDetailListViewItem(Context context) {
            super(context);

            initView();
        }

        public GlossariesDetailListViewItem(Context context, AttributeSet attrs) {
            super(context, attrs);

            initView();
        }

        private void initView() {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.coursemenuactivity_glossarieslistview_item_b, this);

            mTitleTextView = (TextView) view.findViewById(R.id.more_card);
            mMeaningTextView = (TextView) view.findViewById(R.id.listview_meaning_textview);
        }

        public void setTitle(String title) {
            mTitleTextView.setText(title);
        }

        public void setMeaning(String meaning) {
            mMeaningTextView.setText(meaning);
        }

        public int getViewItemType() {
            return 1;
        }
    }

    /**
     * Rows map directly onto the course's glossary ArrayList: a position is an index into that
     * list, and the item id equals the position.
     */
    private class GlossariesListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null glossary list counts as zero rows; getItem and getView index the list
            // directly, relying on being called only for positions below this count.
            return mStoreCourse.getCourse().getGlossaries() == null ? 0 : mStoreCourse.getCourse().getGlossaries().size();
        }

        public int getItemViewType(int position) {
            // Example: with the expanded index at 3, position 3 reports type 1 and every other
            // position reports 0; with -1 every row is type 0, since positions are never negative.
            return (mGlossariesListViewExtendedIndex != -1 && mGlossariesListViewExtendedIndex == position ? 1 : 0);
        }

        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return mStoreCourse.getCourse().getGlossaries().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GlossariesListViewItem retView = null;

            // Same test as getItemViewType: only the expanded row shows both the glossary name and
            // its content, and every other row shows just the name.
            if (mGlossariesListViewExtendedIndex != -1 && mGlossariesListViewExtendedIndex == position) {
                GlossariesDetailListViewItem itemView = new GlossariesDetailListViewItem(GlosarryActivity.this);
                retView = itemView;

                ArrayList<Glossary> glossaries = mStoreCourse.getCourse().getGlossaries();
                Glossary glossary = glossaries.get(position);

                itemView.setTitle(glossary.getName());
                itemView.setMeaning(glossary.getContent());
            } else {
                GlossariesSimpleListViewItem itemView = new GlossariesSimpleListViewItem(GlosarryActivity.this);
                retView = itemView;

                ArrayList<Glossary> glossaries = mStoreCourse.getCourse().getGlossaries();
                Glossary glossary = glossaries.get(position);

                itemView.setTitle(glossary.getName());
            }

            return retView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_header_listview_layout);

        mHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);

        mHeaderView.setTitle(R.string.course_menu_glossaries_title);
        mHeaderView.showBackButton();

        mRemindView = findViewById(R.id.mark_remind_layout);
        mRemindImage = (ImageView) mRemindView.findViewById(R.id.remind_imageview);
        mRemindImage.setImageResource(R.drawable.remind_img_myyh);
        mRemindText = (TextView) mRemindView.findViewById(R.id.textView1);
        // Fixed reminder text shown in place of the list when the course has no glossary entries.
        mRemindText.setText("当前课程没有术语表");

        // Defaults to -1 when the extra is absent, and that value is passed unchanged to the
        // course manager.
        int coursePosition = getIntent().getIntExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, -1);
        mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(coursePosition);

        ListView listView = (ListView) findViewById(R.id.listView1);
        mGlossariesListViewAdapter = new GlossariesListViewAdapter();
        listView.setAdapter(mGlossariesListViewAdapter);

        // Tapping an item expands it; tapping the expanded item collapses it again
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: starting collapsed at -1, tapping row 2 sets the index to 2, tapping
                // row 5 moves it to 5 so row 2 collapses, and tapping 5 again resets it to -1;
                // notifyDataSetChanged makes the list rebuild its rows.
                if (mGlossariesListViewExtendedIndex != position) {
                    mGlossariesListViewExtendedIndex = position;
                    mGlossariesListViewAdapter.notifyDataSetChanged();
                } else {
                    mGlossariesListViewExtendedIndex = -1;
                    mGlossariesListViewAdapter.notifyDataSetChanged();
                }
            }
        });

        // Null and empty glossary lists both show the reminder and hide the list.
        if (mStoreCourse.getCourse().getGlossaries() == null || mStoreCourse.getCourse().getGlossaries().size() == 0) {
            mRemindView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            mRemindView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

}
