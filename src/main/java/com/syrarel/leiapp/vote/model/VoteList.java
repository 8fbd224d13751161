package com.syrarel.leiapp.vote.model;

import java.util.List;

/**
 * One page of a class's votes, read by Gson: field names are the JSON keys. totalSize counts all
 * votes of the class, not only this page.
 */
public class VoteList {
	private int totalSize;
	private List<ListEntity> list;

	public int getTotalSize() {
		return totalSize;
	}

	public List<ListEntity> getList() {
		return list;
	}

	/**
	 * myVoted tells whether this user has voted; votedCount of studentCount students have.
	 */
	public static class ListEntity {
		private VoteEntity vote;
		private PublisherEntity publisher;
		private boolean myVoted;
		private int votedCount;
		private int studentCount;
		private List<OptionsEntity> options;

		public VoteEntity getVote() {
			return vote;
		}

		public PublisherEntity getPublisher() {
			return publisher;
		}

		public boolean isMyVoted() {
			return myVoted;
		}

		public int getVotedCount() {
			return votedCount;
		}

		public int getStudentCount() {
			return studentCount;
		}

		public List<OptionsEntity> getOptions() {
			return options;
		}

		/**
		 * Dates are epoch ms; picture is an image URL or empty.
		 */
		public static class VoteEntity {
			private int id;
			private String title;
			private long startDate;
			private long endDate;
			private String picture;
			private int selectableCount;

			public int getId() {
				return id;
			}

			public String getTitle() {
				return title;
			}

			public long getStartDate() {
				return startDate;
			}

			public long getEndDate() {
				return endDate;
			}

			public String getPicture() {
				return picture;
			}

			public int getSelectableCount() {
				return selectableCount;
			}
		}

		/**
		 * sex is "0" (female) or "1" (male).
		 */
		public static class PublisherEntity {
			private String name;
			private String sex;

			public String getName() {
				return name;
			}

			public String getSex() {
				return sex;
			}
		}

		public static class OptionsEntity {
			private int id;
			private String value;
			private int votedCount;

			public int getId() {
				return id;
			}

			public String getValue() {
				return value;
			}

			public int getVotedCount() {
				return votedCount;
			}
		}
	}
}
