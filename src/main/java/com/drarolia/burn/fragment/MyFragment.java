/*
 * Shows the account tab: the user's nickname, avatar and coin total, a fingerprint toggle, and
 * rows that open settings, avatar/profile, wallet, files, link, about and clock screens. On
 * creation, and on resume when loginback is set, initData reloads stored login data if there is no
 * user id and the token is missing or past its expiry. It then either fetches the profile in the
 * background through getUserInfo or paints the current UserInfo directly through setUserinfo. Rows
 * that need an account send a guest to LoginActivity. For the wallet and link rows, fromLogin and
 * loginsource remember the tap, so loginfinish in onResume can open that screen once a token
 * exists.
 */
package com.drarolia.burn.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.drarolia.burn.R;
import com.drarolia.burn.activity.LoginActivity;
import com.drarolia.burn.activity.SubwayBaseActivity;
import com.drarolia.burn.activity.my.AboutUsActivity;
import com.drarolia.burn.activity.my.MyClockListActivity;
import com.drarolia.burn.activity.my.MyFilesActivity;
import com.drarolia.burn.activity.my.MyinfoActivity;
import com.drarolia.burn.activity.my.SettingActivity;
import com.drarolia.burn.activity.wallet.WalletActivity;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.Login;
import com.drarolia.burn.entity.UserInfo;
import com.drarolia.burn.service.NativeDataService;
import com.drarolia.burn.service.UserService;
import com.drarolia.burn.tool.Waiter;
import com.drarolia.burn.view.rounded.RoundedImageView;

import java.util.HashMap;
import java.util.Map;

public class MyFragment extends Fragment implements View.OnClickListener{

    //我的
    TableRow tr_my_settings, tr_my_clock, tr_my_link, tr_my_archives, tr_my_about, tr_my_help,tr_my_wallet,tr_my_declaration;
    TextView tv_my_coin,tv_nickname,tv_msgcount;
    LinearLayout lin_manage_wallet,lin_transfers;
    RoundedImageView img_my_head;
    ImageView img_my_edit;
    ToggleButton switch_finger;

    private Activity mainActivity;
    /**
     * Static so another screen can raise it without a reference to this fragment, as
     * MyLinkFragment does after opening its browser; onResume then reruns initData and clears it.
     */
    public static boolean loginback = false;
    /**
     * Set only when the wallet or link row sends a guest to login; loginfinish reads it on the
     * next resume and clears it whether or not a token was obtained.
     */
    private boolean fromLogin = false;
    /**
     * Holds "wallet" or "link" after such a tap; any other value makes loginfinish open nothing.
     */
    private String loginsource = "";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View fragmentView = inflater.inflate(R.layout.fragment_my, container, false);

        // Kept for building intents, loading images and service calls, including from the
        // background callbacks in getUserInfo.
        mainActivity = getActivity();

        tv_msgcount = (TextView) fragmentView.findViewById(R.id.tv_msgcount);
        tv_nickname= (TextView) fragmentView.findViewById(R.id.tv_nickname);

        tv_my_coin= (TextView) fragmentView.findViewById(R.id.tv_my_coin);
        tr_my_wallet= (TableRow) fragmentView.findViewById(R.id.tr_my_wallet);
        tr_my_wallet.setOnClickListener(this);

        tr_my_declaration= (TableRow) fragmentView.findViewById(R.id.tr_my_declaration);
        tr_my_declaration.setOnClickListener(this);

        tr_my_archives= (TableRow) fragmentView.findViewById(R.id.tr_my_archives);
        tr_my_archives.setOnClickListener(this);
        tr_my_link= (TableRow) fragmentView.findViewById(R.id.tr_my_link);
        tr_my_link.setOnClickListener(this);
        tr_my_about= (TableRow) fragmentView.findViewById(R.id.tr_my_about);
        tr_my_about.setOnClickListener(this);
        tr_my_help= (TableRow) fragmentView.findViewById(R.id.tr_my_help);
        tr_my_help.setOnClickListener(this);
        tr_my_settings= (TableRow) fragmentView.findViewById(R.id.tr_my_settings);
        tr_my_settings.setOnClickListener(this);
        tr_my_clock= (TableRow) fragmentView.findViewById(R.id.tr_my_clock);
        tr_my_clock.setOnClickListener(this);

        img_my_edit= (ImageView) fragmentView.findViewById(R.id.img_my_edit);
        img_my_edit.setOnClickListener(this);

        //获取头像
        img_my_head= (RoundedImageView) fragmentView.findViewById(R.id.img_my_head);
        img_my_head.setOnClickListener(this);

