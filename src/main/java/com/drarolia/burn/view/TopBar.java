package com.drarolia.burn.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drarolia.burn.R;

/**
 * Title bar built in code by fragments that draw their own header: back button, title and an
 * optional right-hand text button.
 */
public class TopBar extends FrameLayout {

    private TextView topbar_title;

    public interface OnTopBarEventListener {
        void onBackAction(View v);
    }

    /**
     * @param rightText     text of the right-hand button; null hides it
     * @param showBack      whether the back button is shown
     * @param listener      back action; null finishes the hosting activity
     * @param rightListener click of the right-hand button
     */
    public TopBar(final Context context, String title, String rightText, boolean showBack,
                  final OnTopBarEventListener listener, View.OnClickListener rightListener) {
        super(context);
        // Orange like the screens' own bars; callers may replace it with setBackgroundResource.
        setBackgroundColor(0xFFFF6A2B);
        // attachToRoot is true, so the layout's views become children of this bar and findViewById
        // finds them.
        LayoutInflater.from(context).inflate(R.layout.view_top_bar, this, true);
        topbar_title = (TextView) findViewById(R.id.tv_top_bar_title);
        topbar_title.setText(title);

        View back = findViewById(R.id.lin_top_bar_back);
        back.setVisibility(showBack ? VISIBLE : GONE);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, a back tap finishes the host only if context is an Activity;
                // otherwise it does nothing.
                if (listener != null) {
                    listener.onBackAction(v);
                } else if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });

        // The right button is made visible and given rightListener only when rightText is
        // non-null; otherwise its visibility is left as the layout sets it.
        if (rightText != null) {
            TextView right = (TextView) findViewById(R.id.tv_top_bar_right);
            right.setText(rightText);
            right.setVisibility(VISIBLE);
            right.setOnClickListener(rightListener);
        }
    }

    public void setTitle(String title) {
        topbar_title.setText(title);
    }
}
