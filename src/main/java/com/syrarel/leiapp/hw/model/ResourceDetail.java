/*
 * Resource entry of the class feed. It adds an id, name, title, description, remote path and
 * publish date to the base type code, each filled through setters after construction.
 */
package com.syrarel.leiapp.hw.model;

import java.util.Date;

public class ResourceDetail extends Detail {
	private int id;
	private String resourceName;
	private String resourceTitle;
	private String resourceDesc;
	private String resourceRemotePath;
	private Date publicDate;
	
	/**
	 * The type code is taken from the caller, not fixed here. ClassDynamicView casts to this class
	 * only when the code equals Detail.resourceDetail, so callers should pass that value.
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
