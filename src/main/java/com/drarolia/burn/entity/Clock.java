/*
 * Describes one sport alarm: the time it rings, the weekdays it repeats on, the weather conditions
 * stored with it and an on/off status. A static list holds all alarms for the screens that share
 * it.
 */
package com.drarolia.burn.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 运动闹钟实体类
 * </pre>
 */

public class Clock implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Null until setClocks stores a list; the stored list is the caller's own object, so edits
     * made through either side are seen by both.
     */
    private static ArrayList<Clock> clocks;

    public static ArrayList<Clock> getClocks() {
        return clocks;
    }

    public static void setClocks(ArrayList<Clock> clocks) {
        Clock.clocks = clocks;
    }

    private String id; //32位ID
    private String time; //HH:mm
    private String cycles; //周期，如 "1,3,5,"，0=周日
    private String temperature; //温度范围 "min～max℃"
    private String skycon; //天气
    private String pm; //空气质量上限
    /**
     * Status is text, not a boolean, so compare it with "1" using equals rather than by reference.
     */
    private String status; //"1"开 "0"关
    /**
     * Both times are longs that stay 0 until set.
     */
    private long createTime; //创建时间
    private long updateTime; //修改时间

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCycles() {
        return cycles;
    }

    public void setCycles(String cycles) {
        this.cycles = cycles;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getSkycon() {
        return skycon;
    }

    public void setSkycon(String skycon) {
        this.skycon = skycon;
    }

    public String getPm() {
        return pm;
    }

    public void setPm(String pm) {
        this.pm = pm;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
