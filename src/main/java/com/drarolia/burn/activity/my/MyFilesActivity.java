/*
 * Edits the user's height and weight, shows a BMI worked out from them as either field changes,
 * and sends all three values to the server on save. A success stores the weight in SystemConfig
 * and closes the screen. An expired token (code 40001) triggers a single fresh login and one
 * retry.
 */
package com.drarolia.burn.activity.my;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.BaseActivity;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.Login;
import com.drarolia.burn.entity.UserInfo;
import com.drarolia.burn.service.NativeDataService;
import com.drarolia.burn.service.UserService;
import com.drarolia.burn.tool.Waiter;

import java.util.HashMap;
import java.util.Map;

public class MyFilesActivity extends BaseActivity implements View.OnClickListener{
	TextView tv_myfile_BMI;
	EditText edt_myfile_height,edt_myfile_weight;
	TextView topbar_save;
	double heightd,weightd;
	Context mContext;
	/**
	 * Limits the relogin-and-retry path to once per activity instance, so a second 40001 shows the
	 * error instead of looping.
	 */
	boolean relogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_files);
		mContext=getApplicationContext();
		TextView titleTextView = (TextView) findViewById(R.id.topbar_title);
	     titleTextView.setText("我的身体档案");
	        
		LinearLayout backLLayout = (LinearLayout) findViewById(R.id.topbar_back);
		backLLayout.setOnClickListener(this);
		tv_myfile_BMI=(TextView)findViewById(R.id.tv_myfile_BMI);
        edt_myfile_height=(EditText)findViewById(R.id.edt_myfile_heigt);
        edt_myfile_weight=(EditText)findViewById(R.id.edt_myfile_weight);
        topbar_save=(TextView)findViewById(R.id.topbar_save);
		topbar_save.setVisibility(View.VISIBLE);
		topbar_save.setOnClickListener(this);
        UserInfo userInfo=UserInfo.getInstance();
        if(userInfo.getBim()!=null){
        	tv_myfile_BMI.setText(userInfo.getBim());
        }
		if(userInfo.getHeight()!=null){
			edt_myfile_height.setText(userInfo.getHeight());
		}
	if(userInfo.getWeight()!=null){
		edt_myfile_weight.setText(userInfo.getWeight());
			// A BMI is computed here only when none is stored; for example weight "70" and height
			// "175" give 70 / (1.75 × 1.75) = 22.86, shown as "22" because the int cast drops the
			// fraction.
			if(userInfo.getHeight()!=null&&userInfo.getBim()==null){
				// A stored value that is not a number, such as "", leaves BMI unset.
				try {
					// Height is held in centimetres, so it is divided by 100 to give metres before
					// squaring.
					double weight=Double.parseDouble(userInfo.getWeight());
					double heigt=Double.parseDouble(userInfo.getHeight())/100.0;
					double bmi=weight/(heigt*heigt);
					tv_myfile_BMI.setText((int)bmi+"");
				} catch (NumberFormatException e) {
				}
		}
		}
		edt_myfile_weight.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if(edt_myfile_weight.getText()!=null&edt_myfile_height.getText()!=null){
					String weight=edt_myfile_weight.getText().toString();
					String heigt=edt_myfile_height.getText().toString();
					if(weight.length()>0&&heigt.length()>0) {
						// Partial input such as "." is not a number yet, and a height of 0 gives no
						// BMI; either way the shown BMI stays as it was.
						try {
							double weightD=Double.parseDouble(weight);
							double heigtD=Double.parseDouble(heigt)/100.0;
							double bmi=weightD/(heigtD*heigtD);
							if(heigtD>0) tv_myfile_BMI.setText((int)bmi+"");
						} catch (NumberFormatException e) {
						}
					}
				}
			}
		});
		// Mirrors the weight watcher so that editing either field recomputes the BMI from both
		// current values.
		edt_myfile_height.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if(edt_myfile_weight.getText()!=null&edt_myfile_height.getText()!=null){
					String weight=edt_myfile_weight.getText().toString();
					String heigt=edt_myfile_height.getText().toString();
					if(weight.length()>0&&heigt.length()>0) {
						try {
							double weightD=Double.parseDouble(weight);
							double heigtD=Double.parseDouble(heigt)/100.0;
							double bmi=weightD/(heigtD*heigtD);
							if(heigtD>0) tv_myfile_BMI.setText((int)bmi+"");
						} catch (NumberFormatException e) {
						}
					}
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_back://返回键
			this.finish();
			break;
			case R.id.topbar_save:
				update_userInfo();
				break;

		}
	}

	private void update_userInfo() {
		// The BMI sent is whatever the view shows, so it may be a stored value rather than one
		// worked out from these fields.
		final String weight = edt_myfile_weight.getText().toString();
		final String height = edt_myfile_height.getText().toString();
		final String bim = tv_myfile_BMI.getText().toString();
		// An empty weight skips the save entirely, while an empty height is still sent as "".
		if(weight.length()==0) {
			return;
		}
		new AsyncTask<Void, Void, Integer>(){
			@Override
			protected Integer doInBackground(Void... params) {
				Map<String, Object> map = new HashMap<>();
				map.put("weight", weight);
				map.put("height", height);
				map.put("bim", bim);
				return UserService.getInstance().doUpdateUserInfo(map, mContext,getApplication());
			}

			@Override
			protected void onPostExecute(Integer code) {
				if(code != null) {
					if(code == 0) {
						// The success path converts the weight text to a number for
						// SystemConfig.member_weight before closing.
						SystemConfig.member_weight = Double.parseDouble(weight);
						finish();
					} else if(code == 40001 && !relogin) {
						// Once only: the stale token is dropped so loadLoginInfo logs in again; that
						// login runs on the serial AsyncTask queue ahead of the retry.
						relogin = true;
						Login.getInstance().setAccess_token(null);
						NativeDataService.getInstance().loadLoginInfo(mContext, getApplication());
						update_userInfo();
					} else {
						// Other codes show an error and keep the screen open; a null code does
						// nothing.
						Waiter.alertErrorMessage("修改个人信息失败", mContext);
					}
				}
			}
		}.execute();
	}
}
