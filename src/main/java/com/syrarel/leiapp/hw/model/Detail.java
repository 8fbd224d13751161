/*
 * Base model for one class-feed entry, serializable so it can travel as an Intent extra. An
 * integer type code picks the kind of entry, a static table maps each of the three type constants
 * to a display title, and an optional list holds nested entries.
 */
package com.syrarel.leiapp.hw.model;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class Detail implements Serializable{
	private static final long serialVersionUID = 1L;
	public static final int resourceDetail = 2;
	public static final int workDetail = 1;
	public static final int examDetail = 3;
	
	private ArrayList<Detail> details;
	private int detailType;

	private static final HashMap<Integer, String> typeMap;

	static {
		typeMap = new HashMap<Integer, String>();
		typeMap.put(workDetail, "作业详情");
		typeMap.put(resourceDetail, "资源详情");
		typeMap.put(examDetail, "考试详情");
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
	 * Returns null for any type code that is not one of the three constants.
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
