/*
 * Resets a forgotten password by phone in three network steps: checking that the number belongs to
 * a user, sending a verification code, then submitting the new password with that code. Each step
 * runs in an AsyncTask, and its callbacks post message codes to one Handler. The Handler shows or
 * dismisses the shared progress dialog and starts the 60-second resend countdown. After a
 * successful reset, the new credentials are stored locally and the login screen is started again
 * in place of the old instance.
 */
package com.drarolia.burn.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.service.AccountService;
import com.drarolia.burn.service.NativeDataService;
import com.drarolia.burn.tool.DES;
import com.drarolia.burn.tool.Waiter;
import com.drarolia.burn.view.CountDownTimerUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Forgot password screen
 */
public class ForgetActivity extends BaseFragmentActivity implements View.OnClickListener {

	EditText tv_login_mobile;

	EditText tv_login_verficode;

	EditText tv_login_pwd;

	Button btn_forgetpwd;

	TextView btn_vercode;

	CountDownTimerUtils mCountDownTimerUtils;

	CheckBox check_pwd;

	LinearLayout backButton;

	private Context mContext;

	/**
	 * Holds the single progress dialog. Each show message replaces it, and message 1 dismisses it
	 * and clears it.
	 */
	private Dialog dialog;

	/** Verification code state: 0 initially, 1 once the code has been sent */
	private int vercode_state = 0;

	private final String mPageName = getClass().getName();

	/**
	 * The Handler is created on the main thread, so messages sent from doInBackground are still
	 * handled on the UI thread. Codes 0, 2 and 3 show a dialog with different text. Code 1
	 * dismisses the dialog. Code 5 dismisses it without clearing the field and greys the code
	 * button.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case 0:
				// resetting password
				dialog = Waiter.initProgressDialog(ForgetActivity.this, getString(R.string.login_loading_getpwd));
				dialog.show();
				break;

			case 1:
				// dismiss the progress dialog
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				break;

			case 2:
				// verify phone
				dialog = Waiter.initProgressDialog(ForgetActivity.this, getString(R.string.login_loading_check_phone));
				dialog.show();
				break;

			case 3:
				// get verification code
				dialog = Waiter.initProgressDialog(ForgetActivity.this, getString(R.string.login_loading_get_VerificationCode));
				dialog.show();
				// control timer
				mCountDownTimerUtils.start();
				break;

			case 5:
				// Cancel the dialog box after access

				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// set the background color
				GradientDrawable myGrad = (GradientDrawable) btn_vercode.getBackground().mutate();
				myGrad.setColor(Color.GRAY);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this.getApplicationContext();
		setContentView(R.layout.activity_forget);
		backButton = (LinearLayout) findViewById(R.id.backButton);
		tv_login_mobile = (EditText) findViewById(R.id.tv_login_mobile);
		tv_login_verficode = (EditText) findViewById(R.id.tv_login_verficode);
		tv_login_pwd = (EditText) findViewById(R.id.tv_login_pwd);
		btn_vercode = (TextView) findViewById(R.id.btn_vercode);
		btn_forgetpwd = (Button) findViewById(R.id.btn_forgetpwd);

		btn_vercode.setOnClickListener(this);
		btn_forgetpwd.setOnClickListener(this);
		backButton.setOnClickListener(this);

		check_pwd = (CheckBox) findViewById(R.id.check_pwd);
		check_pwd.setOnClickListener(this);

		// control the button state (available for 60 seconds) to get the verification code
		mCountDownTimerUtils = new CountDownTimerUtils(btn_vercode, 60000, 1000);
	}

	@Override
	public void onClick(View v) {
		Map<String, String> kv = new HashMap<String, String>();
		switch (v.getId()) {
		case R.id.check_pwd:
			// Click Show Password
			if (check_pwd.isChecked()) {
				tv_login_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			} else {
				tv_login_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			// Changing the transformation moves the cursor, so it is put back after the last
			// character.
			tv_login_pwd.setSelection(tv_login_pwd.getText().length()); // change the cursor position
			break;

		case R.id.backButton:
			this.finish();
			break;
		
		case R.id.btn_vercode:
			kv.put("type", "forget_vercode");
			if (Waiter.isPhone(tv_login_mobile)) {
				getUserCheck();
			} else {
				Waiter.alertErrorMessage("手机号码有误!", getApplicationContext());
			}
			break;

		case R.id.btn_forgetpwd:
			kv.put("type", "normalforget");
			forgetpwd();
			break;
		}

	}

	/**
	 * Verify that the user exists.
	 */
	private void getUserCheck() {
		if (Waiter.isPhone(tv_login_mobile)) {
			final String phone = tv_login_mobile.getText().toString();
			AsyncTask<Void, Void, Integer> asyncTask = new AsyncTask<Void, Void, Integer>() {

				@Override
				protected Integer doInBackground(Void... params) {
					handler.sendEmptyMessage(2);
					Map<String, Object> kv = new HashMap<String, Object>();
					kv.put("phone", phone);
					return AccountService.getInstance().doUserCheck(kv, getApplicationContext(), getApplication());
				}

				@Override
				protected void onPostExecute(Integer result) {
					handler.sendEmptyMessage(1);
					if (result != null && result.intValue() == 0) {
						// the user does not exist
						Waiter.alertErrorMessage("手机号码不存在", getApplicationContext());
					} else if (result != null && result.intValue() == 2) {
						// Users exist
						getVercode();
					} else {
						if (AccountService.errorMessage.length() > 0) {
							Waiter.alertErrorMessage(AccountService.errorMessage, getApplicationContext());
						}
					}
				}
			};
			asyncTask.execute();
		}

	}

