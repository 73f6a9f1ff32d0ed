/*
 * Shows a wallet management screen with the user's avatar, name, address, currency unit, unread
 * message count and an optional saved password note, and sends row taps to other activities.
 * Exporting the private key or keystore needs a password. It is either typed into an inline panel
 * or, after a fingerprint match, taken from SystemConfig.walletPassword. The export runs in an
 * AsyncTask that sends the DES-encrypted password to WalletService and parses the JSON reply. It
 * then posts to a Handler: 1 shows a wait dialog, 0 opens MerchantIndexActivity with the result,
 * and 2 shows an error. The fields action and words carry the chosen export kind and its result
 * from the click through the task to the handler.
 */
package com.drarolia.burn.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.drarolia.burn.R;
import com.drarolia.burn.activity.wallet.MerchantIndexActivity;
import com.drarolia.burn.activity.wallet.SettingUnitActivity;
import com.drarolia.burn.activity.wallet.WalletAccountLogActivity;
import com.drarolia.burn.activity.wallet.WalletAddressBookActivity;
import com.drarolia.burn.activity.wallet.WalletMessageListActivity;
import com.drarolia.burn.activity.wallet.WalletUpdateActivity;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.UserInfo;
import com.drarolia.burn.fingerprintlib.FingerprintUtil;
import com.drarolia.burn.fingerprintlib.KeyguardLockScreenManager;
import com.drarolia.burn.fingerprintlib.core.FingerprintCore;
import com.drarolia.burn.service.NativeDataService;
import com.drarolia.burn.service.WalletService;
import com.drarolia.burn.tool.DBHelper;
import com.drarolia.burn.tool.DES;
import com.drarolia.burn.tool.Waiter;
import com.drarolia.burn.view.rounded.RoundedImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener, so every registered view reaches the single switch in
 * onClick, keyed by view id.
 */
public class WalletManageFragment extends Fragment implements View.OnClickListener {
	 /**
	  * Set in onCreateView and used as the Context for dialogs, intents, storage calls and the
	  * export tasks.
	  */
	 protected Activity mainActivity;
	 /**
	  * Created only in handler case 1; cases 0 and 2 call isShowing on it, so message 1 must be
	  * handled before either of them.
	  */
	 private Dialog dialog;
	 LinearLayout topbar_back;
	 TextView  topbar_save;
	 TextView  wallet_name;
	 TextView  wallet_adress;
	 LinearLayout lin_alert_pwd;
	 LinearLayout  lin_alert_pwd_bg;
	 LinearLayout lin_border;
	 TableRow wallet_name_row,wallet_password_row,wallet_privatekey_row,wallet_keystore_row,wallet_records_row,wallet_msg_row,wallet_contacts_row,wallet_unit_row,tr_wallet_note; 
	 EditText  edt_wallet_pwd;
	 EditText edt_wallet_pwdnote;
	 Button  btn_pwd_ensure;
	 Button  btn_pwd_cencel;
	 RoundedImageView  mg_my_head;
	 TextView  tv_setting_unit;
	 TextView tv_msgcount;
	 /**
	  * Holds "privatekey" or "keystore", set by the row tap; the confirm button, fingerprint
	  * success and handler case 0 read it to pick the export and the action extra.
	  */
	 String action="";
	 /**
	  * Filled by the export task just before message 0 and passed on as the "words" extra:
	  * decrypted for a private key, as returned for a keystore.
	  */
	 String words="";
	 View topView;
	 CheckBox check_pwd;
	 LinearLayout dialog_finger;
	 TextView  tv_finger_verify_cancel;
	 TextView  tv_finger_verify_result;

	    private FingerprintCore mFingerprintCore;
	    private KeyguardLockScreenManager mKeyguardLockScreenManager;
		 
