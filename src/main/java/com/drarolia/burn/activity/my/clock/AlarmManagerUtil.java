package com.drarolia.burn.activity.my.clock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.drarolia.burn.entity.Clock;
import com.drarolia.burn.tool.Waiter;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Schedules clock alarms through AlarmManager, each under its own request code, and re-arms or
 * cancels them by that code.
 */
public class AlarmManagerUtil {

    /**
     * Next free request code. Codes 0 to clockID-1 are the ones in use. clearAlarm cancels that
     * range, then the codes after it while each still has a PendingIntent (alarms set before a
     * restart, when clockID starts from 0 again).
     */
    public static int clockID = 0;

    /**
     * 按绝对时间(毫秒)重新设置闹钟，窗口长度一分钟
     * @param context
     * @param triggerAtTime 触发时间
     * @param intent        原闹钟的 intent
     */
    public static void setAlarmTime(Context context, long triggerAtTime, Intent intent) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Same request code and receiver as setAlarm, so FLAG_UPDATE_CURRENT reuses that alarm's
        // PendingIntent and setWindow replaces it.
        PendingIntent sender = PendingIntent.getBroadcast(context, intent.getIntExtra("id", 0), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Below KitKat nothing is re-armed here; setRepeating in setAlarm repeats those alarms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setWindow(AlarmManager.RTC_WAKEUP, triggerAtTime, 60 * 1000, sender);
        }

    }

    /**
     * 取消指定ID的闹钟
     * @param context
     * @param ALARM_ACTION
     * @param ALARM_ID
     */
    public static void cancelAlarm(Context context, String ALARM_ACTION, int ALARM_ID) {
        // Extras don't take part in PendingIntent matching, so a bare intent to the receiver with
        // the same request code finds the alarm.
        Intent intent = new Intent(context, LoongggAlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, ALARM_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    /**
     * @param context
     * @param alarmType 闹钟类型
     * @param hour      小时
     * @param min       分钟
     * @param ALARM_ID  闹钟ID
     * @param week      天
     * @param clock     响应对象
     * @param soundOrVibrator   0 震动、1 声音、2震动加声音
     */
    public static void setAlarm(Context context, int alarmType, int hour, int min, int ALARM_ID, int week, Clock clock,int soundOrVibrator) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Seconds are set to 1. Milliseconds keep the current value.
        calendar.set(year, month, day, hour, min, 1);
        long interval = 0;
        // alarmType only picks the repeat interval: RTC gives daily, ELAPSED_REALTIME_WAKEUP gives
        // weekly, anything else gives 0. The alarm itself is always RTC_WAKEUP.
        switch (alarmType) {
            case AlarmManager.ELAPSED_REALTIME:
                break;
            case AlarmManager.RTC_WAKEUP:
                break;
            case AlarmManager.RTC:
                interval = AlarmManager.INTERVAL_DAY;
                break;
            case AlarmManager.ELAPSED_REALTIME_WAKEUP:
                interval = AlarmManager.INTERVAL_DAY * 7;
                break;
            default:
                break;
        }
        Intent intent = new Intent(context, LoongggAlarmReceiver.class);
        intent.putExtra("intervalMillis", interval); // 设置重复闹钟间隔,
        intent.putExtra("id", ALARM_ID);
        intent.putExtra("soundOrVibrator", soundOrVibrator);
        Bundle bundle=new Bundle();
        bundle.putSerializable("obj",clock);
        intent.putExtras(bundle);
        PendingIntent sender = PendingIntent.getBroadcast(context, ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The trigger is 59 s early, e.g. 07:30:01 becomes 07:29:02, then calMethod moves it to
        // the right day.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 使用绝对时间唤醒，窗口长度一分钟
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP,
                    calMethod(week,calendar.getTimeInMillis() - 59 * 1000), 60 * 1000, sender);
        } else {
            // This one-shot uses today's time without the shift or the day adjustment.
            if (alarmType == AlarmManager.RTC_WAKEUP) { // 仅单次执行
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
            } else {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                calMethod(week,calendar.getTimeInMillis() - 59 * 1000), interval, sender);
            }
        }
    }


    /**
     * week is 1 (Monday) to 7 (Sunday), or 0 for daily. Returns time moved forward by whole days
     * to the next matching occurrence.
     */
    private static long calMethod(int week,long time){
            // 第一次一般是分提醒前一分钟提醒
            if (week != 0) {
                long week7 = 1000 * 60 * 60 * 24 * 7;
                // Convert Calendar's Sunday=1..Saturday=7 to Monday=1..Sunday=7 so it compares
                // with week.
                int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                if (Calendar.SUNDAY == today) {
                    today = 7;
                } else if (Calendar.MONDAY == today) {
                    today = 1;
                } else if (Calendar.TUESDAY == today) {
                    today = 2;
                } else if (Calendar.WEDNESDAY == today) {
                    today = 3;
                } else if (Calendar.THURSDAY == today) {
                    today = 4;
                } else if (Calendar.FRIDAY == today) {
                    today = 5;
                } else if (Calendar.SATURDAY == today) {
                    today = 6;
                }
                if (week == today) {
                    if (time <= System.currentTimeMillis()) {
                        // 如果当前日期已经过去，将本次任务放到未来一个星期
                        time=time+week7;
                    }
                } else if (week > today) {
                    // Today Tuesday (2), week Friday (5): 3 days ahead.
                    int day = week - today;
                    // 本周提醒
                    time=time+day*24*3600*1000;
                } else if (week < today) {
                    // 下周提醒
                    int day = week-today+7;
                    // Today Wednesday (3), week Monday (1): 1-3+7 = 5 days ahead. At most 6 days,
                    // so the int product fits.
                    time=time+day*24*3600*1000;
                }
            }else{
                // Daily alarm whose time already passed today moves to tomorrow.
                if (time <= System.currentTimeMillis()) {
                    time = time+(AlarmManager.INTERVAL_DAY);
                }
            }
            return time;
    }

    /**
     * 初始化开启所有闹钟
     * @param clockList
     * @param context
     */
    public static void initAlarm(ArrayList<Clock> clockList, Context context){
        if(clockList==null) return;
        for(int i=0;i<clockList.size();i++){
            Clock clock=clockList.get(i);
            // A clock with status "0" is skipped; the clocks after it are still scheduled.
            if(clock.getStatus().equals("0")){
                continue;
            }
            if(clock.getCycles()==null||clock.getTime()==null) continue;
            // time is "HH:mm". Non-numeric parts throw NumberFormatException.
            String times[]=clock.getTime().split(":");
            if(Waiter.getcycles(clock.getCycles()).equals("每天")){
                AlarmManagerUtil.setAlarm(context, AlarmManager.RTC, Integer.parseInt(times[0]), Integer.parseInt(times[1]), AlarmManagerUtil.clockID, 0, clock,2);
                AlarmManagerUtil.clockID++;
            }else{
                // cycles is a comma-separated list of weekdays 0 (Sunday) to 6. Each weekday gets its
                // own request code and a weekly interval; empty entries are skipped. calMethod
                // counts Sunday as 7.
                String[] cycles=clock.getCycles().split(",");
                for(int j=0;j<cycles.length;j++){
                    if(cycles[j].length()>0){
                        int week=Integer.parseInt(cycles[j]);
                        AlarmManagerUtil.setAlarm(context,AlarmManager.ELAPSED_REALTIME_WAKEUP, Integer.parseInt(times[0]), Integer.parseInt(times[1]), AlarmManagerUtil.clockID, week==0?7:week, clock,2);
                        AlarmManagerUtil.clockID++;
                    }
                }
            }
        }
    }

    /**
     * 清空所有闹钟
     * @param context
     */
    public static void clearAlarm(Context context){
        for(int i=0;i<AlarmManagerUtil.clockID||PendingIntent.getBroadcast(context,i,new Intent(context,LoongggAlarmReceiver.class),PendingIntent.FLAG_NO_CREATE)!=null;i++){
            AlarmManagerUtil.cancelAlarm(context,"",i);
        }
        // Reset so the next initAlarm hands out codes from 0 again.
        AlarmManagerUtil.clockID=0;
    }
}
