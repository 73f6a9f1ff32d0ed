/*
 * Static helpers with no instance state, shared across screens. Their only shared data are the
 * compiled phone pattern and the weekday name table. Both getcycles and
 * timestamp2StringForWeekTime index that table with 0 for Sunday through 6 for Saturday. Request
 * parameters are built by creating a map with getEmptyIdentityHashMap and passing it to
 * setVersionInfo, which adds the version, platform, device id and login token. The other groups
 * format and parse times with a new Locale.CHINA SimpleDateFormat per call, show toasts and a
 * progress dialog, validate EditText input, check network state and permissions, and map skycon
 * weather codes to text and drawable ids.
 */
package com.drarolia.burn.tool;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.drarolia.burn.R;
import com.drarolia.burn.entity.Login;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 通用工具：提示、校验、时间格式、网络与权限检查、天气图标
 * </pre>
 */
public class Waiter {

    /** 大陆手机号：1 开头，第二位 3-9，共 11 位 */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    /** 周期 id 0..6 对应的名称，0 为周日 */
    private static final String[] WEEK_NAMES = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    // ---------------------------------------------------------------- 网络请求参数

    /**
     * 以引用比较键的空参数表，调用方与 setVersionInfo 的同名键可以并存
     */
    public static Map<String, Object> getEmptyIdentityHashMap() {
        // IdentityHashMap compares keys by reference, so two keys with equal text stay as separate
        // entries only when they are distinct String objects. String literals with the same text
        // are interned, so putting the same literal twice still replaces the first value.
        return new IdentityHashMap<String, Object>();
    }

