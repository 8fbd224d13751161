package com.syrarel.leiapp.vote.model;

import java.util.List;

/**
 * Detail of one vote, read by Gson: field names are the JSON keys. myVoted lists the options this
 * user chose, empty before voting.
 */
public class VoteInfo {
	private boolean success;
	private VoteEntity vote;
	private PublisherEntity publisher;
	private int votedCount;
	private int studentCount;
	private List<OptionsEntity> options;
	private List<OptionsEntity> myVoted;

	public boolean isSuccess() {
		return success;
	}

	public VoteEntity getVote() {
		return vote;
	}

	public PublisherEntity getPublisher() {
		return publisher;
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

	public List<OptionsEntity> getMyVoted() {
		return myVoted;
	}

	/**
	 * Dates are epoch ms; picture is an image URL or empty.
	 */
	public static class VoteEntity {
		private String title;
		private long startDate;
		private long endDate;
		private String picture;
		private int selectableCount;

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
		private Integer id;
		private String value;
		private int votedCount;

		public Integer getId() {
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
