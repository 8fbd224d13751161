/*
 * A mutable data holder for one group, filled field by field through setters. The same class
 * serves both list entries and group detail. groupCount and groupMember are filled only by the
 * detail request, so list entries leave groupCount at 0 and groupMember at null.
 */
package com.syrarel.leiapp.group.model;

import java.util.ArrayList;

public class GroupModel {
    private int groupID;
    private int groupIndex;
    private String groupName;
    /**
     * Compared numerically to order the group list newest first, and passed to DateUtil.formatDate
     * for display.
     */
    private long createDate;
    private int groupSize;
    private int leaderID;
    private int groupCount;
    /**
     * For a detail result this is never null, though it can be empty. Members arrive already
     * sorted by studentID.
     */
    private ArrayList<GroupUser> groupMember;

    public int getGroupID() {
        return groupID;
    }

    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public int getGroupSize() {
        return groupSize;
    }

    public void setGroupSize(int groupSize) {
        this.groupSize = groupSize;
    }

    public int getLeaderID() {
        return leaderID;
    }

    public void setLeaderID(int leaderID) {
        this.leaderID = leaderID;
    }

    public ArrayList<GroupUser> getGroupMember() {
        return groupMember;
    }

    public void setGroupMember(ArrayList<GroupUser> groupMember) {
        this.groupMember = groupMember;
    }
    
    public int getGroupCount() {
    	return groupCount;
    }
    public void setGroupCount(int groupCount) {
    	 this.groupCount = groupCount;
    }
}
