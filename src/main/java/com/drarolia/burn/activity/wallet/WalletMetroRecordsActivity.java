/*
 * Shows the user's available metro points and a list of points history records fetched from the
 * server. A button opens SubwayBaseActivity with the target WalletQuancunFragment. onCreate shows
 * the cached point total, then starts two background requests: one for the history records and one
 * for user info that refreshes the total. The public static flag backQuancun, when true, makes
 * onResume reload the history and show the cached total again before clearing the flag.
 */
package com.drarolia.burn.activity.wallet;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.BaseFragmentActivity;
import com.drarolia.burn.activity.SubwayBaseActivity;
import com.drarolia.burn.adapter.MetroPointsHistoryAdapter;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.Login;
import com.drarolia.burn.entity.MetroPointsHistoryModel;
import com.drarolia.burn.entity.UserInfo;
import com.drarolia.burn.service.UserService;
import com.drarolia.burn.service.WalletService;
import com.drarolia.burn.tool.ReflactHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletMetroRecordsActivity extends BaseFragmentActivity implements View.OnClickListener {

    TextView avaliable_points_textview;
    TextView quancungo_textview;
    ListView metro_records_listview;
    MetroPointsHistoryAdapter mphAdapter;
    /**
     * The list the adapter was built with; each successful history reply, and each reload in
     * onResume, replaces it with a new list.
     */
    ArrayList<MetroPointsHistoryModel> mphmList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_metro_records);
        avaliable_points_textview = (TextView) findViewById(R.id.avaliable_textview);
        quancungo_textview = (TextView) findViewById(R.id.id_quancungo_textview);

        LinearLayout topbar_back = (LinearLayout) findViewById(R.id.topbar_back);
        quancungo_textview.setOnClickListener(this);
        topbar_back.setOnClickListener(this);

        metro_records_listview = (ListView) findViewById(R.id.id_records_listview);
        mphmList = new ArrayList<>();
        mphAdapter = new MetroPointsHistoryAdapter(WalletMetroRecordsActivity.this, mphmList);
        metro_records_listview.setAdapter(mphAdapter);
        metro_records_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        Typeface mTypeface = Typeface.createFromAsset(getAssets(), "font/DIN Condensed Bold.ttf");
        avaliable_points_textview.setTypeface(mTypeface);
        // The cached total is shown until getUserInfo returns, and a null total shows "0".
        if (UserInfo.getInstance().getTotalCoin() != null) {
            avaliable_points_textview.setText("" + UserInfo.getInstance().getTotalCoin());
        } else {
            avaliable_points_textview.setText("0");
        }
        // This load covers an exchange made before the screen was opened, so onResume need not repeat it.
        backQuancun = false;
        getMetroHistoryRecords();
        getUserInfo();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topbar_back:
                finish();
                break;
            case R.id.id_quancungo_textview:
                // SubwayBaseActivity is told which fragment to show through "target" and is given
                // the current wallet address as "address".
                Intent intent = new Intent(this, SubwayBaseActivity.class);
                intent.putExtra("target", "WalletQuancunFragment");
                intent.putExtra("address", SystemConfig.address);
                startActivity(intent);
                break;
        }
    }

    private void getMetroHistoryRecords() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Map data = new HashMap<>();
                // The only parameter sent is n with the value 50, so every load sends the same
                // request.
                data.put("n", 50);
                return WalletService.getInstance().requestMetroHistoryRecords(data, getApplicationContext(), null);
            }

            @Override
            protected void onPostExecute(String result) {
                // A null or empty reply, a code other than 0, or a missing "data" or "coinlist"
                // leaves the shown list as it was.
                if (result != null && result.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (!jsonObject.isNull("code") && jsonObject.getInt("code") == 0) {
                            if (!jsonObject.isNull("data")) {
                                JSONObject data = jsonObject.getJSONObject("data");

                                if (!data.isNull("coinlist")) {
                                    JSONArray array = data.getJSONArray("coinlist");
                                    // Each reply fills a new list, so two pending loads do not
                                    // both add to one.
                                    mphmList = new ArrayList<>();
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object = array.getJSONObject(i);
                                        MetroPointsHistoryModel mphm = new MetroPointsHistoryModel();
                                        // A ReflactHelper is built over each new model and lists
                                        // its field names; only those names are looked up in the
                                        // JSON object.
                                        ReflactHelper helper = new ReflactHelper(mphm);
                                        String[] fields = helper.getFields();
                                        // copy every JSON value whose key matches a model field
                                        for (int k = 0; k < fields.length; k++) {
                                            // A key that is absent or JSON null is skipped, so
                                            // that field keeps the model's default; for example,
                                            // an object with only two matching keys sets just
                                            // those two fields.
                                            if (!object.isNull(fields[k])) {
                                                helper.setFieldValue(fields[k], object.get(fields[k]));
                                            }
                                        }
                                        mphmList.add(mphm);
                                    }
                                    // The adapter is given the new list.
                                    mphAdapter.mphmList = mphmList;
                                    mphAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed reply stops parsing before the adapter is given the new
                        // list, so the adapter keeps its previous list while the field may hold
                        // the partial one.
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }

    public void getUserInfo() {
        // Without an access token no request is made, and the cached total stays on screen.
        if (Login.getInstance().getAccess_token() == null || Login.getInstance().getAccess_token().equals("")) {
            return;
        }
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Map data = new HashMap();
                data.put("access_token", Login.getInstance().getAccess_token());
                // A result of 0 is taken as success, and the total is then read again from
                // UserInfo.
                return UserService.getInstance().doUserInfo(data, getApplicationContext(), null);
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result != null && result == 0) {
                    if (UserInfo.getInstance().getTotalCoin() != null) {
                        avaliable_points_textview.setText("" + UserInfo.getInstance().getTotalCoin());
                        // SystemConfig.tokenchange_member is set to true only when a successful
                        // reply leaves a non-null total.
                        SystemConfig.tokenchange_member = true;
                    } else {
                        avaliable_points_textview.setText("0");
                    }
                }
            }
        }.execute();
    }

    /**
     * Static, so one value is shared by every instance of this screen for as long as the process
     * lives; onCreate and onResume set it back to false.
     */
    public static boolean backQuancun = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (backQuancun){
            // The field gets a new list before the request, and the adapter shows the old one
            // until a reply replaces it; getUserInfo is not called, so the total shown is what
            // UserInfo already holds.
            mphmList = new ArrayList<>();
            getMetroHistoryRecords();
            backQuancun = false;
            if (UserInfo.getInstance().getTotalCoin() != null) {
                avaliable_points_textview.setText("" + UserInfo.getInstance().getTotalCoin());
            } else {
                avaliable_points_textview.setText("0");
            }
        }
    }
}
