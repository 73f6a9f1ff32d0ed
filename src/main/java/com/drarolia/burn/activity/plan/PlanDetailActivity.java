/*
 * Shows one recorded sport session and lets the user save and share a picture of it. onCreate
 * wires the views, starts the MapView and launches background loads; when the session request
 * returns code 0, setDataView fills the stats and draws the route on the map, or shows a cover
 * image when there are no points. Sharing captures the save area into saveBitmap, either after a
 * map screenshot or directly through NormalHandler, and saveImageToGallery writes it and opens the
 * share sheet. The result then goes to SuccessHandler or InitHandler on the main thread. The
 * activity forwards the MapView lifecycle, permission results and activity results to their
 * libraries, and a picked or taken photo re-enters the same capture path.
 */
package com.drarolia.burn.activity.plan;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarolia.burn.R;
import com.drarolia.burn.entity.Login;
import com.drarolia.burn.entity.PlanInfo;
import com.drarolia.burn.entity.UserInfo;
import com.drarolia.burn.service.SportService;
import com.drarolia.burn.service.UserService;
import com.drarolia.burn.tool.LQRPhotoSelectUtils;
import com.drarolia.burn.tool.Waiter;
import com.drarolia.burn.view.rounded.RoundedImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

/**
 * Each capture path finishes by posting to successHandler or initHandler, and both handlers
 * restore the share controls. Their handleMessage code runs on the main looper even when the
 * capture began on a worker thread.
 */
public class PlanDetailActivity extends AppCompatActivity implements View.OnClickListener {
    protected Activity mainActivity;
    PlanInfo planInfo;
    TextView topbar_title, tv_nickname, tv_sport_datetime, tv_sport_distance, tv_sport_time, tv_sport_calories, tv_sport_avg_pace;
    View topView;
    ImageView img_map_screen;
    LinearLayout lin_map_cover, lin_share_btn, lin_share_d;

    /**
     * Matches index 1 of items, so the second dialog entry takes the camera branch in
     * showSettingFaceDialog; reordering items requires changing this value too.
     */
    final int CASE_CAMERA = 1;

    LinearLayout topbar_back, lin_sportinfo;
    RoundedImageView mg_my_head;
    MapView mMapView = null;
    private AMap aMap;
    private String planID = "";

    /**
     * This is the drawable placed in img_map_cover when the session has no route points; runType
     * may set it again before that branch reads it.
     */
    int img_map_cover_source = R.drawable.sport_indoor_n;// indoor
    ImageView img_map_cover, img_share, img_share_d;

    public final static String IMAGE_DIR = Environment
            .getExternalStorageDirectory()
            + File.separator
            + "Burn";
    /**
     * All three are created in onCreate with the no-argument Handler constructor, so they bind to
     * the main looper and handleMessage touches views on the UI thread.
     */
    private NormalHandler normalHandler;
    private SuccessHandler successHandler;
    private InitHandler initHandler;
    //拍照临时图片
    ImageView img_photo;
    private LQRPhotoSelectUtils mLqrPhotoSelectUtils;
    private InputStream file;

    /**
     * 保存到相册
     */
    private Bitmap saveBitmap;
    /**
     * 保存区块布局
     */
    private RelativeLayout mSaveArea;
    /**
     * Set from mSaveArea in onWindowFocusChanged, these give the full-size base of the shrink
     * animation and the divisor that Wrapper uses.
     */
    private int mPicGetHeight;
    private int mPicGetWidth;
    /**
     * 保存截图的ImageView
     */
    private ImageView mPicGet;
    /**
     * 保存区块距离顶部高度
     */
    private int[] mSavePositions = new int[2];
    private FrameLayout mFL;
    /**
     * 图片x坐标
     */
    private int mCutLeft;
    /**
     * 图片y坐标
     */
    private int mCutTop;
    /**
     * The item order is the index the dialog callback switches on: 0 requests storage for picking,
     * 1 (CASE_CAMERA) requests storage and camera.
     */
    private String[] items = new String[]{"选择本地图片", "拍照"};

    /**
     * Filled from the default display in onCreate and used as minimum view sizes and as the bitmap
     * bounds in both capture paths.
     */
    int screenWidth = 0;
    int screenHeight = 0;

