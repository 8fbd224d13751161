package com.syrarel.leiapp.classes.model;

import java.io.Serializable;

/**
 * One class as the lists and the class screens show it: the class row joined with the user's
 * membership status (1 member, 0 join pending, -2 quit pending, -1 rejected).
 */
public class ClassModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private int classID;
    private String className;
    private String groupID;
    private int status;
    private String code;
    private String teaname;

    public int getClassID() {
        return classID;
    }

    public void setClassID(int classID) {
        this.classID = classID;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTeaname() {
        return teaname;
    }

    public void setTeaname(String teaname) {
        this.teaname = teaname;
    }
}
