package com.plugin.deliverdd;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.plugin.deliverdd.lib.data.dal.MySQLiteHelper;
import com.plugin.deliverdd.lib.location.LocationService;
import com.plugin.deliverdd.lib.route.RouteService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, for the example and the tests. Android's part is played by Robolectric: an
 * activity, and the plugin's two services created and bound as Android does it. Cordova's part:
 * the plugin is created and initialized, actions are sent as the app's JavaScript sends them, and
 * every result that reaches a callback is printed and kept.
 */
public class CordovaHost implements CordovaInterface, CordovaWebView {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final DeliverddPlugin plugin = new DeliverddPlugin();
    public final LocationService locationService;
    private final Map<String, List<PluginResult>> _results = new HashMap<>();
    private int _callbacks = 0;
    private long _fixTime = System.currentTimeMillis();
    private final boolean _appStarted;

    public CordovaHost(boolean locationGranted) {
        this(locationGranted, true);
    }

    /**
     * Without the app, Android creates the services alone, as when it recreates them.
     */
    public CordovaHost(boolean locationGranted, boolean appStarted) {
        Application app = activity.getApplication();
        if (locationGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        ServiceController<LocationService> location = Robolectric.buildService(LocationService.class);
        ServiceController<RouteService> route = Robolectric.buildService(RouteService.class);
        register(app, location.get());
        register(app, route.get());
        locationService = location.create().get();
        // On a device the plugin's connection to RouteService arrives before RouteService's own
        // connection to LocationService.
        _appStarted = appStarted;
        if (appStarted) {
            plugin.initialize(this, this);
        }
        route.create();
        idle();
    }

    private static void register(Application app, Service service) {
        Intent intent = new Intent(app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    /**
     * Sends one action as cordova.exec does and returns the results that reach its callback.
     */
    public List<PluginResult> exec(String action, String args) throws JSONException {
        String callbackId = action + (++_callbacks);
        List<PluginResult> results = new ArrayList<>();
        _results.put(callbackId, results);
        System.out.println("exec " + action + " " + args);
        if (!plugin.execute(action, new JSONArray(args), new CallbackContext(callbackId, this))) {
            System.out.println(callbackId + ": unknown action");
        }
        idle();
        return results;
    }

    @Override
    public void sendPluginResult(PluginResult result, String callbackId) {
        System.out.println(callbackId + ": " + result.getStatus() + " " + result.getMessage());
        _results.computeIfAbsent(callbackId, id -> new ArrayList<>()).add(result);
    }

    public static String fence(long id, double latitude, double longitude, int radius) {
        return "[{\"id\": " + id + ", \"radius\": " + radius + ", \"latitude\": " + latitude + ", \"longitude\": " + longitude + "}]";
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    /**
     * One GPS fix, a few seconds after the one before, through Android's LocationManager.
     */
    public void fix(double latitude, double longitude, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setTime(_fixTime += 5000);
        location.setElapsedRealtimeNanos(_fixTime * 1000000);
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    public LocationManager locationManager() {
        return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Cordova destroys the plugin and the process ends: Android drops its GPS requests and the
     * shared database instance goes with it.
     */
    public void stop() {
        if (_appStarted) {
            plugin.onDestroy();
        }
        locationManager().removeUpdates(locationService);
        ReflectionHelpers.setStaticField(MySQLiteHelper.class, "INSTANCE", null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
