/*
 * Shows the wallet home screen and its two states: a create/import panel when UserInfo holds no
 * wallet address, or a wallet panel with the address, the coin list and the total assets. onCreate
 * wires the views, loads the currency unit and calls init(). init() first shows cached balances
 * parsed from WalletAccounts, then calls getblance() to fetch fresh ones in the background. init()
 * sets the static SystemConfig.address, which getblance() reads; both methods rebuild the shared
 * list, adapter and totalassets. onResume re-fetches user info while no wallet is known, and
 * re-fetches balances once when the static backformUnit flag is set.
 */
package com.drarolia.burn.activity.wallet;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.drarolia.burn.R;
import com.drarolia.burn.activity.BaseActivity;
import com.drarolia.burn.activity.SubwayBaseActivity;
import com.drarolia.burn.adapter.MetroWalletAdapter;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.Login;
import com.drarolia.burn.entity.MetroWallet;
import com.drarolia.burn.entity.UserInfo;
import com.drarolia.burn.entity.WalletAccounts;
import com.drarolia.burn.service.NativeDataService;
import com.drarolia.burn.service.UserService;
import com.drarolia.burn.service.WalletService;
import com.drarolia.burn.tool.Waiter;
import com.drarolia.burn.view.SwipeListView;
import com.drarolia.burn.view.rounded.RoundedImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/***
 * 钱包首页
 *
 */
