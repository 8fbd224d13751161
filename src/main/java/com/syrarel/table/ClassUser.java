package com.syrarel.table;

import com.lidroid.xutils.db.annotation.Table;

import java.util.Date;

/**
 * Membership of one user in one class. status: 1 member, 0 join pending, -2 quit pending, -1
 * rejected. userType is the user's role (UserInfo.ROLE_STU or ROLE_TEA).
 */
@Table(name = "c_classuser_tab")
public class ClassUser {

	private int id;
	private Integer classID;
	private int userID;
	private Integer status;
	private int userType;
	private Date joinDate;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Integer getClassID() {
		return classID;
	}

	public void setClassID(Integer classID) {
		this.classID = classID;
	}

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public void setJoinDate(Date joinDate) {
		this.joinDate = joinDate;
	}
}
