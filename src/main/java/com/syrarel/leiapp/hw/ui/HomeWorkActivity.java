/*
 * Screen that lists the feed entries of the class picked in a spinner. Classes come from
 * ClassManager.getClassesFromDB; picking one stores its id in the static classID and requests that
 * class's entries. The list adapter renders each entry with a ClassDynamicView. Pull-to-refresh
 * and a HOMEWORKLIST_ACTION broadcast reload the entries, while an ACTION_CLASS broadcast reloads
 * the classes first. mClasses and mDetails are replaced whole by callbacks and read by both
 * adapters.
 */
package com.syrarel.leiapp.hw.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.classes.manager.ClassManager;
import com.syrarel.leiapp.classes.model.ClassModel;
import com.syrarel.leiapp.hw.manager.DetailManager;
import com.syrarel.leiapp.hw.model.Detail;
import com.syrarel.leiapp.pulllistview.RTPullListView;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.view.GenericHeaderView;

import java.util.List;

public class HomeWorkActivity extends BaseActivity {

    public static final String HOMEWORKLIST_ACTION = "HOMEWORKLIST_ACTION";
    private ClassManager mClassManager;
    private DetailManager mDetailManager;
    private Spinner mClassSpinner;
    private MyClassSpinner mSpinnerAdapter;
    private List<ClassModel> mClasses;
    private BroadcastReceiver mClassReceiver;
    /**
     * Public and static, so it outlives this activity and can be read elsewhere. It is set on
     * class load and on each spinner selection, and getHomeworkList compares against it to drop
     * stale replies.
     */
    public static String classID;
    private List<Detail> mDetails;
    private RTPullListView mListView;
    private GenericHeaderView mHeaderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDetailManager = new DetailManager(this);
        mClassManager = new ClassManager(this);
        setContentView(R.layout.activity_homework_layout);
        mHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
        mHeaderView.showBackButton();
        mHeaderView.setTitle("作业");
        mClassSpinner = (Spinner) findViewById(R.id.spinner1);
        mSpinnerAdapter = new MyClassSpinner();
        mClassSpinner.setAdapter(mSpinnerAdapter);
        mClassSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position indexes mClasses directly, because the spinner adapter is
                // built over the same list.
                classID = "" + mClasses.get(position).getClassID();
                getHomeworkList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mListView = (RTPullListView) findViewById(R.id.homework_listview);
        mListView.setAdapter(detailApdater);
        mListView.setonRefreshListener(new RTPullListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getHomeworkList();
            }
        });
        // Classes load first. Entries are requested only once the classes arrive, since
        // getHomeworkList does nothing useful while mClasses is null.
        getClassesData();
        mClassReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // With this filter, any action other than ACTION_CLASS is HOMEWORKLIST_ACTION,
                // which reloads only the entries.
                if (intent.getAction().equals("ACTION_CLASS")) {
                    getClassesData();
                } else {
                    getHomeworkList();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("ACTION_CLASS");
        intentFilter.addAction(HOMEWORKLIST_ACTION);
        registerReceiver(mClassReceiver, intentFilter);
    }

    /**
     * The progress dialog is left open on success so getHomeworkList can close it. It is hidden
     * here only when the class list is null or empty, or on failure. With classes, the first one
     * becomes classID and the spinner moves to position 0.
     */
    private void getClassesData() {
        showProgressDialog();
        mClassManager.getClassesFromDB(false, 1, new ClassManager.ManagerCallback() {
            @Override
            public void onSuccess(int... results) {

            }

            @Override
            public void onGetClassList(List<ClassModel> models) {
                mClasses = models;
                mSpinnerAdapter.notifyDataSetChanged();
                if (mClasses != null && mClasses.size() > 0) {
                    classID = "" + mClasses.get(0).getClassID();
                    mClassSpinner.setSelection(0);
                    getHomeworkList();
                } else {
                    hideProgressDialog();
                }
            }

            @Override
            public void onFail() {
                hideProgressDialog();
            }
        });
    }

    /**
     * convertView is cast back to ClassDynamicView because this adapter only ever returns that
     * type. setDetail then resets the recycled row for its new entry. getItem returns the
     * position, not the entry.
     */
    private BaseAdapter detailApdater = new BaseAdapter() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ClassDynamicView cdv = null;
            if (convertView == null) {
                cdv = new ClassDynamicView(getBaseContext());
            } else {
                cdv = (ClassDynamicView) convertView;
            }
            cdv.setDetail(mDetails.get(position));
            return cdv;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public int getCount() {
            // Zero until the first reply arrives, so no row is requested while mDetails is null.
            return mDetails == null ? 0 : mDetails.size();
        }
    };

    /**
     * Before the classes have loaded, this only hides the dialog. The dialog and the refresh
     * indicator end only when the callback carries at least one result code; a call with none
     * just refreshes the rows, and a reply for a class no longer selected is ignored.
     */
    private void getHomeworkList() {
        if (null != mClasses) {
            // Captured for comparison at reply time. If class 7 is requested and the user then
            // switches to 9, the later reply for 7 fails the check and is dropped.
            final String requestedClassID = classID;
            mDetailManager.requestMyClassDetails(requestedClassID, new DetailManager.DetailCallback() {
                @Override
                public void onSuccessed(List<Detail> details, int... results) {
                    if (!TextUtils.equals(requestedClassID, classID)) {
                        return;
                    }
                    mDetails = details;
                    if (null != results && results.length > 0) {
                        hideProgressDialog();
                        mListView.onRefreshComplete();
                    }
                    detailApdater.notifyDataSetChanged();
                }
            });
        } else {
            hideProgressDialog();
            mListView.onRefreshComplete();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate; without this, the receiver stays registered
        // after the activity is destroyed.
        super.onDestroy();
        if (mClassReceiver != null) {
            unregisterReceiver(mClassReceiver);
        }
    }

    @Override
    protected void onResume() {
        // Only redraws the rows from the current mDetails when the screen returns; no new request
        // is made.
        super.onResume();
        if (null != detailApdater) {
            detailApdater.notifyDataSetChanged();
        }
    }

    /**
     * Spinner adapter over mClasses whose closed view and drop-down rows are TextViews built in
     * code. Drop-down rows are 50 dip tall, converted to pixels by MetrisUtil. The closed view
     * fills its parent, stays on one line and ends with an ellipsis. A recycled convertView gets
     * only new text, since its styling was set when it was created.
     */
    class MyClassSpinner extends BaseAdapter implements SpinnerAdapter {
        @Override
        public int getCount() {
            return mClasses == null ? 0 : mClasses.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the ClassModel; the selection listener reads
            // mClasses directly instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                TextView textView = new TextView(getBaseContext());
                textView.setText(mClasses.get(position).getClassName());
                textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, MetrisUtil.dip2Pixel(getBaseContext(), 50.0F)));
                textView.setTextSize(14);
                textView.setTextColor(getResources().getColor(R.color.black_color));
                textView.setBackgroundResource(R.color.white);
                textView.setGravity(Gravity.CENTER);
                return textView;
            } else {
                TextView textView = (TextView) convertView;
                textView.setText(mClasses.get(position).getClassName());
                return textView;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                TextView textView = new TextView(getBaseContext());
                textView.setText(mClasses.get(position).getClassName());
                textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                textView.setTextSize(14);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setSingleLine();
                textView.setTextColor(getResources().getColor(R.color.color_666666));
                textView.setBackgroundResource(R.color.white);
                textView.setGravity(Gravity.CENTER);
                return textView;
            } else {
                TextView textView = (TextView) convertView;
                textView.setText(mClasses.get(position).getClassName());
                return textView;
            }
        }
    }
}
