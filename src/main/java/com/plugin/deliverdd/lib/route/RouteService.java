/*
 * Records a route as a bound Android service. On creation it binds to LocationService and opens
 * the location, route and geofence stores, and once the binding connects it builds a
 * GeoFenceService and resumes any unfinished route. start opens a new route, and startOrContinue
 * registers this service for location fixes and the Cordova provider as a geofence listener. Each
 * fix is stored unless paused. While moving, the distance from the previous fix is added to the
 * route's kilometre and calorie totals, saved, and pushed to the Cordova provider. finish stops
 * tracking, closes the route and clears geofences.
 */
package com.plugin.deliverdd.lib.route;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.plugin.deliverdd.lib.cordova.CordovaProvider;
import com.plugin.deliverdd.lib.data.dal.MySQLiteHelper;
import com.plugin.deliverdd.lib.data.geofence.GeoFenceProvider;
import com.plugin.deliverdd.lib.data.location.LocationProvider;
import com.plugin.deliverdd.lib.data.route.Route;
import com.plugin.deliverdd.lib.data.route.RouteProvider;
import com.plugin.deliverdd.lib.geofence.GeoFenceService;
import com.plugin.deliverdd.lib.location.LocationService;
import com.plugin.deliverdd.lib.location.interfaces.ILocationUser;

import java.util.Date;
import java.util.List;

public class RouteService extends Service implements ILocationUser {

    // Kilocalories an adult of about 70 kg burns walking one kilometre.
    private static final double KCAL_PER_KILOMETER_WALKED = 50;

    private final IBinder _mBinder = new LocalBinder();
    public GeoFenceService geofenceService;
    public CordovaProvider cordovaProvider;
    private LocationService _locationService;
    public boolean isDebugActivity;
    /**
     * Set and cleared by the connection callbacks; start throws until it is true.
     */
    private boolean _serviceIsBound;
    /**
     * While true, fixes are neither stored nor added to the totals, but the last known location
     * still advances.
     */
    private boolean _pause;
    private LocationProvider _locationDbProvider;
    /**
     * Previous fix, used as the start point of each distance step.
     */
    private Location _lastKnownLocation;
    private GeoFenceProvider _geoFenceDbProvider;
    private RouteProvider _routeDbProvider;
    private Route _currentRoute;

    public RouteService() {
        isDebugActivity = false;
        _serviceIsBound = false;
        _pause = false;
        this._locationDbProvider = null;
        this._geoFenceDbProvider = null;
        this._routeDbProvider = null;
    }

    /**
     * Lets clients in the same process bind and call this instance directly.
     */
    public class LocalBinder extends Binder {
        public RouteService getService() {
            return RouteService.this;
        }
    }

