/*
 * Bridges Cordova plugin calls to a bound RouteService. Action methods parse JSON arguments,
 * forward them to the service or to the geofence service it holds, and answer through the caller's
 * callback context. Listener methods store long-lived callback contexts under event names in a
 * CordovaCallbackHandler. The event methods look those contexts up and send results that keep the
 * callback open. The service reference arrives asynchronously after the constructor binds, so
 * route and geofence calls depend on that connection. Exceptions become error callbacks and are
 * also pushed as stack traces to the onError listener.
 */
package com.plugin.deliverdd.lib.cordova;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;

import com.goebl.simplify.Point3D;
import com.goebl.simplify.Simplify3D;
import com.plugin.deliverdd.lib.data.dal.MySQLiteHelper;
import com.plugin.deliverdd.lib.data.geofence.GeoFence;
import com.plugin.deliverdd.lib.data.geofence.GeoFenceProvider;
import com.plugin.deliverdd.lib.data.location.LocationProvider;
import com.plugin.deliverdd.lib.data.location.Position;
import com.plugin.deliverdd.lib.data.route.Route;
import com.plugin.deliverdd.lib.geofence.interfaces.IGeoFenceUser;
import com.plugin.deliverdd.lib.route.RouteService;
import com.plugin.deliverdd.lib.route.interfaces.IRouteUser;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaProvider implements IGeoFenceUser, IRouteUser
{
    /**
     * Stays null until onServiceConnected runs. Until then, any call that dereferences it throws,
     * and the surrounding catch turns that into an error callback.
     */
    private RouteService _routeService = null;
    private CordovaInterface _cordovaInterface;
    /**
     * Maps event names such as onGeoFence and onError to the JavaScript callbacks registered
     * through the listener methods below.
     */
    private CordovaCallbackHandler callbackHandler = new CordovaCallbackHandler();

    public CordovaProvider(CordovaInterface cordovaInterface)
    {
        _cordovaInterface = cordovaInterface;

        Activity activity = cordovaInterface.getActivity();
        Intent intent = new Intent(activity.getBaseContext(), RouteService.class);
        // Binding is asynchronous: the service arrives later through mConnection, and
        // BIND_AUTO_CREATE creates the service if it is not running yet.
        activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void addGeoFence(JSONArray args, CallbackContext callbackContext)
    {
        try {
            // Only the first array element is read. A null result from parsing is answered with an
            // error message rather than an exception.
            GeoFence fence = GeoFence.parse(args.getJSONObject(0));

            if (fence != null) {
                _routeService.geofenceService.addGeoFence(fence);
                callbackContext.success();
            } else {
                callbackContext.error("Geen geldige geofence");
            }
        }
        catch (Exception ex) {
            ReportError(ex);
            callbackContext.error(ex.getMessage());
        }
    }

    public void removeGeoFence(JSONArray args, CallbackContext callbackContext)
    {
        try {
            JSONObject params = args.getJSONObject(0);
            // getInt throws when the id key is missing or not numeric, and that lands in the catch
            // below.
            int id = params.getInt("id");

            _routeService.geofenceService.removeGeoFence(id);
            callbackContext.success();
        }
        catch (Exception ex) {
            ReportError(ex);
            callbackContext.error(ex.getMessage());
        }
    }

    public void onError(CallbackContext callbackContext)
    {
        // Registering again under the same name replaces the stored context, so only the most
        // recent JavaScript listener for each event receives results.
        callbackHandler.addCallback("onError", callbackContext);
    }

    public void onGeoFence(CallbackContext callbackContext)
    {
        callbackHandler.addCallback("onGeoFence", callbackContext);
    }

    public void onCalorieUpdate(CallbackContext callbackContext)
    {
        callbackHandler.addCallback("onCalorieUpdate", callbackContext);
    }

    public void onDistanceUpdate(CallbackContext callbackContext)
    {
        callbackHandler.addCallback("onDistanceUpdate", callbackContext);
    }

    public void openPDF(JSONArray args, CallbackContext callbackContext)
    {
        try {
            JSONObject params = args.getJSONObject(0);
            String url = params.getString("url");
            File outputDir = _cordovaInterface.getActivity().getExternalCacheDir();
            // createTempFile adds its own generated part after the timestamp prefix and places the
            // file in the app's external cache directory.
            File outputFile = File.createTempFile(new Date().getTime() +  "-temp", "pdf", outputDir);

            // The download runs on the calling thread and must complete before the viewer intent
            // is built.
            FileUtils.copyURLToFile(new URL(url), outputFile);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(outputFile), "application/pdf");
            // NO_HISTORY keeps the viewer activity out of the back stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            // The chooser lists apps that handle application/pdf. If there is none, startActivity
            // throws ActivityNotFoundException, which is only reported.
            Intent target = Intent.createChooser(intent, "Open File");
            try {
                _cordovaInterface.getActivity().startActivity(target);
            } catch (ActivityNotFoundException e) {
                ReportError(e);
            }
        }
        catch (Exception ex) {
            ReportError(ex);
        }

        // Reached on every path, so the caller sees success even when the download or viewer
        // launch failed. Those failures reach only the onError listener.
        callbackContext.success();
    }

    public void initialize(CallbackContext callbackContext)
    {
        try {
            // Permissions are requested only when both fine and coarse location are missing.
            // Success is returned at once, without waiting for the user's answer.
            if (ActivityCompat.checkSelfPermission(_cordovaInterface.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(_cordovaInterface.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The two separate requests share the same request code.
                ActivityCompat.requestPermissions(_cordovaInterface.getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 225);
                ActivityCompat.requestPermissions(_cordovaInterface.getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 225);
            }
            callbackContext.success();
        }
        catch (Exception ex) {
            ReportError(ex);
            callbackContext.error(ex.getMessage());
        }
    }

    public void hasPermission(CallbackContext callbackContext)
    {
        try {
            // Both permissions must be granted for success. Having only one of them yields the
            // error.
            if (ActivityCompat.checkSelfPermission(_cordovaInterface.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(_cordovaInterface.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callbackContext.success();
            } else {
                callbackContext.error("No Permission");
            }
        }
        catch (Exception ex) {
            ReportError(ex);
            callbackContext.error(ex.getMessage());
        }
    }

    public void requestPermission(CallbackContext callbackContext)
    {
        try {
            // This requests permission when either fine or coarse location is missing. In that
            // case this callback gets "No Permission", and success is sent only when both are
            // already granted.
            if (ActivityCompat.checkSelfPermission(_cordovaInterface.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(_cordovaInterface.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(_cordovaInterface.getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 225);
                ActivityCompat.requestPermissions(_cordovaInterface.getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 225);
                callbackContext.error("No Permission");
            } else {
                callbackContext.success();
            }


        }
        catch (Exception ex) {
            ReportError(ex);
            callbackContext.error(ex.getMessage());
        }
    }

    public void getVersion(CallbackContext callbackContext)
    {
        try {
            // The version is returned as a fixed string literal.
            callbackContext.success("1.0.8");
        }
        catch (Exception ex) {
            ReportError(ex);
            callbackContext.error(ex.getMessage());
        }
    }

    public void onAllGeoFencesVisited(CallbackContext callbackContext)
    {
        // Follows the same registration pattern as the other listeners. onAllGeoFencesVisited
        // below reads the stored context.
        callbackHandler.addCallback("onAllGeoFencesVisited", callbackContext);
    }

    public void start(JSONArray args, CallbackContext callbackContext)
    {
        try {
            JSONObject params = args.getJSONObject(0);
            // getLong throws when startMessageId is missing or not numeric, so the route is not
            // started without it.
            long startMessageId = params.getLong("startMessageId");

            // This provider is added as a geofence listener before the route starts. Its
            // onGeoFence and onAllGeoFencesVisited then relay the geofence service's events to
            // JavaScript.
            _routeService.geofenceService.addGeoFenceListener(this);
            _routeService.start(startMessageId);
            callbackContext.success();
        }
        catch (Exception ex) {
            ReportError(ex);
            callbackContext.error(ex.getMessage());
        }
    }

    public void pause(CallbackContext callbackContext)
    {
        try {
            // pause, resume and finish each forward directly to the service and report success
            // when it returns without throwing.
            _routeService.pause();
            callbackContext.success();
        }
        catch (Exception ex) {
            ReportError(ex);
            callbackContext.error(ex.getMessage());
        }
    }

    public void resume(CallbackContext callbackContext)
    {
        try {
            _routeService.resume();
            callbackContext.success();
        }
        catch (Exception ex) {
            ReportError(ex);
            callbackContext.error(ex.getMessage());
        }
    }

    public void finish(CallbackContext callbackContext)
    {
        try {
            _routeService.finish();
            callbackContext.success();
        }
        catch (Exception ex) {
            ReportError(ex);
            callbackContext.error(ex.getMessage());
        }
    }

    public void getRouteData(JSONArray args, CallbackContext callbackContext)
    {
        try {
            Route route = _routeService.GetCurrentRoute();

            // A missing route is answered with an error message instead of empty data.
            if (route != null) {
                JSONObject routeJson = route.toJson();
                // args[0] is the simplification tolerance, and 0 returns every stored position
                // unchanged.
                routeJson.put("positions", getLocations(route, args.getDouble(0)));
                // Visited geofences come from the database table as a whole and are not filtered
                // by this route.
                routeJson.put("visitedGeoFences", getVisitedGeoFences());
                callbackContext.success(routeJson);
            } else {
                callbackContext.error("Geen route beschikbaar");
            }
        }
        catch (Exception ex) {
            ReportError(ex);
            callbackContext.error(ex.getMessage());
        }
    }

    public void getLastRoute(CallbackContext callbackContext)
    {
        try {
            if (_routeService.GetCurrentRoute() != null) {
                // Returns only the route's own JSON, without the positions and visited geofences
                // that getRouteData adds.
                callbackContext.success(_routeService.GetCurrentRoute().toJson());
            } else {
                callbackContext.error("CordovaProvider: Nog geen route gelopen");
            }
        }
        catch (Exception ex) {
            ReportError(ex);
            callbackContext.error(ex.getMessage());
        }
    }

    public void getLocations(JSONArray args, CallbackContext callbackContext)
    {
        try {
            Route route = _routeService.GetCurrentRoute();
            // Returns only the positions array, simplified with the tolerance passed in args[0].
            JSONArray locations = getLocations(route, args.getDouble(0));

            callbackContext.success(locations);
        }
        catch (Exception ex) {
            ReportError(ex);
            callbackContext.error(ex.getMessage());
        }
    }

    @Override
    public void onGeoFence(GeoFence geofence)
    {
        // The geofence identifier is the payload. keepCallback leaves the JavaScript callback
        // registered so later visits reach it too.
        PluginResult result = new PluginResult(PluginResult.Status.OK, geofence.Identifier);
        result.setKeepCallback(true);

        CallbackContext context = callbackHandler.getContext("onGeoFence");
        // The event is dropped when no listener is registered.
        if (context != null) {
            context.sendPluginResult(result);
        }
    }

    @Override
    public void onAllGeoFencesVisited()
    {
        // There is no payload, because the event itself is the signal.
        PluginResult result = new PluginResult(PluginResult.Status.OK);
        result.setKeepCallback(true);

        CallbackContext context = callbackHandler.getContext("onAllGeoFencesVisited");
        if (context != null) {
            context.sendPluginResult(result);
        }
    }

    private ServiceConnection mConnection = new ServiceConnection()
    {

        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            // The cast expects the binder to be RouteService's LocalBinder, which is what a
            // service bound in this process returns.
            RouteService.LocalBinder b = (RouteService.LocalBinder)binder;
            onServiceReady(b.getService());
        }

        public void onServiceDisconnected(ComponentName className)
        {

        }

    };

    private void onServiceReady(RouteService routeService)
    {
        _routeService = routeService;
        // Gives the service a reference back to this provider, which implements IGeoFenceUser and
        // IRouteUser and relays events to JavaScript.
        _routeService.cordovaProvider = this;
    }

    private void ReportError(Throwable ex) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);
        // The full stack trace, not just the message, becomes the payload.
        ex.printStackTrace(pw);

        // Sent with OK status and keepCallback so the onError listener stays registered for every
        // later report. Errors raised before any listener registers are lost.
        PluginResult result = new PluginResult(PluginResult.Status.OK, sw.getBuffer().toString());
        result.setKeepCallback(true);

        CallbackContext context = callbackHandler.getContext("onError");
        if (context != null) {
            context.sendPluginResult(result);
        }
    }

    private JSONArray getLocations(Route route, double tolerance) throws JSONException
    {
        // A new LocationProvider is created on each call to read the stored positions of the given
        // route.
        LocationProvider locationDbProvider = new LocationProvider(_cordovaInterface.getActivity().getBaseContext());
        ArrayList<Position> positions = locationDbProvider.GetPositions(route);

        JSONArray jArray = new JSONArray();
        JSONObject jPos;

        // An exact comparison with 0 selects the unsimplified path, and any other value goes
        // through simplification.
        if (tolerance == 0)
        {
            for (Position position : positions) {
                jPos = position.toJson();
                // Positions whose JSON conversion returns null are skipped.
                if (jPos != null) {
                    jArray.put(jPos);
                }
            }
        }
        else
        {
            // Coordinates are scaled up so the simplification tolerance works on micro-degrees
            ArrayList<Point3D> points = new ArrayList<>();
            for (final Position position : positions) {
                points.add(new Point3D() {
                    @Override
                    public double getZ() {
                        // The position date is the third dimension and is not scaled, so a gap in
                        // time counts toward distance just as a coordinate gap does.
                        return position.PositionDate;
                    }

                    @Override
                    public double getX() {
                        // For example, latitude 52.370216 becomes 52370216.0, so a tolerance of 10
                        // corresponds to about ten millionths of a degree.
                        return position.Latitude * 1000000;
                    }

                    @Override
                    public double getY() {
                        return position.Longitude * 1000000;
                    }
                });
            }

            // The zero-length array is the element-type template for Simplify3D and for toArray,
            // which allocates a correctly sized array itself.
            Point3D[] point3Ds = new Point3D[0];
            Simplify3D<Point3D> sp = new Simplify3D<>(point3Ds);
            Point3D[] array = points.toArray(point3Ds);
            // Passing true selects the library's highest-quality mode.
            Point3D[] pointResult = sp.simplify(array, tolerance, true);

            for (Point3D point3D : pointResult) {
                Position position = new Position();
                // Dividing by the same factor restores degrees, so 52370216.0 becomes 52.370216
                // again.
                position.Latitude = point3D.getX() / 1000000;
                position.Longitude = point3D.getY() / 1000000;
                position.PositionDate = (long) point3D.getZ();
                // Simplified points carry only coordinates and date, and accuracy, heading, speed
                // and altitude are set to zero.
                position.Accuracy = 0f;
                position.Heading = 0f;
                position.Speed = 0;
                position.Altitude = 0;
                // The route must be non-null here, because its start message id is copied onto
                // every rebuilt point.
                position.StartMessageId = route.getStartMessageId();

                jPos = position.toJson();
                if (jPos != null) {
                    jArray.put(jPos);
                }
            }
        }

        return jArray;
    }

    private JSONArray getVisitedGeoFences() throws JSONException
    {
        GeoFenceProvider geoFenceProvider = new GeoFenceProvider(_cordovaInterface.getActivity().getBaseContext());
        // All stored geofences are read, and only the identifiers of those marked Visited are
        // returned. The array is empty when none are.
        ArrayList<GeoFence> geoFences = geoFenceProvider.all();

        JSONArray jArray = new JSONArray();

        for (GeoFence geoFence : geoFences) {
            if (geoFence.Visited) {
                jArray.put(geoFence.Identifier);
            }
        }

        return jArray;
    }

    @Override
    public void onCalorieUpdate(double calories) {
        // The value is sent as text, so 12.5 arrives as 12.5 in string form.
        PluginResult result = new PluginResult(PluginResult.Status.OK, Double.toString(calories));
        result.setKeepCallback(true);

        CallbackContext context = callbackHandler.getContext("onCalorieUpdate");
        if (context != null) {
            context.sendPluginResult(result);
        }
    }

    @Override
    public void onDistanceUpdate(float distance) {
        // The distance is sent as text produced by Float.toString.
        PluginResult result = new PluginResult(PluginResult.Status.OK, Float.toString(distance));
        result.setKeepCallback(true);

        CallbackContext context = callbackHandler.getContext("onDistanceUpdate");
        if (context != null) {
            context.sendPluginResult(result);
        }
    }

    public void onDestroy() {
        // The shared database helper is closed and then the service is unbound. Binding happens
        // only in the constructor, so this provider does not reconnect afterwards.
        MySQLiteHelper.getInstance(_cordovaInterface.getActivity()).close();
        _cordovaInterface.getActivity().unbindService(mConnection);
    }
}
