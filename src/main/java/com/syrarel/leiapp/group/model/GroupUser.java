/*
 * Plain bean for one group member, with default getters and setters and no checks.
 */
package com.syrarel.leiapp.group.model;

/**
 * One member of a class's study group, as parsed by GroupLoader.
 */
public class GroupUser {
    /**
     * Boxed Integer, so it is null until set; unboxing it to an int before then throws
     * NullPointerException.
     */
    private Integer userID;
    private String name;
    private String studentID;
    /**
     * False unless setLeader(true) is called.
     */
    private boolean leader;

    public Integer getUserID() {
        return userID;
    }

    public void setUserID(Integer userID) {
        this.userID = userID;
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

    public boolean isLeader() {
        return leader;
    }

    public void setLeader(boolean leader) {
        this.leader = leader;
    }
}
