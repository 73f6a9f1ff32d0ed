/*
 * Lists saved address book entries, loaded by WalletService.initAddressbook into AddressBook's
 * static list and shown through AddressBookAdapter. A static Handler created in onCreate does the
 * work. Message 0 redraws the list or the empty view. Messages 1 to 3 act on the entry at the
 * static position: open it for editing, delete it from the database, or, in choose mode, return
 * its address to the caller. A result for request code 2 from the edit screen re-reads the static
 * list and redraws it.
 */
package com.drarolia.burn.activity.wallet;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.BaseFragmentActivity;
import com.drarolia.burn.adapter.AddressBookAdapter;
import com.drarolia.burn.entity.AddressBook;
import com.drarolia.burn.service.WalletService;
import com.drarolia.burn.tool.DBHelper;
import com.drarolia.burn.view.SwipeListView;

import java.util.ArrayList;

/***
 * 通讯录列表
 *
 */
public class WalletAddressBookActivity extends BaseFragmentActivity implements View.OnClickListener {
    TextView topbar_title;
    LinearLayout topbar_back, lin_null;
    ImageView img_add;
    ArrayList<AddressBook> list;
    AddressBookAdapter adapter;
    View topView;
    /**
     * Static index into list that message cases 1, 2 and 3 read; it must be set before those
     * messages are sent.
     */
    public static int position;
    SwipeListView swipeListView;
    /**
     * Set from the "ischoose" extra; only when it is true does message 3 return an address and
     * close the screen.
     */
    boolean ischoose = false;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Static so other classes can post to it; each onCreate replaces it with a handler bound to
     * the new list and views.
     */
    public static Handler handler;

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addressbook);

        topbar_back = (LinearLayout) findViewById(R.id.topbar_back);
        lin_null = (LinearLayout) findViewById(R.id.lin_common_null);
        topbar_title = (TextView) findViewById(R.id.topbar_title);
        swipeListView = (SwipeListView) findViewById(R.id.swipeListView);
        img_add = (ImageView) findViewById(R.id.img_add);

        // The adapter starts with a null list; message 0 gives it one.
        adapter = new AddressBookAdapter(getApplicationContext(), null);
        swipeListView.setAdapter(adapter);
        img_add.setVisibility(View.VISIBLE);

        // The handler is assigned later in onCreate, but onPostExecute runs on the main thread
        // after onCreate returns, so the handler exists by then.
        getAdress();
        topbar_title.setText(getString(R.string.addressbook));
        topbar_back.setOnClickListener(this);
        img_add.setOnClickListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeColors(Color.RED);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads after a 2-second delay and clears the spinner without waiting for the
                // load to finish.
                swipeRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getAdress();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });

        if (getIntent().getBooleanExtra("ischoose", false)) {
            ischoose = true;
        }

        list = new ArrayList<>();

        handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        adapter.list = list;
                        adapter.notifyDataSetChanged();
                        if (list != null && list.size() > 0) {
                            swipeRefreshLayout.setVisibility(View.VISIBLE);
                            lin_null.setVisibility(View.GONE);
                        } else {
                            lin_null.setVisibility(View.VISIBLE);
                            swipeRefreshLayout.setVisibility(View.GONE);
                        }
                        break;

                    case 1:
                        // Opens the entry in the edit screen as the "obj" extra, using request
                        // code 2 so the list reloads on return.
                        AddressBook book = list.get(position);
                        Intent intent = new Intent(WalletAddressBookActivity.this,
                                WalletAddressBookEditActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("obj", book);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 2);
                        break;

                    case 2:
                        AddressBook book2 = list.get(position);
                        if (book2 != null && book2.getAddress() != null) {
                            ArrayList<String> sqlslist = new ArrayList<>();
                            DBHelper dbHelper = new DBHelper(WalletAddressBookActivity.this);
                            // 转义单引号，避免地址中的引号破坏SQL语句
                            String deletAddress = "delete from " + DBHelper.TABLE_ADDRESSBOOK
                                    + " where address='" + book2.getAddress().replace("'", "''") + "'";
                            sqlslist.add(deletAddress);
                            // The entry leaves the list only after the database transaction
                            // succeeds, so the screen and the stored rows stay in step.
                            if (dbHelper.executeTransactionSQLBoolean(sqlslist)) {
                                list.remove(position);
                                adapter.list = list;
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    case 3:
                        if (ischoose) {
                            // Returns the chosen address to the caller under the "address" extra,
                            // with result code 0, and closes the list.
                            AddressBook chosen = list.get(position);
                            Intent intent3 = new Intent(WalletAddressBookActivity.this, WalletSendActivity.class);
                            intent3.putExtra("address", chosen.getAddress());
                            setResult(0, intent3);
                            finish();
                        }
                        break;
                }

            };
        };
    }

    private void getAdress() {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                // Maps the service's boolean to 0 on success and -1 on failure.
                if (WalletService.getInstance().initAddressbook(getApplicationContext())) {
                    return 0;
                } else {
                    return -1;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result == 0) {
                    // A null static list is replaced by an empty one, so message 0 shows the empty
                    // view instead of failing.
                    if (AddressBook.getAddressbookList() == null) {
                        AddressBook.setAddressbookList(new ArrayList<AddressBook>());
                    }
                    list = AddressBook.getAddressbookList();
                    handler.sendEmptyMessage(0);
                } else {
                    // On failure the empty view is shown directly, without going through the
                    // handler.
                    swipeRefreshLayout.setVisibility(View.GONE);
                    lin_null.setVisibility(View.VISIBLE);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topbar_back:
                WalletAddressBookActivity.this.finish();
                break;

            // Opens the edit screen with no "obj" extra and the same request code 2, so a new
            // entry is followed by a reload.
            case R.id.img_add:
                Intent intent = new Intent(this, WalletAddressBookEditActivity.class);
                startActivityForResult(intent, 2);

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads for any result code, including a cancel, and reads the static list rather than
        // querying the database again.
        if (requestCode == 2) {
            list = AddressBook.getAddressbookList();
            handler.sendEmptyMessage(0);
        }
    }
}