    /**
     * Order matters here: mMapView.onCreate must run before getMap, and the handlers must exist
     * before getSportinfo or the photo callback can lead to a capture.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        setContentView(R.layout.fragment_plan_detail);
        // The extra is not checked; a missing value leaves planID null, and null is what goes into
        // the request map under "planid".
        planID = getIntent().getStringExtra("planID");

        topbar_back = (LinearLayout) this.findViewById(R.id.topbar_back);
        lin_map_cover = (LinearLayout) this.findViewById(R.id.lin_map_cover);
        lin_share_btn = (LinearLayout) this.findViewById(R.id.lin_share_btn);
        lin_sportinfo = (LinearLayout) this.findViewById(R.id.lin_sportinfo);
        topbar_title = (TextView) findViewById(R.id.topbar_title);
        tv_nickname = (TextView) findViewById(R.id.tv_nickname);
        tv_sport_datetime = (TextView) findViewById(R.id.tv_sport_datetime);
        tv_sport_distance = (TextView) findViewById(R.id.tv_sport_distance);
        tv_sport_time = (TextView) findViewById(R.id.tv_sport_time);
        tv_sport_calories = (TextView) findViewById(R.id.tv_sport_calories);
        tv_sport_avg_pace = (TextView) findViewById(R.id.tv_sport_avg_pace);
        mg_my_head = (RoundedImageView) findViewById(R.id.mg_my_head);
        img_map_cover = (ImageView) findViewById(R.id.img_map_cover);
        img_map_screen = (ImageView) findViewById(R.id.img_map_screen);
        img_share = (ImageView) findViewById(R.id.img_share);
        img_share_d = (ImageView) findViewById(R.id.img_share_d);
        lin_share_d = (LinearLayout) findViewById(R.id.lin_share_d);
        img_share.setOnClickListener(this);
        img_photo = (ImageView) findViewById(R.id.img_photo);
        img_photo.setOnClickListener(this);

        topbar_title.setText("跑步");
        //保存到相册用
        mSaveArea = (RelativeLayout) this.findViewById(R.id.rea_save_area);
        mPicGet = (ImageView) this.findViewById(R.id.iv_pic_get);
        mFL = (FrameLayout) this.findViewById(R.id.fl_pic);
        // Pixel size of the display; applying it as minimum sizes below makes the save area at
        // least one screen tall and wide before it is captured.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;

        lin_map_cover.setMinimumWidth(screenWidth);
        img_map_screen.setMinimumWidth(screenWidth);
        img_map_screen.setMinimumHeight(screenHeight);
        lin_share_d.setMinimumWidth(screenWidth);
        lin_map_cover.setMinimumHeight(screenHeight);
        lin_sportinfo.setMinimumWidth(screenWidth);
        mSaveArea.setMinimumHeight(screenHeight);

        normalHandler = new NormalHandler();
        successHandler = new SuccessHandler();
        initHandler = new InitHandler();

        mMapView = (MapView) findViewById(R.id.map);
        mMapView.setMinimumHeight(screenHeight);
        mMapView.setMinimumWidth(screenWidth);
        mMapView.onCreate(savedInstanceState);// 此方法必须重写
        // aMap starts null, so this always runs on first creation; zoom 14 is kept when
        // setDataView later only changes the camera centre.
        if (aMap == null) {
            aMap = mMapView.getMap();
            aMap.moveCamera(CameraUpdateFactory.zoomTo(14));
        }

        topbar_back.setOnClickListener(this);
        // User details are fetched only when logged in but not yet loaded; getSportinfo runs
        // either way and does not wait for this request.
        if (Login.getInstance().getAccess_token() != null && UserInfo.getInstance().getUserId() == null) {
            getUserInfo();
        }
        getSportinfo();

        //拍照和剪裁工具类
        mLqrPhotoSelectUtils = new LQRPhotoSelectUtils(this, new LQRPhotoSelectUtils.PhotoSelectListener() {
            @Override
            public void onFinish(File outputFile, Uri outputUri) {
                //拍照或相册选择成功后拿到图片去显示
                Glide.with(PlanDetailActivity.this).load(outputUri).into(img_map_screen);
                img_map_screen.setVisibility(View.VISIBLE);
                Waiter.alertErrorMessage("图片生成中...", PlanDetailActivity.this);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        normalHandler.sendEmptyMessage(1);
                    }
                }, 2000);
            }
        }, false);//true裁剪，false不裁剪
    }

    /**
     * Routes the three clickable views: photo source dialog, share capture, and closing the
     * screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_photo:
                showSettingFaceDialog();
                break;
            case R.id.img_share:
                // The capture starts on a new thread; screenshot either posts to normalHandler or
                // registers a map screenshot callback, and results reach the UI through the
                // handlers.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        screenshot();
                    }
                }).start();
                break;
            case R.id.topbar_back:
                finish();
                break;
        }
    }

    /**
     * Called at the end of saveImageToGallery with the path of the PNG just written, so the share
     * sheet only opens after a successful write.
     */
    private void showShare(String path) {
        OnekeyShare oks = new OnekeyShare();

        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        oks.setImagePath(path);//确保SDcard下面存在此张图片
        oks.show(this);
    }

