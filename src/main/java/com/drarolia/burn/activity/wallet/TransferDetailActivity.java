/*
 * Shows the details of one wallet transfer that the caller passes in as a serialized "log" extra.
 * onCreate binds the views and, when the log has a hash, starts a background lookup of that
 * transaction. It then fills the screen straight away from the log through init(), so the log's
 * own values are shown until the lookup answers. A result code of 0 makes the handler read the
 * static TransactionInfoDto and overwrite the address, gas, remarks, hash and block fields. Taps
 * copy the hash or an address to the clipboard, or open the transaction page in the in-app
 * browser.
 */
package com.drarolia.burn.activity.wallet;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.drarolia.burn.R;
import com.drarolia.burn.activity.BaseFragmentActivity;
import com.drarolia.burn.activity.BrowserActivity;
import com.drarolia.burn.activity.SubwayBaseActivity;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.MetroCoinLog;
import com.drarolia.burn.entity.TransactionInfoDto;
import com.drarolia.burn.service.WalletService;
import com.drarolia.burn.tool.Waiter;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One onClick method serves every view that onCreate registers with this activity as its listener.
 */
public class TransferDetailActivity extends BaseFragmentActivity implements View.OnClickListener {
    RelativeLayout topbar;
    LinearLayout topbar_back, btn_wallet_copy;
    TextView topbar_title;
    TextView tv_transfer_value, tv_transfer_token, tv_from, tv_to,
            tv_gas, tv_remarks, tv_txHash, tv_block, tv_age;
    ImageView img_transfer_code, img_transer_state;
    /**
     * The transfer record from the caller; init(), the handler and the click cases all read it
     * without a null check, so it must be present after onCreate.
     */
    MetroCoinLog log;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_detail);
        topbar = findViewById(R.id.topbar);
        //定制背景
        topbar.setBackgroundResource(R.drawable.qb_bg);
        topbar_back = findViewById(R.id.topbar_back);
        btn_wallet_copy = findViewById(R.id.btn_wallet_copy);

        topbar_title = findViewById(R.id.topbar_title);
        topbar_title.setText(getString(R.string.transfer_records));

        tv_transfer_value = findViewById(R.id.tv_transfer_value);
        tv_transfer_token = findViewById(R.id.tv_transfer_token);
        tv_from = findViewById(R.id.tv_from);
        tv_to = findViewById(R.id.tv_to);
        tv_gas = findViewById(R.id.tv_gas);
        tv_remarks = findViewById(R.id.tv_remarks);
        tv_txHash = findViewById(R.id.tv_txHash);
        tv_block = findViewById(R.id.tv_block);
        tv_age = findViewById(R.id.tv_age);
        img_transfer_code = findViewById(R.id.img_transfer_code);
        img_transer_state = findViewById(R.id.img_transer_state);
        // The record is read as a Serializable under the "log" key, which is how
        // WalletAccountLogActivity supplies it; getExtras() must not be null here.
        log = (MetroCoinLog) getIntent().getExtras().getSerializable("log");
        // The lookup's only parameter is the hash, so without one it is skipped and the screen
        // keeps just the log's values.
        if (log != null && log.getTxHash() != null) {
            getWalletTransactionInfo();
        }
        topbar_back.setOnClickListener(this);
        btn_wallet_copy.setOnClickListener(this);
        tv_from.setOnClickListener(this);
        tv_to.setOnClickListener(this);
        tv_txHash.setOnClickListener(this);

        // init() runs on the UI thread right after the task is started, and the task's result is
        // delivered on that same thread, so the log values always appear first and the lookup can
        // only replace them afterwards.
        init();
    }

    /**
     * 查询交易信息
     */
    private void getWalletTransactionInfo() {
        // doInBackground runs off the UI thread and returns the service's status code;
        // onPostExecute runs on the UI thread and forwards only code 0 to the handler, so a null
        // or any other code leaves the log values on screen.
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Map<String, Object> map = new HashMap<>();
                map.put("TxHash", log.getTxHash());
                // Only an integer code comes back here; the handler reads the transaction details
                // afterwards from the static TransactionInfoDto accessor.
                return WalletService.getInstance().doWalletTransactionInfo(map, getApplicationContext(), null);
            }

            @Override
            protected void onPostExecute(Integer code) {
                if (code != null && code == 0) {
                    handler.sendEmptyMessage(0);
                }
            }
        };
        task.execute();
    }

    /**
     * Created with no looper argument, so it handles messages on the thread that built the
     * activity, the UI thread; message 0 means the lookup returned code 0.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // The details come from a static accessor that may still hold null, and in
                    // that case every field keeps the value init() gave it.
                    if (TransactionInfoDto.getTransactionInfoDto() != null) {
                        TransactionInfoDto dto = TransactionInfoDto.getTransactionInfoDto();
                        // Value, token and age still come from the log; only from, to, gas,
                        // remarks, hash and block take the DTO's values.
                        tv_transfer_value.setText(log.getValue());
                        if (log.getToken() != null) {
                            // Removes the wrapper, e.g. "Erc20(USDT)" becomes "USDT"; each replace
                            // removes every occurrence, so a name with no "Erc20(" and no ")" is
                            // left unchanged.
                            tv_transfer_token.setText(log.getToken().replace("Erc20(", "").replace(")", ""));
                        }
                        tv_from.setText(dto.getFrom());
                        tv_to.setText(dto.getTo());
                        tv_gas.setText(dto.getGasPrice());
                        tv_remarks.setText(dto.getRemarks());
                        tv_txHash.setText(dto.getTxHash());
                        tv_block.setText(dto.getBlockNumber());
                        tv_age.setText(log.getAge());

                        // The waiting icon is set only when isError is null or empty; for any
                        // other value the image the layout defines stays.
                        if (log.getIsError() == null || log.getIsError().equals("")) {
                            img_transer_state.setImageResource(R.drawable.qb_icon_wait);
                        }

                        // The transaction page address is percent-encoded before it becomes the
                        // data query parameter, so its ":" and "/" do not break the outer query
                        // string; the one-argument URLEncoder.encode uses the platform default
                        // charset.
                        String url = "http://www.qrcode-service.example/common/util/qrcode?data=" + URLEncoder.encode("https://cn.etherscan.com/tx/" + log.getTxHash());

                        // Glide is given the application context, so this image load is not tied
                        // to the activity's lifecycle.
                        Glide.with(getApplicationContext())
                                .load(url)
                                .into(img_transfer_code);
                    }

                    break;
                case 2:
                    Waiter.alertErrorMessage("获取失败", TransferDetailActivity.this);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.topbar_back:
                finish();
                break;
            case R.id.btn_wallet_out:
                Intent toSend = new Intent(this, WalletSendActivity.class);
                toSend.putExtra("target", "WalletSendFragment");
                startActivity(toSend);
                break;
            case R.id.btn_wallet_in:
                Intent toToAddress = new Intent(this, SubwayBaseActivity.class);
                toToAddress.putExtra("target", "WalletAddressFragment");
                String address = SystemConfig.address;
                toToAddress.putExtra("address", address);
                startActivity(toToAddress);
                break;
            case R.id.btn_wallet_copy:
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The hash is copied from the log itself, not from tv_txHash, so the copy works
                // even before the lookup returns.
                cm.setText(log.getTxHash());
                Waiter.alertErrorMessage(getString(R.string.copy_transfer_hash_success), getApplicationContext());
                break;
            case R.id.tv_from://交易发送地址复制
                ClipboardManager from = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The sender comes from the log, while the recipient below is copied from what
                // tv_to shows, which after a successful lookup is the DTO's address.
                from.setText(log.getFrom());
                Waiter.alertErrorMessage(getString(R.string.copy_success), getApplicationContext());
                break;
            case R.id.tv_to://交易目标地址复制
                ClipboardManager to = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                to.setText(tv_to.getText());
                Waiter.alertErrorMessage(getString(R.string.copy_success), getApplicationContext());
                break;
            case R.id.tv_txHash://交易查看
                Intent intent = new Intent(this, BrowserActivity.class);
                // Opens the same page the QR code points to, here unencoded, in BrowserActivity
                // with a localized title.
                intent.putExtra("url", "https://cn.etherscan.com/tx/" + log.getTxHash());
                intent.putExtra("title", getString(R.string.search_transaction));
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Fills every field from the log alone; gas and block are set empty and stay blank unless the
     * lookup later succeeds.
     */
    private void init() {
        tv_transfer_value.setText(log.getValue());
        if (log.getToken() != null) {
            tv_transfer_token.setText(log.getToken().replace("Erc20(", "").replace(")", ""));
        }

        tv_from.setText(log.getFrom());
        tv_to.setText(log.getTo());
        tv_gas.setText("");
        tv_txHash.setText(log.getTxHash());
        tv_block.setText("");
        tv_age.setText(log.getAge());

        if (log.getIsError() == null || log.getIsError().equals("")) {
            img_transer_state.setImageResource(R.drawable.qb_icon_wait);
        }

        String url = "http://www.qrcode-service.example/common/util/qrcode?data=" + URLEncoder.encode("https://cn.etherscan.com/tx/" + log.getTxHash());

        Glide.with(getApplicationContext())
                .load(url)
                .into(img_transfer_code);
    }
}
