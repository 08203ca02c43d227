/*
 * An Android service that receives GPS fixes from the LocationManager between start and stop. It
 * passes each fix, with a flag saying whether the device is moving, to every registered
 * ILocationUser in registration order. Clients in the same process bind, get the instance through
 * LocalBinder, register users and then call start. stop removes this listener from the
 * LocationManager, so no further fixes arrive.
 */
package com.plugin.deliverdd.lib.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.plugin.deliverdd.lib.location.interfaces.ILocationService;
import com.plugin.deliverdd.lib.location.interfaces.ILocationUser;

import java.util.ArrayList;

/**
 * Receives GPS fixes from Android while started and hands each one to every registered user.
 */
public class LocationService extends Service implements ILocationService, LocationListener {

    // Android skips fixes that come sooner than this after the last one.
    private static final long MIN_TIME_BETWEEN_FIXES = 1000;
    /**
     * Zero disables the distance filter, so a fix that has not moved still arrives.
     */
    private static final float MIN_DISTANCE_BETWEEN_FIXES = 0;
    // A fix reporting more metres per second than this counts as moving.
    private static final float MIN_WALKING_SPEED = 0.5f;

    /**
     * getService returns this instance itself, which only works for callers in the same process.
     */
    private final IBinder _mBinder = new LocalBinder();
    /**
     * Registered users are never removed.
     */
    private final ArrayList<ILocationUser> _locationUsers = new ArrayList<>();

    public class LocalBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    /**
     * A user already registered is not added again.
     */
    @Override
    public void addLocationListener(ILocationUser user) {
        // Duplicates are detected with equals.
        if (!_locationUsers.contains(user)) {
            _locationUsers.add(user);
        }
    }

    public void start() {
        // Needs location permission at run time; without it requestLocationUpdates throws
        // SecurityException.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BETWEEN_FIXES, MIN_DISTANCE_BETWEEN_FIXES, this);
        Log.i(this.getClass().getName(), "GPS updates started");
    }

    public void stop() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Removes every request made for this listener, so it also undoes repeated start calls.
        locationManager.removeUpdates(this);
        Log.i(this.getClass().getName(), "GPS updates stopped");
    }

    @Override
    public void onLocationChanged(Location location) {
        // Speed is in metres per second and is 0 when the fix has none. Because the comparison is
        // strict, 1.4 counts as moving while 0.5 and 0 do not.
        boolean isMoving = location.getSpeed() > MIN_WALKING_SPEED;
        for (ILocationUser user : _locationUsers) {
            user.onLocation(location, isMoving);
        }
    }

    /**
     * Provider status and on/off changes are ignored; only fixes matter.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every intent gets the same binder.
        return _mBinder;
    }
}
