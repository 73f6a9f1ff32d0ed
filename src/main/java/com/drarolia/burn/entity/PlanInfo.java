/*
 * Serializable holder for one workout's summary: identity, distance, elevation, heart rate,
 * cadence, pace, calories, date parts, map data and device, each behind a plain getter/setter
 * pair. Most measures are kept as strings, while time, moving time and the date parts are boxed
 * Long/Integer and so may be null. A private static slot holds one shared instance for the whole
 * process. It starts null and is changed only through setPlanInfo, so callers must set it before
 * reading it.
 */
package com.drarolia.burn.entity;

import java.io.Serializable;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 运动计划实体类
 * </pre>
 */

public class PlanInfo implements Serializable {

    /**
     * Static, so it is never written by serialization, and a deserialized PlanInfo leaves it
     * untouched.
     */
    private static PlanInfo planInfo;
    /**
     * Java serialization rejects a stream whose version id differs from this value, so changing it
     * makes earlier serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;
    private String planId; //跑步的ID
    private String source; //运动类型
    private String runType; //运动方式
    /**
     * Kept as an opaque string; nothing in this class parses or checks it.
     */
    private String json; // 跑步数据
    private String activityDistance; //跑步距离
    private String maxElevation; //最大海拔
    private String acsent; //累计爬升
    private String descent; //累计下降
    /**
     * Despite the name this is a single string, and this class sets no format for it.
     */
    private String mapDataList; //坐标点的上传
    /**
     * Boxed and null until set, so unboxing getTime() into a long throws NullPointerException if
     * no time was stored.
     */
    private Long time; //时间戳

    private String avgCadence; //平均步频
    private String maxCadence; //最大步频
    private String maxSpeed; //最大速度
    private String maxHr; //最大心率
    private String avgHr; // 平均心率
    private String avgPace; //平均配速
    private String stepLength; //步幅
    /**
     * Boxed like the date fields below; the unit is not fixed by this class.
     */
    private Integer movingTime; // 移动时间
    private String activityType; // 运动类型
    private String calories; // 卡路里
    private String coin; // 跑币
    /**
     * The date parts are stored independently of time, and nothing here keeps them consistent with
     * it.
     */
    private Integer eventYear; //事件发生的年
    private Integer eventMonth; // 事件发生的月
    private Integer eventDay; // 事件发生的日
    /**
     * The field name is used as it stands by its accessors. Because serialVersionUID is fixed,
     * renaming the field would make a stored value be dropped without error on deserialization.
     */
    private Integer eventYearEeek;// 年的第几周
    private Integer eventWeekday; // 周的第几天
    private Integer eventHour; // 事件发生的小时
    private String staticMap; //规划地图URL
    private String device; //设备
    private String totalStrides;//总步数


    /**
     * Returns whatever setPlanInfo last stored, or null if it was never called.
     */
    public static PlanInfo getPlanInfo() {
        return planInfo;
    }

    /**
     * Overwrites the single shared slot for every caller; passing null clears it.
     */
    public static void setPlanInfo(PlanInfo planInfo) {
        PlanInfo.planInfo = planInfo;
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getMaxCadence() {
        return maxCadence;
    }

    public void setMaxCadence(String maxCadence) {
        this.maxCadence = maxCadence;
    }

    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public String getAvgCadence() {
        return avgCadence;
    }

    public void setAvgCadence(String avgCadence) {
        this.avgCadence = avgCadence;
    }

    public String getAvgPace() {
        return avgPace;
    }

    public void setAvgPace(String avgPace) {
        this.avgPace = avgPace;
    }

    public String getStepLength() {
        return stepLength;
    }

    public void setStepLength(String stepLength) {
        this.stepLength = stepLength;
    }

    public String getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(String maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public String getMaxHr() {
        return maxHr;
    }

    public void setMaxHr(String maxHr) {
        this.maxHr = maxHr;
    }

    public String getAvgHr() {
        return avgHr;
    }

    public void setAvgHr(String avgHr) {
        this.avgHr = avgHr;
    }

    public String getTotalStrides() {
        return totalStrides;
    }

    public void setTotalStrides(String totalStrides) {
        this.totalStrides = totalStrides;
    }

    public String getMaxElevation() {
        return maxElevation;
    }

    public void setMaxElevation(String maxElevation) {
        this.maxElevation = maxElevation;
    }

    public String getMapDataList() {
        return mapDataList;
    }

    public void setMapDataList(String mapDataList) {
        this.mapDataList = mapDataList;
    }

    public String getAcsent() {
        return acsent;
    }

    public void setAcsent(String acsent) {
        this.acsent = acsent;
    }

    public String getDescent() {
        return descent;
    }

    public void setDescent(String descent) {
        this.descent = descent;
    }

    public String getCoin() {
        return coin;
    }

    public void setCoin(String coin) {
        this.coin = coin;
    }

    /**
     * May return null; check before arithmetic.
     */
    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getCalories() {
        return calories;
    }

    public void setCalories(String calories) {
        this.calories = calories;
    }

    public Integer getMovingTime() {
        return movingTime;
    }

    public void setMovingTime(Integer movingTime) {
        this.movingTime = movingTime;
    }

    public String getActivityDistance() {
        return activityDistance;
    }

    public void setActivityDistance(String activityDistance) {
        this.activityDistance = activityDistance;
    }

    public String getStaticMap() {
        return staticMap;
    }

    public void setStaticMap(String staticMap) {
        this.staticMap = staticMap;
    }

    public Integer getEventYear() {
        return eventYear;
    }

    public void setEventYear(Integer eventYear) {
        this.eventYear = eventYear;
    }

    public Integer getEventMonth() {
        return eventMonth;
    }

    public void setEventMonth(Integer eventMonth) {
        this.eventMonth = eventMonth;
    }

    public Integer getEventDay() {
        return eventDay;
    }

    public void setEventDay(Integer eventDay) {
        this.eventDay = eventDay;
    }

    public Integer getEventHour() {
        return eventHour;
    }

    public void setEventHour(Integer eventHour) {
        this.eventHour = eventHour;
    }

    public Integer getEventWeekday() {
        return eventWeekday;
    }

    public void setEventWeekday(Integer eventWeekday) {
        this.eventWeekday = eventWeekday;
    }

    /**
     * Shares the field's spelling, so callers and serialized data depend on this exact name.
     */
    public Integer getEventYearEeek() {
        return eventYearEeek;
    }

    public void setEventYearEeek(Integer eventYearEeek) {
        this.eventYearEeek = eventYearEeek;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getRunType() {
        return runType;
    }

    public void setRunType(String runType) {
        this.runType = runType;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
