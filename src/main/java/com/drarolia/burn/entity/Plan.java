/*
 * Describes one workout record in a list: id, start time, weekday, distance, moving time, pace,
 * calories, a map image URL, activity type and source. Numbers the reply sends as text stay
 * strings. Times and counts are boxed, so a missing value reads null rather than 0.
 */
package com.drarolia.burn.entity;

import java.io.Serializable;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 运动记录列表项实体类（api/sport/data 的 sportData 项）
 * </pre>
 */

public class Plan implements Serializable {

    /**
     * Fixed so that serialized records stay readable while the fields are unchanged; the class is
     * Serializable, so records can be passed on whole.
     */
    private static final long serialVersionUID = 1L;
    private String id; //记录ID
    /**
     * Epoch milliseconds in a Long; null when the reply carries no time.
     */
    private Long createTime; //时间戳（毫秒）
    /**
     * Boxed Integer, null when absent. The range and which day counts first come from the server
     * and are not checked here.
     */
    private Integer eventWeekday; //周的第几天
    /**
     * Text such as "5.20"; callers must parse it before doing arithmetic.
     */
    private String activityDistance; //距离（公里）
    /**
     * Whole seconds. For example, 3725 splits into 1 h, 2 min and 5 s by dividing by 3600 and then
     * by 60.
     */
    private Integer movingTime; //移动时间（秒）
    private String avgPace; //平均配速
    private String calories; //卡路里
    private String staticMap; //规划地图URL
    private String runType; //运动方式 run/walk/bike/swim
    private String source; //来源

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public Integer getEventWeekday() {
        return eventWeekday;
    }

    public void setEventWeekday(Integer eventWeekday) {
        this.eventWeekday = eventWeekday;
    }

    public String getActivityDistance() {
        return activityDistance;
    }

    public void setActivityDistance(String activityDistance) {
        this.activityDistance = activityDistance;
    }

    public Integer getMovingTime() {
        return movingTime;
    }

    public void setMovingTime(Integer movingTime) {
        this.movingTime = movingTime;
    }

    public String getAvgPace() {
        return avgPace;
    }

    public void setAvgPace(String avgPace) {
        this.avgPace = avgPace;
    }

    public String getCalories() {
        return calories;
    }

    public void setCalories(String calories) {
        this.calories = calories;
    }

    public String getStaticMap() {
        return staticMap;
    }

    public void setStaticMap(String staticMap) {
        this.staticMap = staticMap;
    }

    public String getRunType() {
        return runType;
    }

    public void setRunType(String runType) {
        this.runType = runType;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
