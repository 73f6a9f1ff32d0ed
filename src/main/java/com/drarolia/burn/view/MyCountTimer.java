/*
 * Runs a countdown on a TextView button that shows a falling number with fade and zoom animations
 * on each tick. It then shows "GO" and re-enables the button. When layouts are given, it also
 * hides the timer layout and reveals the parent layout. The long constructor takes the duration,
 * interval and layouts. The short one uses TIME_COUNT with a one-second interval and no layouts.
 */
package com.drarolia.burn.view;

import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MyCountTimer extends CountDownTimer {
    private TextView btn;
    private  String endText;
    LinearLayout lin_timer;
    RelativeLayout rela_parent;
    public MyCountTimer(long millisInFuture, long countDownInterval,TextView btn, String endText,LinearLayout lin_timer,RelativeLayout rela_parent){
        super(millisInFuture, countDownInterval);
        this.btn=btn;
        this.endText=endText;
        this.lin_timer=lin_timer;
        this.rela_parent=rela_parent;
    }
    /**
     * 31000 ms gives a first tick of (31000 + 999) / 1000 - 1 = 30, so the visible count starts at
     * 30.
     */
    public static final int TIME_COUNT = 31000;


    public MyCountTimer(TextView btn,String endText){
        super(TIME_COUNT,1000);
        this.btn=btn;
        this.endText=endText;
    }

    @Override
    public void onFinish() {
        btn.setText("GO");
        btn.setEnabled(true);
        // the short constructor leaves the layouts unset
        if(lin_timer!=null){
            lin_timer.setVisibility(View.GONE);
        }
        if(rela_parent!=null){
            rela_parent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // The button is disabled on every tick so taps do nothing mid-countdown; only onFinish
        // enables it again.
        btn.setEnabled(false);
        // Seconds are rounded up, as a tick comes a little under each whole second; subtracting 1
        // makes the last tick show "GO" instead of 0; for example, 999 ms left gives 1 - 1 = 0.
        int count = (int)((millisUntilFinished+999)/1000)-1;
        //设置了倒计时的样式
        if(count>0){
            btn.setText(count+"");
        }else{
            btn.setText("GO");
        }
        //放大缩小动画
        Animation alpha=new AlphaAnimation(0,1);
        alpha.setDuration(1000);
        btn.startAnimation(alpha);

        // Scales from half size to double size around the view's centre over the same one second
        // as each tick, so each number appears to grow outward.
        ScaleAnimation scale = new ScaleAnimation(0.5f, 2f, 0.5f, 2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(1000);
        btn.startAnimation(scale);

    }
}
