package com.syrarel.table;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;

/**
 * Local row of a class the user belongs to. The server's classID is the key, so saveOrUpdate
 * replaces the stored row of that class.
 */
@Table(name = "c_class_tab")
public class Classes {

	@Id(column = "classID")
	@NoAutoIncrement
	private Integer classID;
	private String code;
	private String name;
	/**
	 * 0 while the class runs, 1 once it is archived.
	 */
	private Integer life;
	private String year;
	/**
	 * Id of the class's chat group.
	 */
	private String groupID;
	private String teaname;

	public Integer getClassID() {
		return classID;
	}

	public void setClassID(Integer classID) {
		this.classID = classID;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLife(Integer life) {
		this.life = life;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getGroupID() {
		return groupID;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public void setTeaname(String teaname) {
		this.teaname = teaname;
	}
}
