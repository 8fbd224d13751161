/*
 * Carries a success flag and a list of integer vote ids; the setter keeps the caller's list
 * reference rather than a copy.
 */
package com.syrarel.leiapp.vote.model;

import java.util.List;

public class NotVote {
	private boolean success;
	private List<Integer> voteIds;

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setVoteIds(List<Integer> voteIds) {
		this.voteIds = voteIds;
	}

	public boolean isSuccess() {
		return success;
	}

	public List<Integer> getVoteIds() {
		return voteIds;
	}
}
