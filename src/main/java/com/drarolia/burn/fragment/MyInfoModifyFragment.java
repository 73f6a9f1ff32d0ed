/*
 * Fragment that edits one account detail, chosen by modifyType before its view is created: the
 * nickname, the password, or binding a phone number to the account given by openID. onCreateView
 * shows only the matching section under a TopBar, and the update button sends the click to
 * update_userInfo, update_passward or bind. Each of these runs its service call in an AsyncTask
 * and acts on the integer status in onPostExecute. The progress dialog and layout switches are
 * driven by the numeric message codes sent to handler. Binding takes two submits when the server
 * answers 40005: the phone and SMS code go first, then the password section replaces the phone
 * section and the next submit also sends a password.
 */
package com.drarolia.burn.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.BrowserActivity;
import com.drarolia.burn.activity.LoginActivity;
import com.drarolia.burn.activity.my.MyinfoActivity;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.Article;
import com.drarolia.burn.entity.Login;
import com.drarolia.burn.entity.UserInfo;
import com.drarolia.burn.service.AccountService;
import com.drarolia.burn.service.NativeDataService;
import com.drarolia.burn.service.UserService;
import com.drarolia.burn.tool.DES;
import com.drarolia.burn.tool.UnitsUtils;
import com.drarolia.burn.tool.Waiter;
import com.drarolia.burn.view.CountDownTimerUtils;
import com.drarolia.burn.view.TopBar;

import java.util.HashMap;
import java.util.Map;

public class MyInfoModifyFragment extends Fragment implements View.OnClickListener {

	CheckBox check_oldpwd, check_pwd, check_newpwd, check_repwd,check_pwd_bind_re,
			check_register;
	EditText edt_myinfo_nickname, edt_myinfo_oldpwd, edt_myinfo_pwd,
			edt_myinfo_repwd, edt_myinfo_mobile, edt_myinfo_vercode,edt_myinfo_bindpwd,edt_myinfo_bindpwd_re;
	TextView btn_vercode;
	TableRow btn_myinfo_update;
	LinearLayout lin_xieyi,lin_bind_pwd,lin_bind_mobile;
	ImageView tabbar_close_s;
	protected Activity mainActivity;
	CountDownTimerUtils mCountDownTimerUtils;
	protected TopBar topBar;// 菜单条
	private Dialog dialog;

	/**
	 * Selects the mode: "nickanme", "pwd" or "bind" are the only values onCreateView and onClick
	 * act on. Any other value, including the default empty string, shows no section and the update
	 * button does nothing. It must not be null, because both methods call equals on it.
	 */
	private String modifyType = "";
	private int vercode_state = 0;
	/**
	 * openID is sent as "openid" by bind; source, target and targetID are only read by loginFinish
	 * to decide where to go after a successful bind.
	 */
	private String openID="",source="",target="",targetID="";
	/**
	 * Recomputed on every bind() call from the visibility of lin_bind_pwd: true means the first
	 * step (phone and code only), false means the password step.
	 */
	private Boolean binding=false;
	/**
	 * Never reset, and shared by update_userInfo and update_passward, so only one retry after a
	 * 40001 status is allowed for the whole life of this fragment.
	 */
	private boolean relogin = false;

	public String getModifyType() {
		return modifyType;
	}

	public String getOpenID() {
		return openID;
	}

	public void setOpenID(String openID) {
		this.openID = openID;
	}

