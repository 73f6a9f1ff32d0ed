/*
 * Lets the user change a wallet's name or password, with the mode chosen by the "action" intent
 * extra. onCreate reads the extras, shows the matching panel and wires the back, save and
 * reset-password clicks. In password mode, save checks the three fields and calls updatePassword.
 * updatePassword sends the DES-encrypted old and new passwords on a background thread; on success
 * it stores the new password locally and in SystemConfig and closes the screen. The ispost flag
 * stops a second request from starting while one is still pending.
 */
package com.drarolia.burn.activity.wallet;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.BaseFragmentActivity;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.service.NativeDataService;
import com.drarolia.burn.service.WalletService;
import com.drarolia.burn.tool.DES;
import com.drarolia.burn.tool.Waiter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletUpdateActivity extends BaseFragmentActivity implements View.OnClickListener{
	WalletUpdateActivity mainActivity;
	LinearLayout topbar_back;
	boolean ispost = false;
	LinearLayout lin_update_pwd,lin_update_name;
	EditText edt_wallet_oldpwd,edt_wallet_newpwd,edt_wallet_repwd,edt_wallet_name;
	String address = "";
	String name = "";
	String action = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_wallet_update);
		mainActivity = this;
		Intent in = getIntent();
		address = in.getStringExtra("address");
		name = in.getStringExtra("name");
		// The launching intent must supply "action", because the branch below calls equals on it
		// and a null value would throw there.
		action = in.getStringExtra("action");
		topbar_back = (LinearLayout) findViewById(R.id.topbar_back);
		lin_update_name = (LinearLayout) findViewById(R.id.lin_update_name);
		lin_update_pwd = (LinearLayout) findViewById(R.id.lin_update_pwd);
		
		topbar_back= (LinearLayout) findViewById(R.id.topbar_back);
		TextView topbar_save= (TextView) findViewById(R.id.topbar_save);
		topbar_save.setVisibility(View.VISIBLE);
		TextView tv_resetpwd= (TextView) findViewById(R.id.tv_resetpwd);
		edt_wallet_oldpwd = (EditText) findViewById(R.id.edt_wallet_oldpwd);
		edt_wallet_newpwd = (EditText) findViewById(R.id.edt_wallet_newpwd);
		edt_wallet_repwd = (EditText) findViewById(R.id.edt_wallet_repwd);
		edt_wallet_name = (EditText) findViewById(R.id.edt_wallet_name);
		if (name!=null) {
			edt_wallet_name.setText(name);
		}
		// Any other action value leaves both panels as the layout declares them.
		if (action.equals("name")) {
			lin_update_pwd.setVisibility(View.GONE);
			lin_update_name.setVisibility(View.VISIBLE);
		}else if (action.equals("password")) {
			lin_update_pwd.setVisibility(View.VISIBLE);
			lin_update_name.setVisibility(View.GONE);
		}
		topbar_back.setOnClickListener(this);
		topbar_save.setOnClickListener(this);
		tv_resetpwd.setOnClickListener(this);
		String str =getString(R.string.password_forget_import);
		// Builds the reset prompt as the forget text followed by the import text, coloured green
		// through an HTML font tag.
		tv_resetpwd.setText(Html.fromHtml(String.format(getString(R.string.password_forget) + " <font color=\"#00cc8b\"> "+str+ "</font>")));
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_back:
			finish();
			
			break;
		case R.id.topbar_save:
			

			if (action.equals("password")) {

				// A false result from Waiter.CheckEditText on any of the three fields stops the
				// save before the passwords are compared.
				if (!Waiter.CheckEditText(edt_wallet_oldpwd)) {
					return;
				}
				
				if (!Waiter.CheckEditText(edt_wallet_newpwd)) {
					return;
				}
				if (!Waiter.CheckEditText(edt_wallet_repwd)) {
					return;
				}
				// The match is exact, so "abc1" and "abc1 " count as different and raise the
				// not-match alert.
				if (edt_wallet_newpwd.getText().toString().equals(edt_wallet_repwd.getText().toString())) {
					updatePassword();
				}else {
					Waiter.alertErrorMessage(getString(R.string.password_not_match), mainActivity);
				}
			}
			
			
			break;
		case R.id.tv_resetpwd:	
			// Finishing after starting the import screen means pressing back from it does not
			// return here.
			Intent in=new Intent(this, WalletImportActivity.class);
			startActivity(in);
			finish();
		
			break;

		default:
			break;
		}
	}
	
	
	
	public void updatePassword() {
		final String oldPwd = edt_wallet_oldpwd.getText().toString();
		final String newPwd = edt_wallet_newpwd.getText().toString();
		
		
		
		// ispost is set before the task starts and cleared in onPostExecute, so taps while a
		// request is pending do nothing.
		if(ispost){
			return;
		}
		ispost = true;
		 new AsyncTask<Void, Void, String>() {
			 @Override
			protected String doInBackground(Void... params) {
					Map<String, Object> para = new HashMap<String, Object>();
					para.put("oldPwd", DES.encryptDES(oldPwd));
					para.put("newPwd", DES.encryptDES(newPwd));
					// The address sent comes from SystemConfig, not from the "address" extra read
					// in onCreate.
					para.put("address", SystemConfig.address);
				return WalletService.getInstance().doUpdateWallet(para, mainActivity, null);

			}
			@Override
			protected void onPostExecute(String result) {
				// The flag is cleared before the result is examined, so a retry is possible after
				// any outcome, including a parse error.
				ispost = false;
				
				// A null or empty response ends the request without any message.
				if (result!=null&&result.length()>0) {
					try {
						JSONObject object = new JSONObject(result);
						// Success needs a present "code" equal to 0; any other response shows
						// "msg" only when the response has one.
						if (!object.isNull("code")&&object.getInt("code")==0) {
							Map<String, String> wallet = new HashMap<String, String>();
							wallet.put("walletpwd", newPwd);
							NativeDataService.getInstance().saveWallet(mainActivity, wallet);
							// The new password is kept both in persistent wallet storage and in
							// the in-memory SystemConfig value.
							SystemConfig.walletPassword = newPwd;
							Waiter.alertErrorMessage(getString(R.string.change_success), mainActivity);
							finish();
						}else {
							if (!object.isNull("msg")) {
								String msg = object.getString("msg");								
								Waiter.alertErrorMessage(msg, mainActivity);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Waiter.alertErrorMessage(getString(R.string.change_failed), mainActivity);
					}
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
