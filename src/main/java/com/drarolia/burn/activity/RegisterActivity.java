/*
 * Drives phone-number sign-up: the user asks for an SMS code, fills in phone, code and password,
 * and on success is logged in, after which this screen and the login screen close. Each network
 * step runs in an AsyncTask whose halves post numbered messages to the shared handler, which shows
 * or dismisses the one progress dialog field. The code request is a chain: a phone check runs
 * first, and only a result of 0 starts the code send. Agreement articles are fetched on create and
 * added as tappable titles once that fetch succeeds.
 */
package com.drarolia.burn.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.Article;
import com.drarolia.burn.service.AccountService;
import com.drarolia.burn.service.NativeDataService;
import com.drarolia.burn.tool.DES;
import com.drarolia.burn.tool.Waiter;
import com.drarolia.burn.view.CountDownTimerUtils;

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity  extends BaseFragmentActivity implements View.OnClickListener{
	LinearLayout backButton;
	EditText tv_login_mobile;
	EditText tv_login_verficode;
	EditText tv_login_pwd;
	TextView btn_vercode;
	Button btn_rigister;
	CheckBox check_pwd;
	private Context mContext;
	private Dialog dialog;
	private int vercode_state = 0;
	LinearLayout lin_xieyi;
	CountDownTimerUtils mCountDownTimerUtils;
	TextView tv_xieyi;

	private final String mPageName = getClass().getName();
	/**
	 * Created while the activity is built on the main thread, so messages sent from doInBackground
	 * are handled on the UI thread; cases 0, 2 and 3 each put a new progress dialog in the dialog
	 * field, and 1 and 5 dismiss whichever one is current.
	 */
	Handler handler = new Handler(){
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	switch (msg.what) {
        	case 0:
     
				dialog = Waiter.initProgressDialog(RegisterActivity.this, "正在注册");
				dialog.show();
			
        		break;
        	case 1:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				
				break;
        	case 2:
        		dialog = Waiter.initProgressDialog(RegisterActivity.this, getString(R.string.login_loading_check_phone));
				dialog.show();
        		break;
        	case 3:
        		dialog = Waiter.initProgressDialog(RegisterActivity.this, getString(R.string.login_loading_get_VerificationCode));
				dialog.show();
        		// The countdown starts as soon as the code send begins, not when it succeeds, so
        		// it runs even if the send later fails.
        		mCountDownTimerUtils.start();
        		break;
        	case 5:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
        	// Posted by getArticleType only when the article fetch returns 0.
        	case 6://设置注册协议
        		setLin_xieyi();
        		break;
			}
        };
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        mContext=getApplicationContext();
        
        backButton=(LinearLayout)findViewById(R.id.backButton);
		tv_login_mobile = (EditText)findViewById(R.id.tv_login_mobile);
		tv_login_verficode = (EditText)findViewById(R.id.tv_login_verficode);
		tv_login_pwd = (EditText)findViewById(R.id.tv_login_pwd);
		btn_vercode = (TextView)findViewById(R.id.btn_vercode);
		btn_rigister = (Button)findViewById(R.id.btn_rigister);
		
        btn_vercode.setOnClickListener(this);
        btn_rigister.setOnClickListener(this);
        backButton.setOnClickListener(this);
        
        check_pwd = (CheckBox)findViewById(R.id.check_pwd);
        check_pwd.setOnClickListener(this);
        
        check_register = (CheckBox)findViewById(R.id.check_register);
        
        // Counts down 60000 ms in 1000 ms steps on the code button; it is started only from
        // handler case 3.
        mCountDownTimerUtils=new CountDownTimerUtils(btn_vercode,60000,1000);
        
        lin_xieyi = (LinearLayout)findViewById(R.id.lin_xieyi);
        // Starts the article fetch right away; its titles are added to lin_xieyi later, through
        // handler case 6.
        getArticleType();
        
        
    }
    
    @Override
    public void onClick(View v) {
    	Map<String, String> t_map = new HashMap<String, String>();
		switch(v.getId()){
		case R.id.backButton:
			this.finish();
			break;
		case R.id.btn_vercode:
			t_map.put("type", "register_vercode");
			// The phone is checked here and again inside getUserCheck and getVercode.
			if(Waiter.isPhone(tv_login_mobile)){
				getUserCheck();
			}else{
				Waiter.alertErrorMessage("手机号码有误!", getApplicationContext());
			}
			break;
		case R.id.btn_rigister:
			t_map.put("type", "normal_register");
			register();
			break;
		case R.id.check_pwd:
			// Checked shows the password as plain text; unchecked masks it.
			if (check_pwd.isChecked()) {
				tv_login_pwd.setTransformationMethod(HideReturnsTransformationMethod
                        .getInstance());
			}else{
				tv_login_pwd.setTransformationMethod(PasswordTransformationMethod
                        .getInstance());
			}
			CharSequence pwd = tv_login_pwd.getText();
			
			// Puts the caret back at the end of the text after the display mode changes.
			tv_login_pwd.setSelection(pwd.length());
			
			break;
		
		}
    }
    
	/*获取验证码前先校验手机号*/
	private void getUserCheck(){
		if(Waiter.isPhone(tv_login_mobile)){
			final String phone = tv_login_mobile.getText().toString();
			new AsyncTask<Void, Void, Integer>(){
				@Override
				protected Integer doInBackground(Void... arg0) {

					// Asks for the phone-check dialog from the background thread; onPostExecute
					// dismisses it with message 1 before deciding what comes next.
					handler.sendEmptyMessage(2);
					Map<String,Object> t_map = new HashMap<String,Object>();
					t_map.put("phone", phone);
					return AccountService.getInstance().doUserCheck(t_map, getApplicationContext(), getApplication());
				}
				@Override
		        protected void onPostExecute(Integer result) {
					handler.sendEmptyMessage(1);
		            // Only 0 means the number passed the check; null or any other code shows the
		            // static AccountService.errorMessage, and nothing is shown when that message
		            // is empty.
		            if(result!=null && result==0){
		                getVercode();
		            }else{
		                if(AccountService.errorMessage.length() > 0){
			                Waiter.alertErrorMessage(AccountService.errorMessage, getApplicationContext());
			            }
		            }
		        }
			}.execute();
		}
		
	}
	
	private void getVercode(){
		if(Waiter.isPhone(tv_login_mobile)){
			final String phone = tv_login_mobile.getText().toString();

			final String token = DES.encryptDES(phone+"_192.168.1.1"+"_android_"+System.currentTimeMillis());
			new AsyncTask<Void, Void, Integer>(){
				@Override
				protected Integer doInBackground(Void... arg0) {
					handler.sendEmptyMessage(3);
					Map<String,Object> t_map = new HashMap<String,Object>();
					t_map.put("phone", phone);
					t_map.put("ip", "192.168.1.1");
					// Line breaks in the encrypted text are removed before it is sent.
					t_map.put("token", token.replace("\n", ""));
					t_map.put("sendType", "register");
					return AccountService.getInstance().doVerify(t_map, getApplicationContext(), getApplication());
				}
				@Override
		        protected void onPostExecute(Integer result) {
					// Message 5 dismisses the dialog opened by case 3.
					handler.sendEmptyMessage(5);
		            if(result!=null && result==0){//验证码发送成功了
		                Waiter.alertErrorMessage("验证码已发送", getApplicationContext());
		            }else{
		                if(AccountService.errorMessage.length() > 0){
			                Waiter.alertErrorMessage(AccountService.errorMessage, getApplicationContext());
			            }
		            }
		        }
			}.execute();
		}
		
	}
	
	/**
	 * Found in onCreate; register reads it before any field is checked.
	 */
	CheckBox check_register;
	private void register(){
		// The agreement box is checked first, so an unticked box is reported even when other
		// fields are empty.
		if(!check_register.isChecked()){
			Waiter.alertErrorMessage("请同意注册协议", getApplicationContext());
			return;
		}
		// Read on the UI thread before the task starts, then captured by the anonymous task.
		String username = tv_login_mobile.getText().toString();
		String password = tv_login_pwd.getText().toString();
		String captcha = tv_login_verficode.getText().toString();
		if(Waiter.CheckEditText(tv_login_mobile) && Waiter.CheckEditText(tv_login_pwd) && Waiter.CheckEditText(tv_login_verficode) ){
			if(Waiter.isPhone(tv_login_mobile)){
				// Unlike the code request, this dialog is shown from the UI thread before the task
				// runs.
				handler.sendEmptyMessage(0);
				new AsyncTask<Void, Void, Integer>(){
					@Override
					protected Integer doInBackground(Void... arg0) {
						Map<String,Object> r_map = new HashMap<String,Object>();
						r_map.put("phone", username);
						r_map.put("password", password);
						r_map.put("captcha", captcha);
						
						return AccountService.getInstance().doRegedit(r_map, getApplicationContext(), getApplication());
					}
					@Override
			        protected void onPostExecute(Integer result) {
						handler.sendEmptyMessage(1);
			            if(result!=null && result==0){//注册成功
			                Map<String,Object> r_map = new HashMap<String,Object>();
			                // The stored username gets the @burn suffix, the same form login
			                // sends.
			                r_map.put("username", username+"@burn");
							r_map.put("password", password);
			                NativeDataService.getInstance().saveRegisterInfo(getApplicationContext(), r_map);
			                
			                // Passes the bare phone number; login adds the @burn suffix itself.
			                login(username,password);
			            }else{
			                if(AccountService.errorMessage.length() > 0){
			                	Waiter.alertErrorMessage(AccountService.errorMessage, getApplicationContext());
			                }
			            }
			        }
				}.execute();
			}else{
				Waiter.alertErrorMessage("手机号码有误!", getApplicationContext());
			}
		}
		else{
			Waiter.alertErrorMessage("信息填写不完整", getApplicationContext());
		}
		
	}
	
	//登录
    private void login(final String username,final String password){
		new AsyncTask<Void, Void, Integer>(){
			@Override
			protected Integer doInBackground(Void... arg0) {
				Map<String,Object> r_map = new HashMap<String,Object>();
				r_map.put("username", username+"@burn");
				r_map.put("password", password);
				r_map.put("client_id", "YOUR_CLIENT_ID");
				r_map.put("client_secret", "YOUR_CLIENT_SECRET");
				r_map.put("grant_type", "password");
				return AccountService.getInstance().doLogin(r_map, getApplicationContext(),getApplication());
			}
			@Override
	        protected void onPostExecute(Integer result) {
	            // A null or nonzero login result does nothing, so the user stays on this screen
	            // with no message.
	            if(result!=null){
	                if(result==0){//登录成功
	                	// Raised so other screens know the login token has changed.
	                	SystemConfig.tokenchange_card=true;
						SystemConfig.tokenchange_member=true;
	                	// Needs LoginActivity.instance to be set; a null instance would throw here
	                	// before this activity finishes.
	                	LoginActivity.instance.finish();
	                	loginFinish();
	            		finish();
	                }
	            }
	        }
		}.execute();
    }
    private void loginFinish(){
		// Only when login was opened from noticeWindow with target goCampaign does a browser open,
		// using LoginActivity.targetID as its url.
		if(LoginActivity.source.equals("noticeWindow")&&LoginActivity.target.equals("goCampaign")){
			Intent intent = new Intent(this, BrowserActivity.class);
			intent.putExtra("title",getResources().getString(R.string.home_take_part_in));
			intent.putExtra("url",LoginActivity.targetID);
			intent.putExtra("fromandroid",true);
			startActivity(intent);
		}
    }
    
    //文章列表
    private void getArticleType(){
		new AsyncTask<Void, Void, Integer>(){
			@Override
			protected Integer doInBackground(Void... arg0) {
				HashMap<String,Object> kp_map = new HashMap<String,Object>();
				return AccountService.getInstance().dogetArticleType(kp_map, getApplicationContext(),getApplication());
			}
			@Override
	        protected void onPostExecute(Integer result) {
	            if(result!=null){
	                if(result==0){
	                	handler.sendEmptyMessage(6);
	                }else{
	                	// A result of -9 shows a centered network failure notice; other nonzero
	                	// results are silent and no agreement links appear.
	                	if(result==-9){
	            			Waiter.alertErrorMessageCenter("网络链接失败",RegisterActivity.this);
	            		}
	                }
	            }
	        }
		}.execute();
    }
    /**
     * 设置注册协议
     */
    private void setLin_xieyi(){
    	// Reads the static Article list that the article fetch is expected to fill; an empty or
    	// null list adds nothing.
    	if(Article.getList()!=null && Article.getList().size()>0){
    		for(int i=0;i<Article.getList().size();i++){
    			final Article obj= Article.getList().get(i);
    			TextView tv_xieyi = new TextView(this);
    	    	// Each title is underlined and followed by spaces so the links sit apart in the
    	    	// row.
    	    	tv_xieyi.setText(Html.fromHtml("<u>"+obj.getTitle()+"</u>"+"   &nbsp;"));
    			tv_xieyi.setTextColor(Color.parseColor("#ffffff"));
    			tv_xieyi.setTextSize(17);
    			lin_xieyi.addView(tv_xieyi);
    			tv_xieyi.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					Intent intent = new Intent(RegisterActivity.this, BrowserActivity.class);
    					// The article page address is built from the tapped article's id.
    					String url = "http://articles.example/article/"+obj.getId()+"/android";
    					intent.putExtra("title", "");
    					intent.putExtra("fromandroid", true);
    					intent.putExtra("url", url);
    					intent.putExtra("hidetop", true);
    					startActivity(intent);
    				}
    			});
    		}
    	}
    	
    }


}
