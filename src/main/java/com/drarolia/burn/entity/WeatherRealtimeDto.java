/*
 * Describes one weather reading: temperature, air quality, sky code and time, all as text. Two
 * static slots hold the shared data: a single current reading and a list of forecast readings.
 * Both are filled only through their setters.
 */
package com.drarolia.burn.entity;

import java.util.ArrayList;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 天气实体类（实时天气与预报）
 * </pre>
 */

public class WeatherRealtimeDto {

    /**
     * The realtime entry (weather/realtime) and the forecast (weather/forecast); null until
     * SportDHO has parsed a reply.
     */
    private static WeatherRealtimeDto obj;
    /**
     * Null until setList runs. It returns the stored list, not a copy.
     */
    private static ArrayList<WeatherRealtimeDto> list;

    public static WeatherRealtimeDto getObj() {
        return obj;
    }

    public static void setObj(WeatherRealtimeDto obj) {
        WeatherRealtimeDto.obj = obj;
    }

    public static ArrayList<WeatherRealtimeDto> getList() {
        return list;
    }

    public static void setList(ArrayList<WeatherRealtimeDto> list) {
        WeatherRealtimeDto.list = list;
    }

    /**
     * Text as received; it must be parsed to compare or format the value.
     */
    private String temperature; //温度
    private String aqi; //空气质量
    private String skycon; //天气代码，如 CLEAR_DAY
    /**
     * Seconds, not milliseconds. For example, "1700000000" must be multiplied by 1000 before use
     * as a Java millisecond time.
     */
    private String time; //时间戳（秒）

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getAqi() {
        return aqi;
    }

    public void setAqi(String aqi) {
        this.aqi = aqi;
    }

    public String getSkycon() {
        return skycon;
    }

    public void setSkycon(String skycon) {
        this.skycon = skycon;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