	public void setModifyType(String modifyType) {
		this.modifyType = modifyType;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getTargetID() {
		return targetID;
	}

	public void setTargetID(String targetID) {
		this.targetID = targetID;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainActivity = getActivity();

		// The inflated layout is not returned directly; it is wrapped in home_layout so the TopBar
		// can sit above it.
		View rootView = inflater.inflate(R.layout.fragment_my_info_modify,
				container, false);
		FrameLayout home_layout = new FrameLayout(mainActivity);
		FrameLayout.LayoutParams home_lp = new FrameLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		home_layout.setLayoutParams(home_lp);

		LinearLayout lin_myinfo_nickname = (LinearLayout) rootView
				.findViewById(R.id.lin_myinfo_nickname);
		LinearLayout lin_myinfo_pwd = (LinearLayout) rootView
				.findViewById(R.id.lin_myinfo_pwd);
		LinearLayout lin_myinfo_bind = (LinearLayout) rootView
				.findViewById(R.id.lin_myinfo_bind);
		lin_bind_pwd=(LinearLayout) rootView
				.findViewById(R.id.lin_bind_pwd);
		lin_bind_mobile=(LinearLayout) rootView
				.findViewById(R.id.lin_bind_mobile);

		// All three sections start hidden, and exactly one is shown below when modifyType matches
		// a known mode.
		lin_myinfo_nickname.setVisibility(View.GONE);
		lin_myinfo_pwd.setVisibility(View.GONE);
		lin_myinfo_bind.setVisibility(View.GONE);

		edt_myinfo_nickname = (EditText) rootView
				.findViewById(R.id.edt_myinfo_nickname);
		tabbar_close_s = (ImageView) rootView.findViewById(R.id.tabbar_close_s);
		tabbar_close_s.setOnClickListener(this);
		edt_myinfo_oldpwd = (EditText) rootView
				.findViewById(R.id.edt_myinfo_oldpwd);
		edt_myinfo_pwd = (EditText) rootView.findViewById(R.id.edt_myinfo_pwd);
		edt_myinfo_repwd = (EditText) rootView
				.findViewById(R.id.edt_myinfo_repwd);
		edt_myinfo_mobile = (EditText) rootView
				.findViewById(R.id.edt_myinfo_mobile);
		edt_myinfo_vercode = (EditText) rootView
				.findViewById(R.id.edt_myinfo_vercode);
		edt_myinfo_bindpwd= (EditText) rootView
				.findViewById(R.id.edt_myinfo_bindpwd);
		edt_myinfo_bindpwd_re= (EditText) rootView
				.findViewById(R.id.edt_myinfo_bindpwd_re);
		btn_myinfo_update = (TableRow) rootView
				.findViewById(R.id.btn_myinfo_update);
		lin_xieyi = (LinearLayout) rootView.findViewById(R.id.lin_xieyi);
		
		check_pwd = (CheckBox) rootView.findViewById(R.id.check_pwd);
		check_pwd_bind_re = (CheckBox) rootView.findViewById(R.id.check_pwd_bind_re);
		check_oldpwd = (CheckBox) rootView.findViewById(R.id.check_oldpwd);
		check_newpwd = (CheckBox) rootView.findViewById(R.id.check_newpwd);
		check_repwd = (CheckBox) rootView.findViewById(R.id.check_repwd);

		check_register = (CheckBox) rootView.findViewById(R.id.check_register);

		check_pwd.setOnClickListener(this);
		check_pwd_bind_re.setOnClickListener(this);
		check_newpwd.setOnClickListener(this);
		check_repwd.setOnClickListener(this);
		check_oldpwd.setOnClickListener(this);
		check_register.setOnClickListener(this);

		btn_myinfo_update.setOnClickListener(this);

		btn_vercode = (TextView) rootView.findViewById(R.id.btn_vercode);
		btn_vercode.setOnClickListener(this);
		// Built with 60000 and 1000 on btn_vercode; it is only started by handler message 3, when
		// a code request begins.
		mCountDownTimerUtils = new CountDownTimerUtils(btn_vercode, 60000, 1000);

		String tabName = "";
		if (getModifyType().equals("nickanme")) {
			tabName = "修改昵称";
			lin_myinfo_nickname.setVisibility(View.VISIBLE);
		} else if (getModifyType().equals("pwd")) {
			tabName = "修改密码";
			lin_myinfo_pwd.setVisibility(View.VISIBLE);
		} else if (getModifyType().equals("bind")) {
			tabName = "绑定手机";
			lin_myinfo_bind.setVisibility(View.VISIBLE);
			// Only the bind mode fetches the agreement articles, because lin_xieyi with the
			// register checkbox belongs to that section.
			getArticleType();
		}

		// Converts 45 dp into pixels for the current screen density; the same height is used for
		// the TopBar and for the top margin of the content.
		int mytop = UnitsUtils.dip2px(mainActivity,45);
		topBar = new TopBar(mainActivity, tabName, null, true, null, null);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, mytop);
		home_layout.addView(topBar, lp);
		topBar.bringToFront();
		rootView.setTop(mytop);
		rootView.setY(mytop);

		this.initData();

		FrameLayout.LayoutParams lp_rootView = new FrameLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		// The top margin keeps the content below the 45 dp TopBar, since both children of the
		// FrameLayout start at its top edge.
		lp_rootView.setMargins(0, mytop, 0, 0);
		home_layout.addView(rootView, lp_rootView);
		return home_layout;
	}

