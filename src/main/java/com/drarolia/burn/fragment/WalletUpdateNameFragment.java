/*
 * Edits the locally stored wallet name. onCreateView loads the wallet map from NativeDataService
 * and prefills the field with its walletname entry. The save button writes the edited name back
 * through saveWallet and then closes the activity. The back button closes the activity without
 * saving.
 */
package com.drarolia.burn.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.service.NativeDataService;
import com.drarolia.burn.tool.Waiter;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class WalletUpdateNameFragment extends Fragment implements OnClickListener {

   protected Activity mainActivity;
   View topView;
   LinearLayout topbar_back;
   EditText edt_wallet_name;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      mainActivity = this.getActivity();
      View view = inflater.inflate(R.layout.fragment_wallet_update, container,
            false);
      // The inflated layout is returned inside a full-size FrameLayout wrapper with zero margins.
      FrameLayout frameLayout = new FrameLayout(mainActivity);
      frameLayout.setLayoutParams(new LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT));
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      view.setTop(0);
      view.setY(0);
      topbar_back = (LinearLayout) view.findViewById(R.id.topbar_back);
      TextView topbar_save = (TextView) view.findViewById(R.id.topbar_save);
      edt_wallet_name = (EditText) view.findViewById(R.id.edt_wallet_name);

      Map<String,String> wallet = NativeDataService.getInstance().loadWallet(mainActivity);

      // When walletname is missing, the field keeps its layout default instead of being filled.
      if(wallet.get("walletname") !=null){
         edt_wallet_name.setText(wallet.get("walletname").toString());
      }

      topbar_back.setOnClickListener(this);
      topbar_save.setOnClickListener(this);

      params.setMargins(0, 0, 0, 0);

      frameLayout.addView(view, params);
      return frameLayout;
   }

   @Override
   public void onClick(View v) {
      switch (v.getId()) {
         case R.id.topbar_back:
            mainActivity.finish();
            break;
         case R.id.topbar_save:
            // When Waiter.CheckEditText rejects the name, nothing is saved and the screen stays
            // open.
            if(!Waiter.CheckEditText(edt_wallet_name))
               return;
            // The map passed to saveWallet holds only walletname, and the name is stored exactly
            // as typed, without trimming.
            Map<String,String> w = new HashMap<>();
            w.put("walletname",edt_wallet_name.getText().toString());
            NativeDataService.getInstance().saveWallet(mainActivity,w);
            // The activity closes right after the save call returns.
            mainActivity.finish();
      }
   }
}
