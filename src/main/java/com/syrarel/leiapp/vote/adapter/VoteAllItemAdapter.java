/*
 * Binds the options of one vote from the vote list to rows of the nested option list. Each row
 * shows the option text. Once the current user has voted, it also shows the vote count and, for
 * options that have votes, a progress bar of their share of students. The bar is emphasized for
 * options that getListSort ranks among the top selectableCount.
 */
package com.syrarel.leiapp.vote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.vote.model.VoteList;
import com.syrarel.leiapp.vote.view.VoteItemProgress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VoteAllItemAdapter extends BaseAdapter {
	private List<VoteList.ListEntity.OptionsEntity> list;
	private Context context;
	private VoteList.ListEntity entity;

	public VoteAllItemAdapter(VoteList.ListEntity entity, Context context) {
		this.entity = entity;
		this.list = entity.getOptions();
		this.context = context;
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

	class ViewHolder {
		TextView checkNum, checkValueText;
		VoteItemProgress voteItemProgress;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_vote_all_onechoice, null);
			viewHolder = new ViewHolder();
			viewHolder.checkNum = (TextView) convertView
					.findViewById(R.id.checkNum);
			viewHolder.checkValueText = (TextView) convertView
					.findViewById(R.id.checkValueText);
			viewHolder.voteItemProgress = (VoteItemProgress) convertView
					.findViewById(R.id.progressView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The bar is reset to zero on each bind so that a recycled row does not keep a previous
		// option's progress when the branches below leave it untouched.
		viewHolder.voteItemProgress.setProgress(0, true, 6f);
		viewHolder.checkValueText.setText(list.get(position).getValue());
		// Counts and bars are drawn only after the current user has voted.
		if (entity.isMyVoted()) {
			viewHolder.checkNum.setText(list.get(position).getVotedCount()
					+ "票");
			// Options with zero votes keep the empty bar. The percentage is of all students, with
			// integer division: 4 votes among 30 students gives 400 / 30 = 13.
			if (list.get(position).getVotedCount() != 0) {
				// The top-ranked ids are recomputed for every row that has votes.
				ArrayList<String> arrId = getListSort(entity.getVote()
						.getSelectableCount(), list);
				int percent = (list.get(position).getVotedCount() * 100)
						/ entity.getStudentCount();
				if (arrId.contains(list.get(position).getId() + "")) {
					viewHolder.voteItemProgress.setProgress(percent, true, 5f);
				} else {
					viewHolder.voteItemProgress.setProgress(percent, false, 5f);
				}
			}
		}

		return convertView;
	}

	/**
	 * 按票数降序排序，返回前 num 个选项的 id
	 */
	public static ArrayList<String> getListSort(int num,
			List<VoteList.ListEntity.OptionsEntity> options) {
		// Works like VoteAdapter.getListSort, but for this option type. It makes a stable sort of
		// a copy, highest votedCount first, then takes the ids of the first num entries as
		// strings. If num is larger than the option count, get(i) throws.
		List<VoteList.ListEntity.OptionsEntity> listCopy = new ArrayList<VoteList.ListEntity.OptionsEntity>();
		listCopy.addAll(options);
		ArrayList<String> array = new ArrayList<String>();

		Collections.sort(listCopy,
				new Comparator<VoteList.ListEntity.OptionsEntity>() {

					@Override
					public int compare(VoteList.ListEntity.OptionsEntity lhs,
							VoteList.ListEntity.OptionsEntity rhs) {
						return rhs.getVotedCount() - lhs.getVotedCount();
					}

				});

		for (int i = 0; i < num; i++) {
			array.add(listCopy.get(i).getId() + "");
		}

		return array;

	}
}
