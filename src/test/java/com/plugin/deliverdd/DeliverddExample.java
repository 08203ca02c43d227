/*
 * Runs the plugin end to end under Robolectric and prints what each callback receives; it asserts
 * nothing. Listeners are registered first so later events reach them. Two 30 m fences are added
 * about 222 m apart, a route starts, and five moving fixes step north from the first fence's
 * centre to the second's. The route data is then read, the route finished and the last route
 * fetched.
 */
package com.plugin.deliverdd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Walks one route as an app does, and prints every result that reaches each callback.
 * Run it with: mvn -q test -Dtest=DeliverddExample
 */
@RunWith(RobolectricTestRunner.class)
public class DeliverddExample {

    @Test
    public void walkOneRoute() throws Exception {
        // Location permission is granted so that start can request GPS updates.
        CordovaHost host = new CordovaHost(true);
        host.exec("getVersion", "[]");
        host.exec("hasPermission", "[]");
        host.exec("onError", "[]");
        host.exec("onGeoFence", "[]");
        host.exec("onAllGeoFencesVisited", "[]");
        host.exec("onDistanceUpdate", "[]");
        host.exec("onCalorieUpdate", "[]");
        host.exec("addGeoFence", "[{\"id\": 1, \"radius\": 30, \"latitude\": 52.0900, \"longitude\": 5.1200}]");
        host.exec("addGeoFence", "[{\"id\": 2, \"radius\": 30, \"latitude\": 52.0920, \"longitude\": 5.1200}]");
        host.exec("start", "[{\"startMessageId\": 42}]");
        // Latitudes 52.0900, 52.0905 up to 52.0920, each step about 56 m. Only the first and last
        // fixes fall inside a fence, and 1.4 m/s counts as moving.
        for (int i = 0; i <= 4; i++) {
            host.fix(52.0900 + i * 0.0005, 5.1200, 1.4f);
        }
        // An argument of 0 returns every stored position, as RouteTest checks.
        host.exec("getRouteData", "[0]");
        host.exec("finish", "[]");
        host.exec("getLastRoute", "[]");
        // Drops the GPS request and the shared database instance so no state outlives the run.
        host.stop();
    }
}
