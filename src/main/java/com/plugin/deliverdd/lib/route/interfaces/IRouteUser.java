/*
 * Callbacks for a route's running distance and calorie totals.
 */
package com.plugin.deliverdd.lib.route.interfaces;

public interface IRouteUser {
    void onDistanceUpdate(float distance);
    void onCalorieUpdate(double kCal);
}
