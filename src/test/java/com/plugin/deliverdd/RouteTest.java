/*
 * Drives whole routes through CordovaHost and checks geofence visits, stored positions, distance
 * and calories, pausing, finishing, route queries and a restart. Fixes go through Android's
 * LocationManager, each five seconds after the one before. Where callbacks tell too little, the
 * tests read the SQLite tables through the same helper instance the plugin uses. Each test's host
 * is stopped afterwards so the next test starts with a fresh database instance.
 */
package com.plugin.deliverdd;

import static com.plugin.deliverdd.CordovaHost.fence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.plugin.deliverdd.lib.data.dal.MySQLiteHelper;
import com.plugin.deliverdd.lib.data.geofence.GeoFence;
import com.plugin.deliverdd.lib.data.location.Position;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric provides the Android classes, the LocationManager shadow and a real SQLite database.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {
    /**
     * The tests expect startMessageId 5 back from routes started with this.
     */
    private static final String START = "[{\"startMessageId\": 5}]";
    /**
     * Above the 0.5 m/s threshold, so these fixes count as moving; 0 is used for standing still.
     */
    private static final float WALKING = 1.4f;

    private CordovaHost host;

    @After
    public void stopHost() {
        // One test builds no host, so there may be nothing to stop.
        if (host != null) {
            host.stop();
        }
    }

    /**
     * The first result's message parsed as a JSON object.
     */
    private static JSONObject json(List<PluginResult> results) throws Exception {
        return new JSONObject(results.get(0).getMessage());
    }

    /**
     * With [0], getLocations returns every position as a JSON array.
     */
    private JSONArray locations() throws Exception {
        return new JSONArray(host.exec("getLocations", "[0]").get(0).getMessage());
    }

    private SQLiteDatabase database() {
        // Shares the helper instance with the plugin, so writes here are what the plugin reads.
        return MySQLiteHelper.getInstance(host.activity).getWritableDatabase();
    }

    @Test
    public void eachFenceIsReportedOnceAndAllVisitedWhenTheLastIs() throws Exception {
        // Listeners register before the fences and the route, so no event is missed.
        host = new CordovaHost(true);
        List<PluginResult> visited = host.exec("onGeoFence", "[]");
        List<PluginResult> all = host.exec("onAllGeoFencesVisited", "[]");
        // Fences 0.01 degrees apart, about 1.1 km, so one fix never sits in two of them.
        assertEquals(PluginResult.Status.OK, host.exec("addGeoFence", fence(1, 52.09, 5.12, 30)).get(0).getStatus());
        host.exec("addGeoFence", fence(2, 52.10, 5.12, 30));
        host.exec("addGeoFence", fence(3, 52.11, 5.12, 30));
        // Missing longitude: the fence is rejected with this message.
        assertEquals("Geen geldige geofence", host.exec("addGeoFence", "[{\"id\": 4, \"radius\": 30, \"latitude\": 52.0}]").get(0).getMessage());
        // Fence 3 goes, so visiting fences 1 and 2 is enough for all-visited.
        host.exec("removeGeoFence", "[{\"id\": 3}]");
        host.exec("start", START);

        host.fix(52.09, 5.12, WALKING);
        // Also inside fence 1, about 11 m from its centre, yet it is reported only once.
        host.fix(52.0901, 5.12, WALKING);
        assertEquals(1, visited.size());
        // The message is the fence id.
        assertEquals(1, Double.parseDouble(visited.get(0).getMessage()), 0);
        // Fence 2 is still unvisited.
        assertTrue(all.isEmpty());

        host.fix(52.10, 5.12, WALKING);
        host.fix(52.1001, 5.12, WALKING);
        assertEquals(2, visited.size());
        // Sent once, on the fix that visited fence 2.
        assertEquals(1, all.size());
        // The route lists the visited fence ids in visit order.
        assertEquals("[1,2]", json(host.exec("getRouteData", "[0]")).getJSONArray("visitedGeoFences").toString());
    }

    @Test
    public void aFixExactlyOnTheRadiusIsOutside() throws Exception {
        // A fence built straight from JSON, with no host needed.
        GeoFence fence = GeoFence.parse(new JSONArray(fence(1, 52.0, 5.0, 100)).getJSONObject(0));
        Location center = new Location("gps");
        center.setLatitude(52.0);
        center.setLongitude(5.0);
        Location fix = new Location("gps");
        fix.setLongitude(5.0);
        // Finds the first latitude north of the centre that lies 100 m away as Android measures it.
        double inside = 52.0, outside = 52.01;
        for (int i = 0; i < 60; i++) {
            fix.setLatitude((inside + outside) / 2);
            if (center.distanceTo(fix) < 100) inside = fix.getLatitude(); else outside = fix.getLatitude();
        }
        fix.setLatitude(outside);
        // The outside point measures exactly 100 m as a float.
        assertEquals(100f, center.distanceTo(fix), 0);
        // A fix at the radius itself is outside, so inRadius compares with a strict less-than.
        assertFalse(fence.inRadius(fix));
        fix.setLatitude(inside);
        assertTrue(fence.inRadius(fix));
    }

    @Test
    public void startRecordsEveryFixIntoANewRoute() throws Exception {
        host = new CordovaHost(true);
        assertEquals(PluginResult.Status.OK, host.exec("start", "[{\"startMessageId\": 7}]").get(0).getStatus());
        // One GPS listener is registered: the location service.
        assertEquals(1, shadowOf(host.locationManager()).getLocationUpdateListeners().size());

        host.fix(52.0, 5.0, WALKING);
        // A standing fix is still stored, so the count below is 2.
        host.fix(52.0, 5.0, 0);
        assertEquals(7, json(host.exec("getLastRoute", "[]")).getLong("startMessageId"));
        // One row in routes, for the one start.
        assertEquals(1, DatabaseUtils.queryNumEntries(database(), "routes"));
        assertEquals(2, locations().length());

        // The next route gets each fix once.
        host.exec("finish", "[]");
        host.exec("start", "[{\"startMessageId\": 8}]");
        host.fix(52.0, 5.0, WALKING);
        assertEquals(1, locations().length());
    }

    @Test
    public void startClearsAllRoutesOnceOneIsSevenDaysOld() throws Exception {
        host = new CordovaHost(true);
        // Milliseconds in a day: 86,400,000.
        long day = 24L * 60 * 60 * 1000;
        host.exec("start", "[{\"startMessageId\": 1}]");
        host.fix(52.0, 5.0, WALKING);
        host.exec("finish", "[]");

        // Six days old: the next start keeps it, and the count is 2.
        database().execSQL("update routes set startTimestamp = ?", new Object[]{System.currentTimeMillis() - 6 * day});
        host.exec("start", "[{\"startMessageId\": 2}]");
        assertEquals(2, DatabaseUtils.queryNumEntries(database(), "routes"));

        // Seven days old: the next start deletes every route and position, then adds its own
        // route.
        database().execSQL("update routes set startTimestamp = ?", new Object[]{System.currentTimeMillis() - 7 * day});
        host.exec("start", "[{\"startMessageId\": 3}]");
        assertEquals(1, DatabaseUtils.queryNumEntries(database(), "routes"));
        assertEquals(0, DatabaseUtils.queryNumEntries(database(), "positions"));
    }

    @Test
    public void movingFixesAddKilometresAndCalories() throws Exception {
        host = new CordovaHost(true);
        List<PluginResult> kilometers = host.exec("onDistanceUpdate", "[]");
        List<PluginResult> calories = host.exec("onCalorieUpdate", "[]");
        host.exec("start", START);

        // A thousandth of a degree of latitude at 52 degrees north is 111.27 m.
        host.fix(52.000, 5.0, WALKING);
        host.fix(52.001, 5.0, WALKING);
        // 111.27 m is 0.11127 km.
        assertEquals(0.11127, Double.parseDouble(kilometers.get(0).getMessage()), 0.0001);
        // 50 calories per kilometre: 0.11127 × 50 ≈ 5.56.
        assertEquals(0.11127 * 50, Double.parseDouble(calories.get(0).getMessage()), 0.005);

        // Speed 0 is not moving, so even a jump of about 1 km adds no distance and sends no
        // updates.
        host.fix(52.010, 5.0, 0);
        assertEquals(1, kilometers.size());
        assertEquals(1, calories.size());
        JSONObject route = json(host.exec("getLastRoute", "[]"));
        // The route row keeps only the moving distance.
        assertEquals(0.11127, route.getDouble("kilometers"), 0.0001);
        assertEquals(0.11127 * 50, route.getDouble("calories"), 0.005);
    }

    @Test
    public void aPausedRouteStoresNothing() throws Exception {
        host = new CordovaHost(true);
        List<PluginResult> kilometers = host.exec("onDistanceUpdate", "[]");
        host.exec("start", START);
        // The first stored position, made before the pause.
        host.fix(52.000, 5.0, WALKING);

        assertEquals(PluginResult.Status.OK, host.exec("pause", "[]").get(0).getStatus());
        // Ignored while paused: not stored and no distance.
        host.fix(52.001, 5.0, WALKING);
        assertEquals(1, locations().length());
        assertTrue(kilometers.isEmpty());

        assertEquals(PluginResult.Status.OK, host.exec("resume", "[]").get(0).getStatus());
        // Stored again after resume, and a distance update follows.
        host.fix(52.002, 5.0, WALKING);
        assertEquals(2, locations().length());
        assertEquals(1, kilometers.size());
    }

    @Test
    public void finishStopsGpsEndsTheRouteAndClearsTheFences() throws Exception {
        host = new CordovaHost(true);
        List<PluginResult> visited = host.exec("onGeoFence", "[]");
        // Stored in the geofences table until finish clears it.
        host.exec("addGeoFence", fence(1, 52.09, 5.12, 30));
        host.exec("start", START);

        assertEquals(PluginResult.Status.OK, host.exec("finish", "[]").get(0).getStatus());
        // finish removed the GPS listener.
        assertTrue(shadowOf(host.locationManager()).getLocationUpdateListeners().isEmpty());
        assertTrue(json(host.exec("getLastRoute", "[]")).getLong("endTime") > 0);
        // The route row now has a stop time.
        assertEquals(1, DatabaseUtils.queryNumEntries(database(), "routes", "stopTimestamp > 0"));
        assertEquals(0, DatabaseUtils.queryNumEntries(database(), "geofences"));

        host.exec("start", "[{\"startMessageId\": 6}]");
        // The centre of the old fence produces no visit, because finish cleared the fences.
        host.fix(52.09, 5.12, WALKING);
        assertTrue(visited.isEmpty());
    }

    @Test
    public void getRouteDataGivesTheRouteWithAllOrSimplifiedPositions() throws Exception {
        host = new CordovaHost(true);
        // The answer before any route exists.
        assertEquals("Geen route beschikbaar", host.exec("getRouteData", "[0]").get(0).getMessage());
        host.exec("addGeoFence", fence(1, 52.09, 5.12, 30));
        host.exec("start", START);
        // Four fixes 0.001 degrees apart on one meridian: 52.090 to 52.093.
        for (int i = 0; i < 4; i++) {
            host.fix(52.09 + i * 0.001, 5.12, WALKING);
        }

        JSONObject route = json(host.exec("getRouteData", "[0]"));
        assertEquals(5, route.getLong("startMessageId"));
        // With 0, no fix is dropped.
        assertEquals(4, route.getJSONArray("positions").length());
        assertEquals("[1]", route.getJSONArray("visitedGeoFences").toString());
        // Evenly spaced fixes on a straight line simplify to its two ends.
        JSONArray simplified = json(host.exec("getRouteData", "[10]")).getJSONArray("positions");
        assertEquals(2, simplified.length());
        // The second point kept is the last fix.
        assertEquals(52.093, simplified.getJSONObject(1).getDouble("latitude"), 1e-9);
    }

    @Test
    public void getLastRouteGivesTheLastRouteOnceThereIsOne() throws Exception {
        host = new CordovaHost(true);
        // The answer before any route has been started.
        assertEquals("CordovaProvider: Nog geen route gelopen", host.exec("getLastRoute", "[]").get(0).getMessage());
        host.exec("start", START);
        host.exec("finish", "[]");
        // A finished route is still the last route.
        assertEquals(5, json(host.exec("getLastRoute", "[]")).getLong("startMessageId"));
    }

    @Test
    public void getLocationsGivesThePositionsAlone() throws Exception {
        host = new CordovaHost(true);
        host.exec("start", START);
        host.fix(52.0, 5.0, WALKING);
        host.fix(52.1, 5.1, WALKING);
        JSONArray positions = locations();
        assertEquals(2, positions.length());
        assertEquals(52.1, positions.getJSONObject(1).getDouble("latitude"), 1e-9);
        // A position read back from JSON keeps the route's startMessageId.
        assertEquals(5, Position.fromJson(positions.getJSONObject(1)).StartMessageId);
    }

    @Test
    public void aRestartedAppContinuesTheUnfinishedRouteWithItsFences() throws Exception {
        host = new CordovaHost(true);
        // Both fences and the open route are stored, so they survive the stop below.
        host.exec("addGeoFence", fence(1, 52.09, 5.12, 30));
        host.exec("addGeoFence", fence(2, 52.10, 5.12, 30));
        host.exec("start", START);
        host.fix(52.0, 5.0, WALKING);
        // Ends the app as a process end would: GPS dropped and the database instance cleared, but
        // the stored rows remain.
        host.stop();

        // A fresh host loads the unfinished route and its fences from storage.
        host = new CordovaHost(true);
        List<PluginResult> visited = host.exec("onGeoFence", "[]");
        // Fence 1, reloaded from storage, is reported on its first fix.
        host.fix(52.09, 5.12, WALKING);
        assertEquals(1, visited.size());
        // One position from before the restart and one after.
        assertEquals(2, locations().length());
        // New fixes still belong to route 5.
        assertEquals(5, json(host.exec("getLastRoute", "[]")).getLong("startMessageId"));
        host.stop();

        // Android recreates the service with no app bound to it, and it records on.
        host = new CordovaHost(true, false);
        // About 111 m south of fence 2, so outside its 30 m radius.
        host.fix(52.099, 5.12, WALKING);
        // Inside fence 2, so the service visits it with no app bound.
        host.fix(52.10, 5.12, WALKING);
        // All four fixes over the three runs went to one route's positions.
        assertEquals(4, DatabaseUtils.queryNumEntries(database(), "positions"));
        // Both fence visits were saved to storage.
        assertEquals(2, DatabaseUtils.queryNumEntries(database(), "geofences", "visited = 1"));
        // Distance was written into the route row by the service running without the app.
        assertEquals(1, DatabaseUtils.queryNumEntries(database(), "routes", "kilometers > 0.1"));
    }
}
