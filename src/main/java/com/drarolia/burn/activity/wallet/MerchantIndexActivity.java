/*
 * Hosts one wallet fragment, chosen by the "target" string extra of the launching intent, inside a
 * single container layout. onCreate reads the extra and builds the matching fragment. It hands
 * that fragment whatever extras it needs: mnemonic words and an action code for creation, or an
 * address for the address view. It then passes the fragment to setContentView(Fragment), which
 * swaps it into the container. A static instance field exposes the live activity to other code and
 * is reset on destroy.
 */
package com.drarolia.burn.activity.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.LinearLayout;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.BaseFragmentActivity;
import com.drarolia.burn.fragment.WalletAddressFragment;
import com.drarolia.burn.fragment.WalletCreateFragment;
import com.drarolia.burn.fragment.WalletSendFragment;
import com.drarolia.burn.fragment.WalletUpdateNameFragment;

public class MerchantIndexActivity extends BaseFragmentActivity {

    private static final String TAG = "MerchantIndexActivity";
    public static final String SUBWAYBUNDLE="subwayBundle";
    public static final int ACTIVITY_RESULT_CODE_TASKS = 1;
    public static MerchantIndexActivity instance = null;
    private FragmentManager fm;
    private int containerViewId;
    private String target;
    /**
     * Empty by default; it is set to the target name whenever the intent carries one.
     */
    private String mPageName = "";
    LinearLayout layout;


    public Handler handler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subwaybase);
        // A static handle to the latest instance, so other classes can reach this screen. It is
        // cleared when that instance is destroyed.
        instance = this;
        fm = getSupportFragmentManager();
        // fm and containerViewId must be set before any branch below calls
        // setContentView(Fragment), which uses both.
        containerViewId = R.id.activity_main_container;
        layout = (LinearLayout) findViewById(containerViewId);

        // 接收Bundle
        Intent it = getIntent();
        // Without a target extra no fragment is added, so the container stays empty.
        if (it.getStringExtra("target") != null) {
            target = it.getStringExtra("target");
            mPageName = target;
            // Matching uses equals, so it is exact and case-sensitive; an unrecognized name falls
            // through every branch and shows nothing.
            if (target.equals("WalletCreateFragment")) {
                WalletCreateFragment fragment = new WalletCreateFragment();
                // action falls back to 0 when the extra is absent; words is null when missing and
                // is passed on as it is.
                int action = it.getIntExtra("action", 0);
                String words = it.getStringExtra("words");
                fragment.setWords(words);
                fragment.setWalletaction(action);
                setContentView(fragment);
            } else if (target.equals("WalletUpdateNameFragment")) {
                WalletUpdateNameFragment fragment = new WalletUpdateNameFragment();
                setContentView(fragment);
            }else if (target.equals("WalletSendFragment")) {
                WalletSendFragment fragment = new WalletSendFragment();
                setContentView(fragment);
            }
            else if (target.equals("WalletAddressFragment")) {
                WalletAddressFragment fragment = new WalletAddressFragment();
                String address =it.getStringExtra("address");
                fragment.setAddress(address);
                setContentView(fragment);
            }
        }
    }

    /**
     * replace removes any fragment already in the container before adding this one, so repeated
     * calls keep only the latest. commit schedules the transaction rather than running it at once.
     */
    protected void setContentView(Fragment fragment) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(containerViewId, fragment);
        ft.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The identity check keeps a newer instance's reference intact if an older instance is
        // destroyed afterwards.
        if (instance == this) instance = null;
    }

}
