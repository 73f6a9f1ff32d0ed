/*
 * Shows the user's sport records in a list grouped by month, with a sport-type filter and a
 * summary card for a chosen period that can be saved as an image and shared. onCreateView wires
 * the views and a main-thread Handler, then calls changeSport. changeSport fetches one month per
 * background request and keeps chaining requests until enough records or months are loaded.
 * Pull-to-refresh, the type filter and onResume reset the shared page, sportCount and clearCount
 * state before reloading. changeTimeSport fills the summary card, and the share button goes
 * through message 2 of the Handler to crop the card, save it to external storage and open the
 * share sheet.
 */
package com.drarolia.burn.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.plan.PlanDetailActivity;
import com.drarolia.burn.adapter.SportsAdapter;
import com.drarolia.burn.adapter.SprotCartAdapter;
import com.drarolia.burn.adapter.SprotTimeAdapter;
import com.drarolia.burn.adapter.SprotTypeAdapter;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.dialog.NormalDialog;
import com.drarolia.burn.entity.Login;
import com.drarolia.burn.entity.SportCard;
import com.drarolia.burn.entity.Sports;
import com.drarolia.burn.service.SportService;
import com.drarolia.burn.tool.Waiter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HomeFragment extends Fragment implements View.OnClickListener {
	ListView list_sports_type;//运动类型
	ListView list_sports_time;//运动时间
	ListView list_sports_card;//运动卡片

	/**
	 * Filter options built by init. Each map holds a display "name" and a "sign" that is sent to
	 * the server, and the lists are shared with the type and time adapters.
	 */
	ArrayList<Map<String,String>> list_type;
	ArrayList<Map<String,String>> list_time;
	SprotTypeAdapter sprotTypeAdapter;
	SprotTimeAdapter sprotTimeAdapter;
	SprotCartAdapter sprotCartAdapter;
	
	LinearLayout lin_sports_type;
	LinearLayout lin_sports_time;
	LinearLayout lin_head_type;
	LinearLayout lin_card;
	ImageView img_time;
	ImageView img_card_close;
	ImageView img_card_share;
	LinearLayout lin_null;//无记录视图
	TextView topbar_title;

	TextView tv_sport_cart_kilo;
	TextView tv_sport_cart_count;//次数
	TextView tv_sport_cart_time;
	TextView tv_sport_card_title;
	private LinearLayout lin_progress;
	private LinearLayout mSaveArea;     // 最终保存内容的区域
	ImageView img_share_logo;
	NormalDialog submitDialog;
	private int mSavePositions[] = new int[2];   // 最终保存区域左上角的屏幕位置

	private String runType = "";//搜索运动类型sign
	private String runTime = "";//搜索时间sign

	private int page = 0;//向前查询的月份偏移
	private int sportCount = 0;//总运动数
	private int clearCount = 0;//列表清空的次数，清空前发出的请求结果不再加入

	private int mCutLeft;		// 截图时，裁剪的左距离
	private int mCutTop; 		// 截图时，裁剪的上距离

	/**
	 * Static so that code without a reference to this fragment can post messages to it. It is
	 * replaced each time the view is created. Messages 0 and 1 read planID, groupPostion and
	 * childPostion, so these must be set before sending.
	 */
	public static Handler handler;// 动态更新相关
	RecyclerView refreshListView;
	ArrayList<Sports> list;
	SportsAdapter adapter;

	SwipeRefreshLayout swipeRefreshLayout;
	private LinearLayoutManager linearLayoutManager;
	private int lastVisibleItem;//最后一个可见item的位置

	private Activity mainActivity;//主activity
	boolean ispost = false;//false：未访问接口

	private Bitmap saveBitmap;  // 截图内容的Bitmap对象
	private int mPicGetWidth;  // 图片截图时的宽度
	private int mPicGetHeight; // 图片截图时的高度
	int screenWidth = 0;
	int screenHeight = 0;
	public static String planID = "";//计划线路的id
	public static int groupPostion = 0;//待删除记录所在的组位置
	public static int childPostion = 0;//待删除记录在组内的位置
	private Dialog dialog;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		mainActivity = getActivity();
		View view=inflater.inflate(R.layout.activity_card,container,false);
		ImageView img_drop = (ImageView)view.findViewById(R.id.img_drop);
		img_share_logo = (ImageView)view.findViewById(R.id.img_share_logo);
		topbar_title = (TextView)view.findViewById(R.id.topbar_title);
		tv_sport_cart_count = (TextView)view.findViewById(R.id.tv_sport_cart_count);
		tv_sport_cart_kilo = (TextView)view.findViewById(R.id.tv_sport_cart_kilo);
		tv_sport_cart_time = (TextView)view.findViewById(R.id.tv_sport_cart_time);
		tv_sport_card_title = (TextView)view.findViewById(R.id.tv_sport_card_title);
		lin_head_type = (LinearLayout)view.findViewById(R.id.lin_head_type);
		refreshListView = (RecyclerView)view.findViewById(R.id.refreshListView);
		// The screen width is kept for the share image, where it sets the saved bitmap width and
		// the side margins in message 2.
		WindowManager wm = (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
		swipeRefreshLayout.setColorSchemeColors(Color.RED);
		swipeRefreshLayout.setOnClickListener(this);
		lin_sports_type = (LinearLayout)view.findViewById(R.id.lin_sports_type);
		lin_sports_time = (LinearLayout)view.findViewById(R.id.lin_sports_time);
		lin_card = (LinearLayout)view.findViewById(R.id.lin_card);
		mSaveArea = (LinearLayout) view.findViewById(R.id.lin_card_top);
		lin_null = (LinearLayout)view.findViewById(R.id.lin_null);
		img_time = (ImageView)view.findViewById(R.id.img_time);
		img_card_close = (ImageView)view.findViewById(R.id.img_card_close);
		img_card_share = (ImageView)view.findViewById(R.id.img_card_share);
		lin_progress = (LinearLayout)view.findViewById(R.id.lin_progress);
		topbar_title.setText("全部运动");
		lin_head_type.setOnClickListener(this);
		img_time.setOnClickListener(this);
		img_card_close.setOnClickListener(this);
		img_card_share.setOnClickListener(this);
		lin_card.setOnClickListener(this);
		lin_sports_type.setOnClickListener(this);
		lin_sports_time.setOnClickListener(this);
		img_drop.setVisibility(View.VISIBLE);
		list_sports_type = (ListView)view.findViewById(R.id.list_sports_type);
		list_sports_time = (ListView)view.findViewById(R.id.list_sports_time);
		list_sports_card = (ListView)view.findViewById(R.id.list_sports_card);
		
		// init must run before the adapters are built, because it creates the list_type and
		// list_time lists they receive.
		init();
		sprotTypeAdapter = new SprotTypeAdapter(mainActivity, list_type);
		list_sports_type.setAdapter(sprotTypeAdapter);
		sprotTypeAdapter.notifyDataSetChanged();
		sprotTimeAdapter = new SprotTimeAdapter(mainActivity, list_time);
		list_sports_time.setAdapter(sprotTimeAdapter);
		sprotTimeAdapter.notifyDataSetChanged();
		// The card adapter starts with no list; changeTimeSport sets its list once a summary
		// arrives.
		sprotCartAdapter = new SprotCartAdapter(mainActivity, null);
		list_sports_card.setAdapter(sprotCartAdapter);
		
		list_sports_type.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Each item is a map from init, so "sign" is either "" for all sports or one of
				// run, bike and walk.
				Map<String,String> map = (Map<String,String>)parent.getItemAtPosition(position);
				topbar_title.setText(map.get("name"));
				lin_sports_type.setVisibility(View.GONE);
				runType = map.get("sign");//将搜索的运动类型传递
				// Choosing a type restarts from the current month. Bumping clearCount makes
				// changeSport discard any reply still in flight and repeat the load with the new
				// type.
				page = 0;//清空所有
				sportCount = 0;
				clearCount++;
				list.clear();
				changeSport();
			}
		});
		
		list_sports_time.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Map<String,String> map = (Map<String,String>)parent.getItemAtPosition(position);
				lin_sports_time.setVisibility(View.GONE);
				runTime = map.get("sign");
				// Only the card is refreshed here; the month list and its type filter stay as they
				// are.
				tv_sport_card_title.setText(map.get("name")+"成绩");
				changeTimeSport();
			}
		});

		list = new ArrayList<Sports>();
		adapter = new SportsAdapter(mainActivity,list);
		refreshListView.setLayoutManager(linearLayoutManager);
		linearLayoutManager = new LinearLayoutManager(getActivity());
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		refreshListView.setLayoutManager(linearLayoutManager);
		refreshListView.setAdapter(adapter);
		// 滚动到底部停止时延迟加载更多
		refreshListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Loads one more month when scrolling stops with the last item visible, using
				// lastVisibleItem from onScrolled. Nothing loads while the list is empty. The
				// request starts two seconds later, and changeSport drops it if a load is still
				// running.
				if(newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem+1 == adapter.getItemCount()){
					if(adapter.list.size() > 0){
						Handler handler = new Handler();
						Runnable runnable = new Runnable(){
							@Override
							public void run() {
								changeSport();
							}
						};
						handler.postDelayed(runnable, 2000);
					}
				}
			}
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();//获取最后一个可见Item的position
			}
		});
		// 下拉刷新
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Same reset as choosing a type. The spinner is hidden at once rather than when
				// the reply arrives, since changeSport only starts an async task.
				page = 0;//清空所有
				sportCount = 0;
				clearCount++;
				list.clear();
				changeSport();
				swipeRefreshLayout.setRefreshing(false);
			}
		});
		// Created on the main thread, so every message is handled on the UI thread where views may
		// be touched. This includes message 2, which is sent from the share thread.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
					case 0:
						// Message 0 opens plan details for the static planID.
						Intent intent = new Intent(mainActivity, PlanDetailActivity.class);
						intent.putExtra("planID", planID);
						startActivity(intent);
						break;
					case 1:
						// Message 1 asks for confirmation and deletes the record at groupPostion
						// and childPostion only on confirm.
						submitDialog = new NormalDialog(mainActivity, "提示", "确定要删除记录吗？", null);
						submitDialog.setClicklistener(new NormalDialog.ClickListenerInterface() {
							@Override
							public void doConfirm() {
								delSportPlan();
								submitDialog.dismiss();
							}
							@Override
							public void doCancel() {
								submitDialog.dismiss();
							}
						});
						submitDialog.show();
						break;
					case 2:
						// Message 2 makes the logo visible before the capture so that it appears
						// in the saved image. The logo is hidden again only after a successful
						// save.
						img_share_logo.setVisibility(View.VISIBLE);
						Bitmap bitmap = convertViewToBitmap(mSaveArea);
						if (bitmap != null) {

							try {
								// Centers the card with equal margins. With a 1080 pixel screen
								// and a 1000 pixel card, mCutLeft is 40, the bitmap is 1080 wide
								// and the card height plus 80 tall, and the card is drawn at (40,
								// 40), leaving 40 pixels on every side.
								mCutLeft = (screenWidth-mSaveArea.getWidth())/2;
								saveBitmap = Bitmap.createBitmap(screenWidth, mSaveArea.getHeight()+mCutLeft*2, Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(saveBitmap);
								Paint paint = new Paint();
								// The source rect starts mCutTop rows down from the top of the
								// captured view and uses the card's own width and height.
								canvas.drawBitmap(bitmap,
										new Rect(0, mCutTop, mSaveArea.getWidth(), mCutTop + mSaveArea.getHeight()),
										new Rect(mCutLeft, mCutLeft, mCutLeft+mSaveArea.getWidth(), mCutLeft+mSaveArea.getHeight()), paint);
								if (saveImageToGallery(mainActivity, saveBitmap)) {
									lin_card.setVisibility(View.GONE);
									Waiter.alertErrorMessage("保存成功", mainActivity);
									img_share_logo.setVisibility(View.GONE);
								} else {
									Waiter.alertErrorMessage("保存失败", mainActivity);
								}
							} catch (Exception e) {
								// On an exception the card and logo stay as they are, and no
								// message is shown to the user.
								e.printStackTrace();
							}
						} else {
							Waiter.alertErrorMessage("保存失败", mainActivity);
						}
						break;
					case 3 :
						// Message 3 shows the progress bar unless page is 1, and message 4 hides
						// it. changeSport sends 3 before each request and 4 when the request
						// returns.
						if(page != 1){
							lin_progress.setVisibility(View.VISIBLE);
						}
						break;
					case 4 :
						lin_progress.setVisibility(View.GONE);
						break;
					default:
						break;
				}
			}
		};
		changeSport();
		return view;

	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			// Tapping an overlay or its background hides it, and opening one filter panel closes
			// the other.
			case R.id.swipe_refresh:
				lin_sports_type.setVisibility(View.GONE);
				break;
			case R.id.lin_head_type:
				lin_sports_type.setVisibility(View.VISIBLE);
				lin_sports_time.setVisibility(View.GONE);
				break;
			case R.id.lin_sports_type:
				lin_sports_type.setVisibility(View.GONE);
				break;
			case R.id.lin_sports_time:
				lin_sports_time.setVisibility(View.GONE);
				break;
			case R.id.img_time:
				lin_sports_time.setVisibility(View.VISIBLE);
				lin_sports_type.setVisibility(View.GONE);
				break;
			case R.id.lin_card:
				lin_card.setVisibility(View.GONE);
				break;
			case R.id.img_card_close:
				lin_card.setVisibility(View.GONE);
				break;
			case R.id.img_card_share:
				// The screenshot starts on a new thread, but screenshot only posts message 2, so
				// the capture itself runs on the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						screenshot();
					}
				}).start();

				break;
		}
	}
	private void init(){
		// The order here fixes the order shown in the two pickers. The first type, with an empty
		// sign, stands for all sports.
		list_type = new ArrayList<Map<String,String>>();
		Map<String,String> map1 = new HashMap<String,String>();
		map1.put("name", "全部运动");
		map1.put("sign", "");
		list_type.add(map1);
		Map<String,String> map2 = new HashMap<String,String>();
		map2.put("name", "跑步");
		map2.put("sign", "run");
		list_type.add(map2);
		Map<String,String> map3 = new HashMap<String,String>();
		map3.put("name", "骑行");
		map3.put("sign", "bike");
		list_type.add(map3);
		Map<String,String> map4 = new HashMap<String,String>();
		map4.put("name", "走路");
		map4.put("sign", "walk");
		list_type.add(map4);
		list_time = new ArrayList<Map<String,String>>();
		Map<String,String> map5 = new HashMap<String,String>();
		map5.put("name", "今天");
		map5.put("sign", "today");
		list_time.add(map5);
		Map<String,String> map6 = new HashMap<String,String>();
		map6.put("name", "昨天");
		map6.put("sign", "yesterday");
		list_time.add(map6);
		Map<String,String> map7 = new HashMap<String,String>();
		map7.put("name", "本周");
		map7.put("sign", "week");
		list_time.add(map7);
		Map<String,String> map8 = new HashMap<String,String>();
		map8.put("name", "本月");
		map8.put("sign", "month");
		list_time.add(map8);
		Map<String,String> map9 = new HashMap<String,String>();
		map9.put("name", "本年");
		map9.put("sign", "year");
		list_time.add(map9);
		Map<String,String> map0 = new HashMap<String,String>();
		map0.put("name", "全部");
		map0.put("sign", "all");
		list_time.add(map0);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Reloads from scratch only when the flag is set and a token exists. The flag is cleared
		// either way, so a change seen without a token does not cause a later reload.
		if(SystemConfig.tokenchange_card){
			if(Login.getInstance().getAccess_token()!=null){
				page = 0;//清空所有
				sportCount = 0;
				clearCount++;
				list.clear();
				lin_null.setVisibility(View.VISIBLE);
				changeSport();
			}
			SystemConfig.tokenchange_card = false;
		}
	}
	
	//按运动类型和月份加载运动记录
	private void changeSport(){
		// Guards against overlapping loads: only one request runs at a time, and calls made while
		// one is in flight are dropped rather than queued. A reply to a request sent before the
		// list was cleared is dropped too, and the load is made again.
		if(ispost){return;}
		ispost = true;
		handler.sendEmptyMessage(3);
		new AsyncTask<Void, Void, Integer>(){
			int clears = clearCount;
			@Override
			protected Integer doInBackground(Void... params) {
				Map<String,Object> map = new HashMap<String,Object>();
				// page counts months back from now. The date must split into more than two parts
				// on "-"; otherwise year and month are sent empty.
				String dateString = Waiter.yearAndMonth(page);
				String year = "", month = "";
				if(dateString != null && dateString.length() > 0){
					String[] date = dateString.split("-");
					if(date.length > 2){
						year = date[0];
						month = date[1];
					}
				}
				map.put("runtype", runType);
				map.put("year", year);
				map.put("month", month);
				// A result of 0 means success. The loaded month is then read from Sports.getSports
				// rather than from the return value.
				return SportService.getInstance().doGetSportDataList(map,mainActivity,null);
			}
			
			protected void onPostExecute(Integer result) {
				ispost = false;
				handler.sendEmptyMessage(4);
				if(clears != clearCount){
					changeSport();
					return;
				}
				// page advances on every current reply, successful or not, so a failing month is
				// skipped rather than retried.
				page++;
				if(result != null && result == 0){
					if(Sports.getSports() != null && Sports.getSports().getSportCount() != null){
						list.add(Sports.getSports());
						// getSportCount is parsed as an int, so a non-numeric value throws here.
						sportCount += Integer.parseInt(Sports.getSports().getSportCount());
						adapter.list = list;
						adapter.notifyDataSetChanged();
					}
				}else{
					adapter.list = list;
					adapter.notifyDataSetChanged();
				}
				if(list.size() > 0){
					lin_null.setVisibility(View.GONE);
				}
				// Chains requests until at least five records are held or four months have been
				// tried. After a reset, months 0 to 3 are fetched unless the count reaches 5
				// first; later months load only by scrolling.
				if(sportCount < 5 && page < 4){
					changeSport();
				}
			};
			
		}.execute();
	}
	
	private void changeTimeSport(){
		new AsyncTask<Void, Void, Integer>(){
			@Override
			protected Integer doInBackground(Void... params) {
				Map<String,Object> map = new HashMap<String,Object>();
				// Summaries always cover all sport types; only the period from the time picker is
				// sent.
				map.put("runtype", "");
				map.put("timetype", runTime);
				return SportService.getInstance().doGetSportCardList(map,mainActivity,null);
			}
			
			protected void onPostExecute(Integer result) {
				if(result != null && result == 0){
					ArrayList<Map<String,String>> list = new ArrayList<Map<String,String>>();
					// Only sports with a positive value get a row, and kilo sums just those
					// values.
					double kilo = 0;
					Map<String,String> map1 = new HashMap<String,String>();
					if(SportCard.getInstance().getRun()>0){
						map1.put("sign", "run");
						map1.put("num", SportCard.getInstance().getRun()+"");
						list.add(map1);
						kilo += SportCard.getInstance().getRun();
					}
					if(SportCard.getInstance().getWalk()>0){
						Map<String,String> map2 = new HashMap<String,String>();
						map2.put("sign", "walk");
						map2.put("num", SportCard.getInstance().getWalk()+"");
						list.add(map2);
						kilo += SportCard.getInstance().getWalk();
					}
					if(SportCard.getInstance().getBike()>0){
						Map<String,String> map3 = new HashMap<String,String>();
						map3.put("sign", "bike");
						map3.put("num", SportCard.getInstance().getBike()+"");
						list.add(map3);
						kilo += SportCard.getInstance().getBike();
					}
					if(SportCard.getInstance().getSwim()>0){
						Map<String,String> map4 = new HashMap<String,String>();
						map4.put("sign", "swim");
						map4.put("num", SportCard.getInstance().getSwim()+"");
						list.add(map4);
						kilo += SportCard.getInstance().getSwim();
					}
					// Truncates the total to two decimals. For example, run 2.5 plus bike 1.259
					// gives 3.759, shown as 3.75, because digits past the second place are dropped
					// rather than rounded. Dividing by 1000 always terminates, so divide needs no
					// rounding mode.
					BigDecimal b1=new BigDecimal(kilo*1000);
					BigDecimal b2=new BigDecimal(1000);
					BigDecimal b3=b1.divide(b2).setScale(2, BigDecimal.ROUND_DOWN);
					sprotCartAdapter.list = list;
					sprotCartAdapter.notifyDataSetChanged();
					tv_sport_cart_kilo.setText(b3+"公里");
					tv_sport_cart_count.setText(SportCard.getInstance().getNum()+"次运动"+" | ");
					tv_sport_cart_time.setText(SportCard.getInstance().getTime());
					lin_card.setVisibility(View.VISIBLE);
					// Stores the card's screen position after the card is made visible.
					mSaveArea.getLocationOnScreen(mSavePositions);
					// Sets the list's minimum height to the total height of its rows, so every
					// sport row shows inside the card.
					list_sports_card.setMinimumHeight(Waiter.getTotalHeightofListView(list_sports_card));
				}
			};
			
		}.execute();
	}
	private void delSportPlan(){
		new AsyncTask<Void, Void, Integer>(){
			@Override
			protected Integer doInBackground(Void... params) {
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("planid", planID);
				return SportService.getInstance().doDelSprot(map,mainActivity,null);
			}
			
			protected void onPostExecute(Integer result) {
				if(result != null && result == 0){
					// Removes the record from the loaded group only after the server confirms,
					// using the positions set before message 1 was sent. A failed delete leaves
					// the list unchanged.
					list.get(groupPostion).getSportData().remove(childPostion);
					adapter.notifyDataSetChanged();
				}
			};
			
		}.execute();
	}
	/**
	 * 获取截屏
	 */
	private void screenshot(){

		handler.sendEmptyMessage(2);

	}

	/**
	 * Lays the view out at its natural size, with unspecified constraints that ignore its parent,
	 * then returns its drawing cache. The result can be null, which message 2 treats as a failed
	 * save.
	 */
	public static Bitmap convertViewToBitmap(View view) {
		// 测量并布局视图
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		// 开启cache
		view.buildDrawingCache();
		// 使用getDrawingCache来获取上面得到的Cache
		return  view.getDrawingCache();

	}

	//保存图片到图库
	public boolean saveImageToGallery(Context context, Bitmap bmp) {
		// Writes to a Burn folder at the top of external storage, with a file name taken from the
		// current time in milliseconds.
		File appDir = new File(Environment.getExternalStorageDirectory(), "Burn");
		if (!appDir.exists()) {
			appDir.mkdir();
		}
		String fileName = System.currentTimeMillis() + ".png";
		File file = new File(appDir, fileName);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			// false is returned only when writing the file fails. A failure to add the file to the
			// media store is logged, and the method still returns true.
			return false;
		}

		try {
			MediaStore.Images.Media.insertImage(context.getContentResolver(),
					file.getAbsolutePath(), fileName, null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// 最后通知图库更新
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.fromFile(new File(file.getPath()))));

		// Opens the share sheet on the saved file before returning, so every successful save leads
		// to sharing.
		showShare(file.getAbsolutePath());
		return true;
	}
	private void showShare(String path) {
		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize();
		oks.setImagePath(path);
		// 启动分享GUI
		oks.show(mainActivity);
	}

}
