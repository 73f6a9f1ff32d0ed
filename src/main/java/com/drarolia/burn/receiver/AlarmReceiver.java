/*
 * Reacts to a scheduled reminder broadcast by formatting the current local time as a zero-padded
 * hours-and-minutes string and showing it in a floating window whose acknowledge button closes
 * that window through FloatingFunc.
 */
package com.drarolia.burn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.view.FloatingFunc;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) { // 提示框
        // 响应定时提醒
        Calendar calendar = Calendar.getInstance();
        // HOUR_OF_DAY gives 0-23, so the text is 24-hour; for example 9:05 becomes "09:05" and
        // 14:30 stays "14:30".
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        String time = "";
        if (hour < 10) {// 小时小于10的时候自动补0
            time = "0" + hour + ":";
        } else {
            time = hour + ":";
        }
        int minute = calendar.get(Calendar.MINUTE);
        if (minute < 10) {
            time = time + "0" + minute;
        } else {
            time = time + minute;
        }

        showWindowNotice(time, context);

    }

    /**
     * 显示提示信息
     *
     * @param content 内容
     */
    public void showWindowNotice(String content, final Context context) {
        // Inflated with a null parent, so the layout root's parameters are not applied; the view
        // is handed to FloatingFunc.show rather than attached to an activity.
        View view = LayoutInflater.from(context).inflate(R.layout.clock_alert, null);
        TextView contentText = (TextView) view.findViewById(R.id.tv_notice_content);
        contentText.setText(content);
        TextView iknonw = (TextView) view.findViewById(R.id.iknonw);
        iknonw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FloatingFunc.close(context);
            }
        });

        FloatingFunc.show(context, view);
    }
}
