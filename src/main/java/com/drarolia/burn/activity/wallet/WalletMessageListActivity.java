/*
 * Shows the wallet's messages by combining those stored in the local database with newer ones
 * fetched from the server, and opens a transfer detail when a transfer message is tapped. onResume
 * calls initNews, which settles the wallet address, reloads the stored messages into the shared
 * list field and then calls getNews. getNews sends the newest known send time to the server. On
 * success it puts the returned messages ahead of the stored ones in that same field and switches
 * between the list and the empty view. Tapping a message and the read-all button both update the
 * database and then run initNews again.
 */
package com.drarolia.burn.activity.wallet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.BaseFragmentActivity;
import com.drarolia.burn.adapter.WalletMessageAdapter;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.MetroCoinLog;
import com.drarolia.burn.entity.UserInfo;
import com.drarolia.burn.entity.WalletMessage;
import com.drarolia.burn.service.NativeDataService;
import com.drarolia.burn.service.WalletService;
import com.drarolia.burn.tool.DBHelper;
import com.drarolia.burn.tool.Waiter;
import com.drarolia.burn.view.SwipeListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletMessageListActivity extends BaseFragmentActivity implements View.OnClickListener {


    LinearLayout topbar_back;
    LinearLayout lin_null;
    TextView topbar_title;
    TextView topbar_save;
    View topView;
    public Context context;

    SwipeRefreshLayout swipeRefreshLayout;
    SwipeListView refreshListView;
    WalletMessageAdapter adapter;

    /**
     * Messages currently shown, newest first; getNews reads the first element as the newest send
     * time, and both initNews and getNews replace the field.
     */
    ArrayList<WalletMessage> list;

    /**
     * Value sent to the server as "sendtime"; getNews sets it just before each request.
     */
    long sendTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        getIntent();
        context = this;
        topbar_back = (LinearLayout) findViewById(R.id.topbar_back);
        lin_null = (LinearLayout) findViewById(R.id.lin_common_null);
        topbar_title = (TextView) findViewById(R.id.topbar_title);
        topbar_save = (TextView) findViewById(R.id.topbar_save);

        refreshListView = (SwipeListView) findViewById(R.id.refreshListView);
        // The adapter starts with no list; initNews gives it one.
        adapter = new WalletMessageAdapter(getApplicationContext(), null);
        refreshListView.setAdapter(adapter);

        topbar_title.setText(getString(R.string.message));
        topbar_save.setText(getString(R.string.message_read_all));
        topbar_back.setOnClickListener(this);
        topbar_save.setOnClickListener(this);
        topbar_save.setVisibility(View.VISIBLE);
        list = new ArrayList<WalletMessage>();

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeColors(Color.RED);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The pull-to-refresh waits 2000 ms, then starts getNews and hides the spinner
                // straight away, so the spinner does not wait for the reply.
                swipeRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getNews();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });

        refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                WalletMessage message = (WalletMessage) parent.getItemAtPosition(position);

                // Only messages whose JSON has a non-null "txHash" are acted on; tapping any other
                // message does nothing.
                if (message.getJson() != null) {
                    JSONObject obj = null;
                    try {
                        MetroCoinLog metrocoinlog = new MetroCoinLog();
                        obj = new JSONObject(message.getJson());
                        if (!obj.isNull("txHash")){
                            // getString throws when a key is missing, so a message lacking any of
                            // these keys falls to the catch and is neither marked read nor opened.
                            metrocoinlog.setTxHash(obj.getString("txHash"));
                            metrocoinlog.setToken(obj.getString("tokenName"));
                            metrocoinlog.setTo(obj.getString("toAddress"));
                            metrocoinlog.setFrom(obj.getString("fromAddress"));
                            metrocoinlog.setValue(obj.getString("transferValue"));
                            metrocoinlog.setIsError(obj.getString("isError"));
                            String age = Waiter.timestamp2StringForTime(message.getSendTime());
                            metrocoinlog.setAge(age);
                            // An unread message is written back through newsUpdateSql with false
                            // and marked read on the object the adapter holds.
                            if (!message.isRead()) {
                                DBHelper dbhelper = new DBHelper(context);
                                dbhelper.newsUpdateSql(message, false);
                                message.setRead(true);
                            }
                            // A failed transfer ("isError" equal to "1") opens nothing; the list
                            // is reloaded instead, which also shows the read state just written.
                            if(obj.getString("isError").equals("1")){
                                initNews(context);
                            }else {
                                Intent intent = new Intent(WalletMessageListActivity.this, TransferDetailActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("log", metrocoinlog);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    private void initNews(Context context) {
        // Opened from a notification, the wallet home may not have published the address yet.
        if (SystemConfig.address == null || SystemConfig.address.length() == 0) {
            SystemConfig.address = NativeDataService.getInstance().loadWallet(context).get("address");
            // If the stored wallet gives an empty address, the address held by UserInfo is used
            // when present.
            if (SystemConfig.address.length() == 0 && UserInfo.getInstance().getWalletAddress() != null) {
                SystemConfig.address = UserInfo.getInstance().getWalletAddress();
            }
        }
        DBHelper dbhelper = new DBHelper(context);
        // The stored messages for the current address replace the list before the server is asked,
        // so getNews starts from the newest stored send time.
        list = dbhelper.querySysNews(SystemConfig.address);
        adapter.list = list;
        adapter.notifyDataSetChanged();
        getNews();
    }

    private void getNews() {
        // With stored messages, the first one's send time is used; with none, the time saved by
        // NativeDataService is used.
        if (list != null && list.size() > 0) {
            sendTime = list.get(0).getSendTime();
        } else {
            sendTime = NativeDataService.getInstance().loadNativeNewsTime(context);
        }
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                Map param = new HashMap();
                param.put("alias", SystemConfig.address);
                param.put("sendtime", sendTime);
                // A returned status of 0 counts as success, and the fetched messages are then
                // taken from WalletMessage.getWalletMessageArrayList().
                return WalletService.getInstance().doGetNews(param, WalletMessageListActivity.this, null);
            }

            @Override
            protected void onPostExecute(Integer result) {
                // On any other result the list, the adapter and the empty view stay as they were.
                if (result != null && result == 0) {
                    ArrayList<WalletMessage> mlist = WalletMessage.getWalletMessageArrayList();
                    if (mlist != null && mlist.size() > 0) {
                        // Server messages come first and stored ones follow, keeping newest-first
                        // order; if the server returned none, the stored ones stay.
                        mlist.addAll(list);
                        list = mlist;
                    }
                    adapter.list = list;
                    adapter.notifyDataSetChanged();
                    // Visibility changes only after a successful fetch, so a failed fetch leaves
                    // whichever view was last shown.
                    if (adapter.list.size() ==0){
                        lin_null.setVisibility(View.VISIBLE);
                        refreshListView.setVisibility(View.GONE);
                    }else {
                        refreshListView.setVisibility(View.VISIBLE);
                        lin_null.setVisibility(View.GONE);
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topbar_back:
                finish();
                break;
            case R.id.topbar_save:
                if (list != null && list.size() > 0) {
                    DBHelper dbhelper = new DBHelper(context);
                    // Read-all passes only the newest message with the flag true, then reloads
                    // from the database so the screen shows the stored read states.
                    dbhelper.newsUpdateSql(list.get(0), true);
                    initNews(context);
                }
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs at start and on every return to the screen: reads the database and asks the server.
        initNews(context);
    }
}
