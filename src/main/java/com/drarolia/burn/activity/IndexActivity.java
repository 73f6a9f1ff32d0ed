/*
 * Splash screen that waits two seconds and then hands the user to MainActivity. Before the wait it
 * shows its layout, turns off stored fingerprint verification when the device lacks support,
 * checks location permissions and starts RemindService. When the delay ends it requests system
 * parameters in the background and loads stored login info if no access token is held. It then
 * rebuilds alarms from the database, opens MainActivity and closes itself. The delayed step shares
 * the handler with onDestroy, which cancels it if the activity goes away first.
 */
package com.drarolia.burn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.my.clock.AlarmManagerUtil;
import com.drarolia.burn.entity.Clock;
import com.drarolia.burn.entity.Login;
import com.drarolia.burn.fingerprintlib.core.FingerprintCore;
import com.drarolia.burn.service.AccountService;
import com.drarolia.burn.service.NativeDataService;
import com.drarolia.burn.service.RemindService;
import com.drarolia.burn.tool.DBHelper;
import com.drarolia.burn.tool.PermisionUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class IndexActivity extends BaseActivity {
    Context context;
    private FingerprintCore mFingerprintCore;
    /**
     * Created during construction on the main thread, so the posted runnable runs on the UI
     * thread, where starting activities is allowed.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT means an existing task was only brought forward, so the
        // splash closes at once, before any layout, service start or delayed hand-off.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_index);
        context = this;
        initFingerprintCore();
        //权限检查
        PermisionUtils.verifyLocationPermissions(this);
        startService(new Intent(context, RemindService.class));

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //加载系统参数
                getSysParam();
                //加载登录信息
                if (Login.getInstance().getAccess_token() == null) {
                    NativeDataService.getInstance().loadLoginInfo(context, null);
                }
                initClock(IndexActivity.this);
                // MainActivity is started first and the splash is finished after, so Back from
                // MainActivity does not return to the splash.
                Intent intent = new Intent(context, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Back during the splash must not still open MainActivity when the delay ends.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Reads the stored clocks through DBHelper, then clears the registered alarms before
     * registering the list again; the clear must come first or alarms already set would be added
     * twice.
     */
    private void initClock(Context context) {
        DBHelper dbHelper = new DBHelper(context);
        ArrayList<Clock> clockList = dbHelper.quereyClock(context, "");
        //暂时以删除所有闹铃为处理
        AlarmManagerUtil.clearAlarm(context);
        AlarmManagerUtil.initAlarm(clockList, context);
    }

    //获取系统参数
    private void getSysParam() {
        // Runs without waiting: the count returned by dogetSysParam is ignored, since
        // onPostExecute is empty, and the hand-off does not wait for it.
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                HashMap<String, Object> parmsMap = new HashMap<String, Object>();
                return AccountService.getInstance().dogetSysParam(parmsMap, getApplicationContext(), null);
            }

            @Override
            protected void onPostExecute(Integer result) {
            }
        };
        task.execute();
    }

    private void initFingerprintCore() {
        mFingerprintCore = new FingerprintCore(this);
        // Only an unsupported device changes the stored flag; a supported one keeps whatever value
        // was saved before.
        if (!mFingerprintCore.isSupport()) {
            NativeDataService.getInstance().saveFingerVerify(this, false);
        }
    }
}
