package com.drarolia.burn.activity.my;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.BaseFragmentActivity;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.UserInfo;
import com.drarolia.burn.fragment.MyFragment;
import com.drarolia.burn.service.AccountService;
import com.drarolia.burn.service.NativeDataService;
import com.drarolia.burn.tool.Waiter;

import java.util.HashMap;

/**
 * Settings, from the profile tab: change password and log out. Both rows show only when a user
 * is signed in (the same test as the profile tab's).
 */
public class SettingActivity extends BaseFragmentActivity implements View.OnClickListener {
    LinearLayout topbar_back;
    TextView topbar_title;
    LinearLayout tr_setting_pwd;
    TextView btn_setting_logout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        topbar_back = (LinearLayout) findViewById(R.id.topbar_back);
        topbar_title = (TextView) findViewById(R.id.topbar_title);
        tr_setting_pwd = (LinearLayout) findViewById(R.id.tr_setting_pwd);
        btn_setting_logout = (TextView) findViewById(R.id.btn_setting_logout);
        topbar_title.setText(getString(R.string.setting_title));

        topbar_back.setOnClickListener(this);
        tr_setting_pwd.setOnClickListener(this);
        btn_setting_logout.setOnClickListener(this);

        // Checked once in onCreate; a null or empty id hides both rows for the whole life of this
        // screen.
        if (UserInfo.getInstance().getUserId() == null || UserInfo.getInstance().getUserId().equals("")) {
            tr_setting_pwd.setVisibility(View.GONE);
            btn_setting_logout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topbar_back:
                finish();
                break;
            case R.id.tr_setting_pwd:
                Intent intent = new Intent(this, MyinfoModifyActivity.class);
                Bundle b = new Bundle();
                b.putString("modifytype", "pwd");
                intent.putExtra("b", b);
                // Started without a result; this screen does not read the password screen's
                // answer.
                startActivity(intent);
                break;
            case R.id.btn_setting_logout:
                logout();
                break;
        }
    }

    private void logout() {
        // Stops a second tap from starting a second logout; it is not enabled again, since the
        // screen finishes whatever the answer.
        btn_setting_logout.setEnabled(false);
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                // The token is still held here, so the server can end its session.
                return AccountService.getInstance().doLoginOut(new HashMap<String, Object>(), getApplicationContext(), getApplication());
            }

            @Override
            protected void onPostExecute(Integer result) {
                // The local sign-out happens whatever the server answered (no network included):
                // saved password, openid, user info and the token are cleared.
                NativeDataService.getInstance().deleteRegisterInfo(getApplicationContext());
                // The profile tab redraws and the records tab reloads on their next onResume.
                MyFragment.loginback = true;
                SystemConfig.tokenchange_card = true;
                // The application context is passed because this screen finishes on the next line.
                Waiter.alertErrorMessage(getString(R.string.setting_logout_done), getApplicationContext());
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
