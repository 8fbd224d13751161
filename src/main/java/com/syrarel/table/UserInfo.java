package com.syrarel.table;

import java.io.Serializable;

/**
 * A user's profile. Kept inside the cached Account and stored as a row of the local user table
 * (xUtils DbUtils, auto-increment id) by UserLoader.
 */
public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Role values as the server sends them: 9 is a student, 2 a teacher.
	 */
	public static final int ROLE_STU = 9;
	public static final int ROLE_TEA = 2;

	private int id;
	private int userID;
	private String userName;
	private String name;
	private String studentID;
	private String email;
	private String telphone;
	/**
	 * 0 female, 1 male.
	 */
	private int sex;
	private int role;
	private String head;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStudentID() {
		return studentID;
	}

	public void setStudentID(String studentID) {
		this.studentID = studentID;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTelphone() {
		return telphone;
	}

	public void setTelphone(String telphone) {
		this.telphone = telphone;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public String getHead() {
		return head;
	}
}
