/*
 * Serializable progress node for one section: score, study time in seconds, a stored completion
 * flag and its pages keyed by page ID. Completion is derived when read: a stored status of 1 wins,
 * and otherwise the section counts as complete only when it has at least one page and each page
 * reports a complete value other than 0.
 */
package com.syrarel.leiapp.record.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 节进度
 * 
 */
public class Section implements Serializable {

	private static final long serialVersionUID = 1L;
	private int sectionID; // 节Id
	private int sectionScore; // 分数
	private int studyTime; // second
	private int completionstatus;
	private boolean containPractice;
	private HashMap<Integer, Page> mPages;

	public Section() {
	}

	public Section(int sectionID, int studyTime, int sectionScore) {
		this.sectionID = sectionID;
		this.studyTime = studyTime;
		this.sectionScore = sectionScore;
	}

	public boolean isContainPractice() {
		return containPractice;
	}

	public void setContainPractice(boolean containPractice) {
		this.containPractice = containPractice;
	}

	/**
	 * Example with stored status 0: pages {1: complete 1, 2: complete 0} give 0, two complete
	 * pages give 1, and no page map at all or an empty one gives 0.
	 */
	public int getCompletionstatus() {
		if (completionstatus == 1) {
			return completionstatus;
		}
		if (mPages != null) {
			if (mPages.size() == 0) {
				return 0;
			}
			for (int key : mPages.keySet()) {
				if (mPages.get(key).getComplete() == 0) {
					return 0;// 0.未完成
				}
			}
			return 1; // 1.完成
		} else {
			if (mPages != null) {
				return completionstatus;
			}
		}
		return 0;
	}

	public void setCompletionstatus(int completionstatus) {
		this.completionstatus = completionstatus;
	}

	public int getSectionID() {
		return sectionID;
	}

	public void setSectionID(int sectionID) {
		this.sectionID = sectionID;
	}

	public int getStudyTime() {
		return studyTime;
	}

	public void setStudyTime(int studyTime) {
		this.studyTime = studyTime;
	}

	public int getSectionScore() {
		return sectionScore;
	}

	public void setSectionScore(int sectionScore) {
		this.sectionScore = sectionScore;
	}

	public HashMap<Integer, Page> getPages() {
		// Created on demand and returned live, so pages added by callers count toward the derived
		// completion status.
		if (mPages == null) {
			mPages = new HashMap<Integer, Page>();
		}
		return mPages;
	}

	public void setPages(HashMap<Integer, Page> pages) {
		this.mPages = pages;
	}

}
