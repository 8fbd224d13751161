package com.syrarel.leiapp.application;

/**
 * Holds one grid entry: its display name and the drawable resource id of its icon.
 */
public class AppModel {

	public String appName;
	public int appIcon;

	public AppModel() {

	}

	public AppModel(String name, int icon) {
		this.appName = name;
		this.appIcon = icon;
	}

}
