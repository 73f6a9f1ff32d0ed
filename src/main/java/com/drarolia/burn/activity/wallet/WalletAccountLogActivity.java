/*
 * Lists the transfers of the wallet in SystemConfig.address and opens TransferDetailActivity for a
 * tapped entry. getLog() first posts message 1 to show a progress dialog and then asks
 * WalletService for the transfers in the background. Its result is read from the MetroCoinLog
 * singleton and appended to list, which the adapter shares by reference. Messages 0 and 2 dismiss
 * the dialog that message 1 created, so they rely on a 1 coming first. Pull-to-load-more calls
 * getLog() again with the same parameters.
 */
package com.drarolia.burn.activity.wallet;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.BaseFragmentActivity;
import com.drarolia.burn.adapter.MetroAccountLogAdapter;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.MetroCoinLog;
import com.drarolia.burn.entity.MetroWallet;
import com.drarolia.burn.service.WalletService;
import com.drarolia.burn.tool.Waiter;
import com.drarolia.burn.view.RefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WalletAccountLogActivity extends BaseFragmentActivity implements View.OnClickListener {
    LinearLayout topbar_back, topbar_back0;
    LinearLayout lin_menu, lin_null;
    TextView topbar_title;
    RefreshListView refreshListView;
    /**
     * Handed to the adapter by reference; getLog() appends to it and never clears it, so each
     * successful call adds to the entries already there.
     */
    ArrayList<MetroCoinLog> list;
    MetroAccountLogAdapter adapter;
    private int pageNo = 1;

    WalletAccountLogActivity mainActivity;
    private Dialog dialog;
    MetroWallet obj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_log);
        mainActivity = this;

        topbar_back = findViewById(R.id.topbar_back);

        lin_null = findViewById(R.id.lin_common_null);
        topbar_title = findViewById(R.id.topbar_title);
        refreshListView = findViewById(R.id.refreshListView);

        // The adapter starts with a null list and is given list in setViewData() before any
        // request is made.
        adapter = new MetroAccountLogAdapter(getApplicationContext(), null, SystemConfig.address);
        refreshListView.setAdapter(adapter);
        topbar_title.setText(getString(R.string.transaction_records));

        topbar_back.setOnClickListener(this);

        list = new ArrayList<>();

        setViewData();
        setUpListener();

        getLog();

        // The tapped entry is passed whole as a Serializable under "log", the key
        // TransferDetailActivity reads.
        refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                MetroCoinLog obj = (MetroCoinLog) parent.getItemAtPosition(i);
                Intent it = new Intent(WalletAccountLogActivity.this, TransferDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("log", obj);
                it.putExtras(bundle);
                startActivity(it);
            }
        });
    }

    /**
     * isGetMoreable is set to true only when list already has entries; at onCreate list is empty,
     * so the view keeps its own starting value.
     */
    private void setViewData() {
        adapter.list = list;
        adapter.notifyDataSetChanged();
        if (list != null && list.size() > 0 && !refreshListView.isGetMoreable) {
            refreshListView.isGetMoreable = true;
        }
    }


    private void init() {
        if (SystemConfig.address != null && SystemConfig.address.length() > 0) {
            list = new ArrayList<>();
            topbar_title.setText(SystemConfig.walletName);
            getLog();
            lin_menu.setVisibility(View.GONE);
        }
    }

    private void setUpListener() {
        refreshListView.setOnGetMoreListener(new RefreshListView.OnGetMoreListener() {
            @Override
            public void getMoreList() {
                getLog();
            }
        });
    }

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // dialog is created only by message 1, so messages 0 and 2 expect getLog() to
                    // have sent 1 before them.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    break;
                case 1:
                    // Each message 1 creates a new dialog and replaces the field, so later dismiss
                    // calls can reach only the newest one.
                    dialog = Waiter.initProgressDialog(mainActivity, getString(R.string.title_loading));
                    dialog.show();
                    break;
                case 2:
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Waiter.alertErrorMessage(getString(R.string.title_get_error), mainActivity);
                    break;
                default:
                    break;
            }
        }
    };

    private void getLog() {
        // Posted before the task starts, and onPostExecute posts 0 to the same queue, so the
        // dialog is shown before it is dismissed.
        handler.sendEmptyMessage(1);

        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                Map<String, Object> map = new HashMap<>();
                map.put("address", SystemConfig.address);
                // Only the address is sent, with no page number, so a load-more request asks for
                // the same data as the first load.
                return WalletService.getInstance().doWalletAddressTransfers(map, getApplicationContext(), null);
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Dismisses the dialog whatever the outcome; a null result changes nothing else on
                // screen.
                handler.sendEmptyMessage(0);
                if (result != null) {
                    if (result == 0) {
                        // Both completion calls are made, so whichever gesture started this
                        // request, refresh or load-more, is ended.
                        refreshListView.onRefreshComplete();
                        refreshListView.onGetMoreComplete();

                        // The service returns only a code; the transfers themselves are read from
                        // the MetroCoinLog singleton.
                        ArrayList<MetroCoinLog> collectList = MetroCoinLog.getInstance().getMetroCoinLogList();

                        if (collectList != null && collectList.size() > 0) {
                            list.addAll(collectList);

                            adapter.list = list;
                            adapter.notifyDataSetChanged();
                            // Both branches set isGetMoreable to false after any response with
                            // code 0.
                            refreshListView.isGetMoreable = false;
                        } else {
                            // On an empty response the adapter gets a fresh empty list, while list
                            // and the visibility check below still count the entries loaded
                            // earlier.
                            adapter.list = new ArrayList<>();
                            adapter.notifyDataSetChanged();
                            refreshListView.isGetMoreable = false;
                        }

                        // Visibility follows list, not the adapter: a first load that returns 3
                        // entries shows the list view, and one that returns none shows lin_null.
                        if (list.size() == 0) {
                            lin_null.setVisibility(View.VISIBLE);
                            refreshListView.setVisibility(View.GONE);
                        } else {
                            refreshListView.setVisibility(View.VISIBLE);
                            lin_null.setVisibility(View.GONE);
                        }
                    } else {
                        // On a non-zero code only the empty view is shown.
                        adapter.list = new ArrayList<>();
                        adapter.notifyDataSetChanged();
                        lin_null.setVisibility(View.VISIBLE);
                        refreshListView.setVisibility(View.GONE);
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        // In onCreate only topbar_back is registered with this listener, and its case closes the
        // screen.
        switch (v.getId()) {
            case R.id.topbar_back:
                finish();
                break;
            case R.id.btn_wallet_out:
                Intent toSend = new Intent(this, WalletSendActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("obj", obj);
                toSend.putExtras(bundle);
                startActivity(toSend);
                break;
            case R.id.btn_wallet_in:
                Intent toToAddress = new Intent(this, MerchantIndexActivity.class);
                toToAddress.putExtra("target", "WalletAddressFragment");
                startActivity(toToAddress);
                break;
            default:
                break;
        }
    }
}
