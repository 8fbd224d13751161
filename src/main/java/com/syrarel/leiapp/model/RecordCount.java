/*
 * Persistent record of a course activity's progress, mapped to a database table that TableBuilder
 * derives from this class. The static methods build the SQL for that table: creation, an
 * unremarked-record select, and a single-row query and delete keyed by course, lesson and activity
 * index. Instances carry the row values through plain getters and setters.
 */
package com.syrarel.leiapp.model;

import com.syrarel.leiapp.util.TableBuilder;

public class RecordCount extends BaseModel
{

    private String key;

    private String content;
    private Integer courseID;
    private Integer lessonIndex;
    private Integer activityIndex;
    private Integer scoID;
    private Integer scoIndex;
    private String recordURL;
    private String filePath;
    private Long recordDate;
    private Integer completion;
    private Integer minutimes;
    private Integer recordedCount;
    private String prototype;
    private Integer evaluateType;

    /**
     * Leaves every field null, so getCourseID and getCompletion throw until those fields are set.
     */
    public RecordCount()
    {
        super();
    }

    /**
     * Sets the title argument as content. activityIndex, minutimes, recordedCount, prototype and
     * evaluateType stay null, so a row used with queryOneSql or delOneSql needs setActivityIndex
     * first.
     */
    public RecordCount(Integer courseID, Integer lessonIndex, Integer scoID,
            Integer scoIndex, String recordURL, String filePath,
            Long recordDate, Integer completion, String key, String title)
    {
        super();
        this.courseID = courseID;
        this.lessonIndex = lessonIndex;
        this.scoID = scoID;
        this.scoIndex = scoIndex;
        this.recordURL = recordURL;
        this.filePath = filePath;
        this.recordDate = recordDate;
        this.completion = completion;
        this.key = key;
        this.content = title;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String title)
    {
        this.content = title;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    /**
     * Unboxes the Integer field to int, so a null courseID throws NullPointerException here.
     */
    public int getCourseID()
    {
        return courseID;
    }

    public void setCourseID(Integer courseID)
    {
        this.courseID = courseID;
    }

    public Integer getLessonIndex()
    {
        return lessonIndex;
    }

    public void setLessonIndex(Integer lessonIndex)
    {
        this.lessonIndex = lessonIndex;
    }

    public Integer getScoID()
    {
        return scoID;
    }

    public void setScoID(Integer scoID)
    {
        this.scoID = scoID;
    }

    public Integer getScoIndex()
    {
        return scoIndex;
    }

    public void setScoIndex(Integer scoIndex)
    {
        this.scoIndex = scoIndex;
    }

    public String getRecordURL()
    {
        return recordURL;
    }

    public void setRecordURL(String recordURL)
    {
        this.recordURL = recordURL;
    }

    public Long getRecordDate()
    {
        return recordDate;
    }

    public void setRecordDate(Long recordDate)
    {
        this.recordDate = recordDate;
    }

    /**
     * Unboxes like getCourseID: a null completion throws rather than returning 0.
     */
    public int getCompletion()
    {
        return completion;
    }

    public void setCompletion(Integer completion)
    {
        this.completion = completion;
    }

    public Integer getMinutimes()
    {
        return minutimes;
    }

    public void setMinutimes(Integer minutimes)
    {
        this.minutimes = minutimes;
    }

    public Integer getRecordedCount()
    {
        return recordedCount;
    }

    public Integer getActivityIndex() {
        return activityIndex;
    }

    public void setActivityIndex(Integer activityIndex) {
        this.activityIndex = activityIndex;
    }

    public void setRecordedCount(Integer recordedCount)
    {
        this.recordedCount = recordedCount;
    }

    public String getPrototype()
    {
        return prototype;
    }

    public void setPrototype(String prototype)
    {
        this.prototype = prototype;
    }

    public Integer getEvaluateType()
    {
        return evaluateType;
    }

    public void setEvaluateType(Integer evaluateType)
    {
        this.evaluateType = evaluateType;
    }

    /**
     * Every SQL builder below goes through this, so create, select, query and delete always name
     * the same table.
     */
    public static String getTableName()
    {
        return TableBuilder.getTableName(RecordCount.class);
    }

    /**
     * Matches both a SQL NULL remark and the four-character text null, so a row written with
     * either form counts as unremarked.
     */
    public static String getSelectSql()
    {
        return "select * from " + getTableName()
                + " where remark = 'null' or remark is null";
    }

    /**
     * Placeholders bind in order courseID, lessonIndex, activityIndex; a null activityIndex bound
     * here will not match a row, because SQL equality with NULL is never true.
     */
    public static String queryOneSql()
    {
        return "select * from " + getTableName() + " where courseID = ? and lessonIndex = ? and activityIndex = ?";
    }

    public static String delOneSql()
    {
        // Binds like queryOneSql: courseID, lessonIndex, activityIndex.
        return "delete from " + getTableName() + " where courseID = ? and lessonIndex = ? and activityIndex = ?";
    }

    public static String getCreateSql()
    {
        return TableBuilder.getCreateSql(RecordCount.class);
    }

    @Override
    public String toString()
    {
        // Adds nothing over BaseModel's toString; none of the fields declared here appear in it
        // unless BaseModel reads them.
        return super.toString();
    }
}
