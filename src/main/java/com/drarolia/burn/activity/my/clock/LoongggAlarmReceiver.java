/*
 * Handles each alarm broadcast built by AlarmManagerUtil.setAlarm, reading the id, interval, sound
 * mode and serialized Clock from the intent extras. onReceive first re-arms repeating alarms
 * through AlarmManagerUtil.setAlarmTime. It then compares the WeatherRealtimeDto.getObj() snapshot
 * with the clock's temperature range, AQI limit and sky condition, and returns early on any
 * mismatch. When all checks pass, it formats the current time as HH:mm and hands it to
 * showWindowNotice. That method starts sound and/or vibration, fills the alert view and shows it
 * through FloatingFunc, and its dismiss button stops them through the fields it set.
 */
package com.drarolia.burn.activity.my.clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.entity.Clock;
import com.drarolia.burn.entity.WeatherRealtimeDto;
import com.drarolia.burn.tool.Waiter;
import com.drarolia.burn.view.FloatingFunc;

import java.util.Calendar;

/**
 * Fires for each clock alarm: re-arms the next occurrence, checks current weather against the
 * clock's limits, then shows the alert with sound and/or vibration.
 */
public class LoongggAlarmReceiver extends BroadcastReceiver {

    /**
     * Set in showWindowNotice and read later by the dismiss listener, which stops and releases
     * this same player.
     */
    private MediaPlayer mediaPlayer; // 播放器

    /**
     * Held for the same reason as mediaPlayer: the dismiss listener cancels this vibrator.
     */
    private Vibrator vibrator; // 震动

    /**
     * Filled from the intent's "obj" extra and used only by the weather checks in onReceive.
     */
    private Clock clock;

    private ImageView img_skycon;

    private TextView tv_skycon;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The re-arm reuses this intent, so id, interval and the clock carry over to the next
        // firing. It comes first, so an alarm silenced by the weather below still rings next time.
        long interval = intent.getLongExtra("intervalMillis", 0);

        // An interval of 0 marks a one-shot alarm, so it is not re-armed. A daily alarm carries
        // INTERVAL_DAY and is rescheduled for now plus 86,400,000 ms.
        if (interval != 0)
            AlarmManagerUtil.setAlarmTime(context,
                    System.currentTimeMillis() + interval, intent);

        Bundle bundle = intent.getExtras();
        if(bundle != null && bundle.getSerializable("obj") != null) {
            clock = (Clock) bundle.getSerializable("obj");
            if (clock != null && clock.getId() != null && WeatherRealtimeDto.getObj()!=null) {
                WeatherRealtimeDto weatherRealtimeDto = WeatherRealtimeDto.getObj();
                if(weatherRealtimeDto.getTemperature()!=null) {
                    // The clock's temperature is a "low～high" range with ℃ stripped, so "10℃～25℃"
                    // gives ["10","25"], and a current 27 returns silently. Any other piece count
                    // skips this check.
                    String temperatureS[] = clock.getTemperature().replace("℃", "").split("～");
                    if (temperatureS != null && temperatureS.length == 2) {
                        if(Double.valueOf(weatherRealtimeDto.getTemperature())>Double.valueOf(temperatureS[1])) {
                            return;
                        }
                        if(Double.valueOf(weatherRealtimeDto.getTemperature())<Double.valueOf(temperatureS[0])) {
                            return;
                        }
                    }
                }
                // Both values must be non-empty. With a limit of "100", a current AQI of "150"
                // returns without an alert.
                if(weatherRealtimeDto.getAqi()!=null&&weatherRealtimeDto.getAqi().length()>0&&clock.getPm()!=null&&clock.getPm().length()>0){
                    if(Double.valueOf(weatherRealtimeDto.getAqi())>Double.valueOf(clock.getPm())) {
                        return;
                    }
                }

                if(weatherRealtimeDto.getSkycon()!=null&&clock.getSkycon()!=null&&clock.getSkycon().length()>0){
                    String[] SKYCON={"CLEAR_DAY","CLEAR_NIGHT","PARTLY_CLOUDY_DAY","PARTLY_CLOUDY_NIGHT","CLOUDY","RAIN","SNOW","WIND","HAZE"};
                    // The clock's condition label becomes an index into SKYCON, and current
                    // weather ranked after it suppresses the alert. For "多云" (3), CLOUDY (4) or
                    // RAIN (5) return, while CLEAR_DAY (0) passes. An unrecognized label keeps 0,
                    // so only CLEAR_DAY passes. A current value missing from SKYCON matches
                    // nothing, and the alert shows.
                    int skycon=0;
                    if(clock.getSkycon().equals("晴")) {
                        skycon = 1;
                    }else if(clock.getSkycon().equals("多云")){
                        skycon=3;
                    }else if(clock.getSkycon().equals("阴")){
                        skycon=4;
                    }else if(clock.getSkycon().equals("雨")){
                        skycon=5;
                    }else if(clock.getSkycon().equals("雪")){
                        skycon=6;
                    }
                    for(int i=0;i<SKYCON.length;i++){
                        if(weatherRealtimeDto.getSkycon().equals(SKYCON[i])){
                            if(i>skycon) {
                                return ;
                            }else{
                                break;
                            }
                        }
                    }
                }

            }

        }

