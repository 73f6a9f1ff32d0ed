/*
 * Serializable summary of one week of activity: total distance and count as strings, year and
 * month labels, and the list of Plan entries for that week. Two public static slots hold a shared
 * current Sports and a shared list of them. Both start null and can be read or replaced through
 * the static accessors.
 */
package com.drarolia.burn.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 周运动的实体类
 * </pre>
 */

public class Sports implements Serializable {

    private String sportDistance; //周运动总距离
    private String sportCount; //周运动数量
    private String year; //周运动年
    private String month; //周运动月
    /**
     * Held by reference, so changes made through the list returned by getSportData alter this
     * object.
     */
    private ArrayList<Plan> sportData; //周运动数据
    /**
     * Public and static, so code can assign them directly as well as through the setters, and they
     * are not serialized with an instance.
     */
    public static Sports sports;
    public static ArrayList<Sports> sportsArrayList;

    public static ArrayList<Sports> getSportsArrayList() {
        return sportsArrayList;
    }

    public static void setSportsArrayList(ArrayList<Sports> sportsArrayList) {
        Sports.sportsArrayList = sportsArrayList;
    }

    public String getSportDistance() {
        return sportDistance;
    }

    public void setSportDistance(String sportDistance) {
        this.sportDistance = sportDistance;
    }

    public String getSportCount() {
        return sportCount;
    }

    public void setSportCount(String sportCount) {
        this.sportCount = sportCount;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public ArrayList<Plan> getSportData() {
        return sportData;
    }

    public void setSportData(ArrayList<Plan> sportData) {
        this.sportData = sportData;
    }

    public static Sports getSports() {
        return sports;
    }

    public static void setSports(Sports sports) {
        Sports.sports = sports;
    }
}
