/*
 * Handles broadcasts from the push SDK by dispatching on the intent action: registration and
 * custom messages are only logged, a received notification has its title, alert text and extras
 * logged, and an opened notification launches WalletMessageListActivity. Any other action is
 * logged and otherwise ignored.
 */
package com.drarolia.burn.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.drarolia.burn.activity.wallet.WalletMessageListActivity;

public class JpushReceiver extends BroadcastReceiver {

    private static final String TAG = "JpushReceiver";
    /**
     * Fetched lazily on the first broadcast and kept on this receiver instance.
     */
    private NotificationManager nm;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == nm) {
            nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // Read once here and passed to the two notification handlers, which look up fields by the
        // SDK's string keys.
        Bundle bundle = intent.getExtras();

        if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
            Log.d(TAG, "JPush用户注册成功");

        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            Log.d(TAG, "接受到推送下来的自定义消息");

        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            Log.d(TAG, "接受到推送下来的通知");
            receivingNotification(context, bundle);

        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
            Log.d(TAG, "用户点击打开了通知");
            openNotification(context, bundle);
        } else {
            Log.d(TAG, "Unhandled intent - " + intent.getAction());
        }
    }

    //接受到通知
    private void receivingNotification(Context context, Bundle bundle) {
        // Values are only logged; nothing from the notification is stored or shown by this method.
        String title = bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
        Log.d(TAG, " title : " + title);
        String message = bundle.getString("cn.jpush.android.ALERT");
        Log.d(TAG, "message : " + message);
        String extras = bundle.getString("cn.jpush.android.EXTRA");
        Log.d(TAG, "extras : " + extras);
    }

    //用户点击了通知
    private void openNotification(Context context, Bundle bundle) {
        String extras = bundle.getString("cn.jpush.android.EXTRA");
        // The launched intent carries no data from the notification, so every tapped notification
        // opens the same wallet message list.
        Intent intent = new Intent(context, WalletMessageListActivity.class);
        // 从广播接收器启动界面需要新任务栈
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