	public void initData() {
		// The nickname field is filled from the UserInfo singleton in every mode, so the nickname
		// mode opens with the current value ready to edit.
		UserInfo u = UserInfo.getInstance();
		edt_myinfo_nickname.setText(u.getNickName());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_myinfo_update: {
			// The branch matches the modifyType that onCreateView used, so the button always
			// submits the section that is visible.
			if (getModifyType().equals("nickanme"))
				update_userInfo();
			else if (getModifyType().equals("pwd")) {
				update_passward();
			} else if (getModifyType().equals("bind")) {
				bind();
			}
			// Every field's window token is passed, because the focused field depends on the mode;
			// hiding through a field that has no keyboard open has no effect.
			InputMethodManager imm = (InputMethodManager) mainActivity
					.getSystemService(mainActivity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edt_myinfo_nickname.getWindowToken(), 0); // 强制隐藏键盘
			imm.hideSoftInputFromWindow(edt_myinfo_oldpwd.getWindowToken(), 0); // 强制隐藏键盘
			imm.hideSoftInputFromWindow(edt_myinfo_pwd.getWindowToken(), 0); // 强制隐藏键盘
			imm.hideSoftInputFromWindow(edt_myinfo_repwd.getWindowToken(), 0); // 强制隐藏键盘
			imm.hideSoftInputFromWindow(edt_myinfo_mobile.getWindowToken(), 0); // 强制隐藏键盘
			imm.hideSoftInputFromWindow(edt_myinfo_vercode.getWindowToken(), 0); // 强制隐藏键盘
			imm.hideSoftInputFromWindow(edt_myinfo_bindpwd.getWindowToken(), 0); // 强制隐藏键盘
			imm.hideSoftInputFromWindow(edt_myinfo_bindpwd_re.getWindowToken(), 0); // 强制隐藏键盘
		}
			break;
		case R.id.btn_vercode:
			// getVercode repeats this phone check; only this click path shows the error message.
			if (Waiter.isPhone(edt_myinfo_mobile))
				getVercode();
			else
				Waiter.alertErrorMessage("手机号码有误!", mainActivity);
			break;
		case R.id.tabbar_close_s: {
			// The close icon only clears the nickname field; it does not submit anything.
			edt_myinfo_nickname.setText("");
		}
			break;
		case R.id.check_newpwd: {
			// check_newpwd controls the new password field edt_myinfo_pwd. Checked shows the plain
			// text, unchecked masks it again.
			if (check_newpwd.isChecked()) {
				edt_myinfo_pwd
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
			} else {
				edt_myinfo_pwd
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
			}
			// Moves the cursor after the last character, so typing continues at the end once the
			// display has changed.
			edt_myinfo_pwd.setSelection(edt_myinfo_pwd.getText().length());
		}
			break;
		case R.id.check_pwd: {
			// check_pwd controls the bind password field, not the password-change fields.
			if (check_pwd.isChecked()) {
				edt_myinfo_bindpwd
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
			} else {
				edt_myinfo_bindpwd
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
			}
		    edt_myinfo_bindpwd.setSelection(edt_myinfo_bindpwd.getText().length());
		}
			break;
		case R.id.check_pwd_bind_re: {
			if (check_pwd_bind_re.isChecked()) {
				edt_myinfo_bindpwd_re
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
			} else {
				edt_myinfo_bindpwd_re
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
			}
			edt_myinfo_bindpwd_re.setSelection(edt_myinfo_bindpwd_re.getText().length());
		}
			break;
		case R.id.check_repwd: {
			if (check_repwd.isChecked()) {
				edt_myinfo_repwd
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
			} else {
				edt_myinfo_repwd
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
			}
			edt_myinfo_repwd.setSelection(edt_myinfo_repwd.getText().length());
		}
			break;
		case R.id.check_oldpwd: {
			if (check_oldpwd.isChecked()) {
				edt_myinfo_oldpwd
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
			} else {
				edt_myinfo_oldpwd
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
			}
			edt_myinfo_oldpwd
					.setSelection(edt_myinfo_oldpwd.getText().length());
		}
			break;
		// check_register needs no action here; bind() only reads its checked state when the form
		// is submitted.
		default:
			break;
		}
	}

	private void update_userInfo() {
		final String nickename = edt_myinfo_nickname.getText().toString();
		if (getModifyType().equals("nickanme")) {
			// An empty nickname returns without any message or request.
			if (nickename.length() == 0)
				return;
		}
		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				Map<String, Object> m = new HashMap<String, Object>();
				// The map carries only the changed field, so an empty nickname would send an empty
				// map.
				if (nickename.length() > 0)
					m.put("nickName", nickename);
				return UserService.getInstance().doUpdateUserInfo(m,
						mainActivity, mainActivity.getApplication());
			}

			protected void onPostExecute(Integer status) {
				// A null status produces no message at all.
				if (status != null) {
					if (status == 0) {
						// Sets the shared flag before returning to MyinfoActivity. The new name
						// goes back as the extra "b", a Bundle holding "nickname", together with
						// the result code RESULT_NICKNAME.
						SystemConfig.tokenchange_member=true;
						UserInfo.getInstance().setNickName(nickename);
						Intent in = new Intent(mainActivity,MyinfoActivity.class);
						Bundle b = new Bundle();
						b.putString("nickname", nickename);
						in.putExtra("b", b);
						mainActivity.setResult(MyinfoActivity.RESULT_NICKNAME, in);
						mainActivity.finish();

					} else if (status == 40001 && !relogin) {
						// Once only: the stale token is dropped so loadLoginInfo logs in again;
						// that login runs on the serial AsyncTask queue ahead of the retry.
						relogin = true;
						Login.getInstance().setAccess_token(null);
						NativeDataService.getInstance().loadLoginInfo(mainActivity,
								mainActivity.getApplication());
						update_userInfo();
					} else {
						Waiter.alertErrorMessage("修改个人信息失败", mainActivity);
					}
				}
			}
		}.execute();

	}

	private void update_passward() {
		final String oldPwd = edt_myinfo_oldpwd.getText().toString();
		final String newPwd = edt_myinfo_pwd.getText().toString();
		final String newPwd2 = edt_myinfo_repwd.getText().toString();
		// Both checks run before any request: first the new and repeated passwords must match,
		// then the old one must match the locally saved password.
		if (!newPwd.equals(newPwd2)) {
			Waiter.alertErrorMessage("新密码与重复密码不一致", mainActivity);
			return;
		}
		final String savedPwd = NativeDataService.getInstance().loadoldpwd(
				mainActivity);
		// When no password is saved locally (null), the old password is not checked here and the
		// server decides.
		if (savedPwd != null && !oldPwd.equals(savedPwd)) {
			Waiter.alertErrorMessage("原密码错误", mainActivity);
			return;
		}
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				Map<String, Object> m = new HashMap<String, Object>();
				m.put("oldPwd", oldPwd);
				m.put("newPwd", newPwd);
				return AccountService.getInstance().doUpdatePwd(m, mainActivity,
						mainActivity.getApplication());
			}

			protected void onPostExecute(Integer status) {
				if (status != null) {
					if (status == 0) {
						// Saving the new password locally makes it the value the next call of this
						// method compares against.
						NativeDataService.getInstance().saveOldpwd(mainActivity,
								newPwd);
						Waiter.alertErrorMessage("修改密码成功", mainActivity);
						mainActivity.finish();
					} else if (status == 40001 && !relogin) {
						// This retry follows the same steps as the retry in update_userInfo.
						relogin = true;
						Login.getInstance().setAccess_token(null);
						NativeDataService.getInstance().loadLoginInfo(mainActivity,
								mainActivity.getApplication());
						update_passward();
					} else {
						Waiter.alertErrorMessage("修改密码失败", mainActivity);
					}
				}
			}
		}.execute();

	}

	/**
	 * 获取验证码信息
	 */
	private void getVercode() {
		// The same check is repeated here, so a call from any path still needs a valid number.
		if (Waiter.isPhone(edt_myinfo_mobile)) {
			final String phone = edt_myinfo_mobile.getText().toString();
			// The request token joins the phone number, a fixed string, the platform name and the
			// current time in milliseconds, then DES-encrypts the result.
			final String token = DES.encryptDES(phone + "_192.168.1.1_android_"
					+ System.currentTimeMillis());
			new AsyncTask<Void, Void, Integer>() {

				@Override
				protected Integer doInBackground(Void... params) {
					// Sent from the background thread; handler was created on the main thread, so
					// message 3 opens the dialog and starts the countdown there. The countdown
					// starts even if the request later fails.
					handler.sendEmptyMessage(3);
					Map<String, Object> m = new HashMap<String, Object>();
					m.put("phone", phone);
					// Any line breaks are removed from the encrypted token before it is sent.
					m.put("token", token.replace("\n", ""));
					// The sendType value "bind" is sent with every request from this screen.
					m.put("sendType", "bind");
					return AccountService.getInstance().doVerify(m,
							mainActivity, mainActivity.getApplication());
				}

				protected void onPostExecute(Integer status) {
					if (status != null && status == 0) {
						handler.sendEmptyMessage(5);
						vercode_state = 1;
						Waiter.alertErrorMessage("验证码已发送", mainActivity);
					} else {
						handler.sendEmptyMessage(5);
						// The error text comes from the static AccountService.errorMessage, and
						// nothing is shown when it is empty.
						if (AccountService.errorMessage.length() > 0)
							Waiter.alertErrorMessage(
									AccountService.errorMessage, mainActivity);
					}
				}

			}.execute();

		}
	}

	/**
	 * 调接口验证接口
	 */
	private void getUserCheck() {
		if (Waiter.isPhone(edt_myinfo_mobile)) {
			final String phone = edt_myinfo_mobile.getText().toString();
			new AsyncTask<Void, Void, Integer>() {

				@Override
				protected Integer doInBackground(Void... params) {
					handler.sendEmptyMessage(2);
					Map<String, Object> m = new HashMap<String, Object>();
					m.put("phone", phone);
					return AccountService.getInstance().doUserCheck(m,
							mainActivity, mainActivity.getApplication());
				}

				protected void onPostExecute(Integer status) {
					handler.sendEmptyMessage(1);
					if (status == null || status != 0) {
						if (AccountService.errorMessage.length() > 0)
							Waiter.alertErrorMessage(
									AccountService.errorMessage, mainActivity);
					}
				}

			}.execute();
		}
	}

	private void bind() {
		final String username = edt_myinfo_mobile.getText().toString();
		final String password = edt_myinfo_bindpwd.getText().toString();
		final String password_re = edt_myinfo_bindpwd_re.getText().toString();
		final String captcha = edt_myinfo_vercode.getText().toString();
		
		// A hidden password section means handler message 6 has not yet run, so this submit is the
		// first step.
		if(lin_bind_pwd.getVisibility()==View.GONE){
			binding=true;
		}
		else
			binding=false;
		
		if(binding){
			// The agreement checkbox is only required in the first step.
			if(!check_register.isChecked()){
				Waiter.alertErrorMessage("请同意注册协议", mainActivity);
				return;
			}
		}
		
		// err starts true, so in the password step, if either password field fails CheckEditText,
		// the form counts as incomplete. If both pass, err is true only when the two passwords
		// differ, for example "abc1" and "abc2".
		boolean err=true;
		if(binding){
			if(Waiter.CheckEditText(edt_myinfo_mobile)
					&& Waiter.CheckEditText(edt_myinfo_vercode)) err=false;
			else err=true;
		}
		else{
			if(Waiter.CheckEditText(edt_myinfo_bindpwd)
					&& Waiter.CheckEditText(edt_myinfo_bindpwd_re))
				err=!password.equals(password_re);
		}

		if(err){
			Waiter.alertErrorMessage("信息填写不完整", mainActivity);
			return;
		}

		// A number that fails isPhone here ends the method silently, after the completeness check
		// has already passed.
		if (Waiter.isPhone(edt_myinfo_mobile)) {
			// Opens the "binding" progress dialog before the task starts; every outcome in
			// onPostExecute leads to a message (1 or 6) that dismisses it.
			handler.sendEmptyMessage(0);
			new AsyncTask<Void, Void, Integer>() {

				@Override
				protected Integer doInBackground(Void... params) {
					Map<String, Object> m = new HashMap<String, Object>();
					m.put("phone", username);
					// The first step sends an empty password. The second step sends the password
					// together with the same phone and captcha fields, whose text stays in place
					// after they are hidden.
					if(binding)
						m.put("password", "");
					else
						m.put("password", password);
					m.put("captcha", captcha);
					m.put("openid", getOpenID());
					return AccountService.getInstance().doBind(m,
							mainActivity, mainActivity.getApplication());
				}

				protected void onPostExecute(Integer status) {
					if (status != null && status == 0) {
						handler.sendEmptyMessage(1);
						// loginFinish may start a browser screen before this activity and any open
						// LoginActivity are finished.
						loginFinish();
						Waiter.alertErrorMessage("绑定成功", mainActivity);
						if (LoginActivity.instance != null)
							LoginActivity.instance.finish();
						mainActivity.finish();
					} else if(status != null && status == 40005){
						handler.sendEmptyMessage(6);
					} else {
						handler.sendEmptyMessage(1);
						if (AccountService.errorMessage.length() > 0)
							Waiter.alertErrorMessage(
									AccountService.errorMessage, mainActivity);
					}
				}

			}.execute();

		}
	}

	private void getArticleType() {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				Map<String, Object> m = new HashMap<String, Object>();
				// Runs without a context or application; a status of 0 is the only signal used to
				// build the agreement links.
				return AccountService.getInstance().dogetArticleType(m,
						null, null);
			}

			protected void onPostExecute(Integer status) {
				if (status != null && status == 0) {
					setLin_xieyi();
				}
			}
		}.execute();

	}

	private void setLin_xieyi() {
		// Reads the shared Article list, and does nothing when it is null or empty.
		if (Article.getList() != null && Article.getList().size() > 0) {
			for (int i = 0; i < Article.getList().size(); i++) {
				final Article obj = Article.getList().get(i);
				// Each article becomes an underlined 13 sp text view in dark grey, appended to
				// lin_xieyi in list order. The two trailing spaces separate neighbouring titles.
				TextView etext = new TextView(mainActivity);
				String str = "<u>" + obj.getTitle() + "</u>  ";
				etext.setText(Html.fromHtml(str));
				etext.setTextColor(Color.parseColor("#333333"));
				etext.setTextSize(13);
				lin_xieyi.addView(etext);

				etext.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent in = new Intent(mainActivity,
								BrowserActivity.class);
						// The page address is built from the article's id, with "android" as the
						// last path segment.
						String url = "http://articles.example/article/" + obj.getId() + "/"
								+ "android";
						in.putExtra("title", "");
						in.putExtra("fromandroid", true);
						in.putExtra("url", url);
						in.putExtra("hidetop", true);
						startActivity(in);
					}
				});
			}
		}
	}
	
	/**
	 * 登录完成之后跳转页面
	 */
	private void loginFinish(){
		// Only the pair source "noticeWindow" and target "goCampaign" leads anywhere: a
		// BrowserActivity with targetID as its url. Every other pair does nothing, and the caller
		// simply finishes.
		if(this.getSource().equals("noticeWindow")){
			if(this.getTarget().equals("goCampaign")){
				Intent in = new Intent(mainActivity,
						BrowserActivity.class);
				in.putExtra("title",
						getResources().getString(R.string.home_take_part_in));
				in.putExtra("url", this.getTargetID());
				in.putExtra("fromandroid", true);
				startActivity(in);
			}
		}
	}

	/**
	 * Message codes: 0, 2 and 3 each create a new progress dialog and store it in dialog; 1 and 5
	 * dismiss the current one; 6 dismisses it and switches bind to the password step.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0: {
				dialog = Waiter.initProgressDialog(mainActivity, "正在绑定");
				dialog.show();
			}
				break;
			case 1: {// 关闭对话框
				if (dialog.isShowing())
					dialog.dismiss();
			}
				break;

			case 2: {// 开始验证用户
				dialog = Waiter.initProgressDialog(mainActivity,
						getString(R.string.login_loading_check_phone));
				dialog.show();
			}
				break;
			case 3: {// 开始获取验证码
				dialog = Waiter.initProgressDialog(mainActivity,
						getString(R.string.login_loading_get_VerificationCode));
				dialog.show();
				mCountDownTimerUtils.start();
			}
				break;

			case 5: {// 结束获取验证码
				if (dialog.isShowing())
					dialog.dismiss();
			}
				break;
			case 6: {// 关闭对话框并显示设置密码
				if (dialog.isShowing())
					dialog.dismiss();
				// Showing lin_bind_pwd makes the next bind() call compute binding as false.
				lin_bind_pwd.setVisibility(View.VISIBLE);
				lin_bind_mobile.setVisibility(View.GONE);
			}
				break;
			default:
				break;
			}
		}

	};
}