	 /**
	  * Uses new Handler(), so it binds to the looper of the thread that builds the fragment;
	  * what=0 is success, 1 shows the wait dialog, 2 is failure with optional text in obj.
	  */
	 Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					setEnable(true);
					Intent objIntent = new Intent(mainActivity,
							MerchantIndexActivity.class);
					objIntent.putExtra("target", "WalletCreateFragment");
					// A private-key export is sent as action 3 and a keystore export as 4; any
					// other action value adds no action extra.
					if(action=="privatekey")
						objIntent.putExtra("action",3);
					else   if(action=="keystore")
						objIntent.putExtra("action",4);
					objIntent.putExtra("words",words);
					mainActivity.startActivity(objIntent);
					break;
				case 1:
					dialog = Waiter.initProgressDialog(mainActivity, "请稍后...");
					dialog.show();
					break;
				case 2:
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					// obj holds the server's "msg" field when the reply had one; otherwise a fixed
					// fallback message is shown.
					if (msg.obj!=null)
					Waiter.alertErrorMessage(msg.obj.toString(), mainActivity);
					else
					Waiter.alertErrorMessage("导出失败", mainActivity);
					setEnable(true);
					break;
				}
			}
		};
		/**
		 * Registered with FingerprintCore in initFingerprintCore; only success and failure change
		 * the screen, while error and start results are ignored.
		 */
		private FingerprintCore.IFingerprintResultListener mResultListener = new FingerprintCore.IFingerprintResultListener() {
	        @Override
	        public void onAuthenticateSuccess() {
	        	
	        	Waiter.alertErrorMessage(getString(R.string.fingerprint_recognition_success), mainActivity);
	        	tv_finger_verify_result.setText(getString(R.string.fingerprint_recognition_success));
	        	dialog_finger.setVisibility(View.GONE);
	        	
	        	 // fingerprint confirmed: use the stored wallet password for the export
	        	 edt_wallet_pwd.setText(SystemConfig.walletPassword);
		         if(action.equals("privatekey")){
			        	exportPrivateKey(edt_wallet_pwd.getText().toString());
		          }else  if(action.equals("keystore")){
		        	  exportKeyStore(edt_wallet_pwd.getText().toString());
		        	  }
		        	// The export methods have already captured the password as their final
		        	// parameter, so clearing the field here does not affect the request; message 1
		        	// then brings up the wait dialog.
		        	edt_wallet_pwd.setText("");
		        	handler.sendEmptyMessage(1);
	        }

	        @Override
	        public void onAuthenticateFailed(int helpId) {
	            tv_finger_verify_result.setText(getString(R.string.fingerprint_recognition_failed));
	        	// Counts failures since the last startFingerprintRecognition; on the third one (1,
	        	// 2, 3) it falls back to the typed-password panel.
	        	verifyCount++;
	            if(verifyCount >= 3) {
	            	dialog_finger.setVisibility(View.GONE);
	            	 cancelFingerprintRecognition();
				    lin_alert_pwd.setVisibility(View.VISIBLE);	
				    // cancelFingerprintRecognition may have just re-enabled the rows, so they are
				    // disabled again while the password panel is open.
				    setEnable(false);
	            }
	        }

	        @Override
	        public void onAuthenticateError(int errMsgId) {
	        	
	        }

	        @Override
	        public void onStartAuthenticateResult(boolean isSuccess) {
	        }
	    };

		/**
		 * Reset to 0 each time recognition starts, so the three-try limit applies per attempt.
		 */
		private int verifyCount = 0;
	/**
	 * Wraps the inflated layout in a full-size FrameLayout, wires every row and button to onClick,
	 * and fills the views from UserInfo, SystemConfig and the locally stored wallet.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		mainActivity = getActivity();
		View view = inflater.inflate(R.layout.fragment_wallet_manage, container, false);
		 FrameLayout frameLayout = new FrameLayout(mainActivity);
	        frameLayout.setLayoutParams( new FrameLayout.LayoutParams(
	                FrameLayout.LayoutParams.MATCH_PARENT,
	                FrameLayout.LayoutParams.MATCH_PARENT));
	        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
	                FrameLayout.LayoutParams.MATCH_PARENT,
	                FrameLayout.LayoutParams.MATCH_PARENT);
	        view.setTop(0);
	        view.setY(0);
	        
		topbar_back=(LinearLayout)view.findViewById(R.id.topbar_back);
	    topbar_save=(TextView)view.findViewById(R.id.topbar_save);
	    topbar_save.setText(getString(R.string.public_save));
	    topbar_save.setOnClickListener(this);
	    topbar_save.setVisibility(View.VISIBLE);
	    lin_alert_pwd=(LinearLayout)view.findViewById(R.id.lin_alert_pwd);
	    lin_alert_pwd_bg=(LinearLayout)view.findViewById(R.id.lin_alert_pwd_bg);
	    wallet_name_row=(TableRow)view.findViewById(R.id.tr_wallet_name);
	    wallet_password_row=(TableRow)view.findViewById(R.id.tr_wallet_password);
	    wallet_privatekey_row=(TableRow)view.findViewById(R.id.tr_wallet_privatekey);
	    wallet_keystore_row=(TableRow)view.findViewById(R.id.tr_wallet_keystore);
	    check_pwd= (CheckBox) view.findViewById(R.id.check_pwd);
	    check_pwd.setOnClickListener(this);
	    wallet_records_row=(TableRow)view.findViewById(R.id.tr_transaction_records);
	    wallet_msg_row=(TableRow)view.findViewById(R.id.tr_msg_center);
	    wallet_contacts_row=(TableRow)view.findViewById(R.id.tr_contacts);
	    wallet_unit_row=(TableRow)view.findViewById(R.id.tr_setting_unit);
	    tr_wallet_note=(TableRow)view.findViewById(R.id.tr_wallet_note);
	   btn_pwd_cencel=(Button)view.findViewById(R.id.btn_pwd_cencel);
	   btn_pwd_ensure=(Button)view.findViewById(R.id.btn_pwd_ensure);
	   edt_wallet_pwd=(EditText)view.findViewById(R.id.edt_wallet_pwd);
	   edt_wallet_pwdnote=(EditText)view.findViewById(R.id.edt_wallet_pwdnote);
	   mg_my_head=(RoundedImageView)view.findViewById(R.id.mg_my_head);
	    // The avatar is loaded with Glide only when a non-empty URL exists; otherwise the layout's
	    // own image stays.
	    if(UserInfo.getInstance().getAvatar()!=null&&UserInfo.getInstance().getAvatar().length()>0){
	    	String thumbnail=UserInfo.getInstance().getAvatar();	
				if (thumbnail != null && thumbnail.length() > 0) {
					Glide.with(mainActivity).load(thumbnail).into(mg_my_head);
		  }
		  }
        wallet_name_row.setOnClickListener(this);
        wallet_password_row.setOnClickListener(this);
        wallet_privatekey_row.setOnClickListener(this);
        wallet_keystore_row.setOnClickListener(this);
        wallet_records_row.setOnClickListener(this);
        wallet_msg_row.setOnClickListener(this);
        wallet_contacts_row.setOnClickListener(this);
        wallet_unit_row.setOnClickListener(this);
        btn_pwd_cencel.setOnClickListener(this);
        btn_pwd_ensure.setOnClickListener(this);
        ((GradientDrawable)lin_alert_pwd_bg.getBackground()).setColor(getResources().getColor(R.color.white));
        
        wallet_name=(TextView)view.findViewById(R.id.tv_nickname);
        wallet_adress=(TextView)view.findViewById(R.id.tv_address);
        wallet_adress.setText(SystemConfig.address);
        
        // Shows the account name when the nickname is null or empty.
        if(UserInfo.getInstance().getNickName()==null||UserInfo.getInstance().getNickName().length()==0){
        	wallet_name.setText(UserInfo.getInstance().getAccount());
        }else
        	wallet_name.setText(UserInfo.getInstance().getNickName());
        
        tv_setting_unit=(TextView)view.findViewById(R.id.tv_setting_unit);
        tv_msgcount=(TextView)view.findViewById(R.id.tv_msgcount);
        tv_setting_unit.setText(SystemConfig.currencyUnit);
		
		// Loaded once here to decide below whether the password-note row and save button are
		// shown.
		Map<String, String> wallet = NativeDataService.getInstance().loadWallet(mainActivity);
	
		// mFingerprintCore stays null unless openedFinger is set; the row taps check openedFinger
		// again before calling startFingerprintRecognition, which uses the core directly.
		if (SystemConfig.openedFinger) {
			initFingerprintCore();
		}

	    dialog_finger=(LinearLayout)view.findViewById(R.id.dialog_finger);	
		tv_finger_verify_cancel=(TextView)view.findViewById(R.id.tv_finger_verify_cancel);
		tv_finger_verify_result=(TextView)view.findViewById(R.id.tv_finger_verify_result);
		lin_border=(LinearLayout)view.findViewById(R.id.lin_border);
		tv_finger_verify_cancel.setOnClickListener(this);
		
		// The note row and save button are hidden when there is no stored wallet or note, or when
		// the stored address differs from SystemConfig.address; for example, a note saved for
		// address A stays hidden while B is current.
		if(wallet==null||wallet.get("pwdnote")==null||wallet.get("pwdnote").length()<=0||!wallet.get("address").equals(SystemConfig.address)){
		
		tr_wallet_note.setVisibility(View.GONE);
		topbar_save.setVisibility(View.GONE);
		}else{
			
			edt_wallet_pwdnote.setText(wallet.get("pwdnote"));
		}
		topbar_back.setOnClickListener(this);
		layoutParams.setMargins(0,0,0, 0);
        frameLayout.addView(view, layoutParams);
        return frameLayout;

	}
	/**
	 * Dispatches by view id; export taps open either the fingerprint panel or the password panel
	 * and disable the rows until the flow ends.
	 */
	@Override
	public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_pwd_cencel:
				lin_alert_pwd.setVisibility(View.GONE);
				edt_wallet_pwd.setText("");
				setEnable(true);
				break;
			case R.id.btn_pwd_ensure:
				// Proceeds only when Waiter.CheckEditText accepts the password field; the rows are
				// re-enabled at once here, unlike on the fingerprint path.
				if(Waiter.CheckEditText(edt_wallet_pwd)){
					lin_alert_pwd.setVisibility(View.GONE);
					setEnable(true);
			         if(action.equals("privatekey")){
				        	exportPrivateKey(edt_wallet_pwd.getText().toString());
			          }else  if(action.equals("keystore")){
			        	  exportKeyStore(edt_wallet_pwd.getText().toString());
			        	  }
			        	edt_wallet_pwd.setText("");
			        	// This message is queued during the click, before the background result
			        	// can be delivered on the main thread, so the dialog exists before case 0
			        	// or 2 dismisses it.
			        	handler.sendEmptyMessage(1);
			        }
			
				break;
			
			case R.id.check_pwd:
				// When checked, the note is shown in plain text and can take focus by touch; when
				// unchecked, it is masked and touch focus is turned off.
				if(check_pwd.isChecked()){
					edt_wallet_pwdnote.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				    edt_wallet_pwdnote.setFocusableInTouchMode(true);
				}else{
					edt_wallet_pwdnote.setTransformationMethod(PasswordTransformationMethod.getInstance());
				    edt_wallet_pwdnote.setFocusableInTouchMode(false);
				}
				break;
			case R.id.topbar_back:
					getActivity().finish();
				break;
			
			case R.id.topbar_back0:
					getActivity().finish();
				break;
				
			// Writes the edited note together with the current address, then closes the host
			// activity.
			case R.id.topbar_save:
				savepwdNote( edt_wallet_pwdnote.getText().toString());
				mainActivity.finish();
				break;
				
			case R.id.tr_wallet_name:
				Intent walletName = new Intent(mainActivity, MerchantIndexActivity.class);
				walletName.putExtra("target", "WalletUpdateNameFragment");
				mainActivity.startActivity(walletName);
				break;

			case R.id.tr_wallet_password:
				Intent intent = new Intent(mainActivity, WalletUpdateActivity.class);
				intent.putExtra("action","password");
				intent.putExtra("address",SystemConfig.address);
				mainActivity.startActivity(intent);
				break;
				
			case R.id.tr_wallet_privatekey:
				action="privatekey";
				// Fingerprint is used only when it is enabled and a non-empty wallet password is
				// stored; otherwise the password panel opens. The rows are disabled either way.
				if(SystemConfig.openedFinger && SystemConfig.walletPassword != null && SystemConfig.walletPassword.length() > 0){
					startFingerprintRecognition();
				}else{
				 lin_alert_pwd.setVisibility(View.VISIBLE);
				}
				setEnable(false);
				break;
			case R.id.tv_finger_verify_cancel:
				dialog_finger.setVisibility(View.GONE);
				cancelFingerprintRecognition();
				setEnable(true);
				break;
			case R.id.tr_wallet_keystore:
				action="keystore";
				if(SystemConfig.openedFinger&& SystemConfig.walletPassword != null && SystemConfig.walletPassword.length() > 0){
					startFingerprintRecognition();
				}else{
					lin_alert_pwd.setVisibility(View.VISIBLE);
				}
				setEnable(false);
				break;

			case R.id.tr_transaction_records:
				Intent records = new Intent(mainActivity, WalletAccountLogActivity.class);
				mainActivity.startActivity(records);
				break;	
				
			case R.id.tr_msg_center:
				Intent msg = new Intent(mainActivity, WalletMessageListActivity.class);
				mainActivity.startActivity(msg);
				break;		
				
			case R.id.tr_contacts:
				Intent contact = new Intent(mainActivity, WalletAddressBookActivity.class);
				mainActivity.startActivity(contact);
				break;		
			case R.id.tr_setting_unit:
				Intent unit = new Intent(mainActivity, SettingUnitActivity.class);
				mainActivity.startActivity(unit);
				break;					
			
			}
			
		
	}
	/**
	 * Toggles only the nine table rows; the panel buttons and the fingerprint cancel text stay
	 * active so the open prompt can still be closed.
	 */
	private void setEnable(boolean isenable){
		
		wallet_records_row.setClickable(isenable);
		wallet_msg_row.setClickable(isenable);
		wallet_contacts_row.setClickable(isenable);
		wallet_unit_row.setClickable(isenable);
		tr_wallet_note.setClickable(isenable);
		wallet_name_row.setClickable(isenable);
		wallet_password_row.setClickable(isenable);
		wallet_privatekey_row.setClickable(isenable);
		wallet_keystore_row.setClickable(isenable);
		
	}
	
	/**
	 * Stores the address with the note so the address check in onCreateView and onResume matches
	 * this wallet.
	 */
	private void savepwdNote(String pwdnote){
		Map<String, String> wallet = new HashMap<String, String>();
		wallet.put("pwdnote", pwdnote);
		wallet.put("address", SystemConfig.address);
		NativeDataService.getInstance().saveWallet(mainActivity, wallet);
	}
	/**
	 * Runs on every return to the screen, so a unit or message count changed elsewhere is shown
	 * again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		tv_setting_unit.setText(SystemConfig.currencyUnit);
		if(tv_msgcount!=null){
			
			 SystemConfig.msgCount=new DBHelper(mainActivity).querySysNewsCount(SystemConfig.address);
		    // The badge is capped: 150 unread shows "99+", 5 shows "5", and 0 hides it.
		    if(SystemConfig.msgCount>0){
		    		if(SystemConfig.msgCount>99){
		    			tv_msgcount.setText("99+");
		    		}else{
		    			tv_msgcount.setText(""+SystemConfig.msgCount);
		    		}
	    			tv_msgcount.setVisibility(View.VISIBLE);
	    	}else{
	    		tv_msgcount.setVisibility(View.GONE);	
	    	}
		 
		Map<String, String> wallet = NativeDataService.getInstance().loadWallet(mainActivity);
		  // Same visibility rule as in onCreateView, but here both views are also made visible
		  // again when a matching note exists.
		  if(wallet==null||wallet.get("pwdnote")==null||wallet.get("pwdnote").length()<=0||!wallet.get("address").equals(SystemConfig.address)){
			tr_wallet_note.setVisibility(View.GONE);
			topbar_save.setVisibility(View.GONE);
			}else{
				edt_wallet_pwdnote.setText(wallet.get("pwdnote"));
				tr_wallet_note.setVisibility(View.VISIBLE);
				topbar_save.setVisibility(View.VISIBLE);
			}
		}
	
	}	
	// 导出私钥
		public  void exportPrivateKey(final String pwd) {
			// The background step sends the DES-encrypted password to doWalletPrivatekey;
			// onPostExecute parses the reply on the main thread and reports through the handler.
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... params) {
					Map<String, Object> wallet = new HashMap<String, Object>();
					wallet.put("pwd", DES.encryptDES(pwd));
					return WalletService.getInstance().doWalletPrivatekey(wallet, mainActivity, null);
				}

				@Override
				protected void onPostExecute(String data) {
					if (data != null && data.length() > 0) {
						try {
							JSONObject jsonObject = new JSONObject(data);
							// getInt throws JSONException when "code" is missing, which the catch
							// below turns into failure message 2.
							int code = jsonObject.getInt("code");
							if (code == 0) {
								if (!jsonObject.isNull("data")) {
									// The returned private key is DES-decrypted before it is
									// handed on as words.
									words=DES.decryptDES(jsonObject.getString("data"));
									Map<String, String> wallet = new HashMap<String, String>();
									// After a successful export, the password that worked is saved
									// locally under "walletpwd".
									wallet.put("walletpwd", pwd);
									NativeDataService.getInstance().saveWallet(mainActivity, wallet);
									handler.sendEmptyMessage(0);
								}
							} else {
								Message message = new Message();
								if (!jsonObject.isNull("msg"))
									message.obj = jsonObject.getString("msg");
								message.what = 2;
								handler.sendMessage(message);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(2);
						}
					} else {
						handler.sendEmptyMessage(2);
					}
				}
			};
			// THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks instead of on
			// the default serial executor.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		// 导出keystore
		public  void exportKeyStore(final String pwd) {
			// Same flow as exportPrivateKey but calls doWalletExportkeystore, checks that "code"
			// is present, and keeps the data as returned.
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... params) {
					Map<String, Object> wallet = new HashMap<String, Object>();
					wallet.put("pwd", DES.encryptDES(pwd));
					return WalletService.getInstance().doWalletExportkeystore(wallet, mainActivity, null);
				}

				@Override
				protected void onPostExecute(String data) {
					if (data != null && data.length() > 0) {
						try {
							JSONObject jsonObject = new JSONObject(data);
							if (!jsonObject.isNull("code")) {
								int code = jsonObject.getInt("code");
								if (code == 0) {
									if (!jsonObject.isNull("data")) {
										words = jsonObject.getString("data");
										// The handler message is only queued here, so the
										// walletpwd save below finishes before case 0 runs on the
										// same thread.
										handler.sendEmptyMessage(0);
										Map<String, String> wallet = new HashMap<String, String>();
										wallet.put("walletpwd", pwd);
										NativeDataService.getInstance().saveWallet(mainActivity, wallet);
									}
								} else {
									Message message = new Message();
									if (!jsonObject.isNull("msg"))
										message.obj = jsonObject.getString("msg");
									message.what = 2;
									handler.sendMessage(message);
								}
							} else {
								handler.sendEmptyMessage(2);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(2);
						}
					} else {
						handler.sendEmptyMessage(2);
					}
				}
			};
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

	/**
	 * For request code 0, the fingerprint result text shows success when the result is RESULT_OK
	 * and failure otherwise.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == 0){
			if (resultCode == Activity.RESULT_OK) {
				tv_finger_verify_result.setText(getString(R.string.fingerprint_recognition_success));
			}else{
				tv_finger_verify_result.setText(getString(R.string.fingerprint_recognition_failed));
			}
		}
	}
	/**
	 * Builds the fingerprint core with mResultListener and the keyguard manager; both are released
	 * in onDestroy.
	 */
	private void initFingerprintCore(){
        mFingerprintCore = new FingerprintCore(mainActivity);
        mFingerprintCore.setFingerprintManager(mResultListener);
        mKeyguardLockScreenManager = new KeyguardLockScreenManager(mainActivity);
    }

    /**
     * Acts only while authentication is running: it stops it, hides the panel, resets its text and
     * re-enables the rows.
     */
    private void cancelFingerprintRecognition(){
        if(mFingerprintCore.isAuthenticating()){
            mFingerprintCore.cancelAuthenticate();
            resetGuideViewState();
            setEnable(true);
        }
    }

    /**
     * With no enrolled fingerprint, it opens the system fingerprint settings and shows the
     * password panel. When fingerprints are not supported, it sets the not-supported text and
     * shows the password panel. If authentication is already running, an alert is shown instead of
     * starting a new one.
     */
    private void startFingerprintRecognition(){
        if(mFingerprintCore.isSupport()) {
            if(!mFingerprintCore.isHasEnrolledFingerprints()){
				FingerprintUtil.openFingerPrintSettingPage(mainActivity);
				lin_alert_pwd.setVisibility(View.VISIBLE);
                return;
            }

            verifyCount = 0;
            dialog_finger.setVisibility(View.VISIBLE);
            tv_finger_verify_result.setText(getString(R.string.fingerprint_recognition_tip));

            if (mFingerprintCore.isAuthenticating()) {
                Waiter.alertErrorMessage(getString(R.string.fingerprint_recognition_authenticating), mainActivity);
            } else {
                mFingerprintCore.startAuthenticate();
            }
        }else{
            tv_finger_verify_result.setText(getString(R.string.fingerprint_recognition_not_support));
            lin_alert_pwd.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the fingerprint panel and restores its hint text for the next attempt.
     */
    private void resetGuideViewState(){
    	dialog_finger.setVisibility(View.GONE);
        tv_finger_verify_result.setText(getString(R.string.fingerprint_recognition_tip));
    }

	/**
	 * Releases the fingerprint helpers and drops the listener, then dismisses the wait dialog if
	 * it is still on screen.
	 */
	@Override
	public void onDestroy() {
		if(mFingerprintCore != null){
			mFingerprintCore.onDestroy();
			mFingerprintCore = null;
		}
		if(mKeyguardLockScreenManager != null){
			mKeyguardLockScreenManager.onDestroy();
			mKeyguardLockScreenManager = null;
		}
	    mResultListener = null;

		super.onDestroy();

		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
	}
}
