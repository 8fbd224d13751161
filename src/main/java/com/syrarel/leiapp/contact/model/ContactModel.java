/*
 * Serializable contact book built by ContactLoader and cached as a whole. It holds an ordered list
 * of groups, a map from group id to group, and two user indexes. One index is keyed by the user id
 * as text, the other by userName. The lookup methods read the id-keyed index, while findByName
 * walks the userName-keyed one.
 */
package com.syrarel.leiapp.contact.model;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ContactModel implements Serializable {

	private static final long serialVersionUID = 1L;
	private ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, ContactGroup> groupMap = new HashMap<Integer, ContactGroup>();
	private HashMap<String, ContactUser> usernameMapUser = new HashMap<String, ContactUser>();
	/**
	 * 格式为<userName,user>
	 */
	private HashMap<String, ContactUser> _usernameMapUser = new HashMap<String, ContactUser>();
	
	public final static int ADMIN = 1;
	public final static int TEA = 2;
	public final static int CLASS = 3;
	
	public void addGroup(ContactGroup group)
	{
		// A group id already present is ignored, so the first group with that id wins.
		if(!groupMap.containsKey(group.getGroupID()))
		{
			groups.add(group);
			groupMap.put(group.getGroupID(),group);
		}
	}
	
	public void addGroupUser(int groupID,ContactUser user)
	{
		if(groupMap.containsKey(groupID))
		{
			groupMap.get(groupID).addUser(user);
		}
		// A later user with the same userName or id replaces the earlier one in the matching
		// index.
		_usernameMapUser.put(user.getUserName(), user);
		usernameMapUser.put(user.getUserID() + "", user);
	}
	
	public ContactGroup getGroupById(int groupID)
	{
		return groupMap.containsKey(groupID) ? groupMap.get(groupID) : null;
	}
	
	/**
	 * The argument is matched against the user-id text keys; -1 means no match.
	 */
	public int getUserId(String username)
	{
		return usernameMapUser.containsKey(username) ? usernameMapUser.get(username).getUserID() : -1;
		
	}
	
	public ArrayList<ContactGroup> getGroups()
	{
		return groups;
	}
	
	public String getNickName(String username)
	{
		return usernameMapUser.containsKey(username) ? usernameMapUser.get(username).getName() : username;
	}
	
	public ContactUser getContactUser(String username)
	{
		// For an unknown key this returns a new placeholder user with id -1 and sex 1, which is
		// not stored in the model.
		if(usernameMapUser.containsKey(username))
		{
			return usernameMapUser.get(username);
		}else
		{
			ContactUser user = new ContactUser();
			user.setName("未知用户");
			user.setUserID(-1);
			user.setUserName(username);
			user.setSex(1);
			return user;
		}
	}
	
	/**
	 * 根据名字查找用户
	 */
	public List<ContactUser> findByName(String name)
	{
		List<ContactUser> findUsers = new ArrayList<ContactUser>();
		
		Iterator<String> its = _usernameMapUser.keySet().iterator();
		
		while(its.hasNext())
		{
			String username = its.next();
			
			// Case-insensitive substring match on the display name; an empty name matches every
			// user.
			if(_usernameMapUser.get(username).getName().toLowerCase().indexOf(name.toLowerCase()) != -1)
			{
				findUsers.add(_usernameMapUser.get(username));
			}
		}
		
		return findUsers;
	}
}
