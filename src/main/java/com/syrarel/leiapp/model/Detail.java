/*
 * Serializable base model for a detail entry. Each entry is identified by an integer type code and
 * can hold an optional list of child details, so entries can nest.
 */
package com.syrarel.leiapp.model;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class Detail implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private int detailType;
	private ArrayList<Detail> details;
	/**
	 * This map is shared by all instances and is filled once by the static block, with the three
	 * type codes declared below.
	 */
	private static final HashMap<Integer, String> typeMap = new HashMap<Integer, String>();
	public static final int workDetail = 1;
	public static final int resourceDetail = 2;
	public static final int examDetail = 3;
	
	static {
		typeMap.put(Detail.workDetail, "作业详情");
		typeMap.put(Detail.resourceDetail, "资源详情");
		typeMap.put(Detail.examDetail, "考试详情");
	}
	
	public Detail(int detailType) {
		this.detailType = detailType;
	}

	public int getDetailType() {
		return detailType;
	}

	public void setDetailType(int detailType) {
		this.detailType = detailType;
	}

	/**
	 * Looks up the fixed title for the current type code. A code other than 1, 2 or 3 gets null.
	 */
	public String getTitle() {
		return typeMap.get(detailType);
	}

	public ArrayList<Detail> getDetails() {
		return details;
	}

	public void setDetails(ArrayList<Detail> details) {
		this.details = details;
	}
	
}
