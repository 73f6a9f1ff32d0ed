/*
 * Hosts one wallet-related fragment, chosen by the target string extra, in the container view.
 * onCreate maps each known target name to a fragment, hands it the matching extras (words and
 * action, an address, or a serialized wallet object) and swaps it in through the
 * setContentView(Fragment) overload. Back presses go to the create-wallet fragment while it is
 * showing. The static instance field points to the most recently created activity.
 */
package com.drarolia.burn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.LinearLayout;

import com.drarolia.burn.R;
import com.drarolia.burn.entity.MetroWallet;
import com.drarolia.burn.fragment.MyLinkFragment;
import com.drarolia.burn.fragment.WalletAddressFragment;
import com.drarolia.burn.fragment.WalletCreateFragment;
import com.drarolia.burn.fragment.WalletLogFragment;
import com.drarolia.burn.fragment.WalletManageFragment;
import com.drarolia.burn.fragment.WalletQuancunFragment;

public class SubwayBaseActivity extends BaseFragmentActivity {
	private static final String TAG = "SubwayBaseActivity";
	private String mPageName = "";
	private  FragmentManager fm;
	private int containerViewId;
	public static SubwayBaseActivity instance = null;
	private String target;
	public Handler handler;
	LinearLayout layout;

    public final static String SUBWAYBUNDLE = "subwayBundle";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_subwaybase);
		// Publishes this activity through the static field so other classes can reach it.
		instance = this;

        fm = getSupportFragmentManager();
        containerViewId = R.id.activity_main_container;

		layout = (LinearLayout)findViewById(containerViewId);
		
		Intent intent = getIntent();
		// With no target, or a name that matches no branch, the container stays empty.
		if(intent.getStringExtra("target")!=null){
			target = intent.getStringExtra("target");
			mPageName = target;
			if(target.equals("WalletCreateFragment")){
				WalletCreateFragment wallet_create = new WalletCreateFragment();
				// Action defaults to 0 when the extra is missing.
				int action = intent.getIntExtra("action", 0);
				wallet_create.setWords(intent.getStringExtra("words"));
				wallet_create.setWalletaction(action);//设置执行的动作
				setContentView(wallet_create);
			}
			else if(target.equals("WalletAddressFragment")){
				WalletAddressFragment wallet_address = new WalletAddressFragment();
				wallet_address.setAddress(intent.getStringExtra("address"));
				setContentView(wallet_address);
			}
			else if(target.equals("WalletQuancunFragment")){				
				WalletQuancunFragment wallet_quancun = new WalletQuancunFragment();
				wallet_quancun.setAddress(intent.getStringExtra("address"));
				setContentView(wallet_quancun);
			}
			else if(target.equals("WalletManageFragment")){
				WalletManageFragment wallet_manage = new WalletManageFragment();
				setContentView(wallet_manage);
			}
			else if(target.equals("WalletLogFragment")){				
				WalletLogFragment wallet_log = new WalletLogFragment();
				// This branch needs the extras bundle to be present, since getExtras is
				// dereferenced directly.
				wallet_log.setObj((MetroWallet)intent.getExtras().getSerializable("obj"));
				setContentView(wallet_log);
			}
			else if(target.equals("MyLinkFragment")){				
				MyLinkFragment mylink = new MyLinkFragment();
				setContentView(mylink);
			}
		}
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = fm.findFragmentById(containerViewId);
		// The create fragment handles back itself, and the activity is not finished in that case.
		if (fragment instanceof WalletCreateFragment) {
			((WalletCreateFragment) fragment).back();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Replace removes any fragment already in the container; commit is asynchronous, so the
	 * fragment is attached on a later main-thread pass.
	 */
	protected void setContentView(Fragment fragment) {
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(containerViewId,fragment);
		transaction.commit();
	}
}
