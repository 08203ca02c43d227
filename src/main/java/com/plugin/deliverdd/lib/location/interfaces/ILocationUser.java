/*
 * Callback that receives each location fix and whether the device is moving.
 */
package com.plugin.deliverdd.lib.location.interfaces;

import android.location.Location;

public interface ILocationUser {
    void onLocation(Location location, boolean isMoving);
}
