package com.drarolia.burn.activity.wallet;

import android.os.Bundle;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.BaseFragmentActivity;
import com.drarolia.burn.fragment.WalletSendFragment;

/**
 * Hosts the send screen WalletSendFragment. Callers pass `obj` (the MetroWallet), `scanResult`
 * ("address_amount", as the receive QR), `old_tx_hash`/`old_age` (resending a failed transfer)
 * and `target`; the fragment reads them from this Intent.
 */
public class WalletSendActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout supplies activity_main_container, which the transaction below fills.
        setContentView(R.layout.activity_subwaybase);
        WalletSendFragment fragment = new WalletSendFragment();
        // replace rather than add, so after recreation the restored fragment is swapped for a new
        // one instead of a second one being stacked on top.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_main_container, fragment).commit();
    }
}