    @Override
    public void onCreate() {

        // Binding is asynchronous, so the connection callback that uses the providers below
        // arrives after they are created.
        bindService();
        try {
            this._locationDbProvider = new LocationProvider(this);
            this._routeDbProvider = new RouteProvider(this);
            this._geoFenceDbProvider = new GeoFenceProvider(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(this.getClass().getName(),"Service Created");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed while started.
        return START_STICKY;
    }

    public void start(long startMessageId) throws Exception {

        if(this._serviceIsBound) {
            // A second start with the same start message id as the current route is rejected.
            if(this._currentRoute != null &&
                    this._currentRoute._startMessageId == startMessageId) {
                throw new Exception("Last route not finished");
            }

            // Before the new route is opened, the whole store is cleared if any saved route
            // started 7 or more days ago.
            ClearDatabase(7);

            this._currentRoute = this._routeDbProvider.startRoute(startMessageId);
            startOrContinue();

            Log.i(this.getClass().getName(),"Start route");
        } else {
            throw new Exception("Service not ready yet");
        }
    }

    public void startOrContinue() {
        this.geofenceService.addGeoFenceListener(cordovaProvider);
        this._locationService.addLocationListener(this);
        this._locationService.start();
    }

    public void pause() {
        this._pause = true;
    }

    public void resume() {
        this._pause = false;
    }

    public void finish() throws Exception {
        // Requires a current route, whose end time is set to now before it is saved as finished.
        this._locationService.stop();
        this._currentRoute .setEndTime(new Date().getTime());
        this._routeDbProvider.finishRoute(this._currentRoute );
        this.geofenceService.clear();
        this._geoFenceDbProvider.clear();
    }

    public void onLocation(Location location, boolean isMoving) {
        Log.i(this.getClass().getName(), "Location Recieved: lat:" + location.getLatitude() + " lng:" + location.getLongitude());
        Log.i(this.getClass().getName(), "Is Moving: " + isMoving);

        if(!_pause) {
            // Every unpaused fix is stored, moving or not; only moving fixes change the totals.
            this._locationDbProvider.AddPosition(this._currentRoute, location);
            if(isMoving) {
                updateRoute(location);
                Log.i(this.getClass().getName(), "Route Calories and Kilometers update");
            }
        }

        // Updated even while paused, so after resume the next step is measured from the latest
        // fix, not from where the pause began.
        _lastKnownLocation = location;
    }

    private void updateRoute(Location location) {
        // The first fix has no predecessor to measure from, and debug activity leaves the totals
        // unchanged.
        if(this._lastKnownLocation == null || this.isDebugActivity) {
            return;
        }

        double calories = this._currentRoute._calories + this.getBurnedCalories(location);
        this._currentRoute.setCalories(calories);
        if (this.cordovaProvider != null) {
            this.cordovaProvider.onCalorieUpdate(calories);
        }

        float kilometers = this._currentRoute._kilometers + this.getKilometers(location);
        this._currentRoute.setKilometers(kilometers);
        if (this.cordovaProvider != null) {
            this.cordovaProvider.onDistanceUpdate(kilometers);
        }

        // Both new totals are saved together after being pushed to the provider.
        this._routeDbProvider.update(this._currentRoute);

    }

    private float getKilometers(Location location) {
        // distanceTo returns metres, so a 1500 m step gives 1.5 km.
        return location.distanceTo(this._lastKnownLocation) / 1000;
    }

    private double getBurnedCalories(Location location) {
        // At the fixed rate, a 1.5 km step adds 1.5 × 50 = 75 kcal; the distance is computed again
        // here rather than reused.
        return this.getKilometers(location) * KCAL_PER_KILOMETER_WALKED;
    }

    public Route GetCurrentRoute(){
        return _currentRoute;
    }

    private void bindService() {
        Intent serviceIntent = new Intent(this.getBaseContext(), LocationService.class);
        this.bindService(serviceIntent, mConnection, BIND_AUTO_CREATE);
    }

    ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            // Marks the service ready before handing it over, so start calls succeed from here on.
            _serviceIsBound = true;
            onServiceReady(binder.getService());
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // After a disconnect, start throws again until the binding reconnects.
            _serviceIsBound = false;
        }
    };

    public void onServiceReady(LocationService locationService){
        Log.i(this.getClass().getName(),"LocationService Ready");
        this._locationService = locationService;
        this.geofenceService = new GeoFenceService(_locationService,_geoFenceDbProvider);
        // An unfinished route is resumed only if its end time is 0, as a null one reads.
        this._currentRoute = this._routeDbProvider.getUnfinishedRoute();
        if(this._currentRoute != null){
            if(this._currentRoute._endTime == 0) {
                Log.i(this.getClass().getName(), "Route continue with id: " + this._currentRoute._id);
                this.startOrContinue();
            }
        }
    }

    /**
     * Compares each saved route's start time with now and clears the database once one is at least
     * the given number of days old.
     */
    public void ClearDatabase(int days){
        List<Route> routes = this._routeDbProvider.GetAllRoutes();
        if(routes.size() == 0){
            return;
        }

        long now = new Date().getTime();
        for(Route route : routes){
            long delta = now - route.getStartTime();

            // 24L keeps the product in long: 7 days is 604,800,000 ms, while in int arithmetic 25
            // days would already overflow.
            if(delta >= days * 24L * 60 * 60 * 1000){
                MySQLiteHelper sqLiteHelper = new MySQLiteHelper(this);
                // One old route is enough to clear everything, so the loop stops here.
                sqLiteHelper.ClearAll();
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.i(this.getClass().getName(),"Service Destroyed");
        // Releases the binding made in onCreate.
        this.unbindService(mConnection);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return _mBinder;
    }
}
