/*
 * Holds a count of completed pages and a summed score, which calc turns into a percentage and an
 * average score.
 */
package com.syrarel.leiapp.record.model;

/**
 * 保存学习进度和分数
 */
public class LearnProgress {

	private int progress;
	private int completePageSize;
	private int score;
	private long studyTime;
	private boolean mIsCalc;

	public long getStudyTime() {
		return studyTime;
	}

	public void setStudyTime(long studyTime) {
		this.studyTime = studyTime;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getCompletePageSize() {
		return completePageSize;
	}

	public void setCompletePageSize(int completePageSize) {
		this.completePageSize = completePageSize;
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * Runs only once per object and ignores later calls. With completePageSize 3, size 4 and score
	 * 250, progress becomes 75 and score 62 (62.5 truncated); a size of 0 or less sets both to 0.
	 */
	public void calc(int size) {
		if (!mIsCalc) {
			mIsCalc = true;
			int _progress = 0;
			int _score = 0;
			if (size > 0) {
				_progress = (int) ((completePageSize / (float) size) * 100);
				_score = (int) (getScore() / (float) size);
			}
			setScore(_score);
			this.progress = _progress;
		}
	}
}
