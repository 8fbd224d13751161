/*
 * Binds the options of one VoteInfo to list rows, choosing one of two displays per row in getView.
 * While the user has not voted and the end date has not passed, each row shows a choice icon. The
 * icon is the single-choice kind when selectableCount is 1 and the multi-select kind otherwise,
 * and it is highlighted when the option's id is in selectedOptionIds. Otherwise the icon is hidden
 * and each row shows its vote count and a progress bar of its share of students. The bar is
 * emphasized for options that getListSort ranks among the top selectableCount. Callers replace the
 * selection through changeSelected, which redraws every row.
 */
package com.syrarel.leiapp.vote.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.vote.model.VoteInfo;
import com.syrarel.leiapp.vote.view.VoteItemProgress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class VoteAdapter extends BaseAdapter {
	/**
	 * 可选数量
	 */
	private int selectableCount;
	private VoteInfo voteInfo;
	private List<VoteInfo.OptionsEntity> list;
	private Context context;
	/**
	 * Fixed at construction; true switches every row to the results display, whatever the end
	 * date.
	 */
	private boolean voted;
	/**
	 * Option ids held as strings; an empty list draws every option unselected.
	 */
	private List<String> selectedOptionIds = new ArrayList<String>();
	/**
	 * 外指定
	 * 
	 * @param selectedOptionIds
	 *            多选的集合
	 */
	public void changeSelected(List<String> selectedOptionIds) {
		// The caller's list object is kept as is, not copied.
		this.selectedOptionIds = selectedOptionIds;
		// A redraw is needed because getView reads selectedOptionIds on every bind.
		this.notifyDataSetChanged();
	}

	public VoteAdapter(VoteInfo voteInfo, Context context, boolean voted) {
		this.voteInfo = voteInfo;
		this.voted = voted;
		// Rows follow this option list directly, so row count and order come from voteInfo.
		this.list = voteInfo.getOptions();
		this.context = context;
		selectableCount = voteInfo.getVote().getSelectableCount();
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		// The four child views are looked up once per inflated row and cached in the tag; recycled
		// views reuse them.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_vote_onechoice, null);
			viewHolder = new ViewHolder();
			viewHolder.checkValueText = (TextView) convertView
					.findViewById(R.id.checkValueText);
			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.checkImage);
			viewHolder.progressView = (VoteItemProgress) convertView
					.findViewById(R.id.progressView);
			viewHolder.checkNum = (TextView) convertView
					.findViewById(R.id.checkNum);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Now in milliseconds is compared with the end date, so a vote still counts as open at
		// exactly its end time.
		viewHolder.checkValueText.setText(list.get(position).getValue());

		/** 未投票且投票未结束时显示选择状态 */
		if (!voted && new Date().getTime() <= voteInfo.getVote().getEndDate()) {
			// With nothing chosen every row gets the unselected look, which also clears a
			// highlight left on a recycled view.
			if (selectedOptionIds.size() == 0) {
				// 未选中不赋色
				if (selectableCount == 1) {
					viewHolder.imageView
							.setBackgroundResource(R.drawable.option_uncho);
				} else {
					viewHolder.imageView
							.setBackgroundResource(R.drawable.multiselect_uncho);
				}
				viewHolder.checkValueText.setTextColor(Color
						.parseColor("#666666"));

			} else {
				for (int i = 0; i < selectedOptionIds.size(); i++) {
					// Ids are compared as text, so "7" in selectedOptionIds marks the option whose id is 7.
					if (selectedOptionIds.contains(list.get(position).getId() + "")) {
						// 选中，改变背景颜色
						if (selectableCount == 1) {
							viewHolder.imageView
									.setBackgroundResource(R.drawable.option_cho);
						} else {
							viewHolder.imageView
									.setBackgroundResource(R.drawable.multiselect_cho);
						}
						viewHolder.checkValueText.setTextColor(Color
								.parseColor("#38c6f7"));
					} else {
						// 未选中不赋色
						if (selectableCount == 1) {
							viewHolder.imageView
									.setBackgroundResource(R.drawable.option_uncho);
						} else {
							viewHolder.imageView
									.setBackgroundResource(R.drawable.multiselect_uncho);
						}
						viewHolder.checkValueText.setTextColor(Color
								.parseColor("#666666"));

					}
				}
			}
		} else {// 其他情况显示百分比

			// The top-ranked ids are recomputed for each row bound; with selectableCount 2 and
			// counts 3, 7, 7, 1 they are the ids of the second and third options.
			ArrayList<String> arrId = getListSort(voteInfo.getVote()
					.getSelectableCount(), list);

			int percent = 0;
			// The percentage is of all students, not of votes cast, and uses integer division: 7
			// votes among 30 students gives 700 / 30 = 23. Zero students leaves it at 0.
			if (voteInfo.getStudentCount() != 0) {
				percent = (list.get(position).getVotedCount() * 100)
						/ voteInfo.getStudentCount();
			}

			// The boolean tells the progress view whether this option is among the top-ranked
			// ones.
			if (!arrId.contains(list.get(position).getId() + "")) {
				viewHolder.progressView.setProgress(percent, false, 5.0f);
			} else {
				viewHolder.progressView.setProgress(percent, true, 5.0f);
			}

			// The icon is hidden and the text color reset, because a recycled row may still carry
			// selection styling.
			viewHolder.imageView.setVisibility(View.GONE);
			viewHolder.checkValueText.setTextColor(Color.parseColor("#666666"));
			viewHolder.checkNum.setText(list.get(position).getVotedCount()
					+ "票");

		}
		return convertView;
	}

	/**
	 * Holds the child views found once per inflated row so that rebinding skips repeated lookups.
	 */
	class ViewHolder {
		TextView checkNum, checkValueText;
		ImageView imageView;
		VoteItemProgress progressView;
	}

	/**
	 * 按票数降序排序，返回前 num 个选项的 id
	 * 
	 * @param num
	 *            取前几个
	 * @param options
	 *            选项列表
	 * @return 选项 id 列表
	 */
	public static ArrayList<String> getListSort(int num,
			List<VoteInfo.OptionsEntity> options) {
		// A copy is sorted so the caller's list, which fixes row positions, keeps its order.
		// Collections.sort is stable, so equal counts keep their original order.
		List<VoteInfo.OptionsEntity> listCopy = new ArrayList<VoteInfo.OptionsEntity>();
		listCopy.addAll(options);
		ArrayList<String> array = new ArrayList<String>();

		Collections.sort(listCopy, new Comparator<VoteInfo.OptionsEntity>() {
			@Override
			public int compare(VoteInfo.OptionsEntity lhs,
					VoteInfo.OptionsEntity rhs) {
				return rhs.getVotedCount() - lhs.getVotedCount();
			}

		});
		// num must not exceed the option count, or get(i) throws.
		for (int i = 0; i < num; i++) {
			array.add(listCopy.get(i).getId() + "");
		}
		return array;

	}
}
