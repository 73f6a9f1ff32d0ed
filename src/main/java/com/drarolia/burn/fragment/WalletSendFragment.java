package com.drarolia.burn.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarolia.burn.R;

/**
 * Screen for sending coins to an address; only the back button acts so far.
 */
@SuppressLint("NewApi")
public class WalletSendFragment extends Fragment implements OnClickListener {

   private String address;
   protected Activity mainActivity;
   View topView;
   LinearLayout topbar_back;

   TextView wallet_send_pwd;
   TextView wallet_send_next;
   ImageView wallet_send_sys;
   TextView wallet_send_amount;
   TextView wallet_send_gas;

   EditText wallet_send_to; //转账地址
   EditText wallet_send_value; //数量
   EditText wallet_send_remarks; //备注

   /**
    * Starts at zero and is never updated in this class.
    */
   int totalMetrocoin = 0;


   public String getAddress() {
      return address;
   }

   public void setAddress(String address) {
      this.address = address;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      mainActivity = this.getActivity();
      View view = inflater.inflate(R.layout.fragment_wallet_send, container,
              false);
      FrameLayout relativeLayout = new FrameLayout(mainActivity);
      relativeLayout.setLayoutParams(new FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT));
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      view.setTop(0);
      view.setY(0);
      topbar_back = (LinearLayout) view.findViewById(R.id.topbar_back);
      wallet_send_sys = (ImageView) view.findViewById(R.id.wallet_send_sys);
      wallet_send_amount = (TextView) view.findViewById(R.id.wallet_send_amount);
      wallet_send_next = (TextView) view.findViewById(R.id.wallet_send_next);

      wallet_send_sys.setOnClickListener(this);
      wallet_send_amount.setOnClickListener(this);
      wallet_send_next.setOnClickListener(this);
      topbar_back.setOnClickListener(this);


      // The next button is looked up again here and the same listeners set a second time;
      // rebinding is harmless since each call replaces the previous listener.
      wallet_send_pwd = (TextView) view.findViewById(R.id.wallet_send_pwd);
      wallet_send_next = (TextView) view.findViewById(R.id.wallet_send_next);
      wallet_send_sys.setOnClickListener(this);
      wallet_send_amount.setOnClickListener(this);
      wallet_send_next.setOnClickListener(this);

      wallet_send_to = (EditText)  view.findViewById(R.id.wallet_send_to);
      wallet_send_value = (EditText)  view.findViewById(R.id.wallet_send_value);
      wallet_send_remarks = (EditText)  view.findViewById(R.id.wallet_send_remarks);
      wallet_send_gas = (TextView)   view.findViewById(R.id.wallet_send_gas);

      // Assumes the layout gives this button a shape drawable; any other background type throws
      // ClassCastException.
      GradientDrawable  de = ( GradientDrawable )wallet_send_next.getBackground();
      de.setColor(getResources().getColor(R.color.green_00cc8b));


      params.setMargins(0, 0, 0, 0);

      relativeLayout.addView(view, params);

      return relativeLayout;
   }

   /**
    * The send, amount and scan views are wired to this handler but fall through without action.
    */
   @SuppressWarnings("deprecation")
   @SuppressLint("NewApi")

   @Override
   public void onClick(View v) {
      switch (v.getId()) {
         case R.id.topbar_back:
            mainActivity.finish();
            break;
      }




   }



}
