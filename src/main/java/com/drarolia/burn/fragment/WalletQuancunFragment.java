/*
 * Lets the user quancun a whole-number amount of coin from the balance held by UserInfo, checked
 * against the exchangeQuota system parameter. onCreateView truncates the balance to an integer,
 * shows it in both the label and the editable amount, and wires the submit and back buttons to
 * onClick. onClick validates the amount and calls createQuancun. Its AsyncTask posts the address
 * and amount through WalletService and reports back by sending code 0 or 1 to handler. The ispost
 * flag stops a second request from starting while one is pending or after one has succeeded.
 */
package com.drarolia.burn.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.wallet.WalletMetroRecordsActivity;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.SysParam;
import com.drarolia.burn.entity.UserInfo;
import com.drarolia.burn.service.WalletService;
import com.drarolia.burn.tool.Waiter;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class WalletQuancunFragment extends Fragment implements OnClickListener {

   /**
    * Destination sent with the request; it has to be set through setAddress before the submit
    * button is pressed, because onClick reads it through getAddress.
    */
   private String address;
   protected Activity mainActivity;
   View topView;
   LinearLayout topbar_back;
   TextView btn_wallet_quancun;
   TextView tv_wallet_point;
   EditText edt_wallet_bi;
   TextView tv_wallet_quancun_notice;
   /**
    * Balance as an integer string, e.g. a stored "250.75" becomes "250"; it stays empty when
    * UserInfo has no balance.
    */
   String totalMetrocoin = "";
   /**
    * Set when a request starts and cleared only on failure, so after a success further submits do
    * nothing.
    */
   boolean ispost = false;

   public String getAddress() {
      return address;
   }
   public void setAddress(String address) {
      this.address = address;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      mainActivity = this.getActivity();
      View view = inflater.inflate(R.layout.fragment_wallet_quancun, container,
              false);
      // The inflated layout is wrapped in a full-size FrameLayout, and that wrapper is what the
      // fragment returns.
      FrameLayout frameLayout = new FrameLayout(mainActivity);
      frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT));
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      view.setTop(0);
      view.setY(0);
      topbar_back = (LinearLayout) view.findViewById(R.id.topbar_back);
      btn_wallet_quancun = (TextView) view.findViewById(R.id.btn_wallet_quancun);
      tv_wallet_quancun_notice = (TextView) view.findViewById(R.id.tv_wallet_quancun_notice);
      tv_wallet_point = (TextView) view.findViewById(R.id.tv_wallet_point);
      edt_wallet_bi = (EditText) view.findViewById(R.id.edt_wallet_bi);
      if (UserInfo.getInstance().getTotalCoin() != null) {
         // The int cast truncates toward zero, dropping any fraction before the value is shown or
         // compared.
         totalMetrocoin = (int)(Double.parseDouble(UserInfo.getInstance().getTotalCoin()))+"";
      }


      // The notice text is replaced only when contractExecuteStatus is exactly "1"; otherwise the
      // layout's own text stays.
      if(SysParam.getSysmap()!=null && SysParam.getSysmap().get("contractExecuteStatus")!=null && SysParam.getSysmap().get("contractExecuteStatus").equals("1")){
         tv_wallet_quancun_notice.setText("圈存后会自动转入您的钱包，请注意查收");
      }
      tv_wallet_point.setText(totalMetrocoin);
      // The amount field starts at the full truncated balance, so the user can submit it
      // unchanged.
      edt_wallet_bi.setText(totalMetrocoin);

      btn_wallet_quancun.setOnClickListener(this);
      topbar_back.setOnClickListener(this);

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
         case R.id.btn_wallet_quancun:
            // With no exchangeQuota parameter the click is ignored and nothing is sent.
            if(SysParam.getSysmap()!=null&&SysParam.getSysmap().get("exchangeQuota")!=null){
               int NeedPoint= Integer.parseInt(SysParam.getSysmap().get("exchangeQuota"));

               if(!Waiter.CheckEditText(edt_wallet_bi))
                  return;

               int wallet_bi = Integer.parseInt(edt_wallet_bi.getText().toString());
               // All three checks must pass: the quota fits within the balance, the amount reaches
               // the quota, and the amount fits within the balance. With quota 100 and balance
               // 250, an amount of 80 fails the second check, 300 fails the third, and 150 goes
               // through.
               if(NeedPoint>Double.parseDouble(totalMetrocoin) ||NeedPoint>wallet_bi ||wallet_bi>Double.parseDouble(totalMetrocoin)){
                   Waiter.alertErrorMessageCenter("积分不足，积分需要达到"+NeedPoint+"才可兑换",mainActivity);
                   return;
               }

               createQuancun(getAddress(),wallet_bi);
            }
      }
   }

   @SuppressLint("HandlerLeak")
   Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         super.handleMessage(msg);
         // 0 means submitted, 1 means failed; other codes are ignored.
         switch (msg.what) {
            case 0://提交成功
               Waiter.alertErrorMessage("提交成功!", mainActivity);
               mainActivity.finish();
               break;
            case 1://提交失败
               Waiter.alertErrorMessage("提交失败!", mainActivity);
               break;
         }
      }

   };

   @SuppressLint("NewApi")
   public void  createQuancun(final String address ,final int wallet_bi){
      // The flag is set here on the UI thread before the task starts, so a second tap before the
      // reply arrives returns at this check.
      if (ispost)
         return;
      ispost = true;
      new AsyncTask<Void, Void, String>() {
         @Override
         protected String doInBackground(Void... params) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("address", address);
            // The amount goes in as an Integer, alongside the address captured when createQuancun
            // was called.
            map.put("coin",wallet_bi);
            return WalletService.getInstance().doWalletExchange(map,
                  mainActivity, null);
         }

         @Override
         protected void onPostExecute(String result) {
            if (result != null && result.length() > 0) {
               JSONObject json;
               try {
                  json = new JSONObject(result);
                  if (!json.isNull("code") && json.getInt("code") == 0) {
                     // Only a success code whose data flag is true updates the balance and closes
                     // the screen; a success code with false or missing data fails as below.
                     if (!json.isNull("data") && json.getBoolean("data")) {
                        // The new balance is computed from the stored string, not the truncated
                        // field: "250.75" minus 80 gives 170.75, cut down rather than rounded to
                        // two decimals.
                        BigDecimal b1 = new BigDecimal(UserInfo.getInstance().getTotalCoin());
                        BigDecimal b2 = new BigDecimal(wallet_bi);
                        BigDecimal totalMetrocoin = b1.subtract(b2).setScale(2,BigDecimal.ROUND_DOWN);
                        UserInfo.getInstance().setTotalCoin(totalMetrocoin.toPlainString());
                        // Both static flags are raised only on this success path, so they mark
                        // that an exchange has gone through.
                        SystemConfig.tokenchange_member = true;
                        WalletMetroRecordsActivity.backQuancun =true;
                        handler.sendEmptyMessage(0);
                        return;
                     }
                  }
               } catch (JSONException e) {
                  e.printStackTrace();
               }
            }
            // Any reply but a confirmed exchange (rejected, empty or malformed) clears the flag so
            // the user can retry; on success the screen finishes instead.
            ispost = false;
            handler.sendEmptyMessage(1);
         }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }
}
