/*
 * Checks the records tab and one record's detail screen under Robolectric with native graphics.
 * The records are put straight into the backend server's list before the screen loads. add builds
 * each record with a fixed user, calories, pace and moving time, so only the type, distance, time
 * and track vary, and monthsAgo places records in earlier months. The tab is the HomeFragment of
 * MainActivity, and its loaded months are read back through the fragment's list field as counts
 * per month. The tests drive loading, refresh, paging, the type and period filters, deletion,
 * saving and sharing the period card, and the detail screen's map, share and photo flows,
 * including the case where the picture folder cannot be made.
 */
package com.drarolia.burn.sports;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.LatLng;
import com.drarolia.burn.R;
import com.drarolia.burn.Ui;
import com.drarolia.burn.activity.MainActivity;
import com.drarolia.burn.activity.plan.PlanDetailActivity;
import com.drarolia.burn.entity.Sports;
import com.drarolia.burn.server.BackendRule;
import com.drarolia.burn.server.SportApi;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The records tab (months of records, period card, delete) and one record's detail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordsTest {
    @Rule
    public BackendRule backend = new BackendRule();
    private Application app;
    private List<SportApi.Sport> sports;
    /**
     * Taken once per test. Records dated a few ms before it are the newest and appear first.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        Fx.reset(backend.server());
        app = RuntimeEnvironment.getApplication();
        sports = backend.server().state().sports;
        Fx.login();
    }

    private SportApi.Sport add(String type, String km, long time, String track) {
        SportApi.Sport sp = new SportApi.Sport();
        // Ids follow insertion order: p0 for the first record added, p1 for the second, and so on.
        sp.id = "p" + sports.size();
        sp.userId = "501";
        sp.runType = type;
        sp.activityDistance = km;
        // Fixed for every record: 250.00 kcal, 6:15 pace and 1200 s of moving time, which the
        // detail screen shows as 00:20:00.
        sp.calories = "250.00";
        sp.avgPace = "6:15";
        sp.movingTime = 1200;
        sp.time = time;
        sp.mapDataList = track;
        sp.coin = BigDecimal.ONE;
        sports.add(sp);
        return sp;
    }

    private long monthsAgo(int n) {
        Calendar c = Calendar.getInstance();
        // Every month has a day 12, so stepping back n months never clips to a shorter month's
        // last day.
        c.set(Calendar.DAY_OF_MONTH, 12);
        c.add(Calendar.MONTH, -n);
        return c.getTimeInMillis();
    }

    @SuppressWarnings("unchecked")
    private List<String> counts(Fragment f) throws Exception {
        List<String> out = new ArrayList<String>();
        for (Sports s : (List<Sports>) Fx.field(f, "list")) {
            out.add(s.getSportCount());
        }
        return out;
    }

    private Fragment home() {
        // setup() takes the activity through create, start and resume, so the fragment's view
        // exists when it is returned.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main.getSupportFragmentManager().findFragmentByTag("HomeFragment");
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void recordsPageBackByMonthRefreshMoreOpenAndDelete() throws Exception {
        add("run", "3.20", now - 1000, "");
        add("walk", "1.00", now - 2000, "");
        for (int i = 0; i < 4; i++) {
            add("bike", "10.00", monthsAgo(2) + i * 1000, "");
        }
        Fragment f = home();
        // Months are asked back until five records are counted (2 + 0 + 4).
        Ui.waitFor(() -> counts(f).size() == 3);
        // Waits so that replies still in flight land before the counts are compared.
        Ui.settle(300);
        assertEquals("[2, 0, 4]", counts(f).toString());
        RecyclerView rv = (RecyclerView) f.getView().findViewById(R.id.refreshListView);
        // 4.20公里 is the month's total, 3.20 + 1.00. It appears alongside the run's own 3.20 and
        // the fixed 6:15 pace.
        assertTrue(Ui.texts(rv).containsAll(Arrays.asList("共2次", "4.20公里", "3.20", "6:15")));
        TextView time = rv.findViewById(R.id.tv_sport_time), pace = rv.findViewById(R.id.tv_sport_avg_pace);
        // The time, pace and calories read apart: at 360 dp the time ends at least 4 dp before the pace.
        float end = ((View) time.getParent()).getLeft() + time.getLeft() + time.getPaint().measureText(time.getText().toString());
        // 4 dp is turned into pixels through the screen density before it is compared with the
        // gap.
        assertTrue(((View) pace.getParent()).getLeft() + pace.getLeft() - end >= 4 * app.getResources().getDisplayMetrics().density);

        // The first row is the newest record, p0, and tapping it opens the detail screen with that
        // id.
        rv.findViewById(R.id.lin_plan).performClick();
        Ui.settle(50);
        assertEquals("p0", Fx.started(f.getActivity(), PlanDetailActivity.class).getStringExtra("planID"));
        rv.findViewById(R.id.img_del).performClick();
        Ui.settle(50);
        assertEquals("确定要删除记录吗？", Fx.dialogText());
        Fx.answer(true);
        // Once the delete is confirmed the first row holds p1, and the server list drops from 6
        // records to 5.
        Ui.waitFor(() -> "p1".equals(((List<Sports>) Fx.field(f, "list")).get(0).getSportData().get(0).getId()));
        assertEquals(5, sports.size());

        ((SwipeRefreshLayout.OnRefreshListener) Fx.field(f.getView().findViewById(R.id.swipe_refresh), "mListener")).onRefresh();
        Ui.waitFor(() -> counts(f).size() == 3);
        Ui.settle(300);
        // This month now counts 1, the walk.
        assertEquals("[1, 0, 4]", counts(f).toString());

        // Scrolled to the end: one more month after 2 s.
        rv.scrollToPosition(2);
        Ui.settle(100);
        // The listener is driven by hand: a small downward scroll followed by idle, at the end of
        // the list, asks for the next month.
        RecyclerView.OnScrollListener scroll = (RecyclerView.OnScrollListener) Fx.field(rv, "mScrollListener");
        scroll.onScrolled(rv, 0, 10);
        scroll.onScrollStateChanged(rv, RecyclerView.SCROLL_STATE_IDLE);
        Ui.waitFor(() -> counts(f).size() == 4);

        // Opens the type list from the header. Position 3 is picked first and position 2 right
        // after.
        f.getView().findViewById(R.id.lin_head_type).performClick();
        ListView types = (ListView) f.getView().findViewById(R.id.list_sports_type);
        // 走路's reply is in but not yet shown when 骑行 is picked.
        Sports last = Sports.getSports();
        types.performItemClick(null, 3, 3);
        // Polls for up to 500 × 20 ms = 10 s, until the first pick's reply replaces
        // Sports.getSports().
        for (int i = 0; i < 500 && Sports.getSports() == last; i++) {
            Thread.sleep(20);
        }
        types.performItemClick(null, 2, 2);
        assertEquals("骑行", Fx.text(f.getView(), R.id.topbar_title));
        // Only the later pick shows: the bike month has 4, and the other three months show 0.
        Ui.waitFor(() -> "[0, 0, 4, 0]".equals(counts(f).toString()));
    }

    @Test
    public void periodCardIsSavedAndShared() throws Exception {
        add("run", "3.20", now - 1000, "");
        add("swim", "1.05", now - 2000, "");
        Fragment f = home();
        View v = f.getView();
        v.findViewById(R.id.img_time).performClick();
        ((ListView) v.findViewById(R.id.list_sports_time)).performItemClick(null, 3, 3);
        Ui.waitFor(() -> v.findViewById(R.id.lin_card).getVisibility() == View.VISIBLE);
        assertEquals("本月成绩", Fx.text(v, R.id.tv_sport_card_title));
        // 3.20 + 1.05 = 4.25 km over the 2 records.
        assertEquals("4.25公里", Fx.text(v, R.id.tv_sport_cart_kilo));
        assertEquals("2次运动 | ", Fx.text(v, R.id.tv_sport_cart_count));
        ListView rows = (ListView) v.findViewById(R.id.list_sports_card);
        // Row 1 is built straight from the adapter to check the swim record's icon.
        View swim = rows.getAdapter().getView(1, null, rows);
        assertEquals(R.drawable.sport_swim_l, Fx.res((ImageView) swim.findViewById(R.id.img_sprot_cart_sign)));

        // The folder cannot be made: the failure is told and nothing is shared.
        File dir = new File(Environment.getExternalStorageDirectory(), "Burn");
        // A plain file named Burn where the folder belongs makes creating that folder fail.
        assertTrue(dir.createNewFile());
        v.findViewById(R.id.img_card_share).performClick();
        Ui.waitFor(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(f.getActivity()).getNextStartedActivity());
        assertTrue(dir.delete());
        v.findViewById(R.id.img_card_share).performClick();
        Ui.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(f.getActivity()).getNextStartedActivity().getAction());
        // Exactly one picture is saved into the folder.
        assertEquals(1, dir.list().length);
        assertEquals(2, rows.getChildCount()); // the picture lists every sport
        // Sharing hides the card again.
        assertEquals(View.GONE, v.findViewById(R.id.lin_card).getVisibility());
    }

    @Test
    public void recordDetailDrawsTrackAndAsksForPhotoPermission() throws Exception {
        // Three GPS points as latitude and longitude strings.
        String track = "[[\"30.270000\",\"120.150000\"],[\"30.272000\",\"120.151000\"],[\"30.274000\",\"120.153000\"]]";
        add("run", "3.20", now, track);
        PlanDetailActivity a = Robolectric.buildActivity(PlanDetailActivity.class,
                new Intent(app, PlanDetailActivity.class).putExtra("planID", "p0")).setup().get();
        Ui.waitFor(() -> "3.20".equals(Fx.text(a, R.id.tv_sport_distance)));
        assertEquals("跑步", Fx.text(a, R.id.topbar_title));
        assertEquals("00:20:00", Fx.text(a, R.id.tv_sport_time));
        assertEquals("晨跑者", Fx.text(a, R.id.tv_nickname));
        // Centred on the mean of the converted (GCJ-02) points the track is drawn with.
        double lat = 0, lng = 0;
        for (double[] p : new double[][]{{30.27, 120.15}, {30.272, 120.151}, {30.274, 120.153}}) {
            CoordinateConverter cc = new CoordinateConverter(app);
            cc.from(CoordinateConverter.CoordType.GPS);
            cc.coord(new DPoint(p[0], p[1]));
            DPoint d = cc.convert();
            // Each converted point adds a third of its coordinates, so the sums end as the mean.
            lat += d.getLatitude() / 3;
            lng += d.getLongitude() / 3;
        }
        LatLng target = ((AMap) Fx.field(a, "aMap")).getCameraPosition().target;
        // The 1e-5° tolerance absorbs floating-point rounding between the test's sum and the
        // screen's.
        assertEquals(lat, target.latitude, 1e-5);
        assertEquals(lng, target.longitude, 1e-5);
        // The map has a height: both markers are on it, and the frame the screen draws next takes its shot.
        assertEquals(2, ((AMap) Fx.field(a, "aMap")).getMapScreenMarkers().size());
        a.findViewById(R.id.img_share).performClick();
        View window = a.getWindow().getDecorView();
        Ui.waitFor(() -> {
            // Each poll draws the whole window into a fresh bitmap. This gives the screen the
            // frame it waits for before the 保存成功 toast.
            window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
            return "保存成功".equals(ShadowToast.getTextOfLatestToast());
        });
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());

        a.findViewById(R.id.img_photo).performClick();
        // Item 0 without storage permission asks for it with request code 10002.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(10002, shadowOf(a).getLastRequestedPermission().requestCode);
        // Both permissions are denied, so a tip pointing to the app's permission settings is
        // shown.
        a.onRequestPermissionsResult(10002, perms, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(tip).getMessage().toString().contains("应用-Burn-权限"));
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.settle(50);
        Intent settings = Fx.started(a, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The tip's positive button opens this app's details page in Settings, addressed by a
        // package Uri.
        assertEquals("package:com.drarolia.burn", settings.getDataString());

        shadowOf(app).grantPermissions(perms);
        a.findViewById(R.id.img_photo).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // With both permissions granted, item 0 starts ACTION_PICK directly.
        Intent pick = Fx.started(a, Intent.ACTION_PICK);
        // The picked photo shows on the record.
        ImageView shown = (ImageView) a.findViewById(R.id.img_map_screen);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("src/main/res/drawable-xxhdpi/image_user.png").getAbsoluteFile())));
        // The picture is loaded through Glide, so the drawable's class name contains glide once it
        // lands.
        Ui.waitFor(() -> shown.getDrawable() != null && shown.getDrawable().getClass().getName().contains("glide"));

        // The camera is handed a Uri of the app's own files.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        a.findViewById(R.id.img_photo).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Item 1, with the camera granted, sends ACTION_IMAGE_CAPTURE whose EXTRA_OUTPUT is a
        // content Uri rather than a file one.
        Uri out = Fx.started(a, MediaStore.ACTION_IMAGE_CAPTURE).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", out.getScheme());
    }

    @Test
    public void recordWithoutTrackShowsCoverAndSharesIt() throws Exception {
        // An empty track gives the cover instead of a map.
        add("walk", "2.40", now, "");
        PlanDetailActivity a = Robolectric.buildActivity(PlanDetailActivity.class,
                new Intent(app, PlanDetailActivity.class).putExtra("planID", "p0")).setup().get();
        Ui.waitFor(() -> "步行".equals(Fx.text(a, R.id.topbar_title)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.lin_map_cover).getVisibility());
        // A walk record without a track shows the sport_indoor_n cover image.
        assertEquals(R.drawable.sport_indoor_n, Fx.res((ImageView) a.findViewById(R.id.img_map_cover)));
        // The folder cannot be made: the failure is told, nothing is shared, the button is back.
        File dir = new File(Environment.getExternalStorageDirectory(), "Burn");
        assertTrue(dir.createNewFile());
        a.findViewById(R.id.img_share).performClick();
        // This screen's failure toast is 存储失败, not the tab's 保存失败.
        Ui.waitFor(() -> "存储失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        // The share button comes back after the failure so sharing can be tried again.
        assertEquals(View.VISIBLE, a.findViewById(R.id.lin_share_btn).getVisibility());
        assertTrue(dir.delete());
        a.findViewById(R.id.img_share).performClick();
        Ui.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        // After success the button returns, and the latest toast is 存储到相册, which is shown after
        // 保存成功.
        Ui.waitFor(() -> a.findViewById(R.id.lin_share_btn).getVisibility() == View.VISIBLE);
        assertEquals("存储到相册", ShadowToast.getTextOfLatestToast());
    }
}
