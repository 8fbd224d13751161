package com.syrarel.leiapp.model;

import com.syrarel.table.UserInfo;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The logged-in account: login data, the user's profile, the organisation and the push tags. It
 * is cached whole (ACache "user") and passed in Intents, so every part is Serializable.
 */
public class Account implements Serializable {

	private static final long serialVersionUID = 1L;

	private String loginName;
	private String password;
	private String token;
	private int userID;
	private UserInfo user = new UserInfo();
	private Org org = new Org();
	private Set<String> pushIDs = new LinkedHashSet<String>();

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public UserInfo getUser() {
		return user;
	}

	public Org getOrg() {
		return org;
	}

	public void setOrgID(int orgID) {
		org.setId(orgID);
	}

	public void setOrgName(String orgName) {
		org.setName(orgName);
	}

	public Set<String> getPushIDs() {
		return pushIDs;
	}

	public void setPushIDs(Set<String> pushIDs) {
		this.pushIDs = pushIDs;
	}

	/**
	 * The user's organisation (school); id -1 means none.
	 */
	public static class Org implements Serializable {

		private static final long serialVersionUID = 1L;

		private int id = -1;
		private String name;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
}