    /**
     * Requests the session by planID in the background. A null code returns without touching the
     * UI, 0 renders through setDataView, and any other code is ignored.
     */
    private void getSportinfo() {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Map<String, Object> map = new HashMap();
                map.put("planid", planID);
                return SportService.getInstance().doGetSportinfo(map, mainActivity, null);
            }

            // Runs on the UI thread, which is why setDataView can update views directly from here.
            protected void onPostExecute(Integer respCode) {
                if (respCode == null) {
                    return;
                }
                switch (respCode) {
                    case 0:
                        setDataView();
                        break;
                }
            }
        }.execute();
    }

    /**
     * The header comes from the UserInfo singleton, using the account when the nickname is null or
     * empty. The stats and route come from PlanInfo.getPlanInfo(), which is read only after the
     * request has returned 0.
     */
    private void setDataView() {
        if (UserInfo.getInstance() != null) {
            UserInfo user = UserInfo.getInstance();
            if (user.getNickName() != null && user.getNickName().length() > 0) {
                tv_nickname.setText(user.getNickName());
            } else {
                tv_nickname.setText(user.getAccount());
            }
            // The avatar is loaded only for a non-empty path; otherwise mg_my_head keeps whatever
            // the layout gives it.
            if (UserInfo.getInstance().getAvatar() != null && UserInfo.getInstance().getAvatar().length() > 0) {
                String picpath = UserInfo.getInstance().getAvatar();
                if (picpath.length() > 0) {
                    Glide.with(mainActivity).load(picpath).into(mg_my_head);
                }
            }
        }
        planInfo = PlanInfo.getPlanInfo();
        if (planInfo != null) {
            // runType is called before the route check, so any cover resource it sets is the one
            // used by the empty-route branch further down.
            topbar_title.setText(runType(planInfo.getRunType()));
            tv_sport_datetime.setText(Waiter.timestamp2StringForDate(planInfo.getTime(), "yyyy-MM-dd HH:mm"));
            tv_sport_distance.setText(planInfo.getActivityDistance());
            tv_sport_time.setText(Waiter.second2StringForHour(planInfo.getMovingTime()));
            tv_sport_calories.setText(planInfo.getCalories());
            tv_sport_avg_pace.setText(planInfo.getAvgPace());

            Typeface mtypeface = Typeface.createFromAsset(getAssets(), "font/DIN Condensed Bold.ttf");
            tv_sport_distance.setTypeface(mtypeface);
            tv_sport_time.setTypeface(mtypeface);
            tv_sport_calories.setTypeface(mtypeface);
            tv_sport_avg_pace.setTypeface(mtypeface);

            // mapDataList is a JSON array of string pairs, index 0 read as latitude and index 1 as
            // longitude, for example [["30.1","120.2"],["30.2","120.3"]]. A null string gives a
            // null list and the cover branch. Unparseable numbers throw from Double.parseDouble,
            // which is not caught here.
            String mapDataList = planInfo.getMapDataList();
            Gson gson = new Gson();
            ArrayList<String[]> array = gson.fromJson(mapDataList, new TypeToken<ArrayList<String[]>>() {
            }.getType());
            if (array != null && array.size() > 0) {
                //设置polyline的一些属性:宽
                PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.width(10);
                // Used as the divisor for the centre; it is at least 1 because this branch
                // requires a non-empty list.
                int length = array.size();
                ArrayList<LatLng> points = new ArrayList<>();
                double latitude = 0, longitude = 0;

                // Index 0 gets the start marker and the last index the end marker. Because of the
                // else-if, a one-point route gets only a start marker. Every point, markers
                // included, is converted and added to the polyline.
                for (int i = 0; i < array.size(); i++) {
                    // 绘制起点和终点
                    if (i == 0) {
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.title("起点")
                                .position(gpsToGaode(Double.parseDouble(array.get(i)[0]), Double.parseDouble(array.get(i)[1])))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_icon_s));
                        aMap.addMarker(markerOptions);
                    } else if (i == array.size() - 1) {
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.title("终点")
                                .position(gpsToGaode(Double.parseDouble(array.get(i)[0]), Double.parseDouble(array.get(i)[1])))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_icon_o));
                        aMap.addMarker(markerOptions);
                    }
                    // 转换为高德坐标定位
                    LatLng latLng = gpsToGaode(Double.parseDouble(array.get(i)[0]), Double.parseDouble(array.get(i)[1]));

                    // 添加点
                    polylineOptions.add(latLng);
                    latitude += latLng.latitude * Math.PI / 180;
                    longitude += latLng.longitude * Math.PI / 180;
                }

                // Averaging the radian values and converting back gives the plain arithmetic mean
                // of the degree values. For example, (30, 120) and (32, 122) centre on (31, 121).
                double x = latitude / length;
                double y = longitude / length;
                LatLng latLng = new LatLng((x * 180) / Math.PI, (y * 180) / Math.PI);
                // Only the centre changes; the zoom 14 set in onCreate stays, so long routes may
                // extend past the visible map.
                aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));

                // 绘制线
                aMap.addPolyline(polylineOptions).setColor(Color.argb(255, 4, 205, 141));

            } else {
                // Making the cover visible also changes the share path: screenshot checks this
                // visibility and skips the map screenshot.
                lin_map_cover.setVisibility(View.VISIBLE);
                img_map_cover.setImageResource(img_map_cover_source);
            }
        }
    }

    /**
     * 坐标转换。高德是国测局坐标系(GCJ) 原始的GPS坐标是WGS84
     */
    public LatLng gpsToGaode(double latitude, double longitude) {
        // The converter treats the input as GPS coordinates. If coord or convert throws, the trace
        // is printed and desLatLng still holds the input, so the unconverted point is returned.
        DPoint desLatLng = new DPoint(latitude, longitude);
        CoordinateConverter converter = new CoordinateConverter(mainActivity);
        converter.from(CoordinateConverter.CoordType.GPS);
        try {
            converter.coord(desLatLng);
            desLatLng = converter.convert();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new LatLng(desLatLng.getLatitude(),desLatLng.getLongitude());
    }

    /**
     * Maps a run type code to its title label; any other code gives an empty title. Only "run"
     * touches img_map_cover_source, and it sets the same drawable the field already holds.
     */
    private String runType(String code) {
        String type = "";
        if (code.equals("bike")) {
            type = "骑车";
        } else if (code.equals("run")) {
            img_map_cover_source = R.drawable.sport_indoor_n;
            type = "跑步";
        } else if (code.equals("walk")) {
            type = "步行";
        } else if (code.equals("swim")) {
            type = "游泳";
        }
        return type;
    }
    /**
     * The MapView must receive the activity lifecycle calls; onDestroy, onResume, onPause and
     * onSaveInstanceState each forward after the superclass call.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * Runs only with a non-null, non-empty token. The returned code is not acted on, and
     * setDataView may read UserInfo before or after this finishes.
     */
    public void getUserInfo() {
        if (Login.getInstance().getAccess_token() != null && !Login.getInstance().getAccess_token().equals("")) {
            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    Map<String, Object> map = new HashMap();
                    map.put("access_token", Login.getInstance().getAccess_token());
                    return UserService.getInstance().doUserInfo(map, mainActivity, null);
                }

                protected void onPostExecute(Integer respCode) {
                    if (respCode == null) {
                        return;
                    }
                    switch (respCode) {
                        case 0:
                            break;
                    }
                }
            }.execute();
        }
    }

    /**
     * The file name is the current time in milliseconds. Only the last directory level is created.
     * A write failure returns false before the gallery insert and the share. Insert failures are
     * only logged, and sharing still runs with the same path.
     */
    public boolean saveImageToGallery(Context context, Bitmap bmp) {
        String root = Environment.getExternalStorageDirectory().toString();
        // 首先保存图片
        File appDir = new File(root, "Burn");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        String fileName = System.currentTimeMillis() + ".png";
        File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // 其次把文件插入到系统图库
        try {
            MediaStore.Images.Media.insertImage(context.getContentResolver(),
                    file.getAbsolutePath(), fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // 最后通知图库更新
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(file.getPath()))));

        // This call runs on whichever thread called saveImageToGallery: the map screenshot
        // callback or NormalHandler.
        showShare(file.getAbsolutePath());
        return true;
    }

    /**
     * The size is read here because the view has been laid out once the window has focus. It runs
     * again on every later focus gain, for example after the share sheet closes, so the stored
     * size tracks the latest layout. The cut offsets are fixed at 0, so captures start at the
     * top-left of mSaveArea.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            mSaveArea.getLocationOnScreen(mSavePositions);
            //图片x坐标
            mCutLeft = 0;
            //图片y坐标
            mCutTop = 0;
            //图片高度
            mPicGetHeight = mSaveArea.getHeight();
            //图片宽度
            mPicGetWidth = mSaveArea.getWidth();
        }
    }

    /**
     * 截屏
     */
    private void screenshot() {
        // With the cover shown there is no route to screenshot, so mSaveArea is captured directly
        // through normalHandler.
        if (lin_map_cover.getVisibility() == View.VISIBLE) {
            normalHandler.sendEmptyMessage(1);
        } else {
            aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
                @Override
                public void onMapScreenShot(Bitmap bitmap) {
                    // A null screenshot returns without posting to any handler, so no success or
                    // failure state is shown.
                    if (bitmap == null) {
                        return;
                    }
                    // The screenshot goes into img_map_screen over the map so that drawing
                    // mSaveArea includes the route image. The share row is swapped for lin_share_d
                    // so the alternate footer appears in the capture.
                    img_map_screen.setImageBitmap(bitmap);
                    img_map_screen.setVisibility(View.VISIBLE);
                    lin_share_d.setVisibility(View.VISIBLE);
                    lin_share_btn.setVisibility(View.GONE);

                    Bitmap btb = convertViewToBitmap(mSaveArea);
                    if (btb != null) {
                        try {
                            // The output is screen-sized while the source and destination rects
                            // use the save area size set by convertViewToBitmap's layout. For
                            // example, a 1080x2600 area on a 1080x1920 screen is drawn into a
                            // 1080x1920 bitmap, and rows past 1920 are clipped.
                            saveBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
                            //保存画板
                            Canvas canvas = new Canvas(saveBitmap);
                            //画笔
                            Paint paint = new Paint();
                            //绘制位图到保存画板中
                            canvas.drawBitmap(btb, new Rect(mCutLeft, mCutTop, mCutLeft + mSaveArea.getWidth(), mCutTop + mSaveArea.getHeight()), new Rect(0, 0, mSaveArea.getWidth(), mSaveArea.getHeight()), paint);
                            (saveImageToGallery(PlanDetailActivity.this, saveBitmap) ? successHandler : initHandler).sendMessage(Message.obtain());
                        } catch (Exception e) {
                            // Any exception here, including one from saveImageToGallery or the
                            // share call, ends in the failure handler.
                            e.printStackTrace();
                            initHandler.sendMessage(Message.obtain());
                        }
                    } else {
                        initHandler.sendMessage(Message.obtain());
                    }
                }
            });
        }
    }

    /**
     * Capture path for the cover and picked-photo cases, run on the main thread. The bitmap takes
     * the save area width but only one screen height. For example, a 1080x2600 area on a
     * 1920-pixel-tall screen yields 1080x1920, keeping the top portion.
     */
    private class NormalHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            lin_share_d.setVisibility(View.VISIBLE);
            lin_share_btn.setVisibility(View.GONE);
            Bitmap btb = convertViewToBitmap(mSaveArea);
            if (btb != null) {
                try {
                    // A width of 0 makes Bitmap.createBitmap throw, which lands in the catch and
                    // reports failure.
                    saveBitmap = Bitmap.createBitmap(mSaveArea.getWidth(), screenHeight, Bitmap.Config.ARGB_8888);
                    //保存画板
                    Canvas canvas = new Canvas(saveBitmap);
                    //画笔
                    Paint paint = new Paint();
                    //绘制位图到保存画板中
                    canvas.drawBitmap(btb, new Rect(mCutLeft, mCutTop, mCutLeft + mSaveArea.getWidth(), mCutTop + screenHeight), new Rect(0, 0, mSaveArea.getWidth(), screenHeight), paint);
                    (saveImageToGallery(PlanDetailActivity.this, saveBitmap) ? successHandler : initHandler).sendMessage(Message.obtain());
                } catch (Exception e) {
                    e.printStackTrace();
                    initHandler.sendMessage(Message.obtain());
                }
            } else {
                initHandler.sendMessage(Message.obtain());
            }
        }
    }

    /**
     * Measuring with UNSPECIFIED lets the view take its full content size, not the screen size,
     * and layout at (0, 0) then resizes the view itself to that size. The returned drawing cache
     * may be null, which callers treat as a failed capture.
     */
    public static Bitmap convertViewToBitmap(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    /**
     * Runs the success animation on the main thread after saveImageToGallery returned true.
     */
    private class SuccessHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            showSuccessNew();
        }
    }

    /**
     * Shrinks the preview mPicGet from the saved full size to 70% over 800 ms with deceleration.
     * For example, 1080x1920 ends at 756x1344. It hides the preview, frame and map image 1500 ms
     * after the end but leaves the share rows as they are.
     */
    private void showSuccess() {
        Waiter.alertErrorMessage("保存成功", mainActivity);
        mPicGet.setImageBitmap(saveBitmap);
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, 0.7f);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams lp = mPicGet.getLayoutParams();
                // The animated value runs from 1 to 0.7, so each frame sets the size to that
                // fraction of the stored base size.
                lp.height = (int) (mPicGetHeight * ((Float) animation.getAnimatedValue()));
                lp.width = (int) (mPicGetWidth * ((Float) animation.getAnimatedValue()));
                mPicGet.setLayoutParams(lp);
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mFL.setVisibility(View.VISIBLE);
                mPicGet.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams lp = mPicGet.getLayoutParams();
                lp.height = mPicGetHeight;
                lp.width = mPicGetWidth;
                mPicGet.setLayoutParams(lp);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mPicGet.setVisibility(View.GONE);
                        mFL.setVisibility(View.GONE);
                        img_map_screen.setVisibility(View.GONE);
                        Waiter.alertErrorMessage("存储到相册", mainActivity);
                    }
                }, 1500);
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        // Total visible time is this 800 ms plus the 1500 ms delay posted in onAnimationEnd.
        valueAnimator.setDuration(800);
        valueAnimator.start();
    }

    /**
     * 新方法的动画
     */
    private void showSuccessNew() {
        // Shows the saved bitmap in mPicGet and shrinks it through Wrapper over 800 ms. 1500 ms
        // after the end it hides the preview, frame and map image and swaps lin_share_d back to
        // lin_share_btn, returning the screen to its pre-share state.
        Waiter.alertErrorMessage("保存成功", mainActivity);
        mPicGet.setImageBitmap(saveBitmap);
        //新方法的动画
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(new Wrapper(mPicGet), "params", 1f, 0.7f);
        objectAnimator.setDuration(800);
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                //开始动画设置可见
                mFL.setVisibility(View.VISIBLE);
                mPicGet.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // After this runs the share button is visible again, so a new capture can start
                // from a clean state.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mPicGet.setVisibility(View.GONE);
                        mFL.setVisibility(View.GONE);
                        Waiter.alertErrorMessage("存储到相册", mainActivity);
                        img_map_screen.setVisibility(View.GONE);
                        lin_share_d.setVisibility(View.GONE);
                        lin_share_btn.setVisibility(View.VISIBLE);
                    }
                }, 1500);
            }
        });
        objectAnimator.start();
    }

    /**
     * The failure path hides the captured map image and brings the share buttons back.
     */
    private class InitHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            //保存失败
            Waiter.alertErrorMessage("存储失败", mainActivity);
            img_map_screen.setVisibility(View.GONE);
            lin_share_d.setVisibility(View.GONE);
            lin_share_btn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Item 0 asks for storage permissions with code 10002, which leads to selectPhoto. CASE_CAMERA
     * asks for storage and camera with code 10001, which leads to takePhoto. Denial of either
     * leads to showDialog.
     */
    private void showSettingFaceDialog() {
        new AlertDialog.Builder(this).setTitle("图片来源").setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        PermissionGen.needPermission(PlanDetailActivity.this, 10002, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                        break;
                    // Compares against CASE_CAMERA, which must equal the index of the camera entry
                    // in items.
                    case CASE_CAMERA:
                        PermissionGen.with(PlanDetailActivity.this).addRequestCode(10001).permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA).request();
                        break;
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                return;
            }
        }).show();
    }

    /**
     * Exposes a single "params" scale property so ObjectAnimator can resize the wrapped view
     * relative to mPicGetWidth and mPicGetHeight.
     */
    class Wrapper {
        private View mTarget;

        public Wrapper(View mTarget) {
            this.mTarget = mTarget;
        }

        public float getParams() {
            return this.mTarget.getLayoutParams().height / mPicGetHeight;
        }

        /**
         * Both dimensions come from the stored base size, not from the current size, so values do
         * not compound. For example, scale 0.85 on 1080x1920 gives 918x1632, and requestLayout
         * applies the change.
         */
        public void setParams(float scale) {
            ViewGroup.LayoutParams layoutParams = mTarget.getLayoutParams();
            layoutParams.height = (int) (mPicGetHeight * scale);
            layoutParams.width = (int) (mPicGetWidth * scale);
            mTarget.requestLayout();
        }
    }

    //选择本地图片和拍照的代码
    @PermissionSuccess(requestCode = 10001)
    private void takePhoto() {
        // PermissionGen calls these annotated methods by request code once
        // onRequestPermissionsResult forwards the outcome; 10001 and 10002 must match the codes
        // used in showSettingFaceDialog.
        mLqrPhotoSelectUtils.takePhoto();
    }

    @PermissionSuccess(requestCode = 10002)
    private void selectPhoto() {
        mLqrPhotoSelectUtils.selectPhoto();
    }

    @PermissionFail(requestCode = 10001)
    private void showTip1() {
        showDialog();
    }

    @PermissionFail(requestCode = 10002)
    private void showTip2() {
        showDialog();
    }

    /**
     * Without this forwarding PermissionGen never calls the annotated success or failure methods.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * The photo utility reads the camera or gallery result here and then calls the onFinish
     * listener set up in onCreate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mLqrPhotoSelectUtils.attachToActivityForResult(requestCode, resultCode, data);
    }

    /**
     * Shown after either permission request is denied. The negative button does nothing beyond the
     * dialog's default dismissal.
     */
    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PlanDetailActivity.this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("权限申请");
        builder.setMessage("在设置-应用-Burn-权限 中开启相机、存储权限，才能正常使用拍照或图片选择功能");

        // 跳转到系统设置页
        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The "package:" URI points the settings screen at this app's own details page.
                Intent localIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                localIntent.setData(Uri.parse("package:" + getPackageName()));
                localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(localIntent);
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create().show();
    }

    /**
     * Same radian averaging as the centre computation in setDataView, returning the arithmetic
     * mean of the degree values. An empty list gives n = 0, and 0.0 / 0 makes both coordinates
     * NaN.
     */
    public LatLng getCenterPointFromListOfCoordinates(ArrayList<LatLng> listOfCoordinates) {

        int n = listOfCoordinates.size();

        double x = 0;
        double y = 0;

        for (int i = 0; i < n; i++) {
            LatLng aListOfCoordinates = listOfCoordinates.get(i);
            x += aListOfCoordinates.latitude * Math.PI / 180;
            y += aListOfCoordinates.longitude * Math.PI / 180;
        }

        // Dividing by n before converting back is equivalent to averaging the degrees directly,
        // for example (10, 100) and (20, 110) give (15, 105).
        double latitude = ((x / n * 180) / Math.PI);
        double longitude = ((y / n * 180) / Math.PI);

        return new LatLng(latitude, longitude);
    }
}
