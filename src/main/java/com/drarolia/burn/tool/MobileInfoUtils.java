/*
 * Opens a device maker's auto-start or background whitelist settings screen, chosen by matching
 * Build.MANUFACTURER, so the app may keep running during exercise. Fallbacks keep the tap from
 * doing nothing. The app's own details page is used when no maker matches or the maker's screen is
 * not installed. The general settings screen is used if starting the chosen Intent throws.
 */
package com.drarolia.burn.tool;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 打开各厂商的自启动/后台白名单设置页，让运动时不被系统休眠
 * </pre>
 */
public class MobileInfoUtils {

    /**
     * 按厂商打开自启动管理页；找不到时打开本应用的详情页
     */
    public static void jumpStartInterface(Context context) {
        Intent intent = new Intent();
        // NEW_TASK lets this start from a Context that is not an Activity, such as the application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lower-casing lets contains match any capitalisation; a null manufacturer becomes empty
        // and matches no branch.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        ComponentName component = null;
        // Branches are tried in order and the first substring match wins; each one names a single
        // maker's settings activity by package and class.
        if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
            component = new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        } else if (manufacturer.contains("xiaomi")) {
            component = new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity");
        } else if (manufacturer.contains("oppo")) {
            component = new ComponentName("com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity");
        } else if (manufacturer.contains("vivo")) {
            component = new ComponentName("com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity");
        } else if (manufacturer.contains("meizu")) {
            component = new ComponentName("com.meizu.safe",
                    "com.meizu.safe.permission.SmartBGActivity");
        } else if (manufacturer.contains("samsung")) {
            component = new ComponentName("com.samsung.android.sm_cn",
                    "com.samsung.android.sm.ui.ram.AutoRunActivity");
        } else if (manufacturer.contains("letv")) {
            component = new ComponentName("com.letv.android.letvsafe",
                    "com.letv.android.letvsafe.AutobootManageActivity");
        }
        if (component != null) {
            intent.setComponent(component);
        }
        // resolveActivity returns null when that class is missing on this device, so the app
        // details page replaces an Intent that would fail.
        if (component == null || intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // This is the last fallback when the chosen screen refuses to start, for example with
            // a SecurityException from an activity that is not exported.
            Intent settings = new Intent(Settings.ACTION_SETTINGS);
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(settings);
        }
    }
}