    /**
     * 加入版本、平台、设备号，以及已登录时的 access_token。context 与 app 都可以为 null
     */
    public static Map<String, Object> setVersionInfo(Map<String, Object> map, Context context, Application app) {
        // The activity context is preferred, and the application is only a fallback for reading
        // package info. When only app is given, the version keys are added but deviceId is not.
        Context c = context != null ? context : app;
        if (c != null) {
            try {
                PackageInfo info = getAppPackageInfo(c);
                map.put("version", info.versionName);
                map.put("versionCode", info.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Added unconditionally, even when both contexts are null.
        map.put("platform", "android");
        if (context != null) {
            map.put("deviceId", getDeviceId(context));
        }
        // The token is read from the Login singleton on every call, and access_token is left out
        // while the token is null.
        String token = Login.getInstance().getAccess_token();
        if (token != null) {
            map.put("access_token", token);
        }
        // Returns the same map it was given, so the call can be nested in an expression.
        return map;
    }

    public static PackageInfo getAppPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        // Flags 0 request only the basic package info, which includes versionName and versionCode.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /**
     * 设备标识（ANDROID_ID）
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean netWorkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when the service is unavailable instead of throwing.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Reports only that an active network is connected, not that a server is reachable.
        return info != null && info.isConnected();
    }

    // ---------------------------------------------------------------- 提示与对话框

    public static void alertErrorMessage(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void alertErrorMessageCenter(String message, Context context) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 底部提示，yOffset 为距底部的像素
     */
    public static void alertErrorMessageBottom(String message, Context context, int yOffset) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        // yOffset lifts the toast from the bottom edge in pixels; a dp value can be converted
        // first with dip2px.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, yOffset);
        toast.show();
    }

    /**
     * 等待对话框，由调用方 show()
     */
    public static Dialog initProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        // Touching outside does not dismiss the dialog, but the back key still can, because
        // setCancelable is left at its default.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    // ---------------------------------------------------------------- 输入校验

    /**
     * 输入框不为空；为空时在输入框上提示
     */
    public static boolean CheckEditText(EditText edt) {
        // The text is trimmed, so input made only of spaces counts as empty.
        if (edt.getText().toString().trim().length() > 0) {
            return true;
        }
        CharSequence hint = edt.getHint();
        // The field's hint is reused as the error text, and the fixed message is used only when
        // there is no hint.
        edt.setError(TextUtils.isEmpty(hint) ? "不能为空" : hint);
        edt.requestFocus();
        return false;
    }

    /**
     * 11 位大陆手机号，如 13800000000
     */
    public static boolean isPhone(EditText edt) {
        // The text is trimmed first, so " 13800000000 " passes. "12800000000" fails because the
        // second digit must be 3 to 9, and a "+86" prefix fails too.
        return PHONE.matcher(edt.getText().toString().trim()).matches();
    }

    // ---------------------------------------------------------------- 时间

    /**
     * "yyyy-MM-dd HH:mm" 转毫秒
     */
    public static long StringForDate2timestamp(String date) {
        try {
            // Parses in the device time zone. DateFormat.parse only needs a matching prefix, so
            // trailing seconds are ignored. On failure the method returns 0.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 秒数转 "HH:mm:ss"
     */
    public static String second2StringForHour(int seconds) {
        // 3725 becomes "01:02:05". Hours do not wrap at 24, so 90000 becomes "25:00:00".
        return String.format(Locale.CHINA, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /**
     * 毫秒转 "HH:mm"（天气预报时刻）
     */
    public static String timestamp2StringForHour(Long time) {
        return new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(time));
    }

    /**
     * 毫秒转 "yyyy-MM-dd HH:mm:ss"
     */
    public static String timestamp2StringForTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(time));
    }

    public static String timestamp2StringForDate(Long time, String pattern) {
        // pattern is any SimpleDateFormat pattern; an invalid one throws IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }

    /**
     * 运动记录时间，如 "05-16 周三 08:30"。weekday 为 0(或7)=周日、1=周一…6=周六，
     * 为空时按日期计算
     */
    public static String timestamp2StringForWeekTime(Long time, Integer weekday) {
        Date date = new Date(time);
        int day;
        if (weekday != null) {
            // Taking the value modulo 7 lets both 0 and 7 select Sunday. The given weekday is used
            // as is, even if it does not match the date.
            day = weekday % 7;
        } else {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives the
            // WEEK_NAMES index.
            day = c.get(Calendar.DAY_OF_WEEK) - 1;
        }
        return new SimpleDateFormat("MM-dd", Locale.CHINA).format(date) + " " + WEEK_NAMES[day] + " "
                + new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
    }

    /**
     * 距今的分钟数。age 为 "yyyy-MM-dd HH:mm:ss"，可带时区后缀如 "+0800"（前面可有空格），
     * 不带时按本机时区；无法解析时返回 Integer.MAX_VALUE，视为早已超时
     */
    public static int getMinutesSince(String age) {
        String s = age.trim();
        SimpleDateFormat format;
        // The suffix must be a sign followed by exactly four digits at the end.
        if (s.matches(".*[+-]\\d{4}$")) {
            // Any spaces before the offset are collapsed to a single space, so "yyyy-MM-dd
            // HH:mm:ss+0800" and "yyyy-MM-dd HH:mm:ss  +0800" both fit the " Z" pattern.
            s = s.substring(0, s.length() - 5).trim() + " " + s.substring(s.length() - 5);
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.CHINA);
        } else {
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        }
        try {
            long then = format.parse(s).getTime();
            // Integer division truncates, so 119 seconds gives 1 minute. A time in the future
            // gives a negative count.
            return (int) ((System.currentTimeMillis() - then) / 60000);
        } catch (ParseException e) {
            e.printStackTrace();
            // The largest int makes any "older than N minutes" comparison count as expired.
            return Integer.MAX_VALUE;
        }
    }

    /**
     * 当前月份向前 offset 个月的 "yyyy-MM-01"
     */
    public static String yearAndMonth(int offset) {
        Calendar c = Calendar.getInstance();
        // Forcing day 1 makes the output always end in -01. Offset 0 is the current month and 1
        // the previous one, and the year carries over, so offset 1 in January yields December of
        // the year before.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(c.getTime());
    }

    /**
     * 周期 "0,3," 转 "周日 周三"，七天都选时为 "每天"
     */
    public static String getcycles(String cycles) {
        if (cycles == null) {
            return "";
        }
        boolean[] checked = new boolean[7];
        int count = 0;
        for (String id : cycles.split(",")) {
            id = id.trim();
            // Only single characters from 0 to 6 are counted, and a repeated id is counted once.
            // Entries such as 7 or 12 are skipped.
            if (id.length() == 1 && id.charAt(0) >= '0' && id.charAt(0) <= '6' && !checked[id.charAt(0) - '0']) {
                checked[id.charAt(0) - '0'] = true;
                count++;
            }
        }
        // count reaches 7 only when every weekday appeared at least once.
        if (count == 7) {
            return "每天";
        }
        StringBuilder sb = new StringBuilder();
        // Output always runs from Sunday onward whatever the input order, so "3,0" gives "周日 周三".
        // Input with no valid ids gives an empty string.
        for (int i = 0; i < 7; i++) {
            if (checked[i]) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(WEEK_NAMES[i]);
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- 视图

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 10dp at
        // density 2.75 is 27.5, plus 0.5 gives 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 列表全部行与分隔线的高度之和
     */
    public static int getTotalHeightofListView(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            // A list without an adapter has height 0.
            return 0;
        }
        // Rows are measured against the list's width at call time, capped with AT_MOST.
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A fresh view is built for every row because convertView is null, so the cost grows
            // with the item count.
            View item = adapter.getView(i, null, listView);
            // An UNSPECIFIED height spec lets each row report its natural height.
            item.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        // Only the gaps between rows get a divider, and list padding is not included. Three rows
        // of 100px with a 2px divider give 304.
        return height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
    }

    // ---------------------------------------------------------------- 权限

    /**
     * 应用需要而尚未授予的运行时权限
     */
    public static String[] checkPermission(Activity activity) {
        // The checked set is fixed to these three permissions.
        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA};
        List<String> denied = new ArrayList<String>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                denied.add(p);
            }
        }
        // The array is empty when all three are granted.
        return denied.toArray(new String[denied.size()]);
    }

    /**
     * 悬浮窗权限（AppOps）
     */
    public static boolean isFloatWindowOpAllowed(Context context) {
        // Below API 23 the method returns true without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // Only MODE_ALLOWED counts as granted; MODE_DEFAULT or MODE_ERRORED returns false.
            return ops.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(),
                    context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        }
        // 6.0 以下安装时即授予
        return true;
    }

