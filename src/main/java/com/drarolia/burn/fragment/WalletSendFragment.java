/*
 * Builds and submits a coin transfer for the token passed in the launching intent as obj.
 * onCreateView binds the fields, applies any scanResult extra, and starts getGasFee, whose
 * AsyncTask stores gasPrice and shows the fee. The recipient can be typed, filled by a barcode
 * scan, or picked from the address book; scan and address book both return through
 * onActivityResult into the same field. Pressing next calls send once the recipient, amount and
 * password pass Waiter.CheckEditText. send posts the transfer with the DES-encrypted password and,
 * when old_tx_hash is set, records that hash in the resend table.
 */
package com.drarolia.burn.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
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
import com.drarolia.burn.activity.CustomScanActivity;
import com.drarolia.burn.activity.wallet.WalletAddressBookActivity;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.MetroWallet;
import com.drarolia.burn.service.WalletService;
import com.drarolia.burn.tool.DBHelper;
import com.drarolia.burn.tool.DES;
import com.drarolia.burn.tool.Waiter;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Screen for sending coins to an address: the token (`obj`), a recipient typed, scanned or chosen
 * from the contacts, the amount, the gas fee and the wallet password. `scanResult`
 * ("address_amount") and `old_tx_hash` come with a resend.
 */
@SuppressLint("NewApi")
public class WalletSendFragment extends Fragment implements OnClickListener {

   private String address;
   protected Activity mainActivity;
   View topView;
   LinearLayout topbar_back;

   EditText wallet_send_pwd;
   TextView wallet_send_next;
   ImageView wallet_send_sys, wallet_send_book;
   TextView wallet_send_amount;
   TextView wallet_send_gas;

   EditText wallet_send_to; //转账地址
   EditText wallet_send_value; //数量
   EditText wallet_send_remarks; //备注

   int totalMetrocoin = 0;

   /**
    * Token from the intent extra "obj"; it supplies the balance for the fill-all button and the
    * token address for the transfer.
    */
   MetroWallet obj;
   /**
    * Hash of the transaction being resent; it is null for a fresh transfer, which skips the resend
    * bookkeeping in send.
    */
   String old_tx_hash;
   /**
    * Filled asynchronously by getGasFee; until that reply arrives, or if it fails, send passes
    * null as the price.
    */
   String gasPrice;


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
      FrameLayout frameLayout = new FrameLayout(mainActivity);
      frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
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


      wallet_send_pwd = (EditText) view.findViewById(R.id.wallet_send_pwd);
      wallet_send_next = (TextView) view.findViewById(R.id.wallet_send_next);
      wallet_send_sys.setOnClickListener(this);
      wallet_send_amount.setOnClickListener(this);
      wallet_send_next.setOnClickListener(this);

      wallet_send_to = (EditText)  view.findViewById(R.id.wallet_send_to);
      wallet_send_value = (EditText)  view.findViewById(R.id.wallet_send_value);
      wallet_send_remarks = (EditText)  view.findViewById(R.id.wallet_send_remarks);
      wallet_send_gas = (TextView)   view.findViewById(R.id.wallet_send_gas);
      wallet_send_book = (ImageView) view.findViewById(R.id.wallet_send_book);
      wallet_send_book.setOnClickListener(this);

      // Both values are read straight from the host activity's intent, so the fragment depends on
      // the activity having been started with these extras.
      obj = (MetroWallet) mainActivity.getIntent().getSerializableExtra("obj");
      old_tx_hash = mainActivity.getIntent().getStringExtra("old_tx_hash");
      // A prefilled scan such as "0xabc_5" sets recipient and amount before the gas fee is
      // fetched.
      if (mainActivity.getIntent().getStringExtra("scanResult") != null) {
         setScanResult(mainActivity.getIntent().getStringExtra("scanResult"));
      }
      getGasFee();

      // The cast requires the button's background drawable to be a GradientDrawable; only its
      // color is changed here.
      GradientDrawable  background = ( GradientDrawable )wallet_send_next.getBackground();
      background.setColor(getResources().getColor(R.color.green_00cc8b));


      params.setMargins(0, 0, 0, 0);

      frameLayout.addView(view, params);

