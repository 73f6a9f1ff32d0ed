/*
 * Runs a verification-code resend countdown on a TextView. Each tick blocks clicks, shows the
 * remaining whole seconds followed by a Chinese "resend in N seconds" label, and colours the first
 * two characters red. On finish it restores clicking, shows a "get code again" prompt, and picks
 * one of two background drawables depending on the fromMain flag.
 */
package com.drarolia.burn.view;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.drarolia.burn.R;

public class CountDownTimerUtils extends CountDownTimer  {
    private TextView mTextView;
    /**
     * Defaults to false, so the three-argument constructor always ends on the white background.
     */
    private boolean fromMain = false;

    public CountDownTimerUtils(TextView textView, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.mTextView = textView;
    }

    public CountDownTimerUtils(TextView textView, long millisInFuture, long countDownInterval, boolean fromMain) {
        super(millisInFuture, countDownInterval);
        this.mTextView = textView;
        this.fromMain = fromMain;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        mTextView.setClickable(false);//设置不可点击
        mTextView.setText((millisUntilFinished + 999) / 1000 + "秒后重新发送");  //设置倒计时时间，不足一秒按一秒

        // The span is rebuilt from the plain text just set, so the red colour covers only this
        // tick's text.
        Spannable span = new SpannableString(mTextView.getText().toString());  //获取按钮上的文字
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.RED);
        // Only characters 0 and 1 turn red. For a count of 59 that is exactly the number, but for
        // 5 it is the digit plus the first label character.
        span.setSpan(foregroundColorSpan, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mTextView.setText(span);
    }

    @Override
    public void onFinish() {
        mTextView.setText("重新获取验证码");
        mTextView.setClickable(true);//重新获得点击
        if(fromMain){
            mTextView.setBackgroundResource(R.drawable.bg_shap_grayf5);
        }else{
            mTextView.setBackgroundResource(R.drawable.bg_shap_white_80);
        }
    }

}
