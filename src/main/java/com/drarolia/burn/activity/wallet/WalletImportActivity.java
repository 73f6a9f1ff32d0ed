/*
 * Lets the user choose between mnemonic and private-key input and checks that the text and both
 * password fields are filled and that the passwords match. It then sends the DES-encrypted
 * password and text to the wallet service on a background thread. The JSON reply decides the
 * outcome. Code 0 with a data object gives an address, which is saved locally, put into
 * SystemConfig and UserInfo, and the screen closes. Any other reply shows the server's msg or a
 * generic failure message.
 */
package com.drarolia.burn.activity.wallet;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.BaseFragmentActivity;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.UserInfo;
import com.drarolia.burn.service.NativeDataService;
import com.drarolia.burn.service.WalletService;
import com.drarolia.burn.tool.DES;
import com.drarolia.burn.tool.Waiter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Imports a wallet by mnemonic or private key with a new password (from the wallet home and from
 * "forgot password" in WalletUpdateActivity). The imported address becomes the user's wallet.
 */
public class WalletImportActivity extends BaseFragmentActivity implements View.OnClickListener {
    LinearLayout topbar_back;
    TextView topbar_title;
    TextView tv_import_mnemonic;
    TextView tv_import_privatekey;
    EditText edt_import_content;
    EditText edt_import_pwd;
    EditText edt_import_repwd;
    TextView btn_import;
    /** true: the text is a mnemonic, false: a private key. */
    private boolean byMnemonic = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_import);
        topbar_back = (LinearLayout) findViewById(R.id.topbar_back);
        topbar_title = (TextView) findViewById(R.id.topbar_title);
        tv_import_mnemonic = (TextView) findViewById(R.id.tv_import_mnemonic);
        tv_import_privatekey = (TextView) findViewById(R.id.tv_import_privatekey);
        edt_import_content = (EditText) findViewById(R.id.edt_import_content);
        edt_import_pwd = (EditText) findViewById(R.id.edt_import_pwd);
        edt_import_repwd = (EditText) findViewById(R.id.edt_import_repwd);
        btn_import = (TextView) findViewById(R.id.btn_import);
        topbar_title.setText(getString(R.string.wallet_import_title));

        topbar_back.setOnClickListener(this);
        tv_import_mnemonic.setOnClickListener(this);
        tv_import_privatekey.setOnClickListener(this);
        btn_import.setOnClickListener(this);
        setMode(true);
    }

    /**
     * Switching keeps the typed text; only the flag, the selected tab states and the hint change,
     * and the flag picks the request key at send time.
     */
    private void setMode(boolean mnemonic) {
        byMnemonic = mnemonic;
        tv_import_mnemonic.setSelected(mnemonic);
        tv_import_privatekey.setSelected(!mnemonic);
        edt_import_content.setHint(mnemonic ? R.string.wallet_import_mnemonic_hint : R.string.wallet_import_privatekey_hint);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topbar_back:
                finish();
                break;
            case R.id.tv_import_mnemonic:
                setMode(true);
                break;
            case R.id.tv_import_privatekey:
                setMode(false);
                break;
            case R.id.btn_import:
                if (Waiter.CheckEditText(edt_import_content) && Waiter.CheckEditText(edt_import_pwd)
                        && Waiter.CheckEditText(edt_import_repwd)) {
                    // Both passwords are compared untrimmed, and the password is sent as typed,
                    // while the mnemonic or key text is trimmed.
                    if (edt_import_pwd.getText().toString().equals(edt_import_repwd.getText().toString())) {
                        importWallet(edt_import_content.getText().toString().trim(), edt_import_pwd.getText().toString());
                    } else {
                        Waiter.alertErrorMessage(getString(R.string.password_not_match), this);
                    }
                }
                break;
        }
    }

    private void importWallet(final String text, final String pwd) {
        // Disabled so a second tap cannot start another import while the request runs;
        // onPostExecute re-enables it for every outcome.
        btn_import.setEnabled(false);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("password", DES.encryptDES(pwd));
                // byMnemonic is read here, when the task runs, to choose the key "mnemonic" or
                // "privateKey". Line breaks are removed from the encrypted text but not from the
                // encrypted password.
                map.put(byMnemonic ? "mnemonic" : "privateKey", DES.encryptDES(text).replace("\n", ""));
                return WalletService.getInstance().doImportWallet(map, WalletImportActivity.this, getApplication());
            }

            @Override
            protected void onPostExecute(String result) {
                btn_import.setEnabled(true);
                // The generic message stays for a null or empty reply, unparsable JSON, a non-zero
                // code without msg, and a success reply whose data lacks address, since getString
                // throws before msg is read.
                String msg = getString(R.string.wallet_import_failed);
                if (result != null && result.length() > 0) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        // Success needs all three: code present, code equal to 0, and data
                        // present; a missing code counts as failure.
                        if (!jsonObj.isNull("code") && jsonObj.getInt("code") == 0 && !jsonObj.isNull("data")) {
                            String address = jsonObj.getJSONObject("data").getString("address");
                            // Saved as WalletCreateFragment saves a new wallet.
                            Map<String, String> wallet = new HashMap<String, String>();
                            wallet.put("address", address);
                            // walletpwd keeps the password as typed, not the DES form sent to the
                            // server.
                            wallet.put("walletpwd", pwd);
                            NativeDataService.getInstance().saveWallet(WalletImportActivity.this, wallet);
                            // Besides the saved copy, the in-memory SystemConfig.address and the
                            // user's wallet address are replaced.
                            SystemConfig.address = address;
                            UserInfo.getInstance().setWalletAddress(address);
                            Waiter.alertErrorMessage(getString(R.string.wallet_import_done), WalletImportActivity.this);
                            finish();
                            // Returning here skips the failure alert below.
                            return;
                        }
                        if (!jsonObj.isNull("msg")) {
                            msg = jsonObj.getString("msg");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Waiter.alertErrorMessage(msg, WalletImportActivity.this);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