        Calendar calendar = Calendar.getInstance();

        int h = calendar.get(Calendar.HOUR_OF_DAY);
        // Pads to two digits, so 7:05 becomes "07:05".
        String hh = h < 10 ? ("0" + h) : (h + "");
        hh += ":";
        int m = calendar.get(Calendar.MINUTE);
        String mm = m < 10 ? ("0" + m) : (m + "");
        hh += mm;
        // A missing extra defaults to 0, which means vibration only.
        int soundOrVibrator = intent.getIntExtra("soundOrVibrator", 0);

        showWindowNotice(hh,soundOrVibrator,context);

    }

    public void showWindowNotice(String notice,final int flag,final Context context){
        // Flag 1 or 2 plays sound and flag 0 or 2 vibrates. Flag 2 does both.
        if(flag==1||flag==2) {
            mediaPlayer = MediaPlayer.create(context,
                    R.raw.in_call_alarm);// 获取指定的音频资源文件
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
        if(flag==0||flag==2) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            long[] pattern = {100, 10, 100, 600}; // OFF/ON/OFF/ON...
            // A repeat index of 0 loops the pattern from its start until cancel() is called.
            vibrator.vibrate(pattern, 0);
        }
        View view= LayoutInflater.from(context).inflate(R.layout.clock_alert, null);
        TextView content= (TextView) view.findViewById(R.id.tv_notice_content);
        TextView tv_temperature= (TextView) view.findViewById(R.id.tv_temperature);
        img_skycon = (ImageView) view.findViewById(R.id.img_skycon);
        tv_skycon = (TextView) view.findViewById(R.id.tv_skycon);
        TextView tv_pm= (TextView) view.findViewById(R.id.tv_pm);

        // When the snapshot or one of its values is null, the matching view keeps its layout
        // default.
        if(WeatherRealtimeDto.getObj()!=null){
            WeatherRealtimeDto weatherRealtimeDto = WeatherRealtimeDto.getObj();
            if(weatherRealtimeDto.getTemperature()!=null){
                tv_temperature.setText(weatherRealtimeDto.getTemperature()+"℃");
            }
            if(weatherRealtimeDto.getAqi()!=null){
                tv_pm.setText(weatherRealtimeDto.getAqi());
            }
            if(weatherRealtimeDto.getSkycon()!=null){
                tv_skycon.setText(Waiter.weatherSkycon(weatherRealtimeDto.getSkycon()));
                img_skycon.setImageResource(Waiter.weatherSkyconImg(weatherRealtimeDto.getSkycon()));
            }
        }
        content.setText(notice);
        TextView iknow= (TextView) view.findViewById(R.id.iknonw);
        iknow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These checks use the same flag as the start-up branches, so only the player or
                // vibrator that was actually created is touched.
                if(flag==1||flag==2) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }
                if(flag==0||flag==2){
                    vibrator.cancel();
                }
                // Closes the alert only after sound and vibration have been stopped.
                FloatingFunc.close(context);
            }
        });
        FloatingFunc.show(context, view);
    }

}
