/*
 * Keeps the workout summary card in one shared object: distances per activity as doubles, the
 * workout count and the total time as text. getInstance creates it on first use; every caller then
 * reads and writes the same fields.
 */
package com.drarolia.burn.entity;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 运动卡片实体类（单例，api/sport/card 的 data）
 * </pre>
 */

public class SportCard {

    private static SportCard sportCard;

    /**
     * Created once and never reset, so old totals remain until the setters overwrite them.
     */
    public static SportCard getInstance() {
        if (sportCard == null) {
            sportCard = new SportCard();
        }
        return sportCard;
    }

    private double run; //跑步公里数
    private double walk; //步行公里数
    private double bike; //骑车公里数
    private double swim; //游泳公里数
    /**
     * A primitive int, so it reads 0 before any data is set.
     */
    private int num; //运动次数
    /**
     * Kept as the text the server sends; no unit or format is imposed here.
     */
    private String time; //运动时长

    public double getRun() {
        return run;
    }

    public void setRun(double run) {
        this.run = run;
    }

    public double getWalk() {
        return walk;
    }

    public void setWalk(double walk) {
        this.walk = walk;
    }

    public double getBike() {
        return bike;
    }

    public void setBike(double bike) {
        this.bike = bike;
    }

    public double getSwim() {
        return swim;
    }

    public void setSwim(double swim) {
        this.swim = swim;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