public class WalletActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set to this activity in onCreate and used as the Context for the adapter, intents, service
     * calls and the handler's dialogs.
     */
    WalletActivity context;
    /**
     * btn_wallet_quancun is a TextView used as a button; its background, like tv_wallat_create's,
     * is recoloured in onCreate.
     */
    TextView tv_wallat_create, tv_wallet_import, tv_wallet_home_unit, tv_wallet_total_assets,
            btn_wallet_quancun, tv_wallet_quancun_num, tv_nickname, tv_address;
    ImageView img_qb_icon_ewm, img_wallet_manage, img_metro_points_records;
    LinearLayout lin_no_wallet, lin_has_wallet, topbar_back, topbar_back0;
    SwipeListView list_type;
    MetroWalletAdapter adapter;
    RoundedImageView mg_my_head;
    /**
     * Replaced by MetroWallet.getMetroWalletList() after each successful parse or fetch, and
     * handed to adapter.list each time.
     */
    ArrayList<MetroWallet> list;
    /**
     * Stays "" until init() finds a non-empty address, so the quancun, QR and manage screens
     * receive "" when there is no wallet.
     */
    String address = "";        //保存钱包地址
    /**
     * Set true only in init(); while it is false, every onResume calls getUserInfo().
     */
    boolean haswallet = false;  //是否有钱包
    /**
     * Reset to 0 and re-summed from each coin's getWorth() before every display, so values never
     * pile up across refreshes.
     */
    private double totalassets = 0;     //总资产数量
    /**
     * Static, and overwritten with the cached balance JSON each time init() finds a usable wallet
     * account.
     */
    public static String balancejson = "";
    private Dialog dialog;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Static flag that other screens can set; the next onResume fetches balances and clears it, so
     * the refresh runs once per set.
     */
    public static boolean backformUnit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_index);
        context = this;

        lin_no_wallet = (LinearLayout) findViewById(R.id.lin_no_wallet);
        lin_has_wallet = (LinearLayout) findViewById(R.id.lin_has_wallet);
        topbar_back = (LinearLayout) findViewById(R.id.topbar_back);
        topbar_back0 = (LinearLayout) findViewById(R.id.topbar_back0);
        tv_wallat_create = (TextView) findViewById(R.id.tv_wallat_create);
        tv_wallet_import = (TextView) findViewById(R.id.tv_wallet_import);
        tv_wallet_home_unit = (TextView) findViewById(R.id.tv_home_unit);
        tv_wallet_total_assets = (TextView) findViewById(R.id.tv_home_totalassets);
        list_type = (SwipeListView) findViewById(R.id.list_type);
        tv_wallat_create.setOnClickListener(this);
        topbar_back.setOnClickListener(this);
        topbar_back0.setOnClickListener(this);
        tv_wallet_import.setOnClickListener(this);
        btn_wallet_quancun = (TextView) findViewById(R.id.btn_wallet_quancun);
        tv_wallet_quancun_num = (TextView) findViewById(R.id.tv_wallet_quancun_num);
        tv_nickname = (TextView) findViewById(R.id.tv_nickname);
        tv_address = (TextView) findViewById(R.id.tv_address);
        img_qb_icon_ewm = (ImageView) findViewById(R.id.img_qb_icon_ewm);
        img_wallet_manage = (ImageView) findViewById(R.id.img_wallet_manage);
        mg_my_head = (RoundedImageView) findViewById(R.id.mg_my_head);
        btn_wallet_quancun.setOnClickListener(this);
        img_qb_icon_ewm.setOnClickListener(this);
        img_wallet_manage.setOnClickListener(this);
        img_metro_points_records = (ImageView) findViewById(R.id.metro_point_records);
        img_metro_points_records.setOnClickListener(this);

        // Falls back to the account name when the nickname is null or empty.
        if (UserInfo.getInstance().getNickName() != null && UserInfo.getInstance().getNickName().length() > 0) {
            tv_nickname.setText(UserInfo.getInstance().getNickName());
        } else {
            tv_nickname.setText(UserInfo.getInstance().getAccount());
        }
        // A null total coin shows as " 0"; onResume updates this text only when the total is
        // non-null.
        if (UserInfo.getInstance().getTotalCoin() != null) {
            tv_wallet_quancun_num.setText(getString(R.string.quancun_valid) + " " + UserInfo.getInstance().getTotalCoin() + getString(R.string.mine_point));
        } else {
            tv_wallet_quancun_num.setText(getString(R.string.quancun_valid) + " 0" + getString(R.string.mine_point));
        }
        if (UserInfo.getInstance().getAvatar() != null && UserInfo.getInstance().getAvatar().length() > 0) {
            String headUrl = UserInfo.getInstance().getAvatar();
            if (headUrl.length() > 0) {
                Glide.with(getApplicationContext()).load(headUrl).into(mg_my_head);
            }
        }

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeColors(Color.RED);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stays up for 2 seconds, then getblance() starts and the spinner is
                // cleared at once, before the background fetch has finished.
                swipeRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getblance();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });

        // The cast requires these views' backgrounds to be GradientDrawable shapes, or a
        // ClassCastException is thrown.
        GradientDrawable shape = (GradientDrawable) tv_wallat_create.getBackground();
        shape.setColor(getResources().getColor(R.color.green_00cc8b));
        GradientDrawable shape1 = (GradientDrawable) btn_wallet_quancun.getBackground();
        shape1.setColor(getResources().getColor(R.color.green_00cc8b));

        //初始化币种适配
        list = new ArrayList<>();
        // Starts with an empty list; init() and getblance() later swap in the service's list
        // through adapter.list.
        adapter = new MetroWalletAdapter(context, list);
        list_type.setAdapter(adapter);

        list_type.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped MetroWallet is passed as the serializable "obj" extra to
                // SubwayBaseActivity, which is told to show WalletLogFragment.
                MetroWallet wallet = (MetroWallet) parent.getItemAtPosition(position);
                Intent intent = new Intent(context, SubwayBaseActivity.class);
                intent.putExtra("target", "WalletLogFragment");
                Bundle bundle = new Bundle();
                bundle.putSerializable("obj", wallet);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Runs before init(), which reads SystemConfig.currencyUnit when it formats the total.
        NativeDataService.getInstance().loadCurrencyUnit(context);

        // Decides which panel is shown and starts the first balance fetch when a wallet address
        // exists.
        init();

        //请求系统全局设置接口
        getSysParam();

    }

    @Override
    public void onClick(View v) {
        // Both back bars close the screen. The other cases each open a screen, and some pass the
        // current address, which may still be "".
        switch (v.getId()) {
            case R.id.topbar_back0:
                finish();
                break;
            case R.id.topbar_back:
                finish();
                break;
            case R.id.tv_wallat_create:
                //  新建钱包
                Intent intent = new Intent(this, SubwayBaseActivity.class);
                intent.putExtra("target", "WalletCreateFragment");
                startActivity(intent);
                break;
            case R.id.tv_wallet_import:
                //  导入钱包
                Intent intent2 = new Intent(this, WalletImportActivity.class);
                startActivity(intent2);
                break;
            case R.id.btn_wallet_quancun:
                //  钱包详情-权存
                Intent intent4 = new Intent(this, SubwayBaseActivity.class);
                intent4.putExtra("target", "WalletQuancunFragment");
                intent4.putExtra("address", address);
                startActivity(intent4);
                break;
            case R.id.img_qb_icon_ewm:
                //  钱包详情-二维码
                Intent intent5 = new Intent(this, SubwayBaseActivity.class);
                intent5.putExtra("target", "WalletAddressFragment");
                intent5.putExtra("address", address);
                startActivity(intent5);
                break;
            case R.id.img_wallet_manage:
                //  钱包详情-管理
                Intent intent6 = new Intent(this, SubwayBaseActivity.class);
                intent6.putExtra("target", "WalletManageFragment");
                intent6.putExtra("address", address);
                startActivity(intent6);
                break;
            case R.id.metro_point_records:
                startActivity(new Intent(this, WalletMetroRecordsActivity.class));
                break;
        }
    }

    /***
     * 进入钱包首页之前需要判断是否有钱包
     * 有钱包就根据地址去获取余额等信息
     *
     */
    private void init() {

        //  判断本地有没有存储钱包地址
        if (UserInfo.getInstance().getWalletAddress() == null ||
                UserInfo.getInstance().getWalletAddress().length() <= 0) {

            lin_no_wallet.setVisibility(View.VISIBLE);
            lin_has_wallet.setVisibility(View.GONE);


        } else {

            address = UserInfo.getInstance().getWalletAddress();
            //  有钱包地址则进入钱包主界面
            if (address.length() > 0) {
                lin_no_wallet.setVisibility(View.GONE);
                lin_has_wallet.setVisibility(View.VISIBLE);
                tv_address.setText(address);
                haswallet = true;
                //  存储钱包地址到系统
                SystemConfig.address = address;
                //  初始化钱包账户
                if (WalletService.getInstance().initAccounts(context, address)) {

                    //  读取本地保存的余额数据
                    balancejson = WalletAccounts.getInstance().getBalancejson();
                    if (balancejson != null && balancejson.length() > 0) {
                        //  解析余额
                        // Cached balances are shown only when parsing returns 0. Any other result
                        // leaves the list and total as they were.
                        if (WalletService.getInstance().parseBanlanceJson(balancejson, null, null) == 0) {
                            list = MetroWallet.getMetroWalletList();
                            adapter.list = list;
                            adapter.notifyDataSetChanged();
                            totalassets = 0.0;
                            if (list != null) {
                                for (int i = 0; i < list.size(); i++) {
                                    totalassets = totalassets + list.get(i).getWorth();
                                }
                            }
                            // The pattern gives at least one integer digit and exactly two
                            // decimals, e.g. 0.5 becomes "0.50".
                            DecimalFormat df = new DecimalFormat("######0.00");
                            // Only CNY is converted, using exchangeRate: a worth of 10 at a rate
                            // of 6.8 shows "68.00". Every other unit shows the sum with a "$"
                            // sign, e.g. "10.00".
                            if (SystemConfig.currencyUnit.equals("CNY")) {
                                //  显示人民币
                                tv_wallet_home_unit.setText("￥");
                                tv_wallet_total_assets.setText(df.format(totalassets * SystemConfig.exchangeRate));
                            } else {
                                tv_wallet_home_unit.setText("$");
                                tv_wallet_total_assets.setText(df.format(totalassets));
                            }
                        }
                    }
                }
                // Fetches fresh balances even when cached ones were just shown; a successful
                // result overwrites both the list and the total.
                getblance();
            } else {
                lin_no_wallet.setVisibility(View.VISIBLE);
                lin_has_wallet.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //  没有钱包时，从服务器获取用户信息
        if (!haswallet) {
            // On success getUserInfo() reruns init(), which may find a new address and switch to
            // the wallet panel.
            getUserInfo();
        }

        //  选择币种回到首页刷新列表
        if (backformUnit && SystemConfig.address != null) {
            getblance();
            backformUnit = false;
        }

        if (UserInfo.getInstance().getTotalCoin() != null) {
            tv_wallet_quancun_num.setText(getString(R.string.quancun_valid) + " " + UserInfo.getInstance().getTotalCoin() + getString(R.string.mine_point));
        }
    }

    /***
     * 获取用户信息
     */
    public void getUserInfo() {
        // With a null or empty token no request is made, so init() is not rerun.
        if (Login.getInstance().getAccess_token() == null ||
                Login.getInstance().getAccess_token().equals("")) {
            return;
        }
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("access_token", Login.getInstance().getAccess_token());
                // Runs off the main thread; a result of 0 means success, as onPostExecute checks.
                return UserService.getInstance().doUserInfo(params, WalletActivity.this, getApplication());
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result != null) {
                    if (result == 0) {
                        //  刷新界面
                        init();
                    }
                }
            }
        }.execute();
    }


    /**
     * Fetches balances for SystemConfig.address and, on result 0, rebuilds the list and total the
     * same way init() does for cached data. It uses THREAD_POOL_EXECUTOR, so it is not queued
     * behind tasks started with execute(), which run one at a time.
     */
    public void getblance() {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {

                Map<String, Object> params = new HashMap<String, Object>();
                params.put("address", SystemConfig.address);
                return WalletService.getInstance().doGetTokenbalance(params, context, null);
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result != null) {
                    if (result == 0) {
                        // Message 0 dismisses the progress dialog if one is showing.
                        handler.sendEmptyMessage(0);
                        list = MetroWallet.getMetroWalletList();
                        adapter.list = list;
                        adapter.notifyDataSetChanged();
                        totalassets = 0.0;
                        // Sums the worths of all coins, e.g. worths of 3.5 and 1.25 give 4.75
                        // before currency formatting.
                        for (int i = 0; i < list.size(); i++) {
                            totalassets = totalassets + list.get(i).getWorth();
                        }
                        DecimalFormat df = new DecimalFormat("######0.00");
                        if (SystemConfig.currencyUnit.equals("CNY")) {
                            //  显示人民币
                            tv_wallet_home_unit.setText("￥");
                            tv_wallet_total_assets.setText(df.format(totalassets * SystemConfig.exchangeRate));
                        } else {
                            tv_wallet_home_unit.setText("$");
                            tv_wallet_total_assets.setText(df.format(totalassets));
                        }

                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Message 0 dismisses the dialog, 1 creates and shows a new progress dialog, and 2 dismisses
     * it and shows an error alert; only 0 is sent in this class.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    break;

                case 1:
                    // Replaces the dialog field, so a later message 0 or 2 acts on the newest
                    // dialog.
                    dialog = Waiter.initProgressDialog(context, "加载中，请稍后...");
                    dialog.show();
                    break;
                case 2:
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Waiter.alertErrorMessage("获取帐户信息失败", context);
                    break;
            }
        }

        ;
    };

    /**
     * 获取系统参数
     */
    public void getSysParam() {
        // Sends an empty parameter map; onPostExecute ignores the result, so any effect comes only
        // from what WalletService does with the response.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                HashMap<String, Object> mhashmap = new HashMap<String, Object>();
                return WalletService.getInstance().dogetSysParam(mhashmap, getApplicationContext(), null);
            }

            @Override
            protected void onPostExecute(Integer result) {

            }
        }.execute();
    }

}
