package com.syrarel.leiapp.application;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.syrarel.cordova.WebActivity;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.activity.PracticeActivity;
import com.syrarel.leiapp.view.GenericHeaderView;

import java.util.ArrayList;
import java.util.List;

public class AppsActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private GenericHeaderView genericHeaderView;
	private GridView gridView;
	private List<AppModel> appModels;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run first, because initVariables sets the adapter on gridView, which
		// initView looks up.
		initView();
		initVariables();
	}

	private void initView() {
		setContentView(R.layout.activity_apps);
		genericHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		genericHeaderView.setTitle("应用");
		genericHeaderView.showBackButton();
		gridView = (GridView) findViewById(R.id.gridView);
		gridView.setOnItemClickListener(this);
	}

	private void initVariables() {
		appModels = new ArrayList<AppModel>();
		// onItemClick maps clicks by index, so the first entry opens the web page and the second
		// opens PracticeActivity. Reordering entries here needs the same change there.
		appModels.add(new AppModel("单词听写", R.drawable.an_dctx));
		appModels.add(new AppModel("题库", R.drawable.an_tk));
		gridView.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return appModels == null ? 0 : appModels.size();
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				AppsGridItemView itemView = null;
				// Only AppsGridItemView instances are created for this grid, so a recycled view
				// can be cast and refilled.
				if (convertView != null) {
					itemView = (AppsGridItemView) convertView;
				} else {
					itemView = new AppsGridItemView(getBaseContext());
				}
				itemView.setAppModel(appModels.get(position));
				return itemView;
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Clicks on positions other than 0 and 1 do nothing.
		switch (position) {
		case 0:
			// The user id is passed to the local asset page as a query parameter. The "title" and
			// "back" extras are both false.
			String url = "file:///android_asset/wex5/www/index.html?userid="
					+ mAccount.getUserID();
			startActivity(new Intent(this, WebActivity.class).putExtra("weburl",
					url).putExtra("title", false).putExtra("back", false));
			break;
		case 1:
			startActivity(new Intent(this, PracticeActivity.class));
			break;

		}
	}
}
