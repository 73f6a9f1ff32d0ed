/*
 * Shows the current user's exercise alarm clocks from the local database and keeps the scheduled
 * alarms in step with them. Other code sets the static position and posts messages to the static
 * handler: 0 refreshes the list view, 1 opens MyClockEditActivity for that clock, 2 deletes it and
 * 4 toggles it on or off. After each delete or toggle, every alarm is cleared and all clocks in
 * the list are scheduled again. On creation it also requests the weather when a location is known,
 * then prompts for the overlay permission and after that for the notification permission.
 */
package com.drarolia.burn.activity.my;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.BaseFragmentActivity;
import com.drarolia.burn.activity.my.clock.AlarmManagerUtil;
import com.drarolia.burn.adapter.MyClockAdapter;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.dialog.NormalDialog;
import com.drarolia.burn.entity.Clock;
import com.drarolia.burn.entity.UserInfo;
import com.drarolia.burn.receiver.AlarmReceiver;
import com.drarolia.burn.service.RemindService;
import com.drarolia.burn.service.SportService;
import com.drarolia.burn.service.WalletService;
import com.drarolia.burn.tool.DBHelper;
import com.drarolia.burn.tool.Waiter;
import com.drarolia.burn.view.SwipeListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyClockListActivity extends BaseFragmentActivity implements View.OnClickListener {
    public Context context;
    LinearLayout topbar_back,lin_null;
    TextView topbar_title;
    ImageView img_add;
    SwipeListView refreshListView;
    ArrayList<Clock> list;
    long sendTime=0;
    MyClockAdapter adapter;
    /**
     * Static, so code outside this activity can reach it; each onCreate replaces it with one bound
     * to the newest instance.
     */
    public static Handler handler;
    /**
     * Index into list for messages 1, 2 and 4; it must be set before posting them and be in range,
     * or list.get throws IndexOutOfBoundsException.
     */
    public static int position;
    View topView;
    SwipeRefreshLayout swipeRefreshLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clocklist);
        context=this;
        topbar_back=findViewById(R.id.topbar_back);
        lin_null=findViewById(R.id.lin_common_null);
        topbar_title=findViewById(R.id.topbar_title);
        img_add=findViewById(R.id.img_add);
        refreshListView=findViewById(R.id.refreshListView);
        // Starts with a null list; initClock below assigns the real one before anything is drawn.
        adapter=new MyClockAdapter(getApplicationContext(),null);
        refreshListView.setAdapter(adapter);

        topbar_title.setText("设置运动闹钟");
        topbar_back.setOnClickListener(this);
        img_add.setOnClickListener(this);
        img_add.setVisibility(View.VISIBLE);

        list=new ArrayList<>();
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeColors(Color.RED);
        // The pull gesture reloads nothing; it only hides the spinner again after 2000 ms.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                },2000);
            }
        });
        // Runs before handler exists, so it sets the adapter directly; the empty-view switch waits
        // for the message 0 that onResume sends.
        initClock(context);
        getWeather(this);
        refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((Clock)parent.getItemAtPosition(position)).getId();


            }
        });
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 0:
                        // list and adapter.list are one object after initClock, so this mainly
                        // matters after list was replaced, and it picks the empty view or the list
                        // from the current size.
                        adapter.list=list;
                        adapter.notifyDataSetChanged();
                        if(list!=null&&list.size()>0){
                            swipeRefreshLayout.setVisibility(View.VISIBLE);
                            lin_null.setVisibility(View.GONE);
                        }else {
                            lin_null.setVisibility(View.VISIBLE);
                            swipeRefreshLayout.setVisibility(View.GONE);
                        }
                        break;
                    case 1://pop修改
                        Clock editClock = list.get(position);
                        // Request code 2 is not handled in onActivityResult; the edited clock
                        // shows up because onResume reloads from the database on return.
                        Intent edit =new Intent(MyClockListActivity.this,MyClockEditActivity.class);
                        Bundle bundle =new Bundle();
                        bundle.putSerializable("obj",editClock);
                        edit.putExtras(bundle);
                        startActivityForResult(edit,2);
                        break;
                    case 2://删除
                       Clock clock = list.get(position);
                        if(clock!=null&&clock.getId()!=null) {
                            ArrayList<String> sqlList=new ArrayList<>();
                            DBHelper helper=new DBHelper(MyClockListActivity.this);
                            String sql="delete from " + DBHelper.TABLE_CLOCK + " where id='"+clock.getId()+"'";
                            sqlList.add(sql);
                            // The row is removed from memory only if the database delete
                            // succeeded, so both stay in step on failure.
                            if(helper.executeTransactionSQLBoolean(sqlList)) {
                                // Removing before initAlarm keeps the deleted clock from being
                                // scheduled again.
                                list.remove(position);
                                handler.sendEmptyMessage(0);
                                AlarmManagerUtil.clearAlarm(MyClockListActivity.this);
                                AlarmManagerUtil.initAlarm(list, MyClockListActivity.this);
                            }
                        }
                        break;
                    case 4://开关
                        Clock clock1 = list.get(position);
                        if(clock1!=null&&clock1.getId()!=null) {
                            // Status "0" becomes "1"; any other value becomes "0". The change is
                            // made in place, then saved with clockToSql.
                            if(clock1.getStatus().equals("0")){
                                clock1.setStatus("1");
                            }else {
                                clock1.setStatus("0");
                            }
                            new DBHelper(MyClockListActivity.this).clockToSql(clock1);
                            AlarmManagerUtil.clearAlarm(MyClockListActivity.this);
                            AlarmManagerUtil.initAlarm(list, MyClockListActivity.this);
                        }

                        break;
                }
            }
        };
        checkPermission(this,getApplication());
    }

    private void initClock(Context context) {
        DBHelper helper = new DBHelper(context);
        // Replaces list with a fresh query for the logged-in user's id and shares that same object
        // with the adapter, so later in-place removals affect both.
        list=helper.quereyClock(context, UserInfo.getInstance().getUserId());
        adapter.list=list;
        adapter.notifyDataSetChanged();
    }

    private void stopRemind() {
        Intent intent = new Intent(this, AlarmReceiver.class);
        // Request code 0 and no flags give a PendingIntent that matches the one the alarm was set
        // with only if that one used the same receiver intent, so cancel finds it by that
        // identity.
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager am;
        am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(sender);
        Toast.makeText(this, "关闭了提醒", Toast.LENGTH_SHORT).show();
    }

    private void getClocks() {
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                Map<String, Object> map = new HashMap<>();

                map.put("alias", SystemConfig.address);
                // sendTime starts at 0 and is not changed in this class.
                map.put("sendtime", sendTime);
                return WalletService.getInstance().doGetNews(map, MyClockListActivity.this, null);
            }

            @Override
            protected void onPostExecute(Integer code) {
                if (code != null) {
                    if (code == 0) {
                        // Clocks parsed from the server are put before the local ones, but only
                        // the adapter gets the merged list; the list field keeps the local clocks
                        // that the handler's positions index.
                        ArrayList<Clock> list = Clock.getClocks();
                        if(list!=null&&list.size()>0){
                            list.addAll(MyClockListActivity.this.list);
                        }
                        adapter.list=list;
                        adapter.notifyDataSetChanged();
                        if(adapter.list.size()==0){
                            lin_null.setVisibility(View.VISIBLE);
                            refreshListView.setVisibility(View.GONE);
                        }else {
                            refreshListView.setVisibility(View.VISIBLE);
                            lin_null.setVisibility(View.GONE);
                        }
                    }
                }
            }

        }.execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.topbar_back:
                finish();
                break;
            case R.id.topbar_save:
                if(list!=null&&list.size()>0) {

                    DBHelper helper=new DBHelper(context);
                    // Saves only the first clock, then reloads so the view shows what the database
                    // now holds.
                    helper.clockToSql(list.get(0));
                    initClock(context);
                }
                break;
            case R.id.img_add:
                startActivityForResult(new Intent(this,MyClockEditActivity.class),2);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initClock(context);
        // Posted after the reload so case 0 can choose between the list and the empty view.
        handler.sendEmptyMessage(0);
    }
    private void getWeather(final Context context) {
        // Runs only when a location string is known; the result code is ignored here.
        if(SystemConfig.location!=null&&SystemConfig.location.length()>0) {
            new AsyncTask<Void, Void, Integer>() {

                @Override
                protected Integer doInBackground(Void... params) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("coordinate", SystemConfig.location);
                    return SportService.getInstance().doGetWeather(map, context, null);
                }

                @Override
                protected void onPostExecute(Integer code) {
                }

            }.execute();
        }
    }
    private void checkPermission(Context context, Application application){
        //小米或魅族检查悬浮窗操作权限，其他机型6.0以上检查悬浮窗权限
        if ("Xiaomi".equals(Build.MANUFACTURER) || "Meizu".equals(Build.MANUFACTURER)) {
            if (!Waiter.isFloatWindowOpAllowed(this)) {
                showDialog(context,application);

            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    showDialog(context,application);

                }
            } else {
                if(!Waiter.isFloatWindowOpAllowed(this)){
                    showDialog(context,application);
                }
            }

        }
    }
    public void showDialog(final Context context, final Application application) {
        ArrayList<String> list = new ArrayList<>();
        list.add("立即设置");
        list.add("取消");
        final NormalDialog confirmDialog = new NormalDialog(context, "提示", "系统悬浮框权限才能收到提醒喔！\n如设置中找不到此权限请到手机管家中查找并开启！\n", list);
        confirmDialog.show();
        // Both buttons end by checking notification access, so the notification prompt always
        // follows this dialog whether the user confirms or cancels.
        confirmDialog.setClicklistener(new NormalDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {
                //小米或魅族打开权限设置页，其他机型6.0以上打开悬浮窗权限页
                if ("Xiaomi".equals(Build.MANUFACTURER) || "Meizu".equals(Build.MANUFACTURER)) {

                    openSetting();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        intent.setData(Uri.parse("package:" + MyClockListActivity.this.getPackageName()));
                        // Request code 12 makes onActivityResult recheck canDrawOverlays on
                        // return.
                        startActivityForResult(intent,12);

                    } else {
                        openSetting();
                    }

                }
                if(!Waiter.isNotificationEnabled(context)){
                    showNoticeDialog(context,application);
                }
                confirmDialog.dismiss();
            }

            @Override
            public void doCancel() {
                confirmDialog.dismiss();
                if(!Waiter.isNotificationEnabled(context)){
                    showNoticeDialog(context,application);
                }
            }
        });
    }
    public void showNoticeDialog(final Context context, final Application application) {
        ArrayList<String> list = new ArrayList<>();
        list.add("立即设置");
        list.add("取消");
        final NormalDialog confirmDialog = new NormalDialog(context, "提示", "请开启通知权限！\n如设置中找不到此权限请到手机管家中查找并开启！", list);
        confirmDialog.show();
        confirmDialog.setClicklistener(new NormalDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {

                openSetting();
                confirmDialog.dismiss();
            }

            @Override
            public void doCancel() {
                confirmDialog.dismiss();

            }
        });
    }
    public void openSetting() {
        try {
            // Tries an explicit vendor permission editor first; where that activity is not
            // installed, startActivityForResult throws ActivityNotFoundException and the app
            // details settings page opens instead, both under request code 11.
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
            intent.putExtra("extra_pkgname", getPackageName());
            startActivityForResult(intent,11);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent,11);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //11 从权限设置页返回
        if(requestCode==11){
            if (!Waiter.isFloatWindowOpAllowed(MyClockListActivity.this)) {
                Toast.makeText(this,"开启悬浮窗失败",Toast.LENGTH_SHORT).show();
            }
        }
        //12 Android6.0的开启悬浮窗权限
        if(requestCode==12){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(this,"权限授予失败,无法开启悬浮窗",Toast.LENGTH_SHORT).show();
                }
            }
        }
        //14定位权限开启
        if(requestCode==14){
            // For code 14 the reminder service starts only once location is available again.
            if (!Waiter.locAvailable(this) ) {
                Toast.makeText(this,"定位权限开启失败",Toast.LENGTH_SHORT).show();
            }else {
                Intent i = new Intent(this, RemindService.class);
                startService(i);
            }
        }

    }
}
