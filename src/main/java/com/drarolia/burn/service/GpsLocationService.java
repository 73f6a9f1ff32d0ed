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
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.ContextCompat;

import com.drarolia.burn.activity.plan.SportingActivity;
import com.drarolia.burn.config.SystemConfig;

/**
 * Workout location source without a network connection (SportingActivity.initLocation): raw
 * GPS fixes (WGS-84, converted by the screens for the map) go to the workout screen and to
 * SystemConfig.location. Started and stopped by SportingActivity on start, pause and end.
 */
public class GpsLocationService extends Service {
    private LocationManager lm;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Longitude first, then latitude; readers split on the comma in that order.
            SystemConfig.location = location.getLongitude() + "," + location.getLatitude();
            sendToWorkout(2, location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Code 3 carries no fix, so currentLocation keeps the last one.
            sendToWorkout(3, null);
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart after a pause reaches onStartCommand again; the listener is registered once.
        // Without the location permission there is nothing to register.
        if (lm == null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // About one fix per 1000 ms with no minimum distance, so every fix is delivered
            // however small the move.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener);
        }
        // Only a running workout restarts it, so the system does not.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (lm != null) {
            // lm is cleared so a later start registers the listener again.
            lm.removeUpdates(listener);
            lm = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The channel SportingActivity reads: arg1 = -1 marks a location message (other values are
     * timer ticks), arg2 = 2 a new fix in SportingActivity.currentLocation, 3 GPS switched off.
     * Nothing is sent while no workout screen has been created.
     */
    static void sendToWorkout(int code, Location location) {
        // Read once, so the check and the send use the same handler even if the field changes
        // between them.
        Handler handler = SportingActivity.mHandler;
        if (handler == null) {
            return;
        }
        if (location != null) {
            // Written before the message is sent, so the handler finds this fix when it runs.
            SportingActivity.currentLocation = location;
        }
        Message msg = Message.obtain();
        msg.arg1 = -1;
        msg.arg2 = code;
        handler.sendMessage(msg);
    }
}
