/*
 * Holds one group's fields; getMembers and copy() hand out new member lists, leaving this group's
 * own list unchanged.
 */
package com.easemob.chat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chat SDK 2.x (com.easemob): a group (the service's, or an account's local copy of it).
 */
public class EMGroup implements Serializable {
    private static final long serialVersionUID = 1L;
    final String groupId;
    final String groupName;
    String description;
    final String owner;
    final List<String> members = new ArrayList<String>();

    EMGroup(String groupId, String groupName, String description, String owner) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.description = description;
        this.owner = owner;
    }

    EMGroup copy() {
        EMGroup group = new EMGroup(groupId, groupName, description, owner);
        group.members.addAll(members);
        return group;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOwner() {
        return owner;
    }

    public List<String> getMembers() {
        return new ArrayList<String>(members);
    }

    public int getAffiliationsCount() {
        return members.size();
    }

    @Override
    public String toString() {
        return groupName;
    }
}