        switch_finger= (ToggleButton) fragmentView.findViewById(R.id.switch_finger);
        // Runs before the toggle is set up and may start a background profile fetch that finishes
        // after this method returns.
        initData();

        //增加钱包信息
        NativeDataService.getInstance().loadWallet(mainActivity);

        // The stored state is applied before the listener is attached, so restoring it does not
        // fire onCheckedChanged and save it again.
        if(SystemConfig.openedFinger){
            switch_finger.setChecked(true);
        }else{
            switch_finger.setChecked(false);
        }
        // Each user flip copies the new state into SystemConfig.openedFinger and passes it to
        // saveFingerVerify for storage.
        switch_finger.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if(isChecked == true)
                {
                    SystemConfig.openedFinger=true;
                }
                else {
                    SystemConfig.openedFinger=false;
                }
                NativeDataService.getInstance().saveFingerVerify(mainActivity,SystemConfig.openedFinger);
            }
        });

        return fragmentView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tr_my_settings:
                startActivity(new Intent(mainActivity, SettingActivity.class));
                break;

            // The avatar and edit icon share one branch: a null or empty user id counts as signed
            // out and leads to LoginActivity, otherwise to MyinfoActivity; both intents carry an
            // empty Bundle under "b".
            case R.id.img_my_head:
            case R.id.img_my_edit:
                if (UserInfo.getInstance().getUserId() == null || UserInfo.getInstance().getUserId().equals("")) {
                    Intent intentMyinfo = new Intent(mainActivity, LoginActivity.class);
                    intentMyinfo.putExtra("b", new Bundle());
                    mainActivity.startActivity(intentMyinfo);
                }else{
                    Intent intentMyinfo = new Intent(mainActivity, MyinfoActivity.class);
                    intentMyinfo.putExtra("b", new Bundle());
                    mainActivity.startActivity(intentMyinfo);
                }
                break;

            case R.id.tr_my_wallet:
                if (UserInfo.getInstance().getUserId() == null || UserInfo.getInstance().getUserId().equals("")) {
                    Intent intent = new Intent(mainActivity, LoginActivity.class);
                    // Remembering the source lets loginfinish open the wallet on its own when this
                    // tab resumes with a token.
                    fromLogin = true;
                    loginsource="wallet";
                    intent.putExtra("b", new Bundle());
                    mainActivity.startActivity(intent);
                }else{
                    startActivity(new Intent(mainActivity, WalletActivity.class));
                }
                break;

            // Unlike wallet and link, this login detour leaves fromLogin unset, so the files
            // screen is not opened after signing in.
            case R.id.tr_my_archives:
                if (UserInfo.getInstance().getUserId() == null || UserInfo.getInstance().getUserId().equals("")) {
                    Intent intent = new Intent(mainActivity, LoginActivity.class);
                        intent.putExtra("b", new Bundle());
                        mainActivity.startActivity(intent);
                }else {
                    startActivity(new Intent(mainActivity, MyFilesActivity.class));
                }
                break;
            case R.id.tr_my_link:
                if (UserInfo.getInstance().getUserId() == null || UserInfo.getInstance().getUserId().equals("")) {
                    Intent intent2 = new Intent(mainActivity, LoginActivity.class);
                    fromLogin = true;
                    loginsource="link";
                    intent2.putExtra("b", new Bundle());
                    mainActivity.startActivity(intent2);
                }
                else{
                    // MyLinkFragment is requested by name through the "target" extra of
                    // SubwayBaseActivity.
                    Intent linkintent = new Intent(mainActivity, SubwayBaseActivity.class);
                    linkintent.putExtra("target", "MyLinkFragment");
                    startActivity(linkintent);
                }
                break;
            case R.id.tr_my_about:
                startActivity(new Intent(mainActivity, AboutUsActivity.class));
                break;
            case R.id.tr_my_clock:
                startActivity(new Intent(mainActivity, MyClockListActivity.class));
                break;
        }
    }

    public void initData() {
        // The stored login data is consulted only when no user is loaded in memory.
        if(UserInfo.getInstance().getUserId() == null || UserInfo.getInstance().getUserId().equals("")) {
            Login loginuserinfo = Login.getInstance();
            // Reload when any login field is missing or the time since login exceeds the expiry;
            // for example an expires_in of "3600.0" has its ".0" removed and parses to 3600, which
            // is compared with currentTimeMillis minus the login time.
            if (loginuserinfo.getAccess_token() == null
                    || loginuserinfo.getLoginTime() == null
                    || loginuserinfo.getExpires_in() == null
                    || System.currentTimeMillis() - loginuserinfo.getLoginTime() > Double.parseDouble(loginuserinfo.getExpires_in().replace(".0",""))){
                NativeDataService.getInstance().loadLoginInfo(mainActivity, null);
            }
        }
        // A non-null token goes to the server fetch; an empty token also takes this branch, where
        // getUserInfo does nothing and the views keep their current content.
        if(Login.getInstance().getAccess_token()!=null) {
            getUserInfo();
        }else{
            setUserinfo();
        }
    }
    /**
     * Runs doUserInfo off the main thread with the token under "access_token"; a result of 0
     * counts as success and the refreshed UserInfo is painted.
     */
    public void getUserInfo(){
        if(Login.getInstance().getAccess_token()!=null&&!Login.getInstance().getAccess_token().equals("")) {
            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("access_token", Login.getInstance().getAccess_token());
                    return UserService.getInstance().doUserInfo(data, mainActivity, null);
                }

                @Override
                protected void onPostExecute(Integer ret) {
                    // The tab may be gone by now; its views and activity are then left alone.
                    if (!isAdded()) {
                        return;
                    }
                    // Any other result, including null, shows UserService.errorMessage, and only
                    // when it is non-empty.
                    if (ret != null && ret == 0) {
                        setUserinfo();
                    } else {
                        if (UserService.errorMessage.length() > 0) {
                            Waiter.alertErrorMessage(UserService.errorMessage, mainActivity);
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Reads only the UserInfo singleton. With a user id, the nickname falls back to the account.
     * The avatar loads only when non-empty, otherwise the previous image stays. Without a user id,
     * the login prompt, default image and zero coins are shown.
     */
    private void setUserinfo(){
        //尝试获取数据
        if (UserInfo.getInstance().getUserId() != null && UserInfo.getInstance().getUserId().length() > 0) {

            if (UserInfo.getInstance().getNickName() != null && UserInfo.getInstance().getNickName().length() > 0) {
                tv_nickname.setText(UserInfo.getInstance().getNickName());
            } else {
                tv_nickname.setText(UserInfo.getInstance().getAccount());
            }

            if (UserInfo.getInstance().getAvatar() != null && UserInfo.getInstance().getAvatar().length() > 0) {
                String facePath = UserInfo.getInstance().getAvatar();
                if (facePath.length() > 0) {
                    Glide.with(mainActivity).load(facePath).into(img_my_head);
                }
            }
            if (UserInfo.getInstance().getTotalCoin() != null && UserInfo.getInstance().getTotalCoin() != null) {
                // Concatenating with "" turns the coin value into text, so a total of 12 shows as
                // "12".
                tv_my_coin.setText(""+UserInfo.getInstance().getTotalCoin());
            } else {
                tv_my_coin.setText("0");
            }

            if(UserInfo.getInstance().getWeight()!=null){
                // A weight that is empty or not a number keeps the previous member_weight.
                try {
                    SystemConfig.member_weight = Double.parseDouble(UserInfo.getInstance().getWeight());
                } catch (NumberFormatException e) {
                }
            }
        } else {
            tv_nickname.setText(getString(R.string.mine_login));
            img_my_head.setImageResource(R.drawable.image_user);
            tv_my_coin.setText("0");
        }
    }

    /**
     * Called on every resume and does nothing unless a wallet or link tap sent the user to login.
     * A non-empty token opens the remembered screen; otherwise the detour is dropped, and the user
     * must tap the row again.
     */
    private void loginfinish(){
        if(fromLogin){
            if(Login.getInstance().getAccess_token()!=null&&Login.getInstance().getAccess_token().length()>0){
                fromLogin=false;
                if(loginsource.equals("wallet")) {
                    startActivity(new Intent(mainActivity, WalletActivity.class));
                }else if(loginsource.equals("link")){
                    Intent linkintent = new Intent(mainActivity, SubwayBaseActivity.class);
                    linkintent.putExtra("target", "MyLinkFragment");
                    startActivity(linkintent);
                }
            }else{
                fromLogin=false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Order matters: initData first, so a new token starts the profile fetch; then a token
        // change repaints from UserInfo; then loginfinish may leave for another screen.
        if (loginback) {
            //登录处理
            initData();
            // Cleared only after initData, so each signal causes one reload.
            loginback = false;
        }
        if(SystemConfig.tokenchange_member) {
            setUserinfo();
            SystemConfig.tokenchange_member=false;
        }
        loginfinish();
    }
}