    public static boolean isNotificationEnabled(Context context) {
        // Reflects the user's notification switch for this app.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * 定位权限已授予
     */
    public static boolean locAvailable(Context context) {
        // Either fine or coarse location is enough.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // ---------------------------------------------------------------- 天气（彩云天气 skycon）

    public static String weatherSkycon(String skycon) {
        if (skycon == null) {
            return "";
        }
        // A string switch matches with equals, so codes are case-sensitive, and any code not
        // listed maps to an empty string.
        switch (skycon) {
            case "CLEAR_DAY":
            case "CLEAR_NIGHT":
                // Day and night variants share one label here, although they have separate icons
                // below.
                return "晴";
            case "PARTLY_CLOUDY_DAY":
            case "PARTLY_CLOUDY_NIGHT":
                return "多云";
            case "CLOUDY":
                return "阴";
            case "RAIN":
                return "雨";
            case "SNOW":
                return "雪";
            case "WIND":
                return "大风";
            case "HAZE":
                return "雾霾";
            case "FOG":
                return "雾";
            default:
                return "";
        }
    }

    /**
     * 彩色天气图标；未知天气为 0（不显示图标）
     */
    public static int weatherSkyconImg(String skycon) {
        // 0 is never a valid resource id, so callers can test for it before setting an image.
        if (skycon == null) {
            return 0;
        }
        switch (skycon) {
            case "CLEAR_DAY":
                return R.drawable.weather_clear_day;
            case "CLEAR_NIGHT":
                return R.drawable.weather_clear_night;
            case "PARTLY_CLOUDY_DAY":
                return R.drawable.weather_partly_cloudy_day;
            case "PARTLY_CLOUDY_NIGHT":
                return R.drawable.weather_partly_cloudy_night;
            case "CLOUDY":
                return R.drawable.weather_cloudy;
            case "RAIN":
                return R.drawable.weather_rain;
            case "SNOW":
                return R.drawable.weather_snow;
            case "WIND":
                return R.drawable.weather_wind;
            case "HAZE":
            // HAZE and FOG get different text but share one icon.
            case "FOG":
                return R.drawable.weather_haze;
            default:
                return 0;
        }
    }

    /**
     * 灰色天气图标；未知天气为 0
     */
    public static int weatherSkyconImgGray(String skycon) {
        // Mirrors weatherSkyconImg code for code with the gray drawables, so a new skycon needs a
        // case in all three switches.
        if (skycon == null) {
            return 0;
        }
        switch (skycon) {
            case "CLEAR_DAY":
                return R.drawable.weather_clear_day_gray;
            case "CLEAR_NIGHT":
                return R.drawable.weather_clear_night_gray;
            case "PARTLY_CLOUDY_DAY":
                return R.drawable.weather_partly_cloudy_day_gray;
            case "PARTLY_CLOUDY_NIGHT":
                return R.drawable.weather_partly_cloudy_night_gray;
            case "CLOUDY":
                return R.drawable.weather_cloudy_gray;
            case "RAIN":
                return R.drawable.weather_rain_gray;
            case "SNOW":
                return R.drawable.weather_snow_gray;
            case "WIND":
                return R.drawable.weather_wind_gray;
            case "HAZE":
            case "FOG":
                return R.drawable.weather_haze_gray;
            default:
                return 0;
        }
    }
}
