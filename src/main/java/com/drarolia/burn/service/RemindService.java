package com.drarolia.burn.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import com.drarolia.burn.config.SystemConfig;

/**
 * App-wide location service, started at launch (IndexActivity): keeps SystemConfig.location
 * ("longitude,latitude") current from the GPS and network providers for the weather, the clocks
 * and the workout screens. With a network connection SportingActivity also uses it as the
 * workout's source (SystemConfig.serviceIntent); then its raw GPS fixes (WGS-84) go to the
 * workout screen as GpsLocationService's do. Network fixes are too coarse for a track.
 */
public class RemindService extends Service {
    private LocationManager lm;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            SystemConfig.location = location.getLongitude() + "," + location.getLatitude();
            if (LocationManager.GPS_PROVIDER.equals(location.getProvider()) && forWorkout()) {
                GpsLocationService.sendToWorkout(2, location);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Only GPS going off matters to the workout; the network provider going off is
            // ignored.
            if (LocationManager.GPS_PROVIDER.equals(provider) && forWorkout()) {
                GpsLocationService.sendToWorkout(3, null);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once in onCreate, so register and onDestroy use it without a null check.
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start registers again (a repeated request for the same listener replaces the
        // earlier one), so a start after the permission was granted gets what an earlier could not.
        register(LocationManager.GPS_PROVIDER, 1000, Manifest.permission.ACCESS_FINE_LOCATION);
        // Network every 10 s, GPS every 1 s, both with no minimum distance.
        register(LocationManager.NETWORK_PROVIDER, 10000, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The system restarts it after killing it, with a null intent, which onStartCommand does
        // not read.
        return START_STICKY;
    }

    /**
     * Registers for one provider when it exists and the permission (or fine location) is granted.
     * A provider switched off now still delivers once it is switched on. Until the first fix the
     * provider's last known location fills an empty SystemConfig.location.
     */
    private void register(String provider, long minTime, String permission) {
        // Fine location also covers coarse, so the network provider registers with either grant.
        if (!lm.getAllProviders().contains(provider) || (!granted(permission)
                && !granted(Manifest.permission.ACCESS_FINE_LOCATION))) {
            return;
        }
        // Without a Looper argument the updates come on the calling thread, the main thread for
        // onStartCommand.
        lm.requestLocationUpdates(provider, minTime, 0, listener);
        Location last = lm.getLastKnownLocation(provider);
        // Only fills an empty value, so a newer fix already there is kept.
        if (last != null && (SystemConfig.location == null || SystemConfig.location.length() == 0)) {
            SystemConfig.location = last.getLongitude() + "," + last.getLatitude();
        }
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True while SportingActivity chose this service as its location source. Without a network it
     * chose GpsLocationService, which then sends the fixes instead.
     */
    private boolean forWorkout() {
        Intent intent = SystemConfig.serviceIntent;
        // Compared by class name: an intent naming GpsLocationService, or with no component, gives
        // false.
        return intent != null && intent.getComponent() != null
                && RemindService.class.getName().equals(intent.getComponent().getClassName());
    }

    @Override
    public void onDestroy() {
        // One call removes both providers' registrations, since they share one listener.
        lm.removeUpdates(listener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
