/*
 * Login screen for phone-and-password sign-in and Weibo single sign-on, with a button that sends a
 * WeChat authorization request. Password login calls AccountService.doLogin on a thread pool, and
 * handler messages 0 and 1 show and dismiss a progress dialog around the call. For Weibo, an
 * SsoHandler starts authorization, onActivityResult passes the reply to SelfWbAuthListener, and
 * that listener calls weibo_callback with the token and uid. The static source, target and
 * targetID fields come from the launching intent. After a successful login, loginFinish uses them
 * to decide whether to open BrowserActivity before the screen closes.
 */
package com.drarolia.burn.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.drarolia.burn.R;
import com.drarolia.burn.activity.my.MyinfoModifyActivity;
import com.drarolia.burn.service.AccountService;
import com.drarolia.burn.tool.Waiter;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseFragmentActivity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";

    private final String mPageName = this.getClass().getName();
    LinearLayout backButton;// 返回按钮
    TextView tv_login_register;// 注册按钮
    TextView tv_login_findpwd;// 忘记密码
    EditText edt_login_mobile;// 帐号
    EditText edt_login_pwd;// 密码
    Button btn_login;// 登录按钮
    CheckBox check_pwd;// 显示密码按钮
    private Dialog dialog;
    /**
     * Static pointer set in onCreate to the most recently created instance; it keeps pointing
     * there after that activity finishes.
     */
    public static LoginActivity instance;
    ImageView login_sina, login_wechat, login_qq;
    private AuthInfo mAuthInfo;
    private Context mContext;
    private SsoHandler mSsoHandler;
    private Oauth2AccessToken mAccessToken;

    /**
     * These three are static, so they outlive any one screen. onCreate overwrites each one only
     * when the intent carries that extra, so a value from an earlier launch stays in place
     * otherwise.
     */
    public static String target = "";
    public static String source = "";
    public static String targetID = "";
    private IWXAPI api;

    /**
     * Runs on the UI thread. Message 0 builds and shows the progress dialog and message 1
     * dismisses it. The password flow sends 0 before starting its task and 1 in onPostExecute, so
     * the dialog is always created before it is dismissed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    dialog = Waiter.initProgressDialog(LoginActivity.this, "登录中，请稍后...");
                    dialog.show();
                    break;
                case 1:
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Application context, used for the network check so the check does not hold on to this
        // activity.
        mContext = getApplicationContext();

        backButton = (LinearLayout) findViewById(R.id.backButton);
        tv_login_register = (TextView) findViewById(R.id.tv_login_register);
        tv_login_findpwd = (TextView) findViewById(R.id.tv_login_findpwd);
        edt_login_mobile = (EditText) findViewById(R.id.edt_login_mobile);
        edt_login_pwd = (EditText) findViewById(R.id.edt_login_pwd);
        btn_login = (Button) findViewById(R.id.btn_login);
        login_sina = (ImageView) findViewById(R.id.login_sina);
        login_wechat = (ImageView) findViewById(R.id.login_wechat);
        login_qq = (ImageView) findViewById(R.id.login_qq);

        tv_login_register.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        tv_login_findpwd.setOnClickListener(this);
        backButton.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        login_sina.setOnClickListener(this);
        login_wechat.setOnClickListener(this);
        login_qq.setOnClickListener(this);

        instance = this;
        Intent intent = getIntent();
        // For example, a launch with source set but no target keeps whatever target a previous
        // LoginActivity stored.
        if (intent.getStringExtra("source") != null) {
            source = intent.getStringExtra("source");
        }
        if (intent.getStringExtra("target") != null) {
            target = intent.getStringExtra("target");
        }
        if (intent.getStringExtra("targetID") != null) {
            targetID = intent.getStringExtra("targetID");
        }
        check_pwd = (CheckBox) findViewById(R.id.check_pwd);
        check_pwd.setOnClickListener(this);
        initData();
    }

    /**
     * 填入上次登录的帐号，并注册微信和微博
     */
    private void initData() {
        // The stored username has "@burn" appended, as sent at login, so it is stripped for
        // display: a stored "123@burn" shows as "123". A missing entry yields an empty field.
        SharedPreferences setting_mode = getApplicationContext().getSharedPreferences("native_info_user_private", Context.MODE_PRIVATE);
        if (setting_mode != null) {
            String username = setting_mode.getString("username", "");
            edt_login_mobile.setText(username.replace("@burn", ""));
        }
        // Both must run here, before any click: the WeChat button uses api, and the Weibo
        // SsoHandler needs the SDK installed.
        regToWx();
        regToWb();
    }

    private void regToWx() {
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
    }


    private void regToWb() {
        mAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html", "");
        WbSdk.install(this, mAuthInfo);
    }


    /**
     * 监听的点击事件 android.view.View.OnClickListener#onClick(android.view
     * .View)
     */
    @Override
    public void onClick(View v) {
        final Map<String, Object> callback_map = new HashMap<>();
        switch (v.getId()) {
            case R.id.backButton: {
                this.finish();
                break;
            }
            case R.id.tv_login_register:// 注册
                Intent regit_Intent = new Intent(this, RegisterActivity.class);
                regit_Intent.putExtra("source", "noticeWindow");
                regit_Intent.putExtra("target", "goCampaign");
                regit_Intent.putExtra("targetID", targetID);
                startActivity(regit_Intent);
                break;
            case R.id.tv_login_findpwd:// 忘记密码
                Intent findpwd = new Intent(this, ForgetActivity.class);
                startActivity(findpwd);
                break;

            case R.id.btn_login:// 点击登录按钮
                // With no network the click returns at once, before the dialog or any task starts.
                if (!Waiter.netWorkAvailable(mContext)) {
                    return;
                }
                final String username = edt_login_mobile.getText().toString();
                final String password = edt_login_pwd.getText().toString();
                // 判断文本框是否为空
                if (Waiter.CheckEditText(edt_login_mobile) && Waiter.CheckEditText(edt_login_pwd)) {
                    if (Waiter.isPhone(edt_login_mobile)) {
                        handler.sendEmptyMessage(0);
                        // The dialog is shown through message 0 before the task starts, and
                        // dismissed by message 1 whatever the result.
                        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
                            @Override
                            protected Integer doInBackground(Void... voids) {
                                Map<String, Object> parmsMap = new HashMap<String, Object>();
                                // The suffix added here is the one initData strips, so the field
                                // always holds the bare phone number.
                                parmsMap.put("username", username + "@burn");
                                parmsMap.put("password", password);
                                parmsMap.put("client_id", "mobile_1");
                                parmsMap.put("client_secret", "YOUR_CLIENT_SECRET");
                                parmsMap.put("grant_type", "password");
                                return AccountService.getInstance().doLogin(parmsMap, getApplicationContext(), getApplication());
                            }

                            @Override
                            protected void onPostExecute(Integer result) {
                                handler.sendEmptyMessage(1);
                                // A result of 0 is success: loginFinish may open the campaign
                                // page, then this screen closes. Any other result, including null,
                                // leaves the screen open and shows AccountService.errorMessage
                                // when it is non-empty.
                                if (result != null && result == 0) {
                                    if (source.length() > 0) {
                                        loginFinish();
                                        finish();
                                    } else {
                                        loginFinish();
                                        finish();
                                    }
                                } else {
                                    if (AccountService.errorMessage.length() > 0) {
                                        Waiter.alertErrorMessage(AccountService.errorMessage, getApplicationContext());
                                    }
                                }
                            }
                        };
                        // The thread pool lets this request run beside other AsyncTasks instead of
                        // queuing behind them on the default serial executor.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        Waiter.alertErrorMessage("手机号码格式错误", getApplicationContext());
                    }
                }
                callback_map.put("type", "normallogin");
                break;
            case R.id.login_sina:
                callback_map.put("type", "sinalogin");
                // Kept in a field because onActivityResult must pass the Weibo client's reply to
                // this same handler.
                mSsoHandler = new SsoHandler(this);
                mSsoHandler.authorizeClientSso(new SelfWbAuthListener());
                break;
            case R.id.login_wechat:
                callback_map.put("type", "wechatlogin");
                // The WeChat request asks for scope snsapi_userinfo. The screen finishes right
                // after sending it, so this activity does not wait for the reply.
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "none";
                api.sendReq(req);
                finish();
                break;
            case R.id.login_qq:
                callback_map.put("type", "qqlogin");
                break;
            case R.id.check_pwd:// 显示密码
                // Switching to HideReturnsTransformationMethod shows the password as plain text;
                // PasswordTransformationMethod masks it again.
                if (check_pwd.isChecked()) {
                    edt_login_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());// 显示为明文
                } else {
                    edt_login_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());// 隐藏密码
                }
                // The cursor is put back at the end of the text after the switch.
                edt_login_pwd.setSelection(edt_login_pwd.getText().length());
                break;
        }
    }

    //微博登陆回调函数
    public void weibo_callback(final Map<String, Object> callback_map) {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                return AccountService.getInstance().doWeiboLogin(callback_map, getApplicationContext(), getApplication());
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result.intValue() == 0) {
                    Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    loginFinish();
                    finish();
                } else if (result.intValue() == 40006) {
                    Intent intent = new Intent(getApplicationContext(), MyinfoModifyActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("modifytype", "bind");
                    bundle.putString("openid", callback_map.get("uid").toString());
                    if (source.equals("noticeWindow")) {
                        intent.putExtra("source", source);
                        intent.putExtra("target", target);
                        intent.putExtra("targetID", targetID);
                    }
                    intent.putExtra("b", bundle);
                    startActivity(intent);
                } else {
                    Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //qq登陆回调函数
    public void qq_callback(final Map<String, Object> callback_map) {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                return AccountService.getInstance().doQQLogin(callback_map, getApplicationContext(), getApplication());
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result.intValue() == 0) {
                    Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    loginFinish();
                    finish();
                } else if (result.intValue() == 40006) {
                    Intent intent = new Intent(getApplicationContext(), MyinfoModifyActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("modifytype", "bind");
                    bundle.putString("openid", callback_map.get("openid").toString());
                    if (source.equals("noticeWindow")) {
                        intent.putExtra("source", source);
                        intent.putExtra("target", target);
                        intent.putExtra("targetID", targetID);
                    }
                    intent.putExtra("b", bundle);
                    startActivity(intent);
                } else {
                    Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The Weibo client answers through this result; the SSO handler passes it to the listener.
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, intent);
        }
    }

    /**
     * onSuccess moves to the UI thread before storing the token. Only a valid session goes on to
     * weibo_callback, with its token and uid; an invalid one shows an authorization-failed toast.
     */
    private class SelfWbAuthListener implements WbAuthListener {
        @Override
        public void onSuccess(final Oauth2AccessToken token) {
            LoginActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAccessToken = token;
                    if (mAccessToken.isSessionValid()) {
                        final Map<String, Object> callback_map = new HashMap<>();
                        callback_map.put("token", mAccessToken.getToken());
                        callback_map.put("uid", mAccessToken.getUid());
                        weibo_callback(callback_map);
                    } else {
                        Toast.makeText(LoginActivity.this, "微博授权失败", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        @Override
        public void cancel() {
            // Cancel and failure only show a toast, and the screen stays open so the user can
            // retry.
            Toast.makeText(LoginActivity.this, "微博授权取消", Toast.LENGTH_LONG).show();

        }

        @Override
        public void onFailure(WbConnectErrorMessage errorMessage) {
            Toast.makeText(LoginActivity.this, "Auth exception : " + errorMessage.getErrorMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Acts only when source is "noticeWindow" and target is "goCampaign". In that case it opens
     * BrowserActivity with targetID as the url and the take-part title. Every other combination
     * does nothing, and the caller's finish simply closes the login screen.
     */
    private void loginFinish() {
        if (source.equals("noticeWindow") && target.equals("goCampaign")) {
            Intent intent = new Intent(this, BrowserActivity.class);
            intent.putExtra("title", this.getResources().getString(R.string.home_take_part_in));
            intent.putExtra("url", targetID);
            intent.putExtra("fromandroid", true);
            this.startActivity(intent);
        }
    }
}
