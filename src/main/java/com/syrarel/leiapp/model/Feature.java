/*
 * Holds a feature's description, name, web address and icon address, set through four setters. The
 * class has no getters.
 */
package com.syrarel.leiapp.model;

/**
 * An app feature from /feature/list (loader/FeatureLoader).
 */
public class Feature {

	private String desc;
	private String featureName;
	private String featureWebUrl;
	private String iconUrl;

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setFeatureName(String featureName) {
		this.featureName = featureName;
	}

	public void setFeatureWebUrl(String featureWebUrl) {
		this.featureWebUrl = featureWebUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
}
