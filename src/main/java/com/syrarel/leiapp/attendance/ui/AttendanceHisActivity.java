/*
 * Shows one class's attendance history as a list of dated entries, each marked present or absent,
 * along with how many entries there are and how many are present. onCreate finds the class from
 * one of three extras, tried in order: an Attendance, then a ClassModel, then a bare classID.
 * loadData then asks AttendanceManager for the history. The success callback appends the results
 * to mHisList and notifies the adapter, which reads that list for its row count and binds each row
 * through an ItemView.
 */
package com.syrarel.leiapp.attendance.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.exception.DbException;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.attendance.manager.AttendanceManager;
import com.syrarel.leiapp.attendance.model.Attendance;
import com.syrarel.leiapp.attendance.model.AttendanceHis;
import com.syrarel.leiapp.classes.model.ClassModel;
import com.syrarel.leiapp.util.ClassUtil;
import com.syrarel.leiapp.util.DateUtil;
import com.syrarel.leiapp.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AttendanceHisActivity extends BaseActivity {

	private ImageButton back;
	private TextView title, classname, count, total;
	private RelativeLayout mNoHisLayout;

	private AttendanceManager mAttendanceMananger;
	/**
	 * Null until the first successful load, and the adapter reports zero rows while it is null.
	 * Results are appended to this list and never replace it.
	 */
	private List<AttendanceHis> mHisList;
	private Attendance mAttendance;
	private ClassModel mClassModel;
	private ListView hisListView;
	/**
	 * The class whose history is requested. It stays -1 when no extra supplies one.
	 */
	private int classID;

	/**
	 * Rows are built and bound directly from mHisList, so the list must be filled before
	 * notifyDataSetChanged is called.
	 */
	private BaseAdapter hisListAdapter = new BaseAdapter() {

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ItemView itemView;
			// A recycled row can only be an ItemView, because this adapter creates nothing else,
			// so the cast holds. A layout is inflated only for new rows.
			if (view != null) {
				itemView = (ItemView) view;
			} else {
				itemView = new ItemView(getBaseContext());
			}
			itemView.setHis(mHisList.get(position));
			return itemView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the AttendanceHis at that position.
			return position;
		}

		@Override
		public int getCount() {
			return mHisList != null ? mHisList.size() : 0;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attendance_his);

		title = (TextView) findViewById(R.id.header_title_textview);
		title.setText("签到记录");
		back = (ImageButton) findViewById(R.id.header_left_button);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		count = (TextView) findViewById(R.id.count);
		total = (TextView) findViewById(R.id.total);

		mAttendance = (Attendance) getIntent().getParcelableExtra(
				AttendanceActivity.ATTENDANCE);
		mClassModel = (ClassModel) getIntent().getSerializableExtra("class");

		mNoHisLayout = (RelativeLayout) findViewById(R.id.no_his);
		classname = (TextView) findViewById(R.id.classname);
		hisListView = (ListView) findViewById(R.id.his_listview);
		hisListView.setAdapter(hisListAdapter);
		mAttendanceMananger = new AttendanceManager(this);

		// A passed Attendance wins over a ClassModel. The classID extra is read only when neither
		// is present.
		classID = -1;

		if (mAttendance != null) {
			classname.setText(mAttendance.getClassName());
			classID = mAttendance.getClassID();
		} else if (mClassModel != null) {
			classname.setText(mClassModel.getClassName());
			classID = mClassModel.getClassID();
		} else {
			// Without a model, the class name has to be found by scanning the user's class list.
			// If the query throws, the error is printed and the ID is still used for loading, and
			// the name is not set.
			classID = getIntent().getIntExtra("classID", -1);
			com.syrarel.leiapp.classes.loader.ClassLoader loader = new com.syrarel.leiapp.classes.loader.ClassLoader(this);
			try {
				List<ClassModel> classModels = loader.queryClassList(0,
						mAccount.getUserID());
				// Every match sets the name, so with duplicate IDs the last match is shown. With
				// no match, the layout's own text stays.
				for (ClassModel c : classModels) {
					if (c.getClassID() == classID) {
						classname.setText(c.getClassName());
					}
				}
			} catch (DbException e) {
				e.printStackTrace();
			}

			
		}
		ClassUtil.clear("" + classID, "attendance");
		loadData();
	}

	private void loadData() {
		// Both the success and the failure callback hide this dialog. The other callback methods
		// do nothing here.
		showProgressDialog();

		mAttendanceMananger.getAttendanceHistory(mAccount.getUserID(), classID,
				mPage, new AttendanceManager.AttendanceCallback() {

					@Override
					public void onSubmitSuccess(int status) {
					}

					@Override
					public void onSubmitFail(String msg) {
					}

					@Override
					public void onGetOneSuccess(Attendance attendance) {
					}

					@Override
					public void onGetOneFail(String msg) {
					}

					@Override
					public void onGetListSuccess(List<AttendanceHis> hisList) {
						hideProgressDialog();
						// The list is created lazily, so a later load appends instead of
						// resetting. A null hisList adds nothing, and on a first load it leads to
						// the empty-state layout.
						if (mHisList == null) {
							mHisList = new ArrayList<AttendanceHis>();
						}
						if(hisList != null){
							mHisList.addAll(hisList);
						}
						if (mHisList != null && mHisList.size() != 0) {
							mNoHisLayout.setVisibility(View.GONE);
							total.setText(mHisList.size() + "");
							// The present count comes from the batch just received. For example,
							// statuses 1, 0, 1 on a first load give count 2 and total 3.
							int cnt = 0;
							for (AttendanceHis his : hisList) {
								if (his.status == 1)
									cnt++;
							}
							count.setText(cnt + "");
							hisListAdapter.notifyDataSetChanged();
						} else {
							mNoHisLayout.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onGetListFail(String msg) {
						// On failure the message is shown as a toast and the empty-state layout is
						// made visible.
						hideProgressDialog();
						showMsg(msg, TOAST_SHORT);
						mNoHisLayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onGetAttendancingClasses(
							HashSet<Integer> classIDs) {
					}
				});

	}

	/**
	 * One list row, showing the formatted creation date and a status label.
	 */
	class ItemView extends LinearLayout {

		private TextView attendanceDate;
		private TextView status;

		public ItemView(Context context) {
			super(context);
			ViewUtil.inflate(context, this, R.layout.attendance_hislist_item);
			attendanceDate = (TextView) this.findViewById(R.id.attendance_date);
			status = (TextView) this.findViewById(R.id.attendance_status);
		}

		public void setHis(AttendanceHis his) {
			attendanceDate.setText(DateUtil.formatDate(his.createDate));
			// Status 1 gets grey text reading 已到. Any other status colours both the date and the
			// label red and shows 未到.
			if (his.status == 1) {
				status.setTextColor(getResources().getColor(R.color.color_969696));
				attendanceDate.setTextColor(getResources().getColor(
						R.color.color_969696));
				status.setText("已到");
			} else {
				status.setTextColor(getResources().getColor(R.color.red));
				attendanceDate.setTextColor(getResources().getColor(R.color.red));
				status.setText("未到");
			}
		}
	}
}