	/**
	 * Send text messages.
	 */
	private void getVercode() {
		if (Waiter.isPhone(tv_login_mobile)) {
			final String phone = tv_login_mobile.getText().toString();
			final String token = DES.encryptDES(phone + "_192.168.1.1_" + "android" + "_" + System.currentTimeMillis());
			AsyncTask<Void, Void, Integer> asyncTask = new AsyncTask<Void, Void, Integer>() {

				@Override
				protected Integer doInBackground(Void... params) {
					handler.sendEmptyMessage(3);
					Map<String, Object> kv = new HashMap<String, Object>();
					kv.put("phone", phone);
					// Line breaks are stripped from the encrypted text so the token is sent as a
					// single line.
					kv.put("token", token.replace("\n", ""));
					kv.put("sendType", "forget");
					return AccountService.getInstance().doVerify(kv, getApplicationContext(), getApplication());
				}

				@Override
				protected void onPostExecute(Integer result) {
					// Message 5 is sent on both success and failure, so the dialog closes and the
					// button turns grey either way.
					handler.sendEmptyMessage(5);
					if (result != null && result.intValue() == 0) {
						vercode_state = 1;
						// The verification code has been sent
						Waiter.alertErrorMessage("验证码已发送", getApplicationContext());
					} else {
						Waiter.alertErrorMessage(AccountService.errorMessage, getApplicationContext());
					}
				}
			};
			asyncTask.execute();
		}

	}

	/**
	 * Forgot password.
	 */
	private void forgetpwd() {
		final String username = tv_login_mobile.getText().toString();
		final String password = tv_login_pwd.getText().toString();
		final String captcha = tv_login_verficode.getText().toString();
		// All three fields must pass CheckEditText before the phone format is checked. A failing
		// field stops the request with a single "incomplete" alert.
		if (!Waiter.CheckEditText(tv_login_mobile) || !Waiter.CheckEditText(tv_login_pwd) || !Waiter.CheckEditText(tv_login_verficode)) {
			Waiter.alertErrorMessage("信息填写不完整!", getApplicationContext());
		} else {
			if (Waiter.isPhone(tv_login_mobile)) {
				// The dialog is shown from the UI thread before the task starts, unlike the other
				// two steps, which post their show message from the background.
				handler.sendEmptyMessage(0);
				AsyncTask<Void, Void, Integer> asyncTask = new AsyncTask<Void, Void, Integer>() {

					@Override
					protected Integer doInBackground(Void... params) {
						Map<String, Object> kv = new HashMap<String, Object>();
						kv.put("phone", username);
						kv.put("password", password);
						kv.put("captcha", captcha);
						return AccountService.getInstance().doForget(kv, getApplicationContext(), getApplication());
					}

					@Override
					protected void onPostExecute(Integer result) {
						handler.sendEmptyMessage(1);
						if (result != null && result.intValue() == 0) {
							Map<String, Object> kv = new HashMap<String, Object>();
							// The stored username gets a fixed suffix. For example, phone
							// 13800000000 is saved as "13800000000@burn".
							kv.put("username", username + "@burn");
							kv.put("password", password);
							NativeDataService.getInstance().saveRegisterInfo(getApplicationContext(), kv);

							// This assumes a live login screen instance, presumably the one that
							// opened this screen. It is finished and a fresh one started, so only
							// one login screen remains.
							LoginActivity.instance.finish();
							Intent intent_login = new Intent(ForgetActivity.this, LoginActivity.class);
							Bundle bd = new Bundle();
							intent_login.putExtra("b", bd);
							startActivity(intent_login);
							finish();
						} else {
							Waiter.alertErrorMessage(AccountService.errorMessage, getApplicationContext());
						}
					}
				};
				asyncTask.execute();
			} else {
				Waiter.alertErrorMessage("手机号码有误!", getApplicationContext());
			}
		}

	}

}
