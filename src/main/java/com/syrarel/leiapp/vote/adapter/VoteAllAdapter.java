/*
 * Binds a list of votes to rows of a pull-to-refresh list, each row holding a nested ListView of
 * that vote's options. getView fills in the publisher avatar and name, the start time and the
 * title. It shows the not-voted marker when the current user has not voted. For a vote that is
 * still open and not yet answered by every student, it adds the answered count, an optional
 * picture, the choice mode and a VoteAllItemAdapter for the options. Otherwise the detail area,
 * option list and picture are hidden. Touches released on the nested list are forwarded as item
 * clicks to the outer list.
 */
package com.syrarel.leiapp.vote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.message.utils.UserUtils;
import com.syrarel.leiapp.pulllistview.RTPullListView;
import com.syrarel.leiapp.util.DateUtil;
import com.syrarel.leiapp.vote.model.VoteList;

import java.util.Date;
import java.util.List;

public class VoteAllAdapter extends BaseAdapter {
	private List<VoteList.ListEntity> list;
	private Context context;
	/**
	 * Reassigned to the row being bound on every getView call; it has no meaning between calls.
	 */
	private VoteList.ListEntity entity;
	/**
	 * Replaced by a new option adapter each time an open vote is bound; only the latest one is
	 * kept here.
	 */
	private VoteAllItemAdapter adapter;
	private RTPullListView mRTPullListView;

	public VoteAllAdapter(Context context, List<VoteList.ListEntity> list,
			RTPullListView mRTPullListView) {
		this.context = context;
		if (list != null) {
			this.list = list;
		}

		this.mRTPullListView = mRTPullListView;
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
		TextView teacherName, vote, voteTitle, votedCount, un_vote_text,
				selectableCount;
		TextView startDate;
		ImageView teacherHead, imageView;
		ListView listView;
		RelativeLayout relativeLayout;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		entity = list.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.vote_all_item, null);
			viewHolder = new ViewHolder();
			viewHolder.teacherHead = (ImageView) convertView
					.findViewById(R.id.teacherHead);
			viewHolder.teacherName = (TextView) convertView
					.findViewById(R.id.teacherName);
			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.vote_image);
			viewHolder.startDate = (TextView) convertView
					.findViewById(R.id.creatTime);
			viewHolder.voteTitle = (TextView) convertView
					.findViewById(R.id.voteTitle);
			viewHolder.votedCount = (TextView) convertView
					.findViewById(R.id.votedCount);
			viewHolder.listView = (ListView) convertView
					.findViewById(R.id.choiceOption);
			viewHolder.un_vote_text = (TextView) convertView
					.findViewById(R.id.un_vote_text);
			viewHolder.selectableCount = (TextView) convertView
					.findViewById(R.id.selectableCount);
			viewHolder.relativeLayout = (RelativeLayout) convertView
					.findViewById(R.id.vote_all_item_rela);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// 点击选项列表时转发为外层列表的条目点击
		viewHolder.listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the release is forwarded, with null views and id 0, so the outer listener
				// gets just the position, shifted by one from this adapter's index. A new listener
				// is attached on every bind so that it captures the current position.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mRTPullListView.getOnItemClickListener().onItemClick(null,
							null, position + 1, 0);
				}

				// Returning false leaves the touch unconsumed, so the nested list still handles
				// it.
				return false;
			}
		});

		// The publisher's sex string is parsed as an integer to pick the avatar and must hold a
		// number. Without a publisher, a fixed teacher image and a user-does-not-exist label are
		// shown.
		if (entity.getPublisher() != null) {
			UserUtils.setUserAvatar(8,
					Integer.parseInt(entity.getPublisher().getSex()),
					viewHolder.teacherHead);

			viewHolder.teacherName.setText(entity.getPublisher().getName());
		} else {
			viewHolder.teacherHead.setImageResource(R.drawable.int_tea_male);
			viewHolder.teacherName.setText("用户不存在");
		}

		String starDate = DateUtil.parseDateLong(entity.getVote()
				.getStartDate(), "yyyy-MM-dd HH:mm");

		viewHolder.startDate.setText(starDate);

		// Visibilities are reset on every bind because a recycled row may have been hidden by the
		// finished-vote branch.
		viewHolder.relativeLayout.setVisibility(View.VISIBLE);
		viewHolder.listView.setVisibility(View.VISIBLE);
		viewHolder.imageView.setVisibility(View.GONE);
		viewHolder.voteTitle.setText(entity.getVote().getTitle());

		viewHolder.un_vote_text
				.setVisibility(entity.isMyVoted() ? View.GONE : View.VISIBLE);

		/** 投票未结束 */
		if (!(new Date().getTime() > entity.getVote().getEndDate())
				&& (entity.getVotedCount() != entity.getStudentCount())) {
			// Reached only while the end date has not passed and votedCount differs from
			// studentCount. A vote answered by every student, such as 30/30, counts as finished
			// even before its end date.
			viewHolder.votedCount.setText(entity.getVotedCount() + "/"
					+ entity.getStudentCount());

			// The picture is shown only for a non-null, non-empty address; otherwise the earlier
			// reset keeps it hidden.
			if (entity.getVote().getPicture() != null
					&& !entity.getVote().getPicture().equals("")) {
				viewHolder.imageView.setVisibility(View.VISIBLE);
				LEIApplication.getBitmapUtils().display(viewHolder.imageView,
						entity.getVote().getPicture());
			}

			int count = entity.getVote().getSelectableCount();

			// A count of 1 is labeled single choice; any other count, such as 3, gets an
			// at-most-3-options label.
			if (count == 1) {
				viewHolder.selectableCount.setText("单选");
			} else {
				viewHolder.selectableCount.setText("最多" + count + "个选项");
			}

			// A fresh option adapter is built on each bind so the nested list shows this row's
			// vote, not that of a recycled view.
			adapter = new VoteAllItemAdapter(entity, context);
			viewHolder.listView.setAdapter(adapter);
		} else {
			// Finished votes keep only the publisher, start time, title and not-voted marker
			// visible.
			viewHolder.relativeLayout.setVisibility(View.GONE);

			viewHolder.listView.setVisibility(View.GONE);
			viewHolder.imageView.setVisibility(View.GONE);
		}

		return convertView;
	}
}
