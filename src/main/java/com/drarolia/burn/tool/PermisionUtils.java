/*
 * Requests the location permissions at run time when fine location has not been granted yet.
 */
package com.drarolia.burn.tool;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 运行时权限申请
 * </pre>
 */
public class PermisionUtils {

    /**
     * The user's answer reaches the Activity's onRequestPermissionsResult under this request code.
     */
    private static final int REQUEST_LOCATION = 1;
    private static final String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * 没有定位权限时申请
     */
    public static void verifyLocationPermissions(Activity activity) {
        // Only fine location is checked, but fine and coarse are requested together.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_LOCATION, REQUEST_LOCATION);
        }
    }
}
