/*
 * Runs one live workout screen and reports it on three duplicate stat panels: the main panel, a
 * full-screen map panel and a lock-screen panel. After a countdown, startTime schedules a Timer
 * that increments sporttime once a second and posts it to the static mHandler, which updates the
 * clock and redraws the route every fifth second. Location events also arrive through mHandler
 * (arg1 -1), and changeLocation adds haversine distance and a calorie estimate, stores each point
 * as a JSON row in DBHelper and appends it to the route list. Pausing cancels the Timer. Ending
 * needs the end ring held until progress reaches 100, then either uploads through SportService or
 * offers to continue or discard a short workout.
 */
package com.drarolia.burn.activity.plan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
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
import android.widget.Toast;

import cn.magicwindow.common.util.JSONUtils;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.drarolia.burn.R;
import com.drarolia.burn.activity.BaseFragmentActivity;
import com.drarolia.burn.activity.LoginActivity;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.dialog.NormalDialog;
import com.drarolia.burn.entity.Login;
import com.drarolia.burn.entity.WeatherRealtimeDto;
import com.drarolia.burn.receiver.ScreenListener;
import com.drarolia.burn.service.AccountService;
import com.drarolia.burn.service.GpsLocationService;
import com.drarolia.burn.service.NativeDataService;
import com.drarolia.burn.service.RemindService;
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
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class SportingActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	/**
	 * This activity, used as the Context for dialogs, services, the typeface and the coordinate
	 * converter.
	 */
	public Context context;
	ImageView img_map;// 地图弹出按钮
	/**
	 * Static so a location source can set it before sending an arg2 == 2 message; the handler
	 * reads whatever it holds when that message is handled.
	 */
	public static Location currentLocation;
	/**
	 * Static so messages can be posted from outside the activity; each onCreate replaces it, and
	 * it is bound to the main thread because onCreate runs there.
	 */
	public static Handler mHandler;
	ImageView img_narrow;// 地图收窄按钮
	/**
	 * Null whenever the clock is stopped; the handler relies on that to drop location fixes.
	 */
	Timer timer;
	Window window;
	ImageView img_skycon1;
	ImageView img_skycon2;
	ImageView img_skycon3;
	
	TextView tv_temperature1;
	TextView tv_temperature2;
	TextView tv_temperature3;
	TextView tv_pm1;
	TextView tv_pm2;
	TextView tv_pm3;
	TextView tv_time1;
	TextView tv_time2;
	TextView tv_time3;
	TextView tv_sport_type;
	TextView tv_sport_unit;
	TextView tv_distance;
	TextView tv_sport_calories;
	TextView tv_time;
	TextView tv_sport_avg_pace;
	ImageView img_sport_type;
	
	
	TextView tv_sport_type_lock;
	TextView tv_distance_lock;
	TextView tv_time_lock;
	TextView tv_sport_calories_lock;
	TextView tv_sport_avg_pace_lock;
	ImageView img_sport_type_lock;
	
	TextView tv_distance_map;
	TextView tv_time_map;
	TextView tv_sport_calories_map;
	TextView tv_sport_avg_pace_map;
	LinearLayout lin_afer_pause;
	LinearLayout lin_pause;
	LinearLayout lin_afer_pause_map;
	LinearLayout lin_pause_map;
	TextView btn_go;
	TextView btn_go_map;

	LinearLayout lin_timer;
	RelativeLayout rela_parent;
	LinearLayout lin_screen_map;
	LinearLayout lin_screen_lock;
	
	// 长摁计时器
	boolean isClick = false;
	/**
	 * Shared by both end rings; it moves from 0 in steps of 5, so it lands exactly on
	 * mTotalProgress.
	 */
	int mCurrentProgress = 0;
	/**
	 * Reaching exactly this value starts the end-of-workout flow in startplay.
	 */
	int mTotalProgress = 100;
	TasksCompletedView btn_end;
	TasksCompletedView btn_end_map;
	// 长摁结束定时

	DBHelper dbHelper;
	TtsUtil ttsUtil;
	LinearLayout lin_unlock;
	private LocationManager lm;
	/**
	 * Timestamp in ms of the previous fix, used as the interval for the calorie estimate.
	 */
	private long lastTime = 0;
	/**
	 * Previous point, rounded, in raw GPS coordinates; null means the next fix starts a new
	 * segment with distance 0.
	 */
	private LatLng lastLatlng;
	/**
	 * Seconds counted by the Timer; it drives pace and is uploaded as movingTime.
	 */
	private int sporttime = 0;
	/**
	 * Total distance in metres, summed segment by segment in changeLocation.
	 */
	private double sportdistance = 0;
	private double sportCalorie = 0;
	/**
	 * Pace in minutes per kilometre, with two decimals.
	 */
	private double sportV = 0;
	private String sport_Type = "run";
	/**
	 * Stored route rows as one string; fetched only when the end ring fills.
	 */
	private String mapDataList = "";
	/**
	 * Pace formatted as minutes:seconds, shown on screen and sent in the upload.
	 */
	private String sportVstr = "";
	/**
	 * Earth radius in metres, so getDistance returns metres.
	 */
	private static final double EARTH_RADIUS = 6378137.0;
	boolean isStop = false;
	private boolean fromLogin = false;
	/**
	 * Set while an upload is in flight so a second confirm cannot start another.
	 */
	private boolean isPost = false;
	/**
	 * Chooses which branch submitDialog's confirm takes.
	 */
	private boolean isShortDistance = false;
	/**
	 * Set to "savesportdata" before opening LoginActivity, so loginfinish knows to retry the
	 * upload.
	 */
	private String loginsource = "";
	NormalDialog submitDialog;
	NormalDialog shortDialog;
	NormalDialog settingDialog;
	
	MapView mMapView = null;
	private AMap aMap;
	
	private int screenWidth = 0;
	private int screenHeight = 0;
	private ScreenListener screenListener;
	/**
	 * Raw x of the last ACTION_DOWN on the unlock bar.
	 */
	private int mLastX = 0;
	/**
	 * Route points in raw GPS coordinates; they are converted only when drawn.
	 */
	List<LatLng> mOriginList;
	private Polyline mOriginPolyline;
	LinearLayout lin_setting;
	
	@SuppressWarnings({ "deprecation", "unchecked" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sporting);
		context = this;
		window = this.getWindow();
		// The screen size sets the swipe-unlock threshold (half the width) and where the
		// long-press hint appears (three quarters of the height).
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		screenWidth = outMetrics.widthPixels;
		screenHeight = outMetrics.heightPixels;

		ttsUtil = new TtsUtil(getApplicationContext());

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
		
		tv_distance_map = (TextView) findViewById(R.id.tv_distance_map);
		tv_time_map = (TextView) findViewById(R.id.tv_time_map);
		tv_sport_calories_map = (TextView) findViewById(R.id.tv_sport_calories_map);
		tv_sport_avg_pace_map = (TextView) findViewById(R.id.tv_sport_avg_pace_map);
		
		tv_sport_type_lock = (TextView) findViewById(R.id.tv_sport_type_lock);
		tv_distance_lock = (TextView) findViewById(R.id.tv_distance_lock);
		tv_time_lock = (TextView) findViewById(R.id.tv_time_lock);
		tv_sport_calories_lock = (TextView) findViewById(R.id.tv_sport_calories_lock);
		tv_sport_avg_pace_lock = (TextView) findViewById(R.id.tv_sport_avg_pace_lock);
		
		btn_go = (TextView) findViewById(R.id.btn_go);
		btn_go_map = (TextView) findViewById(R.id.btn_go_map);
		img_sport_type = (ImageView) findViewById(R.id.img_sport_type);
		img_sport_type_lock = (ImageView) findViewById(R.id.img_sport_type_lock);
		img_map = (ImageView) findViewById(R.id.img_map);
		img_narrow = (ImageView) findViewById(R.id.img_narrow);
		Typeface typeFace = Typeface.createFromAsset(context.getAssets(),
				"font/DIN Condensed Bold.ttf");
		tv_distance.setTypeface(typeFace);
		tv_sport_calories.setTypeface(typeFace);
		tv_sport_avg_pace.setTypeface(typeFace);
		tv_time.setTypeface(typeFace);
		
		tv_distance_map.setTypeface(typeFace);
		tv_sport_calories_map.setTypeface(typeFace);
		tv_sport_avg_pace_map.setTypeface(typeFace);
		tv_time_map.setTypeface(typeFace);
		
		tv_distance_lock.setTypeface(typeFace);
		tv_sport_calories_lock.setTypeface(typeFace);
		tv_sport_avg_pace_lock.setTypeface(typeFace);
		tv_time_lock.setTypeface(typeFace);

		lin_timer = (LinearLayout) findViewById(R.id.lin_timer);
		lin_afer_pause = (LinearLayout) findViewById(R.id.lin_afer_pause);
		lin_pause = (LinearLayout) findViewById(R.id.lin_pause);
		lin_afer_pause_map = (LinearLayout) findViewById(R.id.lin_afer_pause_map);
		lin_pause_map = (LinearLayout) findViewById(R.id.lin_pause_map);
		rela_parent = (RelativeLayout) findViewById(R.id.rela_parent);
		
		lin_screen_map = (LinearLayout) findViewById(R.id.lin_screen_map);
		lin_screen_lock = (LinearLayout) findViewById(R.id.lin_screen_lock);
		
		lin_unlock = (LinearLayout) findViewById(R.id.lin_unlock);
		lin_setting = (LinearLayout) findViewById(R.id.lin_setting);
		Button btnCountTimer = (Button) findViewById(R.id.btnCountTimer);
		btnCountTimer.setTypeface(typeFace);

		// Counts down 4000 ms in 1000 ms steps on btnCountTimer; startTime in initLocation also
		// delays its first tick by 4000 ms, so the clock starts about when the countdown ends.
		MyCountTimer countTimer = new MyCountTimer(4000, 1000, btnCountTimer, "GO",
				lin_timer, rela_parent);
		countTimer.start();

		lin_pause.setOnClickListener(this);
		lin_pause_map.setOnClickListener(this);
		btn_go.setOnClickListener(this);
		btn_go_map.setOnClickListener(this);
		img_map.setOnClickListener(this);
		img_narrow.setOnClickListener(this);
		lin_setting.setOnClickListener(this);

		mMapView = (MapView) findViewById(R.id.map);
		mMapView.onCreate(savedInstanceState);
		// 初始化地图控制器对象
		if (aMap == null) {
			aMap = mMapView.getMap();
			if(SystemConfig.location!=null&&SystemConfig.location.length()>0){
				// SystemConfig.location is read as "longitude,latitude": index 1 goes into the
				// latitude slot. For example "116.4,39.9" centres the camera on latitude 39.9,
				// longitude 116.4.
				String[] mString= SystemConfig.location.split(",");
				if(mString.length!=2){
					return;
				}
				LatLng mLatLng=new LatLng(Double.parseDouble(mString[1]),Double.parseDouble(mString[0]));
				aMap.moveCamera(CameraUpdateFactory.changeLatLng(mLatLng));
				aMap.moveCamera(CameraUpdateFactory.zoomTo(14));
			}
		}

		// Message protocol: arg1 >= 0 is a clock tick carrying sporttime in seconds; arg1 -1 is a
		// location event, where arg2 2 means currentLocation holds a new fix and arg2 3 means GPS
		// must be switched on.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 != -1) {
					tv_time.setText(Waiter.second2StringForHour(msg.arg1));
					tv_time_map.setText(Waiter.second2StringForHour(msg.arg1));
					tv_time_lock.setText(Waiter.second2StringForHour(msg.arg1));
					
					
					// sporttime carries on after a pause, so second 1 and the spoken start prompt
					// happen only once per workout.
					if (msg.arg1 == 1) {
						ttsUtil.speakText("开始运动!");
					}
					// Redraws the route at 5 s, 10 s and so on, not on every fix.
					if (msg.arg1 % 5 == 0) {
						setmap();
					}
				} else {
					// Fixes that come while the clock is stopped (paused or ended) are not counted.
					if (msg.arg2 == 2 && SportingActivity.this.timer != null) {
						changeLocation(currentLocation);
					}else if(msg.arg2 == 3){
						Toast.makeText(SportingActivity.this.context, "请开启GPS导航...", Toast.LENGTH_SHORT).show();    
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);    
						//设置完成后返回到原来的界面    
						startActivityForResult(intent,0);    
					}

				}
			}
		};

		dbHelper = new DBHelper(getApplicationContext());
		initView();
		initLocation();
		setWeather();
		// When the screen goes off, the lock panel is shown and the window flags let it appear
		// over the keyguard; when the user unlocks, the main panel comes back.
		screenListener=new ScreenListener(context);
		screenListener.begin(new ScreenListener.ScreenStateListener() {
			@Override
			public void onUserPresent() {
				rela_parent.setVisibility(View.VISIBLE);
				lin_screen_map.setVisibility(View.GONE);
			}
			
			@Override
			public void onScreenOn() {
			}
			
			@Override
			public void onScreenOff() {
				window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD 
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				lin_screen_lock.setVisibility(View.VISIBLE);
				rela_parent.setVisibility(View.GONE);
				lin_screen_map.setVisibility(View.GONE);
			}
		});
		// Returning true consumes every event, so ACTION_DOWN is delivered and ACTION_UP follows.
		// On a 1080 px wide screen, the finger must travel more than 540 px to the right between
		// down and up.
		lin_unlock.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mLastX = (int) event.getRawX();
					break;
				case MotionEvent.ACTION_UP:
					int rawX = (int) event.getRawX() ;
					// 向右滑动超过半屏解锁
					if( (rawX - mLastX) > screenWidth / 2.0){
						lin_screen_lock.setVisibility(View.GONE);
						rela_parent.setVisibility(View.VISIBLE);
						window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD 
								| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
					}
				}
				return true;
			}
		});
	}

	/**
	 * Builds one route row: latitude, longitude and altitude, then "1", the segment distance in
	 * metres ("0" for the first fix), "0", the formatted fix time and "0". The row is stored, and
	 * then totals, views and the route list are updated.
	 */
	private void changeLocation(Location loc) {
		ArrayList<String> mapList = new ArrayList<String>();
		// Latitude and longitude are rounded to 6 decimals and altitude to 2 before they are
		// stored and used for distance.
		double mLat = new BigDecimal(loc.getLatitude()).setScale(6,
				BigDecimal.ROUND_HALF_UP).doubleValue();
		double mLon = new BigDecimal(loc.getLongitude()).setScale(6,
				BigDecimal.ROUND_HALF_UP).doubleValue();
		double mAlt = new BigDecimal(loc.getAltitude()).setScale(2,
				BigDecimal.ROUND_HALF_UP).doubleValue();
		mapList.add(mLat + "");
		mapList.add(mLon + "");
		mapList.add(mAlt + "");
		mapList.add("1");
		if (lastLatlng == null) {
			mapList.add("0");
		} else {
			// Distance and calories are only added when the previous point has a positive latitude
			// and longitude.
			if (lastLatlng.latitude > 0 && lastLatlng.longitude > 0) {
				double distance = getDistance(lastLatlng.longitude,
						lastLatlng.latitude, mLon, mLat);
				sportdistance += distance;
				mapList.add(distance + "");
				long mTime = loc.getTime() - lastTime;
				// Works out to weight × hours × 30 / (minutes per 400 m). For example, 60 kg, 5000
				// ms and 12.5 m give 2.667 min per 400 m, so 60 × 0.001389 × 11.25 ≈ 0.94. It is
				// skipped before the first tick and for zero distance, which would divide by zero.
				if (sporttime > 0 && distance > 0) {
					sportCalorie += SystemConfig.member_weight * (mTime / 3600000.0)
							* (30 / (mTime / 60000.0 * 400 / distance));
				}
			}
		}
		mapList.add("0");
		mapList.add(Waiter.timestamp2StringForTime(loc.getTime()));
		mapList.add("0");

		String mapString = JSONUtils.objectToJsonString(mapList);
		// Removes every backslash the serializer emitted before the row is stored.
		mapString = mapString.replace("\\", "");
		dbHelper.mapDataToSql(mapString);

		// The next fix is measured from this rounded point, and lastTime from this fix's own
		// timestamp.
		lastLatlng = new LatLng(mLat, mLon);
		lastTime = loc.getTime();
		// Runs after the totals are updated, so the panels show this fix's distance.
		updateView(loc);
		mOriginList.add(lastLatlng);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The two resume buttons, one on each panel, do the same thing: show the pause controls on
		// both panels and restart the clock.
		case R.id.btn_go:
			lin_pause.setVisibility(View.VISIBLE);
			lin_afer_pause.setVisibility(View.GONE);
			lin_pause_map.setVisibility(View.VISIBLE);
			lin_afer_pause_map.setVisibility(View.GONE);
			startTime();
			ttsUtil.speakText("继续运动!");
			break;
		case R.id.btn_go_map:
			lin_pause.setVisibility(View.VISIBLE);
			lin_afer_pause.setVisibility(View.GONE);
			lin_pause_map.setVisibility(View.VISIBLE);
			lin_afer_pause_map.setVisibility(View.GONE);
			startTime();
			ttsUtil.speakText("继续运动!");
			break;
		// Pausing swaps both panels to the resume/end controls and stops the clock, so fixes are
		// dropped until resume.
		case R.id.lin_pause:
			lin_pause.setVisibility(View.GONE);
			lin_pause_map.setVisibility(View.GONE);
			lin_afer_pause.setVisibility(View.VISIBLE);
			lin_afer_pause_map.setVisibility(View.VISIBLE);
			stopTime();
			ttsUtil.speakText("运动已暂停!");
			break;
		case R.id.lin_pause_map:
			lin_pause.setVisibility(View.GONE);
			lin_pause_map.setVisibility(View.GONE);
			lin_afer_pause.setVisibility(View.VISIBLE);
			lin_afer_pause_map.setVisibility(View.VISIBLE);
			stopTime();
			ttsUtil.speakText("运动已暂停!");
			break;
		case R.id.img_map:
			lin_screen_map.setVisibility(View.VISIBLE);
			rela_parent.setVisibility(View.GONE);
			// Redraws at once instead of waiting for the next 5 s tick.
			setmap();
			break;
		case R.id.img_narrow:
			lin_screen_map.setVisibility(View.GONE);
			rela_parent.setVisibility(View.VISIBLE);
			break;
		case R.id.lin_setting:
			settingDialog.show();
			break;
		}
	}

	/**
	 * 保存运动数据
	 */
	private void saveSprotData(final Context context) {
		// Without a location string nothing is uploaded and no message is shown.
		if(SystemConfig.location!=null&&SystemConfig.location.length()>0){
			// The displayed strings are read here on the main thread, because views must not be
			// touched from doInBackground.
			final String sportCalorie_str = tv_sport_calories.getText()
					.toString();
			final String sportdistance_str = tv_distance.getText().toString();
	
			if (isPost) {
				return;
			}
			isPost = true;
			@SuppressLint("StaticFieldLeak")
			AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
	
				@Override
				protected Integer doInBackground(Void... params) {
					// Payload for SportService; fields this screen does not measure are sent as
					// null.
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("time", System.currentTimeMillis());
					data.put("calories", sportCalorie_str);
					data.put("movingTime", sporttime);
					data.put("avgPace", sportVstr);
					data.put("activityDistance", sportdistance_str);
	
					data.put("staticMap", null);
					data.put("runType", sport_Type);
					data.put("location", SystemConfig.location);
					data.put("device", Waiter.getDeviceId(context));
					data.put("maxCadence", null);
					data.put("avgCadence", null);
					data.put("stepLength", null);
					data.put("maxSpeed", null);
	
					data.put("maxHr", null);
					data.put("avgHr", null);
					data.put("maxElevation", null);
	
					data.put("mapDataList", mapDataList);
					data.put("acsent", null);
					data.put("descent", null);
	
					return SportService.getInstance().doGetSaveSprotData(data,
							context, null);
				}
	
				@Override
				protected void onPostExecute(Integer result) {
	
					// Runs on the main thread and clears isPost whether or not the upload
					// succeeded. A result of 0 means success, which clears the stored route and
					// totals and closes the screen; a null result shows nothing.
					isPost = false;
					if (result != null) {
						if (result == 0) {
							clearSportData();
	
							SystemConfig.tokenchange_card=true;
							Waiter.alertErrorMessage("数据已上传", context);
							finish();
						} else {
							Waiter.alertErrorMessage(
									"数据上传失败" + AccountService.errorMessage,
									context);
						}
					}
	
				}
	
			};
			task.execute();
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initView() {
		
		btn_end = (TasksCompletedView) findViewById(R.id.btn_end);
		// ACTION_DOWN resets progress and starts the fill loop; ACTION_UP only clears isClick, and
		// startplay decides whether to finish the fill or reset it.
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
				}
				return false;
			}
		});
		
		btn_end_map = (TasksCompletedView) findViewById(R.id.btn_end_map);
		btn_end_map.setOnTouchListener(new View.OnTouchListener() {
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
				}
				return false;
			}
		});
		
		// With no sportType extra, sport_Type stays "run" and the layout's default icon and text
		// remain; an unknown value changes nothing on screen but is still uploaded as runType.
		Intent choice = getIntent();
		if (choice.getStringExtra("sportType") != null && choice.getStringExtra("sportType").length() > 0) {
			sport_Type = choice.getStringExtra("sportType");

			if (sport_Type.equals("run")) {
				img_sport_type.setImageResource(R.drawable.sport_run_g);
				img_sport_type_lock.setImageResource(R.drawable.sport_run_g);
				tv_sport_type.setText("跑步");
				rela_parent.setBackgroundResource(R.drawable.sports_bg_1);
			} else if (sport_Type.equals("walk")) {
				img_sport_type.setImageResource(R.drawable.sport_walk_g);
				img_sport_type_lock.setImageResource(R.drawable.sport_walk_g);
				tv_sport_type.setText("步行");
				rela_parent.setBackgroundResource(R.drawable.sports_bg_2);
			} else if (sport_Type.equals("indoor")) {
				img_sport_type.setImageResource(R.drawable.sport_indoor_g);
				img_sport_type_lock.setImageResource(R.drawable.sport_indoor_g);
				tv_sport_type.setText("室内");
				rela_parent.setBackgroundResource(R.drawable.sports_bg_3);
			} else if (sport_Type.equals("bike")) {
				img_sport_type.setImageResource(R.drawable.sport_bike_g);
				img_sport_type_lock.setImageResource(R.drawable.sport_bike_g);
				tv_sport_type.setText("骑车");
				rela_parent.setBackgroundResource(R.drawable.sports_bg_4);
			}
			tv_sport_type_lock.setText(tv_sport_type.getText().toString());
		}
		
		
		// No button labels are passed here, and startplay also sets buttonlist to null before
		// showing it, so in that flow doCancel only shows the paused state.
		submitDialog = new NormalDialog(context, "提示",
				"确定要结束运动吗？", null);
		submitDialog
				.setClicklistener(new NormalDialog.ClickListenerInterface() {

					@Override
					public void doConfirm() {
						// A long enough workout uploads if a token exists; otherwise LoginActivity
						// opens and fromLogin makes onResume retry the upload through loginfinish.
						if (!isShortDistance) {
							if (Login.getInstance().getAccess_token() != null
									&& Login.getInstance().getAccess_token()
											.length() != 0) {
								saveSprotData(context);
							} else {
								Intent loginIntent = new Intent(context,
										LoginActivity.class);
								fromLogin = true;
								loginsource = "savesportdata";
								Bundle bundle = new Bundle();
								loginIntent.putExtra("b", bundle);
								context.startActivity(loginIntent);
							}

						} else {
							// Short-workout path: resume recording and throw away what was
							// recorded so far.
							lin_pause.setVisibility(View.VISIBLE);
							lin_afer_pause.setVisibility(View.GONE);
							lin_pause_map.setVisibility(View.VISIBLE);
							lin_afer_pause_map.setVisibility(View.GONE);
							btn_end.setProgress(0);
							btn_end_map.setProgress(0);
							startTime();
							clearSportData();
						}
						submitDialog.dismiss();
					}

					@Override
					public void doCancel() {
						submitDialog.dismiss();
						// A non-null button list means this cancel is an end-and-discard: stored
						// data is cleared and the screen closes.
						if (submitDialog.buttonlist != null) {
							// 结束
							clearSportData();
							finish();
						}
						// The clock stopped at the full ring, so the workout is shown paused.
						lin_pause.setVisibility(View.GONE);
						lin_afer_pause.setVisibility(View.VISIBLE);
						lin_pause_map.setVisibility(View.GONE);
						lin_afer_pause_map.setVisibility(View.VISIBLE);
						btn_end.setProgress(0);
						btn_end_map.setProgress(0);

					}
				});
		// These labels make buttonlist non-null, so shortDialog's cancel always discards the
		// workout and finishes.
		ArrayList<String> list = new ArrayList<>();
		list.add("继续");
		list.add("结束");
		shortDialog = new NormalDialog(context, "提示",
				"运动距离太短啦！是否继续运动？", list);
		shortDialog
				.setClicklistener(new NormalDialog.ClickListenerInterface() {

					@Override
					public void doConfirm() {
						// Continue keeps the recorded data and restarts the clock; both end rings
						// are reset to empty.
						lin_pause.setVisibility(View.VISIBLE);
						lin_afer_pause.setVisibility(View.GONE);
						lin_pause_map.setVisibility(View.VISIBLE);
						lin_afer_pause_map.setVisibility(View.GONE);
						btn_end.setProgress(0);
						btn_end_map.setProgress(0);
						startTime();
						shortDialog.dismiss();
					}

					@Override
					public void doCancel() {
						shortDialog.dismiss();
						if (shortDialog.buttonlist != null) {
							// 结束
							clearSportData();
							finish();
						}
					}
				});
		// Confirm opens the phone's startup or background settings screen through MobileInfoUtils.
		settingDialog = new NormalDialog(context, "设置",
				"请将Burn加入防睡眠设置，以保证正常记录您的运动数据", null);
		settingDialog
				.setClicklistener(new NormalDialog.ClickListenerInterface() {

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

	private void initLocation() {
		// Must exist before the first fix, because changeLocation appends to it.
		mOriginList=new ArrayList<>();
		// With a network connection, RemindService supplies locations; otherwise
		// GpsLocationService does. The same intent restarts the service on resume, and stops
		// it on pause when it is GpsLocationService.
		if(Waiter.netWorkAvailable(context)){
			SystemConfig.serviceIntent = new Intent(context, RemindService.class);
		}else{
			lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			SystemConfig.serviceIntent = new Intent(context, GpsLocationService.class);

		}

		// startTime starts the same intent again; the clock starts here without waiting for a
		// button.
		startService(SystemConfig.serviceIntent);
		startTime();
	}

	/**
	 * While the ring is held, progress grows by 5 every 50 ms, so a full fill takes 20 steps,
	 * about 1 s. If released at 50 or more, it finishes by itself at 5 every 10 ms; below 50 it
	 * resets to 0 and shows the long-press hint. At exactly 100 the runnable stops reposting and
	 * the end flow runs.
	 */
	private void startplay() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCurrentProgress < mTotalProgress) {
					if (isClick) {
						mCurrentProgress += 5;
						mHandler.postDelayed(this, 50);
						btn_end.setProgress(mCurrentProgress);
						btn_end_map.setProgress(mCurrentProgress);
					} else if (mCurrentProgress >= 50) {
						mCurrentProgress += 5;
						mHandler.postDelayed(this, 10);
						btn_end.setProgress(mCurrentProgress);
						btn_end_map.setProgress(mCurrentProgress);
					} else {
						mCurrentProgress = 0;
						btn_end.setProgress(mCurrentProgress);
						btn_end_map.setProgress(mCurrentProgress);
						Waiter.alertErrorMessageBottom("长按结束",SportingActivity.this,screenHeight * 3 / 4);
					}
				} else if (mCurrentProgress == mTotalProgress) {
					stopTime();
					// Null unless more than three rows are stored.
					mapDataList = getMapData();
					// Both conditions must hold: for example 80 m with many rows still goes to
					// shortDialog.
					if ((mapDataList != null && mapDataList.length() > 0)
							&& sportdistance > 100) {
						ttsUtil.speakText("本次运动共计"
								+ tv_distance.getText().toString()
								+ "公里，是否要结束运动？");
						submitDialog.content = "确定要结束运动吗？";
						// Clearing the list makes doCancel show the paused state instead of
						// finishing.
						submitDialog.buttonlist = null;
						submitDialog.show();
						isShortDistance = false;
					} else {
						isShortDistance = true;
						shortDialog.show();
						ttsUtil.speakText("结束运动!");
					}
				}
			}
		});
	}

	private void updateView(Location loc) {
		if (loc != null) {
			// Metres to kilometres, two decimals: 1234.5 m shows "1.23".
			tv_distance.setText(String.format("%.2f", sportdistance / 1000));
			// 计算配速
			if (sportdistance > 0.0) {
				// Minutes divided by kilometres: 600 s over 2000 m gives 10.0 / 2.0 = 5.00 min/km.
				// Double.toString feeds BigDecimal the short decimal text instead of the full
				// binary value.
				BigDecimal b1 = new BigDecimal(Double.toString(sporttime / 60.0));
				BigDecimal b2 = new BigDecimal(Double.toString(sportdistance / 1000));
				sportV = b1.divide(b2, 2, BigDecimal.ROUND_HALF_UP).doubleValue();
			}

			if (sportV > 0.0) {
				// Minutes and seconds, so 5.25 shows as "5:15".
				sportVstr = Math.round(sportV * 60) / 60 + ":" + String.format("%02d", Math.round(sportV * 60) % 60);
				tv_sport_avg_pace.setText(sportVstr);
			} else {
				// With no pace yet, the field shows "0.00" instead of minutes:seconds.
				tv_sport_avg_pace.setText("0.00");
			}
			// Calories are only written once positive, so the layout's default text stays until
			// then.
			if (sportCalorie > 0) {
				tv_sport_calories.setText(String.format("%.2f", sportCalorie));
			}
			// The map and lock panels copy the main panel's text, so they always match it.
			tv_distance_map.setText(tv_distance.getText().toString());
			tv_sport_avg_pace_map.setText(tv_sport_avg_pace.getText().toString());
			tv_sport_calories_map.setText(tv_sport_calories.getText().toString());
			
			tv_distance_lock.setText(tv_distance.getText().toString());
			tv_sport_calories_lock.setText(tv_sport_calories.getText().toString());
			tv_sport_avg_pace_lock.setText(tv_sport_avg_pace.getText().toString());
			
			// A snapshot of the totals is saved locally on every fix; clearSportData removes it.
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("calories", tv_sport_calories.getText().toString());
			data.put("movingTime", sporttime);
			data.put("avgPace", sportVstr);
			data.put("activityDistance", tv_distance.getText().toString());

			data.put("runType", sport_Type);

			NativeDataService.getInstance().saveSportInfo(context, data);
		}

	}

	/**
	 * Haversine distance in metres; note the argument order is longitude first. The result is
	 * rounded to 4 decimals. For example, 0.001° of latitude at the same longitude gives 6378137 ×
	 * 1.745e-5 ≈ 111.3195 m.
	 */
	public static double getDistance(double longitude1, double latitude1,
			double longitude2, double latitude2) {
		double Lat1 = rad(latitude1); // 纬度
		double Lat2 = rad(latitude2);
		double a = Lat1 - Lat2;// 两点纬度之差
		double b = rad(longitude1) - rad(longitude2); // 经度之差
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(Lat1) * Math.cos(Lat2)
				* Math.pow(Math.sin(b / 2), 2)));// 计算两点距离的公式
		s = s * EARTH_RADIUS;// 弧长乘地球半径（半径为米）
		s = Math.round(s * 10000) / 10000.0;// 精确距离的数值
		return s;
	}

	private static double rad(double d) {
		return d * Math.PI / 180.0;
	}

	private void startTime() {
		if (timer == null) {
			timer = new Timer();
		}
		// The TimerTask runs on the Timer's own thread, so it only increments the count and hands
		// it to mHandler for the UI work.
		timerTask = new TimerTask() {
			@Override
			public void run() {
				sporttime = sporttime + 1;
				Message msg = Message.obtain();
				msg.arg1 = sporttime;
				mHandler.sendMessage(msg);
			}
		};

		// The first tick comes after 4 s (1 s on a resume), then one tick per second. Each call
		// makes a new TimerTask. Because stopTime sets timer to null, a fresh Timer is created
		// after every pause.
		timer.schedule(timerTask, sporttime == 0 ? 4000 : 1000, 1000);
		// Starts the location service again on resume, since stopTime may have stopped it.
		if (SystemConfig.serviceIntent != null) {
			startService(SystemConfig.serviceIntent);
		}

	}

	private void stopTime() {
		// cancel plus purge drops the scheduled task, and null makes the next startTime create a
		// new Timer and tells the handler to ignore fixes.
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}

		// RemindService keeps SystemConfig.location for the whole app, so only the workout's own
		// GPS service is stopped.
		if (SystemConfig.serviceIntent != null && GpsLocationService.class.getName()
				.equals(SystemConfig.serviceIntent.getComponent().getClassName())) {
			stopService(SystemConfig.serviceIntent);
		}
	}

	/**
	 * Rows are strings, so toString gives "[row1, row2, ...]"; three or fewer rows count as no
	 * route.
	 */
	private String getMapData() {
		ArrayList<String> list = dbHelper
				.quereyMapData(getApplicationContext());
		if (list == null || list.size() <= 3) {
			return null;
		} else {
			return list.toString();
		}
	}

	TimerTask timerTask;

	/**
	 * Fills the three weather slots from the first three list entries; any further entries are
	 * ignored.
	 */
	private void setWeather() {

		if (WeatherRealtimeDto.getList() != null
				&& WeatherRealtimeDto.getList().size() > 0) {
			for (int i = 0; i < WeatherRealtimeDto.getList().size(); i++) {
				WeatherRealtimeDto weatherRealtimeDto = WeatherRealtimeDto
						.getList().get(i);
				if (i == 0) {
					viewWeather(weatherRealtimeDto, tv_temperature1, tv_pm1,
							tv_time1, img_skycon1);
				} else if (i == 1) {
					viewWeather(weatherRealtimeDto, tv_temperature2, tv_pm2,
							tv_time2, img_skycon2);
				} else if (i == 2) {
					viewWeather(weatherRealtimeDto, tv_temperature3, tv_pm3,
							tv_time3, img_skycon3);
				}
			}
		}
	}

	/**
	 * Null fields leave that part of the slot unchanged; getTime is in seconds and is multiplied
	 * by 1000 to get ms.
	 */
	private void viewWeather(WeatherRealtimeDto weatherRealtimeDto,
			TextView tv_temperature, TextView tv_pm, TextView tv_time,
			ImageView img_skycon) {
		if (weatherRealtimeDto.getTemperature() != null) {
			tv_temperature.setText(weatherRealtimeDto.getTemperature() + "℃");
		}
		if (weatherRealtimeDto.getAqi() != null) {
			tv_pm.setText(weatherRealtimeDto.getAqi());
		}
		if (weatherRealtimeDto.getSkycon() != null) {
			img_skycon.setImageResource(Waiter
					.weatherSkyconImgGray(weatherRealtimeDto.getSkycon()));
		}
		if (weatherRealtimeDto.getTime() != null) {
			tv_time.setText(Waiter.timestamp2StringForHour(Long
					.valueOf(weatherRealtimeDto.getTime()) * 1000));
		}
	}

	/**
	 * Resetting lastLatlng makes the next fix start a new segment instead of adding the distance
	 * from the old point.
	 */
	private void clearSportData() {
		dbHelper.mapDataClear();
		lastLatlng = null;
		sporttime = 0;
		sportdistance = 0;
		sportCalorie = 0;
		sportV = 0;
		mapDataList = "";
		NativeDataService.getInstance().clearSportInfo(context);
	}


	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {

		super.onDestroy();
		mMapView.onDestroy();
		// Stops the Timer and the GPS service, if that service is the one in use, when the screen
		// is destroyed.
		stopTime();
		ttsUtil.destroySpeech();
		screenListener.unregisterListener();
	}

	// 登录结束后动作
	private void loginfinish() {
		// Called from onResume. After returning from LoginActivity with a token, the pending
		// upload runs; without one, the flag is cleared so later resumes do not retry.
		if (fromLogin) {
			if (Login.getInstance().getAccess_token() != null
					&& Login.getInstance().getAccess_token().length() > 0) {
				fromLogin = false;
				if (loginsource.equals("savesportdata")) {
					saveSprotData(context);
				}
			} else {
				fromLogin = false;
			}
		}
	}

	@SuppressLint("RestrictedApi")
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key is consumed on both down and up, so the workout can only be left through
		// the end flow.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	private void setmap(){
		if(mOriginList!=null&&mOriginList.size()>0){
			// Removing the old line keeps a single route line on the map.
			if (mOriginPolyline != null) {
				mOriginPolyline.remove();
			}
			mOriginPolyline = aMap.addPolyline(new PolylineOptions().addAll(
					mOriginListGaode()).color(Color.GREEN));
			// The bounds use converted points, like the line, with 200 px padding; the size check
			// above keeps an empty bounds from being built.
			aMap.moveCamera(CameraUpdateFactory.newLatLngBounds( getLatLngBounds(mOriginList), 200));
		}
	}
	/**
	 * 以全部轨迹点计算地图显示范围
	 */
	private LatLngBounds getLatLngBounds(List<LatLng> latLngList) {
		LatLngBounds.Builder builder = LatLngBounds.builder();
		for (LatLng latLng : latLngList) {
			builder.include(gpsToGaode(latLng));
		}
		return builder.build();
	}

	private List<LatLng> mOriginListGaode() {
		List<LatLng> mList = new ArrayList<>();
		for (int i = 0; i < mOriginList.size(); i++) {
			mList.add(gpsToGaode(mOriginList.get(i)));
		}
		return mList;
	}

	/*
	 * 将原始坐标变为高德坐标
	 */
	public LatLng gpsToGaode(LatLng sourceLatLng) {
		// 将原始坐标的点装进高德的经纬度对象里面   GPS 84
		DPoint gpsPoint = new DPoint(sourceLatLng.latitude,sourceLatLng.longitude);

		// 创建坐标系变化的对象用于变化坐标系  
		CoordinateConverter converter  = new CoordinateConverter(context);

		// CoordType.GPS 待转换坐标类型
		converter.from(CoordinateConverter.CoordType.GPS);
		try {
			// 执行转换操作
			converter.coord(gpsPoint);
			// 坐标高德坐标对象，获取高德坐标系里面的经纬度
			gpsPoint=converter.convert();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 将高德坐标的点返回
		return new LatLng(gpsPoint.getLatitude(), gpsPoint.getLongitude());

	}

	/**
	 * 方法必须重写
	 */
	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
		loginfinish();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	public void onPause() {
		super.onPause();
		// The clock is not stopped here, so recording continues while the screen is in the
		// background.
		mMapView.onPause();
	}
	/**
	 * 方法必须重写
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}
}