      return frameLayout;
   }

   @SuppressWarnings("deprecation")
   @SuppressLint("NewApi")

   @Override
   public void onClick(View v) {
      switch (v.getId()) {
         case R.id.topbar_back:
            mainActivity.finish();
            break;
         case R.id.wallet_send_amount:
            // Fills the amount with the whole token balance, taken as the string the wallet object
            // holds.
            wallet_send_value.setText(obj.getBalance());
            break;
         case R.id.wallet_send_sys:
            // forSupportFragment makes the scan result come back to this fragment's
            // onActivityResult.
            IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
            integrator.setPrompt("将二维码/条码放入框内，即可自动扫描");
            integrator.setOrientationLocked(false);
            integrator.setCaptureActivity(CustomScanActivity.class);
            integrator.initiateScan();
            break;
         case R.id.wallet_send_book:
            Intent book = new Intent(mainActivity, WalletAddressBookActivity.class);
            book.putExtra("ischoose", true);
            // Request code 1 is the value onActivityResult matches to take the chosen address.
            startActivityForResult(book, 1);
            break;
         case R.id.wallet_send_next:
            // Because of short-circuit order, the first field that fails its check stops the later
            // ones from being checked; remarks are optional and never checked.
            if (Waiter.CheckEditText(wallet_send_to) && Waiter.CheckEditText(wallet_send_value)
                    && Waiter.CheckEditText(wallet_send_pwd)) {
               send();
            }
            break;
      }
   }

   /** "address" or "address_amount", as the receive QR encodes it. */
   private void setScanResult(String scanResult) {
      // Only the first two pieces are used: "0xabc_5" sets recipient 0xabc and amount 5, "0xabc"
      // leaves the amount field as it was, and any further '_' segments are dropped.
      String[] parts = scanResult.split("_");
      wallet_send_to.setText(parts[0]);
      if (parts.length > 1) {
         wallet_send_value.setText(parts[1]);
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // A cancelled scan or a back press from the address book gives no data, so neither branch
      // runs.
      if (data == null) {
         return;
      }
      if (requestCode == IntentIntegrator.REQUEST_CODE) {
         // A cancelled scan yields null contents, which leaves the fields unchanged.
         IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
         if (result != null && result.getContents() != null) {
            setScanResult(result.getContents());
         }
      } else if (requestCode == 1 && data.getStringExtra("address") != null) {
         // 地址簿选择的地址，结果码为 0
         wallet_send_to.setText(data.getStringExtra("address"));
      }
   }

   private void getGasFee() {
      new AsyncTask<Void, Void, String>() {
         @Override
         protected String doInBackground(Void... params) {
            return WalletService.getInstance().doGetGasFee(new HashMap<String, Object>(), mainActivity, null);
         }

         @Override
         protected void onPostExecute(String result) {
            try {
               JSONObject json = new JSONObject(result);
               // A non-zero code leaves both gasPrice and the fee text untouched; only gasPrice is
               // later sent, while gasFee is just displayed.
               if (json.getInt("code") == 0) {
                  JSONObject data = json.getJSONObject("data");
                  gasPrice = data.getString("gasPrice");
                  wallet_send_gas.setText(data.getString("gasFee") + " ETH");
               }
            } catch (JSONException e) {
               e.printStackTrace();
            }
         }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

   private void send() {
      // Field values are read now on the UI thread and captured in the final map for the
      // background task.
      final Map<String, Object> map = new HashMap<String, Object>();
      map.put("from", SystemConfig.address);
      map.put("to", wallet_send_to.getText().toString().trim());
      map.put("value", wallet_send_value.getText().toString().trim());
      map.put("token", obj.getTokenAddress());
      map.put("gasPrice", gasPrice);
      map.put("remarks", wallet_send_remarks.getText().toString());
      // The password goes into the request DES-encrypted, not as typed.
      map.put("pwd", DES.encryptDES(wallet_send_pwd.getText().toString()));
      // The button stays disabled while the request runs, so a second tap cannot submit a
      // duplicate transfer; it is re-enabled as soon as any reply arrives.
      wallet_send_next.setEnabled(false);
      new AsyncTask<Void, Void, String>() {
         @Override
         protected String doInBackground(Void... params) {
            return WalletService.getInstance().doWalletTransaction(map, mainActivity, null);
         }

         @Override
         protected void onPostExecute(String result) {
            wallet_send_next.setEnabled(true);
            // This default is shown when the reply cannot be parsed; a parsed non-zero reply
            // replaces it with the server's msg.
            String msg = "转账失败";
            try {
               JSONObject json = new JSONObject(result);
               if (json.getInt("code") == 0) {
                  if (old_tx_hash != null) {
                     // 记录已重发的交易，age 为 yyyyMMddHHmmss，与近 3 天的 yyyyMMdd 比较
                     String age = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                     new DBHelper(mainActivity).getWritableDatabase().execSQL("insert or replace into "
                             + DBHelper.TABLE_RESENDTRANSFER + "(tx_hash, age) values(?, ?)", new Object[]{old_tx_hash, age});
                  }
                  // The static flag is raised only after a successful submit, just before the
                  // activity closes.
                  WalletLogFragment.backrefresh = true;
                  Waiter.alertErrorMessage("转账已提交", mainActivity);
                  mainActivity.finish();
                  return;
               }
               msg = json.getString("msg");
            } catch (JSONException e) {
               e.printStackTrace();
            }
            Waiter.alertErrorMessage(msg, mainActivity);
         }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }



}
