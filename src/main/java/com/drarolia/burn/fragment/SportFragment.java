/*
 * Lets the user pick a workout type, starts the matching workout screen, shows up to three weather
 * forecast slots, and checks for a workout left unfinished from an earlier session. onCreateView
 * wires the views, then checkSportInfo reads the stored workout summary from NativeDataService and
 * the track points from DBHelper. A summary whose activityDistance is above 0.05 raises a dialog;
 * anything else is cleared at once. Uploading through saveSprotData needs an access token, so
 * without one the fragment opens LoginActivity and onResume finishes the upload on return. Weather
 * is fetched on a background task at creation and again four seconds later.
 */
package com.drarolia.burn.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.LoginActivity;
import com.drarolia.burn.activity.plan.IndoorActivity;
import com.drarolia.burn.activity.plan.SportingActivity;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.dialog.NormalDialog;
import com.drarolia.burn.entity.Login;
import com.drarolia.burn.entity.WeatherRealtimeDto;
import com.drarolia.burn.service.NativeDataService;
import com.drarolia.burn.service.SportService;
import com.drarolia.burn.tool.DBHelper;
import com.drarolia.burn.tool.Waiter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SportFragment extends Fragment implements View.OnClickListener {
	
	private Activity mainActivity;


	/**
	 * Selected workout type, set by onClick to run, indoor, walk or bike. It defaults to run, so
	 * pressing start without choosing takes the outdoor path with its GPS check.
	 */
	private String sportType = "run";
	/**
	 * Set when doConfirm sends the user to LoginActivity without a token. onResume clears it on
	 * the next resume, so the deferred upload is tried at most once per trip to login.
	 */
	private boolean fromLogin = false;
	/**
	 * Set with fromLogin when the unfinished-workout upload needs a login first; onResume runs the
	 * upload once a token is held.
	 */
	private String loginsource = "";

	LinearLayout lin_start, lin_fourbtn;
	RelativeLayout rela_parent;
	ImageView img_sport_run, img_sport_indoor, img_sport_walk, img_sport_bike;
	ImageView img_skycon1,img_skycon2,img_skycon3;
	TextView tv_temperature1,tv_temperature2,tv_temperature3;
	TextView tv_pm1,tv_pm2,tv_pm3;
	TextView tv_time1,tv_time2,tv_time3;
	NormalDialog sportsDialog;
	DBHelper dbHelper;
	/**
	 * Track points captured by checkSportInfo as text from getMapData, or null with three or fewer
	 * points; saveSprotData sends it as mapDataList. It is read only at view creation, so points
	 * stored later are not part of it.
	 */
	private String mapDataList="";
	/**
	 * Stored summary of the unfinished workout, loaded in checkSportInfo; saveSprotData adds
	 * fields to this same map and uploads it.
	 */
	Map<String, Object> sportMap;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mainActivity = getActivity();
		View view = inflater.inflate(R.layout.fragment_sport, container, false);
        rela_parent= (RelativeLayout)view.findViewById(R.id.rela_parent);
        lin_start = (LinearLayout)view.findViewById(R.id.lin_start);
        lin_fourbtn = (LinearLayout)view.findViewById(R.id.lin_fourbtn);
		tv_temperature1=(TextView)view.findViewById(R.id.tv_temperature1);
		tv_temperature2=(TextView)view.findViewById(R.id.tv_temperature2);
		tv_temperature3=(TextView)view.findViewById(R.id.tv_temperature3);
		tv_pm1=(TextView)view.findViewById(R.id.tv_pm1);
		tv_pm2=(TextView)view.findViewById(R.id.tv_pm2);
		tv_pm3=(TextView)view.findViewById(R.id.tv_pm3);
		tv_time1=(TextView)view.findViewById(R.id.tv_time1);
		tv_time2=(TextView)view.findViewById(R.id.tv_time2);
		tv_time3=(TextView)view.findViewById(R.id.tv_time3);
		 img_skycon1=(ImageView)view.findViewById(R.id.img_skycon1);
		img_skycon2=(ImageView)view.findViewById(R.id.img_skycon2);
		img_skycon3=(ImageView)view.findViewById(R.id.img_skycon3);
		 img_sport_run = (ImageView)view.findViewById(R.id.img_sport_run);
        img_sport_indoor = (ImageView)view.findViewById(R.id.img_sport_indoor);
        img_sport_walk = (ImageView)view.findViewById(R.id.img_sport_walk);
        img_sport_bike = (ImageView)view.findViewById(R.id.img_sport_bike);
        img_sport_run.setOnClickListener(this);
        img_sport_indoor.setOnClickListener(this);
        img_sport_walk.setOnClickListener(this);
        img_sport_bike.setOnClickListener(this);
        lin_start.setOnClickListener(this);
		// Must exist before checkSportInfo, because getMapData and clearSportData both go through
		// it.
		dbHelper=new DBHelper(mainActivity);
		checkSportInfo();
		getWeather(mainActivity);
		// getWeather skips the request while SystemConfig.location is null or empty, so a location
		// set within these four seconds still gets a forecast.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				getWeather(mainActivity);
			}
		}, 4000);
		return view;
	}
    
    /**
     * Puts all four type icons back to their _w drawables, so onClick can then mark only the
     * chosen one with its _g drawable.
     */
    private void resetSportImg(){
    	img_sport_run.setImageResource(R.drawable.sport_run_w);
    	img_sport_indoor.setImageResource(R.drawable.sport_indoor_w);
    	img_sport_walk.setImageResource(R.drawable.sport_walk_w);
    	img_sport_bike.setImageResource(R.drawable.sport_bike_w);
    }
	/**
	 * Builds the resume dialog first, then shows it only if the stored summary reports
	 * activityDistance above 0.05. A missing map, a missing distance or a distance of 0.05 or less
	 * clears the stored track and summary right away. For example, "0.3" parses to 0.3 and the
	 * dialog shows; "0.05" is not above the limit and is cleared. A distance that is not numeric
	 * makes Double.parseDouble throw.
	 */
	private void checkSportInfo() {
		// Read here, before any clearing, because clearSportData empties the point table.
		mapDataList=getMapData();
		 ArrayList<String> buttonlist=new ArrayList<String>();
         buttonlist.add("上传");
         buttonlist.add("放弃");
		 sportsDialog=new NormalDialog(mainActivity,"提示","发现您还有上次未结束的运动，是否继续？",buttonlist);
		 sportsDialog.setClicklistener(new NormalDialog.ClickListenerInterface() {		
		 	@Override
		 	public void doConfirm() {
		 		// With no token the upload is deferred: fromLogin and loginsource mark it for
		 		// onResume. The dialog is dismissed on both paths.
		 		if(Login.getInstance().getAccess_token()==null || Login.getInstance().getAccess_token().equals("")){
		 			Intent intent=new Intent(mainActivity,LoginActivity.class);
		 			fromLogin=true;
		 			loginsource="savesportdata";
		 			Bundle bundle = new Bundle();
		 			intent.putExtra("b",bundle);
		 			mainActivity.startActivity(intent);
		 		}else{
		 			saveSprotData(mainActivity);
		 		}
		         sportsDialog.dismiss();
		 	}
		 	@Override
		 	public void doCancel() {
		         sportsDialog.dismiss();
		 		if(sportsDialog.buttonlist!=null)
		 		clearSportData();
		 	}
		 });
        sportMap=NativeDataService.getInstance().loadSportInfo(mainActivity);
        if(sportMap!=null && sportMap.get("activityDistance")!=null && Double.parseDouble(sportMap.get("activityDistance").toString())>0.05)
        	sportsDialog.show();
        else{
        	clearSportData();
        }
	}
	/**
	 * Returns the stored points as text only when there are at least four of them. With three or
	 * fewer it returns null, and the workout is offered without its track.
	 */
	private String getMapData(){
		 ArrayList<String> list=dbHelper.quereyMapData(mainActivity);
		 String dataList="";
		 if(list!=null && list.size()>3){
			 dataList=list.toString();
		 }else{
			 dataList=null;
		 }
		 return dataList;
	}
	/**
	 * Only a resume that follows the login detour checks loginsource and a non-empty token. If the
	 * user returns without logging in, fromLogin is still reset and the stored workout stays in
	 * place.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(fromLogin){
			fromLogin=false;
			if(loginsource.equals("savesportdata") && Login.getInstance().getAccess_token()!=null && Login.getInstance().getAccess_token().length()>0){
				saveSprotData(mainActivity);
			}
		}
	}
	/**
	 * The four type icons only update sportType, the icons and the background; lin_start launches.
	 * Indoor goes straight to IndoorActivity, while every other type must first pass
	 * checkPermission.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.img_sport_run:
				sportType="run";
				resetSportImg();
				img_sport_run.setImageResource(R.drawable.sport_run_g);
				rela_parent.setBackgroundResource(R.drawable.sports_bg_1);
				break;
			case R.id.img_sport_indoor:
				sportType="indoor";
				resetSportImg();
				img_sport_indoor.setImageResource(R.drawable.sport_indoor_g);
				rela_parent.setBackgroundResource(R.drawable.sports_bg_3);
				break;
			case R.id.img_sport_walk:
				sportType="walk";
				resetSportImg();
				img_sport_walk.setImageResource(R.drawable.sport_walk_g);
				 rela_parent.setBackgroundResource(R.drawable.sports_bg_2);
				break;
			case R.id.img_sport_bike:
				sportType="bike";
				resetSportImg();
				img_sport_bike.setImageResource(R.drawable.sport_bike_g);
				 rela_parent.setBackgroundResource(R.drawable.sports_bg_4);
				break;
			case R.id.lin_start:
				if(sportType.equals("indoor")){
					Intent intent=new Intent(mainActivity,IndoorActivity.class);
					intent.putExtra("sportType",sportType);
					mainActivity.startActivity(intent);
				}else{
					if(checkPermission(mainActivity)){
						Intent intent=new Intent(mainActivity,SportingActivity.class);
						intent.putExtra("sportType",sportType);
						mainActivity.startActivity(intent);
					}
				}
				break;
		}
	}
	/**
	 * Collects only the listed permissions not yet granted and requests them in one call with
	 * request code 123; when all are granted no request is made. checkPermission returns false
	 * right after this call, so the current tap does not launch a workout.
	 */
	private void initPermission() {
		String permissions[] = { Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_SETTINGS,
				Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.LOCATION_HARDWARE,
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_COARSE_LOCATION
		};

		ArrayList<String> toApplyList = new ArrayList<String>();

		for (String perm : permissions) {
			if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(mainActivity, perm)) {
				toApplyList.add(perm);
			}
		}
		// Sized to the list so toArray fills this array instead of allocating a new one.
		String tmpList[] = new String[toApplyList.size()];
		if (!toApplyList.isEmpty()) {
			ActivityCompat.requestPermissions(mainActivity, toApplyList.toArray(tmpList), 123);
		}

	}
		/**
		 * Does nothing while SystemConfig.location is null or empty. onPostExecute treats a result
		 * of 0 as success and reads the forecast from the static WeatherRealtimeDto list, not from
		 * the returned value. Entries map by index to the three slots; entries past the third are
		 * ignored, and with fewer than three the remaining slots keep what they showed before.
		 */
		private void getWeather(final Context context) {
		if(SystemConfig.location!=null && SystemConfig.location.length()>0){
			new AsyncTask<Void, Void, Integer>() {
				@Override
				protected Integer doInBackground(

						Void... params) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("coordinate",SystemConfig.location);
					return SportService.getInstance().doGetWeatherForecast(map, context, null);
				}

				@Override
				protected void onPostExecute(Integer result) {
					if (result != null && result == 0 && WeatherRealtimeDto.getList()!=null && WeatherRealtimeDto.getList().size()>0) {
						for(int i=0;i<WeatherRealtimeDto.getList().size();i++){
							WeatherRealtimeDto dto=WeatherRealtimeDto.getList().get(i);
							if(i==0){
								viewWeather(dto,tv_temperature1,tv_pm1,tv_time1,img_skycon1);
							}else if(i==1){
								viewWeather(dto,tv_temperature2,tv_pm2,tv_time2,img_skycon2);
							}else if(i==2){
								viewWeather(dto,tv_temperature3,tv_pm3,tv_time3,img_skycon3);
							}
						}
					}

				}
			}.execute();
		}
	}
	/**
	 * Each field is written only when non-null, so a missing value leaves that view's earlier text
	 * or image. getTime is taken as seconds and multiplied by 1000 for Waiter: "3600" becomes
	 * 3600000 milliseconds. A time that is not a whole number makes Long.valueOf throw.
	 */
	private void viewWeather(WeatherRealtimeDto dto, TextView tv_temp, TextView tv_pm, TextView tv_hour, ImageView img_skycon){
		if(dto.getTemperature()!=null){
			tv_temp.setText(dto.getTemperature()+"℃");
		}
		if(dto.getAqi()!=null){
			tv_pm.setText(dto.getAqi());
		}
		if(dto.getSkycon()!=null){
			img_skycon.setImageResource(Waiter.weatherSkyconImgGray(dto.getSkycon()));
		}
		if(dto.getTime()!=null){
			tv_hour.setText(Waiter.timestamp2StringForHour(Long.valueOf(dto.getTime())*1000));
		}
	}
	/**
	 * Runs only with a non-empty SystemConfig.location and a loaded sportMap; otherwise nothing is
	 * sent and the stored workout remains. Only a result of 0 clears the local track and summary
	 * and shows a message. Any other result keeps them, so the dialog can offer the workout again
	 * the next time the view is created.
	 */
	private void saveSprotData(final Context context) {
		if(SystemConfig.location!=null && SystemConfig.location.length()>0 && sportMap!=null){
			new AsyncTask<Void, Void, Integer>() {
				@Override
				protected Integer doInBackground(
						
						Void... params) {
					// This is the same object as sportMap, not a copy, so these puts change the
					// field itself.
					Map<String,Object> map = sportMap;
					map.put("staticMap",null);
					map.put("location",SystemConfig.location);
					map.put("device", Waiter.getDeviceId(context));
					map.put("maxCadence",null);
					map.put("avgCadence",null);
					map.put("stepLength",null);
					map.put("maxSpeed",null);
					map.put("maxHr",null);
					map.put("avgHr",null);
					map.put("maxElevation",null);
					map.put("mapDataList",mapDataList);
					map.put("acsent",null);
					map.put("descent",null);
					return SportService.getInstance().doGetSaveSprotData(map, context, null);
				}

				@Override
				protected void onPostExecute(Integer result) {
					if (result != null && result == 0) {
						clearSportData();
						Waiter.alertErrorMessage("数据已上传", context);
					}

				}
			}.execute();
		}
	}
	/**
	 * Empties both stores, the track points in DBHelper and the summary in NativeDataService. It
	 * runs on discard, on a workout too short to offer, and after a successful upload.
	 */
	private void clearSportData(){
		dbHelper.mapDataClear();
		NativeDataService.getInstance().clearSportInfo(mainActivity);
	}
	/**
	 * Shows the dialog before attaching its listener; doConfirm hands off to openLocSetting, and
	 * both paths dismiss the dialog.
	 */
	public void showLocDialog(final Context context) {
		 ArrayList<String> buttonlist=new ArrayList<String>();
	       buttonlist.add("立即设置");
	       buttonlist.add("取消");
		final NormalDialog confirmDialog = new NormalDialog(context,"提示","请开启定位权限！\n",buttonlist);
		confirmDialog.show();
		confirmDialog.setClicklistener(new NormalDialog.ClickListenerInterface() {
			@Override
			public void doConfirm() {
				openLocSetting();
				confirmDialog.dismiss();
			}

			@Override
			public void doCancel() {
				confirmDialog.dismiss();
			}
		});
	}
	/**
	 * Tries the system location settings screen with request code 14. If no activity handles that,
	 * it opens this app's details screen with code 11, built from the package_name string
	 * resource.
	 */
	public void openLocSetting() {
		try {
			// 优先打开定位服务界面
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivityForResult(intent, 14);
		} catch (ActivityNotFoundException ex) {
			// 没有则打开应用详情设置界面
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", getString(R.string.package_name), null);
			intent.setData(uri);
			startActivityForResult(intent, 11);
		}
	}
	/**
	 * Returns true only when the GPS provider is enabled and fine location is granted. With GPS
	 * off it shows a toast, opens location settings with request code 1315 and returns false. With
	 * GPS on but no permission it requests permissions and returns false.
	 */
	private boolean checkPermission(Context ctx) {
		boolean isOPen=false;
		LocationManager locationManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
		isOPen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (isOPen) {
			if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				initPermission();
				return false;
			}
		} else {
			//没有开启
			Toast.makeText(getActivity(), "系统检测到未开启GPS定位服务",
					Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivityForResult(intent, 1315);
		}

		return isOPen;
	}
}
