/*
 * Records an indoor run driven by an accelerometer step sensor: a five-second countdown opens the
 * screen, a one-second timer counts elapsed seconds, and each step callback turns the step count
 * into distance, pace and calories and stores a snapshot locally. The timer thread and the
 * end-button animation both post to one shared Handler, which updates the clock views on the UI
 * thread. Holding the end ring until it fills stops the clock and opens either an end-and-upload
 * dialog or a distance-too-short dialog; uploading needs a login token and resumes after returning
 * from login. When the screen turns off, a lock overlay mirrors the figures and is dismissed by a
 * long rightward swipe.
 */
package com.drarolia.burn.activity.plan;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.drarolia.burn.tool.MobileInfoUtils;
import com.drarolia.burn.tool.TtsUtil;
import com.drarolia.burn.tool.Waiter;
import com.drarolia.burn.view.MyCountTimer;
import com.drarolia.burn.view.TasksCompletedView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives cumulative step counts through Step and azimuth readings through Orient, from the
 * sensors registered in onCreate.
 */
public class IndoorActivity extends BaseFragmentActivity implements View.OnClickListener, StepSensorBase.StepCallBack, OrientSensor.OrientCallBack {
    public static boolean loginback = false;
    /**
     * Created in onCreate on the main thread, so messages sent from the Timer thread and runnables
     * posted by startplay run on the UI thread; startTime needs it assigned before the first tick.
     */
    public static Handler mHandler;
    public static int position = 0;
    private static final String TAG = "SportingActivity";
    private static final double EARTH_RADIUS = 6378137.0;
    public Context context;
    ImageView img_sport_type, img_sport_type_lock, img_map, img_skycon1, img_skycon2, img_skycon3;
    TextView tv_sport_type, tv_pm1, tv_pm2, tv_pm3, tv_temperature1, tv_temperature2, tv_temperature3, tv_time1, tv_time2, tv_time3;
    TextView tv_distance, tv_sport_unit, tv_time, tv_sport_calories, tv_sport_avg_pace, tv_distance_lock, tv_sport_calories_lock, tv_sport_avg_pace_lock, tv_sport_type_lock, tv_time_lock;
    TextView btn_go;
    LinearLayout lin_pause, lin_afer_pause, lin_setting;
    LinearLayout lin_timer, lin_screen_map, lin_unlock, lin_screen_lock;
    RelativeLayout rela_parent;
    TasksCompletedView btn_end;
    NormalDialog submitDialog, shortDialog, settingDialog;
    /**
     * True only while a finger is down on the end ring; startplay reads it on every animation step
     * to decide whether to keep filling.
     */
    boolean isClick = false;
    /**
     * Fill level of the end ring, from 0 to mTotalProgress in steps of 5.
     */
    int mCurrentProgress = 0;
    int mTotalProgress = 100;
    /**
     * A cancelled Timer cannot schedule again, so stopTime nulls it and startTime creates a fresh
     * one.
     */
    Timer timer;
    TimerTask timerTask;
    DBHelper dbHelper;
    Window window;
    Map<String, Object> sportMap;
    /**
     * Time of the previous calorie update in milliseconds; starts at 0.
     */
    private long lastTime = 0;
    /**
     * Elapsed seconds, one per timer tick; 0 also tells startTime that the session has not started
     * yet.
     */
    private int sporttime = 0;
    /**
     * sportdistance is in metres, sportCalorie accumulates across steps, and sportV is pace in
     * minutes per kilometre.
     */
    private double sportdistance = 0, sportCalorie = 0, sportV = 0;
    private String sport_Type = "run", mapDataList = "", sportVstr = "";
    private LatLng lastLatlng;
    private LocationManager lm;
    boolean isStop = false;
    TtsUtil ttsUtil;
    /**
     * isPost blocks a second upload while one is running; fromLogin and loginsource remember that
     * an upload waits for a login.
     */
    private boolean fromLogin = false, isPost = false, isShortDistance = false;
    private String loginsource = "";
    private GoogleApiClient client;
    private StepSensorBase mStepSensor;
    private OrientSensor mOrientSensor;
    private int mStepLen = 50;
    /**
     * screenWidth sets the unlock swipe threshold; screenHeight places the hint toast in
     * startplay.
     */
    private int screenWidth = 0, screenHeight = 0;
    /**
     * Raw x position at touch down on the unlock strip, compared at touch up.
     */
    private int mLastX = 0;
    private ScreenListener screenListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sporting);
        context = this;
        window = getWindow();

        // The screen size is read before the touch listeners that use it are attached.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;

        ttsUtil = new TtsUtil(this);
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
        img_sport_type_lock = (ImageView) findViewById(R.id.img_sport_type_lock);
        img_map = (ImageView) findViewById(R.id.img_map);
        img_map.setVisibility(View.GONE);
        // One condensed font is applied to every numeric readout, in both the main and the lock
        // layout, so the two look alike.
        Typeface mFacebold = Typeface.createFromAsset(context.getAssets(),
                "font/DIN Condensed Bold.ttf");
        tv_distance.setTypeface(mFacebold);
        tv_sport_calories.setTypeface(mFacebold);
        tv_sport_avg_pace.setTypeface(mFacebold);
        tv_time.setTypeface(mFacebold);
        tv_distance_lock.setTypeface(mFacebold);
        tv_sport_calories_lock.setTypeface(mFacebold);
        tv_sport_avg_pace_lock.setTypeface(mFacebold);
        tv_time_lock.setTypeface(mFacebold);

        lin_timer = (LinearLayout) findViewById(R.id.lin_timer);
        lin_afer_pause = (LinearLayout) findViewById(R.id.lin_afer_pause);
        lin_pause = (LinearLayout) findViewById(R.id.lin_pause);
        rela_parent = (RelativeLayout) findViewById(R.id.rela_parent);
        lin_screen_map = (LinearLayout) findViewById(R.id.lin_screen_map);
        lin_unlock = (LinearLayout) findViewById(R.id.lin_unlock);
        lin_screen_lock = (LinearLayout) findViewById(R.id.lin_screen_lock);
        lin_screen_map.setVisibility(View.GONE);
        lin_setting = (LinearLayout) findViewById(R.id.lin_setting);
        lin_setting.setOnClickListener(this);

        Button btnCountTimer = (Button) findViewById(R.id.btnCountTimer);
        btnCountTimer.setTypeface(mFacebold);
        MyCountTimer countTimer = new MyCountTimer(5000, 1000, btnCountTimer, "GO", lin_timer, rela_parent);
        countTimer.start();

        lin_pause.setOnClickListener(this);
        btn_go.setOnClickListener(this);
        // Each tick carries elapsed seconds in arg1; the formatted time goes to both layouts, and
        // the spoken start cue fires only on the tick where arg1 is 1, the first one of the
        // session.
        mHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                tv_time.setText(Waiter.second2StringForHour(msg.arg1));
                tv_time_lock.setText(tv_time.getText().toString());
                if (msg.arg1 == 1) {
                    ttsUtil.speakText("开始运动!");
                }
            }

            ;
        };
        // initView must run before the sensors and the timer start, because their callbacks write
        // to views and dialogs it sets up.
        dbHelper = new DBHelper(getApplicationContext());
        initView();
        mStepSensor = new StepSensorAcceleration(this, this);
        mStepSensor.registerStep();
        mOrientSensor = new OrientSensor(this, this);
        mOrientSensor.registerOrient();
        startTime();
        setWeather();
        // On screen off the lock overlay replaces the main layout and the window flags let this
        // activity show above the keyguard; user-present brings back the main layout, while the
        // overlay stays until swiped away.
        screenListener = new ScreenListener(context);
        screenListener.begin(new ScreenListener.ScreenStateListener() {
            @Override
            public void onScreenOn() {
            }

            @Override
            public void onScreenOff() {
                //显示锁屏界面
                lin_screen_lock.setVisibility(View.VISIBLE);
                rela_parent.setVisibility(View.GONE);
                lin_screen_map.setVisibility(View.GONE);
                window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }

            @Override
            public void onUserPresent() {
                rela_parent.setVisibility(View.VISIBLE);
                lin_screen_map.setVisibility(View.GONE);
            }
        });
        // A swipe counts only if the finger ends more than half the screen width right of where it
        // went down, e.g. more than 540 px on a 1080 px screen; returning true keeps the stream of
        // events coming so ACTION_UP arrives.
        lin_unlock.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mLastX = (int) event.getRawX();
                        break;
                    case MotionEvent.ACTION_UP:
                        if ((int) event.getRawX() - mLastX > (screenWidth / 2.0)) {
                            lin_screen_lock.setVisibility(View.GONE);
                            rela_parent.setVisibility(View.VISIBLE);
                            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lin_setting:
                settingDialog.show();
                break;
            // Pausing stops the clock and the step sensor together, so neither time nor distance
            // advances until btn_go resumes both.
            case R.id.lin_pause:
                lin_pause.setVisibility(View.GONE);
                lin_afer_pause.setVisibility(View.VISIBLE);
                stopTime();
                mStepSensor.unregisterStep();
                ttsUtil.speakText("运动已暂停!");
                break;
            case R.id.btn_go:
                lin_pause.setVisibility(View.VISIBLE);
                lin_afer_pause.setVisibility(View.GONE);
                startTime();
                mStepSensor.registerStep();
                ttsUtil.speakText("继续运动!");
                break;
            default:
                break;
        }
    }

    /**
     * Uploads the latest snapshot in sportMap on a background thread; isPost makes overlapping
     * calls no-ops until onPostExecute.
     */
    private void saveSprotData(final Context context) {
        if (isPost) return;
        isPost = true;
        AsyncTask<Void, Void, Integer> async = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // paramMap refers to the same map object as sportMap, so the keys added here also
                // land in sportMap until the next Step call replaces it.
                Map<String, Object> paramMap = sportMap;
                paramMap.put("location", SystemConfig.location);
                paramMap.put("device", Waiter.getDeviceId(context));
                // Metrics this indoor mode does not measure are sent as explicit null values.
                paramMap.put("maxCadence", null);
                paramMap.put("avgCadence", null);
                paramMap.put("stepLength", null);
                paramMap.put("maxSpeed", null);
                paramMap.put("maxHr", null);
                paramMap.put("avgHr", null);
                paramMap.put("maxElevation", null);
                paramMap.put("mapDataList", null);
                paramMap.put("acsent", null);
                paramMap.put("descent", null);
                return SportService.getInstance().doGetSaveSprotData(paramMap, context, null);
            }

            @Override
            protected void onPostExecute(Integer result) {
                // The guard is released whatever the result, so a failed upload can be retried
                // through the dialog.
                isPost = false;
                // Only a result of 0 counts as success; then local data is cleared, the card flag
                // is raised and the screen closes.
                if (result != null && result == 0) {
                    clearSportData();
                    SystemConfig.tokenchange_card = true;
                    Waiter.alertErrorMessage("数据已上传", context);
                    finish();
                }
            }
        };
        async.execute();
    }

    /**
     * Binds the end ring, applies the sport type from the intent and builds all three dialogs;
     * onClick and startplay rely on these dialogs existing.
     */
    private void initView() {
        btn_end = (TasksCompletedView) findViewById(R.id.btn_end);
        // Returning true on ACTION_DOWN is what makes the view receive the matching ACTION_UP,
        // which clears isClick and so changes how startplay continues.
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
                    case MotionEvent.ACTION_MOVE:
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        Intent it = getIntent();
        // Only "indoor" changes the icon, title and background, but any non-null type sets the
        // indoor label on the lock layout.
        if (it.getStringExtra("sportType") != null) {
            sport_Type = it.getStringExtra("sportType");
            if (sport_Type.equals("indoor")) {
                img_sport_type.setImageResource(R.drawable.sport_indoor_g);
                img_sport_type_lock.setImageResource(R.drawable.sport_indoor_g);
                tv_sport_type.setText("室内跑步");
                rela_parent.setBackgroundResource(R.drawable.sports_bg_3);
            }
            tv_sport_type_lock.setText("室内跑步");
        }
        // Built with no button list, so its doCancel takes the keep-paused branch.
        submitDialog = new NormalDialog(context, "提示", "确定要结束运动吗？", null);
        submitDialog.setClicklistener(new NormalDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {
                // Without a token the login screen opens and the upload is deferred; onResume
                // calls loginfinish, which retries it once a token exists.
                if (Login.getInstance().getAccess_token() == null || Login.getInstance().getAccess_token().length() == 0) {
                    Intent it = new Intent(context, LoginActivity.class);
                    fromLogin = true;
                    loginsource = "savesportdata";
                    it.putExtra("b", new Bundle());
                    context.startActivity(it);
                } else {
                    saveSprotData(context);
                }
                submitDialog.dismiss();
            }

            @Override
            public void doCancel() {
                submitDialog.dismiss();
                // A non-null buttonlist means the dialog has a second action. Here cancel discards
                // the session. Otherwise it shows the workout paused and resets the end ring.
                if (submitDialog.buttonlist != null) {
                    clearSportData();
                    finish();
                } else {
                    // The clock stopped at the full ring, so the workout is shown paused.
                    lin_pause.setVisibility(View.GONE);
                    lin_afer_pause.setVisibility(View.VISIBLE);
                    mStepSensor.unregisterStep();
                    btn_end.setProgress(0);
                }
            }
        });
        // The non-null button list makes shortDialog's doCancel discard the session.
        ArrayList<String> list = new ArrayList<String>();
        list.add("继续");
        list.add("结束");
        shortDialog = new NormalDialog(context, "提示", "运动距离太短啦！是否继续运动？", list);
        shortDialog.setClicklistener(new NormalDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {
                // Continuing after a short run resets the ring and restarts both the clock and the
                // step sensor, as btn_go does.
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
                if (shortDialog.buttonlist != null) {
                    clearSportData();
                    finish();
                }
            }
        });
        // Confirming hands off to MobileInfoUtils.jumpStartInterface with this context.
        settingDialog = new NormalDialog(context, "设置", "请将Burn加入防睡眠设置，以保证正常记录您的运动数据", null);
        settingDialog.setClicklistener(new NormalDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {
                MobileInfoUtils.jumpStartInterface(context);
                settingDialog.dismiss();
            }

            @Override
            public void doCancel() {
                settingDialog.dismiss();
            }
        });
    }

    /**
     * Drives the end ring one step per posted runnable. While held it adds 5 every 50 ms, so a
     * full hold of about one second fills it in 20 steps. On release at 50 or more it finishes
     * quickly at 5 every 10 ms; e.g. from 60 it takes 8 more steps. Below 50 it resets to 0 and
     * shows a hint. Once at 100 it posts nothing further.
     */
    private void startplay() {
        //设置进度
        mHandler.post(new Runnable() {
            public void run() {
                if (mCurrentProgress < mTotalProgress) {
                    if (isClick) {
                        mCurrentProgress += 5;
                        mHandler.postDelayed(this, 50);
                        btn_end.setProgress(mCurrentProgress);
                    } else {
                        if (mCurrentProgress >= 50) {
                            mCurrentProgress += 5;
                            mHandler.postDelayed(this, 10);
                            btn_end.setProgress(mCurrentProgress);
                        } else {
                            mCurrentProgress = 0;
                            btn_end.setProgress(mCurrentProgress);
                            Waiter.alertErrorMessageBottom("长按结束", IndoorActivity.this, screenHeight * 3 / 4);
                        }
                    }
                } else if (mCurrentProgress == mTotalProgress) {
                    stopTime();
                    // The threshold is in metres; at 0.6 m per step, more than 100 m needs at
                    // least 167 steps.
                    if (sportdistance > 100) {
                        ttsUtil.speakText("本次运动共计" + tv_distance.getText().toString() + "公里，是否要结束运动？");
                        submitDialog.show();
                        isShortDistance = false;
                    } else {
                        isShortDistance = true;
                        ttsUtil.speakText("结束运动!");
                        shortDialog.show();
                    }
                }
            }
        });
    }

    /**
     * The TimerTask runs on the Timer's own thread, so it only counts and hands the value to
     * mHandler for display.
     */
    private void startTime() {
        if (timer == null) {
            timer = new Timer();
        }
        // A new task is built on each call because a TimerTask cannot be scheduled twice.
        timerTask = new TimerTask() {
            public void run() {
                sporttime++;
                android.os.Message message = Message.obtain();
                message.arg1 = sporttime;
                mHandler.sendMessage(message);
            }
        };
        // The 4000 ms initial delay roughly matches the countdown shown at start; on a resume the
        // first tick comes after a second. Ticks then come every second, and each one increments
        // sporttime, counted in seconds.
        timer.schedule(timerTask, sporttime == 0 ? 4000 : 1000, 1000);
    }

    private void stopTime() {
        if (timer != null) {
            // cancel drops scheduled tasks and purge removes them from the queue; nulling the
            // field makes the next startTime create a usable Timer.
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Fills at most three weather slots in list order; later entries are ignored, and a null or
     * empty list leaves the slots as laid out.
     */
    private void setWeather() {
        if (WeatherRealtimeDto.getList() != null && WeatherRealtimeDto.getList().size() > 0) {
            for (int i = 0; i < WeatherRealtimeDto.getList().size(); i++) {
                WeatherRealtimeDto wrd = WeatherRealtimeDto.getList().get(i);
                if (i == 0) {
                    viewWeather(wrd, tv_temperature1, tv_pm1, tv_time1, img_skycon1);
                } else if (i == 1) {
                    viewWeather(wrd, tv_temperature2, tv_pm2, tv_time2, img_skycon2);
                } else if (i == 2) {
                    viewWeather(wrd, tv_temperature3, tv_pm3, tv_time3, img_skycon3);
                }
            }
        }
    }

    /**
     * Each field is written only when present, so missing values keep whatever the view already
     * shows.
     */
    private void viewWeather(WeatherRealtimeDto wrd, TextView temperature, TextView pm, TextView time, ImageView skycon) {
        if (wrd.getTemperature() != null) {
            temperature.setText(wrd.getTemperature() + "℃");
        }
        if (wrd.getAqi() != null) {
            pm.setText(wrd.getAqi());
        }
        if (wrd.getSkycon() != null) {
            skycon.setImageResource(Waiter.weatherSkyconImg(wrd.getSkycon()));
        }
        if (wrd.getTime() != null) {
            // The time is a string of seconds, scaled to milliseconds before formatting, e.g.
            // "3600" becomes 3600000.
            time.setText(Waiter.timestamp2StringForHour(Long.valueOf(wrd.getTime()) * 1000));
        }
    }

    /**
     * Resets the in-memory counters and clears both the database's map data and the stored
     * snapshot, so nothing from this session remains.
     */
    private void clearSportData() {
        dbHelper.mapDataClear();
        lastLatlng = null;
        sporttime = 0;
        sportdistance = 0;
        sportCalorie = 0;
        sportV = 0;
        NativeDataService.getInstance().clearSportInfo(context);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mStepSensor.unregisterStep();
        mOrientSensor.unregisterOrient();
        stopTime();
        ttsUtil.destroySpeech();
        screenListener.unregisterListener();
    }

    /**
     * fromLogin is cleared whether or not a token came back, so each trip to login leads to at
     * most one retried upload.
     */
    private void loginfinish() {
        if (fromLogin) {
            if (Login.getInstance().getAccess_token() != null && Login.getInstance().getAccess_token().length() > 0) {
                fromLogin = false;
                if (loginsource.equals("savesportdata")) {
                    saveSprotData(context);
                }
            } else {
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
    public void Step(int count) {
        // Each step counts as 0.6 m; e.g. 1500 steps give 900 m, shown as "0.90" km.
        sportdistance = count * 0.6;
        tv_distance.setText(String.format("%.2f", sportdistance / 1000));
        // Pace and calories wait for some distance and for more than 4 s of clock, past the start
        // delay.
        if (sportdistance > 1 && sporttime > 4) {
            // Pace is minutes over kilometres, rounded half-up to 2 places; e.g. 300 s over 900 m
            // gives 5.00 / 0.90 = 5.56.
            BigDecimal b1 = new BigDecimal(Double.toString(sporttime / 60.0));
            BigDecimal b2 = new BigDecimal(Double.toString(sportdistance / 1000.0));
            sportV = b1.divide(b2, 2, BigDecimal.ROUND_HALF_UP).doubleValue();
            long now = System.currentTimeMillis();
            double hour = (now - lastTime) / 3600000.0;
            // count_pro works out to the interval in ms divided by 90 and hour to the interval
            // divided by 3,600,000, so the interval cancels and each update adds member_weight ×
            // 0.00075; e.g. 0.045 for a weight of 60.
            double count_pro = 400.0 / 0.6 * (now - lastTime) / 60000.0;
            sportCalorie += SystemConfig.member_weight * hour * (30 / count_pro);
            lastTime = System.currentTimeMillis();
        }
        if (sportV > 0) {
            // Minutes and seconds, so 8.33 is displayed as "8:20".
            sportVstr = Math.round(sportV * 60) / 60 + ":" + String.format("%02d", Math.round(sportV * 60) % 60);
            tv_sport_avg_pace.setText(sportVstr);
        } else {
            tv_sport_avg_pace.setText("00:00");
        }
        if (sportCalorie > 0) {
            tv_sport_calories.setText(String.format("%.2f", sportCalorie));
        }
        tv_distance_lock.setText(tv_distance.getText().toString());
        tv_sport_calories_lock.setText(tv_sport_calories.getText().toString());
        tv_sport_avg_pace_lock.setText(tv_sport_avg_pace.getText().toString());
        // A fresh map is made on every step and stored locally, keeping the displayed strings and
        // elapsed seconds.
        sportMap = new HashMap<String, Object>();
        sportMap.put("time", System.currentTimeMillis());
        sportMap.put("calories", tv_sport_calories.getText().toString());
        sportMap.put("movingTime", sporttime);
        sportMap.put("avgPace", sportVstr);
        sportMap.put("activityDistance", tv_distance.getText().toString());
        sportMap.put("runType", "run");
        NativeDataService.getInstance().saveSportInfo(context, sportMap);
    }

    @Override
    public void Orient(int azimuth) {
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 屏蔽返回键
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @SuppressLint("Wakelock")
    public static void wakeUpAndUnlock(Context context) {
        //获取电源管理器对象，点亮屏幕
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Acquiring with ACQUIRE_CAUSES_WAKEUP turns the screen on, and the lock is released at
        // once; the keyguard lock then disables the keyguard.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
        wl.acquire();
        wl.release();
        //解锁
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
        kl.disableKeyguard();
    }

    /**
     * Converts degrees to radians, e.g. 180 gives π.
     */
    private static double rad(double d) {
        return d * Math.PI / 180.0;
    }

}
