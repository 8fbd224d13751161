/*
 * Detail subclass holding one published resource: its id, title, publish date, file name, remote
 * path and description. All of these are plain fields with getters and setters. The type code
 * comes from the caller, so getTitle follows whatever code was passed in.
 */
package com.syrarel.leiapp.model;

import java.util.Date;

public class ResourceDetail extends Detail {
	private int id;
	private String resourceTitle;
	private Date publicDate;
	private String resourceName;
	private String resourceRemotePath;
	private String resourceDesc;

	/**
	 * The code goes to Detail unchanged, and nothing here checks that it equals
	 * Detail.resourceDetail.
	 */
	public ResourceDetail(int detailType) {
		super(detailType);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getResourceTitle() {
		return resourceTitle;
	}

	public void setResourceTitle(String resourceTitle) {
		this.resourceTitle = resourceTitle;
	}

	public Date getPublicDate() {
		return publicDate;
	}

	public void setPublicDate(Date publicDate) {
		this.publicDate = publicDate;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getResourceRemotePath() {
		return resourceRemotePath;
	}

	public void setResourceRemotePath(String resourceRemotePath) {
		this.resourceRemotePath = resourceRemotePath;
	}

	public String getResourceDesc() {
		return resourceDesc;
	}

	public void setResourceDesc(String resourceDesc) {
		this.resourceDesc = resourceDesc;
	}
	
}
