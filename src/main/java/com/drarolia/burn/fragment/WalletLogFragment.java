/*
 * Shows one token's balance, its worth and its paged transfer history, for a MetroWallet read from
 * the host activity's intent extras under "obj". History is first loaded from the local transfer
 * log cache (initLog) and then page by page from WalletService.doWalletLog (getLog). Both read
 * their rows back from the shared MetroCoinLog.getInstance() list into the adapter.
 * Pull-to-refresh, or a return with backrefresh set, restarts at page 1, while stopping at the
 * last row loads the next page. A failed outgoing entry can be resent through WalletSendActivity,
 * gated by the static resend_tx_hash string built in getresendList.
 */
package com.drarolia.burn.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.wallet.MerchantIndexActivity;
import com.drarolia.burn.activity.wallet.TransferDetailActivity;
import com.drarolia.burn.activity.wallet.WalletSendActivity;
import com.drarolia.burn.adapter.RefreshWalletLogAdapter;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.MetroCoinLog;
import com.drarolia.burn.entity.MetroWallet;
import com.drarolia.burn.service.WalletService;
import com.drarolia.burn.tool.DBHelper;
import com.drarolia.burn.tool.Waiter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class WalletLogFragment extends Fragment implements View.OnClickListener {

    protected Activity mainActivity;
    View topView;

    LinearLayout topbar_back, lin_null;
    TextView topbar_title;

    TextView tv_log_banlance, tv_log_totalassets, tv_wallet_unit;
    Button btn_wallet_in, btn_wallet_out;
    ArrayList<MetroCoinLog> list;
    RecyclerView refreshListView;
    RefreshWalletLogAdapter adapter;
    private int lastVisibleItem;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Static, so it can be raised without a reference to this fragment. The next onResume reloads
     * the resend hashes and history from page 1, then clears it.
     */
    public static boolean backrefresh=false;

    /**
     * All resent hashes joined with no separator. Membership is tested with contains(), and the
     * value is handed to the adapter as resendHash.
     */
    public static String resend_tx_hash="";


    /**
     * Next page to request. It starts at 1 and rises after every successful load, so it reads 2
     * right after the first page arrives.
     */
    private int pageNo = 1;
    SwipeRefreshLayout swipeRefreshLayout;
    MetroWallet obj;

    public MetroWallet getObj() {
        return obj;
    }

    public void setObj(MetroWallet obj) {
        this.obj = obj;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet_log, container, false);
        mainActivity = getActivity();

        Bundle bundle = getActivity().getIntent().getExtras();
        // Overwrites anything given to setObj. The extras must carry "obj", or the later obj calls
        // fail with a NullPointerException.
        obj = (MetroWallet) bundle.getSerializable("obj");

        topbar_back = (LinearLayout) view.findViewById(R.id.topbar_back);
        lin_null = (LinearLayout) view.findViewById(R.id.lin_common_null);
        topbar_title = (TextView) view.findViewById(R.id.topbar_title);

        tv_log_banlance = (TextView) view.findViewById(R.id.tv_log_banlance);
        tv_log_totalassets = (TextView) view.findViewById(R.id.tv_wallet_totalassets);
        tv_wallet_unit = (TextView) view.findViewById(R.id.tv_wallet_unit);
        refreshListView = (RecyclerView) view.findViewById(R.id.refreshListView);
        btn_wallet_in = (Button) view.findViewById(R.id.btn_wallet_in);
        btn_wallet_out = (Button) view.findViewById(R.id.btn_wallet_out);

        //先重新获取一遍transfe 需要重新发送的列表
        getresendList();

        // Created with a null list, which initLog or getLog replace later. getresendList ran
        // first, so the adapter receives the current resend hashes.
        adapter = new RefreshWalletLogAdapter(getActivity(), null, SystemConfig.address,resend_tx_hash);

        linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        refreshListView.setLayoutManager(linearLayoutManager);

        //设置适配器
        refreshListView.setAdapter(adapter);


        tv_log_banlance.setText(obj.getBalance());
        // Always two decimals with at least one integer digit: 0.5 becomes "0.50" and 12.345
        // becomes "12.34" under DecimalFormat's default half-even rounding.
        DecimalFormat df = new DecimalFormat("######0.00");

        // For CNY the worth is multiplied by SystemConfig.exchangeRate; worth 10 at rate 6.5 shows
        // "65.00". Other units show the raw worth and set the unit label to "$".
        if (SystemConfig.currencyUnit.equals("CNY")) {
            tv_log_totalassets.setText(df.format(obj.getWorth() * SystemConfig.exchangeRate));
        } else {
            tv_wallet_unit.setText("$");
            tv_log_totalassets.setText(df.format(obj.getWorth()));
        }

        // Removes "Erc20(" and every ")", so "Erc20(ABC)" becomes "ABC". The same stripping names
        // the token passed to the detail screen.
        topbar_title.setText(obj.getName().replace("Erc20(", "").replace(")", ""));

        topbar_back.setOnClickListener(this);
        btn_wallet_in.setOnClickListener(this);
        btn_wallet_out.setOnClickListener(this);


        ((GradientDrawable)btn_wallet_in.getBackground()).setColor(getResources().getColor(R.color.blue_5852ba));
        ((GradientDrawable)btn_wallet_out.getBackground()).setColor(getResources().getColor(R.color.red_fd4b47));

        list = new ArrayList<MetroCoinLog>();

        swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeColors(Color.RED);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Runs after 2 seconds: it resets to page 1 with a fresh list and starts getLog.
                // Because getLog is asynchronous, the spinner stops before the new page arrives.
                swipeRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //下拉刷新从第一页开始加载
                        pageNo = 1;
                        list = new ArrayList<MetroCoinLog>();
                        getLog();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });

        refreshListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // 判断RecyclerView的状态 是空闲时，同时，是最后一个可见的ITEM时才加载
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == adapter.getItemCount()) {
                    // 延时加载
                    Handler mHandler = new Handler();
                    // lastVisibleItem is kept current by onScrolled below. When the last row is
                    // reached and scrolling stops, the next page is requested one second later.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getLog();
                        }
                    }, 1000);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // 获取最后一个可见view的位置
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
            }
        });

        adapter.setOnItemClickListener(new RefreshWalletLogAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                // After a refresh, list is a new empty list until getLog returns, so clicks on
                // rows still shown by the adapter are ignored in that window.
                if(list.size()<=position) return;
                MetroCoinLog objlog = list.get(position);
                //isError为"1"代表失败，为空代表等待确认，其余代表成功
                if(!"1".equals(objlog.getIsError())){
                    // Reached for every isError value except "1", including null. The log entry
                    // gets the stripped token name before being passed to the detail screen.
                    Intent newintent = new Intent(getActivity(), TransferDetailActivity.class);
                    objlog.setToken(obj.getName().replace("Erc20(", "").replace(")", ""));
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("log",objlog);
                    newintent.putExtras(bundle);

                    mainActivity.startActivity(newintent);
                }else{
                    //转出的交易，时间差小于设定的重新发送时间，并且当前hash尚未重新发送过，才可以再次发送
                    if(!SystemConfig.address.equals(objlog.getTo()) && objlog.getAge()!=null && Waiter.getMinutesSince(objlog.getAge())<SystemConfig.transferAgainDate && !resend_tx_hash.contains(objlog.getTxHash())) {
                        // Reopens the send screen prefilled with scanResult as "<to>_<value>",
                        // plus the old hash and age, so that screen can tie the new send to the
                        // failed one.
                        Intent newintent = new Intent(getActivity(), WalletSendActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("obj", obj);
                        newintent.putExtras(bundle);
                        newintent.putExtra("scanResult", objlog.getTo() + "_" + objlog.getValue());
                        newintent.putExtra("old_tx_hash", objlog.getTxHash());
                        newintent.putExtra("old_age",(objlog.getAge()));
                        mainActivity.startActivity(newintent);
                    }
                }
            }

        });

        initLog();

        getLog();

        return view;
    }


    /**
     * Reads the cached jsonlog for the current address and token, using only the first row.
     * parseUserPointJson returning 0 means the MetroCoinLog singleton list is filled, and that
     * list is shown at once. Unlike getLog, this step does not toggle the empty view.
     */
    private void initLog() {
        String jsonlog = null;
        DBHelper dbHelper = new DBHelper(getActivity());
        String sql = "select jsonlog from " + DBHelper.TABLE_TRANSFERLOG + " where address='" + SystemConfig.address + "' and tokenaddress='" + obj.getTokenAddress() + "'";

        ArrayList<HashMap<String, String>> configlist = dbHelper.querySQL(sql, null);
        if (configlist == null || configlist.size() <= 0) {
            return;
        }

        jsonlog = configlist.get(0).get("jsonlog");
        if (jsonlog != null && jsonlog.length() > 0) {
            if (WalletService.getInstance().parseUserPointJson(jsonlog, null, null) == 0) {
                list = MetroCoinLog.getInstance().getMetroCoinLogList();
                adapter.list = list;
                adapter.notifyDataSetChanged();

            }

        }

    }


    /**
     * doInBackground sends pageNo, address and token to doWalletLog. A result of 0 means success,
     * and the rows are then taken from the MetroCoinLog singleton, not from the return value.
     */
    private void getLog() {

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("pageNo", pageNo);
                map.put("address", SystemConfig.address);
                map.put("token", obj.getTokenAddress());
                return WalletService.getInstance().doWalletLog(map, mainActivity, null);
            }

            @Override
            protected void onPostExecute(Integer result) {

                if (result != null && result == 0) {
                    // pageNo rises before the rows are checked, so 2 marks the first page, whose
                    // rows replace the list. Later pages are appended. An empty page still
                    // advances pageNo.
                    pageNo = pageNo + 1;
                    ArrayList<MetroCoinLog> listnew = MetroCoinLog.getInstance().getMetroCoinLogList();

                    if (listnew != null && listnew.size() > 0) {
                        if (pageNo == 2) {
                            list = listnew;
                        } else {
                            list.addAll(listnew);
                        }

                    }
                    // If page 1 comes back empty after a refresh, list is still the fresh empty
                    // list, so the empty view is shown. On the first load without a refresh, the
                    // rows from initLog stay instead.
                    adapter.list = list;
                    adapter.notifyDataSetChanged();
                    if (adapter.list.size() == 0) {
                        lin_null.setVisibility(View.VISIBLE);
                        refreshListView.setVisibility(View.GONE);
                    } else {
                        // The adapter's resend hashes are refreshed only when there are rows to
                        // show.
                        adapter.resendHash = resend_tx_hash;
                        refreshListView.setVisibility(View.VISIBLE);
                        lin_null.setVisibility(View.GONE);
                    }

                }
            }

        }.execute();
    }


    //获取数据库中近3天内已重新发送的交易hash，放入列表，作用于再次转帐按钮控制
    private void getresendList() {
        // age is compared as text with the yyyyMMdd string from three days back. This only orders
        // correctly if stored ages begin with the same digit order.
        DBHelper dbHelper = new DBHelper(getActivity());
        Calendar cll =  Calendar.getInstance();
        SimpleDateFormat datesdf = new SimpleDateFormat("yyyyMMdd");
        cll.add(Calendar.DAY_OF_MONTH, -3);
        String threeday = datesdf.format(cll.getTime());
        ArrayList<HashMap<String, String>> rtlist=dbHelper.querySQL("select tx_hash from "+DBHelper.TABLE_RESENDTRANSFER+" where age> '"+ threeday+"'",null);
        // Cleared before rebuilding, so repeated calls from onCreateView and onResume do not pile
        // up old hashes.
        resend_tx_hash="";
        if(rtlist != null && rtlist.size()>0){
            for(int i=0;i<rtlist.size();i++){
                String resendhash=rtlist.get(i).get("tx_hash");
                resend_tx_hash=resend_tx_hash+resendhash;
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.topbar_back:
                getActivity().finish();
                break;


            case R.id.btn_wallet_in:
                // The receive button opens MerchantIndexActivity with target
                // "WalletAddressFragment".
                Intent newintent = new Intent(mainActivity, MerchantIndexActivity.class);
                newintent.putExtra("target", "WalletAddressFragment");
                mainActivity.startActivity(newintent);
                break;
            case R.id.btn_wallet_out:
                // The send screen opens only when Waiter reports a network; otherwise an error
                // message is shown and nothing starts.
                if (Waiter.netWorkAvailable(getActivity())) {
                    Intent newintent4 = new Intent(mainActivity, WalletSendActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("obj", obj);
                    newintent4.putExtras(bundle);
                    mainActivity.startActivity(newintent4);
                } else {
                    Waiter.alertErrorMessage(getString(R.string.network_error), mainActivity);
                }
                break;
            default:
                break;

        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Repeats the refresh path: resend hashes first, then page 1 with a fresh list, then the
        // flag is cleared so later resumes do not reload.
        if(backrefresh){
            getresendList();
            pageNo = 1;
            list = new ArrayList<MetroCoinLog>();
            getLog();
            backrefresh=false;
        }

    }

    public interface OnItemClickListener {
        void onItemClick(View view);

        void onItemLongClick(View view);
    }
}
