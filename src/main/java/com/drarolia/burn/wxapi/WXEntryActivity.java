package com.drarolia.burn.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.drarolia.burn.activity.my.MyinfoModifyActivity;
import com.drarolia.burn.service.AccountService;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * WeChat's reply screen (the SDK opens <package>.wxapi.WXEntryActivity). LoginActivity sends the
 * auth request and closes; here the auth code is exchanged for WeChat's token and openid, and
 * then signs in with the server as the Weibo and QQ callbacks in LoginActivity do.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent hands a WeChat reply to onReq or onResp on this object.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        // Opened without a WeChat reply, there is nothing to do.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() on the latest reply when this instance is reused for another one.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // The app sends no requests to be answered here.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a successful auth reply goes on; any other reply type or error code just closes.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            wechatLogin(((SendAuth.Resp) resp).code);
        } else {
            // Cancelled or refused by the user.
            finish();
        }
    }

    private void wechatLogin(final String code) {
        new AsyncTask<Void, Void, Integer>() {
            // A field of the task so onPostExecute can read the openid stored in the background.
            private final Map<String, Object> callback_map = new HashMap<String, Object>();

            @Override
            protected Integer doInBackground(Void... voids) {
                Map<String, Object> tokenMap = new HashMap<String, Object>();
                tokenMap.put("appid", "YOUR_WECHAT_APP_ID");
                tokenMap.put("secret", "YOUR_WECHAT_APP_SECRET");
                tokenMap.put("code", code);
                tokenMap.put("grant_type", "authorization_code");
                Map<String, Object> token = AccountService.getInstance().doGetWechantAccessToken(tokenMap, getApplicationContext(), getApplication());
                // A missing token or openid becomes -2, which ends in the failure toast.
                if (token == null || token.get("openid") == null) {
                    return -2;
                }
                // The server login takes WeChat's access_token and openid, not the auth code.
                callback_map.put("token", token.get("access_token"));
                callback_map.put("openid", token.get("openid"));
                return AccountService.getInstance().doWechatLogin(callback_map, getApplicationContext(), getApplication());
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result == 0) {
                    Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_SHORT).show();
                } else if (result == 40006) {
                    // Not bound yet: bind a phone first, as LoginActivity does for Weibo and QQ.
                    Intent intent = new Intent(WXEntryActivity.this, MyinfoModifyActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("modifytype", "bind");
                    // The bind screen gets the openid so the phone it binds is tied to this WeChat
                    // account.
                    bundle.putString("openid", callback_map.get("openid").toString());
                    intent.putExtra("b", bundle);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "登录失败", Toast.LENGTH_SHORT).show();
                }
                // Closes in every outcome, after starting the bind screen where needed.
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
