/*
 * Runs the live workout screen, which shows over the lock screen and dismisses the keyguard. A
 * java.util.Timer task adds one second to SystemConfig.sporttime and hands the count to the static
 * mHandler, which writes the clocks on the main thread. The step sensor callback Step turns the
 * step count into distance, pace and calories, copies them onto the lock-screen labels and saves
 * them locally. Holding the end ring fills it to 100, stops the clock and opens either the submit
 * dialog or the too-short dialog. Their buttons upload the record through SportService, resume the
 * workout, or clear the session. mHandler must exist before startTime or startplay runs, and
 * onCreate builds it before calling initView and startTime.
 */
package com.drarolia.burn.activity.plan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.model.LatLng;
import com.google.android.gms.common.api.GoogleApiClient;
import com.drarolia.burn.R;
import com.drarolia.burn.activity.BaseFragmentActivity;
import com.drarolia.burn.activity.LoginActivity;
import com.drarolia.burn.activity.plan.sensor.OrientSensor;
import com.drarolia.burn.activity.plan.sensor.StepSensorAcceleration;
import com.drarolia.burn.activity.plan.sensor.StepSensorBase;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.dialog.NormalDialog;
import com.drarolia.burn.entity.Login;
import com.drarolia.burn.entity.WeatherRealtimeDto;
import com.drarolia.burn.receiver.ScreenListener;
import com.drarolia.burn.service.NativeDataService;
import com.drarolia.burn.service.SportService;
import com.drarolia.burn.tool.DBHelper;
import com.drarolia.burn.tool.Waiter;
import com.drarolia.burn.view.MyCountTimer;
import com.drarolia.burn.view.TasksCompletedView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LockScreenActivity extends BaseFragmentActivity implements
        View.OnClickListener, StepSensorBase.StepCallBack, OrientSensor.OrientCallBack {

    /**
     * Hold-to-finish ring. Its progress runs from 0 to mTotalProgress in steps of 2 while pressed;
     * see startplay.
     */
    TasksCompletedView btn_end;
    TextView btn_go;

    LinearLayout lin_pause,lin_afer_pause,lin_timer,lin_screen_lock,lin_unlock,lin_screen_map;
    RelativeLayout rela_parent;
    /**
     * True from ACTION_DOWN to ACTION_UP on btn_end. startplay reads it on each tick to choose
     * between filling, finishing and resetting the ring.
     */
    boolean isClick = false;
    /**
     * Ring progress starts at 0 and rises by 2, so it lands exactly on mTotalProgress (100), the
     * value startplay compares with ==.
     */
    int mCurrentProgress = 0;
    int mTotalProgress = 100;
    TextView tv_sport_calories,tv_distance,tv_sport_type,tv_time,tv_sport_avg_pace,tv_sport_unit;
    TextView tv_sport_calories_lock,tv_distance_lock,tv_sport_type_lock,tv_time_lock,tv_sport_avg_pace_lock;
    TextView tv_temperature1,tv_pm1,tv_temperature2,tv_pm2,tv_temperature3,tv_pm3;
    TextView tv_time1,tv_time2,tv_time3;
    ImageView img_skycon1,img_skycon2,img_skycon3,img_sport_type,img_map;
    private String sport_Type = "run";
    /**
     * Created on the main thread in onCreate. The timer task posts the elapsed seconds here so the
     * clock labels are set on the UI thread, and startplay schedules its ring animation on it too.
     */
    public static Handler mHandler;
    public static boolean loginback;
    public static int position;
    Timer timer;//计时器
    TimerTask timerTask;//计时任务
    private  static final  String TAG = "SportingActivity";
    NormalDialog submitDialog,shortDialog;
    private StepSensorBase mStepSensor;
    private OrientSensor mOrientSensor;
    public Context context;
    private   String mapDataList = "";
    private   String sportVstr = "";
    /**
     * The latest record, built by Step. saveSprotData adds its upload-only keys to this same map,
     * so at least one Step call must have set it before an upload.
     */
    Map<String, Object> sportMap;
    DBHelper dbHelper;
    private  LatLng lastLatlng;//上次位置
    private GoogleApiClient client;
    private LocationManager lm;

    boolean isStop = false;

    private ScreenListener screenListener;

    /**
     * Set when confirming the upload had to open LoginActivity. loginfinish reads it together with
     * loginsource on the next onResume and then clears it.
     */
    private boolean fromLogin = false;
    private String  loginsource ="";
    private int mStepLen = 50;
    private static final double EARTH_RADIUS = 6378137;
    /**
     * Display width in pixels, read in onCreate. A swipe on lin_unlock must cover more than half
     * of it to unlock.
     */
    private int screenWidth = 0;
    /**
     * Raw X of the last ACTION_DOWN on lin_unlock.
     */
    private int mLastX = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sporting);

        context = this;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD // 解锁
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); // 锁屏时显示

        //获取手机屏幕宽度
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;

        tv_temperature1 = (TextView) findViewById(R.id.tv_temperature1);
        tv_temperature2 = (TextView) findViewById(R.id.tv_temperature2);
        tv_temperature3 = (TextView) findViewById(R.id.tv_temperature3);
        tv_pm1 = (TextView) findViewById(R.id.tv_pm1);
        tv_pm2 = (TextView) findViewById(R.id.tv_pm2);
        tv_pm3 = (TextView) findViewById(R.id.tv_pm3);
        tv_time1 = (TextView) findViewById(R.id.tv_time1);
        tv_time2 = (TextView) findViewById(R.id.tv_time2);
        tv_time3 = (TextView) findViewById(R.id.tv_time3);
        img_skycon1 = (ImageView) findViewById(R.id.img_skycon1);
        img_skycon2 = (ImageView) findViewById(R.id.img_skycon2);
        img_skycon3 = (ImageView) findViewById(R.id.img_skycon3);
        tv_sport_type = (TextView) findViewById(R.id.tv_sport_type);
        tv_distance = (TextView) findViewById(R.id.tv_distance);
        tv_sport_unit = (TextView) findViewById(R.id.tv_sport_unit);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_sport_calories = (TextView) findViewById(R.id.tv_sport_calories);
        tv_sport_avg_pace = (TextView) findViewById(R.id.tv_sport_avg_pace);
        tv_sport_type_lock = (TextView) findViewById(R.id.tv_sport_type_lock);
        tv_distance_lock = (TextView) findViewById(R.id.tv_distance_lock);
        tv_time_lock = (TextView) findViewById(R.id.tv_time_lock);
        tv_sport_calories_lock = (TextView) findViewById(R.id.tv_sport_calories_lock);
        tv_sport_avg_pace_lock = (TextView) findViewById(R.id.tv_sport_avg_pace_lock);
        btn_go = (TextView) findViewById(R.id.btn_go);
        img_sport_type = (ImageView) findViewById(R.id.img_sport_type);
        img_map = (ImageView) findViewById(R.id.img_map);
        img_map.setVisibility(View.GONE);

        Typeface fontFace = Typeface.createFromAsset(context.getAssets(), "font/DIN Condensed Bold.ttf");
        tv_distance.setTypeface(fontFace);
        tv_sport_calories.setTypeface(fontFace);
        tv_sport_avg_pace.setTypeface(fontFace);
        tv_time.setTypeface(fontFace);
        tv_distance_lock.setTypeface(fontFace);
        tv_sport_calories_lock.setTypeface(fontFace);
        tv_sport_avg_pace_lock.setTypeface(fontFace);
        tv_time_lock.setTypeface(fontFace);


        lin_timer = (LinearLayout) findViewById(R.id.lin_timer);
        lin_afer_pause = (LinearLayout) findViewById(R.id.lin_afer_pause);
        lin_pause = (LinearLayout) findViewById(R.id.lin_pause);
        rela_parent = (RelativeLayout) findViewById(R.id.rela_parent);
        lin_screen_map = (LinearLayout) findViewById(R.id.lin_screen_map);
        lin_unlock = (LinearLayout) findViewById(R.id.lin_unlock);
        lin_screen_lock = (LinearLayout) findViewById(R.id.lin_screen_lock);
        lin_screen_map.setVisibility(View.GONE);

        Button btnCountTimer = (Button) findViewById(R.id.btnCountTimer);
        btnCountTimer.setTypeface(fontFace);
        MyCountTimer countTimer = new MyCountTimer(5000, 1000, btnCountTimer,"GO",lin_timer,rela_parent);
        countTimer.start();

        lin_pause.setOnClickListener(this);
        btn_go.setOnClickListener(this);

        // Built before initView and startTime, because the timer task and startplay both post to
        // it. arg1 carries the total elapsed seconds, which go to both the main clock and the
        // lock-screen clock.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                tv_time.setText(Waiter.second2StringForHour(msg.arg1));
                tv_time_lock.setText(Waiter.second2StringForHour(msg.arg1));
            }
        };

        dbHelper = new DBHelper(getApplicationContext());

        initView();

        // The activity itself receives the step callbacks. If registration reports false, only a
        // toast is shown and the workout carries on.
        mStepSensor = new StepSensorAcceleration(this, this);
        boolean isAvailable = mStepSensor.registerStep();
        if (!isAvailable) {
            Toast.makeText(this, "计步功能不可用！", Toast.LENGTH_SHORT).show();
        }
        mOrientSensor = new OrientSensor(this, this);
        isAvailable = mOrientSensor.registerOrient();
        if (!isAvailable) {
            Toast.makeText(this, "方向功能不可用！", Toast.LENGTH_SHORT).show();
        }

        startTime();
        setWeather();

        // When the screen turns off, the workout layout is swapped for lin_screen_lock, whose
        // labels Step and mHandler keep in line with the main ones. When the user unlocks the
        // device, the activity closes.
        screenListener = new ScreenListener(context);
        screenListener.begin(new ScreenListener.ScreenStateListener() {
            @Override
            public void onScreenOn() {
                Toast.makeText(context, "屏幕打开了", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onScreenOff() {
                Toast.makeText(context, "屏幕关闭了", Toast.LENGTH_SHORT).show();
                lin_screen_lock.setVisibility(View.VISIBLE);
                rela_parent.setVisibility(View.GONE);
                lin_screen_map.setVisibility(View.GONE);
            }

            @Override
            public void onUserPresent() {
                Toast.makeText(context, "解锁了", Toast.LENGTH_SHORT).show();
                rela_parent.setVisibility(View.VISIBLE);
                lin_screen_map.setVisibility(View.GONE);
                finish();
            }
        });

        //设置侧边滑动监听
        lin_unlock.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent envent) {
                switch (envent.getAction()) {
                    case MotionEvent.ACTION_DOWN://按下
                        mLastX = (int) envent.getRawX();
                        break;

                    case MotionEvent.ACTION_UP://松开
                        int moveX = (int) envent.getRawX();
                        int deltaX = moveX - mLastX;
                        // Only a rightward swipe longer than half the width unlocks. On a 1080 px
                        // screen, pressing at 100 and releasing at 700 gives 600 > 540 and
                        // finishes. A leftward swipe gives a negative delta and never unlocks.
                        if (deltaX > screenWidth / 2.0) {
                            Waiter.alertErrorMessage("解锁",context);
                            finish();
                        }
                        else{
                            Waiter.alertErrorMessage("NONONO",context);
                        }
                        break;

                    default:
                        break;
                }
                // Every event is consumed, including ACTION_DOWN, so the matching ACTION_UP keeps
                // coming to this listener.
                return  true;
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Pause stops the clock and step counting and shows the after-pause row; go reverses both.
        // startTime adds a task each time it runs, so go relies on the pause having cancelled the
        // old timer.
        switch (v.getId()) {
            case R.id.lin_pause:
                lin_pause.setVisibility(View.GONE);
                lin_afer_pause.setVisibility(View.VISIBLE);
                stopTime();
                mStepSensor.unregisterStep();
                break;
            case R.id.btn_go:
                lin_pause.setVisibility(View.VISIBLE);
                lin_afer_pause.setVisibility(View.GONE);
                startTime();
                mStepSensor.registerStep();
                break;
        }

    }
    /**
     * Uploads only when SystemConfig.location is non-empty; otherwise nothing happens and no
     * message is shown. The map work and the request run on a background thread, and the result is
     * handled on the main thread.
     */
    private void saveSprotData(final Context context){
        if (SystemConfig.location!=null&&SystemConfig.location.length()>0){
            new AsyncTask<Void, Void, Integer>() {

                @Override
                protected Integer doInBackground(Void... params) {
                    // params1 is a second reference to sportMap, not a copy, so the keys below are
                    // added to sportMap itself.
                    Map<String, Object> params1 = sportMap;
                    params1.put("location",SystemConfig.location);
                    params1.put("device",Waiter.getDeviceId(context));
                    params1.put("maxCadence",null);
                    params1.put("avgCadence",null);
                    params1.put("stepLength",null);
                    params1.put("maxSpeed",null);
                    params1.put("maxHr",null);
                    params1.put("avgHr",null);
                    params1.put("maxElevation",null);
                    params1.put("mapDataList",null);
                    params1.put("acsent",null);
                    params1.put("descent",null);
                    return SportService.getInstance().doGetSaveSprotData(params1,context, null);
                }

                @Override
                protected void onPostExecute(Integer result) {
                    if (result != null) {
                        // Only a result of 0 counts as success; the local record is then cleared
                        // and the screen closed. Other results leave the data in place.
                        if (result == 0) {
                            clearSportData();
                            Waiter.alertErrorMessage("数据已上传",context);
                            finish();
                        }
                    }
                }
            }.execute();
        }

    }

    private void initView() {
        btn_end = (TasksCompletedView) findViewById(R.id.btn_end);
        // ACTION_DOWN restarts the fill from 0 and returns true so that the matching ACTION_UP
        // arrives here. ACTION_UP clears isClick, and startplay then either finishes or resets the
        // ring depending on how far it got.
        btn_end.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isClick = true;
                        mCurrentProgress = 0;
                        startplay();
                        return true;
                    case MotionEvent.ACTION_UP:
                        isClick = false;
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        Intent intent = getIntent();
        // Without a sportType extra, the icon, label and background keep their layout values. An
        // unrecognised type likewise changes nothing, but the current label is still copied to the
        // lock screen.
        if (intent.getStringExtra("sportType")!= null) {
            sport_Type = intent.getStringExtra("sportType");
            if(sport_Type.equals("run")){
                img_sport_type.setImageResource(R.drawable.sport_run_g);
                tv_sport_type.setText("跑步");
                rela_parent.setBackgroundResource(R.drawable.sports_bg_1);
            }else if(sport_Type.equals("walk")){
                img_sport_type.setImageResource(R.drawable.sport_walk_g);
                tv_sport_type.setText("步行");
                rela_parent.setBackgroundResource(R.drawable.sports_bg_2);
            }else if(sport_Type.equals("indoor")){
                img_sport_type.setImageResource(R.drawable.sport_indoor_g);
                tv_sport_type.setText("室内");
                rela_parent.setBackgroundResource(R.drawable.sports_bg_3);
            }else if(sport_Type.equals("bike")){
                img_sport_type.setImageResource(R.drawable.sport_bike_g);
                tv_sport_type.setText("骑车");
                rela_parent.setBackgroundResource(R.drawable.sports_bg_4);
            }
            tv_sport_type_lock.setText(tv_sport_type.getText().toString());

        }

        // No button list is passed here, and doCancel uses that to tell this dialog from
        // shortDialog.
        submitDialog = new NormalDialog(context, "提示", "确定要结束运动吗？",null);
        submitDialog.setClicklistener(new NormalDialog.ClickListenerInterface() {

            @Override
            public void doConfirm() {
                // Confirming uploads only when distance exceeds 10 m. Uploading needs a
                // non-empty access token; otherwise login is opened and the upload resumes in
                // onResume via loginfinish.
                if(SystemConfig.sportdistance>10) {
                    if (Login.getInstance().getAccess_token() != null && Login.getInstance().getAccess_token().length() != 0) {
                        saveSprotData(context);
                    } else {
                        Intent intent_Login = new Intent(context, LoginActivity.class);
                        fromLogin = true;
                        loginsource = "savesportdata";
                        Bundle bundle1 = new Bundle();
                        intent_Login.putExtra("b", bundle1);
                        context.startActivity(intent_Login);
                    }
                }
                // The dialog is dismissed in every case. When neither an upload nor a login was
                // started, the clock stays stopped and the ring stays full.
                submitDialog.dismiss();
            }

            @Override
            public void doCancel() {
                submitDialog.dismiss();
                // When a button list was supplied, cancel discards the session and leaves. The
                // submit dialog has none, so there cancel shows the workout paused.
                if(submitDialog.buttonlist!=null) {
                    clearSportData();
                    finish();
                }
                // The clock stopped at the full ring, so the workout is shown paused.
                lin_pause.setVisibility(View.GONE);
                lin_afer_pause.setVisibility(View.VISIBLE);
                mStepSensor.unregisterStep();
                btn_end.setProgress(0);
            }
        });

        ArrayList<String> buttonlist  = new ArrayList<String>();
        buttonlist.add("继续");
        buttonlist.add("结束");
        shortDialog = new NormalDialog(context, "提示", "运动距离太短啦！是否继续运动？",buttonlist);
        shortDialog.setClicklistener(new NormalDialog.ClickListenerInterface() {

            @Override
            public void doConfirm() {
                // Continue resumes the workout as the go button does and also empties the ring.
                // The timer was cancelled when the ring filled, so startTime builds a fresh one.
                lin_pause.setVisibility(View.VISIBLE);
                lin_afer_pause.setVisibility(View.GONE);
                btn_end.setProgress(0);
                startTime();
                mStepSensor.registerStep();
                shortDialog.dismiss();
            }

            @Override
            public void doCancel() {
                shortDialog.dismiss();
                if(shortDialog.buttonlist !=  null ) {
                    clearSportData();
                    finish();
                }
            }
        });
    }

    /**
     * Drives the ring from the main-thread handler. While held, it adds 2 every 50 ms, so a full
     * press takes 50 ticks, 2.5 s. Released at 50 or more, it runs on at 2 per 10 ms. Released
     * below 50, it drops to 0 and stops rescheduling.
     */
    private void startplay() {

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mCurrentProgress < mTotalProgress) {

                    if (isClick) {
                        mCurrentProgress += 2;
                        mHandler.postDelayed(this, 50);
                        btn_end.setProgress(mCurrentProgress);
                    } else {
                        if (mCurrentProgress >= 50) {
                            mCurrentProgress += 2;
                            mHandler.postDelayed(this, 10);
                            btn_end.setProgress(mCurrentProgress);
                        } else {
                            mCurrentProgress = 0;
                            btn_end.setProgress(mCurrentProgress);

                        }
                    }

                } else if (mCurrentProgress == mTotalProgress) {
                    stopTime();
                    if(SystemConfig.sportdistance>100) {
                        submitDialog.show();
                    }else {
                        shortDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Reuses the Timer unless stopTime has nulled it. A cancelled Timer cannot take new tasks,
     * which is why stopTime clears the field. Each call schedules one more task on the same Timer.
     */
    private void startTime(){
        if(timer == null){
            timer = new Timer();
        }
        timerTask = new TimerTask() {

            // Runs on the Timer's own thread, so it only bumps the shared counter and hands the
            // value to mHandler for the labels.
            @Override
            public void run() {
                SystemConfig.sporttime=SystemConfig.sporttime+1;
                Message msg = Message.obtain();
                msg.arg1 = SystemConfig.sporttime;
                mHandler.sendMessage(msg);
            }
        };
        // The first tick comes after 4 s, matching the 5 s "GO" countdown started in onCreate, or
        // after 1 s on a resume. After that, sporttime rises once a second.
        timer.schedule(timerTask, SystemConfig.sporttime == 0 ? 4000 : 1000, 1000);
    }

    /**
     * Cancelling drops every scheduled task, and purge then empties the queue. Nulling the field
     * makes the next startTime create a new Timer.
     */
    private void stopTime(){
        if(timer!=null){
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    //设置天气情况
    private  void  setWeather(){
        // Fills at most three slots, one per list entry in order. Further entries are skipped, and
        // an empty or null list leaves the slots as laid out.
        if(WeatherRealtimeDto.getList()!=null&&WeatherRealtimeDto.getList().size()>0){
            for(int i=0;i<WeatherRealtimeDto.getList().size();i++){
                WeatherRealtimeDto dto = WeatherRealtimeDto.getList().get(i);
                if(i == 0){
                    viewWeather(dto,tv_temperature1,tv_pm1,tv_time1,img_skycon1);
                }
                else if(i == 1){
                    viewWeather(dto,tv_temperature2,tv_pm2,tv_time2,img_skycon2);
                }
                else if(i == 2){
                    viewWeather(dto,tv_temperature3,tv_pm3,tv_time3,img_skycon3);
                }
            }
        }
    }

    //显示天气情况
    private  void   viewWeather( WeatherRealtimeDto dto, TextView tv_temperature, TextView tv_pm, TextView tv_time, ImageView img_skycon){
        // Each field is written only when present, so a missing value keeps what the view already
        // shows.
        if(dto.getTemperature()!=null) {
            tv_temperature.setText(dto.getTemperature()+"℃");
        }
        if(dto.getAqi()!=null) {
            tv_pm.setText(dto.getAqi());
        }
        if(dto.getSkycon()!=null) {
            img_skycon.setImageResource(Waiter.weatherSkyconImg(dto.getSkycon()));
        }
        if(dto.getTime()!=null) {
            // The time is a string of epoch seconds, multiplied by 1000 to get milliseconds. A
            // non-numeric string makes Long.valueOf throw NumberFormatException.
            tv_time.setText(Waiter.timestamp2StringForHour(Long.valueOf(dto.getTime())*1000));
        }
    }


    /**
     * Resets the session counters kept in SystemConfig along with stored map points and totals, so the next
     * session starts at zero.
     */
    private void clearSportData(){
        dbHelper.mapDataClear();
        lastLatlng = null;
        SystemConfig.sporttime = 0 ;
        SystemConfig.sportdistance = 0.00 ;
        SystemConfig.sportCalorie = 0.00 ;
        SystemConfig.sportV = 0.00 ;
        NativeDataService.getInstance().clearSportInfo(context);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The SystemConfig counters are not reset here, so they outlive this instance; only
        // clearSportData sets them to zero.
        mStepSensor.unregisterStep();
        mOrientSensor.unregisterOrient();
        stopTime();
        screenListener.unregisterListener();
    }

    /**
     * fromLogin is cleared whether or not a token came back, so after a cancelled login the upload
     * is not retried on later resumes.
     */
    private void loginfinish(){
        if(fromLogin){
            if(Login.getInstance().getAccess_token()!=null&&Login.getInstance().getAccess_token().length()>0){
                fromLogin = false;
                if(loginsource.equals("savesportdata")){
                    saveSprotData(context);
                }
            }
            else {
                fromLogin = false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loginfinish();
    }

    @Override
    public void Orient(int orient) {
    }

    @Override
    public void Step(int count) {

        // Each step counts as 0.6 m: 2000 steps give 1200 m, shown as "1.20" km.
        SystemConfig.sportdistance = count * 0.6;

        tv_distance.setText(String.format("%.2f", SystemConfig.sportdistance/1000));
        // Pace and calories update only once the distance passes 1 m and the time passes 4 s,
        // which keeps the divisions off zero. Until then the previous values stay.
        if( SystemConfig.sportdistance>1&&SystemConfig.sporttime > 4) {
            // Pace is in minutes per km, rounded half-up to two places. For example, 360 s over
            // 1200 m gives 6.0 / 1.2 = 5.00.
            SystemConfig.sportV = new BigDecimal(Double.toString(SystemConfig.sporttime / 60.0)).divide(new BigDecimal(Double.toString(SystemConfig.sportdistance/1000)), 2, BigDecimal.ROUND_HALF_UP).doubleValue();
            //计算能量消耗
            SystemConfig.sportCalorie = SystemConfig.sporttime/3600.0*SystemConfig.member_weight*(30.0/(SystemConfig.sporttime/60.0*400/SystemConfig.sportdistance));

        }

        if(  SystemConfig.sportV > 0){
            // Minutes and seconds, so 5.25 shows as "5:15".
            sportVstr = Math.round(SystemConfig.sportV * 60) / 60 + ":" + String.format("%02d", Math.round(SystemConfig.sportV * 60) % 60);
            tv_sport_avg_pace.setText(sportVstr);
        }
        else {
            tv_sport_avg_pace.setText("00:00");
        }
        if(  SystemConfig.sportCalorie > 0){
            tv_sport_calories.setText(String.format("%.2f", SystemConfig.sportCalorie));
        }

        // The lock-screen labels copy the main ones so both views show the same figures.
        tv_distance_lock.setText(tv_distance.getText().toString());
        tv_sport_calories_lock.setText(tv_sport_calories.getText().toString());
        tv_sport_avg_pace_lock.setText(tv_sport_avg_pace.getText().toString());

        //保存数据到本地
        sportMap = new HashMap<String, Object>();
        sportMap.put("time",System.currentTimeMillis());//当前时间
        sportMap.put("calories",tv_sport_calories.getText().toString());//热量消耗:Kcal
        sportMap.put("movingTime",SystemConfig.sporttime);//运动用时:s
        sportMap.put("avgPace",sportVstr);//平均配速:取整数部分 小数部分
        sportMap.put("activityDistance",tv_distance.getText().toString());//距离:千米
        sportMap.put("runType",  "run");//运动类型

        NativeDataService.getInstance().saveSportInfo(context, sportMap);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Converts degrees to radians: 180 gives π.
     */
    private static double rad(double d) {
        return d * Math.PI / 180;
    }
}
