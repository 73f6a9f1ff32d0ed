/*
 * Holds one points history entry: distance, points, activity type and creation time, with points
 * and distance kept as text as received.
 */
package com.drarolia.burn.entity;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 积分记录实体类
 * </pre>
 */

public class MetroPointsHistoryModel {

    private String distance; //距离
    /**
     * As text, the leading "-" stays visible to callers; for example "-20" marks an entry of the
     * kind the existing note describes, while "20" does not.
     */
    private String coin; //积分，"-"开头为圈存
    private String action; //BIKE/RUN/WALK/SWIM
    /**
     * Boxed, so a missing time reads null rather than 0.
     */
    private Long createTime; //时间戳（毫秒）

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getCoin() {
        return coin;
    }

    public void setCoin(String coin) {
        this.coin = coin;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }
}
