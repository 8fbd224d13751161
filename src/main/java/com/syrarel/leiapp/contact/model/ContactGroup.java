/*
 * Holds one contact group: its id, type, name and user list. users starts as an empty list, so
 * addUser and getUsers never meet null. getUsers returns that same list, so changes made through
 * it alter the group. groupType has a setter but no getter.
 */
package com.syrarel.leiapp.contact.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One group of the contact list (administrators, teachers, or a class) with its users.
 */
public class ContactGroup implements Serializable {

	private static final long serialVersionUID = 1L;
	private Integer groupID;
	private Integer groupType;
	private String name;
	private List<ContactUser> users = new ArrayList<ContactUser>();

	public Integer getGroupID() {
		return groupID;
	}

	public void setGroupID(Integer groupID) {
		this.groupID = groupID;
	}

	public void setGroupType(Integer groupType) {
		this.groupType = groupType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<ContactUser> getUsers() {
		return users;
	}

	public void addUser(ContactUser user) {
		users.add(user);
	}
}
