package com.syrarel.leiapp.contact.model;

import java.io.Serializable;

/**
 * One person of the contact list (ContactLoader); cached inside ContactModel and passed in Intents,
 * so Serializable. role 9 is a student, 8 a teacher; sex 0 female, 1 male.
 */
public class ContactUser implements Serializable {

	private static final long serialVersionUID = 1L;
	private int userID;
	private String userName;
	private String name;
	private String studentID;
	private Integer groupID;
	private int role;
	private int sex;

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

	public Integer getGroupID() {
		return groupID;
	}

	public void setGroupID(Integer groupID) {
		this.groupID = groupID;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}
}
